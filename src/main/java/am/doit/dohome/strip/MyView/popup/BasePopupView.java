/*
 * Contract for popups that are shown against a view and dismissed.
 */
package am.doit.dohome.strip.MyView.popup;

import android.view.View;

abstract public class BasePopupView {
	public abstract boolean showPopup(View view);
	public abstract void dismissPopup();
}
