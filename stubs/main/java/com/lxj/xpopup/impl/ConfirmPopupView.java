// Stand-in for XPopup's ConfirmPopupView (com.lxj.xpopup.impl): a centred title, message, cancel and confirm button,
// taken from the layout given to bindLayout (ids xpopup_title, xpopup_content, xpopup_cancel, xpopup_confirm). Either
// button closes the popup, then calls its listener. An empty title is hidden.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import am.doit.dohome.strip.R;

public class ConfirmPopupView extends CenterPopupView {
    private final CharSequence title, content;
    private final OnConfirmListener confirmListener;
    private final OnCancelListener cancelListener;
    private CharSequence confirmText;
    private int layoutId = R.layout.my_xpopup_confirm;

    public ConfirmPopupView(Context context, CharSequence title, CharSequence content, OnConfirmListener confirm, OnCancelListener cancel) {
        super(context);
        this.title = title;
        this.content = content;
        confirmListener = confirm;
        cancelListener = cancel;
    }

    public ConfirmPopupView bindLayout(int layoutId) { this.layoutId = layoutId; return this; }

    public ConfirmPopupView setConfirmText(CharSequence text) { confirmText = text; return this; }

    @Override
    protected int getImplLayoutId() { return layoutId; }

    @Override
    protected void onCreate() {
        TextView titleView = findViewById(R.id.xpopup_title);
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
        ((TextView) findViewById(R.id.xpopup_content)).setText(content);
        if (confirmText != null) ((TextView) findViewById(R.id.xpopup_confirm)).setText(confirmText);
        // Either button closes the popup before its listener runs. XPopup calls the cancel or
        // confirm listener first and only then dismisses.
        findViewById(R.id.xpopup_cancel).setOnClickListener(v -> {
            dismiss();
            if (cancelListener != null) cancelListener.onCancel();
        });
        findViewById(R.id.xpopup_confirm).setOnClickListener(v -> {
            dismiss();
            if (confirmListener != null) confirmListener.onConfirm();
        });
    }
}
