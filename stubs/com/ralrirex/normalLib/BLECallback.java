package com.ralrirex.normalLib;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Part of the replacement for the maker's BLE library (not served): what BLEDeviceManager reports.
 */
public interface BLECallback {
    void on_connection_state_changed(BLEDeviceManager.BLE_STATE_TYPE state, String address);

    void on_update_device_list(BLEDeviceManager.BLE_UPDATE_LIST_TYPE type, String address);

    void on_get_chara(BluetoothGattCharacteristic characteristic, String address);

    void on_recv_dat(BluetoothGattCharacteristic characteristic, String address);

    void on_send_dat(BluetoothGattCharacteristic characteristic, int result, String address);

    void on_send_timeout(byte[] data, String address);
}
