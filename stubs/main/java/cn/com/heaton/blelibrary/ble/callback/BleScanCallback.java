// Stands in for Android-BLE's scan callback (cn.com.heaton.blelibrary), called on the main thread.
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleScanCallback<T> {
    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);
    public void onStart() {}
    public void onStop() {}
    public void onScanFailed(int errorCode) {}
}
