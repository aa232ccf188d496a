/*
 * Settings screen for one Bluetooth LE device, whose address arrives as the "btAddr" intent extra.
 * A top bar shows the connection, battery and lock state, and tapping its Bluetooth icon connects
 * or disconnects the device. The screen also opens the battery and contact screens and lets the
 * user pick a language. A BLECallbackItem is registered in initView and onResume and unregistered
 * in onPause. Through it, on_connection_state_changed and on_recv_dat write the static Constant
 * fields and update the icons, and initData redraws the bar from those fields. Connecting and
 * syncing each show a non-cancelable progress dialog guarded by a ConnRunnable timeout on the
 * static handler; the sync-complete packet cancels that timeout.
 */
package com.ralrirex.futian.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrirex.futian.MyApp;
import com.ralrirex.futian.R;
import com.ralrirex.futian.base.BaseBindingActivity;
import com.ralrirex.futian.databinding.ActivitySettingsBinding;
import com.ralrirex.futian.util.ClassEvent;
import com.ralrirex.futian.util.Constant;
import com.ralrirex.futian.util.LocalManageUtil;
import com.ralrirex.normalLib.BLECallback;
import com.ralrirex.normalLib.BLECallbackItem;
import com.ralrirex.normalLib.BLEDeviceManager;
import com.ralrirex.normalLib.DeviceBean;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SettingsActivity extends BaseBindingActivity<ActivitySettingsBinding>  implements BLECallback{

    /**
     * Picker options. The order matters: onOptionsSelect maps indexes 0, 1 and 2 to these same
     * names, and selectLanguage stores the index.
     */
    private List<String> language = new ArrayList<>();
    private ImageView ivBattery;
    private ImageView ivBlue;
    OptionsPickerView pvOptions;
    /**
     * Device address taken from the intent. It is the key for the device database calls, the
     * target of the disconnect call, and is forwarded to BatteryActivity.
     */
    private String btAddr;
    private BLECallbackItem mBleCallback;
    /**
     * The dialog currently on screen, or null once a dismissal path has cleared it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Static, so it is shared by every instance and can outlive this activity; onDestroy removes
     * the pending timeout from it.
     */
    private static Handler mHandler = new Handler();
    /**
     * The single pending timeout. Each path removes the old one before posting a new one, so only
     * the latest phase's timeout fires.
     */
    private ConnRunnable connRunnable;


    @Override
    public int getLayoutId() {
        return R.layout.activity_settings;
    }
    @Override
    public void initView() {
        ivBattery = mDataBing.llTop.findViewById(R.id.iv_battery);
        ivBlue = mDataBing.llTop.findViewById(R.id.iv_blue);
        // Callbacks for this screen go through this item, which is built on the shared handler.
        mBleCallback = new BLECallbackItem(this, mHandler);
        if (BLEDeviceManager.getInstance() != null){
            BLEDeviceManager.getInstance().API_register_BLE_callback(mBleCallback);
        }
        // Null when the starting intent carries no "btAddr" extra.
        btAddr = getIntent().getStringExtra("btAddr");
        initData();
        initLanguageList();
        mDataBing.tvLanguage.setText(LocalManageUtil.getSelectLanguage(getApplicationContext()));


        // The battery screen stays closed until Constant.IS_INIT has been set, meaning device data
        // has been received.
        mDataBing.llTop.findViewById(R.id.iv_battery).setOnClickListener(v -> {
            if (!Constant.IS_INIT){
                return;
            }
            Intent intent = new Intent();
            intent.setClass(this,BatteryActivity.class);
            intent.putExtra("btAddr",btAddr);
            startActivity(intent);
        });
        mDataBing.llTop.findViewById(R.id.iv_blue).setOnClickListener(v -> {
            // Marks this address as the chosen device: an existing row is updated, otherwise a new
            // row is inserted with isChoose set to 1.
            if (BLEDeviceManager.getInstance().API_DB_device_is_item_exist(btAddr)) {
                BLEDeviceManager.getInstance().API_DB_device_update(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE,btAddr,"",1,0,0,0,0,0,0,0);
            }else {
                DeviceBean deviceBean = new DeviceBean();
                deviceBean.btAddr = btAddr;
                deviceBean.isChoose = 1;
                BLEDeviceManager.getInstance().API_DB_device_insert_item(deviceBean);
            }

            // Acts as a toggle. A live connection is dropped; otherwise a scan starts with a
            // 10-second timeout, which service discovery later replaces with the 3-second sync
            // timeout.
            if (BLEDeviceManager.getInstance().API_get_connect_state()){
                BLEDeviceManager.getInstance().API_operate_device(BLEDeviceManager.BLE_OPT_TYPE.BLE_OPT_DISCONNECT_SINGLE, btAddr);
            }else {
                BLEDeviceManager.getInstance().API_start_scan();
                mHandler.removeCallbacks(connRunnable);
                connRunnable = new ConnRunnable(getResources().getString(R.string.connection_doing));
                mHandler.postDelayed(connRunnable, 10000);
                initProgressDialog(this, getResources().getString(R.string.connection_doing));
            }
        });
        // The list and the picker are rebuilt on every tap, so each pick gets a fresh dialog.
        mDataBing.flLanguage.setOnClickListener(v -> {
            initLanguageList();
            initLanguage();
            pvOptions.show();
        });
        mDataBing.ivBack.setOnClickListener(v -> {
            finish();
        });
        // The version label is the app version name with a leading "v", for example "v1.0".
        mDataBing.tvVersion.setText("v"+ Constant.getAppVersionName(getApplication()));
        mDataBing.flContact.setOnClickListener(v -> {
            startActivity(new Intent(this, ContactUsActivity.class));
        });
    }

    private void showInfo(){
        // Plain modal message with a single confirm button that only closes it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.contact_us_info))
                .setPositiveButton(MyApp.getInstance().getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
        // The button color is set after show(), because the dialog's buttons are only created once
        // it is shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.color_7092A6));
    }

    private void initLanguageList(){
        // Cleared first so that repeated calls from initView and the language tap don't duplicate
        // entries.
        language.clear();
        language.add("English");
        language.add("Deutsch");
        language.add("Русский");

    }

    /**
     * Redraws the top bar from the live connection state and from the static values that
     * on_recv_dat stores. Without initialised data, the battery, lock and separator views are
     * hidden. The connected branch makes the battery and separators visible again but sets the
     * lock icons only for work modes 1 to 3. A mode outside that range leaves them as they were.
     */
    private void initData(){

        if (BLEDeviceManager.getInstance().API_get_connect_state()){
            ivBlue.setImageResource(R.drawable.blue_tooth_state);
        }else {
            ivBlue.setImageResource(R.drawable.blue_tooth);
        }

        if (!Constant.IS_INIT){
            ivBattery.setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.tv_line1).setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.GONE);
        }else {
            ivBattery.setVisibility(View.VISIBLE);
            mDataBing.llTop.findViewById(R.id.tv_line1).setVisibility(View.VISIBLE);
            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
            // Battery levels 1 to 6 select STATEICON[level - 1]; for example, level 3 shows
            // STATEICON[2]. Any other value leaves the current icon unchanged.
            switch (Constant.INIT_BATTERY){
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
            // Modes 1 and 2 show the unlocked icon and mode 3 shows the locked icon; any other
            // value changes neither.
            switch (Constant.INIT_WORK_MODE){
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
        }

    }
    /**
     * Builds the picker over the language list. The chosen index sets the label and is then passed
     * to selectLanguage. setSelectOptions(0) starts the wheel on English whatever is currently
     * selected.
     */
    private void initLanguage(){
        pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                if (options1 ==0){
                    mDataBing.tvLanguage.setText("English");
                }else if (options1==1){
                    mDataBing.tvLanguage.setText("Deutsch");
                }else if (options1==2){
                    mDataBing.tvLanguage.setText("Русский");
                }
                selectLanguage(options1);
            }
        })
                .setSubmitText(MyApp.getInstance().getResources().getString(R.string.confirm))
                .setCancelText(MyApp.getInstance().getResources().getString(R.string.cancel))
                .setTitleText("")
                .setSubCalSize(18)
                .setTitleSize(22)
                .setTitleColor(0xFF574F61)
                .setSubmitColor(0xFFFFFFFF)
                .setCancelColor(0xFFFFFFFF)
                .setTitleBgColor(0xFF004275)
                .setBgColor(0xFFFFFFFF)
                .setContentTextSize(22)
                .setSelectOptions(0)
                .setOutSideCancelable(true)
                .setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Calibri_Light.ttf"))
                .build();
        pvOptions.setPicker(language);

    }

    /**
     * Persists the chosen index through LocalManageUtil and then posts a ClassEvent carrying "do
     * it" on the default EventBus.
     */
    private void selectLanguage(int index) {
        LocalManageUtil.saveSelectLanguage(this,index);
        if (Build.VERSION.SDK_INT >= 24 && mContext instanceof SettingsActivity){
            SettingsActivity activity = (SettingsActivity) mContext;
        }
        ClassEvent classEvent = new ClassEvent();
        classEvent.msg = "do it";
        EventBus.getDefault().post(classEvent);

    }
    /**
     * Non-cancelable by touch or back, so it stays up until a timeout or a callback dismisses it.
     * The service-discovery path dismisses the current dialog before calling this, so the field
     * then refers to the dialog on screen.
     */
    private void initProgressDialog(Context context, String msg) {
        progressDialog = new ProgressDialog(context, R.style.progressDialog);
        progressDialog.setMessage(msg);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the callback that onPause removed and redraws, since the device state may
        // have changed while the screen was paused.
        BLEDeviceManager.getInstance().API_register_BLE_callback(mBleCallback);
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, no callbacks reach this screen, so its views aren't touched in the
        // background.
        BLEDeviceManager.getInstance().API_unregister_BLE_callback(mBleCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A timeout still pending on the static handler would outlive this activity.
        mHandler.removeCallbacks(connRunnable);
        // Leaving the dialog open would keep it attached to a destroyed window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void on_update_device_list(BLEDeviceManager.BLE_UPDATE_LIST_TYPE ble_update_list_type, String s) {

    }

    @Override
    public void on_connection_state_changed(BLEDeviceManager.BLE_STATE_TYPE ble_state_type, String s) {
        // Only two states matter here. A full disconnect resets the icon. Service discovery means
        // the link is up, so the connect dialog is swapped for a sync dialog and the 10-second
        // connect timeout becomes a 3-second sync timeout.
        switch (ble_state_type){
            case BLE_STATE_DISCONNECT_ALL:

                ToastUtils.showShort(getResources().getString(R.string.bt_disconnection));
                ivBlue.setImageResource(R.drawable.blue_tooth);
                break;
            case BLE_STATE_SERVICE_DISCOVER:
                ivBlue.setImageResource(R.drawable.blue_tooth_state);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                initProgressDialog(this, getResources().getString(R.string.tip_sync_info_doing));
                mHandler.removeCallbacks(connRunnable);
                connRunnable = new ConnRunnable(getResources().getString(R.string.tip_sync_info_doing));
                mHandler.postDelayed(connRunnable, 3000);
                break;

        }
    }

    @Override
    public void on_get_chara(BluetoothGattCharacteristic bluetoothGattCharacteristic, String s) {

    }

    @Override
    public void on_recv_dat(BluetoothGattCharacteristic bluetoothGattCharacteristic, String s) {
        // Packets have the form [opcode, value]. Every opcode except INIT_DATA is acted on only
        // when the packet has exactly two bytes.
        byte[] bytes = bluetoothGattCharacteristic.getValue();
        // 0x01 ends the sync; the other opcodes report a single device state value
        switch (bytes[0]){
            // Marks the end of the sync: the dialog closes, the sync timeout is cancelled before
            // it can report a failure, and the bar is redrawn with the values received so far.
            case Constant.INIT_DATA:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                mHandler.removeCallbacks(connRunnable);
                initData();
                break;
            case Constant.POWER_CONTROL:
                // Values 0x01 to 0x0a map to levels 1 to 10; for example, [POWER_CONTROL, 0x0a]
                // stores 10. Other values keep the previous level.
                if (bytes.length == 2){
                    switch (bytes[1]){
                        case 0x01:
                            Constant.INIT_POWER_CONTROL = 1;
                            break;
                        case 0x02:
                            Constant.INIT_POWER_CONTROL = 2;
                            break;
                        case 0x03:
                            Constant.INIT_POWER_CONTROL = 3;
                            break;
                        case 0x04:
                            Constant.INIT_POWER_CONTROL = 4;
                            break;
                        case 0x05:
                            Constant.INIT_POWER_CONTROL = 5;
                            break;
                        case 0x06:
                            Constant.INIT_POWER_CONTROL = 6;
                            break;
                        case 0x07:
                            Constant.INIT_POWER_CONTROL = 7;
                            break;
                        case 0x08:
                            Constant.INIT_POWER_CONTROL = 8;
                            break;
                        case 0x09:
                            Constant.INIT_POWER_CONTROL = 9;
                            break;
                        case 0x0a:
                            Constant.INIT_POWER_CONTROL = 10;
                            break;
                    }
                }
                break;
            case Constant.LASER_MODE:
                if (bytes.length == 2){
                    // The raw byte is stored without a range check.
                    Constant.INIT_LASER_MODE = bytes[1];
                }
                break;
            case Constant.BATTERY:
                if (bytes.length == 2){
                    // Stores the level and updates the icon at once, with the same level-to-index
                    // mapping as initData; for example, 0x04 stores 4 and shows STATEICON[3].
                    switch (bytes[1]){
                        case 0x01:
                            Constant.INIT_BATTERY  = 1;
                            ivBattery.setImageResource(Constant.STATEICON[0]);
                            break;
                        case 0x02:
                            Constant.INIT_BATTERY  = 2;
                            ivBattery.setImageResource(Constant.STATEICON[1]);
                            break;
                        case 0x03:
                            Constant.INIT_BATTERY  = 3;
                            ivBattery.setImageResource(Constant.STATEICON[2]);
                            break;
                        case 0x04:
                            Constant.INIT_BATTERY  = 4;
                            ivBattery.setImageResource(Constant.STATEICON[3]);
                            break;
                        case 0x05:
                            Constant.INIT_BATTERY  = 5;
                            ivBattery.setImageResource(Constant.STATEICON[4]);
                            break;
                        case 0x06:
                            Constant.INIT_BATTERY  = 6;
                            ivBattery.setImageResource(Constant.STATEICON[5]);
                            break;
                    }
                }
                break;
            case Constant.RECEIVER_MODE:
                // Only values 1 and 2 are accepted.
                if (bytes.length == 2){
                    switch (bytes[1]){
                        case 0x01:
                            Constant.INIT_RECEIVER_MODE = 1;
                            break;
                        case 0x02:
                            Constant.INIT_RECEIVER_MODE = 2;
                            break;
                    }
                }
                break;
            case Constant.WORK_MODE:
                if (bytes.length == 2){
                    // Same mapping as initData, applied immediately: 1 and 2 show unlocked, 3
                    // shows locked.
                    switch (bytes[1]){
                        case 0x01:
                            Constant.INIT_WORK_MODE  = 1;
                            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.VISIBLE);
                            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
                            break;
                        case 0x02:
                            Constant.INIT_WORK_MODE  = 2;
                            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.VISIBLE);
                            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
                            break;
                        case 0x03:
                            Constant.INIT_WORK_MODE  = 3;
                            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.GONE);
                            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.VISIBLE);
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public void on_send_timeout(byte[] bytes, String s) {

    }

    @Override
    public void on_send_dat(BluetoothGattCharacteristic bluetoothGattCharacteristic, int i, String s) {

    }

    /**
     * Timeout for the connect and sync phases. The message it is built with names the phase that
     * timed out.
     */
    class ConnRunnable implements Runnable {

        private String toast;

        public ConnRunnable(String str) {
            toast = str;
        }

        @Override
        public void run() {
            // Closes whichever dialog is still up, then redraws from whatever state has arrived so
            // far.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            initData();
            // The stored message is compared with the resource strings to pick the failure toast:
            // the sync message leads to the sync-failed toast, the connecting message to
            // toast_msg3, and any other string shows no toast.
            if (toast.equals(getResources().getString(R.string.tip_sync_info_doing))){
                ToastUtils.showShort(getResources().getString(R.string.tip_sync_info_failed));
            }else if (toast.equals(getResources().getString(R.string.connection_doing))){
                ToastUtils.showShort(getResources().getString(R.string.toast_msg3));
            }
        }
    }
}
