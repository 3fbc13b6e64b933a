/*
 * Acts as the bound BLE client of one sensor and reports every scan, connection and data event to
 * a single listener. A binder hands the service instance to the caller, who then registers the
 * listener with setListener; events arriving earlier are dropped. The expected flow is
 * startScanDevice, onDeviceFound for each result, stopScanDevice and connectDevice. A connected
 * state triggers an RSSI read and service discovery; discovery turns on notifications and reports
 * onDeviceCharacteristicFound, after which each notification arrives as onDeviceReadValue. mGatt
 * is the one connection shared by the connect and disconnect methods.
 */
package com.lanravio.kmeter.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lanravio.kmeter.utils.CommonMethods;

import java.util.UUID;

/**
 * Bound service that is the BLE GATT client of the kMeter sensor. It scans, connects, enables
 * notifications on the sensor's notify characteristic and hands every event to the listener.
 */
public class RedBearService extends Service {
    static final String TAG = "RedBearService";
    public static final UUID UUID_SENSOR_SERVICE = UUID.fromString("713D0000-503E-4C75-BA94-3148F18D941E");
    public static final UUID UUID_SENSOR_NOTIFY = UUID.fromString("713D0002-503E-4C75-BA94-3148F18D941E");
    /**
     * The standard Client Characteristic Configuration descriptor; writing it tells the sensor to
     * send notifications.
     */
    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    /**
     * Null until setListener is called; every callback checks it before use.
     */
    private IRedBearServiceEventListener listener;
    /**
     * The only open GATT connection; connectDevice replaces it, disconnectDevice clears it.
     */
    private BluetoothGatt mGatt;

    public class LocalBinder extends Binder {
        public RedBearService getService() {
            return RedBearService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setListener(IRedBearServiceEventListener listener) {
        this.listener = listener;
    }

    // Each scan result goes to onDeviceFound
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (listener != null)
                listener.onDeviceFound(device.getAddress(), device.getName(), rssi, device.getBondState(), scanRecord, device.getUuids());
        }
    };

    public void startScanDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The default adapter is null on a device without Bluetooth, so scanning becomes a no-op.
        if (adapter != null)
            adapter.startLeScan(scanCallback);
    }

    public void stopScanDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // stopLeScan needs the same callback object that startLeScan was given, which is why it is
        // a field.
        if (adapter != null)
            adapter.stopLeScan(scanCallback);
    }

    public void connectDevice(String address, boolean autoConnect) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null) return;
        // The previous client is closed first, so at most one connection is held.
        if (mGatt != null) mGatt.close();
        // With autoConnect true, the stack waits and connects when the sensor comes in range
        // instead of trying once.
        mGatt = adapter.getRemoteDevice(address).connectGatt(this, autoConnect, gattCallback);
    }

    /**
     * The address is only logged; whatever connection mGatt holds is closed.
     */
    public void disconnectDevice(String address) {
        if (mGatt == null) return;
        CommonMethods.showLogs(TAG, "disconnect " + address);
        mGatt.disconnect();
        mGatt.close();
        mGatt = null;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            CommonMethods.showLogs(TAG, "onConnectionStateChange status " + status + " state " + newState);
            // Every state is forwarded, disconnects included, before the connected-only steps
            // below.
            if (listener != null)
                listener.onDeviceConnectStateChange(gatt.getDevice().getAddress(), newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.readRemoteRssi();
                gatt.discoverServices();
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (listener != null)
                listener.onDeviceRssiUpdate(gatt.getDevice().getAddress(), rssi, status);
        }

        // Notifications are enabled locally and on the sensor through its CCC descriptor
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID_SENSOR_SERVICE);
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID_SENSOR_NOTIFY);
            // A sensor without this service or characteristic gets no notifications, and
            // onDeviceCharacteristicFound is not sent.
            if (characteristic == null) return;
            // This enables delivery only inside the local stack; the descriptor write below is
            // what enables it on the sensor.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // Sent right after the write is queued, without waiting for it to complete, and also
            // when the descriptor is missing.
            if (listener != null)
                listener.onDeviceCharacteristicFound();
        }

        // The bytes go on as unsigned values plus one trailing 0, which HomeFragment leaves out
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (listener == null || value == null) return;
            // One extra slot stays 0: bytes {0x05, 0xFF} become {5, 255, 0}, with & 0xff turning
            // the signed -1 into 255.
            int[] values = new int[value.length + 1];
            for (int i = 0; i < value.length; i++)
                values[i] = value[i] & 0xff;
            listener.onDeviceReadValue(values);
        }
    };
}
