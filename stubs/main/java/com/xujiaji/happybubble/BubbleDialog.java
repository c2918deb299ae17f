// Stand-in for HappyBubble's BubbleDialog (com.xujiaji.happybubble): a dialog showing its content in a rounded white
// box next to the clicked view, below or above it (whichever has more room), aligned to the view's nearer screen edge.
// A tap outside closes it.
package com.xujiaji.happybubble;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class BubbleDialog extends Dialog {
    private View mClickedView;
    private Auto mAuto;

    public BubbleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
    }

    public BubbleDialog setClickedView(View view) { mClickedView = view; return this; }

    public BubbleDialog addContentView(View view) {
        // The content gets a plain rounded white box with no arrow. HappyBubble wraps it in a
        // bubble layout whose arrow points at the clicked view.
        GradientDrawable box = new GradientDrawable();
        box.setColor(Color.WHITE);
        box.setCornerRadius(8 * getContext().getResources().getDisplayMetrics().density);
        FrameLayout frame = new FrameLayout(getContext());
        frame.setBackground(box);
        frame.addView(view);
        setContentView(frame);
        return this;
    }

    public BubbleDialog autoPosition(Auto auto) { mAuto = auto; return this; }

    @Override
    public void show() {
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        if (mClickedView != null && mAuto == Auto.AROUND) {
            Rect frame = new Rect();
            mClickedView.getWindowVisibleDisplayFrame(frame);
            int[] at = new int[2];
            mClickedView.getLocationOnScreen(at);
            int bottom = at[1] + mClickedView.getHeight(), right = at[0] + mClickedView.getWidth();
            boolean below = frame.bottom - bottom >= at[1] - frame.top;
            boolean toRight = at[0] + mClickedView.getWidth() / 2 > frame.centerX();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = (below ? Gravity.TOP : Gravity.BOTTOM) | (toRight ? Gravity.RIGHT : Gravity.LEFT);
            lp.x = toRight ? frame.right - right : at[0] - frame.left;
            lp.y = below ? bottom - frame.top : frame.bottom - at[1];
            window.setAttributes(lp);
        }
        super.show();
    }
}
