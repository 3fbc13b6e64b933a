package com.lanravio.kmeter.interfaces;

import com.lanravio.kmeter.model.BLEDeviceScanListModel;

/**
 * Hands the choice made in the scanned device popup back to the fragment: the device to connect,
 * a refresh request, or a disconnect request.
 */
public interface FragmentBleCallback {
    void onFragmentBLECallback(BLEDeviceScanListModel scanListModel, String tag, String disconnectTag);
}
