/*
 * Shows a row of seven clickable day icons under a title and keeps one on/off flag per day, with
 * Monday first and Sunday last. Each click flips that day's flag and the icon's selected state
 * together, then reports the whole week to the registered Listener as a 7-bit mask.
 * setWeekSelStatus loads the same kind of mask back into the flags and icons without notifying the
 * listener, so masks pass both ways in one format.
 */
package am.doit.dohome.strip.MyView.PickView;

import am.doit.dohome.strip.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A week picker compoment.
 *
 */

public class WeekPicker extends LinearLayout implements View.OnClickListener {
    /**
     * Each constant equals 1 << i for day index i, so MONDAY is bit 0 and SUNDAY is bit 6,
     * matching the masks built and read below.
     */
    public static final int MONDAY = 0x01;
    public static final int TUESDAY = 0x02;
    public static final int WEDNESDAY = 0x04;
    public static final int THURSDAY = 0x08;
    public static final int FRIDAY = 0x10;
    public static final int SATURDAY = 0x20;
    public static final int SUNDAY = 0x40;

    private TextView title;
    /**
     * One entry per day, index 0 = Monday, holding 1 for selected and 0 for not; kept equal to the
     * selected flag of the matching WeekDay icon.
     */
    private int[] mState = {0,0,0,0,0,0,0};
    /**
     * Icons in the same day order as mState and the mask bits, filled by the constructor from the
     * inflated layout.
     */
    private ImageView[] WeekDay = new ImageView[7];
    private Listener mListener = null;

    public interface Listener{
        /**
         * state is the day mask from getWeekSelectStatus, for example 0x11 (17) when Monday and
         * Friday are on.
         */
        void onWeekStateChanged(WeekPicker picker, View button, int state);
    }

    public WeekPicker(Context context) {
        this(context, null);
    }

    public WeekPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeekPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout must be inflated into this view before the findViewById calls, since the
        // title and day icons come from it.
        inflate(context, R.layout.week_picker_component, this);

        title = findViewById(R.id.week_picker_title);
        WeekDay[0] = findViewById(R.id.week_picker_mo);
        WeekDay[1] = findViewById(R.id.week_picker_tu);
        WeekDay[2] = findViewById(R.id.week_picker_we);
        WeekDay[3] = findViewById(R.id.week_picker_th);
        WeekDay[4] = findViewById(R.id.week_picker_fr);
        WeekDay[5] = findViewById(R.id.week_picker_sa);
        WeekDay[6] = findViewById(R.id.week_picker_su);

        // All seven icons share this view's onClick, which tells them apart by id.
        for (int i = 0; i<WeekDay.length; i++){
            WeekDay[i].setOnClickListener(this);
        }
    }

    /**
     * Reads bits 0 to 6 only and ignores any higher bits; for example 0x41 selects Monday and
     * Sunday and clears the other five. The listener is not called.
     */
    public void setWeekSelStatus(int state){
        for (int i=0; i<7; i++){
            Boolean one = ((state >> i)&0x01)!=0 ;
            if (one){
                mState[i]=1;
                WeekDay[i].setSelected(true);
            }
            else {
                mState[i]=0;
                WeekDay[i].setSelected(false);
            }
        }
    }

    /**
     * Sets bit i for each day whose flag is 1, so all days selected gives 0x7F (127) and none
     * gives 0.
     */
    private int getWeekSelectStatus(){
        int weekMask = 0;
        for (int iLoop=0; iLoop<7; iLoop++){
            if (mState[iLoop] == 1){
                weekMask |= 1<<iLoop;
            }
        }
        return weekMask;
    }

    /**
     * Yields the same mask as getWeekSelectStatus, because each named constant equals 1 << its day
     * index.
     */
    private int getWeekSelectStatus_New(){
        int weekMask = 0;
        for (int iLoop=0; iLoop<7; iLoop++){
            if (mState[iLoop] == 1){
                if (iLoop == 0){
                    weekMask |= MONDAY;
                } else if (iLoop == 1){
                    weekMask |= TUESDAY;
                } else if (iLoop == 2){
                    weekMask |= WEDNESDAY;
                } else if (iLoop == 3){
                    weekMask |= THURSDAY;
                } else if (iLoop == 4){
                    weekMask |= FRIDAY;
                } else if (iLoop == 5){
                    weekMask |= SATURDAY;
                } else if (iLoop == 6){
                    weekMask |= SUNDAY;
                }
            }
        }
        return weekMask;
    }

    @Override
    public void onClick(View v) {
        // The clicked icon's selected flag before the click decides the new state, so each click
        // toggles that day and updates flag and icon together.
        switch (v.getId()){
            case R.id.week_picker_mo:{
                mState[0] = (!v.isSelected()) ? 1: 0;
                WeekDay[0].setSelected(mState[0]!=0);
                break;
            }
            case R.id.week_picker_tu:{
                mState[1] = (!v.isSelected()) ? 1: 0;
                WeekDay[1].setSelected(mState[1]!=0);
                break;
            }
            case R.id.week_picker_we:{
                mState[2] = (!v.isSelected()) ? 1: 0;
                WeekDay[2].setSelected(mState[2]!=0);
                break;
            }
            case R.id.week_picker_th:{
                mState[3] = (!v.isSelected()) ? 1: 0;
                WeekDay[3].setSelected(mState[3]!=0);
                break;
            }
            case R.id.week_picker_fr:{
                mState[4] = (!v.isSelected()) ? 1: 0;
                WeekDay[4].setSelected(mState[4]!=0);
                break;
            }
            case R.id.week_picker_sa:{
                mState[5] = (!v.isSelected()) ? 1: 0;
                WeekDay[5].setSelected(mState[5]!=0);
                break;
            }
            case R.id.week_picker_su:{
                mState[6] = (!v.isSelected()) ? 1: 0;
                WeekDay[6].setSelected(mState[6]!=0);
                break;
            }
            default:
                break;
        }

        // Reached after every click, and passes the full mask of all seven days rather than only
        // the day that changed.
        if (mListener != null){
            mListener.onWeekStateChanged(this, v,getWeekSelectStatus());
        }
    }

    public void setListener(Listener mListener) {
        this.mListener = mListener;
    }
}
