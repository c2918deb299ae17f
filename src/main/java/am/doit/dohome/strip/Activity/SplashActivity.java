/*
 * Runs the launch screen: it gets Bluetooth, location services and fine-location permission ready,
 * starts a BLE scan and loads local music, then opens BTControlActivity. On the first run the user
 * must agree to a consent dialog before any of this happens; disagreeing restores the first-run
 * flag and exits the process. Two routes leave the screen and share one handler: a 5-second
 * fallback armed by readyForNextActivity, and the EnterMainApp poll, which starts when the scan
 * ends or music finishes loading. The poll's removeCallbacksAndMessages(null) also clears the
 * fallback, so only one of them opens the main screen. Returning from the Bluetooth and GPS system
 * screens re-enters the chain through onActivityResult.
 */
package am.doit.dohome.strip.Activity;

import am.doit.dohome.strip.Base.BaseFragmentActivity;
import am.doit.dohome.strip.Bean.BleBaseDevice;
import am.doit.dohome.strip.Bean.LocalTrack;
import am.doit.dohome.strip.Global.Constants;
import am.doit.dohome.strip.Global.GlobalApplication;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Service.BLE.BleManager;
import am.doit.dohome.strip.Service.Music.MusicMediaManager;
import am.doit.dohome.strip.Utils.MyLogUtil;
import am.doit.dohome.strip.Utils.MySpUtils;
import am.doit.dohome.strip.Utils.MyStatusBarUtil;
import am.doit.dohome.strip.Utils.RxPermissionsUtil;
import am.doit.dohome.strip.Utils.ToastUtil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.tbruyelle.rxpermissions2.Permission;

import java.util.List;

public class SplashActivity extends BaseFragmentActivity implements BleManager.BleScanListener,
        MusicMediaManager.MusicLoadListener {

    /**
     * Set on the main thread once local music has finished loading.
     */
    private boolean IsMusicLoad = false;
    /**
     * True once a scan has ended, through either onScanOver or onScanFailed; the poll waits for
     * this and IsMusicLoad together.
     */
    private boolean IsDevScaned = false;
    /**
     * True only after onScanOver, so the next screen can tell whether the scan succeeded.
     */
    private boolean IsScanOk = false;

    /**
     * Shared by the fallback and the poll; while it is null, readyForNextActivity has not armed
     * the fallback yet.
     */
    private android.os.Handler handler;
    private final String TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the splash starts in a task that already has activities below it, for example on a
        // relaunch while the app runs, it closes at once with no layout and no scan.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.layout_splash);

        MyStatusBarUtil.setLightStatusBar(this, true);
        GlobalApplication.changeAppLanguage();
    }

    @Override
    public void onStart() {
        super.onStart();
        // True on the first run; navigation then waits for the user to agree in the consent
        // dialog, whose handler calls readyForNextActivity itself.
        boolean IsAppFirstRun = ScanBleDevice();
        if(IsAppFirstRun) return;

        readyForNextActivity();
    }

    private void readyForNextActivity(){
        // Armed once: onStart runs again on return from the location settings.
        if (handler != null) return;
        // Music loading starts only here, so on a first run it also waits for consent.
        ScanOrLoadMusic(null);

        // Because of the 5000 ms delay, the main screen opens even if no scan starts (BLE
        // unsupported, GPS left off) or music never loads; the extra then reports whether a scan,
        // successful or not, had ended by that moment.
        handler = new Handler();
        // 延时跳转
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, BTControlActivity.class);
                intent.putExtra("scaned", IsDevScaned);
                startActivity(intent);
                finish();
            }
        }, 5000);
    }

    public void ScanOrLoadMusic(String[] fileNames){
        // 同步队列索引后加载本地音乐
        MusicMediaManager.syncQueueIndex();

        // Passes this activity as the listener; completion arrives in onLoadMusicComplish off the
        // main thread.
        MusicMediaManager.LoadLocalMusic(this, this);
    }

    private boolean postRunning = false;
    /**
     * Polls every 500 ms on the main thread until IsMusicLoad and IsDevScaned are both true.
     * postRunning limits this to one poll. The extra carries the result of the scan that the poll
     * waited for: true after onScanOver, false after onScanFailed.
     */
    private void EnterMainApp() {
        if(postRunning) return;
        postRunning = true;
        // Reuses the handler that readyForNextActivity armed when one exists, so clearing
        // callbacks below also cancels the 5 s fallback.
        if(handler == null){
            handler = new Handler();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(IsMusicLoad && IsDevScaned){
                    // BLE搜索完毕，音乐加载完毕，那么开启下一个Activity
                    handler.removeCallbacksAndMessages(null);
                    // Callbacks were cleared first, including the pending fallback and this poll,
                    // so the main screen is started exactly once.
                    Intent intent = new Intent(SplashActivity.this, BTControlActivity.class);
                    intent.putExtra("scaned", IsScanOk);
                    startActivity(intent);
                    finish();
                }else {
                    // 500ms后再执行
                    handler.postDelayed(this, 500);
                }
            }
        });
    }

    // ----------------------------------------------------------------------------------------------

    private void performRequestPermissions(){
        // The checks run in a fixed order: BLE support, adapter on, GPS on, then permission. Each
        // early return waits on a system screen, and the chain resumes from onActivityResult via
        // ScanBleDevice.
        if (BleManager.getInstance().IsSupportBle(this)) {
            if(!BleManager.getInstance().IsBleEnable()) BleManager.getInstance().EnableBluetooth();
            // Re-checked right after EnableBluetooth; if the adapter is not on yet, the system
            // enable dialog is shown instead.
            if(!BleManager.getInstance().IsBleEnable()){
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, Constants.REQUEST_ENABLE_BT); // 弹出系统提示框，提示开启蓝牙
                return;
            }
            // GPS检测
            if(!BleManager.getInstance().IsGpsOpend()){
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Constants.REQUEST_CODE_OPEN_GPS); // 打开本地GPS设置
                return;
            }
            // 定位权限弹框
            RequestPermissionsToScan();
        }else {
            // 当前手机不支持BLE蓝牙，提示不能使用
            ToastUtil.showToast(this, R.string.BT_Adapter_is_not_turned_ON);
        }
    }

    private boolean ScanBleDevice(){
        // Read before it is cleared, so the return value reflects this launch even though the flag
        // is saved as false right away.
        boolean IsAppFirstRun = MySpUtils.getFirstRun(this);
        Log.e(TAG, "\u662f\u5426\u662fapp\u7b2c\u4e00\u6b21\u8fd0\u884c\uff1f" + IsAppFirstRun );
        if(IsAppFirstRun){
            // Cleared before the dialog shows, so the dialog is skipped next launch unless the
            // disagree button sets the flag back.
            MySpUtils.saveFirstRun(this, false);
            // 首次运行，需要提示用户同意声明，然后再申请权限
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.bt_useage_notice);
            builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Starts the permission chain and then arms the fallback and the music load,
                    // the steps that onStart skipped on a first run.
                    performRequestPermissions();
                    readyForNextActivity();
                }
            });
            builder.setNeutralButton(R.string.disagree, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // 退出APP应用
                    MySpUtils.saveFirstRun(SplashActivity.this, true);
                    System.exit(0);
                }
            });
            // Back presses and outside taps cannot dismiss the dialog; the user must choose one of
            // the two buttons.
            builder.setCancelable(false);
            builder.create().show();
        }else {
            performRequestPermissions();
        }
        return IsAppFirstRun;
    }

    // 请求用户授予位置权限，扫描设备
    private void RequestPermissionsToScan(){
        // Asks only for fine location; the scan starts only when that permission is granted.
        RxPermissionsUtil.requestPermissions(this, new String[]{ // 精确位置
                        Manifest.permission.ACCESS_FINE_LOCATION },
                new RxPermissionsUtil.OnRequestPermissionListener() {
                    @Override
                    public void onPermissionsAgree(Permission permission) {
                        if(permission.name.equals(Manifest.permission.ACCESS_FINE_LOCATION)){
                            // 位置权限通过后开启BLE扫描
                            BleManager.getInstance().StartScanTask(SplashActivity.this, true);
                        }
                    }

                    @Override
                    public void onShouldShowRequestPermissionRationale() {
                        MyLogUtil.e(MyLogUtil.BT, "=== \u7531\u4e8e\u672c\u6b21\u62d2\u7edd \u5f00\u542f\u5b9a\u4f4d\u6743\u9650\uff0c\u76f4\u63a5\u9000\u51fa");
                        // A denial that can still be asked again closes the splash.
                        SplashActivity.this.finish();
                    }

                    @Override
                    public void onPermissionsFailCloseAsk() {
                        MyLogUtil.e(MyLogUtil.Music, "=== \u62d2\u7edd\u6743\u9650\uff08\u4e0d\u518d\u8be2\u95ee\uff09\uff0c\u5f39\u63d0\u793a\u6846 \u63d0\u793a");
                        // 拒绝权限（不再询问），弹出设置权限提示框
                        RxPermissionsUtil.ShowSetPermissionPopupView(SplashActivity.this, getString(R.string.permission_position), false);
                    }
                });
    }

    //----------------------- 获取权限弹框分割线 -----------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Refusing Bluetooth closes the splash. Accepting re-runs ScanBleDevice, which, with the
        // first-run flag already cleared, goes straight to performRequestPermissions and on to the
        // GPS check.
        if (requestCode == Constants.REQUEST_ENABLE_BT) {
            if(resultCode == Activity.RESULT_CANCELED){
                MyLogUtil.e(MyLogUtil.BT, "\u3010\u6743\u9650\u3011---------- \u62d2\u7edd\u6253\u5f00\u84dd\u7259 ---------- ");
                finish(); // 拒绝打开蓝牙，直接退出
            }else if(resultCode == Activity.RESULT_OK){
                MyLogUtil.e(MyLogUtil.BT, "\u3010\u6743\u9650\u3011---------- \u5141\u8bb8\u6253\u5f00\u84dd\u7259 ---------- ");
                ScanBleDevice();
            }
        }
        // If the user comes back from the location settings with GPS still off, nothing happens
        // here: no scan starts, and only the 5 s fallback leaves the screen.
        if((requestCode == Constants.REQUEST_CODE_OPEN_GPS) && BleManager.getInstance().IsGpsOpend()) {
            ScanBleDevice();
        }
    }

    // ----------------------------------------------------------------------------------------------

    /**
     * BleManager扫描回调接口
     */
    @Override
    public void onScanFailed(int errorCode) {

        ToastUtil.showToast(this, getString(R.string.scan_failed) + "\uff1acode= " + errorCode);
        // Marks the scan as ended but leaves IsScanOk false, then stops scanning before the poll
        // starts.
        IsDevScaned = true;
        BleManager.getInstance().StopScanTask(this);
        EnterMainApp();
    }

    @Override
    public void onScanOver(List<BleBaseDevice> targets) {

        // The found devices are not kept here; only the flags change before scanning stops and the
        // poll starts.
        IsDevScaned = true;
        IsScanOk = true;
        BleManager.getInstance().StopScanTask(this);
        EnterMainApp();
    }

    /**
     * MusicMediaManager的本地音乐回调接口
     */
    @Override
    public void onLoadMusicComplish(List<LocalTrack> fileList) {
        // Called on the loader thread; the poll's Handler needs the main thread's looper.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IsMusicLoad = true;
                EnterMainApp();
            }
        });
        // Runs right away on the loader thread, possibly before the posted runnable sets
        // IsMusicLoad.
        MyLogUtil.e(MyLogUtil.BT, "-----------------------\u3010\u52a0\u8f7d\u97f3\u4e50\u5b8c\u6210\u3011-----------------------");
    }

    /**
     * Adapter state changes, scan start and individual scan results are ignored; the splash only
     * needs to know when the scan ends.
     */
    @Override
    public void onBluetoothStatusChanged(boolean IsOpened) { }

    @Override
    public void onScanBegin() {
    }

    @Override
    public void onScanning(BleBaseDevice result, int rssi, byte[] scanRecord) {
    }

    // ================================== 生命周期函数 ==================================

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity as the listener that LoadLocalMusic registered, and drops the
        // pending fallback, so a splash that left (e.g. location refused) opens no main screen.
        MusicMediaManager.RemoveMusicLoadListener(this);
        if (handler != null) handler.removeCallbacksAndMessages(null);
        MyLogUtil.e(MyLogUtil.BT, "=== SplashActivity: onDestroy()");
    }
}
