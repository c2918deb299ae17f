// Stands in for Android-BLE's descriptor read callback (cn.com.heaton.blelibrary), called on the main thread.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattDescriptor;

public abstract class BleReadDescCallback<T> {
    public void onDescReadSuccess(T device, BluetoothGattDescriptor descriptor) {}
    public void onDescReadFailed(T device, int failedCode) {}
}
