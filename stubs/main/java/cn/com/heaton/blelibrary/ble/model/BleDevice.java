// Stands in for Android-BLE's device model (cn.com.heaton.blelibrary): address, name and connection state.
package cn.com.heaton.blelibrary.ble.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BleDevice implements Parcelable {
    public static final int DISCONNECT = 0, CONNECTING = 1, CONNECTED = 2;
    private final String mBleAddress;
    private final String mBleName;
    private int mConnectionState = DISCONNECT;
    private ScanRecord mScanRecord;

    public BleDevice(String address, String name) {
        mBleAddress = address;
        mBleName = name;
    }

    protected BleDevice(Parcel in) {
        mBleAddress = in.readString();
        mBleName = in.readString();
    }

    public String getBleAddress() { return mBleAddress; }
    public String getBleName() { return mBleName; }
    public int getConnectionState() { return mConnectionState; }
    /**
     * In this stub only the address and name go into the parcel, so a device rebuilt from a parcel
     * comes back DISCONNECT with no scan record, whereas Android-BLE's BleDevice also parcels its
     * connection state.
     */
    public void setConnectionState(int state) { mConnectionState = state; }
    public boolean isConnected() { return mConnectionState == CONNECTED; }
    public boolean isConnecting() { return mConnectionState == CONNECTING; }
    public boolean isDisconnected() { return mConnectionState == DISCONNECT; }
    public ScanRecord getScanRecord() { return mScanRecord; }
    public void setScanRecord(ScanRecord scanRecord) { mScanRecord = scanRecord; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mBleAddress);
        dest.writeString(mBleName);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override public BleDevice createFromParcel(Parcel in) { return new BleDevice(in); }
        @Override public BleDevice[] newArray(int size) { return new BleDevice[size]; }
    };
}
