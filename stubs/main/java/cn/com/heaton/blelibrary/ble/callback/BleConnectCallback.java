// Stands in for Android-BLE's connection callback (cn.com.heaton.blelibrary), called on the main thread.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGatt;

public abstract class BleConnectCallback<T> {
    public abstract void onConnectionChanged(T device);
    public void onConnectException(T device, int errorCode) {}
    public void onConnectTimeOut(T device) {}
    public void onConnectCancel(T device) {}
    public void onServicesDiscovered(T device, BluetoothGatt gatt) {}
    public void onReady(T device) {}
}
