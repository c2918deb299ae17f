// Stand-in for notepad's MyBaseDecoration (pers.julio.notepad.RecyclerView.Base): draws the divider its lookup describes
// below every row of a vertical list but the last.
package pers.julio.notepad.RecyclerView.Base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import pers.julio.notepad.RecyclerView.MySimpleDividerLookup;

public class MyBaseDecoration extends RecyclerView.ItemDecoration {
    private MySimpleDividerLookup mLookup;
    private final Paint mPaint = new Paint();

    public void setDividerLookup(MySimpleDividerLookup lookup) {
        mLookup = lookup;
        mPaint.setColor(lookup.color);
    }

    private boolean hasDivider(View child, RecyclerView parent) {
        int pos = parent.getChildAdapterPosition(child);
        return mLookup != null && pos != RecyclerView.NO_POSITION && pos < parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View child, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, hasDivider(child, parent) ? mLookup.size : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + (mLookup == null ? 0 : mLookup.paddingStart);
        int right = parent.getWidth() - parent.getPaddingRight() - (mLookup == null ? 0 : mLookup.paddingEnd);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) continue;
            int top = (int) (child.getBottom() + child.getTranslationY()) + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            c.drawRect(left, top, right, top + mLookup.size, mPaint);
        }
    }
}
