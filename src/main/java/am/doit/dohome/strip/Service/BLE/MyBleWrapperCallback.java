/*
 * Logs each BLE event the library reports through MyLogUtil.e under the BTB tag. Each override
 * first hands the event to the parent callback so its default handling still runs. Device events
 * label the device with its name plus the last two address bytes, built the same way everywhere.
 * No state is kept between calls. Each callback only formats what it receives, such as
 * characteristic values as hex, service counts, status codes and MTU.
 */
package am.doit.dohome.strip.Service.BLE;

import am.doit.dohome.strip.Utils.MyLogUtil;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import cn.com.heaton.blelibrary.ble.callback.wrapper.BleWrapperCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.ScanRecord;
import cn.com.heaton.blelibrary.ble.utils.ByteUtils;

/**
 * Each override keeps the parent's signature and only adds logging.
 */
public class MyBleWrapperCallback extends BleWrapperCallback<BleDevice> {
    @Override
    public void onChanged(final BleDevice device, final BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        // super runs before logging, so the library's own handling happens first.
        super.onChanged(device, bluetoothGattCharacteristic);
        String deviceName = device.getBleAddress();
        int length = deviceName.length();
        // The label is the name, an underscore, then the address characters at length-5..length-3
        // and length-2..length. For "AA:BB:CC:DD:EE:FF" and the name "Lamp" this gives
        // "Lamp_EEFF". An address shorter than five characters makes substring throw.
        deviceName = device.getBleName() + "_" + deviceName.substring(length - 5, length - 3) + deviceName.substring(length - 2, length);
        // The characteristic's value is printed as hex, exactly as received.
        MyLogUtil.e(MyLogUtil.BTB, "=== onChanged(): Device= " + deviceName + ", Characteristic= " + ByteUtils.toHexString(bluetoothGattCharacteristic.getValue()));
    }

    @Override
    public void onServicesDiscovered(final BleDevice device, final BluetoothGatt gatt) {
        super.onServicesDiscovered(device, gatt);
        String deviceName = device.getBleAddress();
        int length = deviceName.length();
        deviceName = device.getBleName() + "_" + deviceName.substring(length - 5, length - 3) + deviceName.substring(length - 2, length);
        // Logs how many GATT services the device exposed after discovery.
        MyLogUtil.e(MyLogUtil.BTB, "=== onServicesDiscovered(): Device= " + deviceName + ", ServiceSize= " + gatt.getServices().size());
    }

    @Override
    public void onWriteSuccess(final BleDevice device, final BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        super.onWriteSuccess(device, bluetoothGattCharacteristic);
        String deviceName = device.getBleAddress();
        int length = deviceName.length();
        deviceName = device.getBleName() + "_" + deviceName.substring(length - 5, length - 3) + deviceName.substring(length - 2, length);
        // Logs the characteristic's value as hex when the write is reported as successful.
        MyLogUtil.e(MyLogUtil.BTB, "=== onWriteSuccess(): Device= " + deviceName + ", Characteristic= " + ByteUtils.toHexString(bluetoothGattCharacteristic.getValue()));
    }

    @Override
    public void onConnectionChanged(final BleDevice device) {
        super.onConnectionChanged(device);
        String deviceName = device.getBleAddress();
        int length = deviceName.length();
        deviceName = device.getBleName() + "_" + deviceName.substring(length - 5, length - 3) + deviceName.substring(length - 2, length);
        // Only the device label is logged; the new connection state itself is not printed.
        MyLogUtil.e(MyLogUtil.BTB, "=== onConnectionChanged(): Device= " + deviceName);
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop carries no device, so only a marker line is logged.
        MyLogUtil.e(MyLogUtil.BTB, "=== onStop() === ");
    }

    @Override
    public void onLeScan(final BleDevice device, final int rssi, byte[] scanRecord) {
        super.onLeScan(device, rssi, scanRecord);
        String deviceName = device.getBleAddress();
        int length = deviceName.length();
        deviceName = device.getBleName() + "_" + deviceName.substring(length - 5, length - 3) + deviceName.substring(length - 2, length);
        // ScanRecord.parseFromBytes is used only on Lollipop and later; older releases log the
        // byte array through toString instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MyLogUtil.e(MyLogUtil.BTB, "=== onLeScan(): Device= " + deviceName + ", rssi= " + rssi + ", scanRecord_1= " + ScanRecord.parseFromBytes(scanRecord));
        } else {
            MyLogUtil.e(MyLogUtil.BTB, "=== onLeScan(): Device= " + deviceName + ", rssi= " + rssi + ", scanRecord_2= " + scanRecord.toString());
        }
    }

    @Override
    public void onNotifySuccess(final BleDevice device) {
        super.onNotifySuccess(device);
        String deviceName = device.getBleAddress();
        int length = deviceName.length();
        deviceName = device.getBleName() + "_" + deviceName.substring(length - 5, length - 3) + deviceName.substring(length - 2, length);
        MyLogUtil.e(MyLogUtil.BTB, "=== onNotifySuccess(): Device= " + deviceName);
    }

    @Override
    public void onNotifyCanceled(final BleDevice device) {
        super.onNotifyCanceled(device);
        String deviceName = device.getBleAddress();
        int length = deviceName.length();
        deviceName = device.getBleName() + "_" + deviceName.substring(length - 5, length - 3) + deviceName.substring(length - 2, length);
        // Mirrors onNotifySuccess, logging when notifications are reported as cancelled.
        MyLogUtil.e(MyLogUtil.BTB, "=== onNotifyCanceled(): Device= " + deviceName);
    }

    @Override
    public void onReady(final BleDevice device) {
        super.onReady(device);
        String deviceName = device.getBleAddress();
        int length = deviceName.length();
        deviceName = device.getBleName() + "_" + deviceName.substring(length - 5, length - 3) + deviceName.substring(length - 2, length);
        // onReady gets only the device, so only its label is logged.
        MyLogUtil.e(MyLogUtil.BTB, "=== onReady(): Device= " + deviceName);
    }

    @Override
    public void onDescWriteSuccess(final BleDevice device, final BluetoothGattDescriptor descriptor) {
        super.onDescWriteSuccess(device, descriptor);
        String deviceName = device.getBleAddress();
        int length = deviceName.length();
        deviceName = device.getBleName() + "_" + deviceName.substring(length - 5, length - 3) + deviceName.substring(length - 2, length);
        // The descriptor is logged through toString, not as hex like characteristic values.
        MyLogUtil.e(MyLogUtil.BTB, "=== onDescWriteSuccess(): Device= " + deviceName + ", descriptor= " + descriptor.toString());
    }

    @Override
    public void onDescWriteFailed(final BleDevice device, final int status) {
        super.onDescWriteFailed(device, status);
        String deviceName = device.getBleAddress();
        int length = deviceName.length();
        deviceName = device.getBleName() + "_" + deviceName.substring(length - 5, length - 3) + deviceName.substring(length - 2, length);
        // status is the failure code passed in by the library, logged as it is without
        // translation.
        MyLogUtil.e(MyLogUtil.BTB, "=== onDescWriteFailed(): Device= " + deviceName + ", failedCode= " + status);
    }

    @Override
    public void onDescReadFailed(final BleDevice device, final int status) {
        super.onDescReadFailed(device, status);
        String deviceName = device.getBleAddress();
        int length = deviceName.length();
        deviceName = device.getBleName() + "_" + deviceName.substring(length - 5, length - 3) + deviceName.substring(length - 2, length);
        // Read failures are logged the same way as write failures, with the raw status code.
        MyLogUtil.e(MyLogUtil.BTB, "=== onDescReadFailed(): Device= " + deviceName + ", failedCode= " + status);
    }

    @Override
    public void onDescReadSuccess(final BleDevice device, final BluetoothGattDescriptor descriptor) {
        super.onDescReadSuccess(device, descriptor);
        String deviceName = device.getBleAddress();
        int length = deviceName.length();
        deviceName = device.getBleName() + "_" + deviceName.substring(length - 5, length - 3) + deviceName.substring(length - 2, length);
        MyLogUtil.e(MyLogUtil.BTB, "=== onDescReadSuccess(): Device= " + deviceName + ", descriptor= " + descriptor.toString());
    }

    @Override
    public void onMtuChanged(final BleDevice device, final int mtu, final int status) {
        super.onMtuChanged(device, mtu, status);
        String deviceName = device.getBleAddress();
        int length = deviceName.length();
        deviceName = device.getBleName() + "_" + deviceName.substring(length - 5, length - 3) + deviceName.substring(length - 2, length);
        // Both mtu and status are logged, so a failed request still shows the mtu value that was
        // reported.
        MyLogUtil.e(MyLogUtil.BTB, "=== onMtuChanged(): Device= " + deviceName + ", mtu= " + mtu + ", status= " + status);
    }

    @Override
    public void onReadSuccess(final BleDevice device, final BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        super.onReadSuccess(device, bluetoothGattCharacteristic);
        String deviceName = device.getBleAddress();
        int length = deviceName.length();
        deviceName = device.getBleName() + "_" + deviceName.substring(length - 5, length - 3) + deviceName.substring(length - 2, length);
        // Read results are logged as hex, in the same format as onChanged and onWriteSuccess.
        MyLogUtil.e(MyLogUtil.BTB, "=== onReadSuccess(): Device= " + deviceName + ", Characteristic= " + ByteUtils.toHexString(bluetoothGattCharacteristic.getValue()));
    }
}
