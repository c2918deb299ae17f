/*
 * Makes a TextView report focus from its own flag, which defaults to true, instead of its real
 * focus state. TextView behaviour that checks isFocused(), such as marquee scrolling, therefore
 * acts as focused until setFocused(false) is called.
 */
package am.doit.dohome.strip.Component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FocusTextView extends TextView {

    /**
     * 默认为true,视为已获得焦点.
     */
    private boolean isFocused = true;

    public FocusTextView(Context context) {
        super(context);
    }

    public FocusTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FocusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    //设置是否视为获得焦点
    public void setFocused(boolean isFocused){
        // Only stores the flag; no redraw or focus-change callback runs, so the new value takes
        // effect at the view's next isFocused() check.
        this.isFocused = isFocused;
    }

    /**
     * 返回设定的焦点状态
     */
    @Override
    public boolean isFocused() {
        return isFocused;
    }
}
