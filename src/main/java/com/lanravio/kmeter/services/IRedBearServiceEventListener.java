package com.lanravio.kmeter.services;

import android.os.ParcelUuid;

/**
 * Events that RedBearService reports about the BLE sensor: scan results, RSSI, the notify
 * characteristic, connection state changes and received notifications.
 */
public interface IRedBearServiceEventListener {

    void onDeviceFound(String address, String name, int rssi, int bondState, byte[] scanReadData, ParcelUuid[] uuids);

    void onDeviceRssiUpdate(String deviceAddress, int rssi, int status);

    void onDeviceCharacteristicFound();

    void onDeviceConnectStateChange(String address, int state);

    /**
     * One notification as unsigned byte values (0..255) followed by one trailing 0.
     */
    void onDeviceReadValue(int[] resByteArray);
}
