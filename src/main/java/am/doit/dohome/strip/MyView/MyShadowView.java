/*
 * Draws a filled circle with a blurred shadow at the center of the view. Circle color, radius,
 * shadow color, shadow blur and shadow offsets come from the MyShadowView XML attributes, with
 * defaults given in dp. Measuring asks for room for the circle plus the shadow blur on every side,
 * and onDraw paints the circle through a Paint with a shadow layer.
 */
package am.doit.dohome.strip.MyView;

import am.doit.dohome.strip.Global.GlobalApplication;
import am.doit.dohome.strip.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class MyShadowView extends View {
    /**
     * These initializers run before the constructor body, and dp2px uses the GlobalApplication
     * context rather than the view's own, so that context must be ready first.
     */
    private int mColor = DEFAULT_COLOR;
    private int mShadowColor = DEFAULT_COLOR;
    /**
     * 50 dp; at a density of 2 this is 100 px.
     */
    private int mRadius = dp2px(DEFAULT_RADIUS);
    private int mShadowRadius = dp2px(DEFAULT_SHADOW_RADIUS);
    private int mShadowOff_X = 0;
    private int mShadowOff_Y = 0;

    private static final int DEFAULT_RADIUS = 50;
    private static final int DEFAULT_SHADOW_RADIUS = 15;
    private static final int DEFAULT_COLOR = Color.BLUE;

    public MyShadowView(Context context) {
        super(context);
        init(context, null);
    }

    public MyShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public int dp2px(int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, GlobalApplication.getContext().getResources().getDisplayMetrics());
    }

    public float sp2px(int spVal) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spVal, GlobalApplication.getContext().getResources().getDisplayMetrics());
    }

    private void init(Context context, AttributeSet attrs) {
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);//关闭硬件加速,以绘制阴影
        if (attrs != null) {
            // Each attribute is read at its index in the MyShadowView declare-styleable.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyShadowView);
            mColor = a.getColor(R.styleable.MyShadowView_circleColor, DEFAULT_COLOR);
            // getDimension already returns pixels, so no dp2px conversion is needed on XML values.
            mRadius = (int) a.getDimension(R.styleable.MyShadowView_circleRadius, dp2px(DEFAULT_RADIUS));

            mShadowColor = a.getColor(R.styleable.MyShadowView_shadowColor, DEFAULT_COLOR);
            // A shadow color equal to the default blue, whether unset or set on purpose, is
            // replaced by the circle color, so a blue shadow under a non-blue circle cannot come
            // from XML.
            if (mShadowColor == DEFAULT_COLOR) {
                mShadowColor = mColor;
            }
            mShadowRadius = (int) a.getDimension(R.styleable.MyShadowView_shadowRadius, dp2px(DEFAULT_SHADOW_RADIUS));
            mShadowOff_X = (int) a.getDimension(R.styleable.MyShadowView_shadowOffsetX, 0);
            mShadowOff_Y = (int) a.getDimension(R.styleable.MyShadowView_shadowOffsetY, 0);
            a.recycle();
        }
    }

    @Override
    synchronized protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = measureHeight(heightMeasureSpec);
        int width = measureWidth(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private int measureHeight(int heightMeasureSpec) {
        int result = 0;
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        if (mode != MeasureSpec.EXACTLY) {
            // With radius 100 px, shadow 30 px and no padding the wanted height is 260 px; the
            // offsets are not counted, so a shifted shadow can be clipped.
            result = getPaddingBottom() + getPaddingTop() + 2 * (mRadius + mShadowRadius);
            if (mode == MeasureSpec.AT_MOST) {
                // AT_MOST caps the wanted size at the parent's limit, and UNSPECIFIED keeps it
                // whole.
                result = Math.min(result, size);
            }
        } else
            result = size;
        return result;
    }

    private int measureWidth(int heightMeasureSpec) {
        int result = 0;
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        if (mode != MeasureSpec.EXACTLY) {
            // Same rule as measureHeight, using the horizontal padding.
            result = getPaddingLeft() + getPaddingRight() + 2 * (mRadius + mShadowRadius);
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        } else
            result = size;
        return result;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // A new Paint is built on every draw, so color changes take effect on the next frame.
        Paint paint = new Paint();
        paint.setColor(mColor);
        paint.setShadowLayer(mShadowRadius, mShadowOff_X, mShadowOff_Y, mShadowColor);
        // Centered on the full view size, so padding does not shift the circle and the radius is
        // not limited to the bounds.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, mRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setColor(int color) {
        mColor = color;
        mShadowColor = color;
        // Sets both circle and shadow color; postInvalidate lets this be called from a thread
        // other than the UI thread.
        postInvalidate();
    }
}
