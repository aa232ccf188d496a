/*
 * Lets the user set a connected device's power level in five steps with a seek bar, and shows the
 * battery, lock and link state of that device. When the bar is released, its position snaps to 0,
 * 25, 50, 75 or 100 and a two-byte command (0x03, level code) is sent repeatedly. Incoming
 * characteristic values are dispatched on their first byte. Each one writes a static field in
 * Constant and updates the matching view, so other screens share this state, and initData can
 * redraw the whole screen from it. A connection attempt or a sync arms a timeout runnable that
 * either the handshake packet or service discovery cancels or replaces.
 */
package com.ralrirex.futian.ui;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrirex.futian.R;
import com.ralrirex.futian.base.BaseBindingActivity;
import com.ralrirex.futian.databinding.ActivityPowerControlBinding;
import com.ralrirex.futian.util.Constant;
import com.ralrirex.normalLib.BLECallback;
import com.ralrirex.normalLib.BLECallbackItem;
import com.ralrirex.normalLib.BLEDeviceManager;
import com.ralrirex.normalLib.DeviceBean;

public class PowerControlActivity extends BaseBindingActivity<ActivityPowerControlBinding> implements BLECallback {
    /**
     * Kept so that the same item is registered in initView and onResume and unregistered in
     * onPause.
     */
    private BLECallbackItem mBleCallback;
    private ImageView ivBattery,ivBlue;
    /**
     * Read from the launching intent and used both as the database key and as the target of every
     * send from this screen.
     */
    private String btAddr;
    /**
     * Reused buffer for each send: byte 0 is the command code and byte 1 is the level code chosen
     * in onStopTrackingTouch.
     */
    private byte[] send_data = new byte[2];
    private int progress;
    /**
     * This handler is static, so every instance of this activity shares it. A runnable still
     * pending here keeps a reference to the activity that posted it until it runs or is removed;
     * onDestroy removes it.
     */
    private static Handler mHandler = new Handler();
    /**
     * The one timeout that is currently armed. Each new one is created only after the previous one
     * is removed from the handler, so at most one of these is pending at a time.
     */
    private ConnRunnable connRunnable;
    private String power = null;
    /**
     * Null whenever no dialog is showing. Each dismiss site also resets it to null, so the
     * isShowing checks elsewhere stay valid.
     */
    private ProgressDialog progressDialog = null;

    @Override
    public int getLayoutId() {
        return R.layout.activity_power_control;
    }

    @Override
    public void initView() {

        // The top-bar icons are looked up inside llTop rather than through the binding, so they
        // must exist in that included layout.
        ivBattery = mDataBing.llTop.findViewById(R.id.iv_battery);
        ivBlue = mDataBing.llTop.findViewById(R.id.iv_blue);
        btAddr = getIntent().getStringExtra("btAddr");
        // The manager instance is null-checked here, but the later calls in this class use it
        // without a check.
        mBleCallback = new BLECallbackItem(this, mHandler);
        if (null != BLEDeviceManager.getInstance()) {
            BLEDeviceManager.getInstance().API_register_BLE_callback(mBleCallback);
        }
        // Draws the initial state from the Constant fields before any listener is attached.
        initData();
        mDataBing.llTop.findViewById(R.id.iv_battery).setOnClickListener(view -> {
            // The battery screen only opens once the shared Constant state has been initialized;
            // before that the icon is hidden anyway by initData.
            if(!Constant.IS_INIT){
                return;
            }
            Intent intent = new Intent();
            intent.setClass(PowerControlActivity.this,BatteryActivity.class);
            intent.putExtra("btAddr",btAddr);
            startActivity(intent);
        });

        mDataBing.llTop.findViewById(R.id.iv_blue).setOnClickListener(v -> {
            // Marks this address as the chosen device, updating an existing row or inserting a new
            // row with isChoose set to 1.
            if(BLEDeviceManager.getInstance().API_DB_device_is_item_exist(btAddr)) {
                BLEDeviceManager.getInstance().API_DB_device_update(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE,btAddr,"",1,0,0,0,0,0,0,0);
            }else {
                DeviceBean dbean = new DeviceBean();
                dbean.btAddr = btAddr;
                dbean.isChoose = 1;
                BLEDeviceManager.getInstance().API_DB_device_insert_item(dbean);
            }
            // Works as a toggle: when connected it disconnects this address, otherwise it starts a
            // scan and waits up to 10 seconds for a connection.
            if(BLEDeviceManager.getInstance().API_get_connect_state()){
                BLEDeviceManager.getInstance().API_operate_device(BLEDeviceManager.BLE_OPT_TYPE.BLE_OPT_DISCONNECT_SINGLE,btAddr);
            }else {
                BLEDeviceManager.getInstance().API_start_scan();
                // Removing the old timeout first keeps an earlier one from firing later and
                // dismissing the new dialog.
                mHandler.removeCallbacks(connRunnable);
                // The tip text doubles as a tag: ConnRunnable compares it with the resource
                // strings to choose which failure toast to show.
                connRunnable = new ConnRunnable(getResources().getString(R.string.connection_doing));
                mHandler.postDelayed(connRunnable,10000);
                initProgressDialog(PowerControlActivity.this,getResources().getString(R.string.connection_doing));
            }
        });
        mDataBing.searchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                power = getResources().getString(R.string.laser_light) + "  <small>" + progress + "%</small></font>";
                if (progress == 0) {
                    mDataBing.ivPower.setImageResource(Constant.POWERICON[4]);
                } else if (progress == 25) {
                    mDataBing.ivPower.setImageResource(Constant.POWERICON[3]);
                } else if (progress == 50) {
                    mDataBing.ivPower.setImageResource(Constant.POWERICON[2]);
                } else if (progress == 75) {
                    mDataBing.ivPower.setImageResource(Constant.POWERICON[1]);
                } else if (progress == 100) {
                    mDataBing.ivPower.setImageResource(Constant.POWERICON[0]);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                /**
                 * 指令 :0x03
                 * 照射功率设置 : 10-100
                 */
                progress = seekBar.getProgress();
                send_data[0] = 0x03;
                if (progress < 14) {
                    send_data[1] = 0x0a;
                    mDataBing.searchBar.setProgress(0);
                } else if (progress > 13 && progress < 38) {
                    send_data[1] = 0x09;
                    mDataBing.searchBar.setProgress(25);
                } else if (progress > 37 && progress < 61) {
                    send_data[1] = 0x06;
                    mDataBing.searchBar.setProgress(50);
                } else if (progress > 60 && progress < 87) {
                    send_data[1] = 0x03;
                    mDataBing.searchBar.setProgress(75);
                } else if (progress > 86) {
                    send_data[1] = 0x01;
                    mDataBing.searchBar.setProgress(100);
                }

                // When not connected, only a toast is shown; nothing is sent and Constant is left
                // unchanged, even though the bar has already snapped.
                if(!BLEDeviceManager.getInstance().API_get_connect_state()){
                    ToastUtils.showShort(getResources().getString(R.string.bt_disconnection));
                }else {
                    // Receiver mode 2 is set by a RECEIVER_MODE packet in on_recv_dat. In that
                    // mode, changing the power is refused with a toast.
                    if(Constant.INIT_RECEIVER_MODE == 2) {
                        ToastUtils.showShort(getResources().getString(R.string.toast_msg1));
                    } else {
                        // The requested level is stored in Constant before sending, so a later
                        // initData shows it even before the device reports back.
                        Constant.ORDER = send_data[0];
                        Constant.INIT_POWER_CONTROL = send_data[1];
                        BLEDeviceManager.getInstance().API_send_data_repeat(btAddr, send_data, Constant.SEND_DATA_COUNT);
                    }
                }
            }
        });

        mDataBing.ivBack.setOnClickListener(v -> finish());
    }

    /**
     * Redraws the screen purely from the static Constant fields. It is called from initView,
     * onResume, on the handshake packet, and when a timeout fires.
     */
    private void initData() {

        // Reflects the manager's global connection state, not whether this particular address is
        // the one connected.
        if(BLEDeviceManager.getInstance().API_get_connect_state()){
            ivBlue.setImageResource(R.drawable.blue_tooth_state);
        }else {
            ivBlue.setImageResource(R.drawable.blue_tooth);
        }
        // Before initialization, the battery, lock and separator views are hidden. Later packets
        // can still set icons on views that remain hidden.
        if(!Constant.IS_INIT){
            ivBattery.setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.tv_line1).setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.GONE);
        }else {
            ivBattery.setVisibility(View.VISIBLE);
            mDataBing.llTop.findViewById(R.id.tv_line1).setVisibility(View.VISIBLE);
            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
            /**
             * 电池电量
             */
            switch (Constant.INIT_BATTERY) {
                case 0x01:
                    ivBattery.setImageResource(Constant.STATEICON[0]);
                    break;
                case 0x02:
                    ivBattery.setImageResource(Constant.STATEICON[1]);
                    break;
                case 0x03:
                    ivBattery.setImageResource(Constant.STATEICON[2]);
                    break;
                case 0x04:
                    ivBattery.setImageResource(Constant.STATEICON[3]);
                    break;
                case 0x05:
                    ivBattery.setImageResource(Constant.STATEICON[4]);
                    break;
                case 0x06:
                    ivBattery.setImageResource(Constant.STATEICON[5]);
                    break;
            }

            /**
             * 工作模式
             */
            switch (Constant.INIT_WORK_MODE) {
                case 0x01:
                    mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.VISIBLE);
                    mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
                    mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                    break;
                case 0x02:
                    mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.VISIBLE);
                    mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
                    mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                    break;
                case 0x03:
                    mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.GONE);
                    mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.VISIBLE);
                    mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                    break;
            }
            /**
             * 激光功率
             */
            switch (Constant.INIT_POWER_CONTROL) {
                case 0x01:
                    power = getResources().getString(R.string.laser_light) + "<small>  100%</small></font>";
                    mDataBing.searchBar.setProgress(100);
                    mDataBing.ivPower.setImageResource(Constant.POWERICON[0]);
                    break;
                case 0x03:
                    power = getResources().getString(R.string.laser_light) + "<small>  80%</small></font>";
                    mDataBing.searchBar.setProgress(75);
                    mDataBing.ivPower.setImageResource(Constant.POWERICON[1]);
                    break;
                case 0x06:
                    power = getResources().getString(R.string.laser_light) + "<small>  50%</small></font>";
                    mDataBing.searchBar.setProgress(50);
                    mDataBing.ivPower.setImageResource(Constant.POWERICON[2]);
                    break;
                case 0x09:
                    power = getResources().getString(R.string.laser_light) + "<small>  20%</small></font>";
                    mDataBing.searchBar.setProgress(25);
                    mDataBing.ivPower.setImageResource(Constant.POWERICON[3]);
                    break;
                case 0x0a:
                    power = getResources().getString(R.string.laser_light) + "<small>  10%</small></font>";
                    mDataBing.searchBar.setProgress(0);
                    mDataBing.ivPower.setImageResource(Constant.POWERICON[4]);
                    break;
            }
        }
    }

    /**
     * 初始化 ProgressDialog
     */
    private void initProgressDialog(Context context, String tip) {
        progressDialog = new ProgressDialog(context, R.style.progressDialog);
        progressDialog.setMessage(tip);
        progressDialog.setCanceledOnTouchOutside(false); //false为点击外部不让取消
        progressDialog.setCancelable(false);//true 为点击返回取消
        progressDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is dropped in onPause, so it is restored here. initData then picks up any
        // Constant changes made while the screen was not in front.
        BLEDeviceManager.getInstance().API_register_BLE_callback(mBleCallback);
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the same item that initView and onResume registered.
        BLEDeviceManager.getInstance().API_unregister_BLE_callback(mBleCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A timeout still pending on the static handler would outlive this activity.
        mHandler.removeCallbacks(connRunnable);
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // closed here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void on_connection_state_changed(BLEDeviceManager.BLE_STATE_TYPE ble_state_type, String s) {
        switch (ble_state_type) {
            case BLE_STATE_SERVICE_DISCOVER:

                ivBlue.setImageResource(R.drawable.blue_tooth_state);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                initProgressDialog(PowerControlActivity.this, getResources().getString(R.string.tip_sync_info_doing));
                mHandler.removeCallbacks(connRunnable);
                connRunnable = new ConnRunnable(getResources().getString(R.string.tip_sync_info_doing));
                mHandler.postDelayed(connRunnable, 3000);
                break;
            // Only the disconnect-all state is handled here. Any other state type is ignored by
            // this screen.
            case BLE_STATE_DISCONNECT_ALL:
                ToastUtils.showShort(getResources().getString(R.string.bt_disconnection));
                ivBlue.setImageResource(R.drawable.blue_tooth);
                break;
        }
    }

    @Override
    public void on_update_device_list(BLEDeviceManager.BLE_UPDATE_LIST_TYPE ble_update_list_type, String s) {

    }

    @Override
    public void on_send_dat(BluetoothGattCharacteristic bluetoothGattCharacteristic, int i, String s) {

    }

    @Override
    public void on_send_timeout(byte[] bytes, String s) {

    }

    /**
     * Dispatches on the command byte in data[0]. Apart from the handshake packet, a packet is
     * applied only when it is exactly two bytes long, and an unknown value in byte 1 is ignored
     * without touching Constant.
     */
    @Override
    public void on_recv_dat(BluetoothGattCharacteristic bluetoothGattCharacteristic, String s) {
        byte[] data = bluetoothGattCharacteristic.getValue();
        switch (data[0]) {
            // The handshake marks the sync as complete. It closes the dialog, cancels the pending
            // timeout so no failure toast appears, and redraws from Constant.
            case Constant.INIT_DATA:
                //握手包
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                mHandler.removeCallbacks(connRunnable);
                initData();
                break;
            case Constant.WORK_MODE:
                //锁定状态
                if (data.length == 2) {
                    // These are the same visibility rules as in initData, applied directly, with
                    // the new mode also stored for other screens.
                    switch (data[1]) {
                        case 0x01:
                            Constant.INIT_WORK_MODE = 0x01;
                            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.VISIBLE);
                            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
                            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                            break;
                        case 0x02:
                            Constant.INIT_WORK_MODE = 0x02;
                            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.VISIBLE);
                            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
                            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                            break;
                        case 0x03:
                            Constant.INIT_WORK_MODE = 0x03;
                            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.GONE);
                            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.VISIBLE);
                            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                            break;
                    }
                }
                break;
            case Constant.POWER_CONTROL:
                //照射功率
                if (data.length == 2) {
                    // Each code updates the shared level, the bar position and the icon using the
                    // mapping in initData. The device's own report therefore overrides whatever
                    // the user last chose.
                    switch (data[1]) {
                        case 0x01:
                            Constant.INIT_POWER_CONTROL = 0x01;
                            mDataBing.searchBar.setProgress(100);
                            power = getResources().getString(R.string.laser_light) + "<small>  100%</small></font>";
                            mDataBing.ivPower.setImageResource(Constant.POWERICON[0]);
                            break;
                        case 0x03:
                            Constant.INIT_POWER_CONTROL = 0x03;
                            mDataBing.searchBar.setProgress(75);
                            power = getResources().getString(R.string.laser_light) + "<small>  80%</small></font>";
                            mDataBing.ivPower.setImageResource(Constant.POWERICON[1]);
                            break;
                        case 0x06:
                            Constant.INIT_POWER_CONTROL = 0x06;
                            mDataBing.searchBar.setProgress(50);
                            power = getResources().getString(R.string.laser_light) + "<small>  50%</small></font>";
                            mDataBing.ivPower.setImageResource(Constant.POWERICON[2]);
                            break;
                        case 0x09:
                            Constant.INIT_POWER_CONTROL = 0x09;
                            mDataBing.searchBar.setProgress(25);
                            power = getResources().getString(R.string.laser_light) + "<small>  20%</small></font>";
                            mDataBing.ivPower.setImageResource(Constant.POWERICON[3]);
                            break;
                        // 0xa is the same value as 0x0a used elsewhere.
                        case 0xa:
                            Constant.INIT_POWER_CONTROL = 0x0a;
                            mDataBing.searchBar.setProgress(0);
                            power = getResources().getString(R.string.laser_light) + "<small>  10%</small></font>";
                            mDataBing.ivPower.setImageResource(Constant.POWERICON[4]);
                            break;
                    }
                }
                break;
            case Constant.BATTERY:
                //电池电量
                if (data.length == 2) {
                    switch (data[1]) {
                        case 0x01:
                            Constant.INIT_BATTERY = 0x01;
                            ivBattery.setImageResource(Constant.STATEICON[0]);
                            break;
                        case 0x02:
                            Constant.INIT_BATTERY = 0x02;
                            ivBattery.setImageResource(Constant.STATEICON[1]);
                            break;
                        case 0x03:
                            Constant.INIT_BATTERY = 0x03;
                            ivBattery.setImageResource(Constant.STATEICON[2]);
                            break;
                        case 0x04:
                            Constant.INIT_BATTERY = 0x04;
                            ivBattery.setImageResource(Constant.STATEICON[3]);
                            break;
                        case 0x05:
                            Constant.INIT_BATTERY = 0x05;
                            ivBattery.setImageResource(Constant.STATEICON[4]);
                            break;
                        case 0x06:
                            Constant.INIT_BATTERY = 0x06;
                            ivBattery.setImageResource(Constant.STATEICON[5]);
                            break;
                    }
                }

                break;
            case Constant.LASER_MODE:
                //发射器激光工作模式
                if(data.length == 2){
                    // Stored exactly as received, with no range check; this screen does not read
                    // it.
                    Constant.INIT_LASER_MODE = data[1];
                }
                break;
            case Constant.RECEIVER_MODE:
                //Tx 和 Rx 的工作模式，1 表示 Tx，2 表示 Rx
                if (data.length == 2) {
                    // Only values 1 and 2 are stored. A value of 2 makes onStopTrackingTouch
                    // refuse power changes.
                    switch (data[1]) {
                        case 0x01:
                            Constant.INIT_RECEIVER_MODE = 0x01;
                            break;
                        case 0x02:
                            Constant.INIT_RECEIVER_MODE = 0x02;
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public void on_get_chara(BluetoothGattCharacteristic bluetoothGattCharacteristic, String s) {

    }

    /**
     * The timeout action. As an inner class, it reaches the dialog field and initData of the
     * activity that created it.
     */
    class ConnRunnable implements Runnable {
        private String toast;

        public ConnRunnable(String toast) {
            this.toast = toast;
        }

        @Override
        public void run() {
            // When this runs, the wait has failed. The dialog is closed and the screen is redrawn
            // from whatever state Constant holds.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            initData();
            // The phase is identified by comparing the stored text with the current resource
            // strings. A tip that matches neither gives no toast.
            if (toast.equals(getResources().getString(R.string.tip_sync_info_doing))) {
                ToastUtils.showShort(getResources().getString(R.string.tip_sync_info_failed));
            }else if(toast.equals(getResources().getString(R.string.connection_doing))){
                ToastUtils.showShort(getResources().getString(R.string.toast_msg3));
            }
        }
    }
}
