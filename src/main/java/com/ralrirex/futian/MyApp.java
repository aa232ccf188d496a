package com.ralrirex.futian;

import android.app.Application;

import com.ralrirex.futian.util.LocalManageUtil;

public class MyApp extends Application {

    private static MyApp instance;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The language chosen in Settings is applied to the app's own resources.
        LocalManageUtil.setLocal(this);
    }
}
