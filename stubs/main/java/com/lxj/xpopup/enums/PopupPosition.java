// Stand-in for XPopup's PopupPosition (com.lxj.xpopup.enums): the side a drawer opens from.
package com.lxj.xpopup.enums;

public enum PopupPosition { Left, Right }
