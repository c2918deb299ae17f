// Stands in for Android-BLE's Ble (cn.com.heaton.blelibrary): BLE scanning, GATT connections, reads, writes and
// notifications on the Android Bluetooth APIs. Every callback is posted to the main thread.
package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadDescCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleStatusCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteDescCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.BleFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Ble<T extends BleDevice> {
    public interface InitCallback {
        void success();
        void failed(int failedCode);
    }

    private static final int NOT_SUPPORTED = 2005, BLE_DISABLED = 2006, SCAN_ALREADY = 2020, MAX_CONNECTIONS = 2031,
            OP_REFUSED = 2040, LINK_LOST = 2041;
    private static final int WRITE = 0, READ = 1, NOTIFY = 2, DESC_WRITE = 3, DESC_READ = 4;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Options OPTIONS = new Options();
    private static Ble<?> INSTANCE;

    private final Object locker = new Object();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<T, Link> links = new IdentityHashMap<>();
    private final List<T> connected = new ArrayList<>();
    private final Set<String> seen = new HashSet<>();
    private final Runnable scanTimeout = this::stopScan;
    private Context context, receiverContext;
    private BleStatusCallback statusCallback;
    private BleScanCallback<T> scanCallback;
    private volatile ScanCallback leCallback;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) return;
            adapterChanged(state == BluetoothAdapter.STATE_ON);
            if (statusCallback != null) statusCallback.onBluetoothStatusChanged(state == BluetoothAdapter.STATE_ON);
        }
    };

    @SuppressWarnings("unchecked")
    public static <T extends BleDevice> Ble<T> getInstance() {
        if (INSTANCE == null) INSTANCE = new Ble<>();
        return (Ble<T>) INSTANCE;
    }

    public static Options options() {
        return OPTIONS;
    }

    private Ble<T> init(Context c, InitCallback callback) {
        context = c.getApplicationContext();
        registerReceiver();
        boolean ok = isSupportBle(context);
        main.post(() -> { if (ok) callback.success(); else callback.failed(NOT_SUPPORTED); });
        return this;
    }

    public void setBleStatusCallback(BleStatusCallback callback) {
        statusCallback = callback;
        registerReceiver();
    }

    private void registerReceiver() {
        if (context == null || receiverContext == context) return;
        receiverContext = context;
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private static void log(String msg) {
        if (OPTIONS.logBleEnable) Log.d(OPTIONS.logTAG, msg);
    }

    public boolean isSupportBle(Context c) {
        return adapter() != null && c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBleEnable() {
        BluetoothAdapter a = adapter();
        return a != null && a.isEnabled();
    }

    public boolean isScanning() {
        return leCallback != null;
    }

    public Object getLocker() {
        return locker;
    }

    // ---------------------------------------------------------------- scanning

    public void startScan(BleScanCallback<T> callback) {
        synchronized (locker) {
            BluetoothLeScanner scanner = isBleEnable() ? adapter().getBluetoothLeScanner() : null;
            if (scanner == null || leCallback != null) {
                int code = scanner == null ? BLE_DISABLED : SCAN_ALREADY;
                main.post(() -> callback.onScanFailed(code));
                return;
            }
            scanCallback = callback;
            seen.clear();
            ScanCallback le = leCallback = new ScanCallback() {
                @Override public void onScanResult(int callbackType, ScanResult result) { main.post(() -> found(this, result)); }
                @Override public void onBatchScanResults(List<ScanResult> results) { for (ScanResult r : results) onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r); }
                @Override public void onScanFailed(int errorCode) { main.post(() -> scanFailed(this, errorCode)); }
            };
            main.post(callback::onStart);
            log("scan start");
            scanner.startScan(OPTIONS.scanFilter == null ? null : Collections.singletonList(OPTIONS.scanFilter),
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), le);
            main.postDelayed(scanTimeout, OPTIONS.scanPeriod);
        }
    }

    public void stopScan() {
        BleScanCallback<T> callback;
        synchronized (locker) {
            if (leCallback == null) return;
            main.removeCallbacks(scanTimeout);
            BluetoothLeScanner scanner = isBleEnable() ? adapter().getBluetoothLeScanner() : null;
            if (scanner != null) scanner.stopScan(leCallback);
            leCallback = null;
            callback = scanCallback;
        }
        log("scan stop");
        main.post(callback::onStop);
    }

    private void found(ScanCallback source, ScanResult result) {
        T device;
        BleScanCallback<T> callback;
        android.bluetooth.le.ScanRecord record = result.getScanRecord();
        synchronized (locker) {
            String address = result.getDevice().getAddress();
            if (source != leCallback || !seen.add(address) && OPTIONS.ignoreRepeat) return;
            device = linked(address);
            if (device == null) {
                String name = record != null && record.getDeviceName() != null ? record.getDeviceName() : result.getDevice().getName();
                device = newDevice(address, name);
            }
            callback = scanCallback;
        }
        callback.onLeScan(device, result.getRssi(), record == null ? null : record.getBytes());
    }

    private void scanFailed(ScanCallback source, int errorCode) {
        BleScanCallback<T> callback;
        synchronized (locker) {
            if (source != leCallback) return;
            main.removeCallbacks(scanTimeout);
            leCallback = null;
            callback = scanCallback;
        }
        callback.onScanFailed(errorCode);
    }

    @SuppressWarnings("unchecked")
    private T newDevice(String address, String name) {
        return OPTIONS.factory != null ? (T) OPTIONS.factory.create(address, name) : (T) new BleDevice(address, name);
    }

    private T linked(String address) {
        for (T d : links.keySet()) if (address.equals(d.getBleAddress())) return d;
        return null;
    }

    // ---------------------------------------------------------------- connections

    private interface Call<C> {
        void on(C c);
    }

    private void fire(Link l, Call<BleConnectCallback<T>> call) {
        main.post(() -> {
            BleConnectCallback<T> c = l.callback;
            if (c != null) call.on(c);
        });
    }

    public void connect(T device, BleConnectCallback<T> callback) {
        synchronized (locker) {
            Link l = links.get(device);
            if (l == null) links.put(device, l = new Link(device));
            l.callback = callback;
            if (!device.isDisconnected()) return;
            l.manual = false;
            main.removeCallbacks(l.reconnect);
            int error = !isBleEnable() ? BLE_DISABLED : active() >= OPTIONS.maxConnectNum ? MAX_CONNECTIONS : 0;
            if (error != 0) fire(l, c -> c.onConnectException(device, error));
            else open(l);
        }
    }

    private int active() {
        int n = 0;
        for (Link l : links.values()) if (l.gatt != null) n++;
        return n;
    }

    private void open(Link l) {
        log("connect " + l.device.getBleAddress());
        l.device.setConnectionState(BleDevice.CONNECTING);
        fire(l, c -> c.onConnectionChanged(l.device));
        BluetoothDevice remote = adapter().getRemoteDevice(l.device.getBleAddress());
        l.gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? remote.connectGatt(context, false, l, BluetoothDevice.TRANSPORT_LE)
                : remote.connectGatt(context, false, l);
        main.postDelayed(l.timeout, OPTIONS.connectTimeout);
    }

    /** Closes the link's GATT client, fails its pending operations and marks the device disconnected. */
    private void drop(Link l) {
        main.removeCallbacks(l.timeout);
        if (l.gatt != null) {
            l.gatt.disconnect();
            l.gatt.close();
        }
        l.gatt = null;
        l.ready = false;
        if (l.current != null) result(l, l.current, null, LINK_LOST);
        for (Op op : l.queue) result(l, op, null, LINK_LOST);
        l.current = null;
        l.queue.clear();
        l.notifies.clear();
        connected.remove(l.device);
        l.device.setConnectionState(BleDevice.DISCONNECT);
    }

    private void stateChanged(Link l, BluetoothGatt g, int status, int state) {
        synchronized (locker) {
            if (g != l.gatt) return;
            T d = l.device;
            log("state " + d.getBleAddress() + " status=" + status + " state=" + state);
            if (status == BluetoothGatt.GATT_SUCCESS && state == BluetoothProfile.STATE_CONNECTED) {
                main.removeCallbacks(l.timeout);
                d.setConnectionState(BleDevice.CONNECTED);
                if (!connected.contains(d)) connected.add(d);
                fire(l, c -> c.onConnectionChanged(d));
                g.discoverServices();
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && state != BluetoothProfile.STATE_DISCONNECTED) return;
            boolean wasConnecting = d.isConnecting();
            drop(l);
            if (wasConnecting && status != BluetoothGatt.GATT_SUCCESS) fire(l, c -> c.onConnectException(d, status));
            fire(l, c -> c.onConnectionChanged(d));
            if (!wasConnecting && !l.manual && OPTIONS.autoConnect) main.postDelayed(l.reconnect, 1000);
        }
    }

    private void discovered(Link l, BluetoothGatt g, int status) {
        synchronized (locker) {
            if (g != l.gatt) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                g.disconnect();
                return;
            }
            l.ready = true;
        }
        fire(l, c -> c.onServicesDiscovered(l.device, g));
        fire(l, c -> c.onReady(l.device));
    }

    private void timedOut(Link l) {
        synchronized (locker) {
            if (!l.device.isConnecting()) return;
            drop(l);
            fire(l, c -> c.onConnectTimeOut(l.device));
            fire(l, c -> c.onConnectionChanged(l.device));
        }
    }

    private void reconnect(Link l) {
        synchronized (locker) {
            if (!l.manual && l.device.isDisconnected() && isBleEnable() && active() < OPTIONS.maxConnectNum) open(l);
        }
    }

    private void adapterChanged(boolean on) {
        if (!on) stopScan();
        synchronized (locker) {
            for (Link l : links.values()) {
                if (on) reconnect(l);
                else if (l.gatt != null) {
                    drop(l);
                    fire(l, c -> c.onConnectionChanged(l.device));
                }
            }
        }
    }

    public void disconnect(T device) {
        synchronized (locker) {
            Link l = links.get(device);
            if (l == null) return;
            l.manual = true;
            main.removeCallbacks(l.reconnect);
            if (device.isConnected()) l.gatt.disconnect();
            else if (device.isConnecting()) {
                drop(l);
                fire(l, c -> c.onConnectionChanged(device));
            }
        }
    }

    public void disconnect(T device, BleConnectCallback<T> callback) {
        synchronized (locker) {
            Link l = links.get(device);
            if (l != null) l.callback = callback;
            disconnect(device);
        }
    }

    public void disconnectAll() {
        for (T d : getConnectedDevices()) disconnect(d);
    }

    public void cancelConnecting(T device) {
        synchronized (locker) {
            Link l = links.get(device);
            if (l == null || !device.isConnecting()) return;
            l.manual = true;
            drop(l);
            fire(l, c -> c.onConnectCancel(device));
            fire(l, c -> c.onConnectionChanged(device));
        }
    }

    /** Stops delivering to that callback only (a connection or notification callback). */
    public void cancelCallback(Object callback) {
        synchronized (locker) {
            for (Link l : links.values()) {
                if (l.callback == callback) l.callback = null;
                while (l.notifies.values().remove(callback)) ;
            }
        }
    }

    public List<T> getConnectedDevices() {
        synchronized (locker) {
            return new ArrayList<>(connected);
        }
    }

    // ---------------------------------------------------------------- GATT operations, one at a time per device

    public boolean writeByUuid(T device, byte[] data, UUID service, UUID characteristic, BleWriteCallback<T> callback) {
        return enqueue(device, new Op(WRITE, service, characteristic, null, data, false, callback));
    }

    public boolean writeDesByUuid(T device, byte[] data, UUID service, UUID characteristic, UUID descriptor, BleWriteDescCallback<T> callback) {
        return enqueue(device, new Op(DESC_WRITE, service, characteristic, descriptor, data, false, callback));
    }

    public boolean readByUuid(T device, UUID service, UUID characteristic, BleReadCallback<T> callback) {
        return enqueue(device, new Op(READ, service, characteristic, null, null, false, callback));
    }

    public boolean readDesByUuid(T device, UUID service, UUID characteristic, UUID descriptor, BleReadDescCallback<T> callback) {
        return enqueue(device, new Op(DESC_READ, service, characteristic, descriptor, null, false, callback));
    }

    /** Uses the service and notify characteristic from the options; does nothing before services are discovered. */
    public void enableNotify(T device, boolean enable, BleNotifyCallback<T> callback) {
        enableNotifyByUuid(device, enable, OPTIONS.uuidService, OPTIONS.uuidNotifyCha, callback);
    }

    public void enableNotifyByUuid(T device, boolean enable, UUID service, UUID characteristic, BleNotifyCallback<T> callback) {
        enqueue(device, new Op(NOTIFY, service, characteristic, CCCD, null, enable, callback));
    }

    private static final class Op {
        final int kind;
        final UUID service, chr, desc;
        final byte[] data;
        final boolean enable;
        final Object callback;

        Op(int kind, UUID service, UUID chr, UUID desc, byte[] data, boolean enable, Object callback) {
            this.kind = kind; this.service = service; this.chr = chr; this.desc = desc;
            this.data = data; this.enable = enable; this.callback = callback;
        }
    }

    private boolean enqueue(T device, Op op) {
        synchronized (locker) {
            Link l = links.get(device);
            if (l == null || !l.ready || target(l.gatt, op) == null) return false;
            l.queue.add(op);
            next(l);
            return true;
        }
    }

    /** The characteristic (descriptor for descriptor operations) the operation addresses, or null. */
    private static Object target(BluetoothGatt g, Op op) {
        BluetoothGattService s = g.getService(op.service);
        BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(op.chr);
        return c == null || op.kind < DESC_WRITE ? c : c.getDescriptor(op.desc);
    }

    private void next(Link l) {
        while (l.current == null && !l.queue.isEmpty()) {
            Op op = l.current = l.queue.poll();
            if (!issue(l.gatt, op)) {
                l.current = null;
                result(l, op, null, OP_REFUSED);
            }
        }
    }

    private static boolean issue(BluetoothGatt g, Op op) {
        Object t = target(g, op);
        if (t == null) return false;
        switch (op.kind) {
            case WRITE:
                ((BluetoothGattCharacteristic) t).setValue(op.data);
                return g.writeCharacteristic((BluetoothGattCharacteristic) t);
            case READ:
                return g.readCharacteristic((BluetoothGattCharacteristic) t);
            case DESC_WRITE:
                ((BluetoothGattDescriptor) t).setValue(op.data);
                return g.writeDescriptor((BluetoothGattDescriptor) t);
            case DESC_READ:
                return g.readDescriptor((BluetoothGattDescriptor) t);
            default:
                BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) t;
                BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
                if (cccd == null || !g.setCharacteristicNotification(c, op.enable)) return false;
                cccd.setValue(!op.enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                        : (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                return g.writeDescriptor(cccd);
        }
    }

    private void done(Link l, BluetoothGatt g, Object attr, int status) {
        synchronized (locker) {
            Op op = l.current;
            if (g != l.gatt || op == null) return;
            l.current = null;
            if (op.kind == NOTIFY && status == BluetoothGatt.GATT_SUCCESS) {
                if (op.enable) l.notifies.put(op.chr, cast(op.callback));
                else l.notifies.remove(op.chr);
            }
            result(l, op, attr, status);
        }
        // The next operation starts after this result's callback has run, so the callback sees its own value.
        main.post(() -> { synchronized (locker) { next(l); } });
    }

    @SuppressWarnings("unchecked")
    private static <C> C cast(Object o) {
        return (C) o;
    }

    private void result(Link l, Op op, Object attr, int status) {
        T d = l.device;
        boolean ok = status == BluetoothGatt.GATT_SUCCESS;
        if (!ok) log("operation " + op.kind + " on " + op.chr + " failed: " + status);
        main.post(() -> {
            switch (op.kind) {
                case WRITE:
                    BleWriteCallback<T> w = cast(op.callback);
                    if (ok) w.onWriteSuccess(d, (BluetoothGattCharacteristic) attr); else w.onWriteFailed(d, status);
                    break;
                case READ:
                    BleReadCallback<T> r = cast(op.callback);
                    if (ok) r.onReadSuccess(d, (BluetoothGattCharacteristic) attr); else r.onReadFailed(d, status);
                    break;
                case DESC_WRITE:
                    BleWriteDescCallback<T> dw = cast(op.callback);
                    if (ok) dw.onDescWriteSuccess(d, (BluetoothGattDescriptor) attr); else dw.onDescWriteFailed(d, status);
                    break;
                case DESC_READ:
                    BleReadDescCallback<T> dr = cast(op.callback);
                    if (ok) dr.onDescReadSuccess(d, (BluetoothGattDescriptor) attr); else dr.onDescReadFailed(d, status);
                    break;
                default:
                    BleNotifyCallback<T> n = cast(op.callback);
                    if (ok && op.enable) n.onNotifySuccess(d);
                    else if (ok) n.onNotifyCanceled(d);
            }
        });
    }

    private void changed(Link l, BluetoothGatt g, BluetoothGattCharacteristic c) {
        BleNotifyCallback<T> n;
        synchronized (locker) {
            if (g != l.gatt) return;
            n = l.notifies.get(c.getUuid());
        }
        if (n != null) n.onChanged(l.device, c);
    }

    /** One device's connection: its GATT client, callback, operation queue and notification callbacks. */
    private final class Link extends BluetoothGattCallback {
        final T device;
        final ArrayDeque<Op> queue = new ArrayDeque<>();
        final Map<UUID, BleNotifyCallback<T>> notifies = new HashMap<>();
        final Runnable timeout = () -> timedOut(this), reconnect = () -> reconnect(this);
        BleConnectCallback<T> callback;
        BluetoothGatt gatt;
        boolean ready, manual;
        Op current;

        Link(T device) {
            this.device = device;
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) { main.post(() -> stateChanged(this, g, status, newState)); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { main.post(() -> discovered(this, g, status)); }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { main.post(() -> done(this, g, c, status)); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { main.post(() -> done(this, g, c, status)); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { main.post(() -> done(this, g, d, status)); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) { main.post(() -> done(this, g, d, status)); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { main.post(() -> changed(this, g, c)); }
    }

    /** The global options builder; {@link #create} initialises the library with them. */
    public static final class Options {
        String logTAG = "AndroidBLE";
        boolean logBleEnable = true, autoConnect, ignoreRepeat;
        long connectTimeout = 10000, scanPeriod = 10000;
        int maxConnectNum = 7;
        ScanFilter scanFilter;
        UUID uuidService, uuidNotifyCha;
        BleFactory<?> factory;

        public Options setLogTAG(String tag) { logTAG = tag; return this; }
        public Options setLogBleEnable(boolean enable) { logBleEnable = enable; return this; }
        /**
         * This stub drops the flag, unlike the library, which keeps it as one of its options.
         */
        public Options setThrowBleException(boolean enable) { return this; }
        public Options setAutoConnect(boolean enable) { autoConnect = enable; return this; }
        public Options setIgnoreRepeat(boolean ignore) { ignoreRepeat = ignore; return this; }
        public Options setConnectTimeout(long millis) { connectTimeout = millis; return this; }
        public Options setMaxConnectNum(int max) { maxConnectNum = max; return this; }
        public Options setScanPeriod(long millis) { scanPeriod = millis; return this; }
        public Options setScanFilter(ScanFilter filter) { scanFilter = filter; return this; }
        public Options setUuidService(UUID uuid) { uuidService = uuid; return this; }
        /**
         * This stub drops the UUID and offers no write without explicit UUIDs, while the library
         * keeps it as the characteristic for its plain write call.
         */
        public Options setUuidWriteCha(UUID uuid) { return this; }
        public Options setUuidNotifyCha(UUID uuid) { uuidNotifyCha = uuid; return this; }
        public Options setFactory(BleFactory<?> f) { factory = f; return this; }

        public <T extends BleDevice> Ble<T> create(Context context, InitCallback callback) {
            return Ble.<T>getInstance().init(context, callback);
        }
    }
}
