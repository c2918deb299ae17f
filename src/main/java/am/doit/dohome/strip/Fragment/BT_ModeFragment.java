/*
 * Sets the strip's preset light mode over BLE. A wheel picker lists the preset effects, and two
 * seek bars set effect speed and brightness. Each picker selection and each user change to a seek
 * bar sends ModeAdjust or BrightAdjust to the connected devices and marks the power on. Only the
 * picked index is saved in preferences; speed and brightness start from fixed defaults on each
 * creation. Showing the page resends the current mode and speed.
 */
package am.doit.dohome.strip.Fragment;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Base.BaseFragment;
import am.doit.dohome.strip.Global.Constants;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Service.BLE.BleManager;
import am.doit.dohome.strip.Utils.MySpUtils;

import android.content.Context;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import org.jaaksi.pickerview.adapter.NumericWheelAdapter;
import org.jaaksi.pickerview.util.Util;
import org.jaaksi.pickerview.widget.BasePickerView;
import org.jaaksi.pickerview.widget.DefaultCenterDecoration;
import org.jaaksi.pickerview.widget.PickerView;

//蓝牙控制界面- 灯光模式

public class BT_ModeFragment extends BaseFragment implements BasePickerView.OnSelectedListener, SeekBar.OnSeekBarChangeListener {
    private BTControlActivity parent;

    private TextView tvSpeedValue;
    private SeekBar sbSpeed;

    private TextView tvBrightnessValue;
    private SeekBar sbBrightness;

    private PickerView<Integer> mPickerView;

    /**
     * This is the 0-based picker position, and devices receive it plus one, so position 0 goes out
     * as mode 1. The initial 1 is replaced by the saved value (default 0) in initPickerView.
     */
    private int mModeIndex = 1;
    /**
     * Used as the seek bars' starting progress. Only speed is sent with the mode; brightness goes
     * in its own command.
     */
    private int mModeSpeed = 80;
    private int mModeBright = 100;

    @Override
    protected int setContentView() {
        return R.layout.fragment_bt_mode;
    }


    @Override
    protected void HandleFragmentVisible(boolean isVisible) {
        // parent is null until onActivityCreated, so a visibility callback before that sends
        // nothing. The power state is marked on only when ModeAdjust reports success.
        if (isVisible && parent != null) {
            if (BleManager.getInstance().ModeAdjust(parent.getConnetedDevices(), mModeSpeed, mModeIndex + 1)) {
                parent.setPowerOn(true);
            }
        }
    }

    public static BT_ModeFragment newInstance(String mParams) {
        Bundle args = new Bundle();
        BT_ModeFragment fragment = new BT_ModeFragment();
        args.putString("parmas", mParams);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        parent = (BTControlActivity) mActivity;
        initViews();
    }

    private void initViews() {

        tvSpeedValue = mRootView.findViewById(R.id.bt_mode_speed_value);
        tvSpeedValue.setText(getString(R.string.bt_mode_speed) + ": " + mModeSpeed);
        sbSpeed = mRootView.findViewById(R.id.bt_mode_speed);
        sbSpeed.setProgress(mModeSpeed);
        sbSpeed.setOnSeekBarChangeListener(this);

        tvBrightnessValue = mRootView.findViewById(R.id.bt_mode_brightness_value);
        tvBrightnessValue.setText(getString(R.string.bt_mode_bright) + ": " + mModeBright);
        sbBrightness = mRootView.findViewById(R.id.bt_mode_brightness);
        sbBrightness.setProgress(mModeBright);
        sbBrightness.setOnSeekBarChangeListener(this);

        initPickerView();
    }

    private void initPickerView() {
        // Read before the picker is set up so setSelectedPosition can restore it.
        mModeIndex = MySpUtils.getInt(mContext, "Bluetooth", "key_bt_mode_index", 0);

        mPickerView = mRootView.findViewById(R.id.bt_mode_picker);
        mPickerView.setShadowsColors(null);
        // The adapter covers 0 to length−1, so every dataPos is a valid index into
        // BT_MODE_PRESET_EFFECT. The formatter shows that string resource instead of the number.
        mPickerView.setAdapter(new NumericWheelAdapter(0, Constants.BT_MODE_PRESET_EFFECT.length - 1));
        mPickerView.setSelectedPosition(mModeIndex);
        mPickerView.setFormatter(new BasePickerView.Formatter() {
            @Override
            public CharSequence format(Context context, BasePickerView pickerView,
                                       int dataPos, CharSequence itemText) {
                return parent.getString(Constants.BT_MODE_PRESET_EFFECT[dataPos]);
            }
        });
        //线条颜色
        int actualMargin = Util.dip2px(mActivity, 5);
        DefaultCenterDecoration centerDecoration = new DefaultCenterDecoration(parent)
                .setLineColor( parent.getResources().getColor(R.color.Transparent))
                .setMargin(actualMargin, 0, actualMargin, 0)
                .setLineWidth(1);
        mPickerView.setCenterDecoration(centerDecoration);

        // Attached last, so restoring the saved position sends no command.
        mPickerView.setOnSelectedListener(this);
    }

    @Override
    public void onSelected(BasePickerView pickerView, int position) {
        // The index is saved and sent with the current speed, offset by one as elsewhere.
        mModeIndex = position;
        parent.setPowerOn(true);
        MySpUtils.putInt(mContext, "Bluetooth", "key_bt_mode_index", mModeIndex);
        BleManager.getInstance().ModeAdjust(parent.getConnetedDevices(), mModeSpeed, mModeIndex + 1);
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends the final position once more when the drag ends.
        GetModeSpeedAndBrightness(seekBar, seekBar.getProgress());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The setProgress calls in initViews report fromUser false and are ignored, so building
        // the view sends nothing.
        if (!fromUser) {
            return;
        }
        GetModeSpeedAndBrightness(seekBar, progress);
    }


    private void GetModeSpeedAndBrightness(SeekBar seekBar, int progress) {
        if (seekBar == sbSpeed) {
            mModeSpeed = progress;
            parent.setPowerOn(true);
            // A speed change resends the whole mode, pairing the new speed with the current index
            // plus one.
            BleManager.getInstance().ModeAdjust(parent.getConnetedDevices(), mModeSpeed, mModeIndex + 1);
            tvSpeedValue.setText(getString(R.string.bt_mode_speed) + ": " + mModeSpeed);
        } else if (seekBar == sbBrightness) {
            mModeBright = progress;
            parent.setPowerOn(true);

            tvBrightnessValue.setText(getString(R.string.bt_mode_bright) + ": " + mModeBright);
            BleManager.getInstance().BrightAdjust(parent.getConnetedDevices(), mModeBright);
        }
    }

}
