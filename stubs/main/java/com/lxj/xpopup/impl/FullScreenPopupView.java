// Stand-in for XPopup's FullScreenPopupView (com.lxj.xpopup.impl): a popup whose layout fills the screen.
package com.lxj.xpopup.impl;

import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;

public class FullScreenPopupView extends BasePopupView {
    public FullScreenPopupView(Context context) { super(context); }

    @Override
    protected void placeContent(LayoutParams lp) { lp.width = lp.height = LayoutParams.MATCH_PARENT; }
}
