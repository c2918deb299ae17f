// Stand-in for XPopup's entry point (com.lxj.xpopup.XPopup): a Builder that keeps the popup options and hands them
// to the popup it builds or is given; the popup reads them when it is shown.
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.enums.PopupPosition;
import com.lxj.xpopup.impl.ConfirmPopupView;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.SimpleCallback;

public class XPopup {
    public static class Builder {
        private final Context context;
        public boolean touchOutside = true;
        public PopupPosition position = PopupPosition.Left;
        public SimpleCallback callback;

        public Builder(Context context) { this.context = context; }

        public Builder dismissOnTouchOutside(boolean dismiss) { touchOutside = dismiss; return this; }

        public Builder popupPosition(PopupPosition position) { this.position = position; return this; }

        // The popups are laid over the Activity's content, below the status bar, so there is no status bar to shade.
        public Builder hasStatusBarShadow(boolean shadow) { return this; }

        public Builder setPopupCallback(SimpleCallback callback) { this.callback = callback; return this; }

        public BasePopupView asCustom(BasePopupView popup) { popup.info = this; return popup; }

        public ConfirmPopupView asConfirm(CharSequence title, CharSequence content, OnConfirmListener confirm) {
            return asConfirm(title, content, confirm, null);
        }

        public ConfirmPopupView asConfirm(CharSequence title, CharSequence content, OnConfirmListener confirm, OnCancelListener cancel) {
            return (ConfirmPopupView) asCustom(new ConfirmPopupView(context, title, content, confirm, cancel));
        }

        public LoadingPopupView asLoading(CharSequence title) {
            return (LoadingPopupView) asCustom(new LoadingPopupView(context, title));
        }
    }
}
