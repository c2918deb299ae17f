/*
 * Color-picker popup built on MyCenterPopupView: the style given to the constructor picks which
 * picker layout fills the content frame. initContent connects the ColorWheelPicker's callbacks to
 * a preview swatch and a text label, and both callbacks update the two in the same way.
 */
package am.doit.dohome.strip.MyView;

import am.doit.dohome.strip.Bean.MyColor;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Utils.MyLogUtil;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

public class MyColorPickerPopupView extends MyCenterPopupView implements ColorWheelPicker.Listener {
    private static final int PICKER_STYLE_RING = 0;
    private static final int PICKER_STYLE_WHEEL = 1;

    private ColorWheelPicker mColorPicker;
    private AppCompatImageView mPreview;
    private TextView mColorValue;

    /**
     * 0 selects the ring layout, 1 the wheel layout, and any other value falls back to the plain
     * picker layout.
     */
    private int mPickerPopupStyle = PICKER_STYLE_RING;

    public MyColorPickerPopupView(@NonNull Context context, String title, int pickerStyle, MyCenterPopupView.Listener listener) {
        super(context, title, listener);
        this.mPickerPopupStyle = pickerStyle;
    }

    @Override
    protected Object setContent() {
        switch (mPickerPopupStyle) {
            case PICKER_STYLE_RING:
                return R.layout.my_xpopup_color_picker_style_ring;
            case PICKER_STYLE_WHEEL:
                return R.layout.my_xpopup_color_picker_style_wheel;
            default:
                return R.layout.my_xpopup_color_picker_style;
        }
    }


    @Override
    protected void initContent() {
        // Each of the three layouts that setContent can return must define these ids, or the calls
        // below fail on null.
        mColorPicker = ContentView.findViewById(R.id.popup_color_wheel_picker);
        mPreview = ContentView.findViewById(R.id.popup_color_preview);
        mColorValue = ContentView.findViewById(R.id.popup_color_value);
        // Registered after the views are found, so the callbacks never see unset fields.
        mColorPicker.setListener(this);
    }

    @Override
    public void onColorChanged(ColorWheelPicker picker, @ColorInt int color) {
        mPreview.setBackgroundColor(color);
        mColorValue.setText(new MyColor(color).toString());
    }

    @Override
    public void onColorSelected(ColorWheelPicker picker, @ColorInt int color, @NonNull ColorWheelPicker.ColorStyleBean colorStyleBean) {
        // Logs the chosen style bean at error level under the TEST tag.
        MyLogUtil.e(MyLogUtil.TEST, colorStyleBean.toString());
        mPreview.setBackgroundColor(color);
        mColorValue.setText(new MyColor(color).toString());
    }
}
