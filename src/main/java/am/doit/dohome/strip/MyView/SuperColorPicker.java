/*
 * Draws a circular color picker and turns touches on it into a selected color. The constructor
 * reads the layout attributes once. onMeasure sizes the ring from the shorter side, and
 * SetColorPickerStyle rebuilds the sweep-gradient shader and the style-dependent sizes whenever
 * the style or size changes. onDraw places the knob from mAngle, in degrees clockwise from the
 * top; moved sets that angle from the finger, and the setColor methods set it from a color. The
 * selected color is kept in mColor and goes to an optional Listener while dragging and on release,
 * as an int and as "#rrggbb".
 */
package am.doit.dohome.strip.MyView;

import am.doit.dohome.strip.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

public class SuperColorPicker extends View{

    /**
     * Red opens and closes the list so the sweep gradient joins without a seam at its 3 o'clock
     * start, and each of the six distinct colors gets 60 degrees.
     */
    private final int[] COLOR_RING = {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
    private final int[] COLOR_CCT = {Color.WHITE, Color.YELLOW};
    private final int[] COLOR_WB = {Color.WHITE, Color.BLACK};

    /**
     * Shared by the shader and interpCircleColor, so the color under the knob matches the color
     * reported. SetColorPickerStyle sets it from the current style.
     */
    private int[] mColorArray = COLOR_RING;

    private int mColor = Color.RED;//总体的选中颜色
    private int mLastColorDISK = Color.RED;//上次圆盘选择的颜色，保存起来，为了避免转换前后的颜色不统一
    private int mLastColorRING = Color.RED;//上次环选择的颜色，保存起来，为了避免转换前后的颜色不统一
    private int mLastColorCCT = Color.YELLOW;//上次CCT选择的颜色，保存起来，为了避免转换前后的颜色不统一
    private int mLastColorWB = Color.WHITE;//上次WB选择的颜色，保存起来，为了避免转换前后的颜色不统一

    private int mCenterX;//圆心x轴
    private int mCenterY;//圆心y轴
    private int mSize; //控件大小

    private int mPickerX;//选择圆点的x轴
    private int mPickerY;//选择圆点的y轴
    /**
     * Knob angle in degrees, with 0 at the top and growing clockwise. 90 puts the knob at 3
     * o'clock, where the gradient and red start, which matches the initial mColor.
     */
    private float mAngle = 90;

    /**
     * -1 matches no style, so the first setStyleByIndex call always goes through and, with no
     * previous style, saves no color.
     */
    private int mStyleIndex = -1;
    private Style mStyle = Style.RING;
    private boolean IsShowCenter = false;
    private int mCenterRadius = 0;

    public void setStyle(int index){
        if(setStyleByIndex(index)) invalidate();
    }

    private Drawable mPickerDrawable = null;//选择圆点的自定义Drawable
    private int mPickerRingColor = Color.WHITE;//选择圆环的颜色
    private int mPickerRingThickness = 0;//选择圆环的宽度
    private int mPickerColor = Color.WHITE;//选择的圆点色
    private int mPickerRadius = 0;//选择圆点的半径
    /**
     * Half-width of the square around the knob in which touches count. Field initializers run
     * after the View super constructor, so getResources is already usable by dp2px here.
     */
    private int mPickerPadding = dp2px(20);//选择圆点的响应宽度
    /**
     * DISK style replaces mRingRadius with mSize / 2, so this keeps the ring-style radius from
     * onMeasure for SetColorPickerStyle to restore.
     */
    private int mRingRadiusCopy = 0;
    private int mRingRadius = 0;//环的半径
    private int mRingThickness = dp2px(20);//环的厚度  也是选择圆点的直径


    /**
     * Scales by the display density and truncates; e.g. 20 dp at density 2.0 gives 40 px.
     */
    public int dp2px(int dp_value) { //dp转px
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp_value, getResources().getDisplayMetrics());
    }

    private Paint mRingPaint;//环的画笔
    private Paint mPickerPaint;//圆点的画笔
    private Paint mCenterPaint;//中心原画笔
    private Paint mPickerRingPaint;//选择圆环的画笔

    private Listener mListener = null;

    public SuperColorPicker(Context context) {
        this(context, null);
    }

    public SuperColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPickerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPickerRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        getAttrSet(context, attrs); //绑定xml
    }

    /**
     * Each attribute defaults to the field's current value. A missing Style attribute gives 1,
     * which is RING.
     */
    private void getAttrSet(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SuperColorPicker);
        int style = 0;

            mRingThickness = (int)ta.getDimension(R.styleable.SuperColorPicker_RingThickness, mRingThickness);
            mPickerColor = ta.getColor(R.styleable.SuperColorPicker_PickerColor, mPickerColor);
            mPickerRingColor = ta.getColor(R.styleable.SuperColorPicker_PickerRingColor, mPickerRingColor);

            mPickerPadding = (int)ta.getDimension(R.styleable.SuperColorPicker_PickerPadding, mPickerPadding);
            mPickerRadius = (int)ta.getDimension(R.styleable.SuperColorPicker_PickerRadius, mPickerRadius);
            mPickerRingThickness = (int)ta.getDimension(R.styleable.SuperColorPicker_PickerRingThickness, mPickerRingThickness);
            IsShowCenter = ta.getBoolean(R.styleable.SuperColorPicker_IsShowCenter, IsShowCenter);
            mCenterRadius = (int)ta.getDimension(R.styleable.SuperColorPicker_CenterRadius, mCenterRadius);
            style = ta.getInt(R.styleable.SuperColorPicker_Style, 1);

            // Nothing is measured yet, so the shader made by this call is centered at 0,0.
            // onMeasure rebuilds it with the real center.
            setStyleByIndex(style); //默认Ring
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mPickerDrawable = ta.getDrawable(R.styleable.SuperColorPicker_PickerDrawable);
            } else {
                int resourceId = ta.getResourceId(4, -1);
                if (resourceId != -1) {
                    mPickerDrawable = AppCompatResources.getDrawable(context, R.drawable.pickup);
                }
            }
            ta.recycle();

        //ring
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mRingThickness);

        //pickerring
        mPickerRingPaint.setStyle(Paint.Style.STROKE);
        mPickerRingPaint.setStrokeWidth(mPickerRingThickness);
        mPickerRingPaint.setColor(mPickerRingColor);

        //centercircle
        mCenterPaint.setStyle(Paint.Style.FILL);
        mCenterPaint.setStrokeWidth(5);
        mCenterPaint.setColor(Color.GREEN);

        //picker
        mPickerPaint.setStyle(Paint.Style.FILL);
        // Knob color rule used throughout: the default white means "follow the selected color",
        // and any other value is a fixed knob color.
        mPickerPaint.setColor(mPickerColor == Color.WHITE ? mColor : mPickerColor);
        mPickerPaint.setStrokeWidth(mPickerRadius);
    }

    public enum Style {
        RING, DISK, CCT, WB
    }

    private void setCenterShow(boolean _IsShowCenter) {
        if (IsShowCenter == _IsShowCenter) { //参数是否变化。
            return;
        }
        IsShowCenter = _IsShowCenter;
        //ring
        if (_IsShowCenter && mCenterRadius == 0) { //若未赋值
            mCenterRadius = mRingRadius / 3;
        }
        invalidate();


    }

    /**
     * Index 0 is DISK, 1 RING, 2 CCT and 3 WB. mColor is saved under the style being left, and the
     * color last used in the new style is restored. mAngle is untouched, so the knob stays where
     * it was. An index outside 0..3 changes neither mStyle nor mColor, but it is still recorded
     * and returns true. An unchanged index returns false, so setStyle skips the redraw.
     */
    private boolean setStyleByIndex(int _StyleIndex) {
        if (mStyleIndex == _StyleIndex) return false;
        if(mStyleIndex == 0) mLastColorDISK = mColor; //保存上一个状态的颜色
        else if(mStyleIndex == 1) mLastColorRING = mColor;
        else if(mStyleIndex == 2) mLastColorCCT = mColor;
        else if(mStyleIndex == 3) mLastColorWB = mColor;

        if (_StyleIndex == 0) {
            mStyle = Style.DISK;
            mColor = mLastColorDISK; //恢复上一个状态的颜色
        }
        else if (_StyleIndex == 1) {
            mStyle = Style.RING;
            mColor = mLastColorRING; //恢复上一个状态的颜色
        }
        else if (_StyleIndex == 2) {
            mStyle = Style.CCT;
            mColor = mLastColorCCT; //恢复上一个状态的颜色
        }
        else if (_StyleIndex == 3) {
            mStyle = Style.WB;
            mColor = mLastColorWB; //恢复上一个状态的颜色
        }

        mStyleIndex = _StyleIndex;
        SetColorPickerStyle();
        return true;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Example: 300 x 400 px with a 60 px ring and no knob ring gives mSize = 300 and
        // mRingRadius = 120. The stroke then spans 90 to 150 px from the center and fits the
        // shorter side.
        mCenterX = width / 2;
        mCenterY = height / 2;
        mSize = width > height ? height : width;
        mSize -= mPickerRingThickness;
        mRingRadius = (mSize - mRingThickness) / 2;
        mRingRadiusCopy = mRingRadius;

        //draw center circle
        if (IsShowCenter && mCenterRadius == 0) {
            mCenterRadius = mRingRadius / 3; //default
        }

        // Called here because the sweep gradient needs the center, which is only known after
        // measuring.
        SetColorPickerStyle();
    }

    /**
     * Resets everything to ring-style defaults, then alters them for DISK, CCT or WB. IsShowCenter
     * is recomputed on every call, so the center circle shows only in RING style, whatever the
     * attribute said.
     */
    private void SetColorPickerStyle() {
        //ring
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mRingThickness);
        mPickerRadius = mRingThickness / 2; //radius & mRingThickness at same time
        IsShowCenter = true;//init

        //set color array
        mColorArray = COLOR_RING; //defalt style
        mRingRadius = mRingRadiusCopy; //defualt style
        //-----------提示：以下3个模式都是基于RING的基础上，做微小的改变，----------------
        mPickerRingColor = Color.WHITE;
        if (mStyle == Style.DISK) {
            //ring ---only
            mRingPaint.setStyle(Paint.Style.FILL);
            mRingPaint.setStrokeWidth(5);
            // DISK fills a whole disc with the gradient, and the knob then runs along its outer
            // edge.
            mRingRadius = mSize / 2;
            mPickerRadius = dp2px(15);

            IsShowCenter = false;
        } else if (mStyle == Style.CCT) {
            // With two colors, the gradient and interpCircleColor both span the full circle: white
            // at 3 o'clock, shading to yellow just before it.
            mColorArray = COLOR_CCT;
            mPickerRingColor = Color.BLUE;
            IsShowCenter = false;
        }
        else if (mStyle == Style.WB) {
            mColorArray = COLOR_WB;
            mPickerRingColor = Color.BLUE;
            IsShowCenter = false;
        }
        mPickerRingPaint.setColor(mPickerRingColor);

        mRingPaint.setShader(new SweepGradient(mCenterX, mCenterY, mColorArray, null)); //设置颜色渐变数组
    }


    //计算选中点的坐标
    private float[] calculatePointerPosition(float radius) {
        float x = (float) (mRingRadius * Math.cos(radius));
        float y = (float) (mRingRadius * Math.sin(radius));
        return new float[] { x, y };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //圆环
        canvas.drawCircle(mCenterX, mCenterY, mRingRadius, mRingPaint);

        //圆点
        //pickerpaint
        if(mPickerRadius == 0){
            //未设置半径时，默认画等于环宽的圆。
            mPickerRadius = mRingThickness/2;
        }
        // Because mAngle runs clockwise from the top and screen y grows downward, x uses sin and y
        // uses minus cos. For example, 90 degrees gives (mCenterX + mRingRadius, mCenterY). Any
        // position set in moved is recomputed here.
        mPickerX = (int) (mCenterX + mRingRadius * Math.sin(mAngle * Math.PI / 180));
        mPickerY = (int) (mCenterY - mRingRadius * Math.cos(mAngle * Math.PI / 180));
        //pickerCircleRing
        if(mPickerRingThickness > 0){
            // Adding half the stroke width puts the ring's inner edge on the knob's rim.
            canvas.drawCircle(mPickerX, mPickerY, mPickerRadius+mPickerRingThickness/2, mPickerRingPaint);
        }

        mPickerPaint.setColor(mPickerColor == Color.WHITE ? mColor : mPickerColor);
        canvas.drawCircle(mPickerX, mPickerY, mPickerRadius, mPickerPaint);

        //中心圆
        if (IsShowCenter && mCenterRadius>0){
            mCenterPaint.setColor(mColor);
            canvas.drawCircle(mCenterX, mCenterY, mCenterRadius, mCenterPaint);
        }

    }

    //判断触摸范围
    private boolean IsTouchEffective(float x, float y) {
        // The test area is a square of half-width mPickerPadding around where the knob was last
        // drawn. Because moved ignores touches outside it, a drag has to start on the knob and
        // keep up with it.
        if (mPickerX-mPickerPadding < x && x < mPickerX+mPickerPadding) {
            if (mPickerY-mPickerPadding < y&& y < mPickerY+mPickerPadding) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Every action returns true, so the rest of the gesture keeps arriving here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:{
                // The parent is told not to intercept only when the press lands on the knob;
                // elsewhere, a scrolling parent may still take the gesture.
                if (IsTouchEffective(x, y)) {
                    //防止父布局 拦截 ，影响onTouch返回的true
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moved(x, y);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                moved(x, y);
                if (mListener != null) {
                    // For an opaque color, toHexString gives eight digits "ffrrggbb", so dropping
                    // the first two leaves "#rrggbb"; e.g. 0xFF00FF00 gives "#00ff00". This is
                    // reported on every move, even when moved left mColor unchanged.
                    String hexStr = Integer.toHexString(mColor);
                    hexStr = "#" + hexStr.substring(2, hexStr.length()); //移除透明度

                    // The int passed is mColor, the same color the hex string is made from.
                    mListener.onColorChanged(this, mColor, hexStr);
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                moved(x, y);
                if (mListener != null) {
                    String hexStr = Integer.toHexString(mColor);
                    hexStr = "#" + hexStr.substring(2, hexStr.length()); //移除透明度

                    mListener.onColorSelected(this, mColor, hexStr);
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                getParent().requestDisallowInterceptTouchEvent(false);
                moved(x, y);
                return true;
            }
        }
        return true;
    }

    //拖动交互实现，此处无反弹效果
    private void moved(float x, float y) {
        // Touches away from the knob are ignored entirely, with no redraw.
        if (!IsTouchEffective(x, y)) {
            return;
        }
        double dis = Math.pow((x-mCenterX), 2) + Math.pow((y-mCenterY), 2);
        double sqt = Math.sqrt(dis);
        // A touch counts only if it is within 100 raw pixels of the ring's center line, whatever
        // the density. Otherwise nothing changes except a redraw.
        if (sqt <= mRingRadius-100 || sqt >= mRingRadius+100) { //距离环太远时不更新颜色
            invalidate();
            return;
        }

        // Passing dx first and -dy second makes atan2 measure clockwise from the top, as mAngle
        // does; e.g. a touch straight right of the center gives pi/2, that is 90 degrees, which is
        // red. Adding 360 and then taking % 360 maps -180..180 into 0..360.
        float ang = (float) Math.atan2((x-mCenterX),(mCenterY-y));
        float v = (float) (Math.toDegrees(ang)+360);
        v %= 360;
        if (v < 0) {
            v = (float) (v + 2 * Math.PI);
        }

        // This is the same point onDraw computes, since cos(a - pi/2) = sin a and sin(a - pi/2) =
        // -cos a.
        mPickerX = (int) (mCenterX + (mRingRadius * Math.cos(ang-Math.PI/2)));
        mPickerY = (int) (mCenterY + (mRingRadius * Math.sin(ang-Math.PI/2)));


        // mAngle is rounded to a whole degree, but the color comes from the unrounded v.
        mAngle = Math.round(v);
        mColor = interpCircleColor(mColorArray, v);
        mCenterPaint.setColor(mColor);

        mPickerPaint.setColor(mPickerColor == Color.WHITE ? mColor : mPickerColor);

        invalidate();
    }

    private int calculateColor(int[] colors, float unit) { //计算颜色函数
        float position = (float) (unit / (Math.PI*2));
        if (position < 0) {
            position += 1;
        }
        if (position <= 0) {
            mColor = colors[0];
            return colors[0];
        }
        if (position >= 1) {
            mColor = colors[colors.length-1];
            return colors[colors.length-1];
        }
        float p = position*(colors.length-1);
        int i = (int)p;
        p -= i;

        int c0 = colors[i];
        int c1 = colors[i+1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);

        mColor = Color.argb(a, r, g, b);
        return Color.argb(a, r, g, b);
    }

    /**
     * Maps an mAngle value to a color using the same layout as the SweepGradient. Lifting values
     * under 90 by 360 and then subtracting 90 gives the sweep angle from 3 o'clock, in [0, 360)
     * for input in [0, 360), so idx + 1 stays inside the array. Ring examples: 150 gives 60,
     * position 1.0, which is magenta; 180 gives position 1.5, halfway from magenta to blue, (128,
     * 0, 255).
     */
    private int interpCircleColor(int colors[], float unit)
    {
        if(unit<90f) unit += 360f;//angle
        unit -= 90f;//angle

        float position = unit * (colors.length - 1) / 360f;
        int idx = (int) position;
        position -= idx;
        int c0 = colors[idx];
        int c1 = colors[idx + 1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), position);
        int r = ave(Color.red(c0), Color.red(c1), position);
        int g = ave(Color.green(c0), Color.green(c1), position);
        int b = ave(Color.blue(c0), Color.blue(c1), position);
        return Color.argb(a, r, g, b);
    }


    /**
     * Inverts interpCircleColor on the ring, for colors that passed colorFilter (one channel at 0,
     * one at 255). c is ordered blue, green, red, so index i stands for the channel shifted by i *
     * 8 bits. cc is the opaque pure color of the largest channel and a1 is its ring index; a2 is
     * the ring color that also has the middle channel full.
     */
    private float fromColor2Degree(int color)
    {
        //角度与颜色对应
        int conAngle = 360 / (COLOR_RING.length-1);

        // 用色环反向求解角度,先把RGB拆出来
        int red = Color.red(color);int green = Color.green(color);int blue = Color.blue(color);
        int[] c = new int[]{blue,green,red};
        //注意必须以色环的计数方向来看决定顺序 ,最大值最小值决定起始点和边长
        int min = findMin(blue,green,red);int max = findMax(blue,green,red);int cc = (255<<(max*8)) + (255<<24);
        // The two indexes are equal only when all three channels are equal, since both helpers
        // then return 2. A gray has no hue, so red's angle is used.
        if(max==min) return 90;
        int mid = 3-max-min;
        int a1 = 0;int a2=0;
        // The last ring color repeats the first and is left out, so yellow (before red) is found.
        for(int i=0;i<COLOR_RING.length-1;i++){
            if(COLOR_RING[i] - (cc)==0) a1 = i;
            if(COLOR_RING[i] - (255<<(mid*8)) == (cc)) a2 = i;//交点为mid值最大
        }
        // Example: (255, 0, 128) has red as max and blue as mid, so a1 = 0, a2 = 1 (magenta), and
        // angle1 = int(128 / 255 * 60) = 30, giving 30 + 90 = 120, between red at 90 and magenta
        // at 150. For (255, 128, 0) the partner is yellow at index 5, so angle1 = 0 - 30 and the
        // result is 60.
        float angle1 = (int)(c[mid]/255.0F * conAngle);//通过色环的角度定义直接知道每条边长对应角多少,取整
        // The hue lies after a1 when a2 is the next ring color, else before it (red wraps back to
        // yellow).
        angle1 = a2 == a1 + 1 ? angle1+conAngle * a1 : conAngle * a1 - angle1;
        angle1 += 90;
        return angle1>360 ? angle1-360 : angle1; //转换为直角系
    }


    //对color颜色值，需要进行颜色转换
    private float colorToAngle(int color) {
        // colorToHSV puts the hue, 0 to 360, in hsv[0]; e.g. pure green has hue 120, giving (450 -
        // 120) % 360 = 330, which is where interpCircleColor also places green.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Degrees as mAngle holds them: red at 90, and the ring runs to lower hues clockwise, so
        // magenta (300) is at 150.
        return (450 - hsv[0]) % 360;
    }

    public void setColorByInt(int color) {
        // Colors off the ring's edge set are ignored; e.g. (200, 100, 50) has no channel at 0 and
        // none at 255, so it is dropped.
        int result = colorFilter(color);
        if(result == 0) return;
        mColor = result;

        mAngle = Math.round(fromColor2Degree(mColor));
        mCenterPaint.setColor(mColor);
        mPickerPaint.setColor(mPickerColor == Color.WHITE ? mColor : mPickerColor); //保持picker与center颜色一致
        invalidate();
    }

    public void setColorByhtmlRGB(String htmlColor) {
        // Only "#" followed by six characters gets past these checks, and Integer.parseInt throws
        // NumberFormatException on a non-hex character. Any color is accepted: the knob goes to
        // the ring point with the same hue, while mColor keeps the exact input, so the center may
        // show a paler or darker color than the ring beneath it.
        if(htmlColor.indexOf("#") != 0) {
            return;
        }
        if(htmlColor.length() != 7) {
            return; //保证"#AaBbCc".
        }

        int r = Integer.parseInt(htmlColor.substring(1, 3), 16);
        int g = Integer.parseInt(htmlColor.substring(3, 5), 16);
        int b = Integer.parseInt(htmlColor.substring(5, 7), 16);
        mColor = Color.argb(255, r, g, b);
        mAngle = colorToAngle(mColor); //通过颜色值转换
        mCenterPaint.setColor(mColor);
        mPickerPaint.setColor(mPickerColor == Color.WHITE ? mColor : mPickerColor); //保持picker与center颜色一致
        invalidate();
    }

    /**
     * Returns the color made opaque when its smallest channel is 0 and its largest is 255,
     * otherwise 0. No accepted color can equal 0, since every accepted color has alpha 255.
     */
    private int colorFilter(int color) {
        int red = Color.red(color);int green = Color.green(color);int blue = Color.blue(color);
        int[] c = new int[]{blue,green,red};
        int min = findMin(blue,green,red);
        int max = findMax(blue,green,red);
        if(c[min]==0 && c[max]==255) {
            return Color.argb(255, c[2], c[1], c[0]); //透明度为255 && 只允许R-G-B之间过渡的單一色彩
        } else {
            return 0;
        }
    }

    /**
     * Linear blend from s toward d, rounded; e.g. ave(255, 0, 0.25) = 255 + round(-63.75) = 191.
     */
    private int ave(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }//找到一个中间值

    /**
     * onColorChanged fires on each ACTION_MOVE and onColorSelected on ACTION_UP. Both receive
     * mColor and its "#rrggbb" form.
     */
    public interface Listener {
        void onColorChanged(SuperColorPicker picker, int color, String colorHex);
        void onColorSelected(SuperColorPicker picker, int color, String colorHex);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Returns 0, 1 or 2 for the largest argument. It returns 0 only when a is strictly largest;
     * ties between b and c go to c, so three equal values give 2.
     */
    private int findMax(int a, int b, int c) {
        int maxIndex = 0;
        if (a > b && a > c) maxIndex = 0;
        else if (b > c) maxIndex = 1;
        else maxIndex = 2;

        return maxIndex;
    }

    /**
     * Same rule for the smallest argument: three equal values give 2, which fromColor2Degree
     * relies on to detect grays.
     */
    private int findMin(int a, int b, int c) {
        int minIndex = 0;
        if (a < b && a < c) minIndex = 0;
        else if (b < c) minIndex = 1;
        else minIndex = 2;

        return minIndex;
    }



}
