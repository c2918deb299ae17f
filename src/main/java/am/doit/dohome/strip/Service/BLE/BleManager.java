/*
 * Keeps one shared manager over the Ble library that scans for BLE devices, connects to them and
 * sends them hex command frames. A periodic BleScanTask on its own HandlerThread starts the scans.
 * scanCallback collects each scan's devices and connects new or dropped addresses through
 * mConnectCallback, which tracks states in mConnectStateMap and stores devices that expose the
 * SERVER service in mConnectedDeviceMap. RefreshDevices merges both into mScannedDevices, which
 * lookups and scan listeners read. Command methods wrap a payload with a rolling event ID and
 * write it to each listed device the library reports as connected, while a one-second heartbeat
 * read disconnects devices that stay silent for over 3 s.
 */
package am.doit.dohome.strip.Service.BLE;

import am.doit.dohome.strip.Bean.BleBaseDevice;
import am.doit.dohome.strip.Bean.BleDevInfo;
import am.doit.dohome.strip.Bean.BleGroup;
import am.doit.dohome.strip.Global.Globals;
import am.doit.dohome.strip.MyView.MyInputCenterPopupView;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Utils.Conversion;
import am.doit.dohome.strip.Utils.MyLogUtil;
import am.doit.dohome.strip.Utils.ToastUtil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleStatusCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteDescCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.BleFactory;
import cn.com.heaton.blelibrary.ble.model.ScanRecord;
import cn.com.heaton.blelibrary.ble.utils.ByteUtils;
import cn.com.heaton.blelibrary.ble.utils.Utils;
import cn.com.heaton.blelibrary.ble.utils.UuidUtils;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

//BT单例管理类
public class BleManager<T extends BleDevice> {
    //-------------------------------------------
    private int            EventId = 0;        //蓝牙设备指令事件 RequestId（或叫事件ID或包ID或消息ID）
    /**
     * Created lazily by StartScanTask on a new HandlerThread and cleared by Release; BleScanTask
     * posts itself to it.
     */
    private Handler        mHandler;           //蓝牙线程的Message管理器

    /**
     * Set only by the init callback built in initBle; BleCheck throws while it is false.
     */
    private boolean IsBleInit = false;      //蓝牙是否完成初始化了
    /**
     * Stored by initBle; the debug toasts in the connection callbacks and IsGpsOpend read it, so
     * initBle must run before they do.
     */
    private Context mContext;

    /**
     * Single slot: setBleCallBack replaces it. writeChar, writeDes, notifyByUuid and both
     * readByUuid methods pass their results to it only when it is non-null.
     */
    private BleCallback    mCallBack   = null;//命令发送的回调， Set/Get

    //服务与特征值UUID
    public static final UUID SERVER = UUID.fromString(UuidUtils.uuid16To128("ff10"));
    /**
     * The write and notify characteristics are looked up inside the SERVER service, both in
     * initBle's options and in onServicesDiscovered.
     */
    public static final UUID CHARACTERISTIC_NOTIFY = UUID.fromString(UuidUtils.uuid16To128("ff11"));
    /**
     * Besides command writes, the heartbeat in readByUuid(BleBaseDevice) reads this same
     * characteristic.
     */
    public static final UUID CHARACTERISTIC_WRITE = UUID.fromString(UuidUtils.uuid16To128("ff12"));

    /**
     * 连接设备回调
     * 使用者可以设置自己的监听 {@link #mConnectListener }
     */
    private BleConnectCallback<BleBaseDevice> mConnectCallback = new BleConnectCallback<BleBaseDevice>() {
        // State codes written to mConnectStateMap and passed to the listener: 1 connected, -1
        // connecting, 0 disconnected.
        @Override
        public void onConnectionChanged(BleBaseDevice device) {

            // The branches follow the device's own flags. A device that is none of connected,
            // connecting or disconnected changes nothing here.
            if(device.isConnected()){
                MyLogUtil.e(MyLogUtil.BTK, "=== 连接状态-->【已连接】， Address：" + device.getBleAddress());

                // Notifications are enabled before services are known. onReady asks for them again
                // with the same forwarding to mConnectListener.
                setNotify(device, true);
                // Reset here because CheckHeartBeet disconnects after 3 s without an update, so
                // the new link gets a full window before its first heartbeat read lands.
                device.setHeartBeatUpdateTime(System.currentTimeMillis());

                // State 1 stops onLeScan from connecting this address again and counts as finished
                // in TestConnectTaskIsOver.
                mConnectStateMap.put(device.getBleAddress(), 1);
                // The result arrives in onServicesDiscovered, which is where the device joins
                // mConnectedDeviceMap; without a gatt no discovery is requested here.
                if(device.getGatt()!=null)
                    device.getGatt().discoverServices();

                if (mConnectListener != null)
                    mConnectListener.onStateChanged(device, 1);

            }else if(device.isConnecting()){
                MyLogUtil.e(MyLogUtil.BTK, "=== 连接状态-->连接中， Address：" + device.getBleAddress());

                // -1 keeps onLeScan from starting a second connect while this one is pending. It
                // also makes TestConnectTaskIsOver report unfinished, which lets the scan task
                // hold back its next scan.
                mConnectStateMap.put(device.getBleAddress(), -1);
                if (mConnectListener != null)
                    mConnectListener.onStateChanged(device, -1);

            }else if(device.isDisconnected()){
                // The device keeps its mConnectedDeviceMap entry. Unless the user disconnected it,
                // its state goes to 0, so the next scan that finds it calls Connect again.
                if(!mUserDisconnected.remove(device.getBleAddress()))
                    mConnectStateMap.put(device.getBleAddress(), 0);
                // A fresh heartbeat time keeps CheckHeartBeet from calling disconnect on this
                // device again during the next 3 s.
                device.setHeartBeatUpdateTime(System.currentTimeMillis());
                MyLogUtil.e(MyLogUtil.BTK, "=== 连接状态-->【已断开】， Address：" + device.getBleAddress());

                // The listener hears of the drop before the gatt is closed and before the device
                // lists are rebuilt.
                if (mConnectListener != null)
                    mConnectListener.onStateChanged(device, 0);

                // Closed so that a later Connect starts from a new gatt. Connect also closes any
                // leftover one itself.
                if(device.getGatt()!=null)
                    device.getGatt().close();

                // Rebuilding mScannedDevices lets list readers see the changed state. It runs only
                // for devices that completed service discovery.
                if(mConnectedDeviceMap.containsKey(device.getBleAddress())){
                    RefreshDevices(false);
                }

                // Debug-only toast; mContext must already be set by initBle.
                if(Globals.DEBUG)
                    ToastUtil.showToast(mContext, device.getBleAddress() +" \n" + mContext.getString(R.string.disconnected));
            }
        }
        /**
         * 连接异常
         * @param device    异常设备
         * @param errorCode 异常code
         **/
        @Override
        public void onConnectException(BleBaseDevice device, int errorCode) {
            // Exception, timeout and cancel are handled alike: the listener is told, the gatt is
            // closed, the library disconnects, then the base class runs. None of them writes
            // mConnectStateMap, which changes only in onConnectionChanged.
            if (mConnectListener != null)
                mConnectListener.onConnectException(device, errorCode);

            if(device.getGatt()!=null)
                device.getGatt().close();
            // mBle.disconnect is called directly, unlike disConnect, so the address is not added
            // to mUserDisconnected.
            mBle.disconnect(device);
            MyLogUtil.e(MyLogUtil.BTS, "===【连接异常】  Code= " + errorCode + "， Address：" + device.getBleAddress());
            super.onConnectException(device, errorCode);
        }
        /**
         * 连接超时
         * @param device
         **/
        @Override
        public void onConnectTimeOut(BleBaseDevice device) {
            // The 10 s limit comes from setConnectTimeout in initBle.
            if (mConnectListener != null)
                mConnectListener.onConnectTimeOut(device);

            if(device.getGatt()!=null)
                device.getGatt().close();
            mBle.disconnect(device);
            MyLogUtil.e(MyLogUtil.BTS, "===【连接超时】， Address：" + device.getBleAddress());
            super.onConnectTimeOut(device);
        }

        /**
         * 取消连接
         * @param device
         **/
        @Override
        public void onConnectCancel(BleBaseDevice device) {
            // Same close-then-disconnect order as the exception and timeout callbacks.
            if (mConnectListener != null)
                mConnectListener.onConnectCancel(device);

            if(device.getGatt()!=null)
                device.getGatt().close();
            mBle.disconnect(device);
            MyLogUtil.e(MyLogUtil.BTS, "===【连接取消】， Address：" + device.getBleAddress());
            super.onConnectCancel(device);
        }

        /**
         *发现了设备的服务
         * @param device
         * @param gatt
         **/

        @Override
        public void onServicesDiscovered(BleBaseDevice device, BluetoothGatt gatt) {
            // The base class runs first and the listener is told next. On a first connect the
            // device is not yet in mConnectedDeviceMap at that moment.
            super.onServicesDiscovered(device, gatt);

            if (mConnectListener != null)
                mConnectListener.onServicesDiscovered(device, gatt);

            // Three cases: an address already stored, a device from the current scan, or neither,
            // for example a device seen only in an earlier scan, since onStart clears
            // mScannedDevicesNew. The stored-address branch sets no gatt, service or
            // characteristics again, so the stored device keeps the values from its first
            // discovery.
            if (mConnectedDeviceMap.containsKey(device.getBleAddress())) {//已连接过
                MyLogUtil.e(MyLogUtil.BT, "服务已经发现 --->已连接设备，Address=" + device.getBleAddress());


            }else if (mScannedDevicesNew.contains(device)) {//新扫描到的设备（第一次发现的设备）
                MyLogUtil.e(MyLogUtil.BT, "服务已经发现 --->新扫描设备，Address=" + device.getBleAddress());

                // A device without the SERVER service is not stored here. It then gets no
                // heartbeat, and Write returns false for it because its characteristic and service
                // stay null.
                List<BluetoothGattService> servers = gatt.getServices();
                if (servers == null || servers.size() == 0)
                    return;
                int count = servers.size();
                for (int i = 0; i < count; i++) {
                    BluetoothGattService gattService = servers.get(i);
                    // Only the first service matching SERVER is used; the loop breaks after
                    // storing it.
                    if (SERVER.equals(gattService.getUuid())) {//键值里有这个服务

                        device.setGatt(gatt);
                        device.setGattService(gattService);

                        // getCharacteristic gives null when the service lacks that UUID, and Write
                        // then returns false for this device.
                        device.setWriteCharacteristic(gattService.getCharacteristic(CHARACTERISTIC_WRITE));

                        device.setNotifyCharacteristic(gattService.getCharacteristic(CHARACTERISTIC_NOTIFY));

                        device.setHeartBeatUpdateTime(System.currentTimeMillis());//设置心跳时间

                        MyLogUtil.e(MyLogUtil.Heart,"=== 心跳设置= " +  device.getHeartBeatStr() + ", address= " + device.getBleAddress() );

                        MyLogUtil.e(MyLogUtil.BT, "=== ===============================【读特征值已发现】 DevName=" + device.getDeviceName());
                        // From here RefreshDevices lists the device first, and SendHeartBeet reads
                        // it every second once the heartbeat is running.
                        mConnectedDeviceMap.put(device.getBleAddress(), device);


                        // Rebuilds mScannedDevices at once, so the device appears as connected
                        // without waiting for the scan to end.
                        RefreshDevices(false);
                        if(Globals.DEBUG)
                            ToastUtil.showToast(mContext, device.getBleAddress() +" \n" + mContext.getString(R.string.connected));
                        break;
                    }
                }

            }else {//已连接，突然连接中断。（比如加入列表后，被销毁了）
                // Same setup as the branch above; only the log and toast wording differ.
                MyLogUtil.e(MyLogUtil.BT, "服务已经发现 --->设备已重连上，Address=" + device.getBleAddress());

                List<BluetoothGattService> servers = gatt.getServices();
                if (servers == null || servers.size() == 0)
                    return;
                int count = servers.size();
                for (int i = 0; i < count; i++) {
                    BluetoothGattService gattService = servers.get(i);
                    if (SERVER.equals(gattService.getUuid())) {//键值里有这个服务

                        device.setGatt(gatt);
                        device.setGattService(gattService);

                        device.setWriteCharacteristic(gattService.getCharacteristic(CHARACTERISTIC_WRITE));

                        device.setNotifyCharacteristic(gattService.getCharacteristic(CHARACTERISTIC_NOTIFY));

                        device.setHeartBeatUpdateTime(System.currentTimeMillis());//设置心跳时间

                        MyLogUtil.e(MyLogUtil.Heart,"=== 心跳设置= " +  device.getHeartBeatStr() + ", address= " + device.getBleAddress() );


                        MyLogUtil.e(MyLogUtil.BT, "=== ===============================【读特征值已发现】 DevName=" + device.getDeviceName());
                        mConnectedDeviceMap.put(device.getBleAddress(), device);

                        RefreshDevices(false);
                        if(Globals.DEBUG)
                            ToastUtil.showToast(mContext, device.getBleAddress() +" "+ mContext.getString(R.string.connected));
                        break;
                    }
                }
            }
        }

        /**
         * 该方法需设备连接后调用
         *启用通知(设置成可接收数据状态)
         * @param device
         **/
        @Override
        public void onReady(BleBaseDevice device) {
            // Registers the same forwarding as setNotify: each notification's bytes go to
            // mConnectListener as a hex string together with the characteristic.
            super.onReady(device);
            mBle.enableNotify(device, true, new BleNotifyCallback<BleBaseDevice>() {
                @Override
                public void onChanged(BleBaseDevice device, BluetoothGattCharacteristic characteristic) {
                    String str = ByteUtils.toHexString(characteristic.getValue());

                    if(mConnectListener!=null)
                        mConnectListener.onNotifyChanged(device, characteristic, str);

                }

                @Override
                public void onNotifySuccess(BleBaseDevice device) {
                    super.onNotifySuccess(device);
                    if(mConnectListener!=null)
                        mConnectListener.onNotifySuccess(device);

                }
            });
        }
    };


    //-------------------------------------------------------------------------
    // 开灯
    public static final String CMD_TURN_ON = "01010000000000";
    // 关灯
    public static final String CMD_TURN_OFF = "01000000000000";

    //指令起始标志
    public static final String CMD_FLAG = "AA"; //发送指令时在第一字节前添加标志位
    //保留位
    public static final String CMD_FIXED_RESERVE = "0055AA";
    /**
     * CMD_FLAG and CMD_FIXED_RESERVE hold the text that buildBleCmd writes as literals before and
     * after a payload. CMD_FIXED is the shorter tail that buildBleCmd2 uses. Each payload constant
     * is 14 hex digits (7 bytes) whose first byte is the command code, except the timer templates,
     * which are 16 digits and take the shorter tail.
     */
    public static final String CMD_FIXED = "55AA"; //固定保留位

    //亮度调节
    public static final String CMD_BRIGHT_FORMAT = "02%s0000000000";

    //颜色调节
    public static final String CMD_CORLOR_FORMAT = "03%1$s%2$s%3$s%4$s%5$s%6$s";

    //外麦入口音乐调节
    public static final String CMD_EXT_MIC_MODE  = "04%1$s%2$s00000000";

    //线序调节
    public static final String CMD_LINE_SEQUENCE = "06%s0000000000";

    //模式调节
    public static final String CMD_MODE = "07%1$s%2$s00000000";

    public static final int MAX_INDEX = 6;
    //对时：时间戳（秒，小端）[0 - 3]
    public static final String CMD_SET_TIME = "08%1$s%2$s%3$s%4$s0000";
    /**
     * Fixed command 09 with six zero bytes. UpLoadTime sends code 08 with the clock value instead.
     */
    public static final String CMD_SYNC_TIME = "09000000000000";


    /**
     * These carry no arguments: SyncDelayer sends 0A, and SyncTimerOn sends 0B for true and 0C for
     * false.
     */
    public static final String CMD_SYNC_DELAYER = "0A000000000000";
    public static final String CMD_SYNC_TIMER_OFF = "0C000000000000";
    public static final String CMD_SYNC_TIMER_ON  = "0B000000000000";

    //   [0]启用状态, [1]定时索引，[2]循环状态, [3]小时， [4]分钟，[5]星期
    public static final String FORMAT_TIMER_STR = "%1$s%2$s%3$s%4$s%5$s%6$s";
    /**
     * Timer payload: code 06, then 01 or 00 from the template, then six formatted bytes, 16 digits
     * in all, which is why these go through buildBleCmd2.
     */
    public static final String CMD_TIMER_ON  = "0601%1$s%2$s%3$s%4$s%5$s%6$s";
    public static final String CMD_TIMER_OFF = "0600%1$s%2$s%3$s%4$s%5$s%6$s";
    //倒计时开关 [1]:启用状态，[2-3]: 分钟数（小端）
    public static final String FORMAT_DELAYER_MIN = "%1$s%2$s%3$s";
    /**
     * Delay payload: code 05, then 01 or 00, then an enable byte, the minute count as two bytes
     * with the low byte first, and two zero bytes. DelayerOnOFF fills it.
     */
    public static final String CMD_DELAYER_ON  = "0501%1$s%2$s%3$s0000";
    public static final String CMD_DELAYER_OFF = "0500%1$s%2$s%3$s0000";




    /**
     * Lazy singleton with double-checked locking. The constructor is public, so an object made
     * with new BleManager() has its own maps and listeners, apart from this one.
     */
    public static BleManager getInstance() {
        if (mBleManager == null) {
            synchronized (BleManager.class) {
                if (mBleManager == null) {
                    mBleManager = new BleManager();
                }
            }
        }
        return mBleManager;
    }

    private static BleManager mBleManager;

    private Ble<BleBaseDevice> mBle;


    /**
     * Takes the library's shared Ble instance. initBle must still be called to configure and
     * initialise it before scanning or sending.
     */
    public BleManager(){

        mBle = Ble.getInstance();
        // Bluetooth on/off changes go only to the single mScanListener set by setListener, not to
        // the soft-referenced scan listeners.
        mBle.setBleStatusCallback(new BleStatusCallback() {
            @Override
            public void onBluetoothStatusChanged(boolean enable) {
                MyLogUtil.e(MyLogUtil.BT, "=== 蓝牙打开状态变化: " + enable);
                if(mScanListener!=null)
                    mScanListener.onBluetoothStatusChanged(enable);

            }
        });
    }

    /**
     * Exposes the shared library instance, so callers can scan or write without this manager's
     * bookkeeping.
     */
    public Ble<BleBaseDevice> getBle() {
        return mBle;
    }

    /**
     * Throws unless initBle has stored a context.
     */
    private void CheckContent() {
        if (mContext == null) {
            throw new RuntimeException("mContext is null, Please Call BleManager.getInstance().init() first! ");
        }
    }

    /**
     * Throws until the library's init callback has reported success.
     */
    private void BleCheck() {
        if (!IsBleInit) {
            throw new RuntimeException(" Please Call BleManager.getInstance().initBle() first! ");
        }
    }


    //格式化指令（AA+包ID[2]+十六进制有效负载+结尾指令）
    public String buildBleCmd(String CmdContent){
        // The frame is AA, the event ID as two hex digits, the payload, then 0055AA. The ID is
        // checked before use, so it runs from 0 to 254 and 0xFF is never sent: after 254 the
        // counter holds 255, and the next call resets it to 0. For example, ID 5 with CMD_TURN_ON
        // gives AA 05 01 01 00 00 00 00 00 00 55 AA, that is 2+2+14+6 = 24 digits, or 12 bytes.
        if(EventId >= 0XFF){
            EventId = 0;
        }

        // The ID used is the value before the increment, so the log line matches the frame sent.
        String cmd = "AA" + Conversion.intToHexStr(EventId, 2) + CmdContent + "0055AA";
        MyLogUtil.e(MyLogUtil.BT, "=== EventId= " + EventId + ", Cmd= " + CmdContent);
        EventId++;
        return cmd;
    }

    /**
     * Same frame, but the counter is first set from the caller, and 255 or more becomes 0.
     * Afterwards the counter continues from the used ID plus one, so later buildBleCmd calls
     * follow on from it.
     */
    public String buildBleCmd(String CmdContent, int EventId){
        this.EventId = EventId;
        if(EventId >= 0XFF){
            this.EventId = 0;
        }
        String cmd = "AA" + Conversion.intToHexStr(this.EventId, 2) + CmdContent + "0055AA";
        MyLogUtil.e(MyLogUtil.BT, "=== EventId= " + this.EventId + ", Cmd= " + CmdContent);
        this.EventId++;
        return cmd;
    }

    /**
     * The shorter tail 55AA suits the 16-digit timer payloads and keeps the frame at 2+2+16+4 = 24
     * digits. It shares the same event counter as buildBleCmd.
     */
    public String buildBleCmd2(String CmdContent){

        if(EventId >= 0XFF){
            EventId = 0;
        }

        String cmd = "AA" + Conversion.intToHexStr(EventId, 2) + CmdContent + "55AA";
        MyLogUtil.e(MyLogUtil.BT, "=== EventId= " + EventId + ", Cmd= " + CmdContent);
        EventId++;
        return cmd;
    }

    /**
     * 初始化Ble
     */
    public void initBle(Context context) {
        // The context is kept before the library init, because CheckContent, the toasts and
        // IsGpsOpend read it.
        mContext = context;
        ScanFilter filter = null;
        // ScanFilter exists only from Lollipop on; below it the filter stays null and is passed as
        // null to setScanFilter.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            //按设备名过滤扫描结果
            filter = new ScanFilter.Builder().setDeviceName("VC-BLELIGHT").build();
        }


        // The init result comes back through this callback, and IsBleInit reflects the latest
        // outcome.
        Ble.InitCallback initCallback = new Ble.InitCallback() {
            @Override
            public void success() {
                IsBleInit = true;
                MyLogUtil.e(MyLogUtil.BT, "=== initBle() 初始化成功 ===" );
            }
            @Override
            public void failed(int failedCode) {
                IsBleInit = false;
                MyLogUtil.e(MyLogUtil.BT, "=== initBle() 初始化失败: " + failedCode );
            }

        };
        // The factory makes the library create BleBaseDevice objects, which lets the callbacks
        // here be typed on BleBaseDevice and carry heartbeat and gatt fields.
        BleFactory<BleBaseDevice> bleBaseFactory = new BleFactory<BleBaseDevice>() {
            @Override
            public BleBaseDevice create(String address, String name) {

                return new BleBaseDevice(address,name);
            }
        };

        // Options: auto-connect on, repeats not filtered so onLeScan sees every advertisement, a
        // 10 s connect timeout, at most 7 connections, 2 s per scan, and the same service and
        // characteristic UUIDs as the constants above.
        Ble.options().setLogTAG(MyLogUtil.BT)//设置全局蓝牙操作日志TAG  BleLog
                     .setLogBleEnable(true)//设置是否输出打印蓝牙日志
                     .setThrowBleException(true)//设置是否抛出蓝牙异常
                     .setAutoConnect(true)//设置是否自动连接
                     .setIgnoreRepeat(false)//设置是否过滤扫描到的设备(已扫描到的不会再次扫描)
                     .setConnectTimeout(10 * 1000)//设置连接超时时长
                     .setMaxConnectNum(7)//支持最大连接设备数量
                     .setScanPeriod(2 * 1000)//设置扫描时长
                     .setScanFilter(filter)

                     .setUuidService(SERVER)
                     .setUuidWriteCha(CHARACTERISTIC_WRITE)//设置写特征的UUID
                     .setUuidNotifyCha(CHARACTERISTIC_NOTIFY)//设置通知特征的UUID
                     .setFactory(bleBaseFactory)
                     .create(context, initCallback);

    }

    //--------------------------------------------

    private Map<String, Boolean> mNotifyMap = new HashMap<>();
    /**
     * Written only by onConnectionChanged. onLeScan reads it to decide whether to connect, and
     * TestConnectTaskIsOver reads it too. Entries are never removed, so an address keeps its last
     * state across scans.
     */
    private Map<String, Integer> mConnectStateMap = new HashMap<>();//连接状态列表：地址，状态（-1-连接中，0-没连接，1－已连接）
    /** Addresses the user disconnected: their state stays, so no scan connects them again. */
    private Set<String> mUserDisconnected = new HashSet<>();

    /**
     * Keyed by address and filled only in onServicesDiscovered once the SERVER service is found.
     * Entries are only added, so a device that disconnects stays here, is still read by the
     * heartbeat and is still listed first by RefreshDevices.
     */
    private Map<String, BleBaseDevice> mConnectedDeviceMap = new HashMap<>();//连接设备列表

    /**
     * Devices seen during the current scan, one per address; onStart clears it when each scan
     * begins.
     */
    public List<BleBaseDevice> mScannedDevicesNew = new ArrayList<>();//新扫描设备的列表
    /**
     * Merged view rebuilt by RefreshDevices. getDeviceByAddress, getDevicesByAddress, the info
     * getters and the scan-over dispatch all read this list.
     */
    public List<BleBaseDevice> mScannedDevices = new ArrayList<>();

    /**
     * This method and AddNotifyState both clear the map first, so after either call it holds
     * exactly the given devices' addresses, all with the one state.
     */
    private void SetNotifyState(List<BleBaseDevice> SendDevices, boolean state) {
        mNotifyMap.clear();
        AddNotifyState(SendDevices, state);
    }

    /**
     * 增加 Device Notify 标志
     * @param state 设定状态
     */
    private void AddNotifyState(List<BleBaseDevice> SendDevices, boolean state) {
        mNotifyMap.clear();
        for (int i = 0, count = SendDevices.size(); i < count; i++) {
            BleBaseDevice device = SendDevices.get(i);
            // Null devices and devices with a null or empty address get no entry.
            if (device == null)
                continue;
            String addr =  device.getBleAddress();
            if (addr == null || "".equals(addr))
                continue;
            mNotifyMap.put(addr, state);
        }
    }

    /**
     * 发送指令到 Group
     * @param SendDevices 发到的设备组
     * @param cmd      指令
     * @return 成功数量
     */
    private int WriteToGroup(List<BleBaseDevice> SendDevices, byte[] cmd){
        // Returns how many writes the library accepted, not how many devices acknowledged them.
        // Results arrive later through mCallBack.
        int count = 0;

        // The library's own connected list is the gate: a device passed in but missing from it is
        // skipped, even if this manager still has it in mConnectedDeviceMap.
        List<BleDevice> gattlist = Ble.getInstance().getConnectedDevices();
        MyLogUtil.e(MyLogUtil.BT, "Test === 0, Size1= " + gattlist.size() + ", Size2= " + mConnectedDeviceMap.size());

        // With no connected devices at all, nothing is written and 0 is returned.
        if (gattlist.isEmpty())
            return 0;
        for (int i = 0, total = SendDevices.size(); i < total; i++) {
            BleBaseDevice device = SendDevices.get(i);
            if (device == null) continue;
            if (!gattlist.contains(device)) continue;

            MyLogUtil.e(MyLogUtil.BT, "Test === 1, Find ConnectedDevice");

            // Each device writes through the service and characteristics stored on it in
            // onServicesDiscovered. A device without them makes Write return false and is not
            // counted.
            if(Write(device, device.getGattService(), device.getWriteCharacteristic(), device.getWriteDescriptor(), cmd))
                count++;
        }
        return count;
    }

    //--------------------------------------------
    //开灯 用十六进制的包格式输入指令CMD_TURN_ON
    public boolean TurnOnOFF(List<BleBaseDevice> sendDevices, boolean IsOn){
        // A null or empty list returns false before any frame is built, so no event ID is used.
        // Otherwise one ID serves the whole group, even when no device accepts the write. The
        // group send methods below follow the same pattern.
        if(sendDevices==null || sendDevices.size()==0)
            return false;
        boolean Result = false;
        byte[] cmd = ByteUtils.hexStr2Bytes(IsOn ? buildBleCmd(CMD_TURN_ON) : buildBleCmd(CMD_TURN_OFF));
        int count = WriteToGroup(sendDevices, cmd);

        MyLogUtil.e(MyLogUtil.BT, "=== 群发--> 开关灯： Size= " + count);
        // true means at least one device accepted the write.
        if(count != 0)
            Result = true;
        return Result;
    }

    //倒计时开关
    public boolean DelayerOnOFF(List<BleBaseDevice> sendDevices, boolean IsOn, boolean Enable, int minutes){
        // IsOn picks the 0501 or 0500 template and Enable fills the next byte. The minutes go out
        // as two bytes, low first: 90 minutes is 005A, so strMinu is 5A and strHour is 00, giving
        // the payload 0501015A000000 when both flags are true.
        if(sendDevices==null || sendDevices.size()==0)
            return false;
        boolean Result = false;
        String strEnable = Conversion.intToHexStr(Enable ?  1 : 0, 2);
        String str = Conversion.intToHexStr(minutes, 4);
        // strMinu holds the low byte and strHour the high byte of the minute count, which is the
        // low-first order the template takes.
        String strMinu =  str.substring(2, 4);
        String strHour =  str.substring(0, 2);


        byte[] cmd = ByteUtils.hexStr2Bytes(buildBleCmd(String.format(IsOn ? CMD_DELAYER_ON : CMD_DELAYER_OFF, strEnable, strMinu, strHour )));
        int count = WriteToGroup(sendDevices, cmd);

        MyLogUtil.e(MyLogUtil.BT, "=== 群发--> 倒计时开关： Size= " + count);
        if(count != 0)
            Result = true;
        return Result;
    }

    //定时开关
    public boolean TimerOnOFF(List<BleBaseDevice> sendDevices, boolean IsOn, boolean Enable, int timerId, int hour, int min, int weekstate){
        // LoopState is derived: 1 when weekstate is non-zero, otherwise 0.
        if(sendDevices==null || sendDevices.size()==0)
            return false;
        boolean Result = false;
        int LoopState = 0;
        if(weekstate != 0)
            LoopState = 1;

        //Enable, timerId, LoopState hour min weekstate
        String strEnable = Conversion.intToHexStr(Enable ? 1 : 0, 2);
        String strId = Conversion.intToHexStr(timerId, 2);
        String strLoopState = Conversion.intToHexStr(LoopState, 2);

        String strHour =  Conversion.intToHexStr(hour, 2);
        String strMinu =  Conversion.intToHexStr(min, 2);
        String strWeekstate =  Conversion.intToHexStr(weekstate, 2);
        // Example: IsOn and Enable true, timerId 2, hour 7, min 30 and weekstate 0 give 0601 01 02
        // 00 07 1E 00, which is 16 digits.
        String str = String.format(IsOn ? CMD_TIMER_ON : CMD_TIMER_OFF, strEnable, strId, strLoopState, strHour, strMinu, strWeekstate );
        byte[] cmd = ByteUtils.hexStr2Bytes(buildBleCmd2(str));

        int count = WriteToGroup(sendDevices, cmd);

        MyLogUtil.e(MyLogUtil.BT, "=== 群发--> 定时开关： Size= " + count);
        if(count != 0)
            Result = true;
        return Result;
    }

    /**
     * Sends the clock first, then the timer 500 ms later on a Handler of the calling thread, which
     * therefore needs a Looper. Unlike TimerOnOFF, IsTimerEnable picks the 0601 or 0600 template,
     * IsTurnOn fills the following byte, and IsLoop is passed in rather than derived from
     * weekstate. The timer frame is sent whatever UpLoadTime returned.
     */
    public void UpLoadTimerOnOFF(List<BleBaseDevice> deviceArray, final boolean IsTimerEnable, final boolean IsTurnOn, final int timerIndex, final boolean IsLoop, final int hour, final int min, final int weekstate){
        //先上传对时
        if(deviceArray==null || deviceArray.size()==0)
            return;
        // Goes through getInstance rather than this, so it acts on the singleton.
        getInstance().UpLoadTime(deviceArray);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //上传定时器
                String strEnable = Conversion.intToHexStr(IsTurnOn ? 1 : 0, 2);
                String strId = Conversion.intToHexStr(timerIndex, 2);
                String strLoopState = Conversion.intToHexStr(IsLoop ? 1 : 0, 2);

                String strHour =  Conversion.intToHexStr(hour, 2);
                String strMinu =  Conversion.intToHexStr(min, 2);
                String strWeekstate =  Conversion.intToHexStr(weekstate, 2);
                String str = String.format(IsTimerEnable ? CMD_TIMER_ON : CMD_TIMER_OFF, strEnable, strId, strLoopState, strHour, strMinu, strWeekstate );
                byte[] cmd = ByteUtils.hexStr2Bytes(buildBleCmd2(str));
                int count = WriteToGroup(deviceArray, cmd);
                MyLogUtil.e(MyLogUtil.BT, "=== 群发--> 定时开关： Size= " + count);
            }
        },500);
    }

    //发送十六进制的包格式输入指令， 亮度调节
    public boolean BrightAdjust(List<BleBaseDevice> sendDevices, int bright){
        // Brightness is one byte after code 02; for example, 100 becomes 64, giving the payload
        // 02640000000000.
        if(sendDevices==null || sendDevices.size()==0)
            return false;

        boolean Result = false;
        byte[] cmd = ByteUtils.hexStr2Bytes(buildBleCmd(String.format(CMD_BRIGHT_FORMAT, Conversion.intToHexStr(bright, 2))));
        int count = WriteToGroup(sendDevices, cmd);
        MyLogUtil.e(MyLogUtil.BT, "=== 群发--> 亮度调节： Size= " + count);
        if(count != 0)
            Result = true;
        return Result;
    }

    /**
     * 彩色设置
     * @param color
     * @return 是否有设备发送成功
     */
    public boolean ColorAdjust(List<BleBaseDevice> sendDevices, int color){
        if(sendDevices==null || sendDevices.size()==0)
            return false;
        // Color.red, green and blue take those bytes from the packed colour and drop alpha. For
        // example, 0xFFFF8000 sends 255, 128 and 0 plus three zero bytes, giving the payload
        // 03FF8000000000.
        return ColorAdjust(sendDevices, Color.red(color), Color.green(color), Color.blue(color), 0, 0, 0);
    }

    /**
     * 彩色设置（详细版本）
     * @param red   红
     * @param green 绿
     * @param blue  蓝
     * @param txp 第4字节
     * @param sus 第5字节
     * @param ck  第6字节
     * @return 是否有设备发送成功
     */
     public boolean ColorAdjust(List<BleBaseDevice> sendDevices, int red, int green, int blue, int txp, int sus, int ck){
         if(sendDevices==null || sendDevices.size()==0)
             return false;
         boolean Result = false;

         // Six one-byte fields follow code 03 in argument order: red, green, blue, txp, sus, ck.
         byte[] cmd = ByteUtils.hexStr2Bytes(buildBleCmd(String.format(CMD_CORLOR_FORMAT,
                 Conversion.intToHexStr(red, 2),
                 Conversion.intToHexStr(green, 2),
                 Conversion.intToHexStr(blue, 2),
                 Conversion.intToHexStr(txp, 2),
                 Conversion.intToHexStr(sus, 2),
                 Conversion.intToHexStr(ck, 2))));

         int count = WriteToGroup(sendDevices, cmd);
         MyLogUtil.e(MyLogUtil.BT, "=== 群发--> 颜色调节： Size= " + count);
         if(count != 0)
             Result = true;
         return Result;
     }

     //外麦克风模式
     public boolean ExtMicMode(List<BleBaseDevice> sendDevices, int id, int level){
         if(sendDevices==null || sendDevices.size()==0)
             return false;
         boolean Result = false;

         // The payload is 04, id, level and four zero bytes.
         byte[] cmd = ByteUtils.hexStr2Bytes(buildBleCmd(String.format(CMD_EXT_MIC_MODE, Conversion.intToHexStr(id, 2), Conversion.intToHexStr(level, 2))));
         int count = WriteToGroup(sendDevices, cmd);
         MyLogUtil.e(MyLogUtil.BT, "=== 群发--> 外麦克风： Size= " + count);
         if(count != 0)
             Result = true;
         return Result;
     }

     //线序调节
     public boolean LineSequence(List<BleBaseDevice> sendDevices, int state){
         if(sendDevices==null || sendDevices.size()==0)
            return false;
        boolean Result = false;
         // The payload is 06, the state byte and five zero bytes.
         byte[] cmd = ByteUtils.hexStr2Bytes(buildBleCmd(String.format(CMD_LINE_SEQUENCE, Conversion.intToHexStr(state, 2))));
         int count = WriteToGroup(sendDevices, cmd);
         MyLogUtil.e(MyLogUtil.BT, "=== 群发--> 线序调节： Size= " + count);
         if(count != 0)
             Result = true;
        return Result;
     }


     //模式调节
     public boolean ModeAdjust(List<BleBaseDevice> sendDevices, int id, int level){
         if(sendDevices==null || sendDevices.size()==0)
             return false;
         boolean Result = false;
         // The payload is 07, id, level and four zero bytes.
         byte[] cmd = ByteUtils.hexStr2Bytes(buildBleCmd(String.format(CMD_MODE, Conversion.intToHexStr(id, 2), Conversion.intToHexStr(level, 2))));
         int count = WriteToGroup(sendDevices, cmd);

         MyLogUtil.e(MyLogUtil.BT, "=== 群发--> 模式： Size= " + count);
         if(count != 0)
             Result = true;
         return Result;
     }


    //------------------------------
     /**
      * 获取本地时区
      * [0] = 11 ± 时差小时，[1] = 时差分钟
      **/
     public static int[] getLocTimeZone() {
         // Returns {11 + hours, minutes} east of UTC and {11 - hours, -minutes} west of it, so the
         // minutes take the offset's sign. The offset is for the current instant, so it includes daylight
         // saving. Examples: UTC+8 → {19, 0}, UTC+5:30 → {16, 30}, UTC-3:30 → {8, -30}, UTC → {11, 0}.
         int[] zone = new int[2];
         int Offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;//先除以6W毫秒以算出是多少分钟

         boolean IsSymbol = false;//-，负号
         if (Offset > 0)
             IsSymbol = true;
         int TempOffset = Math.abs(Offset);
         int Hour = TempOffset / 60;
         int Minute = TempOffset % 60;
         // The zero-padded hour and minute strings feed only the log line.
         String hour = "" + (Hour < 10 ? "0" + Hour : Hour);
         String min = "" +  (Minute < 10 ? "0" + Minute : Minute);
         if(IsSymbol) {
             zone[0] = 11 + Hour;
             zone[1] = Minute;
             MyLogUtil.e(MyLogUtil.BT, "本地时区= " + String.format("GMT+%1$s:%2$s", hour, min));
         }
         else{
             zone[0] = 11-Hour;
             zone[1] = -Minute;
             MyLogUtil.e(MyLogUtil.BT, "本地时区= " + String.format("GMT-%1$s:%2$s", hour, min));
         }
         return zone;
     }
    //对时
    public boolean UpLoadTime(List<BleBaseDevice> sendDevices){
        // Two jobs: derive the offset from UTC into the Globals fields, then send the current Unix
        // time in seconds. The frame carries only the seconds, which do not depend on the zone.
        if(sendDevices==null || sendDevices.size()==0)
            return false;
        boolean Result = false;
        int[] timeZone = getLocTimeZone();


        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Calendar now = Calendar.getInstance();
        // Captured before the Calendar is moved, so it keeps the real local instant.
        long TimeInMillis = now.getTimeInMillis();

        //计算去掉时区后的基准时间
        // Adding 11 cancels the bias that getLocTimeZone puts on zone[0]. For example, in UTC+8 at
        // 10:15 local, baseHour = 10 - 19 + 11 = 2. Calendar is lenient by default, so 03:00 gives
        // -5 and rolls back to 19:00 of the previous day.
        int baseHour = now.get(Calendar.HOUR_OF_DAY) - timeZone[0] + 11;
        // West of UTC, zone[1] is negative, so the minutes move forward. In UTC-3:30 at 10:15,
        // baseHour = 10 - 8 + 11 = 13 and baseMinute = 15 + 30 = 45.
        int baseMinute = now.get(Calendar.MINUTE) - timeZone[1];
        now.set(Calendar.HOUR_OF_DAY,   baseHour);
        now.set(Calendar.MINUTE,   baseMinute);

        MyLogUtil.e(MyLogUtil.BT, "本地时间= " + TimeInMillis + ",  时间：" + formatter.format(new Date(TimeInMillis)));
        MyLogUtil.e(MyLogUtil.BT, "基准时间= " + now.getTimeInMillis() + ",  时间：" + formatter.format(now.getTime()));
        //算出和标准时间差
        Globals.OFF_TIME = (int)(TimeInMillis - now.getTimeInMillis())/60000;

        Globals.OFF_HOUR = Globals.OFF_TIME / 60;
        Globals.OFF_MINU = Globals.OFF_TIME % 60;

        MyLogUtil.e(MyLogUtil.BT, "与标准时差= " + Globals.OFF_HOUR + "时 ： " + Globals.OFF_MINU + "分");
        //----------------------------------------------------------------------------------
        Calendar calendar = Calendar.getInstance();

        // Epoch seconds as eight hex digits, after a cast to int.
        String secondsHex = Conversion.intToHexStr((int) (calendar.getTimeInMillis() / 1000), 8);
        // The bytes go out low first: seconds 0x12345678 become 78 56 34 12, giving the payload
        // 08785634120000.
        String SyncTime = String.format(CMD_SET_TIME, secondsHex.substring(6, 8)
                                                    , secondsHex.substring(4, 6)
                                                    , secondsHex.substring(2, 4)
                                                    , secondsHex.substring(0, 2));

        byte[] cmd = ByteUtils.hexStr2Bytes(buildBleCmd(SyncTime));
        int count = WriteToGroup(sendDevices, cmd);
        MyLogUtil.e(MyLogUtil.BT, "=== 群发--> 上传时间： Size= " + count);
        if(count != 0)
            Result = true;
        return Result;
    }

    /**
     * Sends the fixed 09 command with no arguments.
     */
    public boolean SyncTime(List<BleBaseDevice> sendDevices){
        if(sendDevices==null || sendDevices.size()==0)
            return false;
        boolean Result = false;

        byte[] cmd = ByteUtils.hexStr2Bytes(buildBleCmd(CMD_SYNC_TIME));
        int count = WriteToGroup(sendDevices, cmd);
        MyLogUtil.e(MyLogUtil.BT, "=== 群发--> 同步时间： Size= " + count);
        if(count != 0)
            Result = true;
        return Result;
    }

    //对倒计时器
    public boolean SyncDelayer(List<BleBaseDevice> sendDevices){
        // Sends the fixed 0A command with no arguments.
        if(sendDevices==null || sendDevices.size()==0)
            return false;
        boolean Result = false;

        byte[] cmd = ByteUtils.hexStr2Bytes(buildBleCmd(CMD_SYNC_DELAYER));
        int count = WriteToGroup(sendDevices, cmd);
        MyLogUtil.e(MyLogUtil.BT, "=== 群发--> 同步倒计时： Size= " + count);
        if(count != 0)
            Result = true;
        return Result;
    }


    //对定时器
    public boolean SyncTimerOn(List<BleBaseDevice> sendDevices, boolean IsOn){
        if(sendDevices==null || sendDevices.size()==0)
            return false;
        boolean Result = false;

        // true sends 0B and false sends 0C.
        String str = IsOn ? CMD_SYNC_TIMER_ON : CMD_SYNC_TIMER_OFF;
        byte[] cmd = ByteUtils.hexStr2Bytes(buildBleCmd(str));
        int count = WriteToGroup(sendDevices, cmd);
        MyLogUtil.e(MyLogUtil.BT, "=== 群发--> 同步定时器： Size= " + count);
        if(count != 0)
            Result = true;
        return Result;
    }


    //针对单体设备发送的开关灯指令
    public boolean TurnOnOFF(BluetoothGattCharacteristic writeChara, BluetoothGattDescriptor writeDescr, boolean IsOn){
        // Single-device variant. Write(writeChara, writeDescr, cmd) sends to the first device in
        // the library's connected list, and its result is ignored, so this always returns true.
        // writeChara must not be null.
        byte[] cmd = ByteUtils.hexStr2Bytes(buildBleCmd(IsOn ? CMD_TURN_ON : CMD_TURN_OFF));

        Write(writeChara, writeDescr, cmd);

        return true;
    }


    //弹出对话框输入指令，格式化指定格式发送（AA+包ID+CMDstr+结尾指令）
    private void WriteWithPopupView(Context context, final BluetoothGattCharacteristic writeChara, final BluetoothGattDescriptor writeDescr){

        // The dialog is prefilled with CMD_TURN_OFF and takes only the 7-byte payload; buildBleCmd
        // adds the markers and event ID on confirm.
        MyInputCenterPopupView popup = new MyInputCenterPopupView(context, "", CMD_TURN_OFF, "请输入7字节的控制命令");
        popup.setInputConfirmListener(new OnInputConfirmListener() {
            @Override
            public void onConfirm(String text) {

                // The ID is taken before the text is checked, so rejected input still advances the
                // counter.
                String str = buildBleCmd(text);
                try {

                    // The catch below handles a NumberFormatException from this conversion by
                    // showing a toast.
                    byte[] cmd = ByteUtils.hexStr2Bytes(str);

                    MyLogUtil.e(MyLogUtil.BT, "=== 命令错误：" + (cmd!=null ? cmd.toString() : "error"));
                    Write(writeChara, writeDescr, cmd);
                    return;
                }catch (NumberFormatException e){
                    e.printStackTrace();
                    MyLogUtil.e(MyLogUtil.BT, "=== 命令错误：" + e.getLocalizedMessage());
                    ToastUtil.showToast(context, "请输入正确的命令");
                }
            }
        });
        // dismissOnTouchOutside(false) keeps a tap outside from closing the dialog.
        new XPopup.Builder(context)
                .dismissOnTouchOutside(false)
                .asCustom(popup)
                .show();
    }

    /**
     * 指定写入UUID({@link #SERVER}+{@link #CHARACTERISTIC_WRITE}, 数据)
     *
     * @param cmd 指令
     * @return 是否成功
     */
    public boolean WriteUUID(BleBaseDevice baseDevice, byte[] cmd) {
        // Writes to the fixed SERVER and CHARACTERISTIC_WRITE UUIDs rather than the objects stored
        // on the device. A write descriptor on the device turns this into a descriptor write, and
        // a null device returns false.
        if (baseDevice==null) return false;

        BluetoothGattDescriptor writeDescr = baseDevice.getWriteDescriptor();
        if(writeDescr == null) {
           return writeChar(baseDevice, cmd, SERVER, CHARACTERISTIC_WRITE);//单发
        } else{
            return writeDes(baseDevice, cmd, SERVER, CHARACTERISTIC_WRITE, writeDescr);
        }
    }

     /** 对指定设备写操作，若descriptor为空则发送特征值，反之则发送描述值
      * @param device 设备
      * @param gattService 服务
      * @param writeChara 特征值
      * @param writeDescr 描述值
      * @param cmd 命令
      * @return 是否发送成功
      */
    public boolean Write(BleDevice device, BluetoothGattService gattService, BluetoothGattCharacteristic writeChara, BluetoothGattDescriptor writeDescr, byte[] cmd){
        // A missing piece returns false before the library is reached: no characteristic, a
        // characteristic without a service, or no service.
        if (writeChara == null || writeChara.getService()==null) return false;
        if(gattService == null) return false;

        if(writeDescr == null) {
            // Only the UUIDs of the service and characteristic are passed on to the library.
            return writeChar(device, cmd, gattService.getUuid(), writeChara.getUuid());//单发
        }else{
            return writeDes(device, cmd, gattService.getUuid(), writeChara.getUuid(), writeDescr);
        }
    }

    /**
     * Targets the first device in the library's connected list, whichever device writeChara came
     * from, and returns false when nothing is connected. writeChara must not be null.
     */
    public boolean Write(BluetoothGattCharacteristic writeChara, BluetoothGattDescriptor writeDescr, byte[] cmd){

        List<BleDevice> gattlist = Ble.getInstance().getConnectedDevices();
        if (gattlist.isEmpty()) return false;
        BleDevice device = gattlist.get(0);
        return Write(device, writeChara.getService(), writeChara, writeDescr, cmd);
    }
    //-----------------------------------------------
    public boolean writeChar(BleDevice device, byte[] data, UUID service, UUID characteristic) {
        // The returned boolean says whether the library took the request. The outcome arrives
        // later in this callback and goes on to mCallBack if one is set.
        return Ble.getInstance().writeByUuid(device,data,service, characteristic,
                new BleWriteCallback<BleDevice>() {
                    @Override
                    public void onWriteSuccess(final BleDevice device, final BluetoothGattCharacteristic characteristic) {
                        MyLogUtil.e(MyLogUtil.BT, "Test === 2, onWriteSuccess() ======================================================");
                        if (mCallBack!=null)
                            mCallBack.onWriteSuccess(device, characteristic);
                    }
                    @Override
                    public void onWriteFailed(final BleDevice device, final int failCode) {
                        MyLogUtil.e(MyLogUtil.BT, "Test === 2, onWriteFailed() =============================================== code= " + failCode);
                        if (mCallBack!=null)
                            mCallBack.onWriteFailed(device, failCode);
                    }
                });
    }




    /**
     * 写入描述
     *
     * @param device         设备对象
     * @param data           数据
     * @param service        特征的服务UUID
     * @param characteristic 特征的UUID
     * @param descriptor     描述
     * @return true 写入成功  false写入失败（未连接或描述不可写入）
     */
    public boolean writeDes(BleDevice device, byte[] data, UUID service, UUID characteristic, BluetoothGattDescriptor descriptor) {
        // descriptor must not be null, because its UUID is read here. Success and failure go on to
        // mCallBack.
        return Ble.getInstance().writeDesByUuid(device, data, service, characteristic,
                descriptor.getUuid(),
                new BleWriteDescCallback<BleDevice>() {
                    @Override
                    public void onDescWriteSuccess(final BleDevice device, final BluetoothGattDescriptor descriptor) {
                        super.onDescWriteSuccess(device, descriptor);

                        MyLogUtil.e(MyLogUtil.BT, "Test === 2, onDescWriteSuccess() ======================================================");
                        if (mCallBack!=null)
                            mCallBack.onDescWriteSuccess(device, descriptor);

                    }
                    @Override
                    public void onDescWriteFailed(final BleDevice device, final int failCode) {
                        super.onDescWriteFailed(device, failCode);
                        MyLogUtil.e(MyLogUtil.BT, "Test === 2, onDescWriteFailed() =============================================== code= " + failCode);
                        if (mCallBack!=null)
                            mCallBack.onDescWriteFailed(device, failCode);
                    }
                }
        );
    }


    /**
     * 该方法需设备连接后调用
     *启用通知(设置成可接收数据状态)
     * @param device
     * @param enabled
     */
    public void setNotify(BleBaseDevice device, boolean enabled) {
        // Called from onConnectionChanged on connect. Each notification's value goes to
        // mConnectListener as a hex string together with the characteristic.
        mBle.enableNotify(device, enabled, new BleNotifyCallback<BleBaseDevice>() {
            @Override
            public void onChanged(BleBaseDevice device, BluetoothGattCharacteristic characteristic) {
                String str = ByteUtils.toHexString(characteristic.getValue());

                if (mConnectListener != null)
                    mConnectListener.onNotifyChanged(device, characteristic, str);

            }

            @Override
            public void onNotifySuccess(BleBaseDevice device) {
                super.onNotifySuccess(device);
                if (mConnectListener != null)
                    mConnectListener.onNotifySuccess(device);
            }
        });
    }


     /**
     * 指定通知UUID(serviceUUID+characteristicUUID),启用通知(设置成可接收数据状态)
     *
     * @param device
     * @param enabled
     * @param serviceUUID        特征的服务UUID
     * @param characteristicUUID 特征的UUID
     */
    public void notifyByUuid(BleDevice device, boolean enabled, UUID serviceUUID, UUID characteristicUUID) {
        // Unlike setNotify, results go to mCallBack, and notifications are passed on as the raw
        // characteristic with no hex string.
        Ble.getInstance().enableNotifyByUuid(device, enabled, serviceUUID, characteristicUUID,
                new BleNotifyCallback<BleDevice>() {
                    @Override
                    public void onNotifySuccess(final BleDevice device) {
                        super.onNotifySuccess(device);
                        if (mCallBack!=null)
                            mCallBack.onNotifySuccess(device);
                    }

                    @Override
                    public void onNotifyCanceled(final BleDevice device) {
                        super.onNotifyCanceled(device);
                        if (mCallBack!=null)
                            mCallBack.onNotifyCanceled(device);
                    }



                    @Override
                    public void onChanged(final BleDevice device, final BluetoothGattCharacteristic characteristic) {
                        if (mCallBack!=null)
                            mCallBack.onNotifyChanged(device, characteristic);
                    }
                });
    }



    /**
     * 读取数据(服务UUID + 特征UUID)
     * 需连接后调用
     * 服务UUID和特征UUID必须写正确
     *
     * @param device  Ble设备
     * @param service 服务UUID(SERVICE_UUID)
     * @param notify  特征UUID(GENUINE_NOTIFY)
     */
    public boolean readByUuid(BleDevice device, UUID service, UUID notify) {
        // The boolean says whether the library accepted the read; the value arrives in
        // mCallBack.onReadSuccess.
        return Ble.getInstance().readByUuid(device, service, notify, new BleReadCallback<BleDevice>() {
                    @Override
                    public void onReadSuccess(final BleDevice device, final BluetoothGattCharacteristic characteristic) {
                        super.onReadSuccess(device, characteristic);
                        if (mCallBack!=null)
                            mCallBack.onReadSuccess(device, characteristic);
                    }

                    @Override
                    public void onReadFailed(final BleDevice device, final int failCode) {
                        super.onReadFailed(device, failCode);
                        if (mCallBack!=null)
                            mCallBack.onReadFailed(device, failCode);
                    }
                }
        );
    }

    /**
     * 保持连接心跳
     */
    public boolean readByUuid(BleBaseDevice bleDevice) {
        // Heartbeat read of CHARACTERISTIC_WRITE in SERVER. A successful read refreshes the
        // heartbeat time of the stored device with this address, which keeps CheckHeartBeet from
        // disconnecting it. A failed read changes nothing, so a device whose reads fail for more
        // than 3 s gets disconnected.
        return Ble.getInstance().readByUuid(bleDevice, SERVER, CHARACTERISTIC_WRITE, new BleReadCallback<BleDevice>() {
                    @Override
                    public void onReadSuccess(final BleDevice device, final BluetoothGattCharacteristic characteristic) {
                        super.onReadSuccess(device, characteristic);
                        if (mCallBack!=null)
                            mCallBack.onReadSuccess(device, characteristic);



                        //更新已连接设备的心跳时间
                        if (mConnectedDeviceMap.containsKey(bleDevice.getBleAddress())) {//已连接过
                            BleBaseDevice dev = mConnectedDeviceMap.get(bleDevice.getBleAddress());
                            // The callback's address is compared too, so a read reported for
                            // another device does not refresh this one.
                            if (dev.getBleAddress().equals(device.getBleAddress())) {//已连接过

                                dev.setHeartBeatUpdateTime(System.currentTimeMillis());

                                MyLogUtil.e(MyLogUtil.KEY,"=== 心跳更新= " +  dev.getHeartBeatStr() + ", address= " + device.getBleAddress());
                            }
                        }

                    }

                    @Override
                    public void onReadFailed(final BleDevice device, final int failCode) {
                        super.onReadFailed(device, failCode);
                        MyLogUtil.e(MyLogUtil.KEY,"=== 读取心跳失败, Code= " +  failCode + ", address= " + device.getBleAddress());
                        if (mCallBack!=null)
                            mCallBack.onReadFailed(device, failCode);
                    }
                }
        );
    }

    //----------------------------------------------------------------------------------------
    // 设置回调
    /*
     * 指令发送后回复处理
     */
    public void setBleCallBack(BleCallback mCallBack) {
        // Replaces any earlier callback; null stops the forwarding.
        this.mCallBack = mCallBack;
    }
    /**
     * No-op BleCallback, so a caller can override only what it needs. It is an inner, non-static
     * class, so creating one needs a manager, as in BleManager.getInstance().new
     * SimpleBleCallback().
     */
    public class SimpleBleCallback implements BleCallback {
        @Override
        public void onFailed(BleDevice device, int failCode) {

        }
        @Override
        public void onWriteSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {

        }
        @Override
        public void onWriteFailed(BleDevice device, int failCode) {

        }
        @Override
        public void onReadSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {

        }
        @Override
        public void onReadFailed(BleDevice device, int failCode) {

        }
        @Override
        public void onNotifySuccess(final BleDevice device) {

        }
        @Override
        public void onNotifyCanceled(final BleDevice device) {

        }
        @Override
        public void onNotifyChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {

        }
        @Override
        public void onDescWriteSuccess(final BleDevice device, final BluetoothGattDescriptor descriptor) {

        }
        @Override
        public void onDescWriteFailed(final BleDevice device, final int failCode) {

        }
    }
    /**蓝牙设备回复回调**/
    public interface BleCallback {
        /**
         * 状态回调
         *
         * @param device
         * @param failCode
         */
        void onFailed(BleDevice device, int failCode);

        /**
         * 发送指令成功后的回调
         * @param device 发送目标
         * @param characteristic 特征值
         */
        void onWriteSuccess(final BleDevice device, final BluetoothGattCharacteristic characteristic) ;

        /**
         * 发送指令失败后的回调
         * @param device 目标
         * @param failCode Code
         */
        void onWriteFailed(final BleDevice device, final int failCode) ;

        /**
         * 读成功
         * @param device       读取的设备
         * @param characteristic 蓝牙gatt
         */
        void onReadSuccess(final BleDevice device, final BluetoothGattCharacteristic characteristic) ;

        /**
         * 读失败
         *
         * @param device      读取的设备
         * @param failCode Code
         */
        void onReadFailed(final BleDevice device, final int failCode) ;

        /**
         * 通知成功的回调
         */
        void onNotifySuccess(final BleDevice device) ;
        /**
         * Passed on from notifyByUuid's callback when the library reports the notification
         * cancelled.
         */
        void onNotifyCanceled(final BleDevice device) ;

        /**
         * 接收到通知数据
         */
        void onNotifyChanged(BleDevice device, BluetoothGattCharacteristic characteristic) ;

        /**
         * 写入描述 成功的回调
         */
        void onDescWriteSuccess(final BleDevice device, final BluetoothGattDescriptor descriptor) ;
        /**
         * Passed on from writeDes when a descriptor write fails, with the library's code.
         */
        void onDescWriteFailed(final BleDevice device, final int failCode) ;

    }

    /**
     * 断开所有
     */
    public void DisConnectAll() {
        // Goes straight to the library. Unlike disConnect, it adds nothing to mUserDisconnected.
        mBle.disconnectAll();
    }

    /**
     * 连接已扫描到的设备
     * @param devInfo 扫描列表信息
     * @param listener 监听器
     */
    public void Connect(BleDevInfo devInfo, BleConnectListener listener) {
       // An unknown address gives null from getDeviceByAddress, which Connect ignores.
       Connect(getDeviceByAddress(devInfo.address), listener);
    }
    /**
     * 连接已有的设备
     */
    public void Connect(BleBaseDevice device, BleConnectListener listener) {
        // A device no longer known (null) is not connected.
        if(device == null) return;
        // A non-null listener replaces the single shared mConnectListener, so the earlier listener
        // stops hearing about every device, not only this one.
        if(listener!=null)
            mConnectListener = listener;

        // A leftover gatt from an earlier link is closed before the new connect.
        if(device.getGatt()!=null)
            device.getGatt().close();
        mBle.connect(device, mConnectCallback);
    }
    /**
     * 连接已有的设备
     */
    public void Connect(BleDevInfo devInfo, BleConnectCallback<BleBaseDevice> connect) {
        // Looks the address up in mScannedDevices; an unknown address gives null, and then nothing
        // happens.
        Connect(getDeviceByAddress(devInfo.address), connect);
    }
    /**
     * 连接已有的设备
     */
    public void Connect(BleBaseDevice device, BleConnectCallback<BleBaseDevice> callback) {
        if(device == null) return;
        if(device.getGatt()!=null)
            device.getGatt().close();
        // A custom callback takes the place of mConnectCallback for this connection, so
        // mConnectStateMap, mConnectedDeviceMap and the notify setup are not updated for it. null
        // falls back to mConnectCallback.
        mBle.connect(device, callback == null ? mConnectCallback : callback);

    }

    /**
     * 断开已扫描到的设备
     * @param devInfo 扫描列表信息
     * @param listener 监听器
     */
    public void disConnect(BleDevInfo devInfo, BleConnectListener listener) {
        // The address must be in mScannedDevices, because the overload below reads the device's
        // address with no null check.
        disConnect(getDeviceByAddress(devInfo.address), listener);
    }
    /**
     * 断开已连接的设备
     */
    public void disConnect(BleBaseDevice device, BleConnectListener listener) {
        if(listener!=null)
            mConnectListener = listener;
        // The mark makes the disconnect branch of onConnectionChanged leave this address's state
        // unchanged. Since onLeScan connects only null or 0 states, later scans will not reconnect
        // it. That disconnect callback also removes the mark.
        mUserDisconnected.add(device.getBleAddress());
        mBle.disconnect(device, mConnectCallback);
    }
    /**连接事件监听
     **/
    public interface BleConnectListener {
        /**
         * 成功发现服务
         **/
        void onServicesDiscovered(BleBaseDevice device, BluetoothGatt gatt);

        /**
         * 连接异常
         * @param device    异常设备
         * @param errorCode 异常code
         **/
        void onConnectException(BleBaseDevice device, int errorCode);

        /**
         * 连接超时
         * @param device
         **/
        void onConnectTimeOut(BleBaseDevice device);

        /**
         * 取消连接
         * @param device
         **/
        void onConnectCancel(BleBaseDevice device);
        /**
         * 改变连接状态
         * @param device
         * @param state 0-还没连接1-已连接-1-连接中
         */
        int onStateChanged(BleBaseDevice device, int state);
        /**
         * 通知状态成功
         * @param device
         **/
        void onNotifySuccess(BleBaseDevice device);
        /**
         * 通知接收到信息
         * @param device
         * @param characteristic
         * @param str
         **/
        void onNotifyChanged(BleBaseDevice device, BluetoothGattCharacteristic characteristic, String str);
    }

    /**
     * Static no-op BleConnectListener. mConnectCallback ignores the value returned by
     * onStateChanged.
     */
    public static class BleSimpleConnectListener implements BleConnectListener {
        @Override
        public void onServicesDiscovered(BleBaseDevice device, BluetoothGatt gatt) {

        }

        @Override
        public void onConnectException(BleBaseDevice device, int errorCode) {

        }

        @Override
        public void onConnectTimeOut(BleBaseDevice device) {

        }

        @Override
        public void onConnectCancel(BleBaseDevice device) {

        }

        @Override
        public int onStateChanged(BleBaseDevice device, int state){
            return 0;
        }
        @Override
        public void onNotifySuccess(BleBaseDevice device) {

        }

        @Override
        public void onNotifyChanged(BleBaseDevice device, BluetoothGattCharacteristic characteristic, String str) {

        }
    }

    /**连接事件的更新对象*/
    public BleConnectListener mConnectListener = null;
    //--------------------------------------------
    private boolean TimerRunning = false;
    /**
     * Set by onStart; onStop uses it only to log how long the scan took.
     */
    private long startScanTime;
    private Runnable mScanRunnable;
    /********** 扫描 **********/

    //扫描事件的监听
    public interface BleScanListener {
        void onScanBegin();//开始
        /**
         * Called for every advertisement, repeats included, before the device is checked against
         * the current scan's list.
         */
        void onScanning(BleBaseDevice device, int rssi, byte[] scanRecord);//扫描遇见
        /**
         * Receives mScannedDevices itself, not a copy.
         */
        void onScanOver(List<BleBaseDevice> ScanAckList);//扫描结束
        /**
         * Only the single mScanListener set by setListener receives this; the soft-referenced
         * listeners never do.
         */
        void onBluetoothStatusChanged(boolean openOorClose);//状态改变
        /**
         * Delivered through DispatchScanFailed when the library reports a scan error.
         */
        void onScanFailed(int errorCode);//开始失败
    }
    /**蓝牙状态事件更新对象*/
    private BleScanListener mScanListener = null;

    /**扫描事件的指针变量*/
    private List<SoftReference<BleScanListener>> mSoftRefs = new ArrayList<>();
    /**
     * Returns the list itself, so changes made through it affect dispatch directly.
     */
    public List<SoftReference<BleScanListener>> getSoftRefs() {
        return mSoftRefs;
    }
    /**添加无重复扫描对象到监听列表，若已存在则添加无效
     * @return 若已添加则返回False，反之添加成功则True
     */
    public boolean AddBleScanListener(BleScanListener listener) {
        // Duplicates are found by identity on the referent. Soft references can be cleared by the
        // garbage collector under memory pressure when nothing else holds the listener, and a
        // cleared entry stays in the list.
        if(listener == null)
            return false;
        if (mSoftRefs == null)
            return false;

        int index = -1;
        // Add and Remove lock the list itself, while the Dispatch methods and CleanBleScanListener
        // lock the manager.
        synchronized (mSoftRefs) {
            for (int i = 0; i < mSoftRefs.size(); i++) {
                SoftReference<BleScanListener> ref = mSoftRefs.get(i);
                //如果找到一个，则代表已添加过
                if (ref != null && (ref.get() == listener)) {
                    index = i;
                    break;
                }
            }
            //如果都没在List找到相同的事件，则添加进去
            if (index == -1) {
                mSoftRefs.add(new SoftReference<BleScanListener>(listener));
            }
        }
        if(index == -1)//如果未找到，说明添加成功了
            return true;
        return false;
    }
    /**移除扫描监听对象
     * @return 找到并移除则返回True，反之False
     */
    public boolean RemoveBleScanListener(BleScanListener listener) {
        // Removes the first entry whose referent is this listener; cleared references are skipped
        // and left in place.
        if (mSoftRefs == null)
            return false;

        int index = -1;
        synchronized (mSoftRefs) {
            for (int i = 0; i < mSoftRefs.size(); i++) {
                SoftReference<BleScanListener> ref = mSoftRefs.get(i);
                //如果找到一个，则代表已添加过
                if (ref != null){
                    BleScanListener registered = ref.get();
                    if(registered != null) {
                        if (registered == listener) {
                            index = i;
                            break;
                        }
                    }
                }
            }
            //找到了则移除
            if (index != -1) {
                mSoftRefs.remove(index);
            }
        }
        if(index != -1)//如果找到了，说明移除成功了
            return true;
        return false;
    }
    /**清除所有扫描监听对象**/
    public synchronized void CleanBleScanListener() {
        // Also drops entries whose listeners were already collected, which Add and Remove never
        // remove.
        mSoftRefs.clear();
    }

    /**调度扫描中方法给每个监听者*/
    public synchronized void DispatchScanning(BleBaseDevice device, int rssi, byte[] scanRecord){
        // Walks the live list by index, unlike DispatchScanFailed and DispatchScanOver, which copy
        // it first.
        for (int i = 0; i < mSoftRefs.size(); i++) {
            SoftReference<BleScanListener> ref = mSoftRefs.get(i);
            if (ref != null) {
                BleScanListener listener = ref.get();
                if (listener != null) {
                    listener.onScanning(device, rssi, scanRecord);
                }
            }
        }
    }
    /**调度扫描开始方法给每个监听者*/
    public synchronized void DispatchScanBegin(){
        for (int i = 0; i < mSoftRefs.size(); i++) {
            SoftReference<BleScanListener> ref = mSoftRefs.get(i);
            if (ref != null) {
                BleScanListener listener = ref.get();
                if (listener != null) {
                    listener.onScanBegin();
                }
            }
        }
    }

    /**调度扫描失败方法给每个监听者*/
    public synchronized void DispatchScanFailed(int errorCode){
        // A copy, as listeners remove themselves from inside these callbacks.
        for (SoftReference<BleScanListener> ref : new ArrayList<>(mSoftRefs)) {
            if (ref != null) {
                BleScanListener listener = ref.get();
                if (listener != null) {
                    listener.onScanFailed(errorCode);
                }
            }
        }
    }

    /**调度扫描结束方法给每个监听者*/
    public synchronized void DispatchScanOver(List<BleBaseDevice> ScanAckList){
        // A copy, as listeners remove themselves from inside these callbacks.
        for (SoftReference<BleScanListener> ref : new ArrayList<>(mSoftRefs)) {
            if (ref != null) {
                BleScanListener listener = ref.get();
                if (listener != null) {
                    listener.onScanOver(ScanAckList);
                }
            }
        }
    }

    public boolean IsSupportBle(Context ct){
        return mBle.isSupportBle(ct);
    }
    public boolean IsBleEnable(){
       return mBle.isBleEnable();
    }
    /**
     * 打开蓝牙
     */
    public boolean EnableBluetooth(){
       // null means the phone has no Bluetooth adapter. Otherwise the result is whether the
       // turn-on request was started.
       BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
       if(adapter == null)
           return false;
       return adapter.enable();
    }
    /**
     * 判断是否打开了GPS定位（Android 6.0及以上）
     * @return 是否满足
     */
    public boolean IsGpsOpend(){

        // Before Android 6.0 no location check applies, so true is returned. From 6.0 on, mContext
        // must already be set by initBle.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            return  Utils.isGpsOpen(mContext);
        }
        return true;
    }



    /**
     * At most one task is held. Both StartScanTask variants, StopScanTask and Release manage it.
     */
    private BleScanTask mScanTask;
    public void StartScanTask(BleScanListener listener, boolean IsSigleTask){
        // The handler thread is created once and reused until Release quits it.
        if(mHandler == null){
            HandlerThread handlerThread = new HandlerThread("BleHandleThread");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
        }
        // The listener is registered before the task starts, so it also gets onScanBegin for the
        // first scan.
        AddBleScanListener(listener);
        // This variant always builds a new task and keeps the listener registered. A task already
        // running is stopped first, so it does not go on scanning with no field left to stop it.
        if(mScanTask != null)
            mScanTask.StopTask();
        mScanTask = new BleScanTask(mHandler, IsSigleTask);
        mScanTask.Start();

    }

    /**
     * When a task already exists, only the listener is added. The running task keeps its own
     * interval and IsDelay, and the new values are ignored.
     */
    public void StartScanTask(BleScanListener listener, long interval, boolean IsDelay){
        if(mHandler == null){
            HandlerThread handlerThread = new HandlerThread("BleHandleThread");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
        }
        AddBleScanListener(listener);
        if(mScanTask != null)
            return;
        mScanTask = new BleScanTask(mHandler, interval, IsDelay);
        mScanTask.Start();
    }
    /**
     * Stops the shared task even while other listeners are still registered, and stops any scan in
     * progress.
     */
    public void StopScanTask(BleScanListener listener){
        RemoveBleScanListener(listener);
        if(mScanTask != null)
            mScanTask.StopTask();
        mScanTask = null;

        if(mBle.isScanning())
            mBle.stopScan();
    }

    /**
     * Start time of the current six-scan cycle, used to stretch the sixth wait to about 30 s. It
     * lives on the manager, so a new task continues the old count and time.
     */
    private long mTimeFlagInMillis;             //时间标志

    /**
     * Position in the six-scan cycle. It starts at 1, and a single task resets it to 0.
     */
    private int mScanFlagIndex = 1; //扫描计数

    /**重复扫描任务*/
    public class BleScanTask implements Runnable {
        /**
         * Used only by periodic tasks. The single-task constructor keeps this 3000 ms default,
         * which applies when IsSigleTask is false.
         */
        private long mInterval = 3000;//3s
        private boolean IsSigleTask = false; //单次扫描标志
        //-----------------------
        private boolean IsDelay = false; //第6次扫描后按30s周期延迟
        /**
         * true while not scheduled. Start and StartDelay act only when it is true, and run exits
         * when it is true.
         */
        private boolean IsTaskStop = true; //关闭任务

        /**
         * A value of mExtDelayTimeIndex below this max means one-second waits are pending before
         * the next scan; at or above it, no wait is added.
         */
        private int ExtDelayTimeMax = 3;  //额外扫描计数上限
        private int mExtDelayTimeIndex = 3;  //额外扫描计数

        private Handler mHandler;
        public BleScanTask(Handler mHandler, long Interval, boolean IsDelay){
            this.mHandler = mHandler;
            this.mInterval = Interval;
            this.IsDelay = IsDelay;
        }
        public BleScanTask(Handler mHandler, boolean IsSigleTask){
            this.mHandler = mHandler;
            this.IsSigleTask = IsSigleTask;
        }

        /**
         * Called from onLeScan when a connect starts. It resets the count to 0 only when no wait
         * is pending, which gives up to three one-second waits before the next scan while
         * connections are pending. Calls made during pending waits do not extend them.
         */
        public void EnableExtDelay(){
            if(mExtDelayTimeIndex >= ExtDelayTimeMax) {
                mExtDelayTimeIndex = 0;
                MyLogUtil.e(MyLogUtil.BT, "=== --------------------------------------------- 【额外扫描延迟】 ");
            }
        }
        //安排定时运行
        public void Start(){
            // Ignored while already running, so a second Start posts no duplicate.
            if(mHandler==null) return;
            if(!IsTaskStop) return;
            IsTaskStop = false;
            mHandler.post(this);
        }

        public void StartDelay(long timeDelay){
            if(mHandler==null) return;
            if(!IsTaskStop) return;
            IsTaskStop = false;
            mHandler.postDelayed(this, timeDelay);
        }

        /**
         * removeCallbacks also drops any pending delayed run of this task.
         */
        public void StopTask(){
            IsTaskStop = true;
            if(mHandler!=null)
                mHandler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // Runs that start after StopTask end here.
            if(IsTaskStop) return;

            // Once every tracked address is in state 1, or none is tracked, pending waits are
            // dropped and the scan starts now.
            if(TestConnectTaskIsOver()) mExtDelayTimeIndex = ExtDelayTimeMax;

            // Post-increment: from 0 the checks see 0, 1 and 2 and wait a second each; on the
            // fourth run the check sees 3 and the scan proceeds. The log shows the value after the
            // increment.
            if(mExtDelayTimeIndex++ < ExtDelayTimeMax){//额外开启?秒的扫描延迟
                if(mHandler!=null)
                    mHandler.postDelayed(this, 1000);
                MyLogUtil.e(MyLogUtil.BT, "=== --------------------------------------------- 【额外开启" + mExtDelayTimeIndex + "秒的扫描延迟】 ");
                return;
            }

            //正常扫描开始
            if(mBle.isScanning())
                mBle.stopScan();

            // Any scan in progress was stopped just before, so this run starts a new one.
            mBle.startScan(scanCallback);
            // Reset to the max, so no waits are pending once a scan starts.
            mExtDelayTimeIndex = ExtDelayTimeMax;



            // A single task does not repost itself, so it scans once. It also resets the shared
            // cycle count to 0.
            if(IsSigleTask){
                mScanFlagIndex = 0;
                MyLogUtil.e(MyLogUtil.BT, "=== ============================================= 【开启单次扫描任务】 ");
            }else{//如果不是单次任务，则存在周期的回调
                // Trace with mInterval 3000 and IsDelay: after a reset the counter goes 0→1, then
                // 1→2 records mTimeFlagInMillis, then 3, 4 and 5 follow about 3 s apart. At 5→6,
                // about 12 s after the flag, the wait is 30000 - 12000 = 18000 ms, so the cycle
                // restarts about 30 s after the flagged scan. The very first run starts at 1, so
                // it records the flag at once.
                if(mScanFlagIndex >= 6)
                    mScanFlagIndex = 0;

                if(mScanFlagIndex++ == 1)
                    mTimeFlagInMillis = System.currentTimeMillis();

                if(mScanFlagIndex < 6){
                    MyLogUtil.e(MyLogUtil.BT, "=== ============================================= 【第" + mScanFlagIndex + "次扫描】 ");
                }

                long Interval = mInterval;
                if(IsDelay && mScanFlagIndex >= 6){
                    //补足到30s左右的扫描周期，累加的误差不处理
                    Interval = 30000 - (System.currentTimeMillis() - mTimeFlagInMillis) ;
                    MyLogUtil.e(MyLogUtil.BT, "=== ============================================= 【下一次扫描】  需延迟=" + Interval /1000.0 + " 秒");
                }
                // A negative value, when a cycle already took over 30 s, is clamped so that the
                // next scan posts at once.
                if(Interval < 0 )//预防的情况.
                    Interval = 0;
                if(mHandler!=null)
                    mHandler.postDelayed(this, Interval);//周期触发扫描
            }
        }

        /**测试当前连接计划是否结束
         * return true 状态列表里的设备都已连接
         */
        private boolean TestConnectTaskIsOver(){
            // true when every value in mConnectStateMap is 1, and also when the map is empty. Any
            // address still connecting (-1) or disconnected (0) makes it false.
            MyLogUtil.e(MyLogUtil.BT, "=== --------------------------------------------- 【当前待连接数量】" + mConnectStateMap.values().size());

            for(Integer temp : mConnectStateMap.values()){
                if(temp != 1){//未完成
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Stops the task and any scan, drops everything queued on the handler and quits its thread.
     * mHandler is nulled so the next StartScanTask builds a new thread; listeners stay registered.
     */
    public void Release(){
        if(mScanTask!=null) {
            mScanTask.StopTask();
            mScanTask = null;
        }

        if(mBle.isScanning())
            mBle.stopScan();

        if(mHandler==null) return;
        mHandler.removeCallbacksAndMessages(null);
        mHandler.getLooper().quitSafely();
        mHandler = null;
    }

    /**
     * 获取设备信息列表
     */
    public List<BleDevInfo> getNewScannedDevsInfo(){
        // Returns null, not an empty list, when nothing is listed.
        if(mScannedDevices.size() == 0)
            return null;

        List<BleDevInfo> Infos = new ArrayList<>();
        for(int i=0, count = mScannedDevices.size(); i < count; i++){
            BleBaseDevice dv = mScannedDevices.get(i);
            if(dv != null)
                Infos.add(new BleDevInfo(dv));
        }
        return Infos;
    }

    /**
     * The live map, not a copy.
     */
    public Map<String, BleBaseDevice> getConnectedDeviceMap() {
        return mConnectedDeviceMap;
    }

    /**
     * 获取新扫描到的设备列表
     */
    public List<BleBaseDevice> getNewScannedDevices(){
        // The live list that RefreshDevices clears and refills.
        return mScannedDevices;
    }
    //===================================================
    public BleScanCallback<BleBaseDevice> getBleScanCallback(){
        // Lets callers start scans on the library directly with the same handling the scan task
        // uses.
        return scanCallback;
    }

    /**合并已连接设备与新扫描设备（按地址去重）**/
    public void RefreshDevices(boolean IsScanOver){
        // Connected devices come first, in HashMap order, then devices from the current scan whose
        // address is not already present.
        mScannedDevices.clear();
        mScannedDevices.addAll(mConnectedDeviceMap.values());

        for(int i=0, count = mScannedDevicesNew.size(); i < count; i++){
            BleBaseDevice dv = mScannedDevicesNew.get(i);
            String addr = dv.getBleAddress();
            //找不重复的
            List<String> addrlist = new ArrayList<>();
            // The address list is rebuilt for each candidate, so devices added in this loop are
            // checked too, which also drops repeated addresses within mScannedDevicesNew.
            for(int j=0; j < mScannedDevices.size(); j++){
                addrlist.add(mScannedDevices.get(j).getBleAddress());
            }
            if(!addrlist.contains(addr))
                mScannedDevices.add(dv);
        }

        // IsScanOver changes only the log: the connected count is taken from the map only in this
        // branch, and the other branch logs 0.
        if(IsScanOver){
            int count = 0;
            for(Map.Entry<String, BleBaseDevice> entry : mConnectedDeviceMap.entrySet()){
                if(entry.getValue().getConnectionState() == BleDevice.CONNECTED)
                    count++;
            }

            MyLogUtil.e(MyLogUtil.BTS, "=== 【扫描】新扫描设备数= " + mScannedDevicesNew.size() + ", 已连接设备数= " + count + ", 所有设备数= " + mScannedDevices.size());
        }else{
            MyLogUtil.e(MyLogUtil.BTS, "=== 【刷新】新扫描设备数= " + mScannedDevicesNew.size() + ", 已连接设备数= " + 0 + ", 所有设备数= " + mScannedDevices.size());

        }
    }

    /****************************************************************************************************/
    //扫描回调
    private BleScanCallback<BleBaseDevice> scanCallback = new BleScanCallback<BleBaseDevice>() {
        @Override
        public void onLeScan(BleBaseDevice device  , int rssi, byte[] scanRecord) {
            // Devices with an empty name are dropped before listeners see them. A null name is not
            // equal to the empty string, so it passes.
            if("".equals(device.getBleName())){
                return;
            }
             // Holds the library's lock while the device lists are read and changed.
             synchronized  (mBle.getLocker()){

                /**回调扫描*/
                DispatchScanning(device, rssi, scanRecord);

                 // A repeat advertisement for an address already in this scan only refreshes that
                 // entry: the connected flag every time, and the RSSI at most once per second. For
                 // example, a change seen 400 ms after the last update is ignored.
                 for(int i=0; i < mScannedDevicesNew.size(); i++){
                     BleBaseDevice bd = mScannedDevicesNew.get(i);
                     if(bd == null || bd.getBleAddress() == null)
                         continue;
                     if(bd.getBleAddress().equals(device.getBleAddress())){
                         bd.setConnected(device.isConnected());
                         if(bd.getRssi()!=rssi) {
                             if(System.currentTimeMillis() - bd.getRssiUpdateTime() > 1000){
                                 bd.setRssiUpdateTime(System.currentTimeMillis());
                                 bd.setRssi(rssi);
                             }
                         }

                         return;

                     }

                 }

                 MyLogUtil.e(MyLogUtil.BTS, "=== 发现新设备= " + device.toSimpleString(false));
                // The state decides whether to connect: an address never seen (null) or dropped
                // (0) is connected. Connecting (-1) and connected (1) addresses are left alone,
                // and so is a user-disconnected address whose state was left unchanged.
                Integer state = mConnectStateMap.get(device.getBleAddress());

                 if(state == null || state == 0){
                     MyLogUtil.e(MyLogUtil.BTS, "===【开始连接】: Address: " + device.getBleAddress());
                     if(mScanTask!=null)
                        mScanTask.EnableExtDelay();

                     // The cast picks the BleConnectCallback overload, which substitutes
                     // mConnectCallback for null and leaves mConnectListener alone.
                     Connect(device, (BleConnectCallback<BleBaseDevice>)null);

                 }

                 // The new device is added whether or not a connect was started, and then the
                 // merged list is rebuilt.
                 device.setScanRecord(ScanRecord.parseFromBytes(scanRecord));
                 device.setRssi(rssi);
                 mScannedDevicesNew.add(device);

                 //更新数据列表
                 RefreshDevices(false);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Each scan starts with an empty per-scan list, so a device seen again in a later scan
            // goes through the connect check again.
            mScannedDevicesNew.clear();
            startScanTime = System.currentTimeMillis();
            DispatchScanBegin();

        }

        @Override
        public void onStop() {
            super.onStop();
            long time = System.currentTimeMillis() - startScanTime;

            // The heartbeat starts only after a scan ends with at least one stored device;
            // startHeartBeetCheck ignores repeat calls while it runs.
            if(mConnectedDeviceMap.size() > 0){
                startHeartBeetCheck();
            }else{
                //扫描与连接都完成了
                TimerRunning = false;
            }

            RefreshDevices(true);

            // Listeners get mScannedDevices itself after the rebuild.
            DispatchScanOver(mScannedDevices);



            MyLogUtil.e(MyLogUtil.BTS, "=== ============================================= 设备扫描了 耗时= " + time + " ( " + (time / 1000)  + " 秒）");

        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            DispatchScanFailed(errorCode);
        }
    };


    /**
     * 设置蓝牙状态变化的监听
     */
    public void setListener(BleScanListener listener) {
        // Single slot for Bluetooth on/off changes, separate from the scan listeners.
        mScanListener = listener;
    }

    /**
     * 获取设备通过地址
     *
     * @param address 地址
     * @return 匹配到的设备
     */
    public BleBaseDevice getDeviceByAddress(String address) {
        // Searches mScannedDevices only, so the device must be in the latest merged list. A null
        // or empty address gives null.
        if(address==null || address.equals("")){
            return null;
        }

        for (int i = 0, count = mScannedDevices.size(); i < count; i++) {
            BleBaseDevice device = mScannedDevices.get(i);
            String addr = device.getBleAddress();
            if (addr == null) {
                continue;
            }

            if (address.equals(addr)) {
                return device;
            }
        }
        return null;
    }

    /**
     * 获取设备通过地址列表
     *
     * @return 匹配到的设备
     */
    public List<BleBaseDevice> getDevicesByAddress(List<String> listAddress, boolean IsJustConnected) {
        // Works on a snapshot of mScannedDevices. The result keeps that list's order and holds
        // each device once, whatever the order or repeats in listAddress. Null or empty input
        // gives an empty list.
        List<BleBaseDevice> gattlist = new ArrayList<>();
        if(listAddress==null || listAddress.size()==0)
            return gattlist;

        List<BleBaseDevice> SameGattList = new ArrayList<>(mScannedDevices);
        if (SameGattList.size() == 0) return gattlist;

        for (int i = 0, total = SameGattList.size(); i < total; i++) {
            BleBaseDevice device = SameGattList.get(i);
            String addr =  device.getBleAddress();

            if (addr == null)
                continue;

            //如果在地址列表里
            if (listAddress.contains(addr)){
                if(IsJustConnected){//只要已连接的
                    // Uses the device's own connected flag, not the library's connected list that
                    // WriteToGroup checks.
                    if(device.isConnected())
                        gattlist.add(device);
                }else {
                    gattlist.add(device);//连接与不连接的都要
                }
            }
        }
        return gattlist;
    }

    /**
     * 处理连接的组信息
     *
     * @return 分组是否有效
     */
    public boolean RefreshGroupDevInfos(BleGroup group) {
        // false for a null group or a null DevInfoList, otherwise true. The rest builds device
        // info from mScannedDevices and logs its count.
        if(group==null)
            return false;
        if (group.DevInfoList == null)
            return false;

        List<BleDevInfo> Infos = new ArrayList<>();
        for(int i=0, count = mScannedDevices.size(); i < count; i++){
            BleBaseDevice dv = mScannedDevices.get(i);
            if(dv.getBleAddress() != null)
                Infos.add(new BleDevInfo(dv));
        }
        MyLogUtil.e(MyLogUtil.BT, "=== 分组："+group.Name +",  更新后设备数= " + Infos.size());
        return true;
    }

    /**
     * Runs on a Handler of the calling thread, which needs a Looper. It sends one heartbeat round
     * at once, then every second it checks and sends again, until Globals.HEART is off or
     * TimerRunning is cleared.
     */
    public void startHeartBeetCheck(){
        //如果关了心跳，则停止
        if(!Globals.HEART){
            TimerRunning = false;
            return;
        }

        // TimerRunning keeps a second call from starting a parallel loop.
        if(TimerRunning) return;

        TimerRunning = true;
        SendHeartBeet();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //如果关了心跳，则停止
                if(!Globals.HEART){
                    TimerRunning = false;
                    return;
                }
                // onStop clears TimerRunning when no device is stored, which ends the loop at its
                // next tick.
                if(!TimerRunning)return;//会突然为false

                CheckHeartBeet();
                SendHeartBeet();
                handler.postDelayed(this, 1000);//单位ms
            }
        },1000);
    }
    private void SendHeartBeet(){

        // Reads every stored device, including ones that already disconnected, since entries stay
        // in mConnectedDeviceMap. A false result is only logged.
        for(BleBaseDevice bdv : mConnectedDeviceMap.values()){
            boolean IsSuccess = readByUuid(bdv);
            MyLogUtil.e(MyLogUtil.Heart,(IsSuccess ? "True" : "False") + "--" + mConnectedDeviceMap.size() + ", address= " + bdv.getBleAddress());
            if(!IsSuccess){
                MyLogUtil.e(MyLogUtil.Heart,"-- -------- 心跳发送失败 ----------- 连接状态= " + bdv.getConnectionState() + "， address= " + bdv.getBleAddress());
            }
        }
    }

    public void CheckHeartBeet(){

        for(BleBaseDevice bdv : mConnectedDeviceMap.values()){
            // A device with no heartbeat update for over 3000 ms is disconnected on the first
            // one-second tick past that limit. For example, with the last update at 0 and ticks at
            // 0.5, 1.5, 2.5 and 3.5 s, the disconnect comes at 3.5 s.
            long time = System.currentTimeMillis() - bdv.getHeartBeatUpdateTime();
            if(time > 3000){
                MyLogUtil.e(MyLogUtil.BTS, "===【断开连接_超时】= " + time + ", address= " + bdv.getBleAddress());
                mBle.disconnect(bdv);
            }
        }
    }

}
