// Stands in for Android-BLE's characteristic read callback (cn.com.heaton.blelibrary), called on the main thread.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleReadCallback<T> {
    public void onReadSuccess(T device, BluetoothGattCharacteristic characteristic) {}
    public void onReadFailed(T device, int failedCode) {}
}
