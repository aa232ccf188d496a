package com.ralrirex.normalLib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Replacement for the maker's BLE library service (not served), written over Android's own BLE API:
 * it scans, keeps a table of the devices seen, connects over GATT to the module's UART-style
 * service, writes commands once or repeated, and reports to the registered BLECallbackItems.
 * Only the members this app calls.
 */
public class BLEDeviceManager extends Service {

    public enum BLE_ENABLE_STATE { BLE_ENABLE_SUCCESS, BLE_ENABLE_FAILED, BLE_ENABLE_MANUAL }

    public enum NORMAL_LIB_TYPE { LIB_QINRUI }

    public enum BLE_TABLE_TYPE { BLE_TABLE_DBEAN }

    public enum TABLE_DBEAN_TYPE { TABLE_DBEAN_ALL, TABLE_DBEAN_SCAN, TABLE_DBEAN_UPDATE_CHOOSE }

    public enum TABLE_DINFO_TYPE { TABLE_DINFO_NONE }

    public enum BLE_STATE_TYPE { BLE_STATE_DISCONNECT_ALL, BLE_STATE_SERVICE_DISCOVER }

    public enum BLE_UPDATE_LIST_TYPE { }

    public enum BLE_OPT_TYPE { BLE_OPT_CONNECT_SINGLE, BLE_OPT_DISCONNECT_SINGLE }

    public enum SEND_DATA_TYPE { SEND_DATA_SINGLE }

    private static final String TAG = "BLEDeviceManager";
    private static final UUID QINRUI_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID QINRUI_CHARA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long REPEAT_PERIOD = 1000;

    private static BLEDeviceManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BLECallback> callbacks = new ArrayList<>();
    private final List<DeviceBean> devices = new ArrayList<>();
    /** Addresses found by the current scan. */
    private final Set<String> scanned = new HashSet<>();
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    /** The module's characteristic of each device whose services are discovered. */
    private final Map<String, BluetoothGattCharacteristic> charas = new HashMap<>();
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private UUID serviceUuid;
    private UUID charaUuid;
    private Runnable repeat;

    /** The running service, null before it starts. */
    public static BLEDeviceManager getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    /**
     * BLE_ENABLE_FAILED without a Bluetooth adapter, BLE_ENABLE_MANUAL while it is off (the user has
     * to turn it on). The flag is not used by this replacement.
     */
    public BLE_ENABLE_STATE initialize(boolean flag) {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            return BLE_ENABLE_STATE.BLE_ENABLE_FAILED;
        }
        return adapter.isEnabled() ? BLE_ENABLE_STATE.BLE_ENABLE_SUCCESS : BLE_ENABLE_STATE.BLE_ENABLE_MANUAL;
    }

    /** The module's GATT service and its write/notify characteristic. */
    public void API_set_libType(NORMAL_LIB_TYPE type) {
        serviceUuid = QINRUI_SERVICE;
        charaUuid = QINRUI_CHARA;
    }

    public void API_register_BLE_callback(BLECallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void API_unregister_BLE_callback(BLECallback callback) {
        callbacks.remove(callback);
    }

    /** Deletes every row of the device table. */
    public void API_DB_table_delete(BLE_TABLE_TYPE table, TABLE_DBEAN_TYPE type, TABLE_DINFO_TYPE info, String address) {
        devices.clear();
        scanned.clear();
    }

    public void API_DB_table_show(BLE_TABLE_TYPE table) {
        for (DeviceBean device : devices) {
            Log.d(TAG, device.btAddr + " " + device.name + " isChoose=" + device.isChoose);
        }
    }

    public boolean API_DB_device_is_item_exist(String address) {
        return find(address) != null;
    }

    public void API_DB_device_insert_item(DeviceBean device) {
        devices.add(device);
    }

    /** Sets the row's isChoose, and its name when one is given. The other values are not kept. */
    public void API_DB_device_update(TABLE_DBEAN_TYPE type, String address, String name, int isChoose, int... others) {
        DeviceBean device = find(address);
        if (device != null) {
            device.isChoose = isChoose;
            if (!TextUtils.isEmpty(name)) {
                device.name = name;
            }
        }
    }

    /** The rows found by the current scan. */
    public List<DeviceBean> API_DB_device_get_items(TABLE_DBEAN_TYPE type, String info) {
        List<DeviceBean> items = new ArrayList<>();
        for (DeviceBean device : devices) {
            if (scanned.contains(device.btAddr)) {
                items.add(device);
            }
        }
        return items;
    }

    public void API_start_scan() {
        API_stop_scan();
        scanned.clear();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    public void API_stop_scan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    public void API_operate_device(BLE_OPT_TYPE type, String address) {
        if (type == BLE_OPT_TYPE.BLE_OPT_CONNECT_SINGLE) {
            connect(address);
        } else if (gatts.containsKey(address)) {
            gatts.get(address).disconnect();
        }
    }

    /** True while a device is connected with its services discovered. */
    public boolean API_get_connect_state() {
        return !charas.isEmpty();
    }

    public void API_send_data(SEND_DATA_TYPE type, String address, byte[] data) {
        BluetoothGattCharacteristic chara = charas.get(address);
        if (chara != null) {
            chara.setValue(data);
            gatts.get(address).writeCharacteristic(chara);
        }
    }

    /**
     * Writes the data now and again every second until API_reset_data_repeat or the given number
     * of writes; a second after the last one, on_send_timeout.
     */
    public void API_send_data_repeat(String address, byte[] data, int times) {
        API_reset_data_repeat();
        repeat = new Runnable() {
            private int sent;

            @Override
            public void run() {
                if (sent == times) {
                    repeat = null;
                    for (BLECallback callback : callbacks) {
                        callback.on_send_timeout(data, address);
                    }
                    return;
                }
                API_send_data(SEND_DATA_TYPE.SEND_DATA_SINGLE, address, data);
                sent++;
                handler.postDelayed(this, REPEAT_PERIOD);
            }
        };
        repeat.run();
    }

    public void API_reset_data_repeat() {
        handler.removeCallbacks(repeat);
        repeat = null;
    }

    private DeviceBean find(String address) {
        for (DeviceBean device : devices) {
            if (device.btAddr.equals(address)) {
                return device;
            }
        }
        return null;
    }

    private void connect(String address) {
        if (!gatts.containsKey(address)) {
            gatts.put(address, adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback));
        }
    }

    /**
     * A device found goes into the table; a chosen one (isChoose 1) is connected at once, and the
     * scan stops once it is ready.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice found = result.getDevice();
            String address = found.getAddress();
            DeviceBean device = find(address);
            if (device == null) {
                device = new DeviceBean();
                device.btAddr = address;
                devices.add(device);
            }
            if (found.getName() != null) {
                device.name = found.getName();
            }
            scanned.add(address);
            for (BLECallback callback : callbacks) {
                callback.on_update_device_list(null, address);
            }
            if (device.isChoose == 1) {
                connect(address);
            }
        }
    };

    /** GATT events come on a binder thread: each is handed to the main thread. */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> onConnectionState(gatt, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> onServices(gatt));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BluetoothGattCharacteristic received = copy(characteristic);
            handler.post(() -> {
                for (BLECallback callback : callbacks) {
                    callback.on_recv_dat(received, gatt.getDevice().getAddress());
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothGattCharacteristic sent = copy(characteristic);
            handler.post(() -> {
                for (BLECallback callback : callbacks) {
                    callback.on_send_dat(sent, status, gatt.getDevice().getAddress());
                }
            });
        }
    };

    private void onConnectionState(BluetoothGatt gatt, int newState) {
        String address = gatt.getDevice().getAddress();
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            gatt.close();
            gatts.remove(address);
            charas.remove(address);
            if (charas.isEmpty()) {
                for (BLECallback callback : callbacks) {
                    callback.on_connection_state_changed(BLE_STATE_TYPE.BLE_STATE_DISCONNECT_ALL, address);
                }
            }
        }
    }

    /** Enables notification on the module's characteristic, then reports the device ready. */
    private void onServices(BluetoothGatt gatt) {
        String address = gatt.getDevice().getAddress();
        BluetoothGattService service = gatt.getService(serviceUuid);
        BluetoothGattCharacteristic chara = service == null ? null : service.getCharacteristic(charaUuid);
        if (chara == null) {
            return;
        }
        gatt.setCharacteristicNotification(chara, true);
        BluetoothGattDescriptor config = chara.getDescriptor(CLIENT_CONFIG);
        if (config != null) {
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }
        charas.put(address, chara);
        // The scan looked for this device: stopped, it can't connect it again after a disconnect.
        API_stop_scan();
        for (BLECallback callback : callbacks) {
            callback.on_get_chara(chara, address);
            callback.on_connection_state_changed(BLE_STATE_TYPE.BLE_STATE_SERVICE_DISCOVER, address);
        }
    }

    /** A snapshot of the characteristic and its value, for handing to the callbacks. */
    private static BluetoothGattCharacteristic copy(BluetoothGattCharacteristic characteristic) {
        BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(characteristic.getUuid(),
                characteristic.getProperties(), characteristic.getPermissions());
        copy.setValue(characteristic.getValue());
        return copy;
    }
}
