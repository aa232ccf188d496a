package com.ralrirex.normalLib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

/**
 * Part of the replacement for the maker's BLE library (not served): relays each callback to its
 * BLECallback through the given Handler, so the screens get them on the main thread.
 */
public class BLECallbackItem implements BLECallback {
    private final BLECallback callback;
    private final Handler handler;

    public BLECallbackItem(BLECallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public void on_connection_state_changed(BLEDeviceManager.BLE_STATE_TYPE state, String address) {
        handler.post(() -> callback.on_connection_state_changed(state, address));
    }

    @Override
    public void on_update_device_list(BLEDeviceManager.BLE_UPDATE_LIST_TYPE type, String address) {
        handler.post(() -> callback.on_update_device_list(type, address));
    }

    @Override
    public void on_get_chara(BluetoothGattCharacteristic characteristic, String address) {
        handler.post(() -> callback.on_get_chara(characteristic, address));
    }

    @Override
    public void on_recv_dat(BluetoothGattCharacteristic characteristic, String address) {
        handler.post(() -> callback.on_recv_dat(characteristic, address));
    }

    @Override
    public void on_send_dat(BluetoothGattCharacteristic characteristic, int result, String address) {
        handler.post(() -> callback.on_send_dat(characteristic, result, address));
    }

    @Override
    public void on_send_timeout(byte[] data, String address) {
        handler.post(() -> callback.on_send_timeout(data, address));
    }
}
