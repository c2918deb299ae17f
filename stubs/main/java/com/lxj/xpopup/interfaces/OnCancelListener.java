// Stand-in for XPopup's OnCancelListener (com.lxj.xpopup.interfaces): called when a confirm popup is cancelled.
package com.lxj.xpopup.interfaces;

public interface OnCancelListener {
    void onCancel();
}
