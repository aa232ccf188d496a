/*
 * Shared static state and lookups used across the app: mutable flags, command and product byte
 * codes, starting values for device settings, and tables of drawable ids for state, battery and
 * power icons. It also holds three helpers: one checks the current time against a fixed expiry
 * timestamp, one shows a notice dialog, and one reads the app's version name. The flags and INIT_
 * fields are not final, so any caller can change them.
 */
package com.ralrirex.futian.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ralrirex.futian.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Constant {
    public static boolean ISFLAG = false;
    public static boolean FIRST_INIT_DATA = false;
    public static final int REQUEST_CODE = 1000;
    public static final int RESPONSE = 1001;
    public static final int SEND_DATA_COUNT = 3;
    public static boolean IS_INIT = false;
    public static boolean ISSEARCHSHOWFLAG = false;
    public static final byte INIT_DATA = 1;
    public static final byte DATA_ZERO = 0;
    public static final byte DATA_ONE = 1;
    public static final byte DATA_TWO = 2;
    public static final byte DATA_THREE = 3;
    public static final byte DATA_FOUR = 4;
    public static final byte DATA_FIVE = 5;
    public static final byte DATA_SIX = 6;
    public static final byte DATA_SEVEN = 7;
    public static final byte DATA_EIGHT = 8;
    public static final byte DATA_NINE = 9;
    public static final byte DATA_A = 10;
    public static final byte DATA_F_M_ONE_OFF = -2;
    public static final byte DATA_F_M_TWO_OFF = -3;
    public static final byte DATA_F_M_THREE_OFF = -5;
    /**
     * Java bytes are signed, so these codes are written as negative literals; for example -123 has
     * the same bit pattern as the unsigned value 133.
     */
    public static final byte WORK_MODE = -123;
    public static final byte LASER_MODE = -126;
    public static final byte POWER_CONTROL = -125;
    public static final byte BATTERY = -124;
    public static final byte RECEIVER_MODE = -122;
    public static final byte PRODUCT_R_NO_PLUMB = 4;
    public static final byte PRODUCT_G_NO_PLUMB = 5;
    public static final byte PRODUCT_R = 21;
    public static final byte PRODUCT_G = 22;
    public static final byte PRODUCT_R1 = 23;
    public static final byte PRODUCT_G1 = 24;
    /**
     * Non-final fields: these are shared starting values that other code may overwrite at run
     * time.
     */
    public static byte ORDER = 0;
    public static byte INIT_PRODUCT = 1;
    public static byte INIT_WORK_MODE = 0;
    public static byte INIT_LASER_MODE = 0;
    public static byte INIT_CUSTOMER = 2;
    public static byte INIT_BATTERY = 0;
    public static byte INIT_POWER_CONTROL = 0;
    public static byte INIT_RECEIVER_MODE = 0;
    public static final String PHONE = "https://www.laserbrand.example/";
    public final static String appExpireDate = "2019-03-31 00:00:00";
    /**
     * Formats the current time in the same pattern as appExpireDate and compares the strings. Each
     * field is fixed-width and zero-padded, so text order matches time order. The >= makes the app
     * count as expired from that exact second onward.
     */
    public static boolean isAppExpire(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date(System.currentTimeMillis());
        if (sdf.format(date).compareTo(appExpireDate) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * The OK listener is empty; the click only dismisses the dialog. ctx must be able to host a
     * dialog.
     */
    public static void initAppExpireDialog(Context ctx){
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setTitle(ctx.getResources().getString(R.string.tip_dialog));
        dialog.setMessage(ctx.getResources().getString(R.string.tip_app_expire_info));
        dialog.setPositiveButton(ctx.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.show();
    }
    /**
     * Ordered from full to empty in six steps, so index 0 is the 100 icon and index 5 is the 0
     * icon.
     */
    public static int[] STATEICON = {R.drawable.state100, R.drawable.state80,
            R.drawable.state60, R.drawable.state40, R.drawable.state20,
            R.drawable.state0};
    public static int[] BATTERYICON = {R.drawable.battery100, R.drawable.battery80,
            R.drawable.battery60, R.drawable.battery40, R.drawable.battery20,
            R.drawable.battery0};
    /**
     * Has five entries, not six, so valid indexes here stop at 4.
     */
    public static int[] POWERICON = {R.drawable.power100, R.drawable.power80,
             R.drawable.power50, R.drawable.power20,
            R.drawable.power0};

    /**
     * Returns null if the package lookup fails.
     */
    public static String getAppVersionName(Context context){
        PackageManager pm = context.getPackageManager();
        String versionName = null;
        try {
            // Flag 0 asks only for basic package info, which is enough to read versionName.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

}
