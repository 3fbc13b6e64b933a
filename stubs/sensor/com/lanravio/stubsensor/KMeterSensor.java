package com.lanravio.stubsensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the kMeter flywheel sensor, on Robolectric's Bluetooth shadows (test class path).
 * It answers the app's LE scan under its name, accepts the GATT connection, offers the sensor's
 * service with its notify characteristic and CCC descriptor, and once the app has enabled
 * notifications it sends what a flywheel sends: 0x0A data packets (magic + 5 samples of a 16-bit
 * interval in 10 µs and a 16-bit pulse count, 64 pulses a turn), 21 bytes split over 20-byte
 * notifications, and 3-byte 0x0B battery packets. The samples are computed from the set played.
 */
public class KMeterSensor {
    public static final UUID SERVICE = UUID.fromString("713D0000-503E-4C75-BA94-3148F18D941E");
    public static final UUID NOTIFY = UUID.fromString("713D0002-503E-4C75-BA94-3148F18D941E");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** One sample every 50 ms, in the packet's unit of 10 µs. */
    static final int INTERVAL = 5000;
    static final double DT = INTERVAL / 100000.0;

    public final BluetoothDevice device;
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(CCC,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    private BluetoothGatt gatt;

    /** Switches the phone's Bluetooth on and places a sensor of this name and address in range. */
    public KMeterSensor(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        characteristic.addDescriptor(descriptor);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        // a connection comes up a moment after the app asks for it, as over the air
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(characteristic);
            new Handler(Looper.getMainLooper()).post(newGatt::connect);
        });
    }

    /** Sends one advertisement to every LE scan that runs. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
            scan.onLeScan(device, -60, new byte[0]);
    }

    /** Whether the app is connected and has written ENABLE_NOTIFICATION_VALUE to the CCC descriptor. */
    public boolean notifying() {
        return gatt != null && shadowOf(gatt).isConnected()
                && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** Sends one notification as it stands (at most 20 bytes go over the air at the default MTU). */
    public void send(byte... value) {
        if (!notifying()) return;
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    /** Sends a 0x0B battery packet with this level (high byte first). */
    public void battery(int level) {
        send((byte) 0x0B, (byte) (level >> 8), (byte) level);
    }

    /**
     * Plays a set on a flywheel of this inertia (kg·m²): one pull for each entry of watts, pre reps
     * first, each taking the given seconds. In a pull the speed rises from rest to its peak and
     * falls back as a half sine, v = peak·sin(πt/T); the peak is the one whose kinetic energy
     * 2π²·I·peak² makes the rep's power over T: peak = √(P·T / (4π²·I)). The set ends with the start
     * of one more pull, whose rising speed marks the bottom of the last rep.
     */
    public void play(double inertia, double seconds, double... watts) {
        List<Integer> pulses = new ArrayList<>();
        int perRep = (int) Math.round(seconds / DT);
        double turns = 0;
        int sent = 0;
        double peak = 0;
        for (int rep = 0; rep <= watts.length; rep++) {
            if (rep < watts.length) peak = Math.sqrt(watts[rep] * seconds / (4 * Math.PI * Math.PI * inertia));
            int samples = rep < watts.length ? perRep : perRep / 4 + 5 - (pulses.size() + perRep / 4) % 5;
            for (int k = 1; k <= samples; k++) {
                // turns from the start of the pull to the end of this sample, and the whole pulses they hold
                turns += peak * seconds / Math.PI * (Math.cos(Math.PI * (k - 1) * DT / seconds) - Math.cos(Math.PI * k * DT / seconds));
                int total = (int) Math.round(turns * 64);
                pulses.add(total - sent);
                sent = total;
            }
        }
        for (int p = 0; p < pulses.size(); p += 5) {
            byte[] packet = new byte[21];
            packet[0] = 0x0A;
            for (int s = 0; s < 5; s++) {
                int count = pulses.get(p + s);
                packet[1 + 4 * s] = (byte) (INTERVAL >> 8);
                packet[2 + 4 * s] = (byte) INTERVAL;
                packet[3 + 4 * s] = (byte) (count >> 8);
                packet[4 + 4 * s] = (byte) count;
            }
            send(Arrays.copyOfRange(packet, 0, 20));
            send(Arrays.copyOfRange(packet, 20, 21));
        }
    }
}
