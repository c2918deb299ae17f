/*
 * Shows seven day buttons, each a frame whose first child is an image, and swaps that image
 * between an unselected and a selected icon as each day is toggled. The day buttons come from the
 * layout that declares this view and are hooked up in onFinishInflate. A click toggles that day's
 * 0/1 flag, redraws all icons from the flags, then passes the 7-bit day mask to the callback.
 * setWeekSelectStatus loads a mask and redraws without calling the callback.
 */
package am.doit.dohome.strip.MyView.PickView;

import am.doit.dohome.strip.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class WeekSelectView extends LinearLayout implements View.OnClickListener {
    public interface WeekSelectListener{
        void onStateChanged(WeekSelectView view, View button, int state);
    }

    /**
     * Indexed as ICON[state][day]: row 0 holds the unselected icons and row 1 the selected ones,
     * with columns in Monday-to-Sunday order matching mWeekState.
     */
    private static final int[][] ICON = {
            {R.drawable.week_mo_unsel, R.drawable.week_tu_unsel, R.drawable.week_we_unsel, R.drawable.week_th_unsel, R.drawable.week_fr_unsel, R.drawable.week_sa_unsel, R.drawable.week_su_unsel},
            {R.drawable.week_mo_sel, R.drawable.week_tu_sel, R.drawable.week_we_sel, R.drawable.week_th_sel, R.drawable.week_fr_sel, R.drawable.week_sa_sel, R.drawable.week_su_sel}
    };

    /**
     * Filled in onFinishInflate; ResetWeekDay casts child 0 of each frame to ImageView, so the
     * layout has to put the icon first.
     */
    private FrameLayout[] WeekDay = new FrameLayout[7];
    private WeekSelectListener mListener;
    /**
     * Per-day flag used directly as the ICON row index, so each entry must be 0 or 1.
     */
    private int[] mWeekState = {0,0,0,0,0,0,0};
    private int mState = 0;

    public WeekSelectView(Context context) {
        this(context, null);
    }

    public WeekSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public WeekSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Redraws all seven icons from mWeekState; for example a Tuesday flag of 1 shows ICON[1][1],
     * the selected Tuesday icon.
     */
    void ResetWeekDay(){
        for (int iLoop=0; iLoop<7; iLoop++){
            ImageView icon = (ImageView)WeekDay[iLoop].getChildAt(0);
            icon.setImageResource(ICON[mWeekState[iLoop]][iLoop]);
        }
    }

    /**
     * Returns false when index is 7 or more; otherwise it flips that day between 0 and 1 and
     * returns true, which tells onClick to redraw and notify.
     */
    boolean onWeekDayClicked(int index){
        boolean iRet = false;

        if (index >= 7){
            return iRet;
        }

        if (mWeekState[index] == 1){
            mWeekState[index] = 0;
            iRet = true;
        } else if (mWeekState[index] == 0){
            mWeekState[index] = 1;
            iRet = true;
        }

        return iRet;
    }

    @Override
    public void onClick(View v) {
        boolean iRet = false;

        switch (v.getId()){
            case R.id.timer_week_mo:{
                iRet = onWeekDayClicked(0);
                break;
            }
            case R.id.timer_week_tu:{
                iRet = onWeekDayClicked(1);
                break;
            }
            case R.id.timer_week_we:{
                iRet = onWeekDayClicked(2);
                break;
            }
            case R.id.timer_week_th:{
                iRet = onWeekDayClicked(3);
                break;
            }
            case R.id.timer_week_fr:{
                iRet = onWeekDayClicked(4);
                break;
            }
            case R.id.timer_week_sa:{
                iRet = onWeekDayClicked(5);
                break;
            }
            case R.id.timer_week_su:{
                iRet = onWeekDayClicked(6);
                break;
            }
            default:
                break;
        }

        // Clicks on an unknown id leave iRet false, so nothing is redrawn and the callback is not
        // called.
        if (iRet){
            this.ResetWeekDay();
            if (mListener != null){
                mListener.onStateChanged(this,v,getWeekSelectStatus());
            }
        }
    }

    /**
     * The day frames are only looked up here, once the XML children exist, so setWeekSelectStatus
     * and ResetWeekDay depend on this having run.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        WeekDay[0] = findViewById(R.id.timer_week_mo);
        WeekDay[1] = findViewById(R.id.timer_week_tu);
        WeekDay[2] = findViewById(R.id.timer_week_we);
        WeekDay[3] = findViewById(R.id.timer_week_th);
        WeekDay[4] = findViewById(R.id.timer_week_fr);
        WeekDay[5] = findViewById(R.id.timer_week_sa);
        WeekDay[6] = findViewById(R.id.timer_week_su);

        WeekDay[0].setOnClickListener(this);
        WeekDay[1].setOnClickListener(this);
        WeekDay[2].setOnClickListener(this);
        WeekDay[3].setOnClickListener(this);
        WeekDay[4].setOnClickListener(this);
        WeekDay[5].setOnClickListener(this);
        WeekDay[6].setOnClickListener(this);

        this.ResetWeekDay();
    }

    public void setWeekSelectCallback(WeekSelectListener listener){
        mListener = listener;
    }

    /**
     * Bit i of state sets day i, Monday being bit 0, and bits above 6 are ignored; for example
     * 0x03 selects Monday and Tuesday.
     */
    public void setWeekSelectStatus(int state){
        for (int iLoop=0; iLoop<7;iLoop++){
            Boolean one = ((state >> iLoop)&0x01)!=0 ;
            if (one){
                mWeekState[iLoop]=1;
            }
            else {
                mWeekState[iLoop]=0;
            }
        }
        this.ResetWeekDay();
    }

    /**
     * Builds the mask passed to the callback by setting bit i for each day flagged 1, the same
     * layout setWeekSelectStatus reads.
     */
    private int getWeekSelectStatus(){
        int weekMask = 0;
        for (int iLoop=0; iLoop<7; iLoop++){
            if (mWeekState[iLoop] == 1){
                weekMask |= 1<<iLoop;
            }
        }
        return weekMask;
    }
}
