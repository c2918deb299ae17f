// Stands in for Android-BLE's Bluetooth on/off callback (cn.com.heaton.blelibrary).
package cn.com.heaton.blelibrary.ble.callback;

public interface BleStatusCallback {
    void onBluetoothStatusChanged(boolean isOn);
}
