package com.lanravio.kmeter.model;

import java.io.Serializable;

/**
 * A device found by the BLE scan: its name and address.
 */
public class BLEDeviceScanListModel implements Serializable {
    private String deviceName;
    private String deviceAdd;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAdd() {
        return deviceAdd;
    }

    public void setDeviceAdd(String deviceAdd) {
        this.deviceAdd = deviceAdd;
    }
}
