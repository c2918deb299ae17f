// Stands in for Android-BLE's notification callback (cn.com.heaton.blelibrary), called on the main thread.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleNotifyCallback<T> {
    public abstract void onChanged(T device, BluetoothGattCharacteristic characteristic);
    public void onNotifySuccess(T device) {}
    public void onNotifyCanceled(T device) {}
}
