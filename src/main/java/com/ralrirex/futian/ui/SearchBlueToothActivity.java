/*
 * Lets the user scan for Bluetooth LE devices, connect one, and pick up the device saved from an
 * earlier session, then opens FirstActivity once a connection reaches service discovery. initView
 * binds and starts the BLEDeviceManager service and builds a BLECallbackItem on the shared
 * Handler. When the service connects, the manager is initialised, its device table is cleared, a
 * scan starts, and the saved address is marked as the chosen device. Scans fill the list through
 * on_update_device_list, and a row tap connects that device under a ten-second timeout. The flags
 * isScan, isClick, isAutoConn and isSaveConn are shared by callbacks and runnables and decide when
 * to scan again and when to move on.
 */
package com.ralrirex.futian.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nevermore.oceans.global.account.AccountHelper;
import com.ralrirex.futian.R;
import com.ralrirex.futian.base.BaseBindingActivity;
import com.ralrirex.futian.databinding.ActivitySearchBlueToothBinding;
import com.ralrirex.futian.util.Constant;
import com.ralrirex.normalLib.BLECallback;
import com.ralrirex.normalLib.BLECallbackItem;
import com.ralrirex.normalLib.BLEDeviceManager;
import com.ralrirex.normalLib.DeviceBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements BLECallback so that BLECallbackItem, built with this activity and mHandler, can pass
 * manager events here; only connection state changes and list updates have bodies.
 */
public class SearchBlueToothActivity extends BaseBindingActivity<ActivitySearchBlueToothBinding> implements BLECallback {


    private final String TAG = SearchBlueToothActivity.class.getSimpleName();


    private static final int REQUEST_OPEN_BT_CODE = 0x01;                       // 打开蓝牙请求码
    private static final int REQUEST_LOCATION_STEP1 = 0x02;                     // 定位权限请求码
    private static final int REQUEST_CODE_BLUETOOTH_ON = 100;                   // 蓝牙请求码
    private static final int REQUEST_LOCATION_STEP2 = 0x03;                     // 打开gps的请求码
    private static final int REQUEST_SDCARD = 0x04;                             // 存储请求码
    private static final long SCAN_PERIOD = 5000;                               // 扫描时长
    /**
     * Static, so every instance shares one Handler, bound to the looper of the thread that loads
     * the class; scanRunnable, searchRunnable and connRunnable are all posted to it and removed
     * from it.
     */
    private static Handler mHandler = new Handler();
    /**
     * Rebuilt on every startScan; on_update_device_list calls setNewData on it, so a list update
     * must come after the first startScan.
     */
    BaseQuickAdapter<DeviceBean, BaseViewHolder> mAdapter;
    /**
     * Saved address from AccountHelper; searchRunnable disconnects this address.
     */
    private String btAddr;
    /**
     * Set when the saved device is already connected or reconnects; if another device then reaches
     * service discovery, the saved one is disconnected first.
     */
    private boolean isSaveConn = false;                                         // 有连接的情况，断开之前的链接
    private ProgressDialog progressDialog = null;
    private String name;                                                        // 名字
    private boolean isDisConn = false;                                              // 是否断开
    private BLECallbackItem mBleCallback;
    /**
     * Set by a row tap and cleared in onResume and after navigating, so only a tap made during
     * this visit leads to FirstActivity.
     */
    private boolean isClick = false;                                            // 是否有搜索到蓝牙设备后点击
    /**
     * Set in initView when an address is saved; with isClick it lets service discovery open
     * FirstActivity, and it is cleared once that happens.
     */
    private boolean isAutoConn = false;                                         // 是否自动连接
    /**
     * Starts true, so the search icon ignores taps until scanRunnable ends the first scan;
     * startScan sets it and scanRunnable clears it.
     */
    private boolean isScan = true;                                              // 是否正在扫描
    /* 连接服务 */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder service) {
            // The first initialize call passes true; a failed result closes the activity before
            // the type is set or the callback is registered.
            if (BLEDeviceManager.BLE_ENABLE_STATE.BLE_ENABLE_FAILED == BLEDeviceManager.getInstance().initialize(true)) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
                return;
            }

            // 设置模块类型
            BLEDeviceManager.getInstance().API_set_libType(BLEDeviceManager.NORMAL_LIB_TYPE.LIB_QINRUI);

            // 注册回调
            BLEDeviceManager.getInstance().API_register_BLE_callback(mBleCallback);

            Log.d(TAG, "bind service successful.");

            //清空数据库的数据
            BLEDeviceManager.getInstance()
                    .API_DB_table_delete(BLEDeviceManager.BLE_TABLE_TYPE.BLE_TABLE_DBEAN,
                            BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_ALL, BLEDeviceManager.TABLE_DINFO_TYPE.TABLE_DINFO_NONE, "");
            // Runs after every DBEAN row has been deleted, so the previous session's scan results
            // are gone before the new scan.
            BLEDeviceManager.getInstance().API_DB_table_show(BLEDeviceManager.BLE_TABLE_TYPE.BLE_TABLE_DBEAN);


            // The second initialize call passes false; a manual result opens the system prompt,
            // and the scan below starts in either case.
            if (BLEDeviceManager.BLE_ENABLE_STATE.BLE_ENABLE_MANUAL == BLEDeviceManager.getInstance().initialize(false)) {
                // 打开蓝牙界面
                turnOnBluetooth();

            }
            //开始扫描
            startScan();

            // 表示有连接过
            if (!AccountHelper.getInstance().getBtaddr(getApplicationContext()).equals("")) {
                // An empty saved address means no earlier connection, so this block is skipped.
                btAddr = AccountHelper.getInstance().getBtaddr(getApplicationContext());
                name = AccountHelper.getInstance().getName(getApplicationContext());
                // 没有连接设备的情况，自动连接
                if (!BLEDeviceManager.getInstance().API_get_connect_state()) {
                    // With nothing connected, the saved device is recorded as chosen with value 1:
                    // its row is updated if present, otherwise a new row is inserted.
                    if (BLEDeviceManager.getInstance()
                            .API_DB_device_is_item_exist(btAddr)) {        //更新列表
                        BLEDeviceManager.getInstance()
                                .API_DB_device_update(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE, btAddr, "", 1, 0, 0, 0, 0, 0, 0, 0);
                    } else {                                                            //添加新的设备到列表
                        DeviceBean deviceBean = new DeviceBean();
                        deviceBean.btAddr = btAddr;
                        deviceBean.isChoose = 1;    //指定为当前选择的设备
                        BLEDeviceManager.getInstance().API_DB_device_insert_item(deviceBean);
                    }
                } else {
                    // A connection is already up, so it is flagged to be dropped if a different
                    // device connects later.
                    isSaveConn = true;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };


    @Override
    public int getLayoutId() {
        return R.layout.activity_search_blue_tooth;
    }

    @Override
    public void initView() {
        // The expiry notice is shown at every start while the date has passed; the app goes on
        // behind it.
        if (Constant.isAppExpire()) {
            Constant.initAppExpireDialog(this);
        }
        // 启动服务
        Intent gattServiceIntent = new Intent(this, BLEDeviceManager.class);
        // The binding delivers onServiceConnected, where most setup runs; starting the service as
        // well keeps it running after unbindService in onDestroy.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        startService(gattServiceIntent);

        // The binding result arrives later on the main thread, so mBleCallback is set before
        // onServiceConnected registers it.
        mBleCallback = new BLECallbackItem(this, mHandler);
        // 注册回调事件
        if (BLEDeviceManager.getInstance() != null) {
            // Registers now only if the manager instance already exists; otherwise
            // onServiceConnected does it.
            BLEDeviceManager.getInstance().API_register_BLE_callback(mBleCallback);
        }
        // 有连接过 加载数据
        if (!AccountHelper.getInstance().getBtaddr(getApplicationContext()).equals("")) {
            //  "连接中..."
            initProgressDlg(getResources().getString(R.string.connection_doing));
            btAddr = AccountHelper.getInstance().getBtaddr(getApplicationContext());
            name = AccountHelper.getInstance().getName(getApplicationContext());
            // The connecting dialog stays up until service discovery, the connection timeout or
            // the end of a scan dismisses it.
            isAutoConn = true;
        }
        mDataBing.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mDataBing.ivSearchSevice.setOnClickListener(view -> {
            // Taps during a scan are ignored, so a second scanRunnable is not posted over a
            // running scan.
            if (isScan) return;
            startScan();
        });

        mDataBing.tvVersion.setText("v." + Constant.getAppVersionName(getApplicationContext()));
        // On Android 6.0 and later, BLE scanning needs location permission and a location provider
        // switched on; checkBle checks both.
        checkBle();
    }

    /**
     * Replaced as a whole by on_update_device_list and cleared by startScan; service discovery
     * searches it for the connected device's name.
     */
    private List<DeviceBean> scanItems = new ArrayList<>();

    /**
     * 开始扫描
     */
    private void startScan() {
        // Each call restarts the scan, empties scanItems and builds a fresh adapter, so rows from
        // the previous scan disappear until the manager reports new ones.
        isScan = true;
        mDataBing.ivSearchSevice.setImageResource(R.drawable.first_bluetooth_checked);
        scanItems.clear();
        BLEDeviceManager.getInstance().API_start_scan();
        // 5秒后结束
        mHandler.postDelayed(scanRunnable, SCAN_PERIOD);
        // 添加数据
        mAdapter = new BaseQuickAdapter<DeviceBean, BaseViewHolder>(R.layout.item_search_blue_tooth) {
            @Override
            protected void convert(BaseViewHolder helper, DeviceBean item) {
                // 名称
                helper.<TextView>getView(R.id.tv_name).setText(item.name);
                // name follows the last row bound; service discovery looks the connected address
                // up in scanItems to set the right name.
                name = item.name;
                helper.itemView.setOnClickListener(view -> {
                    // A tap cancels the repeating disconnect loop and any earlier timeout, arms a
                    // new ConnRunnable for 10 seconds, and only then asks the manager to connect.
                    isClick = true;
                    // 移除搜索设备的runnable
                    mHandler.removeCallbacks(searchRunnable);
                    Log.d(TAG, "remove search Runnable");
                    mHandler.removeCallbacks(connRunnable);
                    connRunnable = new ConnRunnable(getResources().getString(R.string.connection_doing));
                    mHandler.postDelayed(connRunnable, 10000);
                    //"连接中..."
                    initProgressDlg(getResources().getString(R.string.connection_doing));
                    // 连接选中的设备
                    BLEDeviceManager.getInstance().API_operate_device(BLEDeviceManager.BLE_OPT_TYPE.BLE_OPT_CONNECT_SINGLE, item.btAddr);
                });
            }
        };
        mDataBing.recyclerView.setAdapter(mAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // FIRST_INIT_DATA is false while this screen is visible; onPause sets it back to true.
        Constant.FIRST_INIT_DATA = false;
        isClick = false;
        // The resume work runs only while Constant.ISFLAG is set; onDestroy clears it.
        if (Constant.ISFLAG) {
            // With a saved address, searchRunnable starts 2 seconds later and then disconnects any
            // connected device every 2 seconds until a row tap or onPause removes it.
            if (!AccountHelper.getInstance().getBtaddr(getApplicationContext()).equals("")) {
                // 两秒后执行 searchRunnable
                mHandler.postDelayed(searchRunnable, 2000);
                btAddr = AccountHelper.getInstance().getBtaddr(getApplicationContext());
                name = AccountHelper.getInstance().getName(getApplicationContext());
                //没有连接设备的情况下，首先进行自动连接
                if (!BLEDeviceManager.getInstance().API_get_connect_state()) {
                    if (BLEDeviceManager.getInstance()
                            .API_DB_device_is_item_exist(btAddr)) {    //更新列表
                        BLEDeviceManager.getInstance()
                                .API_DB_device_update(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE, btAddr, "", 1, 0, 0, 0, 0, 0, 0, 0);
                    } else {                                                                                            //添加新的设备到列表
                        DeviceBean deviceBean = new DeviceBean();
                        deviceBean.btAddr = btAddr;
                        deviceBean.isChoose = 1;    //指定为当前选择的设备
                        BLEDeviceManager.getInstance().API_DB_device_insert_item(deviceBean);
                    }
                } else {
                    isSaveConn = true;
                    // Unlike onServiceConnected, an existing connection is both flagged and
                    // dropped here.
                    BLEDeviceManager.getInstance().API_operate_device(BLEDeviceManager.BLE_OPT_TYPE.BLE_OPT_DISCONNECT_SINGLE, btAddr);
                }
            }
            // Scans on each resume while ISFLAG is set, whether or not an address is saved.
            startScan();
        }
        Constant.IS_INIT = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // checkBle() may itself request the permission or show the settings dialog. The cleanup
        // runs whatever it returns.
        checkBle();
        // Stops a running scan; scanRunnable stays posted and still resets isScan and the icon
        // when it fires.
        if (BLEDeviceManager.getInstance() != null) {
            // 停止扫描
            BLEDeviceManager.getInstance().API_stop_scan();
        }
        // Removing both runnables keeps the disconnect loop and the connection timeout from firing
        // while the screen is hidden.
        mHandler.removeCallbacks(searchRunnable);
        mHandler.removeCallbacks(connRunnable);
        Constant.FIRST_INIT_DATA = true;
    }

    private void initProgressDlg(String msg) {
        // Replaces the field with a new dialog that cannot be cancelled; only the dialog held in
        // the field is dismissed later.
        progressDialog = new ProgressDialog(this, R.style.progressDialog);
        progressDialog.setMessage(msg);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void on_connection_state_changed(BLEDeviceManager.BLE_STATE_TYPE connectState, String deviceAddr) {
        // Only two states have cases; any other state leaves the switch without action.
        switch (connectState) {
            case BLE_STATE_DISCONNECT_ALL:                                                // 已经断开链接
                if (AccountHelper.getInstance()
                        .getBtaddr(getApplicationContext()).equals(deviceAddr)) {
                    if (isDisConn) {
                    }
                }
                break;
            case BLE_STATE_SERVICE_DISCOVER:                                                // 获取到服务
                // Service discovery, not the bare link, counts as success: the timeout is
                // cancelled and the chosen row is written with 2, where the choose paths write 1.
                Log.d(TAG, "connRunnable dismiss");
                // 移除连接服务需要的runnable
                mHandler.removeCallbacks(connRunnable);
                // 修改数据库的数据  已经连接成功
                BLEDeviceManager.getInstance()
                        .API_DB_device_update(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE,
                                deviceAddr, "", 2, 0, 0, 0, 0, 0, 0, 0);

                // A device other than the saved one connected: the old one is dropped if
                // isSaveConn says it was connected, and the new address and its name become the
                // saved pair.
                if (!AccountHelper.getInstance()
                        .getBtaddr(getApplicationContext()).equals(deviceAddr)) {
                    // 有连接过设备   先进行断开之前的设备
                    if (isSaveConn) {
                        BLEDeviceManager.getInstance()
                                .API_operate_device(BLEDeviceManager.BLE_OPT_TYPE.BLE_OPT_DISCONNECT_SINGLE,
                                        AccountHelper.getInstance()
                                                .getBtaddr(getApplicationContext()));
                    }
                    // Example: if scanItems holds a row whose address matches deviceAddr and whose
                    // name is "A", name becomes "A"; with no match, name keeps its last value,
                    // such as the last row bound.
                    for (int i = 0; i < scanItems.size(); i++) {
                        if (scanItems.get(i).btAddr.equals(deviceAddr)) {
                            name = scanItems.get(i).name;
                            break;
                        }
                    }
                    AccountHelper.getInstance()
                            .saveBtAddr(getApplicationContext(), deviceAddr, name);
                } else {
                    // The saved device itself connected again, so it becomes the connection to
                    // drop if another device follows.
                    isSaveConn = true;
                    isDisConn = false;
                }
                // Nulling the field keeps later checks from acting on this dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // 自动连接和手动连接成功后
                if (isClick || isAutoConn) {
                    Intent intent = new Intent();
                    intent.putExtra("btAddr", deviceAddr);
                    intent.setClass(this, FirstActivity.class);
                    startActivity(intent);
                    isClick = false;
                    isAutoConn = false;
                }
                break;
        }
    }

    @Override
    public void on_update_device_list(BLEDeviceManager.BLE_UPDATE_LIST_TYPE updateType, String info) {
        // 查询数据
        scanItems = BLEDeviceManager.getInstance()
                .API_DB_device_get_items(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_SCAN, info);
        // The adapter receives the same list object that scanItems now holds, filtered by the
        // manager with info.
        mAdapter.setNewData(scanItems);
    }

    @Override
    public void on_get_chara(BluetoothGattCharacteristic characteristic, String deviceAddr) {

    }

    @Override
    public void on_recv_dat(BluetoothGattCharacteristic characteristic, String deviceAddr) {

    }

    @Override
    public void on_send_dat(BluetoothGattCharacteristic characteristic, int result, String deviceAddr) {

    }

    @Override
    public void on_send_timeout(byte[] sendDat, String deviceAddr) {

    }

    Runnable scanRunnable = new Runnable() {

        @Override
        public void run() {
            // Ends a scan SCAN_PERIOD (5000 ms) after startScan: it stops the manager, clears
            // isScan so the icon accepts taps, and restores the idle icon.
            BLEDeviceManager.getInstance().API_stop_scan();
            isScan = false;
            mDataBing.ivSearchSevice.setImageResource(R.drawable.first_bluetooth);
            if (!isSaveConn) {
                if (isDisConn) {

                }
            }
            // The field is kept, so later isShowing checks find this dialog already hidden.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // 移除开始扫描的runnable
            mHandler.removeCallbacks(scanRunnable);

        }
    };

    /**
     * 打开蓝牙界面
     */
    private void turnOnBluetooth() {
        Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        enabler.setAction(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // The result returns with code 100; onActivityResult then scans again unless it was
        // cancelled.
        startActivityForResult(enabler, REQUEST_CODE_BLUETOOTH_ON);
    }

    /**
     * 检查定位权限和定位服务
     */
    private Boolean checkBle() {
        // Below Android 6.0 no checks run and the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If permission is missing, the request is sent and the check stops here; a later
            // checkBle call, for example from onPause, checks again.
            if (!checkLocationStep1()) {
                Log.d(TAG, "!!!attention!!! checkLocationStep1 is failed.");
                return false;
            }


            // Permission is granted, but both the GPS and network providers are off, so the
            // settings dialog is shown.
            if (!checkLocationStep2(getApplicationContext())) {

                Log.d(TAG, "!!!attention!!! checkLocationStep2 is failed.");
                AskForPermission();
                return false;
            }

        }
        return true;
    }


    /**
     * check Location permission.
     */
    private boolean checkLocationStep1() {

        // Only coarse location is checked, but coarse and fine are requested together under
        // REQUEST_LOCATION_STEP1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_STEP1);
            return false;
        } else {

            return true;
        }

    }

    /**
     * if user has granted loction permission,
     * should check whether gps enabled.
     *
     * @param context
     * @return true if gps or network location enabled.
     */
    public boolean checkLocationStep2(Context context) {

        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // One provider is enough: GPS on with network off still returns true.
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return (gpsEnabled || networkEnabled);
    }

    private void AskForPermission() {

        AlertDialog.Builder alertDlg;
        // Cancel only closes the dialog; Settings returns through onActivityResult with
        // REQUEST_LOCATION_STEP2, which shows this dialog again while both providers stay off.
        alertDlg = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        alertDlg.setTitle("Note");
        alertDlg.setMessage("App need location permission in android 6.0+, please open it.");
        alertDlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
            }
        });
        alertDlg.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            // 打开定位设置界面
            public void onClick(DialogInterface dialog, int i) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, REQUEST_LOCATION_STEP2);
            }
        });
        alertDlg.create().show();

    }

    /**
     * 页面跳转回来的数据
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode: " + requestCode + " resultCode: " + resultCode);
        switch (requestCode) {
            case REQUEST_SDCARD:
                checkBle();

                break;
            case REQUEST_LOCATION_STEP2:
                if (!checkLocationStep2(getApplicationContext())) {
                    AskForPermission();
                }
                break;
            case REQUEST_CODE_BLUETOOTH_ON:
                // The scan at service connection ran with Bluetooth still off.
                if (resultCode != RESULT_CANCELED) {
                    startScan();
                }
                break;
            // A cancelled result returns before super.onActivityResult; otherwise checkBle runs
            // and control falls into default.
            case REQUEST_OPEN_BT_CODE:
                if (resultCode == RESULT_CANCELED) {
                    return;
                }
                checkBle();
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * check External Storage data read and write permission
     *
     * @param activity Activity
     * @return true if has read and write permission,otherwise false.
     */
    public boolean isGrantExternalRW(Activity activity) {

        // On API 23 and later only write permission is checked; if it is missing, read and write
        // are requested together and false is returned at once, before the user answers.
        if (Build.VERSION.SDK_INT >= 23 && activity.checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            activity.requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST_SDCARD);

            return false;
        }

        return true;
    }

    /**
     * 链接超时 runnable
     */
    ConnRunnable connRunnable;

    /**
     * Connection timeout posted 10 seconds after a row tap; service discovery and onPause cancel
     * it.
     */
    class ConnRunnable implements Runnable {

        private String toast;

        public ConnRunnable(String toast) {
            this.toast = toast;
        }

        @Override
        public void run() {

            // On timeout, the dialog is closed and nulled, the disconnect loop starts again after
            // 2 seconds, a failure toast is shown, and a new scan lets the user pick again.
            Log.d(TAG, "connRunnable:dismiss");

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // 两秒后执行 searchRunnable
            mHandler.postDelayed(searchRunnable, 2000);
            // 连接失败提示
            ToastUtils.showShort(getResources().getString(R.string.toast_msg3));
            startScan();
        }
    }

    /**
     * 每两秒断开当前已连接设备的Runnable
     */
    Runnable searchRunnable = new Runnable() {

        @Override
        public void run() {
            // Disconnects only when the manager exists and reports a connection, but it posts
            // itself again every 2 seconds in every case, so only removeCallbacks ends the loop.
            if (BLEDeviceManager.getInstance() != null) {
                if (BLEDeviceManager.getInstance().API_get_connect_state()) {
                    BLEDeviceManager.getInstance()
                            .API_operate_device(BLEDeviceManager.BLE_OPT_TYPE.BLE_OPT_DISCONNECT_SINGLE, btAddr);

                }
            }
            // 两秒后再次执行
            mHandler.postDelayed(searchRunnable, 2000);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the saved device's connection if one is up, then unbinds; clearing ISFLAG makes a
        // later instance's onResume skip the reconnect and scan work until ISFLAG is set again.
        if (BLEDeviceManager.getInstance().API_get_connect_state()) {
            BLEDeviceManager.getInstance()
                    .API_operate_device(BLEDeviceManager.BLE_OPT_TYPE.BLE_OPT_DISCONNECT_SINGLE,
                            AccountHelper.getInstance().getBtaddr(getApplicationContext()));
        }
        unbindService(mServiceConnection);
        Constant.ISFLAG = false;
    }

}
