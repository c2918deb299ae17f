// Stand-in for XPopup's DrawerPopupView (com.lxj.xpopup.core): a full-height panel at the left or right edge, the side
// given by the Builder's popupPosition.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;

import com.lxj.xpopup.enums.PopupPosition;

public class DrawerPopupView extends BasePopupView {
    public DrawerPopupView(Context context) { super(context); }

    @Override
    protected void placeContent(LayoutParams lp) {
        lp.gravity = info.position == PopupPosition.Right ? Gravity.RIGHT : Gravity.LEFT;
        lp.height = LayoutParams.MATCH_PARENT;
    }
}
