/*
 * Runs the Bluetooth strip-light control screen. On creation it fills a device list for the saved
 * group, checks Bluetooth, the location service and the fine-location permission, then starts a
 * scan, builds a four-page pager and tints the first bottom tab. mConnetedDevices is the shared
 * list: LoadBleDevices rebuilds it from the saved group id, setBleDevices replaces its contents,
 * the power tab and Disconnect act on it, and the title shows its size. BleManager scan callbacks
 * set and clear IsScanning and reload the list on the UI thread when a scan ends. onDestroy
 * releases the manager and disconnects every listed device before dropping the lists.
 */
package am.doit.dohome.strip.Activity;

import am.doit.dohome.strip.Base.BaseFragmentActivity;
import am.doit.dohome.strip.Bean.BleBaseDevice;
import am.doit.dohome.strip.Component.BtDrawerMenu;
import am.doit.dohome.strip.Component.BtDrawerSetting;
import am.doit.dohome.strip.Component.MainPagerViewAdapter;
import am.doit.dohome.strip.Component.NoScrollViewPager;
import am.doit.dohome.strip.Fragment.BT_ColorFragment;
import am.doit.dohome.strip.Fragment.BT_MediaFragment;
import am.doit.dohome.strip.Fragment.BT_ModeFragment;
import am.doit.dohome.strip.Fragment.BT_TimeTaskFragment;
import am.doit.dohome.strip.Global.Constants;
import am.doit.dohome.strip.Global.Globals;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Service.BLE.BleManager;
import am.doit.dohome.strip.Service.Music.MusicMediaManager;
import am.doit.dohome.strip.SuperUtils.StatusBarUtils;
import am.doit.dohome.strip.Utils.MyLogUtil;
import am.doit.dohome.strip.Utils.MySpUtils;
import am.doit.dohome.strip.Utils.RxPermissionsUtil;
import am.doit.dohome.strip.Utils.TimeOutHandler;
import am.doit.dohome.strip.Utils.TintUtils;
import am.doit.dohome.strip.Utils.ToastUtil;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.utils.ByteUtils;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.enums.PopupPosition;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.tbruyelle.rxpermissions2.Permission;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own scan listener (passed to StartScanTask), the click and long-click
 * listener for the top bar and tabs, and the listener given to the drawer menu.
 */
public class BTControlActivity extends BaseFragmentActivity implements View.OnClickListener, BtDrawerMenu.Listener, BleManager.BleScanListener, TimeOutHandler.ITimeOutHandler, View.OnLongClickListener {
    private ImageView mPowerView;
    private ImageView mTabImage;
    private ImageView mTabImage1, mTabImage2, mTabImage3, mTabImage4;
    private TextView mTabName1, mTabName2, mTabName3, mTabName4, mTabTitle;
    private NoScrollViewPager mViewPager;
    /**
     * Set in onScanBegin and cleared in onScanOver and handleTimeOut; while true, ScanBleDevice
     * returns at once, so repeated double taps cannot start overlapping scans.
     */
    private boolean IsScanning = false;
    /**
     * True shows the top-bar image and hides the title; a single tap on either one flips it.
     */
    private boolean isShowTabImage = true;
    /**
     * Both start at 0, so the setSelected call at the end of onCreate highlights the color tab.
     */
    private int mLastIndex = 0, mPageIndex = 0;
    /**
     * Index order is fixed by initViewPager (0 color, 1 mode, 2 media, 3 timer); the tab clicks
     * and the cast in the power case rely on it.
     */
    private List<Fragment> pageList = new ArrayList();
    private BtDrawerMenu mMenuPopupView;
    private BtDrawerSetting mSettingPopupView;
    private BT_MediaFragment mMediaFrag;
    private BT_TimeTaskFragment mTimeTaskFrag;
    /**
     * Only page selection is handled; the scroll callbacks stay empty because initViewPager turns
     * swiping off.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            handlePageSelected(position);
        }
    };
    /**
     * Index 1 tints the selected tab and index 0 tints every other tab in setSelected.
     */
    private final int[] COLORS = new int[]{Color.parseColor("#ffffff"), Color.parseColor("#33bbff")};
    private Ble<BleBaseDevice> ble;
    /**
     * Stays null until LoadBleDevices first runs, either from onCreate when the intent carries
     * "scaned" or after a scan ends; setBleDevices ignores updates while it is null.
     */
    private List<BleBaseDevice> mConnetedDevices;
    /**
     * Counts back presses that sent the app to the home screen instead of finishing; once it
     * reaches 2, back finishes the activity.
     */
    private int mSwitchToBackgroundSize;

    /**
     * Returns the live list rather than a copy, so callers see later clears and refills made by
     * LoadBleDevices and setBleDevices.
     */
    public List<BleBaseDevice> getConnetedDevices() {
        return mConnetedDevices;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_bt_control);

        MyLogUtil.e(MyLogUtil.BT, "=== BTControlActivity: onCreate()");
        ble = Ble.getInstance();
        // Must run before LoadBleDevices, which writes the group name and count into mTabTitle,
        // the view looked up here.
        initTopbar(false);
        // Created up front so onBackPressed and onScanOver can reach the drawer; onClick only
        // rebuilds it if it is null.
        mMenuPopupView = new BtDrawerMenu(this, this);

        // The "scaned" extra means a scan already ran, so the list is filled right away from
        // BleManager's results instead of waiting for this screen's own scan to end.
        if (getIntent().getBooleanExtra("scaned", false)) {
            LoadBleDevices();
            int size = mConnetedDevices != null ? mConnetedDevices.size() : 0;
            MyLogUtil.e(MyLogUtil.KEY, "=== 设备准备好了， Size= " + size);
        }

        // 扫描
        ScanBleDevice();
        // 初始化ViewPager
        initViewPager();
        // 初始化tabs
        initTabs();
        // initTabs has to come first because setSelected tints the tab views it looks up;
        // mPageIndex is still 0 here.
        setSelected(mPageIndex);
    }

    /**
     * 扫描可用的设备
     */
    private void ScanBleDevice() {
        if (IsScanning) {
            return;
        }

        if (!BleManager.getInstance().IsSupportBle(this)) {
            ToastUtil.showToast(this, R.string.BT_Adapter_is_not_turned_ON);
            return;
        }

        // Tries to turn Bluetooth on without a dialog first; the check below asks the user only if
        // that did not take effect.
        if (!BleManager.getInstance().IsBleEnable()) {
            BleManager.getInstance().EnableBluetooth();
        }

        // The system dialog's answer comes back in onActivityResult under REQUEST_ENABLE_BT, which
        // calls ScanBleDevice again on OK and finishes on cancel.
        if (!BleManager.getInstance().IsBleEnable()) {
            Intent enable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enable, Constants.REQUEST_ENABLE_BT);
        } else if (!BleManager.getInstance().IsGpsOpend()) {
            // onActivityResult retries the scan only if the location service reports open after
            // the settings screen returns.
            startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), Constants.REQUEST_CODE_OPEN_GPS);
        } else {
            RequestPermissionsToScan(true);
        }
    }

    /**
     * A grant starts a 5000 ms scan with this activity as listener. A plain denial finishes the
     * screen. A denial with "don't ask again" opens a popup about the position permission and
     * leaves the screen open.
     */
    private void RequestPermissionsToScan(boolean isFirst) {
        final String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        RxPermissionsUtil.requestPermissions(this, permissions, new RxPermissionsUtil.OnRequestPermissionListener() {

            @Override
            public void onPermissionsAgree(Permission permission) {
                // The callback reports by permission name, so only the fine-location grant starts
                // the scan.
                if (permission.name.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    BleManager.getInstance().StartScanTask(BTControlActivity.this, 5000L, true);
                }
            }

            @Override
            public void onShouldShowRequestPermissionRationale() {
                MyLogUtil.e(MyLogUtil.BT, "=== 由于本次拒绝 开启定位权限，直接退出");
                finish();
            }

            @Override
            public void onPermissionsFailCloseAsk() {
                MyLogUtil.e(MyLogUtil.Music, "=== 拒绝权限（不再询问），弹提示框 提示");
                RxPermissionsUtil.ShowSetPermissionPopupView(BTControlActivity.this, getString(R.string.permission_position), false);
            }
        });
    }

    /**
     * 标题栏
     *
     * @param IsLightColor true：黑色； false：白色；
     */
    public void initTopbar(boolean IsLightColor) {
        StatusBarUtils.setLightStatusBar(BTControlActivity.this, IsLightColor);

        // Clicks on the bar's root feed doMultiClickTask, the triple-tap debug toggle.
        findViewById(R.id.bt_topbar_root).setOnClickListener(this);
        findViewById(R.id.bt_topbar_root).setBackgroundResource(R.color.Transparent);
        mTabTitle = findViewById(R.id.bt_topbar_title);
        // Title and image share both handlers: a tap swaps them or rescans, and a long press asks
        // to exit.
        mTabTitle.setOnClickListener(this);
        mTabTitle.setOnLongClickListener(this);
        mTabImage = findViewById(R.id.bt_topbar_image);
        mTabImage.setOnClickListener(this);
        mTabImage.setOnLongClickListener(this);
        findViewById(R.id.bt_topbar_menu).setOnClickListener(this);
        findViewById(R.id.bt_topbar_set).setOnClickListener(this);
        // Applies the initial isShowTabImage of true, so the image shows and the title stays
        // hidden until the first tap.
        SwitchTitleAndImage();
    }

    /**
     * 加载Fragment，设置ViewPager
     */
    public void initViewPager() {
        pageList.add(BT_ColorFragment.newInstance(""));
        pageList.add(BT_ModeFragment.newInstance(""));
        // The media and timer fragments are also kept in fields so they can be reached without
        // indexing pageList.
        mMediaFrag = BT_MediaFragment.newInstance("");
        pageList.add(mMediaFrag);
        mTimeTaskFrag = BT_TimeTaskFragment.newInstance("");
        pageList.add(mTimeTaskFrag);

        mViewPager = findViewById(R.id.bt_view_pager);
        mViewPager.setAdapter(new MainPagerViewAdapter(getSupportFragmentManager(), pageList));
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        // With swiping disabled, pages change only through setCurrentItem from the tab clicks.
        mViewPager.setNoScroll(true);
    }

    /**
     * Ignores a reselect of the current page. Otherwise it records the previous index and retints
     * the tabs. The tab clicks call setSelected again after setCurrentItem, so tinting runs twice
     * with the same index.
     */
    private void handlePageSelected(int newPageIndex) {
        if(mPageIndex == newPageIndex) return;

        mLastIndex = mPageIndex;
        mPageIndex = newPageIndex;
        setSelected(newPageIndex);
    }

    /**
     * 初始化Tab
     */
    private void initTabs() {
        // TintUtils is initialised with this activity before any setSelected call tints views
        // through it.
        TintUtils.getInstance().init(BTControlActivity.this);

        findViewById(R.id.bt_tabs_layout).setBackgroundColor(Color.TRANSPARENT);

        // The power view's selected state holds the on/off state; getPowerOn reads it and the
        // power click flips it.
        mPowerView = findViewById(R.id.bt_tab_layout_power);
        mPowerView.setOnClickListener(this);

        findViewById(R.id.bt_tab_layout_rgb).setOnClickListener(this);
        findViewById(R.id.bt_tab_layout_mode).setOnClickListener(this);
        findViewById(R.id.bt_tab_layout_media).setOnClickListener(this);
        findViewById(R.id.bt_tab_layout_timer).setOnClickListener(this);

        mTabName1 = findViewById(R.id.bt_tab_rgb_name);
        mTabImage1 = findViewById(R.id.bt_tab_rgb_image);
        mTabName2 = findViewById(R.id.bt_tab_mode_name);
        mTabImage2 = findViewById(R.id.bt_tab_mode_image);
        mTabName3 = findViewById(R.id.bt_tab_music_name);
        mTabImage3 = findViewById(R.id.bt_tab_music_image);
        mTabName4 = findViewById(R.id.bt_tab_timer_name);
        mTabImage4 = findViewById(R.id.bt_tab_timer_image);
    }

    @Override
    public void onBackPressed() {
        if (mMenuPopupView != null && mMenuPopupView.isShown()) {
            mMenuPopupView.dismiss();
        } else if (mSettingPopupView != null && mSettingPopupView.isShown()) {
            mSettingPopupView.dismiss();
        }else if(mSwitchToBackgroundSize < 2 && mConnetedDevices != null && mConnetedDevices.size() > 0) {
            mSwitchToBackgroundSize++;
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        } else {
            finish();
        }
    }

    /**
     * Holds the uptime in ms of the last three taps on the top-bar root, oldest first.
     */
    long[] mHits = new long[3];
    /**
     * Shifts the window left and appends the current tap. If the oldest tap is within 500 ms,
     * three taps landed in half a second. Example: taps at 1000, 1200 and 1400 give 1000 >= 900,
     * so DEBUG flips; taps at 1000, 1300 and 1600 give 1000 >= 1100, which fails.
     */
    private void doMultiClickTask() {
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
            Globals.DEBUG = !Globals.DEBUG;
            ToastUtil.showToast(this, getString(R.string.debug_mode) + ": " + getString(Globals.DEBUG ? R.string.turn_on : R.string.turn_off));
            // A fresh zeroed array means a fourth quick tap cannot flip DEBUG straight back.
            mHits = null;
            mHits = new long[3];
        }
    }

    /**
     * Returns six ints: 0 to 2 are red, green and blue, 5 is a flag, and 3 and 4 stay 0. Below
     * volume 15 the color is black and the cycle does not move. Otherwise volume*2 goes on the
     * channels picked by loopIndex, which then advances. Example: volume 50 with loopIndex 3 gives
     * {100,0,100,0,0,1} and loopIndex 4.
     */
    public int[] getColors(int volume) {
        int [] result = new int[]{ 0, 0, 0, 0, 0, 0 };
        // For example, volume 35 gives 10 - 3 = 7. Only whether value is zero is used, so
        // result[5] is 1 for any volume below 100 and 0 from 100 up.
        int value = volume < 100 ? 10 - volume / 10 : 0;
        // 音量低于100时开启移动
        result[5] = value == 0 ? 0 : 1;

        // 转换后的色板值
        int data = volume * 2;
        if(volume < 15) {
            result[0] = 0;
            result[1] = 0;
            result[2] = 0;
        } else {
            if(loopIndex == 0) {           // Red
                result[0] = data;
                result[1] = 0;
                result[2] = 0;
            }
            if(loopIndex == 1) {           // Green
                result[0] = 0;
                result[1] = data;
                result[2] = 0;
            }
            if(loopIndex == 2) {           // Blue
                result[0] = 0;
                result[1] = 0;
                result[2] = data;
            }
            if(loopIndex == 3) {           // Red + Blue
                result[0] = data;
                result[1] = 0;
                result[2] = data;
            }
            if(loopIndex == 4) {           // Red + Green
                result[0] = data;
                result[1] = data;
                result[2] = 0;
            }
            if(loopIndex == 5) {           // Green + Blue
                result[0] = 0;
                result[1] = data;
                result[2] = data;
            }
            if(loopIndex == 6) {           // Red + Green + Blue
                result[0] = data;
                result[1] = data;
                result[2] = data;
            }

            // The wrap keeps loopIndex within 0 to 6, the seven channel combinations above.
            loopIndex++;
            if(loopIndex >= 7) loopIndex = 0;
        }
        // Clamps each channel to 0 to 255. For example, volume 200 gives data 400, which becomes
        // 255.
        if(result[0] >= 255) { result[0] = 255; }
        if(result[1] >= 255) { result[1] = 255; }
        if(result[2] >= 255) { result[2] = 255; }
        if(result[0] <= 0) { result[0] = 0; }
        if(result[1] <= 0) { result[1] = 0; }
        if(result[2] <= 0) { result[2] = 0; }
        return result;
    }

    /**
     * Shared cycle position across getColors calls, so consecutive loud samples rotate through the
     * seven combinations.
     */
    private int loopIndex = 0;


    /**
     * Wall-clock time of the last single tap on the title or image. It is reset to 0 after a
     * double tap so the next tap counts as a new first tap.
     */
    private long mLastTapTime = 0;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_topbar_set:
                // The settings drawer is built once and reused; each open wraps it in a new
                // right-side XPopup.
                if (mSettingPopupView == null) {
                    mSettingPopupView = new BtDrawerSetting(this);
                }
                new XPopup.Builder(this).popupPosition(PopupPosition.Right)
                        .hasStatusBarShadow(true)
                        .asCustom(mSettingPopupView).show();
                break;

            case R.id.bt_topbar_root:
                doMultiClickTask();
                break;

            case R.id.bt_topbar_btn:
                startActivity(new Intent(this, MusicShareActivity.class));
                break;

            case R.id.bt_topbar_menu:
                if (mMenuPopupView == null) {
                    mMenuPopupView = new BtDrawerMenu(this, this);
                }
                // Each open of the left menu also calls loadGroupDevices so it lists the current
                // group's devices.
                new XPopup.Builder(this).popupPosition(PopupPosition.Left)
                        .hasStatusBarShadow(true)
                        .asCustom(mMenuPopupView).show();
                mMenuPopupView.loadGroupDevices();
                break;
            // Two taps within 1000 ms rescan. The first tap of that pair has already swapped the
            // title and image, so a double tap also leaves them swapped once.
            case R.id.bt_topbar_image:
            case R.id.bt_topbar_title:
                // 双击 刷新设备
                if ((System.currentTimeMillis() - mLastTapTime) < 1000) {
                    ScanBleDevice();
                    mLastTapTime = 0;
                } else {
                    mLastTapTime = System.currentTimeMillis();
                    isShowTabImage = !isShowTabImage;
                    SwitchTitleAndImage();
                }
                break;

            case R.id.bt_tab_layout_power:
                // The new state is the inverse of the view's selected flag. It is sent to every
                // listed device through BleManager, then stored back in the view.
                boolean isPowerOn = !view.isSelected();
                BleManager.getInstance().TurnOnOFF(mConnetedDevices, isPowerOn);
                view.setSelected(isPowerOn);
                // The timer page shown, also one restored after the activity was recreated.
                ((BT_TimeTaskFragment) pageList.get(3)).setDelayerTitleState(isPowerOn);
                break;

            case R.id.bt_tab_layout_rgb:
                // setCurrentItem fires onPageSelected, which updates mPageIndex and mLastIndex
                // through handlePageSelected; the direct setSelected then repeats the tinting.
                mViewPager.setCurrentItem(0);
                setSelected(0);
                break;

            case R.id.bt_tab_layout_mode:
                mViewPager.setCurrentItem(1);
                setSelected(1);
                break;

            case R.id.bt_tab_layout_media:
                mViewPager.setCurrentItem(2);
                setSelected(2);
                break;

            case R.id.bt_tab_layout_timer:
                mViewPager.setCurrentItem(3);
                setSelected(3);
                break;
            default:
                break;
        }
    }

    // 长按关闭APP
    @Override
    public boolean onLongClick(View view) {
        // Only the title and image consume the long press (returning true) and show an exit
        // confirm that finishes the activity. Other views return false.
        if (view == mTabTitle || view == mTabImage) {
            new XPopup.Builder(this).dismissOnTouchOutside(false).asConfirm("", "确认退出App", new OnConfirmListener() {
                @Override
                public void onConfirm() {
                    finish();
                }
            }).bindLayout(R.layout.my_xpopup_confirm).show();
            return true;
        }
        return false;
    }

    /**
     * 切换名字和图片
     */
    private void SwitchTitleAndImage() {
        // Keeps exactly one of the two visible, chosen by isShowTabImage.
        mTabImage.setVisibility(isShowTabImage ? View.VISIBLE : View.GONE);
        mTabTitle.setVisibility(isShowTabImage ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads the power tab's selected state, which is the last state set by a power click or
     * setPowerOn.
     */
    public boolean getPowerOn(){
        return mPowerView.isSelected();
    }

    /**
     * Changes only the tab's selected look; no command goes to the devices here.
     */
    public void setPowerOn(boolean isPowerOn){
        mPowerView.setSelected(isPowerOn);
    }


    /**
     * For indexes 0 to 3 it sets the top-bar image to that page's icon, gives that tab COLORS[1]
     * and gives the other three COLORS[0]. Any other index leaves everything unchanged.
     */
    public void setSelected(int index) {
        switch (index) {
            case 0:
                mTabImage.setImageResource(R.drawable.tb_round_rgb_sel);
                TintUtils.getInstance().setTextViewColor(mTabName1, COLORS[1]);
                TintUtils.getInstance().setImageViewColor(mTabImage1, COLORS[1]);
                TintUtils.getInstance().setTextViewColor(mTabName2, COLORS[0]);
                TintUtils.getInstance().setImageViewColor(mTabImage2, COLORS[0]);
                TintUtils.getInstance().setTextViewColor(mTabName3, COLORS[0]);
                TintUtils.getInstance().setImageViewColor(mTabImage3, COLORS[0]);
                TintUtils.getInstance().setTextViewColor(mTabName4, COLORS[0]);
                TintUtils.getInstance().setImageViewColor(mTabImage4, COLORS[0]);
                break;

            case 1:
                mTabImage.setImageResource(R.drawable.tb_round_mode_sel);
                TintUtils.getInstance().setTextViewColor(mTabName1, COLORS[0]);
                TintUtils.getInstance().setImageViewColor(mTabImage1, COLORS[0]);
                TintUtils.getInstance().setTextViewColor(mTabName2, COLORS[1]);
                TintUtils.getInstance().setImageViewColor(mTabImage2, COLORS[1]);
                TintUtils.getInstance().setTextViewColor(mTabName3, COLORS[0]);
                TintUtils.getInstance().setImageViewColor(mTabImage3, COLORS[0]);
                TintUtils.getInstance().setTextViewColor(mTabName4, COLORS[0]);
                TintUtils.getInstance().setImageViewColor(mTabImage4, COLORS[0]);
                break;

            case 2:
                mTabImage.setImageResource(R.drawable.tb_round_music_sel);
                TintUtils.getInstance().setTextViewColor(mTabName1, COLORS[0]);
                TintUtils.getInstance().setImageViewColor(mTabImage1, COLORS[0]);
                TintUtils.getInstance().setTextViewColor(mTabName2, COLORS[0]);
                TintUtils.getInstance().setImageViewColor(mTabImage2, COLORS[0]);
                TintUtils.getInstance().setTextViewColor(mTabName3, COLORS[1]);
                TintUtils.getInstance().setImageViewColor(mTabImage3, COLORS[1]);
                TintUtils.getInstance().setTextViewColor(mTabName4, COLORS[0]);
                TintUtils.getInstance().setImageViewColor(mTabImage4, COLORS[0]);
                break;

            case 3:
                mTabImage.setImageResource(R.drawable.tb_round_timer_sel);
                TintUtils.getInstance().setTextViewColor(mTabName1, COLORS[0]);
                TintUtils.getInstance().setImageViewColor(mTabImage1, COLORS[0]);
                TintUtils.getInstance().setTextViewColor(mTabName2, COLORS[0]);
                TintUtils.getInstance().setImageViewColor(mTabImage2, COLORS[0]);
                TintUtils.getInstance().setTextViewColor(mTabName3, COLORS[0]);
                TintUtils.getInstance().setImageViewColor(mTabImage3, COLORS[0]);
                TintUtils.getInstance().setTextViewColor(mTabName4, COLORS[1]);
                TintUtils.getInstance().setImageViewColor(mTabImage4, COLORS[1]);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the music share screen with the current playing flag under request code 11.
     */
    public void toDownLoadPage(boolean isPlaying) {
        Intent intent = new Intent(BTControlActivity.this, MusicShareActivity.class);
        intent.putExtra("isPlaying", isPlaying);
        startActivityForResult(intent, 11);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                MyLogUtil.e(MyLogUtil.BT, "【权限】---------- 拒绝打开蓝牙 ---------- ");
                finish();
            } else if (resultCode == Activity.RESULT_OK) {
                MyLogUtil.e(MyLogUtil.BT, "【权限】---------- 允许打开蓝牙 ---------- ");
                ScanBleDevice();
            }
        }
        if (requestCode == Constants.REQUEST_CODE_OPEN_GPS) {
            if (BleManager.getInstance().IsGpsOpend()) {
                ScanBleDevice();
            }
        }

        // This branch checks resultCode only, not requestCode.
        if(resultCode == Constants.MUSIC_RES_STATE_OK) {
            boolean IsConnetedBTs = data.getBooleanExtra("key_music_change_state", false);

            String channel = data.getStringExtra("key_music_path");
            boolean isPlaying = data.getBooleanExtra("key_music_state", false);

            data.getParcelableArrayListExtra(Constants.LOCAL_TRACK_ARRAY);
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnect runs before the device list is cleared because it iterates that list.
        super.onDestroy();

        BleManager.getInstance().Release();
        MusicMediaManager.CleanMusicLoadListener();
        Disconnect();
        // With the menu nulled, a scan ending late skips loadGroupDevices through the null check
        // in onScanOver.
        mMenuPopupView = null;
        if (mConnetedDevices != null) {
            mConnetedDevices.clear();
            mConnetedDevices = null;
        }
        if(pageList != null) {
            pageList.clear();
            pageList = null;
        }
    }

    /**
     * 断开或取消连接所有设备
     */
    private void Disconnect() {
        if (mConnetedDevices == null || mConnetedDevices.size() == 0) {
            return;
        }

        int connectedSize = mConnetedDevices.size();
        for (int i = 0; i < connectedSize; i++) {
            BleBaseDevice device = mConnetedDevices.get(i);
            if (device == null) {
                continue;
            }

            if (device.isConnecting()) {
                ble.cancelConnecting(device);
            } else if (device.isConnected()) {
                ble.disconnect(device);
            }
        }
    }

    /**
     * Most events are only logged. Discovered services set the device's write and notify
     * characteristics, and readiness turns on notifications.
     */
    private BleConnectCallback<BleBaseDevice> connectCallback = new BleConnectCallback<BleBaseDevice>() {
        // 连接状态改变
        @Override
        public void onConnectionChanged(BleBaseDevice device) {
            MyLogUtil.e(MyLogUtil.BT,"=== DevName= " + device.getDeviceName() + ":  连接状态改变=  " + device.getConnectionState());
            // The toast appears only for a fully disconnected device, not one that is mid-connect.
            if (!device.isConnected() && !device.isConnecting() && device.isDisconnected()) {
                ToastUtil.showToast(BTControlActivity.this, device.getDeviceName() + " 连接已断开");
            }
        }

        // 连接异常
        @Override
        public void onConnectException(BleBaseDevice device, int errorCode) {
            super.onConnectException(device, errorCode);
            MyLogUtil.e(MyLogUtil.BT, "=== DevName= " + device.getDeviceName() + ":  连接异常，异常状态码= " + errorCode);
        }

        // 连接超时
        @Override
        public void onConnectTimeOut(BleBaseDevice device) {
            super.onConnectTimeOut(device);
            MyLogUtil.e(MyLogUtil.BT, "=== DevName= " + device.getDeviceName() + ":  连接超时");
        }

        // 连接被取消
        @Override
        public void onConnectCancel(BleBaseDevice device) {
            super.onConnectCancel(device);
            MyLogUtil.e(MyLogUtil.BT, "=== DevName= " + device.getDeviceName() + ":  连接取消");
        }

        // 服务已发现
        @Override
        public void onServicesDiscovered(BleBaseDevice device, BluetoothGatt gatt) {
            super.onServicesDiscovered(device, gatt);
            MyLogUtil.e(MyLogUtil.BT, "=== DevName= " + device.getDeviceName() + ":  服务已经发现");
            // Characteristics are assigned only to devices in the current list, from the strip's
            // own service, so other services listed after it leave them set.
            if (mConnetedDevices.contains(device)) {
                List<BluetoothGattService> gattServices = gatt.getServices();
                // With no services reported, nothing is assigned and the device keeps whatever
                // characteristics it had.
                if (gattServices == null || gattServices.size() == 0)
                    return;

                int servicesSize = gattServices.size();
                for (int i = 0; i < servicesSize; i++) {
                    BluetoothGattService gattService = gattServices.get(i);
                    if (!BleManager.SERVER.equals(gattService.getUuid())) continue;
                    device.setWriteCharacteristic(gattService.getCharacteristic(BleManager.CHARACTERISTIC_WRITE));
                    device.setNotifyCharacteristic(gattService.getCharacteristic(BleManager.CHARACTERISTIC_NOTIFY));
                }
            }
        }

        // 连接准备完毕
        @Override
        public void onReady(BleBaseDevice device) {
            super.onReady(device);
            MyLogUtil.e(MyLogUtil.BT, "=== DevName= " + device.getDeviceName() + ":  连接成功后，开启通知");
            // Notifications are enabled once the link is ready; incoming values are only logged as
            // hex.
            ble.enableNotify(device, true, new BleNotifyCallback<BleBaseDevice>() {
                @Override
                public void onChanged(BleBaseDevice device, BluetoothGattCharacteristic characteristic) {
                    MyLogUtil.e(MyLogUtil.BT, "=== DevName= " + device.getDeviceName() + ":  onChanged()");
                    MyLogUtil.e(MyLogUtil.BT, "=== onChanged()： Uuid= " + characteristic.getUuid().toString() + ",  Data: " + ByteUtils.toHexString(characteristic.getValue()));
                }

                @Override
                public void onNotifySuccess(BleBaseDevice device) {
                    super.onNotifySuccess(device);
                    MyLogUtil.e(MyLogUtil.BT, "=== DevName= " + device.getDeviceName() + ":  onNotifySuccess()");
                }
            });
        }
    };


    /// ================================ BleManager.callBack ==============================///
    @Override
    public void onBluetoothStatusChanged(boolean isOn) {

    }

    @Override
    public void setBleDevices(List<BleBaseDevice> newScannedDevices) {
        if (mConnetedDevices == null)
            return;

        synchronized (mConnetedDevices) {
            mConnetedDevices.clear();

            if(newScannedDevices != null) {
                mConnetedDevices.addAll(newScannedDevices);
            }
            String groupId = MySpUtils.getString(this, "Bluetooth", "key_bt_group_id", Constants.GROUP_MAIN_ID);
            String groupName = MySpUtils.GetGroupNameById(this,groupId);
            mTabTitle.setText(groupName + "(" + mConnetedDevices.size() + ")");
        }
    }

    @Override
    public int getConnectState(BleBaseDevice device) {
        if (device == null || device.getBleAddress() == null) {
            return -1;
        }

        if (mConnetedDevices.size() == 0)
            return -1;

        int size = mConnetedDevices.size();
        for (int i = 0; i < size; i++) {
            BleBaseDevice connectedDevice = mConnetedDevices.get(i);
            if (connectedDevice == null || connectedDevice.getBleAddress() == null) {
                continue;
            }

            if (connectedDevice.getBleAddress().equals(device.getBleAddress())) {
                return connectedDevice.isConnected() ? 1 : 0;
            }
        }
        return -1;
    }

    @Override
    public void handleTimeOut() {
        ToastUtil.showToast(this, "扫描超时");
        IsScanning = false;
        TimeOutHandler.dismissProgressImmediately(false);
    }

    @Override
    public void handleDismiss() {

    }

    @Override
    public void onScanFailed(final int errorCode) {
        if(Globals.DEBUG)
            ToastUtil.showToast(this, getString(R.string.scan_failed) + "：code= " + errorCode);
    }

    @Override
    public void onScanning(BleBaseDevice result, int rssi, byte[] scanRecord) {

    }

    @Override
    public void onScanBegin() {
        IsScanning = true;
    }

    @Override
    public void onScanOver(List<BleBaseDevice> newScannedDeviceList) {
        if(isDestroyed() && isFinishing())    return;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                LoadBleDevices();
                if (mMenuPopupView != null) {
                    mMenuPopupView.loadGroupDevices();
                }
            }
        });
        IsScanning = false;
    }

    /**
     * 加载分组数据
     */
    private void LoadBleDevices() {
        if (mConnetedDevices == null) {
            mConnetedDevices = new ArrayList<>();
        } else {
            mConnetedDevices.clear();
        }

        String groupId = MySpUtils.getString(this, "Bluetooth", "key_bt_group_id", Constants.GROUP_MAIN_ID);
        if (groupId.equals(Constants.GROUP_MAIN_ID)) {     // 如果是默认分组
            mConnetedDevices.addAll(BleManager.getInstance().getNewScannedDevices());
        } else {
            List<String> listGroupIds = MySpUtils.GetBtGroupDevAddressList(this, groupId);
            mConnetedDevices.addAll(BleManager.getInstance().getDevicesByAddress(listGroupIds, true));
        }

        String groupName = MySpUtils.GetGroupNameById(this, groupId);
        mTabTitle.setText(groupName + "(" + mConnetedDevices.size() + ")");
    }
}
