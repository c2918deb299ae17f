package am.doit.dohome.strip.Component;

import am.doit.dohome.strip.Activity.AboutActivity;
import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Activity.GuideActivity;
import am.doit.dohome.strip.Activity.TestActivity;
import am.doit.dohome.strip.Global.Globals;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Service.BLE.BleManager;
import am.doit.dohome.strip.Utils.MyLogUtil;
import am.doit.dohome.strip.Utils.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;

import com.kyleduo.switchbutton.SwitchButton;
import com.lxj.xpopup.core.DrawerPopupView;

import java.util.Random;

/**
 * Drawer menu for the control screen. The context must be a BTControlActivity, or the constructor
 * throws ClassCastException.
 */
public class BtDrawerSetting extends DrawerPopupView implements View.OnClickListener{
    private BTControlActivity mActivity;
    private SwitchButton mActionShake;
    private boolean TimerRunning = false;
    private final Handler handler = new Handler();

    public BtDrawerSetting(Context context) {
        super(context);
        mActivity = (BTControlActivity)context;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        findViewById(R.id.bt_setting_btn).setOnClickListener(this);
        findViewById(R.id.bt_guide_item).setOnClickListener(this);
        findViewById(R.id.bt_about_item).setOnClickListener(this);

        mActionShake = findViewById(R.id.bt_shake_switch);
        mActionShake.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching on sends a random colour every 2 s. Switching off clears the flag
                // and drops the pending tick, so the loop ends at once.
                if (isChecked){
                    ToastUtil.showToast(mActivity,mActivity.getString(R.string.shark_enable));

                    startTimerShake();
                }else{
                    TimerRunning = false;
                    handler.removeCallbacksAndMessages(null);
                }

            }
        });

    }

    /**
     * The flag prevents a second loop while one runs. The no-argument Handler posts on the Looper of
     * the thread that built the drawer. The first action runs at once, then one runs every 2000 ms.
     */
    public void startTimerShake(){
        if (TimerRunning) return;

        TimerRunning = true;

        handler.post(new Runnable(){

            @Override
            public void run() {

                handleShakeAction();

                // Reposts only while the flag is set.
                if (TimerRunning)
                    handler.postDelayed(this, 2000);
            }
        });
    }

    /**
     * 颜色动作，最低延时建议2s、抖动
     */
    private void handleShakeAction(){
        // Each channel and both white values are 0-255 inclusive. smooth is 0 or 1.
        int r1 = new Random().nextInt(256);
        int g1 = new Random().nextInt(256);
        int b1 = new Random().nextInt(256);
        int wm1 = new Random().nextInt(256);
        int wm2 = new Random().nextInt(256);
        int smooth = new Random().nextInt(2);


        String msg = "RGB= " + r1 + "," + g1 + "," + b1 +
                ", WM= " + wm1 + "," + wm2 +
                ", 平滑：" + (smooth==1?"打开":"关闭");

        MyLogUtil.e(MyLogUtil.BT,"=== 操作->摇一摇："+msg);

        // Marks power on before the colour goes to all connected devices.
        mActivity.setPowerOn(true);

        BleManager.getInstance().ColorAdjust(mActivity.getConnetedDevices(), r1, g1,b1, wm1,wm2, smooth);

    }

    @Override
    public void onClick(View v) {
        // Every menu choice stops the shake loop before dismissing the drawer.
        switch (v.getId()){
            case R.id.bt_setting_btn:
                TimerRunning = false;
                dismiss();
                break;
            case R.id.bt_guide_item:
                Intent intent = new Intent(mActivity, GuideActivity.class);
                mActivity.startActivity(intent);
                TimerRunning = false;
                dismiss();
                break;
            case R.id.bt_about_item:
                // With DEBUG set, the About item opens the test screen instead.
                if (Globals.DEBUG){
                    intent = new Intent(mActivity, TestActivity.class);
                    mActivity.startActivity(intent);
                }else{
                    intent = new Intent(mActivity, AboutActivity.class);
                    mActivity.startActivity(intent);
                }
                TimerRunning = false;
                dismiss();
                break;
        }
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
        // Also covers dismissals that don't go through the menu buttons, such as a swipe or
        // outside tap. Switching the switch off stops the loop through its listener.
        TimerRunning = false;
        mActionShake.setChecked(false);
        MyLogUtil.e(MyLogUtil.BT,"=== DrawerMenu:onDismiss()停止 定时器");
    }


    @Override
    protected int getImplLayoutId() {
        return R.layout.bt_drawer_setting;
    }

}
