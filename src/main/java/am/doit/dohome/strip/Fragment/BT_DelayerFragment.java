/*
 * Lets the user schedule a Bluetooth delayer that toggles the power of the connected devices after
 * an hour-and-minute delay chosen on two wheel pickers. Turning the enable switch on, or moving a
 * picker while it is on, sends the command through BleManager. Only when that call reports success
 * does it save the task with MySpUtils and start a TimerManager countdown. Turning the switch off
 * cancels the task in the same way. A saved task is reloaded on init and whenever the fragment
 * becomes visible, which resumes its countdown. The countdown callbacks redraw the execution time
 * each second, and at the end they push the new power state to the parent activity and clear the
 * switch without sending another command.
 */
package am.doit.dohome.strip.Fragment;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Base.BaseFragment;
import am.doit.dohome.strip.Global.Globals;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Service.BLE.BleManager;
import am.doit.dohome.strip.Service.Timer.TimerManager;
import am.doit.dohome.strip.Utils.MySpUtils;
import am.doit.dohome.strip.Utils.ToastUtil;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.jaaksi.pickerview.adapter.NumericWheelAdapter;
import org.jaaksi.pickerview.widget.BasePickerView;
import org.jaaksi.pickerview.widget.DefaultCenterDecoration;
import org.jaaksi.pickerview.widget.PickerView;

public class BT_DelayerFragment extends BaseFragment implements BasePickerView.OnSelectedListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, TimerManager.CountDownCallBack {

    /**
     * Picker selections in hours and minutes; both wheels start at 0, so a picker position is also
     * its value.
     */
    private int hour = 0;
    private int minute = 1;
    private TextView mCurCountdown;
    private DefaultCenterDecoration centerDecoration;
    private PickerView<Integer> mHourPicker, mMinuPicker;
    private TextView mSetTime, mDelayerTitle;
    private SwitchButton mDelayerEnable, mTypeSwitcher;

    private BTControlActivity parent;
    /**
     * Execution time in ms that getExecTime computes from the picker values; the setting button
     * saves it.
     */
    private long ExecTimeInMillis = 1;
    private boolean mToTurnOn = false;//延时时间到，设备要开启还是关闭
    /**
     * Delay last sent to the devices, used to cancel with the same minute count; it can differ
     * from the live picker values.
     */
    private int mDelayerHour = 0, mDelayerMinu = 0;//延时的时间

    /**
     * Clock time of execution shown in the countdown line, written by getExecTimeMillis and
     * LoadDelayerData.
     */
    private String execTimeStr;

    /**
     * Re-reads the saved task each time the fragment shows, so the countdown resumes after the
     * user switches pages.
     */
    @Override
    protected void HandleFragmentVisible(boolean visible) {
        if (visible) {
            LoadDelayerData();
        }
    }

    public static BT_DelayerFragment newInstance(String params) {
        BT_DelayerFragment fragment = new BT_DelayerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("parmas", params);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_bt_delayer;
    }

    @Override
    protected void initData() {
        LoadDelayerData();
    }

    @Override
    protected void initView() {
        parent = (BTControlActivity) mActivity;
        mDelayerTitle = mRootView.findViewById(R.id.bt_delayer_title);
        // The delayer always does the opposite of the current power state, so a device that is on
        // gets the turn-off title.
        mDelayerTitle.setText(parent.getPowerOn() ? R.string.title_delayer_off : R.string.title_delayer_on);

        mDelayerEnable = mRootView.findViewById(R.id.bt_delayer_enable);
        mTypeSwitcher = mRootView.findViewById(R.id.bt_delayer_switcher_set_type);
        mSetTime = mRootView.findViewById(R.id.bt_delayer_set_time);

        // This item is shown only in debug builds.
        mRootView.findViewById(R.id.bt_time_on_item).setVisibility(Globals.DEBUG ? View.VISIBLE : View.GONE);
        mCurCountdown = mRootView.findViewById(R.id.bt_delayer_cur_countdown);

        //配置选择器的气泡
        centerDecoration = new DefaultCenterDecoration(parent)
                .setLineColor(parent.getResources().getColor(R.color.myGrayLight))
                .setLineWidth(1f)
                .setDrawable(Color.parseColor("#18000000"));
        initHourPicker();
        initMinuPicker();

        mRootView.findViewById(R.id.bt_delayer_setting).setOnClickListener(this);
        mDelayerEnable.setOnCheckedChangeListener(this);
        mTypeSwitcher.setOnCheckedChangeListener(this);
        if (mHourPicker != null) {
            mHourPicker.setSelectedPosition(hour);
        }
        if (mMinuPicker != null) {
            mMinuPicker.setSelectedPosition(minute);
        }
    }

    /**
     * Restores a saved task. The stored array holds hour, minute, execution time in ms and the
     * turn-on flag at indexes 0, 1, 2 and 3; an execution time of 0 means nothing is scheduled.
     */
    private void LoadDelayerData() {
        Object[] infoArrayObj = MySpUtils.GetBtDelayer(mContext);
        if (infoArrayObj == null)
            return;
        mToTurnOn = (boolean) infoArrayObj[3];
        mDelayerHour = (int) infoArrayObj[0];
        mDelayerMinu = (int) infoArrayObj[1];
        // Going through a string accepts the stored value whether it is boxed as a number or held
        // as text.
        long execTime = Long.valueOf("" + infoArrayObj[2]);
        if (execTime == 0) {
            return;
        }
        // A 2 s grace lets a task that has only just passed still resume; anything older is
        // removed from storage.
        if (Calendar.getInstance().getTimeInMillis() > (execTime + 2000L)) {
            if (Globals.DEBUG)
                ToastUtil.showToast(parent, getString(R.string.delayer) + getString(R.string.time_expired));
            MySpUtils.RemoveBtDelayer(mContext);
        } else {
            //计算开始执行定时任务的时间差
            long countdownSec = (execTime - Calendar.getInstance().getTimeInMillis()) / 1000;
            // Integer division drops the fraction, so 90.6 s left gives 90, and the countdown
            // starts at 91 to match the +1 used when scheduling.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, (int) countdownSec);
            //将当前任务执行时间更新到界面上
            String date_format = Globals.DEBUG ? "HH:mm:ss" : "HH:mm";
            SimpleDateFormat sdf = new SimpleDateFormat(date_format);
            execTimeStr = sdf.format(calendar.getTime());

            //执行倒计时
            TimerManager.getInstance().StartCountDown(countdownSec + 1, this);
            // Checked silently, because firing onCheckedChanged here would send the schedule
            // command to the devices again.
            SetDelayerEnableStateWithNoCallBack(true);
        }
    }

    /**
     * Schedules or cancels the delayer when the user toggles the enable switch; the requested
     * action is the opposite of the parent's current power state.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the enable switch schedules or cancels the delayer.
        if (buttonView != mDelayerEnable) return;
        boolean switchState = !parent.getPowerOn();
        if (isChecked) {
            // Total delay in minutes: 1 h 30 min gives 90, and the countdown then runs for 90*60+1
            // = 5401 s.
            int min = hour * 60 + minute;
            boolean ret = BleManager.getInstance().DelayerOnOFF(parent.getConnetedDevices(), true, switchState, min);
            // Local state, the saved task and the countdown change only when the BLE call reports
            // success.
            if (ret) {
                mToTurnOn = switchState;
                mDelayerHour = hour;
                mDelayerMinu = minute;
                // mDelayerHour and mDelayerMinu must be assigned before this call, because
                // getExecTimeMillis reads them.
                long execTime = getExecTimeMillis();
                mDelayerTitle.setText(mToTurnOn ? R.string.title_delayer_on : R.string.title_delayer_off);
                MySpUtils.SaveBtDelayer(mContext, switchState, hour, minute, execTime);
                TimerManager.getInstance().StartCountDown(min * 60 + 1, this);
            }
        } else {
            // 计算延时的分钟数
            int setBeforeMin = mDelayerHour * 60 + mDelayerMinu;

            // 提示
            String msg = getString(R.string.turn_off) + "：" + getString(R.string.delayer_in_effect);
            // The toast appears before the cancel is sent, whatever the result of that call.
            ToastUtil.showToast(mContext, msg);

            // 取消定时器
            boolean ret = BleManager.getInstance().DelayerOnOFF(parent.getConnetedDevices(), false, switchState, setBeforeMin);
            if (ret) {
                //同时取消倒计时，清除保存的延时任务信息
                mCurCountdown.setText("");
                MySpUtils.RemoveBtDelayer(parent);
                TimerManager.getInstance().StopCountDown();
            }
        }
    }

    /**
     * Returns now plus the stored delay in ms, keeping the current seconds, and refreshes
     * execTimeStr along the way. Calendar normalises overflowing fields: at 23:50 a 20 min delay
     * sets minute 70, which rolls over to 00:10 the next day.
     */
    private long getExecTimeMillis() {
        // 当前的日历
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) + mDelayerHour);
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + mDelayerMinu);

        long currentInMillis = calendar.getTimeInMillis();
        String date_format = Globals.DEBUG ? "HH:mm:ss" : "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(date_format);
        execTimeStr = sdf.format(calendar.getTime());

        return currentInMillis;
    }

    /**
     * Keeps hour and minute in step with the wheels and previews the resulting date. While the
     * delayer is enabled, it re-sends the schedule with the new delay, the same steps as the
     * checked branch of onCheckedChanged.
     */
    @Override
    public void onSelected(BasePickerView pickerView, int position) {
        if (pickerView == mHourPicker) {
            hour = position;
        }
        if (pickerView == mMinuPicker) {
            minute = position;
        }
        mSetTime.setText(getExecTime());
        if (mDelayerEnable.isChecked()) {
            int min = this.hour * 60 + minute;
            boolean toTurnOn = !parent.getPowerOn();
            boolean ret = BleManager.getInstance().DelayerOnOFF(parent.getConnetedDevices(), true, toTurnOn, min);
            if (ret) {
                mToTurnOn = toTurnOn;
                mDelayerHour = this.hour;
                mDelayerMinu = minute;
                long execTime = getExecTimeMillis();
                mDelayerTitle.setText(mToTurnOn ? R.string.title_delayer_on : R.string.title_delayer_off);
                MySpUtils.SaveBtDelayer(mContext, toTurnOn, this.hour, minute, execTime);
                TimerManager.getInstance().StartCountDown(min * 60 + 1, this);
            }
        }
    }

    /**
     * Computes now plus the picker delay, stores it in ExecTimeInMillis and returns it as a
     * date-time string; SaveBtDelayer reads the field only after calling this.
     */
    private String getExecTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, hour);
        calendar.add(Calendar.MINUTE, minute);
        ExecTimeInMillis = calendar.getTimeInMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(calendar.getTime());
    }


    /**
     * Circular hour wheel from 0 to 23 whose labels get an hour unit appended; selections go to
     * onSelected.
     */
    private void initHourPicker() {
        mHourPicker = mRootView.findViewById(R.id.bt_delayer_hour_picker);
        mHourPicker.setShadowsColors(null);
        mHourPicker.setAdapter(new NumericWheelAdapter(0, 23));
        mHourPicker.setHorizontal(false);
        mHourPicker.setTextSize(16, 25);
        mHourPicker.setIsCirculation(true);
        mHourPicker.setAlignment(Layout.Alignment.ALIGN_CENTER);
        mHourPicker.setCanTap(false);
        mHourPicker.setDisallowInterceptTouch(false);
        mHourPicker.setVisibleItemCount(7);
        mHourPicker.setItemSize(40);
        mHourPicker.setSelectedPosition(hour);
        mHourPicker.setFormatter(new BasePickerView.Formatter() {
            @Override
            public CharSequence format(Context context, BasePickerView picker, int position, CharSequence text) {
                return text + getActivity().getString(R.string.pickerview_hours);
            }
        });
        mHourPicker.setCenterDecoration(centerDecoration);
        mHourPicker.setOnSelectedListener(this);
    }

    /**
     * Circular minute wheel from 0 to 59 whose labels get a minute unit appended; it shares the
     * center decoration and listener with the hour wheel.
     */
    private void initMinuPicker() {
        mMinuPicker = mRootView.findViewById(R.id.bt_delayer_minute_picker);
        mMinuPicker.setShadowsColors(null);
        mMinuPicker.setAdapter(new NumericWheelAdapter(0, 59));
        mMinuPicker.setHorizontal(false);
        mMinuPicker.setTextSize(14, 22);
        mMinuPicker.setIsCirculation(true);
        mMinuPicker.setAlignment(Layout.Alignment.ALIGN_CENTER);
        mMinuPicker.setCanTap(false);
        mMinuPicker.setDisallowInterceptTouch(false);
        mMinuPicker.setVisibleItemCount(7);
        mMinuPicker.setItemSize(40);
        mMinuPicker.setSelectedPosition(minute);
        mMinuPicker.setFormatter(new BasePickerView.Formatter() {
            @Override
            public CharSequence format(Context context, BasePickerView picker, int position, CharSequence text) {
                return text + getActivity().getString(R.string.pickerview_minutes);
            }
        });
        mMinuPicker.setCenterDecoration(centerDecoration);
        mMinuPicker.setOnSelectedListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_delayer_setting:
                SaveBtDelayer();
                break;
        }
    }

    /**
     * Stores the execution time from the pickers and its formatted text, without sending anything
     * to the devices.
     */
    private void SaveBtDelayer() {
        String dateStr = getExecTime();
        MySpUtils.SaveBtDelayerDate(mContext, ExecTimeInMillis, dateStr);
    }

    /**
     * Called with the seconds remaining; it redraws the title and the execution time, and adds the
     * remaining duration only in debug builds.
     */
    @Override
    public void onTick(long second) {
        if (mCurCountdown != null) {
            String beauty = getCountDownString(parent, second * 1000);
            String cd = "";
            if (Globals.DEBUG)
                cd = "，" + beauty + " " + getString(R.string.turn_on);
            mDelayerTitle.setText(mToTurnOn ? R.string.title_delayer_on : R.string.title_delayer_off);
            mCurCountdown.setText(": " + execTimeStr + cd);
            // On the tick for 1 s, a message posted 800 ms later redraws the line with zero
            // remaining.
            if (second == 1) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String beauty = getCountDownString(parent, 0);
                        String cd = "";
                        if (Globals.DEBUG)
                            cd = "，" + beauty + " " + getString(R.string.turn_on);
                        mCurCountdown.setText(": " + execTimeStr + cd);
                    }
                }, 800);
            }
        }
    }

    /**
     * At the end of the countdown the parent's power flag takes the scheduled state. The title
     * flips to offer the opposite action, and the switch is cleared silently.
     */
    @Override
    public void onFinish() {
        parent.setPowerOn(mToTurnOn);
        mDelayerTitle.setText(mToTurnOn ? R.string.title_delayer_off : R.string.title_delayer_on);
        if (mCurCountdown != null) {
            mCurCountdown.setText("");
        }
        SetDelayerEnableStateWithNoCallBack(false);
    }

    /**
     * Formats a duration with localized units and leaves out leading units that are zero: 45,000
     * ms gives 45 plus the second unit, and 3,725,000 ms gives 1 hour 2 min 5 s.
     */
    public static String getCountDownString(Context context, long milliseconds) {
        // 一秒的毫秒数
        final long MILLISECONDS_OF_SECOND = 1000;
        // 一分的毫秒数
        final long MILLISECONDS_OF_MINUTE = 60 * MILLISECONDS_OF_SECOND;
        // 一小时的毫秒数
        final long MILLISECONDS_OF_HOUR = 60 * MILLISECONDS_OF_MINUTE;
        // 秒单位
        String units_second = context.getString(R.string.sec);
        // 分单位
        String units_minute = context.getString(R.string.min);
        // 小时单位
        String units_hour = context.getString(R.string.hour);
        // 天单位
        String units_day = context.getString(R.string.day);

        if (milliseconds < MILLISECONDS_OF_MINUTE) {
            // 倒计时小于一分钟
            return milliseconds / MILLISECONDS_OF_SECOND + units_second;
        } else if (milliseconds < MILLISECONDS_OF_HOUR) {
            // 倒计时大于一分钟并且小于一小时
            long minutes = milliseconds / MILLISECONDS_OF_MINUTE;
            long seconds = milliseconds % MILLISECONDS_OF_MINUTE / MILLISECONDS_OF_SECOND;
            return minutes + units_minute + seconds + units_second;
        } else {
            // 倒计时大于一小时
            int hours = (int) (milliseconds / MILLISECONDS_OF_HOUR);
            long minutes = milliseconds % MILLISECONDS_OF_HOUR
                    / MILLISECONDS_OF_MINUTE;
            long seconds = milliseconds % MILLISECONDS_OF_HOUR
                    % MILLISECONDS_OF_MINUTE / MILLISECONDS_OF_SECOND;
            return hours + units_hour + minutes + units_minute + seconds
                    + units_second;
        }
    }

    private static final long MAX_SEC = 1000;    //秒
    private static final long MAX_MIN = 60 * 1000;  //分
    private static final long MAX_HOUR = 60 * 60 * 1000; //时
    private static final long MAX_DAY = 24 * 60 * 60 * 1000;  //天
    private static final long MAX_MONTH = 31L * 24 * 60 * 60 * 1000;  //月

    /**
     * Sets the switch while its listener is detached, so onCheckedChanged sends no BLE command;
     * the listener is attached again afterwards.
     */
    private void SetDelayerEnableStateWithNoCallBack(boolean isChecked) {
        if (mDelayerEnable == null)
            return;
        mDelayerEnable.setOnCheckedChangeListener(null);
        mDelayerEnable.setChecked(isChecked);
        mDelayerEnable.setOnCheckedChangeListener(this);
    }

    //外部调用
    public void setTitleState(boolean isOn) {
        // Same mapping as initView: when the device is on, the title offers the turn-off delayer.
        mDelayerTitle.setText(isOn ? R.string.title_delayer_off : R.string.title_delayer_on);
    }
}
