// Stand-in for XPopup's BasePopupView (com.lxj.xpopup.core): a full-screen, dimmed FrameLayout laid over the Activity's
// content. The first show() inflates getImplLayoutId() into it and runs onCreate(); every show() then runs the
// callback's beforeShow(). dismiss(), the back key and (unless switched off) a tap outside the content remove it and
// run onDismiss().
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lxj.xpopup.XPopup;

public abstract class BasePopupView extends FrameLayout {
    public XPopup.Builder info;
    private View content;

    public BasePopupView(Context context) {
        super(context);
        info = new XPopup.Builder(context);
        setBackgroundColor(0x80000000);
        setFocusableInTouchMode(true);
        setOnClickListener(v -> { if (info.touchOutside) dismiss(); });
    }

    protected int getImplLayoutId() { return 0; }

    protected void onCreate() { }

    protected void onDismiss() { }

    /** Sizes and places the inflated layout; called on every show. */
    protected void placeContent(LayoutParams lp) { }

    public BasePopupView show() {
        if (getParent() != null) return this;
        ViewGroup root = ((Activity) getContext()).findViewById(android.R.id.content);
        root.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (content == null) {
            content = LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false);
            content.setClickable(true);
            addView(content);
            onCreate();
        }
        placeContent((LayoutParams) content.getLayoutParams());
        content.requestLayout();
        requestFocus();
        if (info.callback != null) info.callback.beforeShow();
        return this;
    }

    public void dismiss() {
        ViewGroup root = (ViewGroup) getParent();
        if (root == null) return;
        root.removeView(this);
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            if (root.getChildAt(i) instanceof BasePopupView) { root.getChildAt(i).requestFocus(); break; }
        }
        onDismiss();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_UP) dismiss();
        return true;
    }
}
