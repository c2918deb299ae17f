/*
 * Keeps a named group of strips and rebuilds its display rows from a device list. The main group,
 * identified by GROUP_MAIN_ID, takes every device that has a non-empty address. Any other group
 * keeps only devices whose address is among those MySpUtils stores under the group's id.
 * getDevAddressList reads the addresses back out of the rows that were built.
 */
package am.doit.dohome.strip.Bean;

import am.doit.dohome.strip.Global.Constants;
import am.doit.dohome.strip.Global.GlobalApplication;
import am.doit.dohome.strip.R;
import am.doit.dohome.strip.Service.BLE.BleManager;
import am.doit.dohome.strip.Utils.MySpUtils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BleGroup {
    public String Id;
    public String Name;
    public List<BleDevInfo> DevInfoList;

    /**
     * Builds the main group, with its localized name and fixed id.
     */
    public BleGroup(){
        this.Name = GlobalApplication.getContext().getString(R.string.my_devices);
        this.Id = Constants.GROUP_MAIN_ID;
    }

    public BleGroup(String name) {
        this.Name = name;
        // The id comes from the current time in milliseconds, so two groups created in the same
        // millisecond share an id.
        this.Id = "Id_" + System.currentTimeMillis();
    }

    public BleGroup(String name, String id, List<BleDevInfo> devInfoList) {
        this.Name = name;
        this.Id = id;
        this.DevInfoList = devInfoList;
    }

    /**
     * A null list falls back to BleManager's newly scanned devices. The rows are always cleared
     * first, so the result keeps the input order and never mixes with older rows.
     */
    public void refreshDevInfoList(Context context, List<BleBaseDevice> bleDevices) {
        if (bleDevices == null)
            bleDevices = BleManager.getInstance().getNewScannedDevices();

        if (this.DevInfoList == null) {
            this.DevInfoList = new ArrayList<>();
        } else {
            this.DevInfoList.clear();
        }

        int count = bleDevices.size();

        if (this.Id.equals(Constants.GROUP_MAIN_ID)) {
            for (int i = 0; i < count; i++) {
                BleBaseDevice bleDevice = bleDevices.get(i);
                if (bleDevice != null) {
                    String bleAddress = bleDevice.getBleAddress();
                    if (bleAddress != null && !"".equals(bleAddress)) {
                        DevInfoList.add(new BleDevInfo(bleDevice));
                    }
                }
            }
        } else {
            List<String> devAddressList = MySpUtils.GetBtGroupDevAddressList(context, this.Id);
            // A group with no stored addresses ends with an empty, non-null list.
            if (devAddressList == null || devAddressList.size() == 0) return;
            for (int i = 0; i < count; i++) {
                BleBaseDevice bleDevice = bleDevices.get(i);
                if (bleDevice != null) {
                    String bleAddress = bleDevice.getBleAddress();
                    if (bleAddress != null && !"".equals(bleAddress) && devAddressList.contains(bleAddress)) {
                        DevInfoList.add(new BleDevInfo(bleDevice));
                    }
                }
            }
        }
    }

    /**
     * Returns null rather than an empty list when there are no rows, so callers must check for
     * null.
     */
    public List<String> getDevAddressList() {
        if (this.DevInfoList == null || this.DevInfoList.size() == 0) return null;

        List<String> result = new ArrayList<>();
        int count = this.DevInfoList.size();
        for (int i = 0; i < count; i++) {
            BleDevInfo bleDevInfo = this.DevInfoList.get(i);
            if (bleDevInfo != null && bleDevInfo.address != null) {
                result.add(bleDevInfo.address);
            }
        }

        return result;
    }
}
