/*
 * Draws a button as three equal horizontal bands in red, green and blue, over its normal drawing,
 * with each channel's value written in its band as a zero-padded number. setColor stores the
 * values and invalidates the view so onDraw repaints them. getColor hands back the current three
 * values.
 */
package am.doit.dohome.strip.Component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class ColorValueBtn extends AppCompatButton {
    /**
     * These starting values are shown until setColor is first called.
     */
    private int red = 255, green = 254, blue = 253;
    private Paint paint = new Paint();

    /**
     * 构造函数
     */
    public ColorValueBtn(Context context) {
        this(context, null);
    }
    public ColorValueBtn(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ColorValueBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The colour set here is overwritten on every onDraw call.
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(Color.RED);
        // Band edges use integer division. For example, a height of 100 gives bands at 0–33, 33–66
        // and 66–100.
        canvas.drawRect(0,0, getMeasuredWidth(), getMeasuredHeight() / 3, paint);
        paint.setColor(Color.GREEN);
        canvas.drawRect(0, getMeasuredHeight() / 3,getMeasuredWidth(), getMeasuredHeight() * 2 / 3, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(0, getMeasuredHeight() * 2 / 3, getMeasuredWidth(), getMeasuredHeight(), paint);


        paint.setColor(Color.WHITE);
        paint.setTextSize(32);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text size, the x position of 42 px and the baseline 32 px below each band's top are raw
        // pixels, not scaled for density. %03d pads 7 to "007"; values above 999 print in full.
        canvas.drawText(String.format("%03d", red), 42, 32, paint);
        canvas.drawText(String.format("%03d", green), 42, getMeasuredHeight() / 3 + 32, paint);
        canvas.drawText(String.format("%03d", blue), 42, getMeasuredHeight() * 2 / 3 + 32, paint);

    }

    public void setColor(int color){
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);

        invalidate();
    }

    /**
     * No range check is done, so values outside 0–255 are stored and drawn as given.
     */
    public void setColor(int r, int g, int b){
        red = r;
        green = g;
        blue = b;

        invalidate();
    }

    public int[] getColor(){
        // A new array is returned on each call, so changes a caller makes to it don't affect the
        // button.
        int[] rgb = new int[3];
        rgb[0] = red;
        rgb[1] = green;
        rgb[2] = blue;

        return rgb;
    }
}
