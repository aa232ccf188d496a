/*
 * Home screen that connects to one BLE device, pulls its status and gates the feature pages on
 * that status. On creation it registers a callback wrapper, starts a scan with a 10 s timeout if
 * not connected, and sends a one-byte INIT_DATA request with a 3 s sync dialog. Replies arrive in
 * on_recv_dat: an 8-byte INIT_DATA reply fills the shared static Constant fields (IS_INIT and the
 * INIT_* values), and 2-byte notifications update single fields and are sent back to the device.
 * initData redraws the top bar and buttons from those statics on resume and after each timeout. A
 * full disconnect resets the statics, so the buttons are blocked until the next sync.
 */
package com.ralrirex.futian.ui;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.blankj.utilcode.util.ToastUtils;
import com.nevermore.oceans.global.account.AccountHelper;
import com.ralrirex.futian.R;
import com.ralrirex.futian.base.BaseBindingActivity;
import com.ralrirex.futian.databinding.ActivityFirstBinding;
import com.ralrirex.futian.util.Constant;
import com.ralrirex.normalLib.BLECallback;
import com.ralrirex.normalLib.BLECallbackItem;
import com.ralrirex.normalLib.BLEDeviceManager;
import com.ralrirex.normalLib.DeviceBean;

import static com.ralrirex.futian.util.Constant.INIT_BATTERY;
import static com.ralrirex.futian.util.Constant.INIT_CUSTOMER;
import static com.ralrirex.futian.util.Constant.INIT_LASER_MODE;
import static com.ralrirex.futian.util.Constant.INIT_POWER_CONTROL;
import static com.ralrirex.futian.util.Constant.INIT_PRODUCT;
import static com.ralrirex.futian.util.Constant.INIT_RECEIVER_MODE;
import static com.ralrirex.futian.util.Constant.INIT_WORK_MODE;
import static com.ralrirex.futian.util.Constant.IS_INIT;
import static com.ralrirex.futian.util.Constant.ORDER;

public class FirstActivity extends BaseBindingActivity<ActivityFirstBinding> implements BLECallback {

    /**
     * Device address from the "btAddr" intent extra; used for every send, the device table and
     * every child activity.
     */
    private String btAddr;
    /**
     * One slot shared by the connect dialog and the sync dialog; every dismiss path nulls it so
     * the timeouts can tell whether a dialog is still up.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Static, so the handler is shared by all instances; it is also the handler given to
     * BLECallbackItem.
     */
    private static Handler mHandler = new Handler();
    /**
     * The one pending connect or sync timeout; it is removed before being replaced so that
     * removeCallbacks cancels the task actually posted.
     */
    private ConnRunnable connRunnable;
    /**
     * True only between onResume and onPause; a service-discovered event opens the sync dialog
     * only while this is set.
     */
    private boolean isShowFlag = false;
    /**
     * Registered in initView and unregistered in onDestroy; built from this activity and mHandler.
     */
    private BLECallbackItem mBleCallback;
    /**
     * One-byte request whose byte is the INIT_DATA opcode, the same value an 8-byte status reply
     * starts with.
     */
    private byte[] send_data = {Constant.INIT_DATA};
    private ImageView ivBattery;
    private ImageView ivBlue;

    @Override
    public int getLayoutId() {
        return R.layout.activity_first;
    }

    /**
     * Wires the views, starts connecting or syncing, and installs all click handlers; it must run
     * before any BLE callback because those use ivBlue, ivBattery and btAddr.
     */
    @Override
    public void initView() {
        Constant.ISFLAG = true;
        ivBattery = mDataBing.llTop.findViewById(R.id.iv_battery);
        ivBlue = mDataBing.llTop.findViewById(R.id.iv_blue);
        // Assumes connected first; the branch below switches to the disconnected icon when there
        // is no link.
        ivBlue.setImageResource(R.drawable.blue_tooth_state);
        btAddr = getIntent().getStringExtra("btAddr");
        mBleCallback = new BLECallbackItem(this, mHandler);
        if (BLEDeviceManager.getInstance() != null) {
            BLEDeviceManager.getInstance().API_register_BLE_callback(mBleCallback);
        }

        // With no link: scan, post a 10 s timeout carrying the connecting message (which
        // ConnRunnable maps to toast_msg3), and show a blocking dialog.
        if (!BLEDeviceManager.getInstance().API_get_connect_state()) {
            ivBlue.setImageResource(R.drawable.blue_tooth);
            BLEDeviceManager.getInstance().API_start_scan();
            connRunnable = new ConnRunnable(getResources().getString(R.string.connection_doing));
            mHandler.removeCallbacks(connRunnable);
            mHandler.postDelayed(connRunnable, 10 * 1000);
            initProgressDialog(this, getResources().getString(R.string.connection_doing));
        }
        // ORDER holds the opcode of the request in flight; on_recv_dat stops the repeated send
        // once a reply starts with this byte.
        Constant.ORDER = Constant.INIT_DATA;
        // Sent whether or not a link exists; the repeat is ended by API_reset_data_repeat when the
        // matching reply arrives.
        BLEDeviceManager.getInstance().API_send_data_repeat(btAddr, send_data, Constant.SEND_DATA_COUNT);
        // When not connected this only shows a disconnect toast and returns, so just the
        // connecting dialog from above stays up.
        initProgressDlg();

        // Checked in order: no link gives a toast; not synced re-sends the request and shows the
        // sync dialog; a customer byte other than 2 is refused with toast_info; only then does
        // FunctionActivity open. Example: after a reply with byte 7 = 1, INIT_CUSTOMER is 1 and
        // the page stays closed.
        mDataBing.tvFuntion1.setOnClickListener(view -> {
            if (!BLEDeviceManager.getInstance().API_get_connect_state()) {
                ToastUtils.showShort(getResources().getString(R.string.bt_disconnection));
                return;
            }
            if (!IS_INIT) {
                BLEDeviceManager.getInstance().API_send_data_repeat(btAddr, send_data, Constant.SEND_DATA_COUNT);
                initProgressDlg();
            } else if (INIT_CUSTOMER != 2) {
                ToastUtils.showShort(getResources().getString(R.string.toast_info));
                return;
            }else {
                Intent intent = new Intent();
                intent.setClass(this, FunctionActivity.class);
                intent.putExtra("btAddr", btAddr);
                startActivityForResult(intent, Constant.REQUEST_CODE);
            }
        });
        // Same gating as the first button, plus receiver mode 2 and product 2 each refused with
        // their own toast, checked before the customer byte; these are the two values initData
        // greys this button for.
        mDataBing.tvFuntion2.setOnClickListener(view -> {
            if (!BLEDeviceManager.getInstance().API_get_connect_state()) {
                ToastUtils.showShort(getResources().getString(R.string.bt_disconnection));
                return;
            }
            if (!IS_INIT) {
                BLEDeviceManager.getInstance().API_send_data_repeat(btAddr, send_data, Constant.SEND_DATA_COUNT);
                initProgressDlg();
            } else if (INIT_RECEIVER_MODE == 2) {
                ToastUtils.showShort(getResources().getString(R.string.toast_msg1));
                return;
            } else if (INIT_PRODUCT == 2) {
                ToastUtils.showShort(getResources().getString(R.string.toast_msg2));
                return;
            }else if (INIT_CUSTOMER != 2) {
                ToastUtils.showShort(getResources().getString(R.string.toast_info));
                return;
            } else {
                Intent intent = new Intent();
                intent.setClass(this, PowerControlActivity.class);
                intent.putExtra("btAddr", btAddr);
                startActivityForResult(intent, Constant.REQUEST_CODE);
            }
        });
        // Settings and help open with no connection or sync check.
        mDataBing.tvFuntion3.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(this, SettingsActivity.class);
            intent.putExtra("btAddr", btAddr);
            startActivityForResult(intent, Constant.REQUEST_CODE);
        });
        mDataBing.tvFuntion4.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(this, HelpActivity.class);
            intent.putExtra("btAddr", btAddr);
            startActivityForResult(intent, Constant.REQUEST_CODE);
        });
        // First marks the device as chosen in the device table (update if the row exists, insert
        // with isChoose 1 otherwise), then toggles the link: disconnect when connected, otherwise
        // scan again with a fresh 10 s timeout and dialog.
        mDataBing.llTop.findViewById(R.id.iv_blue).setOnClickListener(view -> {
            if (BLEDeviceManager.getInstance().API_DB_device_is_item_exist(btAddr)) {
                BLEDeviceManager.getInstance().API_DB_device_update(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE, btAddr, "", 1, 0, 0, 0, 0, 0, 0, 0);
            } else {
                DeviceBean deviceBean = new DeviceBean();
                deviceBean.btAddr = btAddr;
                deviceBean.isChoose = 1;
                BLEDeviceManager.getInstance().API_DB_device_insert_item(deviceBean);
            }
            if (BLEDeviceManager.getInstance().API_get_connect_state()) {
                BLEDeviceManager.getInstance().API_operate_device(BLEDeviceManager.BLE_OPT_TYPE.BLE_OPT_DISCONNECT_SINGLE, btAddr);
            } else {
                BLEDeviceManager.getInstance().API_start_scan();
                // Cancels any earlier timeout before a new one is made, so a second tap does not
                // leave two timeouts pending.
                mHandler.removeCallbacks(connRunnable);
                connRunnable = new ConnRunnable(getResources().getString(R.string.connection_doing));
                mHandler.postDelayed(connRunnable, 10 * 1000);
                initProgressDialog(this, getResources().getString(R.string.connection_doing));
            }
        });
        // The battery page is reachable only after a successful sync.
        mDataBing.llTop.findViewById(R.id.iv_battery).setOnClickListener(view -> {
            if (!IS_INIT) {
                return;
            }
            Intent intent = new Intent();
            intent.setClass(this, BatteryActivity.class);
            intent.putExtra("btAddr", btAddr);
            startActivityForResult(intent, Constant.REQUEST_CODE);
        });
        // Finishing leads to onDestroy, which drops the link.
        mDataBing.ivBack.setOnClickListener(view -> {
            finish();
        });

    }

    /**
     * Shows the non-cancelable sync dialog only when a link exists. The anonymous 3 s task is not
     * stored in connRunnable, so only the dialog check stops it: if the reply has dismissed and
     * nulled the dialog by then, the task does nothing. Otherwise it reports failure and redraws
     * with initData.
     */
    private void initProgressDlg() {
        if (!BLEDeviceManager.getInstance().API_get_connect_state()) {
            ToastUtils.showShort(getResources().getString(R.string.bt_disconnection));
            return;
        }
        progressDialog = new ProgressDialog(this, R.style.progressDialog);
        progressDialog.setMessage(getResources().getString(R.string.tip_sync_info_doing));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        //3s后进度条没有自己消失 手动消失
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    ToastUtils.showShort(getResources().getString(R.string.tip_sync_info_failed));
                    initData();
                }
            }
        }, 3000);
    }

    /**
     * Plain blocking dialog with the given message; it replaces whatever progressDialog held.
     */
    private void initProgressDialog(Context context, String str) {
        progressDialog = new ProgressDialog(context, R.style.progressDialog);
        progressDialog.setMessage(str);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Redraws the top bar and the first two buttons from the shared statics. When unsynced it
     * hides the battery, lock and divider views. When synced, battery values 1-6 map to
     * STATEICON[0]-[5] (e.g. INIT_BATTERY 4 gives STATEICON[3]); work modes 1 and 2 show the
     * unlock icon and 3 the lock icon. Any other value leaves that icon as it was.
     */
    private void initData() {
        if (!IS_INIT) {
            ivBattery.setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.tv_line1).setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.GONE);
        } else {
            ivBattery.setVisibility(View.VISIBLE);
            mDataBing.llTop.findViewById(R.id.tv_line1).setVisibility(View.VISIBLE);
            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
            Drawable drawable;
            // The product byte picks the first button's top icon; an unknown product falls back to
            // the default function icon.
            if (INIT_PRODUCT == Constant.PRODUCT_R) {
                drawable = getResources().getDrawable(R.drawable.icon_red);
            } else if (INIT_PRODUCT == Constant.PRODUCT_R1) {
                drawable = getResources().getDrawable(R.drawable.icon_red17);
            } else if (INIT_PRODUCT == Constant.PRODUCT_G) {
                drawable = getResources().getDrawable(R.drawable.icon_green);
            } else if (INIT_PRODUCT == Constant.PRODUCT_G1) {
                drawable = getResources().getDrawable(R.drawable.icon_green18);
            } else {
                drawable = getResources().getDrawable(R.drawable.first_function);
            }
            mDataBing.tvFuntion1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            switch (INIT_BATTERY) {
                case 1:
                    ivBattery.setImageResource(Constant.STATEICON[0]);
                    break;
                case 2:
                    ivBattery.setImageResource(Constant.STATEICON[1]);
                    break;
                case 3:
                    ivBattery.setImageResource(Constant.STATEICON[2]);
                    break;
                case 4:
                    ivBattery.setImageResource(Constant.STATEICON[3]);
                    break;
                case 5:
                    ivBattery.setImageResource(Constant.STATEICON[4]);
                    break;
                case 6:
                    ivBattery.setImageResource(Constant.STATEICON[5]);
                    break;
            }
            switch (Constant.INIT_WORK_MODE) {
                case 1:
                    mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.VISIBLE);
                    mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
                    break;
                case 2:
                    mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.VISIBLE);
                    mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
                    break;
                case 3:
                    mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.GONE);
                    mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.VISIBLE);
                    break;
            }
            // Greys the second button for the same two values its click handler refuses, so look
            // and behaviour stay in step.
            if (Constant.INIT_RECEIVER_MODE == 2 || INIT_PRODUCT == 2) {
                Drawable drawable2 = getResources().getDrawable(R.drawable.power_control_normal);
                mDataBing.tvFuntion2.setCompoundDrawablesWithIntrinsicBounds(null, drawable2, null, null);
                mDataBing.tvFuntion2.setTextColor(getResources().getColor(R.color.color_999999));
            } else {
                Drawable drawable2 = getResources().getDrawable(R.drawable.power_control);
                mDataBing.tvFuntion2.setCompoundDrawablesWithIntrinsicBounds(null, drawable2, null, null);
                mDataBing.tvFuntion2.setTextColor(getResources().getColor(R.color.color_002850));
            }
        }
    }

    /**
     * Redraws on every return, so changes made to the shared Constant fields while this screen was
     * paused show up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isShowFlag = true;
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShowFlag = false;
    }

    /**
     * Drops the link and unregisters the callback wrapper, so no BLE event reaches the destroyed
     * activity's views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (BLEDeviceManager.getInstance().API_get_connect_state()) {
            BLEDeviceManager.getInstance().API_operate_device(BLEDeviceManager.BLE_OPT_TYPE.BLE_OPT_DISCONNECT_SINGLE, btAddr);
        }
        BLEDeviceManager.getInstance().API_unregister_BLE_callback(mBleCallback);
        // A timeout still pending on the static handler would outlive this activity; with the
        // dialog gone, the 3 s sync check does nothing.
        mHandler.removeCallbacks(connRunnable);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Reacts to link changes: a full disconnect clears the synced state, and service discovery
     * starts a new sync.
     */
    @Override
    public void on_connection_state_changed(BLEDeviceManager.BLE_STATE_TYPE state_type, String address) {
        switch (state_type) {
            // Clears the status fields and sets IS_INIT false, which blocks the function buttons
            // until the next sync. INIT_CUSTOMER is set to 2, but the IS_INIT check runs before
            // it.
            case BLE_STATE_DISCONNECT_ALL:
                ToastUtils.showShort(getResources().getString(R.string.bt_disconnection));
                ivBlue.setImageResource(R.drawable.blue_tooth);
                IS_INIT = false;
                INIT_LASER_MODE = 0;
                INIT_BATTERY = 0;
                INIT_WORK_MODE = 0;
                INIT_RECEIVER_MODE = 0;
                INIT_POWER_CONTROL = 0;
                INIT_CUSTOMER = 2;
                break;
            case BLE_STATE_SERVICE_DISCOVER:
                // Runs only while Constant.FIRST_INIT_DATA is set; it restores the connected icon,
                // updates the device row and sends a new status request.
                if (Constant.FIRST_INIT_DATA) {
                    ivBlue.setImageResource(R.drawable.blue_tooth_state);
                    BLEDeviceManager.getInstance().API_DB_device_update(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE, btAddr, "", 2, 0, 0, 0, 0, 0, 0, 0);
                    byte[] data = {Constant.INIT_DATA};
                    ORDER = Constant.INIT_DATA;
                    BLEDeviceManager.getInstance().API_send_data_repeat(btAddr, data, Constant.SEND_DATA_COUNT);
                    // The dialog is swapped only when the event is for the account's saved address
                    // and the screen is visible. The connect timeout is cancelled and replaced by
                    // a 3 s one that carries the sync message, so on expiry ConnRunnable reports a
                    // sync failure.
                    if (AccountHelper.getInstance().getBtaddr(getApplicationContext()).equals(address) && isShowFlag) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        mHandler.removeCallbacks(connRunnable);
                        initProgressDialog(this, getResources().getString(R.string.tip_sync_info_doing));
                        connRunnable = new ConnRunnable(getResources().getString(R.string.tip_sync_info_doing));
                        mHandler.postDelayed(connRunnable, 3000);
                    }
                }
                break;
        }
    }

    /**
     * Routes each incoming packet by its first byte; a byte equal to ORDER first stops the
     * repeated request.
     */
    @Override
    public void on_recv_dat(BluetoothGattCharacteristic ble_char, String address) {
        byte[] data = ble_char.getValue();
        if (data[0] == ORDER) {
            BLEDeviceManager.getInstance().API_reset_data_repeat();
        }

        // The first byte selects the message type.
        switch (data[0]) {
            case Constant.INIT_DATA:
                // Only an exact 8-byte reply counts. Byte 1 is laser mode, 2 battery, 3 work mode,
                // 4 receiver mode, 5 power control, 6 product and 7 customer. Other lengths are
                // ignored, although the repeat was already reset above.
                if (data.length == 8) {
                    Log.e("FirstActivity", "初始化数据" + data[6]);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Cancels the pending connect or sync timeout, so ConnRunnable cannot report a
                    // failure after a good reply.
                    mHandler.removeCallbacks(connRunnable);
                    ToastUtils.showShort(getResources().getString(R.string.tip_sync_info_successful));
                    ivBattery.setVisibility(View.VISIBLE);
                    mDataBing.llTop.findViewById(R.id.tv_line1).setVisibility(View.VISIBLE);
                    mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                    IS_INIT = true;
                    INIT_LASER_MODE = data[1];
                    INIT_BATTERY = data[2];
                    INIT_WORK_MODE = data[3];
                    INIT_RECEIVER_MODE = data[4];
                    INIT_POWER_CONTROL = data[5];
                    INIT_PRODUCT = data[6];
                    INIT_CUSTOMER = data[7];

                    // Warns at sync time with the same toast the function buttons give for a
                    // customer byte other than 2.
                    if (2 != INIT_CUSTOMER){
                        ToastUtils.showShort(getResources().getString(R.string.toast_info));
                    }

                    Drawable drawable;
                    if (INIT_PRODUCT == Constant.PRODUCT_R) {
                        drawable = getResources().getDrawable(R.drawable.icon_red);
                    } else if (INIT_PRODUCT == Constant.PRODUCT_G) {
                        drawable = getResources().getDrawable(R.drawable.icon_green);
                    } else if (INIT_PRODUCT == Constant.PRODUCT_R1) {
                        drawable = getResources().getDrawable(R.drawable.icon_red17);
                    } else if (INIT_PRODUCT == Constant.PRODUCT_G1) {
                        drawable = getResources().getDrawable(R.drawable.icon_green18);
                    } else {
                        drawable = getResources().getDrawable(R.drawable.first_function);
                    }
                    mDataBing.tvFuntion1.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    // Uses the raw reply bytes with the same mappings as initData, since the
                    // statics now hold the same values.
                    switch (data[2]) {
                        case 1:
                            ivBattery.setImageResource(Constant.STATEICON[0]);
                            break;
                        case 2:
                            ivBattery.setImageResource(Constant.STATEICON[1]);
                            break;
                        case 3:
                            ivBattery.setImageResource(Constant.STATEICON[2]);
                            break;
                        case 4:
                            ivBattery.setImageResource(Constant.STATEICON[3]);
                            break;
                        case 5:
                            ivBattery.setImageResource(Constant.STATEICON[4]);
                            break;
                        case 6:
                            ivBattery.setImageResource(Constant.STATEICON[5]);
                            break;
                    }
                    switch (data[3]) {
                        case 1:
                            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.VISIBLE);
                            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
                            break;
                        case 2:
                            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.VISIBLE);
                            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
                            break;
                        case 3:
                            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.GONE);
                            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.VISIBLE);
                            break;
                    }
                    if (Constant.INIT_PRODUCT == 2 || Constant.INIT_RECEIVER_MODE == 2) {
                        Drawable drawable2 = getResources().getDrawable(R.drawable.power_control_normal);
                        mDataBing.tvFuntion2.setCompoundDrawablesWithIntrinsicBounds(null, drawable2, null, null);
                        mDataBing.tvFuntion2.setTextColor(getResources().getColor(R.color.color_999999));
                    } else {
                        Drawable drawable2 = getResources().getDrawable(R.drawable.power_control);
                        mDataBing.tvFuntion2.setCompoundDrawablesWithIntrinsicBounds(null, drawable2, null, null);
                        mDataBing.tvFuntion2.setTextColor(getResources().getColor(R.color.color_002850));
                    }
                }
                break;
            // A single-value notification must be exactly 2 bytes. It is sent back unchanged to
            // the same address, and byte 1 is then stored without a range check.
            case Constant.LASER_MODE:
                if (data.length == 2) {
                    BLEDeviceManager.getInstance().API_send_data(BLEDeviceManager.SEND_DATA_TYPE.SEND_DATA_SINGLE, address, data);
                    INIT_LASER_MODE = data[1];
                }
                break;
            case Constant.WORK_MODE:
                // Work modes outside 1-3 are still sent back, but they change neither
                // INIT_WORK_MODE nor the lock icons.
                if (data.length == 2) {
                    BLEDeviceManager.getInstance().API_send_data(BLEDeviceManager.SEND_DATA_TYPE.SEND_DATA_SINGLE, address, data);
                    switch (data[1]) {
                        case 1:
                            INIT_WORK_MODE = 1;
                            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.VISIBLE);
                            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
                            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            INIT_WORK_MODE = 2;
                            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.VISIBLE);
                            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
                            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            INIT_WORK_MODE = 3;
                            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.GONE);
                            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.VISIBLE);
                            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                            break;
                    }
                }
                break;
            case Constant.BATTERY:
                // Battery levels 1-6 are stored and drawn as STATEICON[level-1]; other values
                // leave the field and the icon unchanged.
                if (data.length == 2) {
                    BLEDeviceManager.getInstance().API_send_data(BLEDeviceManager.SEND_DATA_TYPE.SEND_DATA_SINGLE, address, data);
                    switch (data[1]) {
                        case 1:
                            INIT_BATTERY = 1;
                            ivBattery.setImageResource(Constant.STATEICON[0]);
                            break;
                        case 2:
                            INIT_BATTERY = 2;
                            ivBattery.setImageResource(Constant.STATEICON[1]);
                            break;
                        case 3:
                            INIT_BATTERY = 3;
                            ivBattery.setImageResource(Constant.STATEICON[2]);
                            break;
                        case 4:
                            INIT_BATTERY = 4;
                            ivBattery.setImageResource(Constant.STATEICON[3]);
                            break;
                        case 5:
                            INIT_BATTERY = 5;
                            ivBattery.setImageResource(Constant.STATEICON[4]);
                            break;
                        case 6:
                            INIT_BATTERY = 6;
                            ivBattery.setImageResource(Constant.STATEICON[5]);
                            break;
                    }
                }
                break;
            case Constant.POWER_CONTROL:
                // Only levels 1-10 are stored; any other value is sent back and dropped.
                if (data.length == 2) {
                    BLEDeviceManager.getInstance().API_send_data(BLEDeviceManager.SEND_DATA_TYPE.SEND_DATA_SINGLE, address, data);
                    switch (data[1]) {
                        case 1:
                            INIT_POWER_CONTROL = 1;
                            break;
                        case 2:
                            INIT_POWER_CONTROL = 2;
                            break;
                        case 3:
                            INIT_POWER_CONTROL = 3;
                            break;
                        case 4:
                            INIT_POWER_CONTROL = 4;
                            break;
                        case 5:
                            INIT_POWER_CONTROL = 5;
                            break;
                        case 6:
                            INIT_POWER_CONTROL = 6;
                            break;
                        case 7:
                            INIT_POWER_CONTROL = 7;
                            break;
                        case 8:
                            INIT_POWER_CONTROL = 8;
                            break;
                        case 9:
                            INIT_POWER_CONTROL = 9;
                            break;
                        case 10:
                            INIT_POWER_CONTROL = 10;
                            break;
                    }
                }
                break;
            case Constant.RECEIVER_MODE:
                // Receiver mode 1 restores the second button's normal look and 2 greys it; its
                // click handler reads the same INIT_RECEIVER_MODE.
                if (data.length == 2) {
                    BLEDeviceManager.getInstance().API_send_data(BLEDeviceManager.SEND_DATA_TYPE.SEND_DATA_SINGLE, address, data);
                    switch (data[1]) {
                        case 1:
                            INIT_RECEIVER_MODE = 1;
                            Drawable drawable1 = getResources().getDrawable(R.drawable.power_control);
                            mDataBing.tvFuntion2.setCompoundDrawablesWithIntrinsicBounds(null, drawable1, null, null);
                            mDataBing.tvFuntion2.setTextColor(getResources().getColor(R.color.color_002850));
                            break;
                        case 2:
                            INIT_RECEIVER_MODE = 2;
                            Drawable drawable2 = getResources().getDrawable(R.drawable.power_control_normal);
                            mDataBing.tvFuntion2.setCompoundDrawablesWithIntrinsicBounds(null, drawable2, null, null);
                            mDataBing.tvFuntion2.setTextColor(getResources().getColor(R.color.color_999999));
                            break;
                    }

                }
                break;
        }

    }

    /**
     * This screen takes no action on characteristic discovery, send timeouts, send completion or
     * device-list updates; the empty bodies satisfy BLECallback.
     */
    @Override
    public void on_get_chara(BluetoothGattCharacteristic ble_char, String address) {

    }

    @Override
    public void on_send_timeout(byte[] data, String address) {

    }

    @Override
    public void on_send_dat(BluetoothGattCharacteristic ble_char, int data_size, String address) {

    }

    @Override
    public void on_update_device_list(BLEDeviceManager.BLE_UPDATE_LIST_TYPE update_list_type, String address) {

    }

    /**
     * Timeout task for both the connect wait and the sync wait; the message it is built with
     * decides which failure toast it shows.
     */
    class ConnRunnable implements Runnable {
        private String toast;

        public ConnRunnable(String toast) {
            this.toast = toast;
        }

        @Override
        public void run() {
            // Dismisses and nulls the dialog before redrawing, so the screen falls back to
            // whatever the statics hold, e.g. hidden status icons when the sync never arrived.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            initData();
            // Compares the stored text with the current resource strings: the sync text gives a
            // sync-failed toast, the connecting text gives toast_msg3, and any other text gives no
            // toast.
            if (toast.equals(getResources().getString(R.string.tip_sync_info_doing))) {
                ToastUtils.showShort(getResources().getString(R.string.tip_sync_info_failed));
            } else if (toast.equals(getResources().getString(R.string.connection_doing))) {
                ToastUtils.showShort(getResources().getString(R.string.toast_msg3));
            }
        }
    }
}
