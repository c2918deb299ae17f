package am.doit.dohome.strip.Utils;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public class Utils {

    /**
     * Widens the view's touch area by extra px on each side, once its parent is laid out.
     */
    public static void setTouchDelegate(final View view, final int extra) {
        final View parent = (View) view.getParent();
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                view.getHitRect(rect);
                rect.inset(-extra, -extra);
                parent.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }
}
