/*
 * Connects to the Bluetooth LE device passed in the launching intent and shows its GATT services
 * as an expandable list, with one nested list per service for its characteristics and their
 * descriptors. onCreate starts the connection through connectCallback and then builds the list.
 * Service discovery refills gattServices on the UI thread, and onReady turns on notifications for
 * the device. From each characteristic row the user can read a value, toggle notifications, open
 * descriptor reads and writes, or open a popup of test commands that showListPopupView sends
 * through BleManager; typed hex values go through showWriteDialog. Shared state is the expanded
 * row index, the connected device object and two on/off toggles that persist across popup uses,
 * and onDestroy cancels or drops the link.
 */
package am.doit.dohome.strip.Activity;

import am.doit.dohome.strip.Bean.BleBaseDevice;
import am.doit.dohome.strip.Global.Constants;
import am.doit.dohome.strip.MyView.MyListCenterPopupView;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Service.BLE.BleManager;
import am.doit.dohome.strip.Utils.MyLogUtil;
import am.doit.dohome.strip.Utils.MyStatusBarUtil;
import am.doit.dohome.strip.Utils.ToastUtil;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.BleLog;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadDescCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteDescCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.utils.ByteUtils;
import cn.com.heaton.blelibrary.ble.utils.UuidUtils;

import com.lxj.xpopup.XPopup;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import pers.julio.notepad.RecyclerView.Base.BaseViewHolder;
import pers.julio.notepad.RecyclerView.Base.MyBaseAdapter;
import pers.julio.notepad.RecyclerView.Base.MyBaseDecoration;
import pers.julio.notepad.RecyclerView.Bean.BaseItemBean;
import pers.julio.notepad.RecyclerView.MySimpleDividerLookup;
import pers.julio.notepad.RecyclerView.Utils.ColorUtil;

import qiu.niorgai.StatusBarCompat;

/**
 * @ApiNote BLE详情页
 */
public class BleTestActivity extends AppCompatActivity {

    /**
     * Intent extra key under which the caller passes the parcelled BleDevice that initData reads.
     */
    public static final String EXTRA_TAG = "device";
    private static final String TAG = "DeviceInfoActivity";
    /**
     * Service-list adapter; it is backed by gattServices, so that list must keep the same instance
     * and be changed only in place.
     */
    private MyBaseAdapter<BluetoothGattService> adapter;
    private List<BluetoothGattService> gattServices;
    private BleDevice bleDevice;
    private TextView mState;
    /**
     * Library singleton used for connecting, reading, writing and notifications.
     */
    private Ble<BleDevice> ble;
    /**
     * Adapter position of the one service row whose characteristic list is expanded, or -1 when
     * every row is collapsed.
     */
    private int opened = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.translucentStatusBar(this, true);
        setContentView(R.layout.activity_ble_test);
        MyStatusBarUtil.setLightStatusBar(this, false);
        mState = findViewById(R.id.bt_test_state);

        // The connection starts before the list exists; the service rows are filled later, from
        // onServicesDiscovered.
        initData();
        initRecyclerView();
    }

    private void initData() {
        ble = Ble.getInstance();
        // The device arrives as a parcelable extra under EXTRA_TAG.
        bleDevice = getIntent().getParcelableExtra(EXTRA_TAG);
        // Without the extra, no connection is made and bleDevice stays null, which onDestroy
        // checks for.
        if (bleDevice == null) return;
        // The extra arrives parcelled as a plain BleDevice; the screen keeps its strip as a BleBaseDevice.
        bleDevice = new BleBaseDevice(bleDevice);
        // Uses the connectCallback field so that onDestroy can cancel the same object.
        ble.connect(bleDevice, connectCallback);
    }

    private void initRecyclerView() {
        RecyclerView listRoot = findViewById(R.id.bt_test_service_list);
        listRoot.setLayoutManager(new LinearLayoutManager(this));
        gattServices = new ArrayList<>();
        adapter = new MyBaseAdapter<BluetoothGattService>(this, R.layout.item_ble_service, gattServices, true) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, BluetoothGattService gattService, int pos) {
                // Services on the Bluetooth base UUID are shown in their short 16-bit form; see
                // getUuid.
                holder.setTextView(R.id.tv_service_uuid, getUuid(gattService.getUuid().toString()));
                holder.setTextView(R.id.tv_type, gattService.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY ?
                        "PRIMARY SERVICE" : "UNKNOWN SERVICE");
                // Visibility is recomputed from opened on every bind, so a recycled holder never
                // keeps another row's expanded state.
                holder.setVisibility(R.id.bt_characteristic_list, pos == opened ?
                        View.VISIBLE : View.GONE);
                holder.setClickListener(R.id.ble_service_root, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyLogUtil.e(MyLogUtil.BT, "=== TestService: " + gattService.toString());
                        // Worked toggle: with opened = 2, tapping row 2 sets opened to -1 and
                        // collapses it; tapping row 4 sets opened to 4, rebinds row 2 so it
                        // collapses, and expands this row directly without a rebind.
                        int last = opened;
                        opened = pos == opened ? -1 : pos;
                        if (last != -1 && last != pos) notifyItemChanged(last);
                        holder.setVisibility(R.id.bt_characteristic_list, pos == opened ?
                                View.VISIBLE : View.GONE);
                    }
                });
                // A fresh characteristic adapter is attached on each bind, built from the
                // characteristics of the service now bound to this holder.
                RecyclerView rvCharacteristicList = holder.getView(R.id.bt_characteristic_list);
                rvCharacteristicList.setLayoutManager(new LinearLayoutManager(BleTestActivity.this));
                rvCharacteristicList.setAdapter(new CharacteristicAdapter(BleTestActivity.this, R.layout.item_ble_characteristic, gattService.getCharacteristics()));

                int measureDecoration = ColorUtil.dp2px(BleTestActivity.this, 5);
                MyBaseDecoration decoration = new MyBaseDecoration();
                int solidColor = getResources().getColor(R.color.myDecoration);
                decoration.setDividerLookup(
                        new MySimpleDividerLookup(1, solidColor, measureDecoration, measureDecoration));
                // Bind runs again for every reuse of a holder, so a divider is added only when
                // none exists; otherwise the dividers would stack up.
                if (rvCharacteristicList.getItemDecorationCount() == 0) rvCharacteristicList.addItemDecoration(decoration);
            }
        };
        listRoot.setAdapter(adapter);
        // The outer list's divider is added only once, because initRecyclerView runs only from
        // onCreate; it uses the lighter color.
        int measureDecoration = ColorUtil.dp2px(BleTestActivity.this, 5);
        MyBaseDecoration decoration = new MyBaseDecoration();
        int solidColor = getResources().getColor(R.color.myDecoration_light);
        decoration.setDividerLookup(
                new MySimpleDividerLookup(1, solidColor, measureDecoration, measureDecoration));
        listRoot.addItemDecoration(decoration);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this screen's connection callback before the link is torn down below.
        ble.cancelCallback(connectCallback);
        if (bleDevice != null) {
            // A pending attempt is cancelled and an established link is disconnected; in any other
            // state nothing is done.
            if (bleDevice.isConnecting()) {
                ble.cancelConnecting(bleDevice);
            } else if (bleDevice.isConnected()) {
                ble.disconnect(bleDevice);
            }
        }
    }

    /**
     * Field initializers run when the activity object is built, before onCreate, so this callback
     * is already set when initData passes it to connect.
     */
    private BleConnectCallback<BleDevice> connectCallback = new BleConnectCallback<BleDevice>() {

        @Override
        public void onConnectionChanged(BleDevice device) {
            // Maps the connection state to the status label: connected, connecting or
            // disconnected; any other state leaves the label as it was.
            Log.e(TAG, "onConnectionChanged: " + device.getConnectionState());
            if (device.isConnected()) {
                mState.setText("已连接");
            } else if (device.isConnecting()) {
                mState.setText("连接中...");
            } else if (device.isDisconnected()) {
                mState.setText("未连接");
            }
        }

        @Override
        public void onConnectException(BleDevice device, int errorCode) {
            super.onConnectException(device, errorCode);
            // Shows the library's error code in a toast.
            ToastUtil.showToast(BleTestActivity.this, "连接异常，异常状态码:" + errorCode);
        }

        @Override
        public void onConnectTimeOut(BleDevice device) {
            super.onConnectTimeOut(device);
            Log.e(TAG, "onConnectTimeOut: " + device.getBleAddress());
            // Label is the device name, an underscore and the last two address bytes without their
            // colon: "AA:BB:CC:DD:EE:FF" has length 17, so substring(12,14) is "EE" and
            // substring(15,17) is "FF", giving name_EEFF. The address needs at least five
            // characters.
            String bleAddress = device.getBleAddress();
            int length = bleAddress.length();
            String deviceName = device.getBleName() + "_" +
                    bleAddress.substring(length - 5, length - 3) +
                    bleAddress.substring(length - 2, length);
            ToastUtil.showToast(BleTestActivity.this, "连接超时:" + deviceName);
        }

        @Override
        public void onConnectCancel(BleDevice device) {
            super.onConnectCancel(device);
            // Same name_XXYY label as on timeout, used only for the log line.
            String bleAddress = device.getBleAddress();
            int length = bleAddress.length();
            String deviceName = device.getBleName() + "_" +
                    bleAddress.substring(length - 5, length - 3) +
                    bleAddress.substring(length - 2, length);
            Log.e(TAG, "onConnectCancel: " + deviceName);
        }

        @Override
        public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
            super.onServicesDiscovered(device, gatt);
            // The list is changed on the UI thread, as the adapter requires; clearing first keeps
            // a second discovery from adding the services twice.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gattServices.clear();
                    gattServices.addAll(gatt.getServices());
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onReady(BleDevice device) {
            super.onReady(device);

            // Once the device is ready, notifications are enabled; each incoming value is logged
            // and shown in a toast as hex.
            ble.enableNotify(device, true, new BleNotifyCallback<BleDevice>() {
                @Override
                public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
                    BleLog.e(TAG, "onChanged==uuid:" + characteristic.getUuid().toString());
                    BleLog.e(TAG, "onChanged==data:" + ByteUtils.toHexString(characteristic.getValue()));
                    // showToastInThread is used because this callback may not run on the main
                    // thread.
                    ToastUtil.showToastInThread(BleTestActivity.this,
                            String.format("收到设备通知数据: %s", ByteUtils.toHexString(characteristic.getValue())));
                }

                @Override
                public void onNotifySuccess(BleDevice device) {
                    super.onNotifySuccess(device);
                    // Builds the same name_XXYY label as the connect callbacks, for the log.
                    String bleAddress = device.getBleAddress();
                    int length = bleAddress.length();
                    String deviceName = device.getBleName() + "_" +
                            bleAddress.substring(length - 5, length - 3) +
                            bleAddress.substring(length - 2, length);
                    BleLog.e(TAG, "onNotifySuccess: " + deviceName);
                }
            });
        }
    };

    /**
     * Binds one row per characteristic of a single service: the property list, the read, write and
     * notify icons that match its properties, and one row per descriptor. As an inner class it
     * reaches bleDevice, showListPopupView and showWriteDialog of the activity.
     */
    public class CharacteristicAdapter extends MyBaseAdapter<BluetoothGattCharacteristic> {
        /**
         * Used to post read and notification results back onto the UI thread.
         */
        private Activity activity;

        public CharacteristicAdapter(Activity activity, int layoutId, List<BluetoothGattCharacteristic> dataList) {
            super(activity, layoutId, dataList, false);
            this.activity = activity;
        }

        @Override
        public void bindViewHolder(BaseViewHolder holder, BluetoothGattCharacteristic characteristic, int pos) {
            TextView tvCharacteristic = holder.getView(R.id.tv_char_uuid);
            TextView tvProperties = holder.getView(R.id.tv_properties);
            TextView tvReadValue = holder.getView(R.id.tv_read_value);
            ImageView ivRead = holder.getView(R.id.iv_read);
            ImageView ivWrite = holder.getView(R.id.iv_write);
            ImageView ivNotify = holder.getView(R.id.iv_notify);
            ivRead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The read targets the first entry of the library's list of connected devices;
                    // when that list is empty the tap does nothing.
                    List<BleDevice> bleDevices = Ble.getInstance().getConnectedDevices();
                    UUID service = characteristic.getService().getUuid();
                    UUID characUiid = characteristic.getUuid();
                    if (!bleDevices.isEmpty()) {
                        Ble.getInstance().readByUuid(
                                bleDevices.get(0),
                                service,
                                characUiid,
                                new BleReadCallback<BleDevice>() {
                                    @Override
                                    public void onReadSuccess(BleDevice device, final BluetoothGattCharacteristic characteristic) {
                                        super.onReadSuccess(device, characteristic);
                                        // The read result arrives through a library callback, so
                                        // the label is updated inside runOnUiThread.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tvReadValue.setVisibility(View.VISIBLE);
                                                tvReadValue.setText(String.format("value: %s%s", "(0x)",
                                                        ByteUtils.bytes2HexStr(characteristic.getValue())));
                                            }
                                        });
                                    }

                                    @Override
                                    public void onReadFailed(BleDevice device, int failedCode) {
                                        super.onReadFailed(device, failedCode);
                                        // A failed read shows the library's failure code.
                                        ToastUtil.showToastInThread(activity, "读取特征失败:" + failedCode);
                                    }
                                });
                    }
                }
            });
            ivWrite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The screen's connected strip carries the tapped characteristic and its
                    // service into the command list, so the group commands of cases 2-7 reach it.
                    // With the descriptor set to null, custom writes from case 0 pass a null
                    // descriptor to showWriteDialog.
                    BleBaseDevice device = (BleBaseDevice) bleDevice;
                    device.setGattService(characteristic.getService());
                    device.setWriteCharacteristic(characteristic);
                    device.setWriteDescriptor(null);

                    // 弹窗-操作列表
                    ArrayList<BaseItemBean> itemList = new ArrayList<>();
                    // The ids and the order of these entries match the switch positions in
                    // showListPopupView; reordering the list changes which command each entry
                    // sends.
                    itemList.add(BaseItemBean.builder(BleTestActivity.this).setId(0).setKey("自定义命令").setSelected(false).build());
                    itemList.add(BaseItemBean.builder(BleTestActivity.this).setId(1).setKey("1.开关灯").setSelected(false).build());
                    itemList.add(BaseItemBean.builder(BleTestActivity.this).setId(2).setKey("2.调节亮度").setSelected(false).build());
                    itemList.add(BaseItemBean.builder(BleTestActivity.this).setId(3).setKey("3.颜色调节").setSelected(false).build());
                    itemList.add(BaseItemBean.builder(BleTestActivity.this).setId(4).setKey("4.外置麦克风").setSelected(false).build());
                    itemList.add(BaseItemBean.builder(BleTestActivity.this).setId(5).setKey("5.倒计时").setSelected(false).build());
                    itemList.add(BaseItemBean.builder(BleTestActivity.this).setId(6).setKey("6.调整线序").setSelected(false).build());
                    itemList.add(BaseItemBean.builder(BleTestActivity.this).setId(7).setKey("7.场景模式").setSelected(false).build());
                    showListPopupView(device, "测试BLE命令", itemList);
                }
            });
            ivNotify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<BleDevice> bleDevices = Ble.getInstance().getConnectedDevices();
                    UUID service = characteristic.getService().getUuid();
                    UUID charact = characteristic.getUuid();
                    // A null tag means notifications are off, so the tap asks to enable them;
                    // onNotifySuccess sets the tag to true so the next tap passes false, and
                    // onNotifyCanceled clears it again.
                    final boolean notifyTag = ivNotify.getTag() == null;
                    if (!bleDevices.isEmpty()) {
                        // Like the read, this goes to the first connected device and does nothing
                        // when none is connected.
                        Ble.getInstance().enableNotifyByUuid(
                                bleDevices.get(0),
                                notifyTag,
                                service,
                                charact,
                                new BleNotifyCallback<BleDevice>() {
                                    @Override
                                    public void onChanged(BleDevice device, final BluetoothGattCharacteristic characteristic) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Each notified value replaces the label text, so
                                                // only the latest value is shown.
                                                tvReadValue.setVisibility(View.VISIBLE);
                                                tvReadValue.setText(String.format("Notifications enabled\nvalue: %s%s", "(0x)",
                                                        ByteUtils.bytes2HexStr(characteristic.getValue())));
                                            }
                                        });
                                    }

                                    @Override
                                    public void onNotifySuccess(BleDevice device) {
                                        super.onNotifySuccess(device);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The tag and the icon change only after the library
                                                // confirms, not on the tap itself.
                                                ivNotify.setTag(true);
                                                ivNotify.setImageResource(R.drawable.bt_notify_open_vector);
                                                tvReadValue.setText("Notifications enabled");
                                            }
                                        });
                                    }

                                    @Override
                                    public void onNotifyCanceled(BleDevice device) {
                                        super.onNotifyCanceled(device);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Clearing the tag makes the next tap send an enable
                                                // request again.
                                                ivNotify.setTag(null);
                                                ivNotify.setImageResource(R.drawable.bt_notify_close_vector);
                                                tvReadValue.setText("Notifications and indications disabled");
                                            }
                                        });
                                    }
                                });
                    }
                }
            });
            // Container that holds the descriptor rows built below.
            final LinearLayout llDesc = holder.getView(R.id.ll_desc);
            tvCharacteristic.setText(getUuid(characteristic.getUuid().toString()));
            // Property bit mask, e.g. 0x12 is PROPERTY_READ (0x02) plus PROPERTY_NOTIFY (0x10),
            // which shows the read and notify icons.
            int charaProp = characteristic.getProperties();
            StringBuilder propName = new StringBuilder();
            // Each property bit adds its name and shows the matching action icon. WRITE and
            // WRITE_NO_RESPONSE share the write icon; NOTIFY and INDICATE share the notify icon. A
            // reused holder first hides the icons of the characteristic it showed before.
            ivRead.setVisibility(View.GONE);
            ivWrite.setVisibility(View.GONE);
            ivNotify.setVisibility(View.GONE);
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                propName.append("READ,");
                ivRead.setVisibility(View.VISIBLE);
            }
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                propName.append("WRITE,");
                ivWrite.setVisibility(View.VISIBLE);
            }
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                propName.append("WRITE_NO_RESPONSE,");
                ivWrite.setVisibility(View.VISIBLE);
            }
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                propName.append("NOTIFY,");
                ivNotify.setVisibility(View.VISIBLE);
            }
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                propName.append("INDICATE,");
                ivNotify.setVisibility(View.VISIBLE);
            }
            // The trailing comma is dropped, e.g. "READ,NOTIFY," becomes "READ,NOTIFY". With none
            // of the checked bits set, the properties list is empty.
            if (propName.length() > 0) {
                propName.deleteCharAt(propName.length() - 1);
            }
            // With no matching bits this reads "Properties: " with nothing after it.
            tvProperties.setText(String.format("Properties: %s", propName.toString()));
            // A reused holder still has the previous characteristic's descriptor rows, so they are
            // removed before rebuilding.
            llDesc.removeAllViews();
            final List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
            Log.e("descriptors", "convert: " + descriptors.size());
            // The "Descriptors:" header is added only when there is at least one descriptor.
            if (descriptors.size() > 0) {
                TextView textView = new TextView(mContext);
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.myGrayDark));
                textView.setText("Descriptors:");
                llDesc.addView(textView);
                for (final BluetoothGattDescriptor descriptor : descriptors) {
                    // Inflated against llDesc for its layout parameters but not attached; addView
                    // below attaches it after its fields are set.
                    View v = LayoutInflater.from(mContext).inflate(R.layout.item_descriptor, llDesc, false);
                    ImageView ivRead2 = v.findViewById(R.id.iv_read);
                    ImageView ivWrite2 = v.findViewById(R.id.iv_write);
                    TextView tvDescType = v.findViewById(R.id.tv_desc_type);
                    TextView tvDescUuid = v.findViewById(R.id.iv_desc_uuid);
                    final TextView tvDescReadValue = v.findViewById(R.id.tv_read_value);
                    String uuid = getUuid(descriptor.getUuid().toString());
                    // getUuid turns the standard configuration descriptor into a "0x2902" form, so
                    // this test finds it; its write icon is made INVISIBLE so it keeps its space,
                    // and its type label is replaced.
                    if (uuid.contains("0x2902")) {
                        ivWrite2.setVisibility(View.INVISIBLE);
                        tvDescType.setText("Client Characteristic Configuration");
                    }
                    tvDescUuid.setText(uuid);
                    llDesc.addView(v);
                    // Each descriptor row is new on every bind, so no reset of these views is
                    // needed.
                    ivRead2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            List<BleDevice> bleDevices = Ble.getInstance().getConnectedDevices();
                            UUID service = characteristic.getService().getUuid();
                            UUID characUiid = characteristic.getUuid();
                            if (!bleDevices.isEmpty()) {
                                // Reads from the first connected device, addressed by service,
                                // characteristic and descriptor UUIDs.
                                Ble.getInstance().readDesByUuid(
                                        bleDevices.get(0),
                                        service,
                                        characUiid,
                                        descriptor.getUuid(),
                                        new BleReadDescCallback<BleDevice>() {
                                            @Override
                                            public void onDescReadSuccess(BleDevice device, final BluetoothGattDescriptor descriptor) {
                                                super.onDescReadSuccess(device, descriptor);
                                                if ("".equals(descriptor.getUuid().toString())) {
                                                    return;
                                                }
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        tvDescReadValue.setVisibility(View.VISIBLE);
                                                        // Descriptor bytes are shown decoded as UTF-8 text,
                                                        // unlike characteristic reads, which are shown as
                                                        // hex.
                                                        try {
                                                            tvDescReadValue.setText(
                                                                    String.format("value: %s",
                                                                            new String(descriptor.getValue(), "UTF-8")));
                                                        } catch (UnsupportedEncodingException e) {
                                                            // If decoding throws, the stack trace is printed and
                                                            // the label keeps its earlier text.
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onDescReadFailed(BleDevice device, int failedCode) {
                                                super.onDescReadFailed(device, failedCode);
                                                // A failed descriptor read shows the library's
                                                // failure code.
                                                ToastUtil.showToastInThread(activity, "读取描述失败:" + failedCode);
                                            }
                                        });
                            }
                        }
                    });
                    ivWrite2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the hex-input dialog bound to this descriptor, so what is sent
                            // is tied to the descriptor and not only to the characteristic.
                            showWriteDialog(characteristic, descriptor);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns "UUID: 0x" plus the 16-bit part produced by uuid128To16 when the string is on the
     * Bluetooth base UUID; any other string is returned unchanged.
     */
    public static String getUuid(String str) {
        if (UuidUtils.isBaseUUID(str)) {
            return "UUID: 0x" + UuidUtils.uuid128To16(str, true);
        }
        return str;
    }

    /**
     * Light state flipped by each use of command 1; it starts false, so the first press sends
     * "on".
     */
    private boolean isTurnOn = false;
    /**
     * Timer enable flag flipped by each use of command 5; the first press sends enabled.
     */
    private boolean isTimerEnable = false;

    /**
     * Shows the command popup for one device and sends the chosen command, with test values drawn
     * at random for most commands.
     */
    public void showListPopupView(BleBaseDevice device, String title, ArrayList<BaseItemBean> itemList) {
        // 设备集合（仅限一台）
        List<BleBaseDevice> deviceList = new ArrayList<>();
        // The BleManager group commands take a list, so the single device is wrapped in one.
        deviceList.add(device);

        // 弹窗
        MyListCenterPopupView listPopupView = new MyListCenterPopupView(BleTestActivity.this, title, itemList, false);
        // Touching outside does not close the popup; the listener is set right after showing it,
        // before the user can choose an entry.
        new XPopup.Builder(BleTestActivity.this)
                .dismissOnTouchOutside(false/*是否开关外围关闭*/)
                .asCustom(listPopupView)
                .show();
        listPopupView.setListener(new MyListCenterPopupView.SimpleListener() {
            @Override
            public void onItemClick(int position) {
                // 蓝牙命令
                switch (position) {
                    case 0: {
                        // 自定义写入
                        showWriteDialog(device.getWriteCharacteristic(), device.getWriteDescriptor());
                        break;
                    }
                    case 1: {
                        // 切换开关灯
                        isTurnOn = !isTurnOn;
                        MyLogUtil.e(MyLogUtil.BT, "=== 操作->开关灯：" + (isTurnOn ? "开灯" : "关灯"));
                        // This command takes the characteristic and descriptor directly instead of
                        // the device list.
                        BleManager.getInstance().TurnOnOFF(
                                device.getWriteCharacteristic(),
                                device.getWriteDescriptor(),
                                isTurnOn);
                        ToastUtil.showToast(BleTestActivity.this, isTurnOn ? "开灯" : "关灯");
                        break;
                    }
                    case 2: {
                        // 调节亮度
                        int level = new Random().nextInt(100 + 1);
                        MyLogUtil.e(MyLogUtil.BT, "=== 操作->调亮度：" + "亮度切换到：" + level);
                        BleManager.getInstance().BrightAdjust(deviceList, level);
                        ToastUtil.showToast(BleTestActivity.this, "亮度切换到：" + level);
                        break;
                    }
                    case 3: {
                        // 调节颜色
                        int RValue = new Random().nextInt(255 + 1);
                        int GValue = new Random().nextInt(255 + 1);
                        int BValue = new Random().nextInt(255 + 1);
                        int WValue = new Random().nextInt(255 + 1);
                        int MValue = new Random().nextInt(255 + 1);
                        int SmoothValue = new Random().nextInt(1 + 1);
                        String msg = "RGB= " + RValue + "," + GValue + "," + BValue +
                                ", " + "WM= " + WValue + "," + MValue +
                                ", " + "平滑：" + (SmoothValue == 1 ? "打开" : "关闭");
                        MyLogUtil.e(MyLogUtil.BT, "=== 操作->调颜色：" + msg);
                        BleManager.getInstance().ColorAdjust(
                                deviceList, RValue, GValue, BValue, WValue, MValue, SmoothValue);
                        ToastUtil.showToast(BleTestActivity.this, msg);
                        break;
                    }
                    case 4: {
                        // 外置麦克风
                        int micLevel = new Random().nextInt(4);
                        int micChannel = new Random().nextInt(100 + 1);
                        MyLogUtil.e(MyLogUtil.BT, "=== 操作->外置麦：" + "模式= " + micLevel + ",灵敏度= " + micChannel);
                        BleManager.getInstance().ExtMicMode(deviceList, micLevel, micChannel);
                        ToastUtil.showToast(BleTestActivity.this, "外麦模式= " + micLevel + ",灵敏度= " + micChannel);
                        break;
                    }
                    case 5: {
                        // 倒计时
                        isTimerEnable = !isTimerEnable;
                        // nextInt(1440) gives 0 to 1439, so time ranges from 1 to 1440 minutes and
                        // is never zero.
                        int time = new Random().nextInt(24 * 60) + 1;
                        MyLogUtil.e(MyLogUtil.BT, "=== 操作->倒计时__使能= "
                                + (isTimerEnable ? "开" : "关") + time + "分后 " + "关灯");
                        BleManager.getInstance().DelayerOnOFF(deviceList, isTimerEnable, false, time);
                        ToastUtil.showToast(BleTestActivity.this, "倒计时：" + time + "分后 " + (isTimerEnable ? "开灯" : "关灯"));
                        break;
                    }
                    case 6: {
                        // 调线序
                        int lineSequence = new Random().nextInt(6);
                        MyLogUtil.e(MyLogUtil.BT, "=== 操作->调线序：" + lineSequence);
                        BleManager.getInstance().LineSequence(deviceList, lineSequence);
                        ToastUtil.showToast(BleTestActivity.this, "线序调整：" + lineSequence);
                        break;
                    }
                    case 7: {
                        // 场景模式
                        int index = new Random().nextInt(Constants.BT_MODE_PRESET_EFFECT.length);
                        int speed = new Random().nextInt(100 + 1);
                        MyLogUtil.e(MyLogUtil.BT, "=== 操作->场景模式：" + "Index= " + index + ",Speed= " + speed);
                        BleManager.getInstance().ModeAdjust(deviceList, speed, index);
                        ToastUtil.showToast(BleTestActivity.this, "场景模式= " + index + ",速度= " + speed);
                        break;
                    }
                    // Positions outside 0 to 7 do nothing.
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 自定义写入
     */
    private void showWriteDialog(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
        // Asks for a hex string and writes its bytes through BleManager to the given
        // characteristic and descriptor, which may be null.
        final EditText editText = new EditText(BleTestActivity.this);
        editText.setHintTextColor(ContextCompat.getColor(BleTestActivity.this, R.color.myGrayDark));
        editText.setHint("New value");
        AlertDialog.Builder builder = new AlertDialog.Builder(BleTestActivity.this)
                .setTitle("Write value")
                .setPositiveButton("SEND", null)
                .setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss())
                .setView(editText, ColorUtil.dp2px(BleTestActivity.this, 20), 0, ColorUtil.dp2px(BleTestActivity.this, 20), 0);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The positive button exists only after the dialog is shown, which is why its
                // listener is attached in onShow.
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String text = editText.getText().toString();
                        // Blank or whitespace-only input is rejected with an error on the field.
                        if (TextUtils.isEmpty(text.trim())) {
                            editText.requestFocus();
                            editText.setError("值不能为空!");
                        } else {
                            try {
                                // The dialog closes only after the write call returns; if hex
                                // parsing throws NumberFormatException, the error is shown and the
                                // dialog stays open.
                                BleManager.getInstance().Write(characteristic, descriptor, ByteUtils.hexStr2Bytes(text.trim()));
                                dialog.dismiss();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                editText.requestFocus();
                                editText.setError("请输入十六进制字符!");
                            }
                        }
                    }
                });
            }
        });
        // Showing the dialog triggers the OnShowListener above.
        dialog.show();
    }

    /**
     * Writes to the first connected device and does nothing when none is connected; a null
     * descriptor selects a characteristic write, any other selects a descriptor write.
     */
    private void write(BluetoothGattCharacteristic characteristic,
                       BluetoothGattDescriptor descriptor,
                       byte[] hex) {
        List<BleDevice> bleDevices = Ble.getInstance().getConnectedDevices();
        UUID service = characteristic.getService().getUuid();
        UUID character = characteristic.getUuid();
        if (!bleDevices.isEmpty()) {
            final BleDevice bleDevice = bleDevices.get(0);
            if (descriptor == null) {
                writeChar(bleDevice, hex, service, character);
            } else {
                writeDes(bleDevice, hex, service, character, descriptor);
            }
        }
    }

    /**
     * 特征写入
     */
    private void writeChar(BleDevice bleDevice, byte[] hex, UUID service, UUID character) {
        // Addresses the characteristic by its service and characteristic UUIDs; results are
        // reported by toasts from the callback thread.
        Ble.getInstance().writeByUuid(
                bleDevice,
                hex,
                service,
                character,
                new BleWriteCallback<BleDevice>() {
                    @Override
                    public void onWriteSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
                        ToastUtil.showToastInThread(BleTestActivity.this, "写入特征成功:");
                    }

                    @Override
                    public void onWriteFailed(BleDevice device, int failedCode) {
                        super.onWriteFailed(device, failedCode);
                        ToastUtil.showToastInThread(BleTestActivity.this, "写入特征失败:" + failedCode);
                    }
                });
    }

    /**
     * 描述写入
     */
    private void writeDes(BleDevice bleDevice, byte[] hex, UUID service, UUID character, BluetoothGattDescriptor descriptor) {
        // Addresses the descriptor by service, characteristic and descriptor UUIDs; success and
        // failure are reported by toasts.
        Ble.getInstance().writeDesByUuid(
                bleDevice,
                hex,
                service,
                character,
                descriptor.getUuid(),
                new BleWriteDescCallback<BleDevice>() {
                    @Override
                    public void onDescWriteSuccess(BleDevice device, BluetoothGattDescriptor descriptor) {
                        super.onDescWriteSuccess(device, descriptor);
                        ToastUtil.showToastInThread(BleTestActivity.this, "写入描述成功:");
                    }

                    @Override
                    public void onDescWriteFailed(BleDevice device, int failedCode) {
                        super.onDescWriteFailed(device, failedCode);
                        ToastUtil.showToastInThread(BleTestActivity.this, "写入描述失败:" + failedCode);
                    }
                });
    }
}
