/*
 * Controls a Bluetooth light strip's colour and brightness from twelve colour blocks, a wheel
 * picker, a full-screen colour popup and a brightness seek bar. Blocks 0 to 5 show editable
 * colours stored in preferences, and blocks 6 to 11 show the fixed Constants.COLOR values. Blocks
 * 4 and 5 switch the picker to colour styles 1 and 2, while the other blocks use style 0 and are
 * remembered in mRGBColorBlockLatest. Every input updates mCurColor or mBrProgress and goes out
 * through BleManager ColorAdjust or BrightAdjust, with continuous drags held to one command per
 * CMD_INTERVAL ms. The selected index and the editable colours are saved on stop or hide and
 * reloaded on start or show, which needs initViews to have filled mColorBlockList first.
 */
package am.doit.dohome.strip.Fragment;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Base.BaseFragment;
import am.doit.dohome.strip.Bean.MyColor;
import am.doit.dohome.strip.Component.ColorValueBtn;
import am.doit.dohome.strip.Global.Constants;
import am.doit.dohome.strip.Global.Globals;
import am.doit.dohome.strip.MyView.ColorSetupFullSceenPopup;
import am.doit.dohome.strip.MyView.ColorWheelPicker;
import am.doit.dohome.strip.MyView.MyColorBlock;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Service.BLE.BleManager;
import am.doit.dohome.strip.Utils.MyLogUtil;
import am.doit.dohome.strip.Utils.MySpUtils;
import am.doit.dohome.strip.Utils.ToastUtil;

import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lxj.xpopup.XPopup;

import java.util.ArrayList;

/**
 * Description: 蓝牙灯带控制
 *
 */
public class BT_ColorFragment extends BaseFragment implements View.OnClickListener, ColorWheelPicker.Listener, SeekBar.OnSeekBarChangeListener {

    /**
     * 连续发送命令的间隔，单位：毫秒
     */
    public static final int CMD_INTERVAL = 150;


    /**
     * RING  模式显示的图标的资源ID
     */
    public static final int[] RING_LOGO = {R.drawable.logo_ring_cct, R.drawable.logo_ring_wb, R.drawable.logo_ring_rgb};
    /**
     * DISK  模式显示的图标的资源ID
     */
    public static final int[] DISK_LOGO = {R.drawable.logo_disk_cct, R.drawable.logo_disk_wb, R.drawable.logo_ring_rgb};
    /**
     * 对应 Wheel 菜单模式 显示的图标资源ID
     */
    public static final int[] PIKER_LOGO = {R.drawable.logo_picker_wheel, R.drawable.logo_picker_ring};


    /**
     * Host activity, cast in onActivityCreated; it supplies the connected devices and the power
     * state, and it is null before that callback.
     */
    private BTControlActivity parent;
    /**
     * 记录最后一次发送蓝牙命令的时间
     */
    private long lastSendTime = 0;

    private ColorWheelPicker mColorPicker;
    private ColorValueBtn mColorValue;
    private ImageView mLightSwitcher;

    private ImageView mColorStyle;
    private ImageView mPickerStyle;
    /**
     * Current colour style, 0, 1 or 2; it picks the RING_LOGO or DISK_LOGO entry, except that
     * style 2 reuses logo 0.
     */
    private int mColorStyleIndex = 0;
    /**
     * Index into PIKER_LOGO, 0 or 1; at 0 the light switcher is shown and handleColorAdjustment
     * zeroes the smallest colour channel.
     */
    private int mPickerStyleIndex = 0;


    /**
     * Index 0 to 11 into mColorBlockList; values below 6 mean an editable colour, so picker and
     * popup changes are written back into mDynamicColors.
     */
    private int mColorBlockSelected = 0;
    private ArrayList<MyColorBlock> mColorBlockList;
    /**
     * Last selected block other than 4 and 5, restored when returning to colour style 0.
     */
    private int mRGBColorBlockLatest = 0;
    private MyColorBlock mDynamicE;
    private MyColorBlock mDynamicF;
    /**
     * Colours of blocks 0 to 5, indexed 0 to 5, replaced wholesale from preferences by
     * LoadAndRefreshDynamicColors.
     */
    private int[] mDynamicColors;


    /**
     * Brightness percentage; the seek bar handlers raise 0 to 1 before sending.
     */
    private int mBrProgress = 100;
    private SeekBar mSeekbar;
    private TextView mBrValue;
    /**
     * Chooses the ring logo set over the disk logo set in SetColorStyle.
     */
    private boolean IsStyleRing = true;

    /**
     * Last colour applied, sent again each time the fragment becomes visible.
     */
    private int mCurColor;

    @Override
    protected void HandleFragmentVisible(boolean isVisibleToUser) {
        // The selected index is resolved against the colours already in mDynamicColors, and the
        // array is then reloaded from preferences; the strip is marked as powered on only when
        // ColorAdjust reports success.
        if (isVisibleToUser) {
            // 页面切换可见时，装载动态颜色
            LoadSelectedColorBlockIndex();
            LoadAndRefreshDynamicColors();
            if (BleManager.getInstance().ColorAdjust(parent.getConnetedDevices(), mCurColor)) {
                parent.setPowerOn(true);
            }
        } else {
            // 页面切换不可见时，保存动态颜色
            MySpUtils.putInt(mContext, "key_bt_color_block_index", mColorBlockSelected);
            MySpUtils.SaveDynamicColors(mContext, mDynamicColors);
        }
    }

    public static BT_ColorFragment newInstance(String params) {
        BT_ColorFragment fragment = new BT_ColorFragment();
        Bundle args = new Bundle();
        args.putString("parmas", params);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_bt_color;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are bound before listeners are attached, because setListener uses the fields that
        // initViews fills.
        parent = (BTControlActivity) mActivity;
        initViews();
        setListener();
        parent.setPowerOn(true);
    }

    /**
     * 初始化views
     */
    private void initViews() {
        // 心率功能的开关
        mRootView.findViewById(R.id.iv_heart_switch).setOnClickListener(this);
        // 用于显示当前选定颜色值 ：  RGB/色温  的控件
        mColorValue = mRootView.findViewById(R.id.bt_color_rgb_color_value);
        // 白光开关
        mLightSwitcher = mRootView.findViewById(R.id.bt_color_light_switcher);


        // 选色控件，并装载保存的各选色模式信息
        mColorPicker = mRootView.findViewById(R.id.bt_color_wheel_picker);
        // Restores the per-style picker state that onColorSelected saves.
        mColorPicker.setColorStyleMap(MySpUtils.getAllColorStyleInfos(parent));

        // SeekBar 及其相关控件
        mBrValue = mRootView.findViewById(R.id.bt_color_brightness_value);
        mSeekbar = mRootView.findViewById(R.id.bt_color_brightness_seekbar);
        mSeekbar.setProgress(mBrProgress);
        mBrValue.setText(mBrProgress+"%");


        // 样式切换按钮及十二个颜色块
        mPickerStyle = mRootView.findViewById(R.id.bt_color_picker_style);
        mColorStyle = mRootView.findViewById(R.id.bt_color_color_style);

        mColorBlockList = new ArrayList<>();
        mColorBlockList.add(mRootView.findViewById(R.id.btv_common_color_01));
        mColorBlockList.add(mRootView.findViewById(R.id.btv_common_color_02));
        mColorBlockList.add(mRootView.findViewById(R.id.btv_common_color_03));
        mColorBlockList.add(mRootView.findViewById(R.id.btv_common_color_04));
        mColorBlockList.add(mRootView.findViewById(R.id.btv_common_color_05));
        mColorBlockList.add(mRootView.findViewById(R.id.btv_common_color_06));
        mColorBlockList.add(mRootView.findViewById(R.id.btv_classic_color_01));
        mColorBlockList.add(mRootView.findViewById(R.id.btv_classic_color_02));
        mColorBlockList.add(mRootView.findViewById(R.id.btv_classic_color_03));
        mColorBlockList.add(mRootView.findViewById(R.id.btv_classic_color_04));
        mColorBlockList.add(mRootView.findViewById(R.id.btv_classic_color_05));
        mColorBlockList.add(mRootView.findViewById(R.id.btv_classic_color_06));
        // The fifth and sixth editable blocks double as the switches to colour styles 1 and 2.
        mDynamicE = mColorBlockList.get(4);
        mDynamicF = mColorBlockList.get(5);

        LoadAndRefreshDynamicColors();

        // Fills blocks 6 to 11 from Constants.COLOR[0] to Constants.COLOR[5].
        for (int i = 0; i < 6; i++) {
            mColorBlockList.get(i + 6).setColor(Constants.COLOR[i]);
        }


    }

    /**
     * Any edits not yet saved to preferences are lost, because the array is replaced by the stored
     * one.
     */
    private void LoadAndRefreshDynamicColors() {
        mDynamicColors = MySpUtils.LoadDynamicColors(mContext);
        for (int i = 0; i < 6; i++) {
            mColorBlockList.get(i).setColor(mDynamicColors[i]);
        }

    }

    private void LoadSelectedColorBlockIndex() {
        // Falls back to block 0 when no index has been stored.
        mColorBlockSelected = MySpUtils.getInt(mContext, "key_bt_color_block_index", 0);
        if (mColorBlockSelected > mColorBlockList.size()) {
            mColorBlockSelected = 0;
        }

        int color ;
        // Example: a stored index of 8 resolves to Constants.COLOR[2], and an index of 3 resolves
        // to mDynamicColors[3].
        if (mColorBlockSelected< 6){
            color = mDynamicColors[mColorBlockSelected];
        }else {
            color = Constants.COLOR[mColorBlockSelected-6];
        }
        MyLogUtil.e("Test", " === LoadSelectedColorBlockIndex: Index="+mColorBlockSelected +", Color="+new MyColor(color).toString());

        // Blocks 4 and 5 also force the wheel picker style, while any other block is recorded as
        // the latest RGB block and uses style 0.
        if (mColorBlockSelected == 4){
            SwitchPickerStyle(0);
            SwitchColorStyle(1, color);
        }else if (mColorBlockSelected == 5){
            SwitchPickerStyle(0);
            SwitchColorStyle(2,color);
        }else {
            mRGBColorBlockLatest = mColorBlockSelected;
            SwitchColorStyle(0,color);
        }

    }

    /**
     * 设置选色模式及其 logo，并发送当前颜色
     */
    private void SetColorStyle(int style, int rgb) {
        mCurColor = rgb;
        mColorPicker.SetColorStyle(style, rgb);// 画轮 / 画盘
        mColorStyleIndex = style;
        // 最后一个模式使用第一个 logo
        int logoIndex = style;
        // Example: style 2 equals RING_LOGO.length - 1, so it shows logo 0, the same logo as style
        // 0.
        if (logoIndex == RING_LOGO.length - 1){
            logoIndex = 0;
        }
        mColorStyle.setImageResource(IsStyleRing ? RING_LOGO[logoIndex] : DISK_LOGO[logoIndex]);
        // 设置本控件是否显示开发者设置到控件上 Ring 的颜色
        mColorPicker.ShowRingPreview(mColorStyleIndex == 0);
        // 设置并发送有关命令
        BleManager.getInstance().ColorAdjust(parent.getConnetedDevices(), mCurColor);
    }

    private void setListener() {
        // Listeners are attached to all twelve blocks, so this must run after initViews has filled
        // the list.
        for (int i = 0; i < 12; i++) {
            mColorBlockList.get(i).setOnClickListener(this);
        }
        mPickerStyle.setOnClickListener(this);
        mColorStyle.setOnClickListener(this);
        mColorValue.setOnClickListener(this);
        mLightSwitcher.setOnClickListener(this);
        mColorPicker.setListener(this);
        mSeekbar.setOnSeekBarChangeListener(this);
    }

    // 心率开关的辅助代码
    long[] mHits = new long[3];
    /**
     * Example: taps at 1000, 1200 and 1400 ms leave mHits[0] = 1000, which is at least 1400 - 500
     * = 900, so the flag toggles; the array is then reset so that a fourth quick tap does not
     * toggle it again.
     */
    private void doMultiClickTask() {
        //将mHits数组的元素向前移一位
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        //最后一个元素记录本次点击的时间
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();//SystemClock.uptimeMillis()：当前相对手机第一次启动时的时间
        //500毫秒内连续点击3次
        if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
            Globals.HEART = !Globals.HEART;
            ToastUtil.showToast(parent, getString(R.string.heart_check) + ": " + getString(Globals.HEART ? R.string.turn_on: R.string.turn_off));
            mHits = null;
            mHits = new long[3];
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_heart_switch){
            doMultiClickTask();
            return;
        }
        if (v == mColorValue) {
            // The popup is seeded with the first three values of the displayed colour and the
            // current brightness, and its changes come back through handleColorAdjustment.
            int[] data = mColorValue.getColor();
            new XPopup.Builder(mContext)
                    .dismissOnTouchOutside(false)
                    .asCustom(new ColorSetupFullSceenPopup(parent, data[0], data[1], data[2], mBrProgress, new ColorSetupFullSceenPopup.Listener() {
                        @Override
                        public void onColorChanged(int r, int g, int b, int br, boolean isChecked) {
                            handleColorAdjustment(r, g, b, br);
                        }
                    }))
                    .show();
        } else if (v == mPickerStyle) {

            // 切换轮盘类型
            if (mColorStyleIndex != 0) {
                int color = mRGBColorBlockLatest < 6 ? mDynamicColors[mRGBColorBlockLatest] : Constants.COLOR[mRGBColorBlockLatest - 6];
                SwitchColorStyle(0, color);
            }

            int index = mPickerStyleIndex + 1;
            // The picker style cycles between 0 and 1.
            SwitchPickerStyle(index >= PIKER_LOGO.length ? (index - PIKER_LOGO.length) : index);
        } else if (v == mColorStyle) {
            // 切换选色模式
            if (mPickerStyleIndex != 0){
                SwitchPickerStyle(0);
            }
            int index = mColorStyleIndex + 1;
            if (index >= RING_LOGO.length) {
                index -= RING_LOGO.length;
            }
            // Style 0 is skipped: from 0 or 2 the next style is 1, and from 1 it is 2; a colour of
            // 0 is passed, and the picker receives it through SetColorStyle.
            SwitchColorStyle(index == 0 ? 1 : index, 0);
        } else if (v == mLightSwitcher) {
            onPersetViewClicked(v);
        } else {
            // onPersetViewClicked only acts on views in mColorBlockList; a view outside it, such
            // as the light switcher, matches no block, so every block is deselected and nothing is
            // sent.
            onPersetViewClicked(v);
        }

    }

    private void SwitchPickerStyle(int index) {
        mPickerStyleIndex = index;
        mPickerStyle.setImageResource(PIKER_LOGO[mPickerStyleIndex]);
        // The light switcher is only visible with the wheel picker style.
        mLightSwitcher.setVisibility(mPickerStyleIndex == 0 ? View.VISIBLE : View.GONE);
        mColorPicker.SetPickerStyle(mPickerStyleIndex);
    }

    // 切换选色模式
    private void SwitchColorStyle(int style, int color) {
        // The picker's current colour is saved before any selection changes, and SetColorStyle
        // then applies and sends the new style.
        mColorPicker.SaveColorBeforeColorStyleChanged();
        if (style == 1) {
            mColorBlockList.get(mColorBlockSelected).setSelected(false);
            mDynamicF.setSelected(false);
            // Moving between blocks 4 and 5 keeps the previously remembered RGB block.
            if (mColorBlockSelected != 4 && mColorBlockSelected != 5) {
                mRGBColorBlockLatest = mColorBlockSelected;
            }
            mColorBlockSelected = 4;
            mDynamicE.setSelected(true);

            mColorValue.setVisibility(View.GONE);
            mLightSwitcher.setVisibility(View.GONE);
        }else if (style == 2) {
            mColorBlockList.get(mColorBlockSelected).setSelected(false);
            mDynamicE.setSelected(false);
            if (mColorBlockSelected != 4 && mColorBlockSelected != 5){
                mRGBColorBlockLatest = mColorBlockSelected;
            }
            mColorBlockSelected = 5;
            mDynamicF.setSelected(true);

            mColorValue.setVisibility(View.GONE);
            mLightSwitcher.setVisibility(View.GONE);
        } else {
            mDynamicE.setSelected(false);
            mDynamicF.setSelected(false);

            // Returns to the latest RGB block, so leaving style 1 or 2 restores the block selected
            // before it.
            mColorBlockSelected = mRGBColorBlockLatest;
            mColorBlockList.get(mColorBlockSelected).setSelected(true);

            mColorValue.setVisibility(View.VISIBLE);
            mLightSwitcher.setVisibility(View.VISIBLE);
        }

        SetColorStyle(style, color);
    }

    private void onPersetViewClicked(View view) {
        int count = mColorBlockList.size();
        MyColorBlock block;
        int color = 0;
        // Selects the block that was clicked and deselects the others in a single pass over all
        // twelve.
        for (int i = 0; i < count; i++) {
            block = mColorBlockList.get(i);
            if (block == view) {
                parent.setPowerOn(true);
                block.setSelected(true);
                if (i != 4 && i != 5) {
                    mRGBColorBlockLatest = i;
                }
                // The picker's colour is saved before the selected index and style change.
                mColorPicker.SaveColorBeforeColorStyleChanged();
                mColorBlockSelected = i;

                int mode = 0;
                if (i < 6) {
                    if (i == 4) {
                        mode = 1;
                        if (mPickerStyleIndex != 0) {
                            SwitchPickerStyle(0);
                        }
                        mColorValue.setVisibility(View.GONE);
                        mLightSwitcher.setVisibility(View.GONE);
                    }else if (i == 5) {
                        mode = 2;
                        if (mPickerStyleIndex != 0) {
                            SwitchPickerStyle(0);
                        }

                        mColorValue.setVisibility(View.GONE);
                        mLightSwitcher.setVisibility(View.GONE);
                    } else {
                        color = mDynamicColors[i];
                        mColorValue.setVisibility(View.VISIBLE);
                        mColorValue.setColor(color);
                        mLightSwitcher.setVisibility(mPickerStyleIndex == 0 ? View.VISIBLE : View.GONE);
                    }
                } else {
                    if (i < 12) {
                        color = Constants.COLOR[i - 6];
                        mColorValue.setVisibility(View.VISIBLE);
                        mColorValue.setColor(color);
                        mLightSwitcher.setVisibility(mPickerStyleIndex == 0 ? View.VISIBLE : View.GONE);
                    }
                }
                // The colour is recomputed from the index, so blocks 4 and 5 send their stored
                // editable colour while the value display stays hidden.
                color = mColorBlockSelected< 6 ? mDynamicColors[mColorBlockSelected] : Constants.COLOR[mColorBlockSelected-6];
                SetColorStyle(mode, color);
            } else {
                block.setSelected(false);
            }
        }
    }

    /**
     * 颜色设置弹窗中调整颜色后的处理
     *
     * @param r
     * @param g
     * @param b
     * @param br
     */
    public void handleColorAdjustment(int r, int g, int b, int br) {
       mBrProgress = br;
        //  关闭Picker白光通道：将最小的颜色分量置0
        if (mPickerStyleIndex == 0) {
            if (r < g) {
                if (g < b) {
                    r = 0;
                } else if (r < b) {
                    r = 0;
                } else {
                    b = 0;
                }
            } else if (g < b) {
                g = 0;
            } else {
                b = 0;
            }
        }
        parent.setPowerOn(true);
        MyLogUtil.e(MyLogUtil.BT, "=== ColorAdjust( after): RGB= " + r + "," + g + "," + b + ", Br=" + mBrProgress);
        // Alpha is fixed at 255.
        mCurColor = Color.argb(255, r, g, b);
        // Only blocks 0 to 5 take the edit; blocks 6 to 11 keep their constant colours.
        if (mColorBlockSelected < 6) {
            mDynamicColors[mColorBlockSelected] = mCurColor;
            mColorBlockList.get(mColorBlockSelected).setColor(mCurColor);
        }
        mColorValue.setColor(mCurColor);
        mColorPicker.setColorByInt(mCurColor);
    }

    @Override
    public void onColorChanged(ColorWheelPicker picker, int color) {
        // Continuous wheel movement goes through the send throttle.
        handColorChanged(color,false);
    }

    @Override
    public void onColorSelected(ColorWheelPicker picker, int color, ColorWheelPicker.ColorStyleBean colorStyleBean) {
        MyLogUtil.e(MyLogUtil.TEST, colorStyleBean.toString());
        // 将当前产生的颜色及色温保存缓存，应用于下次启动时装载
        MySpUtils.SaveColorStyleInfo(parent, colorStyleBean.ColorStyle.name(), colorStyleBean);
        handColorChanged(color,true);
    }

    /**
     * 颜色变化
     * @param color  当前变换颜色值【含透明度：a，红：r，绿：g，蓝：b】
     * @param isColorStyleSelected 是否立即发送命令（忽略发送间隔）
     */
    private void handColorChanged(int color,boolean isColorStyleSelected) {

        mCurColor = color;
        if (mColorBlockSelected < 6) {
            mDynamicColors[mColorBlockSelected] = mCurColor;
            mColorBlockList.get(mColorBlockSelected).setColor(mCurColor);
        }
        mColorValue.setColor(color);
        parent.setPowerOn(true);
        // 设置并发送有关命令
        if (isColorStyleSelected){
            lastSendTime = 0;
        }
        // Example: after a send at time t, a change at t+100 ms is dropped and a change at t+200
        // ms is sent; dropped values are not sent later, and the final selection resets
        // lastSendTime so that it always goes out.
        if (System.currentTimeMillis() - lastSendTime > CMD_INTERVAL) {
            lastSendTime = System.currentTimeMillis();
            BleManager.getInstance().ColorAdjust(parent.getConnetedDevices(), color);

        }

    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mBrProgress = seekBar.getProgress();
        // 防止传过来的 Progress = 0
        mBrProgress = mBrProgress<=0 ? 1 : mBrProgress;
        handleBrightAdjust(true);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic changes, including the setProgress call in handleBrightAdjust, are ignored
        // here, which stops that call from re-entering this handler.
        if (fromUser) {
           mBrProgress = progress;
            // 防止传过来的 Progress = 0
            mBrProgress = mBrProgress<=0 ? 1 : mBrProgress;

            handleBrightAdjust(false);
        }
    }

    private void handleBrightAdjust(boolean isImmediate) {
        mSeekbar.setProgress(mBrProgress);
        mBrValue.setText(String.valueOf(mBrProgress) + "%");
        parent.setPowerOn(true);
        // 为 true 时忽略发送间隔，立即发送
        if (isImmediate){
            lastSendTime = 0;
        }
        // Uses the same throttle and lastSendTime as colour changes, so a colour send can delay a
        // brightness send and the reverse.
        if (System.currentTimeMillis() - lastSendTime > CMD_INTERVAL) {
            lastSendTime = System.currentTimeMillis();
            BleManager.getInstance().BrightAdjust(parent.getConnetedDevices(), mBrProgress);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Restores the selection, then reloads the editable colours, which puts the stored values
        // back into blocks 0 to 5.
        LoadSelectedColorBlockIndex();
        LoadAndRefreshDynamicColors();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the same keys that onStart and HandleFragmentVisible read back.
        MySpUtils.putInt(mContext, "key_bt_color_block_index", mColorBlockSelected);
        MySpUtils.SaveDynamicColors(mContext, mDynamicColors);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != mColorBlockList) {
            // After this the list is null, and the load methods, which index mColorBlockList,
            // cannot run until initViews builds it again.
            mColorBlockList.clear();
            mColorBlockList = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
