// Stands in for Android-BLE's descriptor write callback (cn.com.heaton.blelibrary), called on the main thread.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattDescriptor;

public abstract class BleWriteDescCallback<T> {
    public void onDescWriteSuccess(T device, BluetoothGattDescriptor descriptor) {}
    public void onDescWriteFailed(T device, int failedCode) {}
}
