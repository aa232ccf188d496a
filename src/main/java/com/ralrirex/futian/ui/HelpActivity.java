/*
 * Shows a help screen with two collapsible lists under a top bar that mirrors the Bluetooth
 * device's connection, battery and work-mode state. That state lives in static Constant fields, so
 * it persists beyond this activity, and initData redraws the bar from them. The activity receives
 * BLE events through a BLECallbackItem that it registers in onResume and unregisters in onPause.
 * Tapping the Bluetooth icon either disconnects or starts a scan under a progress dialog guarded
 * by a ConnRunnable timeout. Service discovery swaps that timeout for a shorter sync one, and an
 * INIT_DATA packet cancels it.
 */
package com.ralrirex.futian.ui;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrirex.futian.R;
import com.ralrirex.futian.base.BaseBindingActivity;
import com.ralrirex.futian.databinding.ActivityHelpBinding;
import com.ralrirex.futian.util.Constant;
import com.ralrirex.futian.util.MyExtendableListViewAdapter;
import com.ralrirex.normalLib.BLECallback;
import com.ralrirex.normalLib.BLECallbackItem;
import com.ralrirex.normalLib.BLEDeviceManager;
import com.ralrirex.normalLib.DeviceBean;

public class HelpActivity extends BaseBindingActivity<ActivityHelpBinding> implements BLECallback {
    private ImageView ivBattery;
    private ImageView ivBlue;

    /**
     * Static, so it is shared by every instance; it is passed to BLECallbackItem and also runs the
     * ConnRunnable timeouts posted from this class.
     */
    private static Handler mHandler = new Handler();
    private String btAddr;
    /**
     * Registered in initView and again in each onResume, and unregistered in each onPause, so
     * events are handled only while the screen is in front.
     */
    private BLECallbackItem mBleCallback;
    /**
     * Set to null after each dismiss in this class, so the isShowing checks elsewhere can rely on
     * a null test first.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Each flag starts false and is flipped on every tap of its title. quesFlag drives expandList1
     * and insFlag drives expandList2, and the list is VISIBLE while the flag is true and GONE
     * while it is false.
     */
    private boolean insFlag = false;
    private boolean quesFlag = false;
    private boolean ques1 = false;
    private boolean ques2 = false;
    private boolean ques3 = false;
    private boolean ques4 = false;
    private boolean ques5 = false;
    private boolean ques6 = false;

    private MyExtendableListViewAdapter extendableListViewAdapter1;
    private MyExtendableListViewAdapter extendableListViewAdapter2;
    /**
     * Holds the one timeout this activity last posted. Every new post first removes the previous
     * one, so a replaced timeout can never fire late with the wrong message.
     */
    private ConnRunnable connRunnable;

    @Override
    public int getLayoutId() {
        return R.layout.activity_help;
    }


    @Override
    public void initView() {
        // Both icons live inside the included top bar llTop, so they are looked up through it
        // rather than through the binding.
        ivBattery = mDataBing.llTop.findViewById(R.id.iv_battery);
        ivBlue = mDataBing.llTop.findViewById(R.id.iv_blue);
        // Registration is skipped when getInstance() returns null; onResume registers the same
        // object again.
        mBleCallback = new BLECallbackItem(this,mHandler);
        if(BLEDeviceManager.getInstance()!=null)
        {
            BLEDeviceManager.getInstance().API_register_BLE_callback(mBleCallback);
        }

        // The device address passed in the "btAddr" extra is null if the extra is absent. It is
        // used as the database key, as the disconnect target and as the extra forwarded to
        // BatteryActivity.
        btAddr=getIntent().getStringExtra("btAddr");

        // Must run after ivBattery and ivBlue are assigned, because initData sets their images.
        initData();

        mDataBing.llTop.findViewById(R.id.iv_battery).setOnClickListener(v -> {
            // The tap is ignored until Constant.IS_INIT is true, matching initData, which hides
            // this icon in that state.
            if(!Constant.IS_INIT){
                return;
            }
            Intent intent=new Intent();
            intent.setClass( this,BatteryActivity.class);
            intent.putExtra("btAddr",btAddr);
            startActivity(intent);
        });
        mDataBing.llTop.findViewById(R.id.iv_blue).setOnClickListener(v -> {
            //检测设备是否存在于数据库中，不存在，则插入新的条目；存在，则仅更新选中标志位
            if(BLEDeviceManager.getInstance().API_DB_device_is_item_exist(btAddr))
            {
                BLEDeviceManager.getInstance().API_DB_device_update(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE,btAddr,"",1,0,0,0,0,0,0,0);
            }
            else
            {
                // Only btAddr and isChoose are set on a new row; every other DeviceBean field
                // keeps its default.
                DeviceBean bean = new DeviceBean();
                bean.btAddr=btAddr;
                bean.isChoose=1;
                BLEDeviceManager.getInstance().API_DB_device_insert_item(bean);
            }
            //如果已连接，则断开当前连接
            if (BLEDeviceManager.getInstance().API_get_connect_state())
            {
                BLEDeviceManager.getInstance().API_operate_device(BLEDeviceManager.BLE_OPT_TYPE.BLE_OPT_DISCONNECT_SINGLE,btAddr);
            }
            else
            {
                //如果未连接，则开始扫描，并显示连接进度框，超时后提示失败
                BLEDeviceManager.getInstance().API_start_scan();
                // Drops any earlier timeout before posting a new one, so only the latest connect
                // attempt can dismiss the dialog.
                mHandler.removeCallbacks(connRunnable);
                connRunnable=new ConnRunnable(getResources().getString(R.string.connection_doing));
                // 10*1000 gives 10000 ms. If no service discovery or INIT_DATA arrives first, the
                // runnable closes the dialog, redraws the bar and shows toast_msg3.
                mHandler.postDelayed(connRunnable,10*1000);
                // The dialog cannot be cancelled by the user. It closes only on the timeout,
                // service discovery, an INIT_DATA packet or onDestroy.
                initProgressDialog(this,getResources().getString(R.string.connection_doing));
            }
        });
        mDataBing.ivBack.setOnClickListener(v -> finish());

        mDataBing.tvQues.setOnClickListener(v -> {
            quesFlag=!quesFlag;
            if(quesFlag){
                mDataBing.expandList1.setVisibility(View.VISIBLE);
            }else{
                mDataBing.expandList1.setVisibility(View.GONE);
            }
        });
        mDataBing.tvIns.setOnClickListener(v -> {
            insFlag=!insFlag;
            if(insFlag){
                mDataBing.expandList2.setVisibility(View.VISIBLE);
            }else{
                mDataBing.expandList2.setVisibility(View.GONE);
            }
        });
        extendableListViewAdapter1 = new MyExtendableListViewAdapter(getBaseContext(),1);
        mDataBing.expandList1.setAdapter(extendableListViewAdapter1);
        extendableListViewAdapter2 = new MyExtendableListViewAdapter(getBaseContext(),2);
        mDataBing.expandList2.setAdapter(extendableListViewAdapter2);
    }

    private void initData() {
        // The icon reflects the manager's current connection flag, not any state kept by this
        // activity.
        if (BLEDeviceManager.getInstance().API_get_connect_state()) {
            ivBlue.setImageResource(R.drawable.blue_tooth_state);
        }else{
            ivBlue.setImageResource(R.drawable.blue_tooth);
        }
        // Before IS_INIT, the battery icon, both lock icons and both separator lines are hidden.
        // Afterwards they are shown and filled in from INIT_BATTERY and INIT_WORK_MODE.
        if(!Constant.IS_INIT){
            ivBattery.setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.tv_line1).setVisibility(View.GONE);
            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.GONE);
        }else{
            ivBattery.setVisibility(View.VISIBLE);
            mDataBing.llTop.findViewById(R.id.tv_line1).setVisibility(View.VISIBLE);
            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
            // Values 1 to 6 pick STATEICON[value-1], so INIT_BATTERY 3 shows STATEICON[2]. Any
            // other value leaves whatever image is already set.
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
            // Modes 1 and 2 show the unlock icon and mode 3 shows the lock icon. For any other
            // value, neither lock icon is made visible here.
            switch (Constant.INIT_WORK_MODE){
                case 1:
                    mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.VISIBLE);
                    mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
                    mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                    break;
                case 2:
                    mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.VISIBLE);
                    mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
                    mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                    break;
                case 3:
                    mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.GONE);
                    mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.VISIBLE);
                    mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
    private void initProgressDialog(Context context, String toast) {
        // Replaces the field without dismissing a previous dialog, so callers that may have one
        // showing dismiss it first, as the service-discovery branch does.
        progressDialog = new ProgressDialog(context, R.style.progressDialog);
        progressDialog.setMessage(toast);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    /**
     * An inner class, so each instance keeps a reference to this activity while it waits on the
     * static handler. The toast text it carries picks the failure message it shows when it runs.
     */
    class ConnRunnable implements Runnable{
        private String toast;
        public ConnRunnable(String toast){
            this.toast=toast;
        }
        @Override
        public void run() {
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
            initData();
            // The text is compared against resource strings by equals. A runnable posted on
            // service discovery with tip_sync_info_doing toasts tip_sync_info_failed. One posted
            // from the icon tap with connection_doing toasts toast_msg3. Any other text shows no
            // toast.
            if(toast.equals(getResources().getString(R.string.tip_sync_info_doing))){
                ToastUtils.showShort(getResources().getString(R.string.tip_sync_info_failed));
            }else if(toast.equals(getResources().getString(R.string.connection_doing))){
                ToastUtils.showShort(getResources().getString(R.string.toast_msg3));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again because onPause removes the callback. initData then redraws the bar so
        // that it reflects any change to the static fields made while the screen was paused.
        BLEDeviceManager.getInstance().API_register_BLE_callback(mBleCallback);
        initData();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Packets and state changes that arrive while paused are not handled here, but a posted
        // timeout still fires on the handler.
        BLEDeviceManager.getInstance().API_unregister_BLE_callback(mBleCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A timeout still pending on the static handler would outlive this activity.
        mHandler.removeCallbacks(connRunnable);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void on_connection_state_changed(BLEDeviceManager.BLE_STATE_TYPE type, String btAddrs) {
        // Only two states are handled and the rest are ignored. A full disconnect shows a toast
        // and resets the icon but leaves any dialog and timeout in place.
        switch (type)
        {
            case BLE_STATE_DISCONNECT_ALL:
                ToastUtils.showShort(getResources().getString(R.string.bt_disconnection));
                ivBlue.setImageResource(R.drawable.blue_tooth);
                break;

            case BLE_STATE_SERVICE_DISCOVER:
                ivBlue.setImageResource(R.drawable.blue_tooth_state);
                // Closes the connecting dialog before the sync dialog opens, so the two are never
                // stacked.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                initProgressDialog(this,getResources().getString(R.string.tip_sync_info_doing));
                mHandler.removeCallbacks(connRunnable);
                connRunnable=new ConnRunnable(getResources().getString(R.string.tip_sync_info_doing));
                // The 10000 ms connect timeout is replaced by a 3000 ms sync timeout. If INIT_DATA
                // does not arrive within it, tip_sync_info_failed is shown.
                mHandler.postDelayed(connRunnable,3*1000);
                break;
        }
    }

    @Override
    public void on_update_device_list(BLEDeviceManager.BLE_UPDATE_LIST_TYPE type, String btAddrs) {
    }

    @Override
    public void on_recv_dat(BluetoothGattCharacteristic chara, String btAddrs) {
        // The first byte selects which setting the packet reports. For each command below except
        // INIT_DATA, the value is taken from the second byte only when the packet is exactly 2
        // bytes long.
        byte dat[]=chara.getValue();
        switch (dat[0])
        {
            //收到0x01：同步结束，关闭进度框并刷新界面
            case Constant.INIT_DATA:
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Cancelling the sync timeout here stops it from later showing a failure toast
                // after the sync has already finished.
                mHandler.removeCallbacks(connRunnable);
                initData();
                break;
            case Constant.LASER_MODE:
                if(dat.length==2)
                {
                    // Stored as the raw byte with no range check, unlike the other settings, which
                    // accept only listed values.
                    Constant.INIT_LASER_MODE = dat[1];
                }
                break;
            case Constant.POWER_CONTROL:
                if(dat.length==2)
                {
                    // Bytes 0x01 to 0x0A map to 1 to 10, so 0x0A stores 10. Any other byte leaves
                    // INIT_POWER_CONTROL unchanged.
                    switch (dat[1])
                    {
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
                        case 0x0A:
                            Constant.INIT_POWER_CONTROL = 10;
                            break;
                    }
                }
                break;
            case Constant.BATTERY:
                if(dat.length==2)
                {
                    // The icon is updated right away with the same value-to-STATEICON[value-1]
                    // mapping that initData uses. An unlisted byte changes neither the field nor
                    // the icon.
                    switch (dat[1])
                    {
                        case 0x01:
                            Constant.INIT_BATTERY = 1;
                            ivBattery.setImageResource(Constant.STATEICON[0]);
                            break;
                        case 0x02:
                            Constant.INIT_BATTERY = 2;
                            ivBattery.setImageResource(Constant.STATEICON[1]);
                            break;
                        case 0x03:
                            Constant.INIT_BATTERY = 3;
                            ivBattery.setImageResource(Constant.STATEICON[2]);
                            break;
                        case 0x04:
                            Constant.INIT_BATTERY = 4;
                            ivBattery.setImageResource(Constant.STATEICON[3]);
                            break;
                        case 0x05:
                            Constant.INIT_BATTERY = 5;
                            ivBattery.setImageResource(Constant.STATEICON[4]);
                            break;
                        case 0x06:
                            Constant.INIT_BATTERY = 6;
                            ivBattery.setImageResource(Constant.STATEICON[5]);
                            break;
                    }
                }
                break;
            case Constant.WORK_MODE:
                if(dat.length==2)
                {
                    // These branches repeat initData's icon choice for the same mode. The
                    // visibility is set here because this path does not go through initData.
                    switch (dat[1])
                    {
                        case 0x01:
                            Constant.INIT_WORK_MODE = 1;
                            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.VISIBLE);
                            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
                            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                            break;
                        case 0x02:
                            Constant.INIT_WORK_MODE = 2;
                            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.VISIBLE);
                            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.GONE);
                            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                            break;
                        case 0x03:
                            Constant.INIT_WORK_MODE = 3;
                            mDataBing.llTop.findViewById(R.id.iv_unlock).setVisibility(View.GONE);
                            mDataBing.llTop.findViewById(R.id.iv_lock).setVisibility(View.VISIBLE);
                            mDataBing.llTop.findViewById(R.id.tv_line2).setVisibility(View.VISIBLE);
                            break;
                    }
                }
                break;
            case Constant.RECEIVER_MODE:
                if(dat.length==2)
                {
                    // Only 1 and 2 are accepted; any other byte keeps the previous receiver mode.
                    switch (dat[1])
                    {
                        case 0x01:
                            Constant.INIT_RECEIVER_MODE = 1;
                            break;
                        case 0x02:
                            Constant.INIT_RECEIVER_MODE = 2;
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public void on_send_dat(BluetoothGattCharacteristic chara, int error, String btAddrs) {

    }

    @Override
    public void on_get_chara(BluetoothGattCharacteristic chara, String btAddrs) {

    }

    @Override
    public void on_send_timeout(byte[] dat, String btAddrs) {

    }
}
