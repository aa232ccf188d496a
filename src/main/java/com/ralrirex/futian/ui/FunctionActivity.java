/*
 * Drives a BLE device's three mode buttons and its receiver switch, reading the device address
 * from the launching intent and sending two-byte commands through BLEDeviceManager. Device state
 * lives in static Constant fields (laser mode bitmask, receiver mode, battery level, work mode,
 * product type). The tap handlers change those fields and the screen at once, and on_recv_dat
 * later overwrites both with the device's own replies. initData and initLaserColor redraw
 * everything from those fields. The top bar's Bluetooth icon starts a scan or a disconnect, and a
 * ConnRunnable posted on a shared static Handler acts as a timeout that closes the progress dialog
 * unless service discovery replaces it or an INIT_DATA reply cancels it. Callback registration is
 * renewed in onResume and dropped in onPause.
 */
package com.ralrirex.futian.ui;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrirex.futian.R;
import com.ralrirex.futian.base.BaseBindingActivity;
import com.ralrirex.futian.databinding.ActivityFunctionBinding;
import com.ralrirex.futian.util.Constant;
import com.ralrirex.normalLib.BLECallback;
import com.ralrirex.normalLib.BLECallbackItem;
import com.ralrirex.normalLib.BLEDeviceManager;
import com.ralrirex.normalLib.DeviceBean;

/**
 * Implements BLECallback so BLEDeviceManager can report connection changes and incoming
 * characteristic values; the instance is wrapped in a BLECallbackItem together with mHandler
 * before it is registered.
 */
public class FunctionActivity extends BaseBindingActivity<ActivityFunctionBinding> implements BLECallback {

    private boolean laserFlag = true;

    /**
     * True while the receiver is shown as off, so the next tap sends the switch-on command;
     * initData and RECEIVER_MODE replies set it from Constant.INIT_RECEIVER_MODE, where 1 gives
     * true and 2 gives false.
     */
    private boolean receiverFlag = true;

    /**
     * Shared scratch drawable for the mode buttons, set by the product checks just before each
     * button is restyled; no other method reads it.
     */
    private Drawable bottom;

    /**
     * Static, so one Handler serves every instance of this activity; it is handed to
     * BLECallbackItem and also carries the ConnRunnable timeouts.
     */
    private static Handler mHandler = new Handler();

    /**
     * Registered with BLEDeviceManager in initView and onResume and unregistered in onPause; the
     * same object is passed to every one of these calls.
     */
    private BLECallbackItem mBleCallback;

    /**
     * Address of the device this screen controls, taken from the "btAddr" intent extra; it is the
     * target of every send, the key for the device database calls and the extra forwarded to
     * BatteryActivity.
     */
    private String btAddr;

    /**
     * Holds the one dialog this screen references; it is non-cancelable, so it closes only through
     * ConnRunnable, a service-discovery event, an INIT_DATA reply or onDestroy, and each of those
     * paths also sets this field back to null.
     */
    private ProgressDialog progressDialog = null;

    /**
     * The timeout currently posted on mHandler; both places that post one remove the previous one
     * first, so at most one is pending at a time.
     */
    private ConnRunnable connRunnable;

    /**
     * Found inside llTop in initView; its image follows Constant.INIT_BATTERY through initData and
     * BATTERY replies.
     */
    private ImageView ivBattery;

    /**
     * Switches between blue_tooth and blue_tooth_state as the connection goes down or services are
     * discovered.
     */
    private ImageView ivBlue;

    /**
     * Per-button flags, flipped by each tap on their own button and assigned for all three buttons
     * by initLaserColor.
     */
    private boolean modeOneFlag = false;
    private boolean modeTwoFlag = false;
    private boolean modeThreeFlag = false;

    /**
     * Command buffer for the mode buttons: byte 0 is always 2 and byte 1 is either the on value
     * (1, 2 or 4) or the matching Constant off value; each tap replaces the array before sending
     * it.
     */
    private byte[] send_data = new byte[2];
    private byte customer = 2;

    @Override
    public int getLayoutId() {
        return R.layout.activity_function;
    }

    /**
     * Wires the screen in order: reads the address, registers callbacks, draws the current state
     * through initData, relabels the modes for R1 and G1 products, then attaches every tap
     * handler.
     */
    @Override
    public void initView() {
        ivBattery = mDataBing.llTop.findViewById(R.id.iv_battery);
        ivBlue = mDataBing.llTop.findViewById(R.id.iv_blue);
        btAddr = getIntent().getStringExtra("btAddr");
        mBleCallback = new BLECallbackItem(this, mHandler);
        if (BLEDeviceManager.getInstance() != null) {
            BLEDeviceManager.getInstance().API_register_BLE_callback(mBleCallback);
        }

        // Runs after the icons and the address are set, since initData writes to ivBlue and
        // ivBattery.
        initData();

        // R1 and G1 products get their own texts for the three mode labels; every other product
        // keeps the labels from the layout.
        if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1 || Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
            mDataBing.tvModelOne.setText(getText(R.string.front_line1));
            mDataBing.tvModelTwo.setText(getText(R.string.func_mode_two2));
            mDataBing.tvModelThree.setText(getText(R.string.plumb3));
        }

        // Receiver toggle: a tap while disconnected only shows the bt_disconnection toast;
        // otherwise it flips the receiver look, stores the new mode and sends it.
        mDataBing.tvReceiver.setOnClickListener(view -> {
            if (!BLEDeviceManager.getInstance().API_get_connect_state()) {
                ToastUtils.showShort(getResources().getString(R.string.bt_disconnection));
                return;
            }

            // receiverFlag true means the receiver is currently shown off, so this branch shows it
            // on, stores INIT_RECEIVER_MODE 2 and sends {6, 2}; the else branch does the reverse
            // with mode 1 and {6, 1}. The second byte equals the stored mode, the same 1 and 2
            // that on_recv_dat handles in RECEIVER_MODE replies.
            if (receiverFlag) {
                Drawable top = getResources().getDrawable(R.drawable.receiver_on);
                mDataBing.tvReceiver.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
                mDataBing.tvReceiver.setTextColor(getResources().getColor(R.color.color_0082CB));
                mDataBing.tvReceiver.setText(getResources().getString(R.string.receiver_on));
                Constant.INIT_RECEIVER_MODE = 2;
                receiverFlag = false;
                BLEDeviceManager.getInstance().API_send_data_repeat(btAddr, new byte[]{6, 2}, Constant.SEND_DATA_COUNT);
                // ORDER records the first byte of the command just sent: 6 here, 2 for the three
                // mode buttons.
                Constant.ORDER = 6;
            } else {
                Drawable top = getResources().getDrawable(R.drawable.receiver_off);
                mDataBing.tvReceiver.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
                mDataBing.tvReceiver.setTextColor(getResources().getColor(R.color.color_cbcbcb));
                mDataBing.tvReceiver.setText(getResources().getString(R.string.receiver_off));
                Constant.INIT_RECEIVER_MODE = 1;
                receiverFlag = true;
                BLEDeviceManager.getInstance().API_send_data_repeat(btAddr, new byte[]{6, 1}, Constant.SEND_DATA_COUNT);
                Constant.ORDER = 6;
            }
        });

        // 电池状态
        mDataBing.llTop.findViewById(R.id.iv_battery).setOnClickListener(view -> {
            // Battery details are reachable only once Constant.IS_INIT is set; before that,
            // initData also hides this icon.
            if (!Constant.IS_INIT) {
                return;
            }
            Intent intent = new Intent();
            intent.setClass(FunctionActivity.this, BatteryActivity.class);
            intent.putExtra("btAddr", btAddr);
            startActivity(intent);

        });

        // 蓝牙状态
        mDataBing.llTop.findViewById(R.id.iv_blue).setOnClickListener(view -> {
            // The chosen device is recorded before any connection work: an existing row is updated
            // with the choose flag set to 1, otherwise a new DeviceBean carrying only the address
            // and isChoose 1 is inserted.
            if (BLEDeviceManager.getInstance().API_DB_device_is_item_exist(btAddr)) {
                BLEDeviceManager.getInstance().API_DB_device_update(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE, btAddr, "", 1, 0, 0, 0, 0, 0, 0, 0);
            } else {
                DeviceBean bean = new DeviceBean();
                bean.btAddr = btAddr;
                bean.isChoose = 1;
                BLEDeviceManager.getInstance().API_DB_device_insert_item(bean);
            }

            // A tap while connected disconnects this address. A tap while disconnected only starts
            // a scan; no connect call is made here, and the result arrives through
            // on_connection_state_changed.
            if (BLEDeviceManager.getInstance().API_get_connect_state()) {
                BLEDeviceManager.getInstance().API_operate_device(BLEDeviceManager.BLE_OPT_TYPE.BLE_OPT_DISCONNECT_SINGLE, btAddr);
            } else {
                BLEDeviceManager.getInstance().API_start_scan();
                // The old timeout is removed before a new one is built, so repeated taps never
                // leave two timeouts pending.
                mHandler.removeCallbacks(connRunnable);
                connRunnable = new ConnRunnable(getResources().getString(R.string.connection_doing));
                // After 10000 ms the connection_doing timeout closes the dialog and shows
                // toast_msg3, unless service discovery removes it first.
                mHandler.postDelayed(connRunnable, 10000);
                initProgressDialog(FunctionActivity.this, getResources().getString(R.string.connection_doing));
            }
        });

        // Mode one toggles bit 0x01 of Constant.INIT_LASER_MODE. Example: with mode 0x05 the bit
        // is set, so the off command {2, DATA_F_M_ONE_OFF} is sent and the mode becomes 0x04; with
        // 0x04 the on command {2, 1} is sent and the mode becomes 0x05.
        mDataBing.tvModelOne.setOnClickListener(view -> {
            if (!BLEDeviceManager.getInstance().API_get_connect_state()) {
                ToastUtils.showShort(getResources().getString(R.string.bt_disconnection));
                return;
            }
            Constant.ORDER = 0x02;
            // The four values listed are exactly those from 0 to 7 that have bit 0x01 set; a value
            // outside 0 to 7 takes the on branch, where the switch leaves the stored mode
            // unchanged.
            if (Constant.INIT_LASER_MODE == 0x01 || Constant.INIT_LASER_MODE == 0x03
                    || Constant.INIT_LASER_MODE == 0x05 || Constant.INIT_LASER_MODE == 0x07) {
                send_data = new byte[]{2, Constant.DATA_F_M_ONE_OFF};
                // Off path clears the bit: 0x01 to 0x00, 0x03 to 0x02, 0x05 to 0x04, 0x07 to 0x06.
                switch (Constant.INIT_LASER_MODE) {
                    case 0x01: Constant.INIT_LASER_MODE = 0x00; break;
                    case 0x03: Constant.INIT_LASER_MODE = 0x02; break;
                    case 0x05: Constant.INIT_LASER_MODE = 0x04; break;
                    case 0x07: Constant.INIT_LASER_MODE = 0x06; break;
                }

                // Off look: R and G use icon_gray1, R1 and G1 use icon_normal1, and every other
                // product uses fontline_normal; the text takes color_cbcbcb.
                if (Constant.INIT_PRODUCT == Constant.PRODUCT_R || Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_gray1);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1 || Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_normal1);
                } else {
                    bottom = getResources().getDrawable(R.drawable.fontline_normal);
                }
                mDataBing.tvModelOne.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelOne.setTextColor(getResources().getColor(R.color.color_cbcbcb));
            } else {
                send_data = new byte[]{2, 1};
                // On path sets the bit: 0x00 to 0x01, 0x02 to 0x03, 0x04 to 0x05, 0x06 to 0x07.
                switch (Constant.INIT_LASER_MODE) {
                    case 0x00: Constant.INIT_LASER_MODE = 0x01; break;
                    case 0x02: Constant.INIT_LASER_MODE = 0x03; break;
                    case 0x04: Constant.INIT_LASER_MODE = 0x05; break;
                    case 0x06: Constant.INIT_LASER_MODE = 0x07; break;
                }

                // On look, checked in this order: products 0x01, 0x02 and PRODUCT_G_NO_PLUMB use
                // the _green checked drawable, 0x03 and PRODUCT_R_NO_PLUMB the plain checked one,
                // then R, G, R1 and G1 their own icons; the text takes color_0082CB.
                if (Constant.INIT_PRODUCT == 0x01 || Constant.INIT_PRODUCT == 0x02 || Constant.INIT_PRODUCT == Constant.PRODUCT_G_NO_PLUMB) {
                    bottom = getResources().getDrawable(R.drawable.fontline_checked_green);
                } else if (Constant.INIT_PRODUCT == 0x03 || Constant.INIT_PRODUCT == Constant.PRODUCT_R_NO_PLUMB) {
                    bottom = getResources().getDrawable(R.drawable.fontline_checked);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R) {
                    bottom = getResources().getDrawable(R.drawable.icon_red1);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_green1);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1) {
                    bottom = getResources().getDrawable(R.drawable.icon_red1_17);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_green1_18);
                }
                mDataBing.tvModelOne.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelOne.setTextColor(getResources().getColor(R.color.color_0082CB));
            }
            // The command goes out after the screen and Constant.INIT_LASER_MODE have already
            // changed, so the button flips before the device answers; a later LASER_MODE reply
            // redraws from the device's own value in on_recv_dat.
            BLEDeviceManager.getInstance().API_send_data_repeat(btAddr, send_data, Constant.SEND_DATA_COUNT);

            modeOneFlag = !modeOneFlag;

        });

        // Mode two works like mode one but on bit 0x02: on sends {2, 2}, off sends {2,
        // DATA_F_M_TWO_OFF}. Example: 0x03 has the bit, so the tap turns it off and stores 0x01;
        // 0x05 lacks it, so the tap turns it on and stores 0x07.
        mDataBing.tvModelTwo.setOnClickListener(view -> {
            if (!BLEDeviceManager.getInstance().API_get_connect_state()) {
                ToastUtils.showShort(getResources().getString(R.string.bt_disconnection));
                return;
            }

            if (Constant.INIT_LASER_MODE == 0x02 || Constant.INIT_LASER_MODE == 0x03
                    || Constant.INIT_LASER_MODE == 0x06 || Constant.INIT_LASER_MODE == 0x07) {
                send_data = new byte[]{2, Constant.DATA_F_M_TWO_OFF};
                // Off path clears bit 0x02: 0x02 to 0x00, 0x06 to 0x04, 0x03 to 0x01, 0x07 to
                // 0x05.
                switch (Constant.INIT_LASER_MODE) {
                    case 0x02: Constant.INIT_LASER_MODE = 0x00; break;
                    case 0x06: Constant.INIT_LASER_MODE = 0x04; break;
                    case 0x03: Constant.INIT_LASER_MODE = 0x01; break;
                    case 0x07: Constant.INIT_LASER_MODE = 0x05; break;
                }
                if (Constant.INIT_PRODUCT == Constant.PRODUCT_R || Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_gray2);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1 || Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_normal2);
                } else {
                    bottom = getResources().getDrawable(R.drawable.h360_normal);
                }
                mDataBing.tvModelTwo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelTwo.setTextColor(getResources().getColor(R.color.color_cbcbcb));
            } else {
                send_data = new byte[]{2, 2};
                // On path sets bit 0x02: 0x00 to 0x02, 0x04 to 0x06, 0x01 to 0x03, 0x05 to 0x07.
                switch (Constant.INIT_LASER_MODE) {
                    case 0x00: Constant.INIT_LASER_MODE = 0x02; break;
                    case 0x04: Constant.INIT_LASER_MODE = 0x06; break;
                    case 0x01: Constant.INIT_LASER_MODE = 0x03; break;
                    case 0x05: Constant.INIT_LASER_MODE = 0x07; break;
                }

                if (Constant.INIT_PRODUCT == 0x01 || Constant.INIT_PRODUCT == 0x02 || Constant.INIT_PRODUCT == Constant.PRODUCT_G_NO_PLUMB) {
                    bottom = getResources().getDrawable(R.drawable.h360_checked_green);
                } else if (Constant.INIT_PRODUCT == 0x03 || Constant.INIT_PRODUCT == Constant.PRODUCT_R_NO_PLUMB) {
                    bottom = getResources().getDrawable(R.drawable.h360_checked);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R) {
                    bottom = getResources().getDrawable(R.drawable.icon_red2);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_green2);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1) {
                    bottom = getResources().getDrawable(R.drawable.icon_red2_17);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_green2_18);
                }
                mDataBing.tvModelTwo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelTwo.setTextColor(getResources().getColor(R.color.color_0082CB));
            }

            BLEDeviceManager.getInstance().API_send_data_repeat(btAddr, send_data, Constant.SEND_DATA_COUNT);
            // Here ORDER is set after the send, while the mode one and mode three handlers set it
            // before.
            Constant.ORDER = 0x02;
            modeTwoFlag = !modeTwoFlag;

        });

        // Mode three toggles bit 0x04, sending {2, 4} to switch on or {2, DATA_F_M_THREE_OFF} to
        // switch off. Example: 0x03 becomes 0x07 on a tap; 0x06 becomes 0x02.
        mDataBing.tvModelThree.setOnClickListener(view -> {
            if (!BLEDeviceManager.getInstance().API_get_connect_state()) {
                ToastUtils.showShort(getResources().getString(R.string.bt_disconnection));
                return;
            }

            // Products without a plumb line ignore this button: nothing is sent and no state
            // changes, though the connection check above still runs first and can show its toast.
            if (Constant.INIT_PRODUCT == Constant.PRODUCT_R_NO_PLUMB || Constant.INIT_PRODUCT == Constant.PRODUCT_G_NO_PLUMB) {
                return;
            }

            Constant.ORDER = 0x02;
            if (Constant.INIT_LASER_MODE == 0x04 || Constant.INIT_LASER_MODE == 0x05
                    || Constant.INIT_LASER_MODE == 0x06 || Constant.INIT_LASER_MODE == 0x07) {
                send_data = new byte[]{2, Constant.DATA_F_M_THREE_OFF};
                // Off path clears bit 0x04: 0x04 to 0x00, 0x06 to 0x02, 0x05 to 0x01, 0x07 to
                // 0x03.
                switch (Constant.INIT_LASER_MODE) {
                    case 0x04: Constant.INIT_LASER_MODE = 0x00; break;
                    case 0x06: Constant.INIT_LASER_MODE = 0x02; break;
                    case 0x05: Constant.INIT_LASER_MODE = 0x01; break;
                    case 0x07: Constant.INIT_LASER_MODE = 0x03; break;
                }

                if (Constant.INIT_PRODUCT == Constant.PRODUCT_R || Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_gray4);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1 || Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_normal3);
                } else {
                    bottom = getResources().getDrawable(R.drawable.plumb_normal);
                }
                mDataBing.tvModelThree.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelThree.setTextColor(getResources().getColor(R.color.color_cbcbcb));
            } else {
                send_data = new byte[]{2, 4};
                // On path sets bit 0x04: 0x00 to 0x04, 0x01 to 0x05, 0x02 to 0x06, 0x03 to 0x07.
                switch (Constant.INIT_LASER_MODE) {
                    case 0x00: Constant.INIT_LASER_MODE = 0x04; break;
                    case 0x01: Constant.INIT_LASER_MODE = 0x05; break;
                    case 0x02: Constant.INIT_LASER_MODE = 0x06; break;
                    case 0x03: Constant.INIT_LASER_MODE = 0x07; break;
                }

                if (Constant.INIT_PRODUCT == 0x01 || Constant.INIT_PRODUCT == 0x02 || Constant.INIT_PRODUCT == Constant.PRODUCT_G_NO_PLUMB) {
                    bottom = getResources().getDrawable(R.drawable.plumb_checked_green);
                } else if (Constant.INIT_PRODUCT == 0x03 || Constant.INIT_PRODUCT == Constant.PRODUCT_R_NO_PLUMB) {
                    bottom = getResources().getDrawable(R.drawable.plumb_checked);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R) {
                    bottom = getResources().getDrawable(R.drawable.icon_red4);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_green3);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1) {
                    bottom = getResources().getDrawable(R.drawable.icon_red3_17);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_green3_18);
                }
                mDataBing.tvModelThree.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelThree.setTextColor(getResources().getColor(R.color.color_0082CB));
            }
            BLEDeviceManager.getInstance().API_send_data_repeat(btAddr, send_data, Constant.SEND_DATA_COUNT);
            modeThreeFlag = !modeThreeFlag;
        });

        // Back only finishes the activity; callbacks are dropped by onPause and the pending
        // timeout by onDestroy.
        mDataBing.ivBack.setOnClickListener(view -> finish());

    }


    /**
     * Redraws the screen from BLEDeviceManager's connection state and the Constant fields without
     * sending anything; it is called from initView, onResume, INIT_DATA replies and every
     * ConnRunnable that fires.
     */
    private void initData() {
        // blue
        if (BLEDeviceManager.getInstance().API_get_connect_state()) {
            // The Bluetooth icon follows the live connection state regardless of IS_INIT.
            ivBlue.setImageResource(R.drawable.blue_tooth_state);
        } else {
            ivBlue.setImageResource(R.drawable.blue_tooth);
        }

        // battery
        if (!Constant.IS_INIT) {
            ivBattery.setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.tv_line1).setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.GONE);
        } else {
            ivBattery.setVisibility(View.VISIBLE);
            mDataBing.llTop.findViewById(R.id.tv_line1).setVisibility(View.VISIBLE);
            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
            // INIT_BATTERY 1 to 6 picks STATEICON[0] to STATEICON[5]; any other value keeps the
            // icon already shown.
            switch (Constant.INIT_BATTERY) {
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

            // Work modes 1 and 2 both show the unlock icon and hide the lock icon, and mode 3 does
            // the opposite; any other value changes neither icon.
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

            // Within initData, the mode buttons are restyled from the stored bitmask only in this
            // branch.
            initLaserColor(Constant.INIT_LASER_MODE);
            // Receiver mode 1 shows the off look and sets receiverFlag so the next tap switches
            // the receiver on; mode 2 shows the on look. Any other value leaves the receiver view
            // and flag as they were.
            switch (Constant.INIT_RECEIVER_MODE) {
                case 1:
                    Constant.INIT_RECEIVER_MODE = 0x01;
                    Drawable top = getResources().getDrawable(R.drawable.receiver_off);
                    mDataBing.tvReceiver.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
                    mDataBing.tvReceiver.setTextColor(getResources().getColor(R.color.color_cbcbcb));
                    mDataBing.tvReceiver.setText(getResources().getString(R.string.receiver_off));
                    receiverFlag = true;
                    break;
                case 2:
                    Constant.INIT_RECEIVER_MODE = 0x02;
                    Drawable top2 = getResources().getDrawable(R.drawable.receiver_on);
                    mDataBing.tvReceiver.setCompoundDrawablesWithIntrinsicBounds(null, top2, null, null);
                    mDataBing.tvReceiver.setTextColor(getResources().getColor(R.color.color_0082CB));
                    mDataBing.tvReceiver.setText(getResources().getString(R.string.receiver_on));
                    receiverFlag = false;
                    break;
            }
        }

    }

    /**
     * Reads mode as a bitmask, with 0x01 for mode one, 0x02 for mode two and 0x04 for mode three,
     * and styles each button checked or normal for the current product. Each of the eight cases
     * restyles all three buttons; a value outside 0 to 7 matches no case and leaves them
     * untouched. Example: 0x06 draws mode one normal and modes two and three checked.
     */
    private void initLaserColor(byte mode) {
        switch (mode) {
            // 0x01: only mode one checked.
            case 0x01:
                // Checked drawable order used throughout: products 0x01, 0x02 and
                // PRODUCT_G_NO_PLUMB get the _green variant, then R, G, R1 and G1 get their own
                // icons, and any remaining product gets the plain checked drawable.
                if (Constant.INIT_PRODUCT == 0x01 || Constant.INIT_PRODUCT == 0x02 || Constant.INIT_PRODUCT == Constant.PRODUCT_G_NO_PLUMB) {
                    bottom = getResources().getDrawable(R.drawable.fontline_checked_green);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R) {
                    bottom = getResources().getDrawable(R.drawable.icon_red1);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_green1);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1) {
                    bottom = getResources().getDrawable(R.drawable.icon_red1_17);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_green1_18);
                } else {
                    bottom = getResources().getDrawable(R.drawable.fontline_checked);
                }
                mDataBing.tvModelOne.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelOne.setTextColor(getResources().getColor(R.color.color_0082CB));
                modeOneFlag = true;
                // Normal drawable order used throughout: R and G get the gray icon, R1 and G1 the
                // normal icon, and any other product the plain _normal drawable.
                if (Constant.INIT_PRODUCT == Constant.PRODUCT_R || Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_gray2);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1 || Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_normal2);
                } else {
                    bottom = getResources().getDrawable(R.drawable.h360_normal);
                }
                mDataBing.tvModelTwo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelTwo.setTextColor(getResources().getColor(R.color.color_cbcbcb));
                modeTwoFlag = false;
                if (Constant.INIT_PRODUCT == Constant.PRODUCT_R || Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_gray4);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1 || Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_normal3);
                } else {
                    bottom = getResources().getDrawable(R.drawable.plumb_normal);
                }
                mDataBing.tvModelThree.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelThree.setTextColor(getResources().getColor(R.color.color_cbcbcb));
                modeThreeFlag = false;
                break;
            // 0x02: only mode two checked.
            case 0x02:
                if (Constant.INIT_PRODUCT == Constant.PRODUCT_R || Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_gray1);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1 || Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_normal1);
                } else {
                    bottom = getResources().getDrawable(R.drawable.fontline_normal);
                }
                mDataBing.tvModelOne.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelOne.setTextColor(getResources().getColor(R.color.color_cbcbcb));
                modeOneFlag = false;
                if (Constant.INIT_PRODUCT == 0x01 || Constant.INIT_PRODUCT == 0x02 || Constant.INIT_PRODUCT == Constant.PRODUCT_G_NO_PLUMB) {
                    bottom = getResources().getDrawable(R.drawable.h360_checked_green);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R) {
                    bottom = getResources().getDrawable(R.drawable.icon_red2);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_green2);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1) {
                    bottom = getResources().getDrawable(R.drawable.icon_red2_17);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_green2_18);
                } else {
                    bottom = getResources().getDrawable(R.drawable.h360_checked);
                }
                mDataBing.tvModelTwo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelTwo.setTextColor(getResources().getColor(R.color.color_0082CB));
                modeTwoFlag = true;
                if (Constant.INIT_PRODUCT == Constant.PRODUCT_R || Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_gray4);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1 || Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_normal3);
                } else {
                    bottom = getResources().getDrawable(R.drawable.plumb_normal);
                }
                mDataBing.tvModelThree.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelThree.setTextColor(getResources().getColor(R.color.color_cbcbcb));
                modeThreeFlag = false;
                break;
            // 0x03 is 0x01 plus 0x02: modes one and two checked, mode three normal.
            case 0x03:
                if (Constant.INIT_PRODUCT == 0x01 || Constant.INIT_PRODUCT == 0x02 || Constant.INIT_PRODUCT == Constant.PRODUCT_G_NO_PLUMB) {
                    bottom = getResources().getDrawable(R.drawable.fontline_checked_green);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R) {
                    bottom = getResources().getDrawable(R.drawable.icon_red1);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_green1);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1) {
                    bottom = getResources().getDrawable(R.drawable.icon_red1_17);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_green1_18);
                } else {
                    bottom = getResources().getDrawable(R.drawable.fontline_checked);
                }
                mDataBing.tvModelOne.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelOne.setTextColor(getResources().getColor(R.color.color_0082CB));
                modeOneFlag = true;
                if (Constant.INIT_PRODUCT == 0x01 || Constant.INIT_PRODUCT == 0x02 || Constant.INIT_PRODUCT == Constant.PRODUCT_G_NO_PLUMB) {
                    bottom = getResources().getDrawable(R.drawable.h360_checked_green);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R) {
                    bottom = getResources().getDrawable(R.drawable.icon_red2);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_green2);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1) {
                    bottom = getResources().getDrawable(R.drawable.icon_red2_17);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_green2_18);
                } else {
                    bottom = getResources().getDrawable(R.drawable.h360_checked);
                }
                mDataBing.tvModelTwo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelTwo.setTextColor(getResources().getColor(R.color.color_0082CB));
                modeTwoFlag = true;
                if (Constant.INIT_PRODUCT == Constant.PRODUCT_R || Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_gray4);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1 || Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_normal3);
                } else {
                    bottom = getResources().getDrawable(R.drawable.plumb_normal);
                }
                mDataBing.tvModelThree.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelThree.setTextColor(getResources().getColor(R.color.color_cbcbcb));
                modeThreeFlag = false;
                break;
            // 0x00: all three buttons normal.
            case 0x00:
                if (Constant.INIT_PRODUCT == Constant.PRODUCT_R || Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_gray1);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1 || Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_normal1);
                } else {
                    bottom = getResources().getDrawable(R.drawable.fontline_normal);
                }
                mDataBing.tvModelOne.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelOne.setTextColor(getResources().getColor(R.color.color_cbcbcb));
                modeOneFlag = false;
                if (Constant.INIT_PRODUCT == Constant.PRODUCT_R || Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_gray2);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1 || Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_normal2);
                } else {
                    bottom = getResources().getDrawable(R.drawable.h360_normal);
                }
                mDataBing.tvModelTwo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelTwo.setTextColor(getResources().getColor(R.color.color_cbcbcb));
                modeTwoFlag = false;
                if (Constant.INIT_PRODUCT == Constant.PRODUCT_R || Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_gray4);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1 || Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_normal3);
                } else {
                    bottom = getResources().getDrawable(R.drawable.plumb_normal);
                }
                mDataBing.tvModelThree.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelThree.setTextColor(getResources().getColor(R.color.color_cbcbcb));
                modeThreeFlag = false;
                break;
            // 0x04: only mode three checked.
            case 0x04:
                if (Constant.INIT_PRODUCT == Constant.PRODUCT_R || Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_gray1);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1 || Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_normal1);
                } else {
                    bottom = getResources().getDrawable(R.drawable.fontline_normal);
                }
                mDataBing.tvModelOne.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelOne.setTextColor(getResources().getColor(R.color.color_cbcbcb));
                modeOneFlag = false;
                if (Constant.INIT_PRODUCT == Constant.PRODUCT_R || Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_gray2);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1 || Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_normal2);
                } else {
                    bottom = getResources().getDrawable(R.drawable.h360_normal);
                }
                mDataBing.tvModelTwo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelTwo.setTextColor(getResources().getColor(R.color.color_cbcbcb));
                modeTwoFlag = false;
                if (Constant.INIT_PRODUCT == 0x01 || Constant.INIT_PRODUCT == 0x02 || Constant.INIT_PRODUCT == Constant.PRODUCT_G_NO_PLUMB) {
                    bottom = getResources().getDrawable(R.drawable.plumb_checked_green);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R) {
                    bottom = getResources().getDrawable(R.drawable.icon_red4);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_green3);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1) {
                    bottom = getResources().getDrawable(R.drawable.icon_red3_17);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_green3_18);
                } else {
                    bottom = getResources().getDrawable(R.drawable.plumb_checked);
                }
                mDataBing.tvModelThree.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelThree.setTextColor(getResources().getColor(R.color.color_0082CB));
                modeThreeFlag = true;
                break;
            // 0x05 is 0x01 plus 0x04: modes one and three checked, mode two normal.
            case 0x05:
                if (Constant.INIT_PRODUCT == 0x01 || Constant.INIT_PRODUCT == 0x02 || Constant.INIT_PRODUCT == Constant.PRODUCT_G_NO_PLUMB) {
                    bottom = getResources().getDrawable(R.drawable.fontline_checked_green);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R) {
                    bottom = getResources().getDrawable(R.drawable.icon_red1);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_green1);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1) {
                    bottom = getResources().getDrawable(R.drawable.icon_red1_17);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_green1_18);
                } else {
                    bottom = getResources().getDrawable(R.drawable.fontline_checked);
                }
                mDataBing.tvModelOne.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelOne.setTextColor(getResources().getColor(R.color.color_0082CB));
                modeOneFlag = true;
                if (Constant.INIT_PRODUCT == Constant.PRODUCT_R || Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_gray2);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1 || Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_normal2);
                } else {
                    bottom = getResources().getDrawable(R.drawable.h360_normal);
                }
                mDataBing.tvModelTwo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelTwo.setTextColor(getResources().getColor(R.color.color_cbcbcb));
                modeTwoFlag = false;
                if (Constant.INIT_PRODUCT == 0x01 || Constant.INIT_PRODUCT == 0x02 || Constant.INIT_PRODUCT == Constant.PRODUCT_G_NO_PLUMB) {
                    bottom = getResources().getDrawable(R.drawable.plumb_checked_green);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R) {
                    bottom = getResources().getDrawable(R.drawable.icon_red4);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_green3);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1) {
                    bottom = getResources().getDrawable(R.drawable.icon_red3_17);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_green3_18);
                } else {
                    bottom = getResources().getDrawable(R.drawable.plumb_checked);
                }
                mDataBing.tvModelThree.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelThree.setTextColor(getResources().getColor(R.color.color_0082CB));
                modeThreeFlag = true;
                break;
            // 0x06 is 0x02 plus 0x04: modes two and three checked, mode one normal.
            case 0x06:
                if (Constant.INIT_PRODUCT == Constant.PRODUCT_R || Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_gray1);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1 || Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_normal1);
                } else {
                    bottom = getResources().getDrawable(R.drawable.fontline_normal);
                }
                mDataBing.tvModelOne.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelOne.setTextColor(getResources().getColor(R.color.color_cbcbcb));
                modeOneFlag = false;
                if (Constant.INIT_PRODUCT == 0x01 || Constant.INIT_PRODUCT == 0x02 || Constant.INIT_PRODUCT == Constant.PRODUCT_G_NO_PLUMB) {
                    bottom = getResources().getDrawable(R.drawable.h360_checked_green);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R) {
                    bottom = getResources().getDrawable(R.drawable.icon_red2);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_green2);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1) {
                    bottom = getResources().getDrawable(R.drawable.icon_red2_17);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_green2_18);
                } else {
                    bottom = getResources().getDrawable(R.drawable.h360_checked);
                }
                mDataBing.tvModelTwo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelTwo.setTextColor(getResources().getColor(R.color.color_0082CB));
                modeTwoFlag = true;
                if (Constant.INIT_PRODUCT == 0x01 || Constant.INIT_PRODUCT == 0x02 || Constant.INIT_PRODUCT == Constant.PRODUCT_G_NO_PLUMB) {
                    bottom = getResources().getDrawable(R.drawable.plumb_checked_green);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R) {
                    bottom = getResources().getDrawable(R.drawable.icon_red4);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_green3);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1) {
                    bottom = getResources().getDrawable(R.drawable.icon_red3_17);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_green3_18);
                } else {
                    bottom = getResources().getDrawable(R.drawable.plumb_checked);
                }
                mDataBing.tvModelThree.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelThree.setTextColor(getResources().getColor(R.color.color_0082CB));
                modeThreeFlag = true;
                break;
            // 0x07: all three bits set, so all three buttons take their checked drawables and
            // color_0082CB.
            case 0x07:
                if (Constant.INIT_PRODUCT == 0x01 || Constant.INIT_PRODUCT == 0x02 || Constant.INIT_PRODUCT == Constant.PRODUCT_G_NO_PLUMB) {
                    bottom = getResources().getDrawable(R.drawable.fontline_checked_green);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R) {
                    bottom = getResources().getDrawable(R.drawable.icon_red1);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_green1);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1) {
                    bottom = getResources().getDrawable(R.drawable.icon_red1_17);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_green1_18);
                } else {
                    bottom = getResources().getDrawable(R.drawable.fontline_checked);
                }
                mDataBing.tvModelOne.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelOne.setTextColor(getResources().getColor(R.color.color_0082CB));
                modeOneFlag = false;
                if (Constant.INIT_PRODUCT == 0x01 || Constant.INIT_PRODUCT == 0x02 || Constant.INIT_PRODUCT == Constant.PRODUCT_G_NO_PLUMB) {
                    bottom = getResources().getDrawable(R.drawable.h360_checked_green);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R) {
                    bottom = getResources().getDrawable(R.drawable.icon_red2);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_green2);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1) {
                    bottom = getResources().getDrawable(R.drawable.icon_red2_17);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_green2_18);
                } else {
                    bottom = getResources().getDrawable(R.drawable.h360_checked);
                }
                mDataBing.tvModelTwo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelTwo.setTextColor(getResources().getColor(R.color.color_0082CB));
                modeTwoFlag = false;
                if (Constant.INIT_PRODUCT == 0x01 || Constant.INIT_PRODUCT == 0x02 || Constant.INIT_PRODUCT == Constant.PRODUCT_G_NO_PLUMB) {
                    bottom = getResources().getDrawable(R.drawable.plumb_checked_green);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R) {
                    bottom = getResources().getDrawable(R.drawable.icon_red4);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G) {
                    bottom = getResources().getDrawable(R.drawable.icon_green3);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_R1) {
                    bottom = getResources().getDrawable(R.drawable.icon_red3_17);
                } else if (Constant.INIT_PRODUCT == Constant.PRODUCT_G1) {
                    bottom = getResources().getDrawable(R.drawable.icon_green3_18);
                } else {
                    bottom = getResources().getDrawable(R.drawable.plumb_checked);
                }
                mDataBing.tvModelThree.setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
                mDataBing.tvModelThree.setTextColor(getResources().getColor(R.color.color_0082CB));
                modeThreeFlag = false;
                break;
        }
    }

    /**
     * Builds and shows a new dialog on each call and stores it in progressDialog; back and outside
     * touches cannot close it, so it stays up until code dismisses it.
     */
    private void initProgressDialog(Context context, String text) {
        progressDialog = new ProgressDialog(context, R.style.progressDialog);
        progressDialog.setMessage(text);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Re-registers the callback dropped in onPause and redraws, because replies that arrive while
     * paused are not handled here and the Constant fields or the connection may have changed
     * meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BLEDeviceManager.getInstance().API_register_BLE_callback(mBleCallback);
        initData();

        // Needed in addition to initData, which restyles the mode buttons only when IS_INIT is
        // true; when it is true, the buttons are simply drawn twice.
        initLaserColor(Constant.INIT_LASER_MODE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until onResume this activity handles no connection events or replies; onResume
        // redraws from whatever Constant then holds.
        BLEDeviceManager.getInstance().API_unregister_BLE_callback(mBleCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A timeout still pending on the static handler would outlive this activity.
        mHandler.removeCallbacks(connRunnable);
        // Closes a dialog that is still showing so it is not left attached to a finished activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Left empty, like the other unused callbacks below: this screen reacts only to connection
     * changes and received values.
     */
    @Override
    public void on_get_chara(BluetoothGattCharacteristic bluetoothGattCharacteristic, String s) {

    }

    /**
     * Only two connection states are handled; every other state is ignored.
     */
    @Override
    public void on_connection_state_changed(BLEDeviceManager.BLE_STATE_TYPE ble_state_type, String s) {
        switch (ble_state_type) {
            // Losing all connections only toasts and resets the icon; any pending timeout or
            // dialog is left for ConnRunnable to close.
            case BLE_STATE_DISCONNECT_ALL:
                ToastUtils.showShort(getResources().getString(R.string.bt_disconnection));
                ivBlue.setImageResource(R.drawable.blue_tooth);
                break;
            // Once services are found, any connection dialog is swapped for a sync dialog and a
            // 3000 ms timeout is armed; an INIT_DATA reply cancels it, otherwise ConnRunnable
            // shows tip_sync_info_failed. Example: a Bluetooth tap followed by discovery after 4 s
            // removes the 10 s timeout, so only the 3 s one remains.
            case BLE_STATE_SERVICE_DISCOVER:
                ivBlue.setImageResource(R.drawable.blue_tooth_state);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                initProgressDialog(FunctionActivity.this, getResources().getString(R.string.tip_sync_info_doing));
                mHandler.removeCallbacks(connRunnable);
                connRunnable = new ConnRunnable(getResources().getString(R.string.tip_sync_info_doing));
                mHandler.postDelayed(connRunnable, 3000);
                break;
        }
    }

    @Override
    public void on_update_device_list(BLEDeviceManager.BLE_UPDATE_LIST_TYPE ble_update_list_type, String s) {

    }

    @Override
    public void on_send_timeout(byte[] bytes, String s) {

    }

    @Override
    public void on_send_dat(BluetoothGattCharacteristic bluetoothGattCharacteristic, int i, String s) {

    }

    /**
     * Dispatches on the first byte of the characteristic value. Every kind except INIT_DATA is
     * applied only when the value is exactly two bytes, so values of those kinds with any other
     * length are dropped without notice.
     */
    @Override
    public void on_recv_dat(BluetoothGattCharacteristic bluetoothGattCharacteristic, String s) {
        byte[] msg = bluetoothGattCharacteristic.getValue();
        // Example: a reply {LASER_MODE, 0x05} stores 0x05 and highlights modes one and three,
        // replacing whatever a tap set before.
        if (msg[0] == Constant.LASER_MODE) {
            if (msg.length == 2) {
                Constant.INIT_LASER_MODE = msg[1];
                initLaserColor(Constant.INIT_LASER_MODE);
            }
        } else if (msg[0] == Constant.POWER_CONTROL) {
            if (msg.length == 2) {
                // only power levels 1 to 10 are accepted
                if (msg[1] >= 1 && msg[1] <= 10) {
                    Constant.INIT_POWER_CONTROL = msg[1];
                }
            }
        } else if (msg[0] == Constant.BATTERY) {
            // Battery levels 1 to 6 are stored and shown as STATEICON[0] to STATEICON[5]; any
            // other level is ignored, keeping the old value and icon.
            if (msg.length == 2) {
                switch (msg[1]) {
                    case 1:
                        Constant.INIT_BATTERY = 1;
                        ivBattery.setImageResource(Constant.STATEICON[0]);
                        break;
                    case 2:
                        Constant.INIT_BATTERY = 2;
                        ivBattery.setImageResource(Constant.STATEICON[1]);
                        break;
                    case 3:
                        Constant.INIT_BATTERY = 3;
                        ivBattery.setImageResource(Constant.STATEICON[2]);
                        break;
                    case 4:
                        Constant.INIT_BATTERY = 4;
                        ivBattery.setImageResource(Constant.STATEICON[3]);
                        break;
                    case 5:
                        Constant.INIT_BATTERY = 5;
                        ivBattery.setImageResource(Constant.STATEICON[4]);
                        break;
                    case 6:
                        Constant.INIT_BATTERY = 6;
                        ivBattery.setImageResource(Constant.STATEICON[5]);
                        break;
                }
            }
        } else if (msg[0] == Constant.WORK_MODE) {
            // Work mode 1 or 2 shows the unlock icon and 3 the lock icon, each also showing
            // tv_line2; any other value is ignored.
            if (msg.length == 2) {
                switch (msg[1]) {
                    case 1:
                        Constant.INIT_WORK_MODE = 1;
                        mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.VISIBLE);
                        mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
                        mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.VISIBLE);
                        mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
                        mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                        Constant.INIT_WORK_MODE = 2;
                        break;
                    case 3:
                        Constant.INIT_WORK_MODE = 3;
                        mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.GONE);
                        mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.VISIBLE);
                        mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                        break;
                }
            }
        } else if (msg[0] == Constant.RECEIVER_MODE) {
            // Receiver replies 1 and 2 match the receiver tap handler and set receiverFlag, so the
            // next tap sends the opposite command.
            if (msg.length == 2) {
                switch (msg[1]){
                    case 0x01:
                        Constant.INIT_RECEIVER_MODE = 0x01;
                        Drawable top = getResources().getDrawable(R.drawable.receiver_off);
                        mDataBing.tvReceiver.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
                        mDataBing.tvReceiver.setTextColor(getResources().getColor(R.color.color_cbcbcb));
                        mDataBing.tvReceiver.setText(getResources().getString(R.string.receiver_off));
                        receiverFlag = true;
                        break;
                    case 0x02:
                        Constant.INIT_RECEIVER_MODE = 0x02;
                        Drawable on = getResources().getDrawable(R.drawable.receiver_on);
                        mDataBing.tvReceiver.setCompoundDrawablesWithIntrinsicBounds(null, on, null, null);
                        mDataBing.tvReceiver.setTextColor(getResources().getColor(R.color.color_0082CB));
                        mDataBing.tvReceiver.setText(getResources().getString(R.string.receiver_on));
                        receiverFlag = false;
                        break;
                }
            }
        } else if (msg[0] == Constant.INIT_DATA) {
            // INIT_DATA ends the sync started on service discovery: it closes the dialog, cancels
            // the pending timeout so no failure toast appears, and then redraws from Constant.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            mHandler.removeCallbacks(connRunnable);
            initData();
        }
    }

    /**
     * Timeout task that keeps the text of the dialog it guards and uses that text to choose a
     * failure toast when it runs.
     */
    class ConnRunnable implements Runnable {
        private String toast;

        public ConnRunnable(String toast) {
            this.toast = toast;
        }

        /**
         * Runs only if it was not removed first; it always closes the dialog and redraws, then
         * matches the stored text: tip_sync_info_doing gives tip_sync_info_failed,
         * connection_doing gives toast_msg3, and any other text gives no toast.
         */
        @Override
        public void run() {
            // 取消进度框
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            initData();

            // Example: after service discovery the stored text is tip_sync_info_doing, so when no
            // INIT_DATA reply arrives within 3000 ms the tip_sync_info_failed toast appears.
            if (toast.equals(getResources().getString(R.string.tip_sync_info_doing))) {
                ToastUtils.showShort(getResources().getString(R.string.tip_sync_info_failed));
            } else if (toast.equals(getResources().getString(R.string.connection_doing))) {
                ToastUtils.showShort(getResources().getString(R.string.toast_msg3));
            }
        }
    }
}
