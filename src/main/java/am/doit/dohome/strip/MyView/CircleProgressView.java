/*
 * Draws a circular progress ring with a dashed background circle, a dashed arc for the current
 * progress and the progress number with a percent sign in the middle. onMeasure turns the view
 * size into the centre, radius, arc rectangle and text size. onDraw reads those values, so drawing
 * relies on a measure pass having run first. setProgress stores the value and requests a redraw.
 */
package am.doit.dohome.strip.MyView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class CircleProgressView extends View {

    private final int[] COLOR = new int[]{Color.rgb(0, 255, 255), Color.rgb(248, 96, 48)}; //圆环颜色

    /**
     * No setter changes this. The text shows mProgress followed by "%", so it is a true percentage
     * only while the maximum stays 100.
     */
    private int mMax = 100;//总共进度
    private int mProgress = 0;//当前进度

    private int mCenterX;//中心坐标X轴
    private int mCenterY;//中心坐标Y轴
    private RectF mRingRect = new RectF();//用来设置画圆弧的矩形区域

    private Paint mRingBgPaint;//外圆背景的画笔
    private Paint mRingPaint;//外圆圆弧的画笔
    /**
     * The ring width is converted from dp using the display density; at density 2 this gives 20
     * px.
     */
    private int mRingWidth = dp2px(/*dp*/10);  // 圆环的宽度
    private int mRingRadius = 0; //圆环的半径

    private Paint mTextPaint;//绘制文本的画笔
    private int textColor = Color.WHITE; //进度条内文本的颜色
    private int textSize;//文本字体大小


    /**
     * dp转成像素
     */
    public int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    //属性设置
    private void init(){
        //初始化 外圆背景画笔
        mRingBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRingBgPaint.setStyle(Paint.Style.STROKE);
        mRingBgPaint.setStrokeWidth(mRingWidth);
        mRingBgPaint.setColor(COLOR[0]);
        mRingBgPaint.setPathEffect(new DashPathEffect(new float[]{6,6},0));//增加虚线效果

        //初始化 外圆 画笔
        mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mRingWidth);
        mRingPaint.setColor(COLOR[1]);
        mRingPaint.setPathEffect(new DashPathEffect(new float[]{6,6},6));//增加虚线效果，与外圆错开，产生交错的效果

        //初始化 TextView 画笔
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setStrokeWidth(2);
        // textSize is still 0 at this point; the real size is set in onMeasure once the view's
        // dimensions are known.
        mTextPaint.setTextSize(textSize);
        // textColor is white in the code shown, so the text takes the background ring colour
        // instead.
        mTextPaint.setColor(textColor==Color.WHITE?COLOR[0]:textColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //视图宽高
        int viewWidth = getMeasuredWidth();
        int viewHeigth = getMeasuredHeight();

        //中心坐标
        mCenterX = viewWidth / 2;
        mCenterY = viewHeigth / 2;

        //圆环半径 = (视图宽高的最小值 - 圆环宽度) / 2
        int minLength = Math.min(viewWidth,viewHeigth);
        // The stroke is centred on the circle's path, so half the ring width sits outside the
        // radius. Subtracting the full width keeps the ring inside the shorter side. For a 200x300
        // view with a 20 px ring the radius is (200-20)/2 = 90, giving a rectangle from (10,60) to
        // (190,240) around the centre (100,150).
        mRingRadius = (minLength-mRingWidth)/2;

        //设置圆环矩形 （左上角 - 右下角）
        mRingRect.left = mCenterX - mRingRadius;
        mRingRect.top = mCenterY - mRingRadius;
        mRingRect.right = mCenterX + mRingRadius;
        mRingRect.bottom = mCenterY + mRingRadius;

        //设置字体大小
        textSize = minLength/10;
        mTextPaint.setTextSize(textSize);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //绘制外圆背景
        canvas.drawArc(mRingRect,-90,360,false, mRingBgPaint);

        //绘制圆弧 (圆弧的终点 由当前进度 / 总进度 的比值决定)
        float sweepAngle = mProgress * 360f / mMax;
        canvas.drawArc(mRingRect,-90,sweepAngle,false, mRingPaint);

        //绘制TextView文本
        String txtProgress = mProgress + "%";
        int textWidth = (int) mTextPaint.measureText(txtProgress, 0, txtProgress.length()); //测量字符串宽度
        // The baseline is placed so that the text is centred on mCenterY.
        canvas.drawText(txtProgress, mCenterX - textWidth/2, mCenterY - (mTextPaint.ascent() + mTextPaint.descent())/2, mTextPaint);

    }

    //设置当前进度
    public void setProgress(int progress) {
        // The value is not clamped to 0..mMax, so the caller has to keep it in range.
        this.mProgress = progress;

        invalidate(); //改变进度时 通知 View重新绘制
    }

}
