package com.nevermore.oceans.global.account;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Replacement for the account helper of the maker's shared library (not served): keeps the address
 * and name of the last connected device in SharedPreferences.
 */
public class AccountHelper {
    private static final String PREFS = "account";
    private static final String KEY_BT_ADDR = "bt_addr";
    private static final String KEY_NAME = "name";
    private static final AccountHelper INSTANCE = new AccountHelper();

    public static AccountHelper getInstance() {
        return INSTANCE;
    }

    /** The saved address, "" when none is saved. */
    public String getBtaddr(Context context) {
        return prefs(context).getString(KEY_BT_ADDR, "");
    }

    public String getName(Context context) {
        return prefs(context).getString(KEY_NAME, "");
    }

    public void saveBtAddr(Context context, String btAddr, String name) {
        prefs(context).edit().putString(KEY_BT_ADDR, btAddr).putString(KEY_NAME, name).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
