// Stand-in for XPopup's LoadingPopupView (com.lxj.xpopup.impl): a centred spinner with a text, from the layout given to
// bindLayout (text id xpopup_loading_text).
package com.lxj.xpopup.impl;

import android.content.Context;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;

import am.doit.dohome.strip.R;

public class LoadingPopupView extends CenterPopupView {
    private final CharSequence title;
    private int layoutId = R.layout.my_xpopup_loading_vertical_black;

    public LoadingPopupView(Context context, CharSequence title) {
        super(context);
        this.title = title;
    }

    public LoadingPopupView bindLayout(int layoutId) { this.layoutId = layoutId; return this; }

    @Override
    protected int getImplLayoutId() { return layoutId; }

    @Override
    protected void onCreate() { ((TextView) findViewById(R.id.xpopup_loading_text)).setText(title); }
}
