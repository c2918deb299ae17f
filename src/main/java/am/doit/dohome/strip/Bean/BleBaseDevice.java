/*
 * Wraps a scanned BLE device from the library's BleDevice model and adds the strip app's
 * connection flag, signal strength, timestamps and the GATT objects used to talk to the strip. The
 * two public constructors copy the address and name into this class's own fields, which
 * getDeviceName, getDeviceId, toSimpleString and toString read. The Parcel constructor leaves
 * those fields null, so those methods need an instance built by the other constructors. The GATT,
 * service, characteristic and descriptor fields are only stored here and are filled in from
 * outside. goToControlActivity passes the address-derived id to the control screen.
 */
package am.doit.dohome.strip.Bean;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Global.Constants;
import am.doit.dohome.strip.Global.GlobalApplication;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Utils.ConvertUtils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;

import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.ScanRecord;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BleBaseDevice extends BleDevice {
    @Override
    public ScanRecord getScanRecord() {
        return mScanRecord;
    }
    @Override
    public void setScanRecord(ScanRecord scanRecord) {
        mScanRecord = scanRecord;
    }

    /**
     * The two scan-record overrides above read and write only this field and never call super.
     */
    private ScanRecord mScanRecord;

    public int getRssi() {
        return mRssi;
    }
    public void setRssi(int rssi) {
        mRssi = rssi;
    }
    private int mRssi;

    public long getRssiUpdateTime() {
        return mRssiUpdateTime;
    }
    public void setRssiUpdateTime(long rssiUpdateTime) {
        mRssiUpdateTime = rssiUpdateTime;
    }
    /**
     * Only stored here; toString prints it.
     */
    private long mRssiUpdateTime;

    public long getHeartBeatUpdateTime() {
        return mHeartBeatUpdateTime;
    }
    public void setHeartBeatUpdateTime(long heartBeatUpdateTime){
        mHeartBeatUpdateTime = heartBeatUpdateTime;
    }
    private long mHeartBeatUpdateTime;

    /**
     * Formats the heartbeat timestamp as a clock time in the device's default time zone. For
     * example, a value of 0 (never set) prints the epoch's local time, such as 08:00:00 at UTC+8.
     */
    public String getHeartBeatStr() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        return format.format(new Date(mHeartBeatUpdateTime));
    }

    public BluetoothGattCharacteristic getNotifyCharacteristic() {
        return mNotifyCharacteristic;
    }
    public void setNotifyCharacteristic(BluetoothGattCharacteristic notifyCharacteristic) {
        mNotifyCharacteristic = notifyCharacteristic;
    }
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    public BluetoothGattCharacteristic getWriteCharacteristic() {
        return mWriteCharacteristic;
    }
    public void setWriteCharacteristic(BluetoothGattCharacteristic writeCharacteristic) {
        mWriteCharacteristic = writeCharacteristic;
    }
    private BluetoothGattCharacteristic mWriteCharacteristic;

    public BluetoothGattDescriptor getWriteDescriptor() {
        return mWriteDescriptor;
    }
    public void setWriteDescriptor(BluetoothGattDescriptor writeDescriptor){
        mWriteDescriptor = writeDescriptor;
    }
    private BluetoothGattDescriptor mWriteDescriptor;

    public BluetoothGattService getGattService() {
        return mGattService;
    }
    public void setGattService(BluetoothGattService gattService) {
        mGattService = gattService;
    }
    private BluetoothGattService mGattService;

    public BluetoothGatt getGatt() {
        return mGatt;
    }
    public void setGatt(BluetoothGatt gatt) {
        mGatt = gatt;
    }
    private BluetoothGatt mGatt;

    private String mName;
    private String mAddress;
    /**
     * Starts false in the (id, name) and Parcel constructors; in this class it is read only by
     * toSimpleString.
     */
    private boolean IsConnected;

    public BleBaseDevice(BleDevice device) {
        super(device.getBleAddress(), device.getBleName());
        this.mAddress = device.getBleAddress();
        this.mName = device.getBleName();
        this.IsConnected = device.isConnected();
    }

    /**
     * The id is treated as the Bluetooth address, so it feeds getDeviceName and getDeviceId.
     */
    public BleBaseDevice(String id, String name) {
        super(id, name);
        this.mAddress = id;
        this.mName = name;
    }

    protected BleBaseDevice(Parcel in) {
        super(in);
    }

    /**
     * Takes characters 0–1 and 3–4 of the address, which are the first two octets of a
     * colon-separated MAC. For example, "Strip" with "AB:CD:EF:01:02:03" gives "Strip_ABCD".
     * Addresses shorter than five characters throw StringIndexOutOfBoundsException.
     */
    public String getDeviceName(){
        String mac1 = mAddress.substring(0,2);
        String mac2 = mAddress.substring(3,5);
        return mName + "_" + mac1 + mac2;
    }

    /**
     * Hashes the address and appends the strip type key, so the same address gives the same id on
     * every scan.
     */
    public String getDeviceId() {
        return "" + ConvertUtils.encodeMD5(mAddress) + Constants.DEV_TYPE_BT_STRIP_KEY;
    }

    public void setConnected(boolean IsConnected) {
        this.IsConnected = IsConnected;
    }

    /**
     * Every instance returns the same strip icon.
     */
    public Drawable getDeviceIcon(){
        return GlobalApplication.getContext().getResources().getDrawable(R.drawable.ble_strip);
    }

    /**
     * The id is nested in a Bundle under the key "bundle", so the control screen must read that
     * Bundle first and then "devId" from it.
     */
    public void goToControlActivity(Context context){

        Intent intent = new Intent(context, BTControlActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("devId", getDeviceId());       // 向下个页面传递由蓝牙地址生成的设备ID
        intent.putExtra("bundle",bundle);

        context.startActivity(intent);

    }

    /**
     * With debug true, a second line is appended showing the GATT characteristics and descriptor.
     */
    public String toSimpleString(boolean debug){
        String ble = "Name='" + getDeviceName() + ", Address='" + mAddress + ", IsConnected= " + IsConnected + ", Rssi=" + mRssi;
        String light = "\nNotify=" + mNotifyCharacteristic + ", " +
                "Write=" + mWriteCharacteristic + ", " +
                "Descriptor=" + mWriteDescriptor;
        return ble + (debug ? light: "");
    }

    /**
     * Labels the address as mId and shows the composed name from getDeviceName rather than the raw
     * name.
     */
    @Override
    public String toString() {
        return "BleBaseDevice{" +
                "mName='" + getDeviceName() + '\'' +
                ", mId='" + mAddress + '\'' +
                ", mRssi=" + mRssi +
                ", mRssiUpdateTime=" + mRssiUpdateTime +
                ", mNotifyCharacteristic=" + mNotifyCharacteristic +
                ", mWriteCharacteristic=" + mWriteCharacteristic +
                ", mWriteDescriptor=" + mWriteDescriptor +
                '}';
    }
}
