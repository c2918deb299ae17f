/*
 * Lets the user set a "turn on" timer and a "turn off" timer for the connected Bluetooth lights,
 * either as one run or repeating on chosen weekdays; each change is sent to the devices and the
 * next run is scheduled locally. Eight settings (two switches, two hour/minute pairs and two
 * weekday bitmasks) are loaded from and saved to storage through MySpUtils. The runs they produce
 * are kept in two SparseArrays keyed by epoch seconds. A change to a switch, time or weekday goes
 * through handleTimerEnable: it uploads the clock, sends the offset-adjusted time 500 ms later
 * and, on success, rebuilds that kind's runs, stores them and calls StartTimerTask. StartTimerTask
 * drops past runs and hands the soonest one to TimerManager, whose onTimerStart and onTimerFinish
 * callbacks update the labels and the power state and schedule the next run.
 */
package am.doit.dohome.strip.Fragment;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Base.BaseFragment;
import am.doit.dohome.strip.Global.GlobalApplication;
import am.doit.dohome.strip.Global.Globals;
import am.doit.dohome.strip.MyView.PickView.WeekPicker;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Service.BLE.BleManager;
import am.doit.dohome.strip.Service.Timer.TimerManager;
import am.doit.dohome.strip.Utils.Conversion;
import am.doit.dohome.strip.Utils.ConvertUtils;
import am.doit.dohome.strip.Utils.MyLogUtil;
import am.doit.dohome.strip.Utils.MySpUtils;
import am.doit.dohome.strip.Utils.ToastUtil;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jaaksi.pickerview.picker.TimePicker;

/**
 * Listens to its own views, the time picker, both week pickers and TimerManager; initView casts
 * the host activity to BTControlActivity, so it only runs inside that activity.
 */
public class BT_TimerFragment extends BaseFragment implements View.OnClickListener, TimePicker.OnTimeSelectListener,
        CompoundButton.OnCheckedChangeListener, WeekPicker.Listener ,TimerManager.TimerCallBack{
    /**
     * Keys of the settings map read by LoadTimerInfo and written by SaveTimerData; the two switch
     * entries hold Boolean values and the rest Integer values, which the casts in LoadTimerInfo
     * depend on.
     */
    public static final String KEY_TIME_ON_SWITCH = "timeOnSwitch";
    public static final String KEY_TIME_OFF_SWITCH = "timeOffSwitch";
    public static final String KEY_TIME_ON_HOUR = "timeOnHour";
    public static final String KEY_TIME_ON_MIN = "timeOnMin";
    public static final String KEY_TIME_OFF_HOUR = "timeOffHour";
    public static final String KEY_TIME_OFF_MIN = "timeOffMin";
    public static final String KEY_TIME_ON_STATE = "timeOnState";
    public static final String KEY_TIME_OFF_STATE = "timeOffState";

    @Override
    protected int setContentView() {
        return R.layout.fragment_tb_timer;
    }

    /**
     * Reloads the stored settings each time the fragment is shown, so the views match storage, and
     * saves them when it is hidden; SaveTimerData skips the write when nothing changed since the
     * last save.
     */
    @Override
    protected void HandleFragmentVisible(boolean isVisible) {
        MyLogUtil.e(MyLogUtil.BTF, "=== TimerFrag==> " + (isVisible ? getString(R.string.show) : getString(R.string.hide)));
        if (isVisible) {
            LoadTimerInfo();
        } else {
            SaveTimerData();
        }
    }

    /**
     * Builds the fragment with its string argument placed in the arguments bundle under the key
     * "parmas".
     */
    public static BT_TimerFragment newInstance(String param1) {
        BT_TimerFragment fragment = new BT_TimerFragment();
        Bundle args = new Bundle();
        args.putString("parmas", param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Settings are loaded before the run lists, and both before StartTimerTask, which reads the
     * lists and writes the run labels.
     */
    @Override
    protected void initData() {
        LoadTimerInfo();
        LoadTimerTasks();
        StartTimerTask();

    }

    /**
     * Fingerprint of the settings at the last save; it is null until the first save, so the first
     * SaveTimerData call always writes.
     */
    private String lastTimerMd5 = null;

    @Override
    protected void initView() {
        // The host supplies the connected devices for every command and receives the power state
        // when a run fires.
        parent = ((BTControlActivity) mActivity);
        TimerOnEnable = mRootView.findViewById(R.id.bt_timer_on_enable);
        TimerOffEnable = mRootView.findViewById(R.id.bt_timer_off_enable);

        TimeOnWeekPicker = mRootView.findViewById(R.id.bt_timer_on_week_picker);
        TimeOnWeekPicker.setListener(this);
        TimeOffWeekPicker = mRootView.findViewById(R.id.bt_timer_off_week_picker);
        TimeOffWeekPicker.setListener(this);

        TimeOnExecTime = mRootView.findViewById(R.id.bt_timer_on_exec_time);
        TimeOffExecTime = mRootView.findViewById(R.id.bt_timer_off_exec_time);
        TimeOnTime = mRootView.findViewById(R.id.bt_timer_on_time_value);
        TimeOffTime = mRootView.findViewById(R.id.bt_timer_off_time_value);
        // Listeners are attached here; setTimerInfo later changes the switches with
        // setCheckedNoEvent, so loading values sends no command.
        TimerOnEnable.setOnCheckedChangeListener(this);
        TimerOffEnable.setOnCheckedChangeListener(this);
        mRootView.findViewById(R.id.bt_timer_on_time_item).setOnClickListener(this);
        mRootView.findViewById(R.id.bt_timer_off_time_item).setOnClickListener(this);
        initPicker();
    }

    private BTControlActivity parent;
    private SwitchButton TimerOnEnable, TimerOffEnable;
    private TextView TimeOnExecTime, TimeOffExecTime;
    private TextView TimeOnTime, TimeOffTime;
    private WeekPicker TimeOnWeekPicker, TimeOffWeekPicker;

    /**
     * Reads the stored run lists, one for the timer-on kind and one for the timer-off kind, each
     * keyed by epoch seconds.
     */
    private void LoadTimerTasks() {
        mTimerOnTasks = MySpUtils.GetBtTimer(parent, true);
        mTimerOffTasks = MySpUtils.GetBtTimer(parent, false);
    }

    /**
     * Picks the soonest future run among both lists and hands only that one to TimerManager; the
     * other kind waits until onTimerFinish calls this method again.
     */
    private void StartTimerTask() {
        // Labels and latest keys are reset first, so a list with no future run leaves its label
        // empty and starts nothing; with no run in either list the pending timer is cancelled.
        TimeOnExecTime.setText("");
        TimeOffExecTime.setText("");
        mTimerOnLatest = 0;
        mTimerOffLatest = 0;
        // Runs due within the next 3 seconds count as past. At now = 1000 s, a key of 1003 is
        // dropped and 1004 is kept.
        long currentTimeS = Calendar.getInstance().getTimeInMillis() / 1000;
        if (mTimerOnTasks != null && mTimerOnTasks.size() > 0) {
            int tasks = mTimerOnTasks.size();
            int key;
            List<Integer> removeList = new ArrayList<>();
            for (int i = 0; i < tasks; i++) {
                // SparseArray keeps its keys in ascending order, so the first key past the margin
                // is the soonest run and every key before it is stale.
                if ((key = mTimerOnTasks.keyAt(i)) > (currentTimeS + 3)) {
                    mTimerOnLatest = key;
                    TimeOnExecTime.setText(": " + mTimerOnTasks.get(mTimerOnLatest));
                    break;
                } else {
                    removeList.add(key);
                }
            }
            // Stale keys are removed after the scan, because removing during it would shift the
            // indices read by keyAt.
            int removes = removeList.size();
            for (int i = 0; i < removes; i++) {
                mTimerOnTasks.remove(removeList.get(i));
            }
        }
        if (mTimerOffTasks != null && mTimerOffTasks.size() > 0) {
            int tasks = mTimerOffTasks.size();
            int key;
            List<Integer> removeList = new ArrayList<>();
            for (int i = 0; i < tasks; i++) {
                if ((key = mTimerOffTasks.keyAt(i)) > (currentTimeS + 3)) {
                    mTimerOffLatest = key;
                    TimeOffExecTime.setText(": " + mTimerOffTasks.get(mTimerOffLatest));
                    break;
                } else {
                    removeList.add(key);
                }
            }
            int removes = removeList.size();
            for (int i = 0; i < removes; i++) {
                mTimerOffTasks.remove(removeList.get(i));
            }
        }
        // With runs in both lists the earlier one wins, and equal times go to the timer-off run. A
        // successful start marks that switch on, which changes only a one-shot timer.
        if (mTimerOnLatest > 0 && mTimerOffLatest > 0) {
            if (mTimerOnLatest < mTimerOffLatest) {
                if (TimerManager.getInstance().StartTimer(true, mTimerOnLatest, this)) {
                    SetTimerEnableStateWithNoCallBack(true, true);
                }
            } else {
                if (TimerManager.getInstance().StartTimer(false, mTimerOffLatest, this)) {
                    SetTimerEnableStateWithNoCallBack(false, true);
                }
            }
        } else if (mTimerOnLatest > 0) {
            if (TimerManager.getInstance().StartTimer(true, mTimerOnLatest, this)) {
                SetTimerEnableStateWithNoCallBack(true, true);
            }
        } else if (mTimerOffLatest > 0) {
            if (TimerManager.getInstance().StartTimer(false, mTimerOffLatest, this)) {
                SetTimerEnableStateWithNoCallBack(false, true);
            }
        } else {
            // Neither list has a future run, so any pending timer is cancelled.
            TimerManager.getInstance().StopTimer();
        }
    }

    /**
     * Pushes the loaded settings into the views; setCheckedNoEvent keeps onCheckedChanged from
     * firing, so loading never sends a Bluetooth command.
     */
    private void setTimerInfo(boolean timeOnSwitch, boolean timeOffSwitch) {
        TimerOnEnable.setCheckedNoEvent(timeOnSwitch);
        TimerOffEnable.setCheckedNoEvent(timeOffSwitch);
        TimeOnTime.setText(String.format(TimeFormatStr, mTimeOnHour, mTimeOnMin));
        TimeOffTime.setText(String.format(TimeFormatStr, mTimeOffHour, mTimeOffMin));
        TimeOnWeekPicker.setWeekSelStatus(TimerOnWeekState);
        TimeOffWeekPicker.setWeekSelStatus(TimerOffWeekState);
    }

    /**
     * Routes a user toggle of either switch to handleTimerEnable, which sends the enable or cancel
     * command for that kind.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton == TimerOnEnable) {
            handleTimerEnable(isChecked, true);
        } else if (compoundButton == TimerOffEnable) {
            handleTimerEnable(isChecked, false);
        }
    }

    /**
     * Sends one timer command. isTurnOn chooses between setting and cancelling, and isTimeOn
     * between the on and off timer. The device clock is uploaded first, and the timer follows 500
     * ms later on a Handler of the calling thread.
     */
    private void handleTimerEnable(boolean isTurnOn, boolean isTimeOn) {
        BleManager.getInstance().UpLoadTime(parent.getConnetedDevices());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 0 for the timer-on command, 1 for the timer-off command
                int cmd = isTimeOn ? 0 : 1;
                int realHour = isTimeOn ? mTimeOnHour : mTimeOffHour;
                int realMin = isTimeOn ? mTimeOnMin : mTimeOffMin;
                // The stored time is the one picked on the phone. The device gets it shifted back
                // by Globals.OFF_HOUR and OFF_MINU, with minutes borrowed or carried and the hour
                // wrapped into 0..23. For example, 7:10 with offsets of 8 and 30 gives -1 h and
                // -20 min, then 40 min and -2 h, which wraps to 22:40.
                realHour -= Globals.OFF_HOUR;
                realMin -= Globals.OFF_MINU;
                if (realMin < 0) {
                    realMin = 60 + realMin;
                    realHour--;
                    realHour = AdjustTimeHour(realHour);
                } else if (realMin >= 60) {
                    realMin -= 60;
                    realHour++;
                    realHour = AdjustTimeHour(realHour);
                } else {
                    realHour = AdjustTimeHour(realHour);
                }
                // The weekday bitmask goes with the command; a mask of 0 gives a single run in
                // ResetTimerTasks.
                int timerState = isTimeOn ? TimerOnWeekState : TimerOffWeekState;
                // Only a command the devices accept rebuilds the local runs.
                if (BleManager.getInstance().TimerOnOFF(parent.getConnetedDevices(), isTurnOn, isTimeOn
                        , cmd, realHour, realMin, timerState)) {
                    handleTimerTaskAfterSet(isTurnOn, isTimeOn, realHour, realMin, timerState);
                    String log = getString(R.string.timer_set)
                            + getString(isTimeOn ? R.string.on : R.string.off) + ": "
                            + realHour + ":" + realMin;
                    String toastContent = getString(R.string.timer_cancle)
                            + getString(isTimeOn ? R.string.on : R.string.off) + ": "
                            + realHour + ":" + realMin;
                    // The log and the debug toast show the device-side time, such as 22:40, not
                    // the time shown in the view.
                    MyLogUtil.e(MyLogUtil.BTT, isTurnOn ? log : toastContent);
                    if (Globals.DEBUG) {
                        ToastUtil.showToast(mContext, isTurnOn ? log : toastContent);
                    }
                }
                // Saving runs even when the command was rejected, so the switch and time the user
                // chose are kept either way.
                SaveTimerData();
            }
        }, 500);
    }


    /**
     * Keeps the local runs in step with what was sent. Enabling rebuilds the list from the next
     * base time and cancelling empties it; the list is then logged, stored and the next run of
     * either kind rescheduled.
     */
    private void handleTimerTaskAfterSet(boolean isTurnOn, boolean isTimeOn, int hour, int min, int state) {
        if (isTurnOn) {
            // hour and min are the device-side values here; getBaseExecDate_New shifts them back
            // to phone time.
            ResetTimerTasks(getBaseExecDate_New(hour, min), state, isTimeOn);
        } else {
            if (isTimeOn) {
                mTimerOnTasks.clear();
            } else {
                mTimerOffTasks.clear();
            }
        }

        PrintTimerTasks(isTimeOn);
        SaveTimerTasks(isTimeOn);
        StartTimerTask();
    }

    /**
     * Replaces one kind's runs with those implied by the base date and the weekday bitmask.
     * Calendar numbers Sunday as 1 and Monday to Saturday as 2 to 7, so a Sunday bit is moved a
     * week ahead unless the base day is itself a Sunday.
     */
    private void ResetTimerTasks(Calendar calendar, int dayState, boolean isTimeOn) {
        if (isTimeOn) {
            mTimerOnTasks.clear();
        } else {
            mTimerOffTasks.clear();
        }
        // The base run (today or tomorrow at the set time) stands only for a timer with no day
        // chosen.
        if (dayState == 0)
            AddTimerTask(calendar, isTimeOn);
        // Each set bit adds one run on its weekday, from 0x01 for Monday to 0x40 for Sunday. A
        // weekday earlier than the base day is moved one week ahead.
        if (dayState != 0) {
            //基准天
            int baseDay = calendar.get(Calendar.DAY_OF_WEEK);
            // Example: with a Wednesday base (4) and the Monday bit, the copy is set to Monday of
            // the base week, which is earlier, so a week is added and the run falls five days
            // after the base. A weekday equal to the base day keeps the base date itself.
            if ((dayState & 0x01) != 0) {
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(calendar.getTimeInMillis());
                date.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                if (baseDay > Calendar.MONDAY) {
                    date.add(Calendar.WEEK_OF_MONTH, 1);
                }
                AddTimerTask(date, isTimeOn);
            }
            if ((dayState & 0x02) != 0) {
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(calendar.getTimeInMillis());
                date.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                if (baseDay > Calendar.TUESDAY) {
                    date.add(Calendar.WEEK_OF_MONTH, 1);
                }
                AddTimerTask(date, isTimeOn);
            }
            if ((dayState & 0x04) != 0) {
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(calendar.getTimeInMillis());
                date.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                if (baseDay > Calendar.WEDNESDAY) {
                    date.add(Calendar.WEEK_OF_MONTH, 1);
                }
                AddTimerTask(date, isTimeOn);
            }
            if ((dayState & 0x08) != 0) {
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(calendar.getTimeInMillis());
                date.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                if (baseDay > Calendar.THURSDAY) {
                    date.add(Calendar.WEEK_OF_MONTH, 1);
                }
                AddTimerTask(date, isTimeOn);
            }
            if ((dayState & 0x10) != 0) {
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(calendar.getTimeInMillis());
                date.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                if (baseDay > Calendar.FRIDAY) {
                    date.add(Calendar.WEEK_OF_MONTH, 1);
                }
                AddTimerTask(date, isTimeOn);
            }
            if ((dayState & 0x20) != 0) {
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(calendar.getTimeInMillis());
                date.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                if (baseDay > Calendar.SATURDAY) {
                    date.add(Calendar.WEEK_OF_MONTH, 1);
                }
                AddTimerTask(date, isTimeOn);
            }
            if ((dayState & 0x40) != 0) {
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(calendar.getTimeInMillis());
                date.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                if (baseDay > Calendar.SUNDAY) {
                    date.add(Calendar.WEEK_OF_MONTH, 1);
                }
                AddTimerTask(date, isTimeOn);
            }

        }
    }


    /**
     * The hour is unpadded and the minute is space-padded to width 2: 7 and 5 give "7: 5", and 7
     * and 45 give "7:45".
     */
    public static final String TimeFormatStr = "%1$d:%2$2d";

    /**
     * Stores one kind's runs as a map from formatted text to epoch seconds. Runs that format alike
     * collapse into one entry, and the larger key wins because keys are visited in ascending
     * order.
     */
    private void SaveTimerTasks(boolean isTimeOn) {
        Map<String, Integer> cache = new HashMap<>();
        SparseArray<String> tempTasks = isTimeOn ? mTimerOnTasks : mTimerOffTasks;
        int tasks = tempTasks.size();
        for (int i = 0; i < tasks; i++) {
            cache.put(tempTasks.valueAt(i), tempTasks.keyAt(i));
        }
        MySpUtils.SaveBtTimer(parent, cache, isTimeOn);
    }

    /**
     * Logs one kind's runs in ascending time order under a heading that names the kind.
     */
    private void PrintTimerTasks(boolean isTimeOn) {
        SparseArray<String> tempTasks = isTimeOn ? mTimerOnTasks : mTimerOffTasks;
        int tasks = tempTasks.size();
        StringBuilder stringBuilder = new StringBuilder(isTimeOn ? "定时开任务\n" : "定时关任务\n");
        for (int i = 0; i < tasks; i++)
            stringBuilder.append(tempTasks.valueAt(i)).append("\n");
        MyLogUtil.e(MyLogUtil.BTT, stringBuilder.toString());
    }

    /**
     * Both patterns come from string resources, read through the application context when the
     * class is loaded. LOG_DATE_FORMAT serves the logs, and TASK_DATE_FORMAT serves the run labels
     * and the stored keys.
     */
    public static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat(GlobalApplication.getContext().getString(R.string.simple_data_format));
    public static final SimpleDateFormat TASK_DATE_FORMAT = new SimpleDateFormat(GlobalApplication.getContext().getString(R.string.simple_date_format2));

    //定时任务列表设置
    private SparseArray<String> mTimerOnTasks = null, mTimerOffTasks = null;
    /**
     * Epoch-second key of the soonest future run of each kind, as chosen by StartTimerTask, or 0
     * when that kind has none.
     */
    private int mTimerOnLatest = 0, mTimerOffLatest = 0;

    /**
     * Adds one run keyed by its time in whole epoch seconds, narrowed to int; a run at the same
     * second replaces the earlier entry.
     */
    private void AddTimerTask(Calendar date, boolean isTimeOn) {
        int dateSecond = (int) (date.getTimeInMillis() / 1000);
        if (isTimeOn) {
            mTimerOnTasks.put(dateSecond, TASK_DATE_FORMAT.format(date.getTime()));
        } else {
            mTimerOffTasks.put(dateSecond, TASK_DATE_FORMAT.format(date.getTime()));
        }
    }

    /**
     * Finds the next run for a device-side time. The day is chosen by comparing hour + OFF_HOUR
     * and min + OFF_MINU with the clock; then the fields are set to the device-side values and
     * OFF_TIME minutes are added. At 10:05, a shifted time of 9:xx or 10:05 picks tomorrow,
     * because the current minute counts as passed.
     */
    private Calendar getBaseExecDate_New(int hour, int min) {
        Calendar date = Calendar.getInstance();
        boolean nextDay = false;
        int currentHour = date.get(Calendar.HOUR_OF_DAY);
        if ((hour + Globals.OFF_HOUR) < currentHour) {
            nextDay = true;
        } else if ((hour + Globals.OFF_HOUR) == currentHour) {
            int currentMin = date.get(Calendar.MINUTE);
            nextDay = (min + Globals.OFF_MINU) <= currentMin;
        }
        // Milliseconds stay as read from the clock; AddTimerTask drops them when it divides by
        // 1000.
        date.set(Calendar.HOUR_OF_DAY, hour);
        date.set(Calendar.MINUTE, min);
        date.set(Calendar.SECOND, 0);
        if (nextDay) {
            // Setting DATE past the month end rolls over because Calendar is lenient by default:
            // day 31 + 1 in a 31-day month becomes the 1st of the next month.
            date.set(Calendar.DATE, date.get(Calendar.DATE) + 1);
        }
        MyLogUtil.e(MyLogUtil.BTT, "国际时间： " + LOG_DATE_FORMAT.format(date.getTime()));
        // OFF_TIME is in minutes and is converted to milliseconds here.
        date.setTimeInMillis(date.getTimeInMillis() + Globals.OFF_TIME * 60 * 1000);
        // hour + OFF_HOUR can pass midnight, which the day choice above misses: keep the run within the next day.
        long now = System.currentTimeMillis();
        if (date.getTimeInMillis() <= now) date.add(Calendar.DATE, 1);
        else if (date.getTimeInMillis() > now + 24 * 3600 * 1000L) date.add(Calendar.DATE, -1);
        MyLogUtil.e(MyLogUtil.BTT, "北京时间： " + LOG_DATE_FORMAT.format(date.getTime()));
        return date;
    }

    /**
     * Same day choice without any offset: at 14:30, a time of 14:30 or earlier picks tomorrow and
     * 14:31 picks today.
     */
    private Calendar getBaseExecDate(int hour, int min) {
        Calendar date = Calendar.getInstance();
        boolean nextDay = false;
        int currentHour = date.get(Calendar.HOUR_OF_DAY);
        if (hour < currentHour) {
            nextDay = true;
        } else if (hour == currentHour) {
            int currentMin = date.get(Calendar.MINUTE);
            nextDay = min <= currentMin;
        }
        date.set(Calendar.HOUR_OF_DAY, hour);
        date.set(Calendar.MINUTE, min);
        date.set(Calendar.SECOND, 0);
        if (nextDay) {
            date.set(Calendar.DATE, date.get(Calendar.DATE) + 1);
        }
        return date;
    }

    private TimePicker mTimePicker;

    /**
     * Builds the time picker once, with this fragment as its selection listener and a minute
     * offset of 1.
     */
    private void initPicker() {
        // 152: picker type flags
        mTimePicker = new TimePicker.Builder(parent, 152, BT_TimerFragment.this).setTimeMinuteOffset(1).create();
    }

    /**
     * The timer-on and timer-off times as picked on the phone, plus each weekday bitmask: 0x01 for
     * Monday through 0x40 for Sunday, and 0 for no day.
     */
    private int mTimeOnHour, mTimeOnMin;
    private int mTimeOffHour, mTimeOffMin;
    private int TimerOnWeekState;
    private int TimerOffWeekState;

    /**
     * Copies the stored settings into the fields and views; when nothing is stored, the current
     * values stay. Every key must be present, since each value is unboxed from its cast.
     */
    private void LoadTimerInfo() {
        Map<String, Object> timerInfo = MySpUtils.getBtTimerInfo(parent);
        if (timerInfo == null) {
            MyLogUtil.e(MyLogUtil.BT, "=== 定时加载失败，没有数据 === ");
            return;
        }
        boolean timeOnSwitch = (Boolean) timerInfo.get(KEY_TIME_ON_SWITCH);
        boolean timeOffSwitch = (Boolean) timerInfo.get(KEY_TIME_OFF_SWITCH);
        mTimeOnHour = (Integer) timerInfo.get(KEY_TIME_ON_HOUR);
        mTimeOffHour = (Integer) timerInfo.get(KEY_TIME_OFF_HOUR);
        mTimeOnMin = (Integer) timerInfo.get(KEY_TIME_ON_MIN);
        mTimeOffMin = (Integer) timerInfo.get(KEY_TIME_OFF_MIN);
        TimerOnWeekState = (Integer) timerInfo.get(KEY_TIME_ON_STATE);
        TimerOffWeekState = (Integer) timerInfo.get(KEY_TIME_OFF_STATE);
        MyLogUtil.e(MyLogUtil.BT, "=== 加载定时开： Switch= " + timeOnSwitch + ", Time= " + mTimeOnHour + ":" + mTimeOnMin + ", State= " + Integer.toBinaryString(TimerOnWeekState));
        MyLogUtil.e(MyLogUtil.BT, "=== 加载定时关： Switch= " + timeOffSwitch + ", Time= " + mTimeOffHour + ":" + mTimeOffMin + ", State= " + Integer.toBinaryString(TimerOffWeekState));
        setTimerInfo(timeOnSwitch, timeOffSwitch);
    }

    /**
     * Builds a fingerprint of all eight settings. The letter tags keep the fields apart, so hour 1
     * with minute 23 ("c:1e:23") differs from hour 12 with minute 3 ("c:12e:3").
     */
    private String getTimerMd5() {
        boolean timeOnSwitch = TimerOnEnable.isChecked();
        boolean timeOffSwitch = TimerOffEnable.isChecked();
        StringBuilder codeBuilder = new StringBuilder()
                .append("a:").append(timeOnSwitch)
                .append("c:").append(mTimeOnHour)
                .append("e:").append(mTimeOnMin)
                .append("i:").append(TimerOnWeekState)
                .append("b:").append(timeOffSwitch)
                .append("d:").append(mTimeOffHour)
                .append("f:").append(mTimeOffMin)
                .append("j:").append(TimerOffWeekState);
        return ConvertUtils.encodeMD5(codeBuilder.toString());
    }

    /**
     * Writes all eight settings unless the fingerprint equals the last saved one; the new
     * fingerprint is recorded before the write.
     */
    private void SaveTimerData() {
        String md5 = getTimerMd5();
        if (lastTimerMd5 != null && lastTimerMd5.equals(md5)) return;
        lastTimerMd5 = md5;
        Map<String, Object> timerInfo = new HashMap<>();
        boolean timeOnSwitch = TimerOnEnable != null && TimerOnEnable.isChecked();
        boolean timeOffSwitch = TimerOffEnable != null && TimerOffEnable.isChecked();
        timerInfo.put(KEY_TIME_ON_SWITCH, timeOnSwitch);
        timerInfo.put(KEY_TIME_OFF_SWITCH, timeOffSwitch);
        timerInfo.put(KEY_TIME_ON_HOUR, mTimeOnHour);
        timerInfo.put(KEY_TIME_OFF_HOUR, mTimeOffHour);
        timerInfo.put(KEY_TIME_ON_MIN, mTimeOnMin);
        timerInfo.put(KEY_TIME_OFF_MIN, mTimeOffMin);
        timerInfo.put(KEY_TIME_ON_STATE, TimerOnWeekState);
        timerInfo.put(KEY_TIME_OFF_STATE, TimerOffWeekState);
        MySpUtils.SaveBtTimerInfo(parent, timerInfo);
        MyLogUtil.e(MyLogUtil.TIME, "=== 定时信息已保存 === ");
    }

    /**
     * Saves on stop as well; after a hide with no edits since, the fingerprint check makes this a
     * no-op.
     */
    @Override
    public void onStop() {
        super.onStop();
        SaveTimerData();
    }

    /**
     * Remembers which timer is being edited and its current time, so onTimeSelect can tell whether
     * the picked time differs.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.bt_timer_on_time_item:
                isEditTimeOn = true;
                isTimeOnChanged = false;
                mLastTimeOnHour = mTimeOnHour;
                mLastTimeOnMin = mTimeOnMin;
                ShowTimerTimeDialog();
                break;
            case R.id.bt_timer_off_time_item:
                isEditTimeOn = false;
                isTimeOffChanged = false;
                mLastTimeOffHour = mTimeOffHour;
                mLastTimeOffMin = mTimeOffMin;
                ShowTimerTimeDialog();
                break;
            default:
                break;
        }

    }


    /**
     * Preselects the stored time plus one minute; minute 59 becomes minute 0 of the next hour
     * because Calendar is lenient.
     */
    private void ShowTimerTimeDialog() {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, isEditTimeOn ? mTimeOnHour : mTimeOffHour);
        date.set(Calendar.MINUTE, (isEditTimeOn ? mTimeOnMin : mTimeOffMin) + 1);
        date.set(Calendar.SECOND, 0);
        Date date2 = date.getTime();
        MyLogUtil.e(MyLogUtil.BT, LOG_DATE_FORMAT.format(date2));
        mTimePicker.setSelectedDate(date2.getTime());
        mTimePicker.show();
    }

    private int mLastTimeOnHour, mLastTimeOnMin, mLastTimeOffHour, mLastTimeOffMin;
    private boolean isTimeOnChanged = false, isTimeOffChanged = false;
    private boolean isEditTimeOn;

    /**
     * Applies the picked hour and minute to the timer being edited. If either differs from its
     * value when the picker opened and that timer is enabled, the command is resent; the settings
     * are saved in every case.
     */
    @Override
    public void onTimeSelect(TimePicker timePicker, Date date) {
        Calendar date2 = Calendar.getInstance();
        date2.setTime(date);
        // DAY_OF_WEEK - 1 gives 0 for Sunday through 6 for Saturday; the value is only logged.
        int dayInWeek = date2.get(Calendar.DAY_OF_WEEK) - 1;
        int hour = date2.get(Calendar.HOUR_OF_DAY);
        int min = date2.get(Calendar.MINUTE);
        MyLogUtil.e(MyLogUtil.BT, "=== 设置时间： hour= " + hour + ", min= " + min + ", WeekIndex= " + dayInWeek);
        if (isEditTimeOn) {
            mTimeOnHour = hour;
            mTimeOnMin = min;
            TimeOnTime.setText(String.format(TimeFormatStr, hour, mTimeOnMin));
            if (mTimeOnHour != mLastTimeOnHour) {
                isTimeOnChanged = true;
            }
            if (mTimeOnMin != mLastTimeOnMin) {
                isTimeOnChanged = true;
            }
            if (isTimeOnChanged) {
                boolean checked = TimerOnEnable != null && TimerOnEnable.isChecked();
                if (checked) {
                    handleTimerEnable(true, true);
                }
            }
        } else {
            mTimeOffHour = hour;
            mTimeOffMin = min;
            TimeOffTime.setText(String.format(TimeFormatStr, hour, mTimeOffMin));
            if (mTimeOffHour != mLastTimeOffHour) {
                isTimeOffChanged = true;
            }
            if (mTimeOffMin != mLastTimeOffMin) {
                isTimeOffChanged = true;
            }
            if (isTimeOffChanged) {
                boolean checked = TimerOffEnable != null && TimerOffEnable.isChecked();
                if (checked) {
                    handleTimerEnable(true, false);
                }
            }
        }
        SaveTimerData();
    }


    /**
     * Reacts only when a picker reports a bitmask that differs from the stored one. An enabled
     * timer is resent so its runs are rebuilt for the new days; a disabled timer's bitmask is
     * saved later by SaveTimerData on hide, stop or another edit.
     */
    @Override
    public void onWeekStateChanged(WeekPicker pv, View v, int dayState) {
        if (pv == TimeOnWeekPicker && TimerOnWeekState != dayState) {
            TimerOnWeekState = dayState;
            Conversion.intToHexStr(dayState, 2);
            boolean isOn = TimerOnEnable != null && TimerOnEnable.isChecked();
            if (isOn) {
                handleTimerEnable(true, true);
            }
        } else if (pv == TimeOffWeekPicker && TimerOffWeekState != dayState) {
            TimerOffWeekState = dayState;
            Conversion.intToHexStr(dayState, 2);
            boolean isOn = TimerOffEnable != null && TimerOffEnable.isChecked();
            if (isOn) {
                handleTimerEnable(true, false);
            }
        }
    }

    /**
     * Called when TimerManager starts waiting for a run: the pending kind's label shows that run's
     * time in green, and the other label turns white.
     */
    @Override
    public void onTimerStart(boolean isTimerOnTask, int execTime) {
        if (isTimerOnTask) {
            TimeOnExecTime.setText(": " + mTimerOnTasks.get(execTime));
            TimeOnExecTime.setTextColor(Color.GREEN);
            TimeOffExecTime.setTextColor(Color.WHITE);
        } else {
            TimeOffExecTime.setText(": " + mTimerOffTasks.get(execTime));

            TimeOnExecTime.setTextColor(Color.WHITE);
            TimeOffExecTime.setTextColor(Color.GREEN);
        }
    }

    /**
     * The run has fired. The host's power is set, the finished run is removed, a one-shot timer's
     * switch is turned off and the next run is scheduled. The work is posted with runOnUiThread
     * because it touches views.
     */
    @Override
    public void onTimerFinish(boolean isTurnOn, int execTimeS) {
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                parent.setPowerOn(isTurnOn);
                ToastUtil.showToast(parent, getString(R.string.time_to) + "：" + getString(isTurnOn ? R.string.turn_on : R.string.turn_off));
                // isTurnOn tells which kind fired: true means the run came from the timer-on list.
                if (isTurnOn) {
                    mTimerOnTasks.remove(execTimeS);
                    TimeOnExecTime.setTextColor(Color.WHITE);

                    SetTimerEnableStateWithNoCallBack(true, false);
                } else {
                    mTimerOffTasks.remove(execTimeS);
                    TimeOffExecTime.setTextColor(Color.WHITE);

                    SetTimerEnableStateWithNoCallBack(false, false);
                }
                StartTimerTask();
            }
        });

    }

    /**
     * Sets a switch without triggering onCheckedChanged, so no Bluetooth command is sent. Only a
     * one-shot timer (bitmask 0) changes; a repeating timer keeps the state the user set.
     */
    private void SetTimerEnableStateWithNoCallBack(boolean isTimerOn, boolean isEnable) {
        if (isTimerOn) {
            if (TimerOnWeekState == 0) {
                TimerOnEnable.setOnCheckedChangeListener(null);
                TimerOnEnable.setChecked(isEnable);
                TimerOnEnable.setOnCheckedChangeListener(BT_TimerFragment.this);
            }
        } else {
            if (TimerOffWeekState == 0) {
                TimerOffEnable.setOnCheckedChangeListener(null);
                TimerOffEnable.setChecked(isEnable);
                TimerOffEnable.setOnCheckedChangeListener(BT_TimerFragment.this);
            }
        }
    }

    //调整小时数
    private int AdjustTimeHour(int hour) {
        // Wraps an hour by one day: -2 becomes 22 and 25 becomes 1. Only inputs from -24 to 47
        // land in 0..23.
        if (hour < 0) {
            hour = 24 + hour;
        } else if (hour >= 24) {
            hour = hour - 24;
        }
        return hour;
    }


}
