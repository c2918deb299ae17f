/*
 * Drives the strip's sound-reactive page. It binds to BulbMicrophoneService and, once the record
 * permission is held, starts noise detection through the service's binder. Each volume callback
 * then updates the on-screen readouts and, when the phone microphone is chosen, sends a color
 * command to the connected devices. Detection is attempted only while the page is shown and the
 * switcher is selected, and colors go out only while isRecordAudio is also true. Choosing the
 * external microphone instead sends the saved external-mic mode index over BLE, and volume
 * callbacks then send no colors. The mic type and the mode index are kept in shared preferences
 * under "Bluetooth".
 */
package am.doit.dohome.strip.Fragment;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Base.BaseFragment;
import am.doit.dohome.strip.MyView.CircleProgressView;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Service.BLE.BleManager;
import am.doit.dohome.strip.Service.Mic.AudioRecordListener;
import am.doit.dohome.strip.Service.Mic.BulbMicrophoneService;
import am.doit.dohome.strip.Utils.MyLogUtil;
import am.doit.dohome.strip.Utils.MySpUtils;
import am.doit.dohome.strip.Utils.PermissionHelper;
import am.doit.dohome.strip.Utils.RxPermissionsUtil;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.carlos.voiceline.mylibrary.VoiceLineView;
import com.tbruyelle.rxpermissions2.Permission;

/**
 * Describe :移动设备Mic音频探测界面.
 */
public class BT_MicFragment extends BaseFragment implements AudioRecordListener,View.OnClickListener,RadioGroup.OnCheckedChangeListener {
    /**
     * Set in onActivityCreated by casting mActivity, so it is null before that. It supplies the
     * context, the permission checks, the volume-to-color mapping and the device list.
     */
    private BTControlActivity parent;

    private TextView recordValue;
    private CircleProgressView mCircleProgressView;
    private VoiceLineView mVoiceLineView;
    private ImageView mRecordSwitcher;

    private RadioGroup mGroupMicType;
    private RadioGroup mGroupExtMicOptions;

    // 外置Mic 4种模式索引
    private int mExtMicModeIndex = 0;

    //是否使用手机MIC
    private boolean IsPhoneMic = true;
    /**
     * Tracks whether the page is visible. HandleFragmentVisible sets it, and so does
     * ResumeMicDetection(true); onMicVolume needs it to send colors.
     */
    private boolean isPageShow = false;
    /**
     * True only after a start request reached the binder. Pausing, switching off and destroying
     * the view all clear it, so colors stop even if volume callbacks still arrive.
     */
    private boolean isRecordAudio = false;

    /**
     * Holds the result of bindService, so onDestroy unbinds only a connection that was actually
     * made.
     */
    private boolean isServiceBind = false;
    private  BulbMicrophoneService.MicrophoneBinder microphoneBinder;
    /**
     * The binder stays null until onServiceConnected runs, and until then toStartRecord returns
     * false and the stop calls are skipped. Once bound, detection starts if the page still wants it
     * and the record permission is already granted; a pending permission request starts it itself.
     */
    private ServiceConnection bulbAudioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            microphoneBinder = (BulbMicrophoneService.MicrophoneBinder) service;
            // The permission is checked here so the callback never opens a prompt. It passes
            // false, which leaves isPageShow as the page last set it.
            if (ActivityCompat.checkSelfPermission(parent, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                ResumeMicDetection(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    @Override
    protected int setContentView() {
        return R.layout.fragment_bt_mic;
    }


    @Override
    protected void HandleFragmentVisible(boolean isVisible) {
        // Logs whether the page was shown or hidden, using the localized show/hide strings.
        MyLogUtil.e(MyLogUtil.BTF,"=== MicFrag==> "+getString(isVisible ? R.string.show : R.string.hide) );

        if (isVisible) {
            isPageShow = true;
            ResumeMicDetection(true);
            // For the external mic the option group is made visible and the saved mode is resent.
            // The power state is marked on only when ExtMicMode reports success.
            if (!IsPhoneMic) {
                mGroupExtMicOptions.setVisibility(IsPhoneMic ? View.GONE : View.VISIBLE);
                if (BleManager.getInstance().ExtMicMode(parent.getConnetedDevices(), mExtMicModeIndex, 0)) {
                    parent.setPowerOn(true);
                }
            }
        } else {
            isPageShow = false;
            // Hiding the page stops detection, so a page out of view neither listens nor sends
            // colors.
            PauseMicDetection();
        }
    }

    /**
     * UpdatePage true also marks the page shown; callbacks pass false so they do not override
     * visibility. When the gate is closed, isRecordAudio keeps its earlier value.
     */
    public void ResumeMicDetection(boolean UpdatePage) {
        if (UpdatePage){
            isPageShow = true;
        }
        if (isPageShow && mRecordSwitcher.isSelected()){
            isRecordAudio = openAudioRecord_new();
        }
    }

    public void PauseMicDetection() {
        // The flag is cleared before the stop request, so any volume callback still queued finds
        // isRecordAudio false and sends no color.
        isRecordAudio = false;
        if (microphoneBinder != null) {
            microphoneBinder.stopNoiseDetection();
        }
    }


    /**
     * curPage tells onActivityCreated whether this page starts out visible.
     */
    public static BT_MicFragment newInstance(String mParams, boolean curPage) {
        Bundle args = new Bundle();
        BT_MicFragment fragment = new BT_MicFragment();
        args.putString("parmas", mParams);
        args.putBoolean("curPage", curPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void OnLazyLoadOnlyOnce() {
        // Uses the same gate as ResumeMicDetection but leaves isPageShow unchanged.
        if ( isPageShow && mRecordSwitcher.isSelected()){
            isRecordAudio = openAudioRecord_new();
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        parent = (BTControlActivity) mActivity;
        boolean curPage = getArguments().getBoolean("curPage");
        // Views come first because bindMicrophoneService and ResumeMicDetection read parent and
        // mRecordSwitcher. Binding finishes asynchronously, so the start attempt below can return
        // false while the binder is still null; onServiceConnected then tries again.
        initViews();
        bindMicrophoneService();

        ResumeMicDetection(curPage);
    }


    private void bindMicrophoneService() {
        Intent audioIntent = new Intent(parent, BulbMicrophoneService.class);
        // BIND_AUTO_CREATE creates the service if needed. If this returns false, no connection
        // callback comes, the binder stays null and starts keep returning false.
        isServiceBind = parent.bindService(audioIntent, bulbAudioConnection, parent.BIND_AUTO_CREATE);
    }


    private void initViews() {
        recordValue = mRootView.findViewById(R.id.bt_recording_db_value);
        mRecordSwitcher = mRootView.findViewById(R.id.bt_start_recording);
        // Every new view starts with the switcher selected, so detection is wanted by default.
        mRecordSwitcher.setSelected(true);

        mVoiceLineView = mRootView.findViewById(R.id.bt_voice_lineView);
        mCircleProgressView = mRootView.findViewById(R.id.bt_cpv_amplitude);

        // Falls back to the phone mic and mode 0 when nothing has been saved yet.
        IsPhoneMic = MySpUtils.getBoolean(parent, "Bluetooth", "key_bt_mic_type", true);
        mExtMicModeIndex = MySpUtils.getInt(parent, "Bluetooth", "key_bt_mic_option_index", 0);

        mGroupExtMicOptions = mRootView.findViewById(R.id.bt_rg_external_mic);
        // The external-mic options only apply when the external mic is chosen.
        mGroupExtMicOptions.setVisibility(IsPhoneMic ? View.GONE : View.VISIBLE);
        mGroupExtMicOptions.clearCheck();

        // Maps the saved index 0–3 to its radio button. Any other value leaves no option checked.
        if (mExtMicModeIndex == 0) {
            mGroupExtMicOptions.check(R.id.bt_rb_external_mic_classic);
        } else if (mExtMicModeIndex == 1) {
            mGroupExtMicOptions.check(R.id.bt_rb_external_mic_soft);
        } else if (mExtMicModeIndex == 2) {
            mGroupExtMicOptions.check(R.id.bt_rb_external_mic_dynamic);
        } else if (mExtMicModeIndex == 3) {
            mGroupExtMicOptions.check(R.id.bt_rb_external_mic_disco);
        }

        mGroupMicType = mRootView.findViewById(R.id.bt_rb_mic_group);
        mGroupMicType.clearCheck();
        if (IsPhoneMic) {
            mGroupMicType.check(R.id.bt_rb_phone_mic);
        } else {
            mGroupMicType.check(R.id.bt_rb_external_mic);
        }

        // The listeners are attached only after the saved choices are checked. Restoring state
        // therefore sends no BLE command and rewrites no preference.
        mRecordSwitcher.setOnClickListener(this);
        mGroupMicType.setOnCheckedChangeListener(this);
        mGroupExtMicOptions.setOnCheckedChangeListener(this);

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == mGroupMicType) {
            switch (checkedId) {
                case R.id.bt_rb_phone_mic:
                    // Choosing the phone mic only saves the choice and hides the options. Color
                    // sending resumes through the IsPhoneMic gate in onMicVolume.
                    IsPhoneMic = true;
                    MySpUtils.putBoolean(parent, "Bluetooth", "key_bt_mic_type", IsPhoneMic);

                    mGroupExtMicOptions.setVisibility(IsPhoneMic ? View.GONE : View.VISIBLE);
                    break;
                case R.id.bt_rb_external_mic:
                    // Choosing the external mic sends the current mode at once, without waiting
                    // for an option to be picked.
                    IsPhoneMic = false;
                    MySpUtils.putBoolean(parent, "Bluetooth", "key_bt_mic_type", IsPhoneMic);

                    mGroupExtMicOptions.setVisibility(IsPhoneMic ? View.GONE : View.VISIBLE);
                    BleManager.getInstance().ExtMicMode(parent.getConnetedDevices(), mExtMicModeIndex, 0);
                    break;
            }
        } else if (group == mGroupExtMicOptions) {
            // An unknown id leaves the index unchanged, but it is still saved and resent below.
            switch (checkedId) {
                case R.id.bt_rb_external_mic_classic:
                    mExtMicModeIndex = 0;
                    break;
                case R.id.bt_rb_external_mic_soft:
                    mExtMicModeIndex = 1;
                    break;
                case R.id.bt_rb_external_mic_dynamic:
                    mExtMicModeIndex = 2;
                    break;
                case R.id.bt_rb_external_mic_disco:
                    mExtMicModeIndex = 3;
                    break;
                default:
                    break;
            }
            MySpUtils.putInt(parent, "Bluetooth", "key_bt_mic_option_index", mExtMicModeIndex);
            BleManager.getInstance().ExtMicMode(parent.getConnetedDevices(),  mExtMicModeIndex, 0);
        }
    }

    /**
     * 动态权限请求
     */
    public boolean openAudioRecord_new() {
        // Before Android 6.0 the permission is granted at install, so detection is started
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasRecordPermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
            if (hasRecordPermission != PackageManager.PERMISSION_GRANTED) {
                // 没有授权，编写申请权限代码
                boolean shouldShowRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.RECORD_AUDIO);
                // When a rationale is due, the platform dialog is shown with request code 0, and
                // the method returns false.
                if (shouldShowRequestPermission) {
                    // 申请录音权限
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.RECORD_AUDIO}, 0);

                } else {
                    // Never asked yet, or refused for good: the request tells the two apart, and
                    // only a refusal for good opens the settings popup. A grant starts detection.
                    RxPermissionsUtil.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                            new RxPermissionsUtil.OnRequestPermissionListener() {
                                @Override
                                public void onShouldShowRequestPermissionRationale() { }

                                @Override
                                public void onPermissionsAgree(Permission permission) {
                                    // Asked for by the page or by a tap on the switcher: detection
                                    // is wanted either way.
                                    mRecordSwitcher.setSelected(true);
                                    ResumeMicDetection(false);
                                }

                                @Override
                                public void onPermissionsFailCloseAsk() {
                                    // 弹窗提示去设置界面打开权限
                                    RxPermissionsUtil.ShowSetPermissionPopupView(parent, getString(R.string.record_auth_failed), false);
                                }
                            });
                }
                // Whenever permission is missing the result is false, so callers leave
                // isRecordAudio off until a grant starts detection.
                return false;

            } else {
                // 已经申请到权限， 到这里还是没法录音，那就只能是用户主动禁止了录音权限了. 那就直接在这里拦截
                if (PermissionHelper.isAudioEnable()) {
                    return toStartRecord();
                } else {
                    // 弹窗说明，提示用户打开权限
                    RxPermissionsUtil.ShowSetPermissionPopupView(parent, getString(R.string.record_auth_failed), false);
                    return false;
                }
            }
        } else {
            // Returns the same result as toStartRecord: false while the binder is still null.
            return toStartRecord();
        }
    }

    /**
     * Returns true as soon as the start request reaches the binder, which does not confirm that
     * audio is flowing. Passing this fragment as the listener routes the readings to onMicVolume.
     */
    private boolean toStartRecord() {
        if (microphoneBinder != null) {
            microphoneBinder.startNoiseDetection(this);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onMicVolume(double volume) {
        // The reading is cut to an int, so 42.7 becomes 42. That one value feeds the text, the
        // circle and the voice line.
        int  finalVolume = (int) volume;
        // runOnUiThread runs the block at once on the main thread and otherwise posts it there.
        // Views are therefore touched only on the UI thread, whichever thread the service reports
        // from.
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordValue.setText(finalVolume + "");
                mCircleProgressView.setProgress(finalVolume);
                mVoiceLineView.setVolume(finalVolume);
                MyLogUtil.e(MyLogUtil.BT,"===: 蓝牙Mic监听---> 参考分贝= "+finalVolume);

                // The readouts always update, but a color is sent only when detection was started,
                // the phone mic is chosen and the page is shown.
                if (isRecordAudio && IsPhoneMic && isPageShow){
                    // getColors turns the volume into at least six values, passed in order as the
                    // six ColorAdjust arguments.
                    int[] parameters = parent.getColors(finalVolume);
                    parent.setPowerOn(true);
                    BleManager.getInstance().ColorAdjust(parent.getConnetedDevices(),
                            parameters[0], parameters[1], parameters[2], parameters[3], parameters[4], parameters[5]);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.bt_start_recording) {
            // A selected switcher means "turn off": stop the service, clear the flag, deselect.
            if (mRecordSwitcher.isSelected()){
                if (microphoneBinder != null) {
                    microphoneBinder.stopNoiseDetection();
                }
                isRecordAudio = false;
                mRecordSwitcher.setSelected(false);
            }else {
                // The switcher shows selected only if the start succeeded. When the permission is
                // pending or the binder is null it stays off, and a later grant selects it in
                // onPermissionsAgree. The power state is marked on either way.
                isRecordAudio = openAudioRecord_new();
                mRecordSwitcher.setSelected(isRecordAudio);
                parent.setPowerOn(true);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detection is stopped along with the view. initViews selects the switcher again when the
        // view is recreated.
        mRecordSwitcher.setSelected(false);
        isRecordAudio = false;
        if (microphoneBinder != null) {
            microphoneBinder.stopNoiseDetection();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only if the bind succeeded. stopService then also ends the service if it was
        // started, not just bound.
        if (bulbAudioConnection != null && isServiceBind) {
            parent.unbindService(bulbAudioConnection);
            isServiceBind = false;
        }
        this.getActivity().stopService(new Intent(this.getActivity(), BulbMicrophoneService.class));
    }

}
