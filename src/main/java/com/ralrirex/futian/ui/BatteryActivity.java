/*
 * Shows the connected device's battery level and keeps shared settings in Constant's static fields
 * up to date from incoming BLE packets. A BLECallbackItem wraps this activity and the shared
 * handler. It is registered in initView and again in each onResume, and unregistered in onPause.
 * initData draws the cached INIT_BATTERY level. When service discovery is reported, a sync dialog
 * that the user cannot cancel is shown and a 3-second ConnRunnable is armed. An INIT_DATA packet
 * closes the dialog, cancels that timeout and redraws. Otherwise the runnable closes the dialog
 * itself and shows a sync-failure toast.
 */
package com.ralrirex.futian.ui;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrirex.futian.R;
import com.ralrirex.futian.base.BaseBindingActivity;
import com.ralrirex.futian.databinding.ActivityBatteryBinding;
import com.ralrirex.futian.util.Constant;
import com.ralrirex.normalLib.BLECallback;
import com.ralrirex.normalLib.BLECallbackItem;
import com.ralrirex.normalLib.BLEDeviceManager;

public class BatteryActivity extends BaseBindingActivity<ActivityBatteryBinding> implements BLECallback {

    /**
     * 连接中进度条
     */
    private ProgressDialog progressDialog = null;
    /**
     * Static, so one handler serves every instance and outlives any of them; the callback wrapper
     * and the sync timeout both use it, which is why onDestroy must remove the pending runnable.
     */
    private static Handler mHandler = new Handler();

    /**
     * The timeout currently scheduled on mHandler; it is replaced on each service discovery and
     * stays null until the first one.
     */
    private ConnRunnable connRunnable;

    /**
     * 选中连接设备的地址
     */
    private String btAddr;

    /**
     * 蓝牙回调
     */
    private BLECallbackItem mBleCallback;

    @Override
    public void initView() {
        // Null when the launching intent has no "btAddr" extra.
        btAddr = getIntent().getStringExtra("btAddr");
        // The same wrapper instance must be passed to register and unregister, so that onPause
        // removes exactly what was added.
        mBleCallback = new BLECallbackItem(this, mHandler);
        // Registration is skipped here when the manager has not been created yet.
        if (BLEDeviceManager.getInstance() != null) {
            BLEDeviceManager.getInstance().API_register_BLE_callback(mBleCallback);
        }
        // Draws the cached values at once, before any packet arrives.
        initData();
        mDataBing.ivBack.setOnClickListener(view -> finish());
    }

    private void initData() {
        // While IS_INIT is false, the views keep their layout defaults.
        if (Constant.IS_INIT) {

            // Each level code 1 to 6 maps to icon index code-1 and to text falling from 100% in
            // 20-point steps. Codes 1-2 use color_0082CB, 3-4 use color_f5a622 and 5-6 use
            // color_f44739. For example, code 4 gives BATTERYICON[3], "40%" and color_f5a622. Any
            // other code leaves the views unchanged.
            switch (Constant.INIT_BATTERY) {
                case 1:
                    mDataBing.ivBatteryIcon.setImageResource(Constant.BATTERYICON[0]);
                    mDataBing.tvBattery.setText("100%");
                    mDataBing.tvBattery.setTextColor(getResources().getColor(R.color.color_0082CB));
                    break;
                case 2:
                    mDataBing.ivBatteryIcon.setImageResource(Constant.BATTERYICON[1]);
                    mDataBing.tvBattery.setText("80%");
                    mDataBing.tvBattery.setTextColor(getResources().getColor(R.color.color_0082CB));
                    break;
                case 3:
                    mDataBing.ivBatteryIcon.setImageResource(Constant.BATTERYICON[2]);
                    mDataBing.tvBattery.setText("60%");
                    mDataBing.tvBattery.setTextColor(getResources().getColor(R.color.color_f5a622));
                    break;
                case 4:
                    mDataBing.ivBatteryIcon.setImageResource(Constant.BATTERYICON[3]);
                    mDataBing.tvBattery.setText("40%");
                    mDataBing.tvBattery.setTextColor(getResources().getColor(R.color.color_f5a622));
                    break;
                case 5:
                    mDataBing.ivBatteryIcon.setImageResource(Constant.BATTERYICON[4]);
                    mDataBing.tvBattery.setText("20%");
                    mDataBing.tvBattery.setTextColor(getResources().getColor(R.color.color_f44739));
                    break;
                case 6:
                    mDataBing.ivBatteryIcon.setImageResource(Constant.BATTERYICON[5]);
                    mDataBing.tvBattery.setText("0%");
                    mDataBing.tvBattery.setTextColor(getResources().getColor(R.color.color_f44739));
                    break;
            }
            switch (Constant.INIT_WORK_MODE) {
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    break;
            }
        }
    }

    /**
     * 连接中进度条初始化
     *
     * @param context 上下文
     * @param message 提示文
     */
    private void initProgressDialog(Context context, String message) {
        // A new dialog is built on every call, so callers dismiss and null the previous one first
        // to keep only one on screen.
        progressDialog = new ProgressDialog(context, R.style.progressDialog);
        progressDialog.setMessage(message);
        // Together with setCancelable(false), this leaves closing the dialog to the INIT_DATA
        // branch, the timeout or onDestroy.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause, so packets are handled only while this screen is
        // in the foreground.
        BLEDeviceManager.getInstance().API_register_BLE_callback(mBleCallback);
        // Constant's fields are static and may have changed while another screen was active, so
        // the views are redrawn.
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, this activity neither handles packets nor updates the Constant fields.
        BLEDeviceManager.getInstance().API_unregister_BLE_callback(mBleCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A timeout still pending on the static handler would outlive this activity.
        mHandler.removeCallbacks(connRunnable);
        // A dialog still showing when the activity goes away would leak its window, so it is
        // dismissed here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void on_connection_state_changed(BLEDeviceManager.BLE_STATE_TYPE state, String addr) {
        switch (state) {
            case BLE_STATE_DISCONNECT_ALL:
                // Only a toast is shown; any open dialog and pending timeout are left as they are.
                ToastUtils.showShort(getResources().getString(R.string.bt_disconnection));
                break;
            case BLE_STATE_SERVICE_DISCOVER:
                // Closes a dialog left over from an earlier discovery before a new one is opened.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                initProgressDialog(this, getResources().getString(R.string.tip_sync_info_doing));
                // Cancels the previous timeout before its reference is overwritten; otherwise it
                // would still fire and could no longer be removed.
                mHandler.removeCallbacks(connRunnable);
                // The sync message passed here is the text ConnRunnable matches to choose the
                // sync-failure toast.
                connRunnable = new ConnRunnable(getResources().getString(R.string.tip_sync_info_doing));
                //3s内无响应,则判定为同步失败
                mHandler.postDelayed(connRunnable, 3000);
                break;
        }
    }

    @Override
    public void on_send_dat(BluetoothGattCharacteristic chara, int ret, String address) {

    }

    @Override
    public void on_get_chara(BluetoothGattCharacteristic chara, String address) {

    }

    @Override
    public void on_recv_dat(BluetoothGattCharacteristic chara, String address) {

        // The first byte is read unconditionally, so an empty value would throw an
        // ArrayIndexOutOfBoundsException.
        byte[] recv_byte = chara.getValue();

        // Dispatches on the command byte. Every data command except INIT_DATA needs exactly two
        // bytes, with the value in the second; packets of any other length are ignored.
        switch (recv_byte[0]) {
            case Constant.POWER_CONTROL:
                //功率控制
                if (recv_byte.length == 2) {
                    // The accepted range is 1 to 10. Other values keep the previous setting.
                    switch (recv_byte[1]) {
                        case 0x01:
                            Constant.INIT_POWER_CONTROL = 0x01;
                            break;
                        case 0x02:
                            Constant.INIT_POWER_CONTROL = 0x02;
                            break;
                        case 0x03:
                            Constant.INIT_POWER_CONTROL = 0x03;
                            break;
                        case 0x04:
                            Constant.INIT_POWER_CONTROL = 0x04;
                            break;
                        case 0x05:
                            Constant.INIT_POWER_CONTROL = 0x05;
                            break;
                        case 0x06:
                            Constant.INIT_POWER_CONTROL = 0x06;
                            break;
                        case 0x07:
                            Constant.INIT_POWER_CONTROL = 0x07;
                            break;
                        case 0x08:
                            Constant.INIT_POWER_CONTROL = 0x08;
                            break;
                        case 0x09:
                            Constant.INIT_POWER_CONTROL = 0x09;
                            break;
                        case 0x0a:
                            Constant.INIT_POWER_CONTROL = 0x0a;
                            break;
                    }
                }
                break;
            // Only values 1 and 2 are accepted; any other value keeps the previous mode.
            case Constant.RECEIVER_MODE:
                //接收方灵敏度
                if (recv_byte.length == 2) {
                    switch (recv_byte[1]) {
                        case 0x01:
                            Constant.INIT_RECEIVER_MODE = 0x01;
                            break;
                        case 0x02:
                            Constant.INIT_RECEIVER_MODE = 0x02;
                            break;
                    }
                }
                break;
            // Only values 1 to 3 are accepted; any other value keeps the previous mode.
            case Constant.WORK_MODE:
                //工作模式
                if (recv_byte.length == 2) {
                    switch (recv_byte[1]) {
                        case 0x01:
                            Constant.INIT_WORK_MODE = 0x01;
                            break;
                        case 0x02:
                            Constant.INIT_WORK_MODE = 0x02;
                            break;
                        case 0x03:
                            Constant.INIT_WORK_MODE = 0x03;
                            break;
                    }
                }
                break;
            // Stores the level so that initData can redraw it later, and draws it right away using
            // the same 1-to-6 mapping as initData.
            case Constant.BATTERY:
                //电量
                if (recv_byte.length == 2) {

                    switch (recv_byte[1]) {
                        case 0x01:
                            Constant.INIT_BATTERY = 0x01;
                            mDataBing.ivBatteryIcon.setImageResource(Constant.BATTERYICON[0]);
                            mDataBing.tvBattery.setText("100%");
                            mDataBing.tvBattery.setTextColor(getResources().getColor(R.color.color_0082CB));
                            break;
                        case 0x02:
                            Constant.INIT_BATTERY = 0x02;
                            mDataBing.ivBatteryIcon.setImageResource(Constant.BATTERYICON[1]);
                            mDataBing.tvBattery.setText("80%");
                            mDataBing.tvBattery.setTextColor(getResources().getColor(R.color.color_0082CB));
                            break;
                        case 0x03:
                            Constant.INIT_BATTERY = 0x03;
                            mDataBing.ivBatteryIcon.setImageResource(Constant.BATTERYICON[2]);
                            mDataBing.tvBattery.setText("60%");
                            mDataBing.tvBattery.setTextColor(getResources().getColor(R.color.color_f5a622));
                            break;
                        case 0x04:
                            Constant.INIT_BATTERY = 0x04;
                            mDataBing.ivBatteryIcon.setImageResource(Constant.BATTERYICON[3]);
                            mDataBing.tvBattery.setText("40%");
                            mDataBing.tvBattery.setTextColor(getResources().getColor(R.color.color_f5a622));
                            break;
                        case 0x05:
                            Constant.INIT_BATTERY = 0x05;
                            mDataBing.ivBatteryIcon.setImageResource(Constant.BATTERYICON[4]);
                            mDataBing.tvBattery.setText("20%");
                            mDataBing.tvBattery.setTextColor(getResources().getColor(R.color.color_f44739));
                            break;
                        case 0x06:
                            Constant.INIT_BATTERY = 0x06;
                            mDataBing.ivBatteryIcon.setImageResource(Constant.BATTERYICON[5]);
                            mDataBing.tvBattery.setText("0%");
                            mDataBing.tvBattery.setTextColor(getResources().getColor(R.color.color_f44739));
                            break;
                    }

                }
                break;
            case Constant.LASER_MODE:
                //激光管使用模式
                if (recv_byte.length == 2) {
                    // Stored raw, with no range check, unlike the other settings.
                    Constant.INIT_LASER_MODE = recv_byte[1];
                }
                break;
            // Marks the end of a sync and can arrive with any length. It closes the dialog before
            // the 3-second limit, then redraws from the fields set by earlier packets.
            case Constant.INIT_DATA:
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                // Removing the runnable stops the failure toast from appearing after a successful
                // sync.
                mHandler.removeCallbacks(connRunnable);
                initData();
                break;
        }
    }

    @Override
    public void on_send_timeout(byte[] bytes, String address) {

    }

    @Override
    public void on_update_device_list(BLEDeviceManager.BLE_UPDATE_LIST_TYPE update_type, String address) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_battery;
    }

    //超时后关闭进度条并提示
    class ConnRunnable implements Runnable {
        /**
         * The message the dialog was opened with; run compares it to pick which failure toast to
         * show.
         */
        private String toast;

        public ConnRunnable(String toast) {
            this.toast = toast;
        }

        @Override
        public void run() {
            // Same close-and-null pattern as the other branches, so a later discovery starts from
            // a null dialog.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            // Redraws from whatever values are cached, even though the sync failed.
            initData();
            // The text is compared with the resource strings. The sync message leads to
            // tip_sync_info_failed, connection_doing leads to toast_msg3, and any other text shows
            // no toast.
            if (toast.equals(getResources().getString(R.string.tip_sync_info_doing))) {
                ToastUtils.showShort(getResources().getString(R.string.tip_sync_info_failed));
            } else if (toast.equals(getResources().getString(R.string.connection_doing))) {
                ToastUtils.showShort(getResources().getString(R.string.toast_msg3));
            }
        }
    }
}
