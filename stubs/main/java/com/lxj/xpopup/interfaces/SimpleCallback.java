// Stand-in for XPopup's SimpleCallback (com.lxj.xpopup.interfaces): beforeShow() runs before each show of the popup.
package com.lxj.xpopup.interfaces;

public class SimpleCallback {
    public void beforeShow() { }
}
