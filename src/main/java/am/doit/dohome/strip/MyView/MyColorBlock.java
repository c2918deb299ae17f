/*
 * Text view that paints a rounded rectangle in a set color behind its text and, when selected, a
 * mark bitmap in its bottom-right corner. Each setter stores its value and calls invalidate so
 * onDraw repaints with it.
 */
package am.doit.dohome.strip.MyView;

import am.doit.dohome.strip.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MyColorBlock extends AppCompatTextView {
    private int sroke_width = 1;
    /**
     * mColor starts at 0, which is fully transparent; a corner of 0 means the radius is derived
     * from the view size.
     */
    private int mColor, mCorner = 0;

    private int mWidth = 0;
    private int mHeight = 0;

    private Paint mColorPaint, mImagePaint;
    private boolean IsSelected = false;
    /**
     * Decoded once per instance while the object is being built.
     */
    private Bitmap mMarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color_mark);

    public void setCorner(int corner) {
        mCorner = corner;
        invalidate();
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    /**
     * Does not call super, so only the drawn mark changes and the View's own selected flag is not
     * updated by this call.
     */
    @Override
    public void setSelected(boolean selected) {
        IsSelected = selected;
        invalidate();
    }


    public MyColorBlock(Context context) {
        this(context, null);
    }

    public MyColorBlock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyColorBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (mColorPaint == null) {
            mColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mColorPaint.setStyle(Paint.Style.FILL);
        }
        if (mImagePaint == null) {
            mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mImagePaint.setStyle(Paint.Style.FILL);
        }
        mWidth = getWidth();
        mHeight = getHeight();
        int minSize = mWidth < mHeight ? mWidth : mHeight;
        mColorPaint.setColor(mColor);
        // With an 80x40 view and no corner set, minSize is 40 and the radius is 10.
        int corner = mCorner == 0 ? minSize / 4 : mCorner;
        canvas.drawRoundRect(0, 0, mWidth, mHeight, corner, corner, mColorPaint);

        if (IsSelected) {
            // The mark fills the last 4/9 of each side: a 90x90 view draws it from (50,50) to
            // (90,90).
            int w = mWidth * 5 / 9;
            int h = mHeight * 5 / 9;
            RectF rectF = new RectF(w, h, mWidth, mHeight);
            canvas.drawBitmap(mMarkBitmap, null, rectF, mImagePaint);
        }
        // Called last so the text is drawn on top of the block and the mark.
        super.onDraw(canvas);
    }
}
