/*
 * Holds a flat row of display data for one BLE strip: icon, composed name, address, connected flag
 * and RSSI. When built from a BleBaseDevice, the connected flag needs the device to pass three
 * checks, not just report itself connected.
 */
package am.doit.dohome.strip.Bean;

import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Service.BLE.BleManager;

public class BleDevInfo {
    public int icon = R.drawable.ble_strip;
    public String name;
    public String address;
    public boolean connected;
    public int rssi;

    public BleDevInfo() {
    }

    public BleDevInfo(BleBaseDevice device){
        this.name = device.getDeviceName();
        this.address = device.getBleAddress();
        this.connected = getConnectState(device);
        this.rssi = device.getRssi();
    }

    public BleDevInfo(String name, String address, boolean connected, int rssi) {
        this.name = name;
        this.address = address;
        this.connected = connected;
        this.rssi = rssi;
    }

    /**
     * Returns true only when the device reports connected, a write characteristic has been set on
     * it, and BleManager's connected map holds its address. Failing any one check gives false.
     */
    private boolean getConnectState(BleBaseDevice device){

        if(!device.isConnected()) return false;

        if(device.getWriteCharacteristic() == null) return false;

        return BleManager.getInstance().getConnectedDeviceMap().containsKey(device.getBleAddress());

    }
}
