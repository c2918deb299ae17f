// Stands in for the LED strips (BLE devices named VC-BLELIGHT) on Robolectric's Bluetooth shadows: an enabled adapter,
// location on, strips that answer a scan, accept a GATT connection, offer service ff10 (notify ff11, write ff12 with a
// user description) and keep every frame written to ff12. A strip taken out of range loses its link and answers
// neither scans nor connections until it is put in range again. GATT answers are posted to the main looper, as a
// real stack answers later.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class LedStrips {
    public static final String NAME = "VC-BLELIGHT";
    public static final UUID SERVICE = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The user description of the write characteristic (readable and writable). */
    private static final UUID LABEL = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    /** The status a GATT client gets when the link times out (HCI connection timeout). */
    private static final int LINK_TIMEOUT = 8;
    private static final Map<String, List<String>> FRAMES = new HashMap<>();

    private LedStrips() {}

    /**
     * Turns Bluetooth (with BLE) and location on, and puts strips with these addresses in range: they answer scans
     * (also scans already running) and accept connections. Their frame logs start empty.
     */
    public static void inRange(String... addresses) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        for (String address : addresses) {
            synchronized (FRAMES) {
                FRAMES.put(address, new ArrayList<>());
            }
            BluetoothDevice device = adapter.getRemoteDevice(address);
            shadowOf(device).setName(NAME);
            shadowOf(device).setGattConnectionInterceptor(gatt -> accept(address, gatt));
            ScanResult result = new ScanResult(device, advertisement(), -50, SystemClock.elapsedRealtimeNanos());
            shadowOf(scanner).addScanResult(result);
            for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
                if (scan.scanCallback() != null && matches(scan.scanFilters(), result))
                    main(() -> scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
    }

    /** Takes the strip out of range: its link times out, and it answers neither scans nor connections. */
    @SuppressWarnings("unchecked")
    public static void outOfRange(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            Field results = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
            results.setAccessible(true);
            ((Set<ScanResult>) results.get(shadowOf(adapter.getBluetoothLeScanner())))
                    .removeIf(r -> r.getDevice().getAddress().equals(address));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(null);
        shadowOf(device).simulateGattConnectionChange(LINK_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** The frames written to the strip's write characteristic, oldest first, as upper-case hex without separators. */
    public static List<String> framesOf(String address) {
        synchronized (FRAMES) {
            List<String> frames = FRAMES.get(address);
            return frames == null ? Collections.emptyList() : new ArrayList<>(frames);
        }
    }

    private static ScanRecord advertisement() {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] adv = new byte[3 + 4 + 2 + name.length];
        byte[] head = {2, 0x01, 0x06, 3, 0x03, 0x10, (byte) 0xFF, (byte) (name.length + 1), 0x09};
        System.arraycopy(head, 0, adv, 0, head.length);
        System.arraycopy(name, 0, adv, head.length, name.length);
        return ScanRecord.parseFromBytes(adv);
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter f : filters) if (f.matches(result)) return true;
        return false;
    }

    private static void main(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Offers the strip's service on a new GATT client, answers its calls on the main looper, and connects it. */
    private static void accept(String address, BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor label = new BluetoothGattDescriptor(LABEL,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        label.setValue(NAME.getBytes(StandardCharsets.UTF_8));
        write.addDescriptor(label);
        notify.setValue(new byte[0]);
        write.setValue(new byte[0]);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                main(() -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                main(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (WRITE.equals(c.getUuid())) {
                    StringBuilder hex = new StringBuilder();
                    for (byte b : c.getValue()) hex.append(String.format("%02X", b & 0xFF));
                    synchronized (FRAMES) {
                        FRAMES.get(address).add(hex.toString());
                    }
                }
                main(() -> app.onCharacteristicWrite(g, c, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                main(() -> app.onCharacteristicRead(g, c, value, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                main(() -> app.onCharacteristicRead(g, c, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                main(() -> app.onDescriptorWrite(g, d, status));
            }

            @Override
            public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
                main(() -> app.onDescriptorRead(g, d, status, value));
            }

            @Override
            public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                main(() -> app.onDescriptorRead(g, d, status));
            }
        });
        shadow.notifyConnection(address);
    }
}
