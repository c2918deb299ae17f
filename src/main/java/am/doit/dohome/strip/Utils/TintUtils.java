/*
 * One lazily created instance tints the tab labels and icons, and it must be given a context
 * through init before either setter is used. Each setter checks this and throws otherwise. init
 * keeps the application context, so the instance holds on to no activity.
 */
package am.doit.dohome.strip.Utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Colours the main screen's tab labels and icons.
 */
public class TintUtils {
    private Context mContext;

    public static TintUtils getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        /**
         * The holder class loads on the first getInstance call, so the instance is built then.
         * Class initialisation makes that thread-safe.
         */
        private static final TintUtils INSTANCE = new TintUtils();
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    private void CheckContent() {
        if (null == mContext) {
            throw new RuntimeException("mContext is null, Please Call TintUtils.getInstance().init() first! ");
        }
    }

    public void setTextViewColor(TextView view, int color) {
        CheckContent();
        view.setTextColor(color);
    }

    public void setImageViewColor(ImageView view, int color) {
        CheckContent();
        // SRC_IN keeps the icon's shape and replaces the colour of its pixels with the given one.
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
