/*
 * Plays a BLE laser level inside Robolectric. The constructor names the device, hooks GATT
 * connections to accept, and starts an advertising loop on the main looper that feeds scan results
 * to every registered scan callback every 500 ms while nothing is connected. On each connection
 * attempt, accept builds the ffe0 service and wraps the app's GATT callback, so every event passes
 * through this class before reaching the app. Each write is recorded, then answered on a later
 * main-looper turn by answer, which updates the state bytes and notifies the app through push.
 */
package com.ralrirex.futian;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the laser level, a device: over Robolectric's BLE shadows it advertises its address
 * and name while not connected, accepts a GATT connection, offers the ffe0 service with its ffe1
 * write/notify characteristic, records what the app writes and answers from its own state.
 */
public class StandInLaser {
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, which a client writes
     * to turn on notifications for ffe1.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_PERIOD = 500;

    final String address;
    /**
     * These bytes are the state reported in the status frame, in this order after the leading 1:
     * laser, battery, work, receiver, power, product, customer.
     */
    byte laser;
    byte battery = 1;
    byte work = 1;
    byte receiver = 1;
    byte power = 1;
    byte product = 0x15;
    byte customer = 2;
    /** false: it advertises but never takes a connection. */
    boolean connectable = true;
    /** false: it takes what is written but answers nothing. */
    boolean answering = true;
    /** Every frame the app wrote, in order. */
    final List<byte[]> written = new ArrayList<>();

    private final BluetoothDevice device;
    /**
     * Posting to the main looper means advertising and answers only happen when the test lets that
     * looper run.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    /**
     * The app's own callback, captured in accept; push and the wrapper forward to it.
     */
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic chara;

    StandInLaser(String address, String name) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // accept runs when the app connects to this device through GATT.
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        advertise();
    }

    boolean isConnected() {
        // gatt is set on STATE_CONNECTED and cleared on any other reported state, so this tracks
        // the last state the app was told.
        return gatt != null;
    }

    /** Sends a frame of its own, as the laser does when its state changes. */
    void push(int... frame) {
        // chara and app are set only in accept, so push needs a connection to have been accepted
        // first.
        chara.setValue(bytes(frame));
        app.onCharacteristicChanged(gatt, chara);
    }

    static byte[] bytes(int... frame) {
        byte[] value = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            // The cast keeps the low 8 bits: 0x80 becomes -128 and 255 becomes -1, so frame values
            // can be written as unsigned numbers.
            value[i] = (byte) frame[i];
        }
        return value;
    }

    private void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Scanning callbacks get results only while disconnected and only when a scanner exists;
        // the scanner is null while the adapter is off.
        if (gatt == null && scanner != null) {
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
            }
        }
        // The loop reposts itself whatever the state, so once constructed it advertises for the
        // rest of the test.
        main.postDelayed(this::advertise, ADVERTISING_PERIOD);
    }

    private void accept(BluetoothGatt connection) {
        // A non-connectable laser never calls notifyConnection, so the app never hears of a
        // connection.
        if (!connectable) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(connection);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Each attempt makes a new characteristic and replaces chara, so push always writes
        // through the latest connection's characteristic.
        chara = new BluetoothGattCharacteristic(CHARA, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        chara.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(chara);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(chara);
        // The app's callback is read before the wrapper is installed, so the wrapper forwards to
        // the app rather than to itself.
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                gatt = newState == BluetoothProfile.STATE_CONNECTED ? g : null;
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The value is cloned because later writes or pushes overwrite the characteristic
                // before the posted answer runs.
                byte[] command = c.getValue().clone();
                written.add(command);
                app.onCharacteristicWrite(g, c, status);
                // The answer is posted, so the app's write callback finishes first and the reply
                // arrives on a later looper turn.
                main.post(() -> answer(command));
            }
        });
        // Posted so the connection is reported after connectGatt returns and the wrapper is
        // already in place.
        main.post(() -> shadow.notifyConnection(address));
    }

    private void answer(byte[] command) {
        if (!answering || command.length == 0 || gatt == null) {
            return;
        }
        switch (command[0]) {
            case 1:
                // Command 1 is a status request. The reply is the 8 bytes 1, laser, battery, work,
                // receiver, power, product, customer.
                push(1, laser, battery, work, receiver, power, product, customer);
                break;
            case 2:
                // With the high bit of command[1] clear, the bits are ORed in; with it set, the
                // laser byte is ANDed with the mask. For example, laser 0x01 with 0x04 gives 0x05,
                // then 0x05 with 0xFB gives 0x01. Commands 2, 3 and 6 read a second byte, so they
                // need at least two bytes.
                laser = (byte) ((command[1] & 0x80) == 0 ? laser | command[1] : laser & command[1]);
                push(2, laser);
                break;
            case 3:
                // Power and receiver take the sent byte as is and echo it back under the same
                // command number. Any other first byte gets no reply.
                power = command[1];
                push(3, power);
                break;
            case 6:
                receiver = command[1];
                push(6, receiver);
                break;
        }
    }
}
