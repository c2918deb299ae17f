// Stand-in for XPopup's OnInputConfirmListener (com.lxj.xpopup.interfaces): receives the text an input popup confirms.
package com.lxj.xpopup.interfaces;

public interface OnInputConfirmListener {
    void onConfirm(String text);
}
