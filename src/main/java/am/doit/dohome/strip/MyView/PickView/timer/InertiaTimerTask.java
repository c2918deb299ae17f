/*
 * Drives one fling of a WheelView, run repeatedly by a timer. Each run turns the current velocity
 * into a scroll step and moves the wheel's total scroll offset. When the wheel does not loop, the
 * offset is stopped at the first and last items. The velocity then slows by 20 and an invalidate
 * message is posted. Once the speed falls to 20 or less, the task cancels itself through the
 * wheel.
 */
package am.doit.dohome.strip.MyView.PickView.timer;

import am.doit.dohome.strip.MyView.PickView.WheelView;

import java.util.TimerTask;

public final class InertiaTimerTask extends TimerTask {
    private final float mFirstVelocityY;
    private final WheelView mWheelView;
    /**
     * Integer.MAX_VALUE marks that the first run has not yet taken the starting velocity.
     */
    private float mCurrentVelocityY;

    public InertiaTimerTask(WheelView wheelView, float velocityY) {
        super();
        this.mWheelView = wheelView;
        this.mFirstVelocityY = velocityY;
        this.mCurrentVelocityY = Integer.MAX_VALUE;
    }

    public void run() {
        // Only the first run caps the fling speed at ±2000: an initial -3500 starts at -2000,
        // while 1500 is kept.
        if (this.mCurrentVelocityY == Integer.MAX_VALUE) {
            if (Math.abs(this.mFirstVelocityY) > 2000.0F) {
                this.mCurrentVelocityY = this.mFirstVelocityY > 0.0F ? 2000.0F : -2000.0F;
            } else {
                this.mCurrentVelocityY = this.mFirstVelocityY;
            }
        }

        // Stepping goes on while the speed's magnitude is above 20; at 20 or below, the else
        // branch ends the fling.
        if (!(Math.abs(this.mCurrentVelocityY) >= 0.0F) || !(Math.abs(this.mCurrentVelocityY) <= 20.0F)) {
            // Each step moves by a hundredth of the velocity, truncated: 2000 moves 20 px and 150
            // moves 1. Subtracting it makes a positive velocity scroll toward smaller offsets.
            int y = (int) (this.mCurrentVelocityY / 100.0F);
            this.mWheelView.setTotalScrollY(this.mWheelView.getTotalScrollY() - y);
            if (!this.mWheelView.isLoop()) {
                float itemHeight = this.mWheelView.getItemHeight();
                // top and bottom are the offsets of the first and last item, measured from the
                // initial position.
                float top = -this.mWheelView.getInitPosition() * itemHeight;
                float bottom = (this.mWheelView.getItemsCount() - 1 - this.mWheelView.getInitPosition()) * itemHeight;
                double quarterItem = itemHeight * 0.25;
                // Past the edge by more than a quarter item: clamp at the current position
                if (this.mWheelView.getTotalScrollY() - quarterItem < top) {
                    // The limit becomes the offset before this step (current plus y), so the
                    // bounce below snaps the wheel back to it.
                    top = this.mWheelView.getTotalScrollY() + y;
                } else if (this.mWheelView.getTotalScrollY() + quarterItem > bottom) {
                    bottom = this.mWheelView.getTotalScrollY() + y;
                }

                // Bounce back from the first or last item
                if (this.mWheelView.getTotalScrollY() <= top) {
                    // The ±40 speed is cut to ±20 by the decrement below in the same run, so the
                    // next run ends the fling.
                    this.mCurrentVelocityY = 40.0F;
                    this.mWheelView.setTotalScrollY((int) top);
                } else if (this.mWheelView.getTotalScrollY() >= bottom) {
                    this.mWheelView.setTotalScrollY((int) bottom);
                    this.mCurrentVelocityY = -40.0F;
                }
            }

            // Decelerate toward zero
            if (this.mCurrentVelocityY < 0.0F) {
                this.mCurrentVelocityY += 20.0F;
            } else {
                this.mCurrentVelocityY -= 20.0F;
            }

            // MSG_INVALIDATE goes out after every step. Message 2000 goes out once, after the timer
            // task is cancelled.
            this.mWheelView.getHandler().sendEmptyMessage(WheelView.MSG_INVALIDATE);
        } else {
            this.mWheelView.cancelFuture();
            this.mWheelView.getHandler().sendEmptyMessage(2000);
        }
    }
}
