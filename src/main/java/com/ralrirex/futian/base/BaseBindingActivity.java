/*
 * Gives each screen its binding and its language. onCreate inflates getLayoutId, builds T by
 * reflection from the content root, registers with EventBus and only then calls initView, so
 * initView can use mDataBing and events can reach the screen from the start. attachBaseContext
 * wraps the context with the saved locale before any resource is read. A ClassEvent walks the
 * whole view tree so that each LanguageChangableView reloads its texts. onDestroy unregisters
 * before the activity goes.
 */
package com.ralrirex.futian.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ralrirex.futian.util.ClassEvent;
import com.ralrirex.futian.util.LocalManageUtil;
import com.ralrirex.futian.widget.LanguageChangableView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.lang.reflect.ParameterizedType;

/**
 * Sets the layout, binds it to T (the binding class named by the subclass, built from the layout's
 * root view) and calls initView. Screens follow the language saved in Settings and reload their
 * texts when Settings posts a ClassEvent.
 */
public abstract class BaseBindingActivity<T> extends Activity {

    protected T mDataBing;
    protected Context mContext;

    public abstract int getLayoutId();

    public abstract void initView();

    @Override
    protected void attachBaseContext(Context newBase) {
        // This runs before onCreate, so the layout and every string read later already use the
        // saved locale.
        super.attachBaseContext(LocalManageUtil.setLocal(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(getLayoutId());
        // Child 0 of android.R.id.content is the root view that setContentView just inflated.
        mDataBing = bind(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
        EventBus.getDefault().register(this);
        initView();
    }

    @SuppressWarnings("unchecked")
    private T bind(View root) {
        // T is read from the direct generic superclass, so a screen must extend
        // BaseBindingActivity<SomeBinding> itself; a raw or indirect subclass fails the cast here.
        // The binding class also needs a public constructor taking one View.
        Class<T> type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            return type.getConstructor(View.class).newInstance(root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot bind " + type, e);
        }
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, where views may be changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLanguageChanged(ClassEvent event) {
        reLoadLanguage(getWindow().getDecorView());
    }

    /**
     * The walk is depth-first and reloads a view before its children; a ViewGroup that is also
     * LanguageChangableView reloads and is still descended.
     */
    private static void reLoadLanguage(View view) {
        if (view instanceof LanguageChangableView) {
            ((LanguageChangableView) view).reLoadLanguage();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                reLoadLanguage(group.getChildAt(i));
            }
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
