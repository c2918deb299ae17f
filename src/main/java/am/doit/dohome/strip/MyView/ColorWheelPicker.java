/*
 * Draws a round colour picker (a ring, a disk or both, each with a draggable dot) and maps touch
 * positions to colours and colours back to positions. A touch sets mAngle (and mSat on the disk),
 * colorAt turns these into mColor, and onDraw reads all three. setColor runs the reverse mapping
 * for a colour supplied from outside. Dragging reports onColorChanged. Lifting reports
 * onColorSelected and stores the colour in the current style's bean; setColorStyleMap can replace
 * those beans from saved settings.
 */
package am.doit.dohome.strip.MyView;

import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Utils.MySpUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

/**
 * Colour picker: RGB on a hue ring, a hue/saturation wheel or both; CCT (white to warm yellow) and
 * WB (white to black) on a ring. Angles are those of SweepGradient: degrees clockwise from 3 o'clock,
 * with the ring colours of SuperColorPicker. Each colour style keeps its last choice in a ColorStyleBean.
 * The layout attribute PickerStyle sets the starting picker style (RING when absent).
 */
public class ColorWheelPicker extends View {

    /**
     * Rows are indexed by mColorStyle.ordinal(), so they must stay in enum order: RGB, CCT, WB.
     * The RGB row starts and ends on red so the sweep has no seam at angle 0.
     */
    private static final int[][] COLORS = {
            {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED},
            {Color.WHITE, Color.YELLOW}, {Color.WHITE, Color.BLACK}};

    public enum ColorStyle {RGB, CCT, WB}

    public enum PickerStyle {RING, WHEEL, WHEEL_RING}

    private ColorStyle mColorStyle = ColorStyle.RGB;
    private PickerStyle mPickerStyle = PickerStyle.RING;
    /**
     * One bean per ColorStyle, also indexed by ordinal, so the array order must match the enum.
     */
    private ColorStyleBean[] mBeans = {new ColorStyleBean(ColorStyle.RGB, Color.RED),
            new ColorStyleBean(ColorStyle.CCT, Color.YELLOW), new ColorStyleBean(ColorStyle.WB, Color.WHITE)};

    private int mColor = Color.RED;
    private float mAngle = 0;//选中点角度
    private float mSat = 1;//色盘饱和度，0 圆心 ~ 1 边缘
    private boolean IsShowPreview = true;
    /**
     * Set on ACTION_DOWN and kept for the whole gesture, so a drag that starts on the ring stays a
     * hue drag even if it crosses into the disk.
     */
    private boolean IsTouchRing = true;

    private final float mDensity = getResources().getDisplayMetrics().density;
    private final float mThickness = 20 * mDensity;//环的厚度，也是选择圆点的直径
    private final float mBorder = 2 * mDensity;//选择圆点的描边
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Listener mListener = null;

    public ColorWheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorWheelPicker);
        // The attribute value indexes PickerStyle.values(): 0 is RING, 1 is WHEEL and 2 is
        // WHEEL_RING.
        mPickerStyle = PickerStyle.values()[a.getInt(R.styleable.ColorWheelPicker_PickerStyle, 0)];
        a.recycle();
    }

    /**
     * The ring is hidden only for RGB in WHEEL style. CCT and WB always use the ring.
     */
    private boolean hasRing() {
        return mColorStyle != ColorStyle.RGB || mPickerStyle != PickerStyle.WHEEL;
    }

    /**
     * The disk exists only for RGB and never in RING style, so CCT and WB never draw one.
     */
    private boolean hasDisk() {
        return mColorStyle == ColorStyle.RGB && mPickerStyle != PickerStyle.RING;
    }

    /**
     * Taking half the shorter side, minus half the stroke and the dot's border, keeps the ring and
     * its dot inside the view. For example, 200 px wide at density 2 gives 100 - 20 - 4 = 76.
     */
    private float ringRadius() {
        return Math.min(getWidth(), getHeight()) / 2f - mThickness / 2 - mBorder;
    }

    private float diskRadius() {
        // In WHEEL_RING the disk sits inside the ring, one thickness smaller. The floor of 1 keeps
        // the RadialGradient radius and the divisor in onTouchEvent positive on tiny views.
        return Math.max(1, mPickerStyle == PickerStyle.WHEEL ? ringRadius() : ringRadius() - mThickness);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = ringRadius(), d = diskRadius();
        // The same sweep shader paints both ring and disk, so the disk's edge shows fully
        // saturated hues.
        mPaint.setShader(new SweepGradient(cx, cy, COLORS[mColorStyle.ordinal()], null));
        if (hasRing()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mThickness);
            canvas.drawCircle(cx, cy, r, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
        if (hasDisk()) {
            canvas.drawCircle(cx, cy, d, mPaint);
            // 白色由圆心向边缘渐隐，即饱和度
            mPaint.setShader(new RadialGradient(cx, cy, d, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, d, mPaint);
        }
        // The shader must be cleared, or the preview and the dots would be painted with the
        // gradient instead of their solid colours.
        mPaint.setShader(null);
        // The centre preview circle appears only when there is no disk, since the disk fills that
        // space.
        if (!hasDisk() && IsShowPreview) {
            mPaint.setColor(mColor);
            canvas.drawCircle(cx, cy, r / 3, mPaint);
        }
        // With a disk, the ring dot shows the pure hue at full saturation while the disk dot shows
        // the chosen colour.
        if (hasRing()) drawPicker(canvas, r, hasDisk() ? colorAt(mAngle, 1) : mColor);
        // The disk dot lies at mSat times the disk radius on the same angle, so both dots share
        // mAngle.
        if (hasDisk()) drawPicker(canvas, mSat * d, mColor);
    }

    private void drawPicker(Canvas canvas, float radius, int color) {
        // Screen y grows downward, so increasing angles run clockwise, matching SweepGradient.
        float x = (float) (getWidth() / 2f + radius * Math.cos(Math.toRadians(mAngle)));
        float y = (float) (getHeight() / 2f + radius * Math.sin(Math.toRadians(mAngle)));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        canvas.drawCircle(x, y, mThickness / 2, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mBorder);
        // The blue outline on CCT and WB keeps the dot visible against the white end of those
        // rings.
        mPaint.setColor(mColorStyle == ColorStyle.RGB ? Color.WHITE : Color.BLUE);
        canvas.drawCircle(x, y, mThickness / 2, mPaint);
    }

    //环上角度（及色盘饱和度）对应的颜色
    private int colorAt(float angle, float sat) {
        // Hue falls as the angle rises clockwise, so hue is 360 minus the angle. For example,
        // angle 120 gives hue 240 (blue), the third colour of the sweep. The modulo turns angle 0
        // into hue 0.
        if (mColorStyle == ColorStyle.RGB) return Color.HSVToColor(new float[]{(360 - angle) % 360, sat, 1});
        int end = COLORS[mColorStyle.ordinal()][1];
        // CCT and WB blend linearly from white at 0 degrees to the row's end colour at 360. For
        // example, WB at 180 gives p 0.5, and each channel becomes 255 + round(-127.5) = 255 - 127
        // = 128.
        float p = angle / 360;
        return Color.rgb(ave(255, Color.red(end), p), ave(255, Color.green(end), p), ave(255, Color.blue(end), p));
    }

    private int ave(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }

    //由颜色求选中点位置
    private void setColor(int color) {
        mColor = color;
        if (mColorStyle == ColorStyle.RGB) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Inverse of colorAt's hue mapping. The modulo sends hue 0 to angle 0 rather than 360.
            mAngle = (360 - hsv[0]) % 360;
            mSat = hsv[1];
        } else {
            // Inverts the linear blend through one channel that changes: blue for CCT (white and
            // yellow differ only in blue) and red for WB. For example, a WB grey with red 128
            // gives 360 * 127 / 255, about 179.3 degrees.
            mAngle = 360 * (255 - (mColorStyle == ColorStyle.CCT ? Color.blue(color) : Color.red(color))) / 255f;
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        double dis = Math.hypot(dx, dy);
        if (action == MotionEvent.ACTION_DOWN) {
            // Stops a parent, such as a scrolling container or pager, from taking over the drag
            // once it has started.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            // 色盘+色环时，按下的位置决定拖动色环（色相）还是色盘（色相与饱和度）
            IsTouchRing = !hasDisk() || (hasRing() && dis > diskRadius() + mThickness / 4);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // On cancel the parent may intercept again. Nothing is reported and the colour is not
            // stored in the bean.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            return true;
        } else if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            // Any other action, such as an extra pointer, is consumed without changing the colour.
            return true;
        }
        // atan2 gives -180..180 degrees. Adding 360 and taking the modulo maps this to 0..360
        // clockwise from 3 o'clock; for example, straight up gives -90 + 360 = 270.
        mAngle = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        // A disk drag takes saturation from the distance to the centre, capped at 1 for touches
        // outside the disk. A ring drag keeps the current saturation when a disk exists and uses 1
        // when there is none.
        if (!IsTouchRing) mSat = (float) Math.min(1, dis / diskRadius());
        else if (!hasDisk()) mSat = 1;
        mColor = colorAt(mAngle, mSat);
        invalidate();
        ColorStyleBean bean = mBeans[mColorStyle.ordinal()];
        // Only lifting the finger stores the colour as this style's last choice; moves update just
        // the view and the listener.
        if (action == MotionEvent.ACTION_UP) bean.Color = mColor;
        if (mListener != null) {
            if (action == MotionEvent.ACTION_UP) mListener.onColorSelected(this, mColor, bean);
            else mListener.onColorChanged(this, mColor);
        }
        return true;
    }

    /**
     * rgb 0 restores the style's last colour and reports it through onColorChanged.
     */
    public void SetColorStyle(ColorStyle style, int rgb) {
        mColorStyle = style;
        // rgb 0 (black with zero alpha) means no colour was given, so the style's saved choice is
        // loaded instead.
        setColor(rgb != 0 ? rgb : mBeans[style.ordinal()].Color);
        if (rgb == 0 && mListener != null) mListener.onColorChanged(this, mColor);
    }

    public void SetColorStyle(int style, int rgb) {
        // The int indexes ColorStyle.values(): 0 is RGB, 1 is CCT and 2 is WB.
        SetColorStyle(ColorStyle.values()[style], rgb);
    }

    public void SetPickerStyle(PickerStyle style) {
        mPickerStyle = style;
        invalidate();
    }

    public void SetPickerStyle(int style) {
        SetPickerStyle(PickerStyle.values()[style]);
    }

    public void setColorByInt(int color) {
        setColor(color);
    }

    public void ShowRingPreview(boolean isShow) {
        IsShowPreview = isShow;
        invalidate();
    }

    public void SaveColorBeforeColorStyleChanged() {
        // Call this before SetColorStyle so the outgoing style keeps its current colour, even one
        // only dragged to and never lifted.
        mBeans[mColorStyle.ordinal()].Color = mColor;
    }

    public void setColorStyleMap(Map<String, ColorStyleBean> map) {
        if (map == null) return;
        for (ColorStyle style : ColorStyle.values()) {
            // Keys are the MySpUtils prefix followed by the enum name. A style with no entry keeps
            // its current bean.
            ColorStyleBean bean = map.get(MySpUtils.KEY_BT_COLOR_STYLE_INFO + style.name());
            if (bean != null) mBeans[style.ordinal()] = bean;
        }
        // Moves the dots to the current style's restored colour without notifying the listener.
        setColor(mBeans[mColorStyle.ordinal()].Color);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void onColorChanged(ColorWheelPicker picker, int color);
        void onColorSelected(ColorWheelPicker picker, int color, ColorStyleBean colorStyleBean);
    }

    /**
     * A colour style's last choice, saved as JSON by MySpUtils.
     */
    public static class ColorStyleBean {
        public ColorStyle ColorStyle;
        public int Color;

        public ColorStyleBean() {
        }

        public ColorStyleBean(ColorStyle style, int color) {
            ColorStyle = style;
            Color = color;
        }

        @Override
        public String toString() {
            return "ColorStyleBean{ColorStyle=" + ColorStyle + ", Color=" + String.format("#%08X", Color) + "}";
        }
    }
}
