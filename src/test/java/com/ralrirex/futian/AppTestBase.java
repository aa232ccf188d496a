package com.ralrirex.futian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nevermore.oceans.global.account.AccountHelper;
import com.ralrirex.futian.ui.FirstActivity;
import com.ralrirex.futian.util.Constant;
import com.ralrirex.normalLib.BLEDeviceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Runs the app in its host, Robolectric: the host's part of a start (Bluetooth on, location on and
 * allowed, the bound service created) and of the activity stack (the started activity opens on top,
 * a finished one closes and the one below resumes).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // Statics of the app outlive a test in Robolectric's sandbox: give each test a fresh start.
        Constant.ISFLAG = false;
        Constant.FIRST_INIT_DATA = false;
        Constant.IS_INIT = false;
        Constant.ORDER = 0;
        Constant.INIT_PRODUCT = 1;
        Constant.INIT_WORK_MODE = 0;
        Constant.INIT_LASER_MODE = 0;
        Constant.INIT_CUSTOMER = 2;
        Constant.INIT_BATTERY = 0;
        Constant.INIT_POWER_CONTROL = 0;
        Constant.INIT_RECEIVER_MODE = 0;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Starts the app as Android does: the bound service is created, then the launcher activity. */
    @SuppressWarnings("unchecked")
    protected <A extends Activity> A launch() throws ClassNotFoundException {
        Robolectric.setupService(BLEDeviceManager.class);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<A> type = (Class<A>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<A> controller = Robolectric.buildActivity(type, launcher).setup();
        stack.push(controller);
        return controller.get();
    }

    /** With the laser saved from an earlier run, the app reconnects at start and opens FirstActivity, which syncs. */
    protected FirstActivity startConnected(StandInLaser laser) throws ClassNotFoundException {
        AccountHelper.getInstance().saveBtAddr(app, laser.address, "Laser");
        launch();
        idle(1000);
        FirstActivity first = follow(FirstActivity.class);
        idle(500);
        return first;
    }

    /** Opens the activity that the top one started, which must be of the given class. */
    protected <A extends Activity> A follow(Class<A> expected) {
        Intent next = shadowOf(top()).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        stack.peek().pause().stop();
        ActivityController<A> controller = Robolectric.buildActivity(expected, next).setup();
        stack.push(controller);
        return controller.get();
    }

    /** Closes the top activity; the one below, if any, resumes. */
    protected void back() {
        stack.pop().pause().stop().destroy();
        if (!stack.isEmpty()) {
            stack.peek().restart().resume();
        }
    }

    /** Turns the screen: Android destroys the top activity and creates it again. */
    protected void rotate() {
        stack.peek().recreate();
    }

    protected Activity top() {
        return stack.peek().get();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The rows the list shows, laid out as on a screen. */
    protected static List<View> rows(ViewGroup list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    protected static String label(View view) {
        return ((TextView) view).getText().toString();
    }

    protected static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** How many times the app wrote this frame to the laser. */
    protected static int writes(StandInLaser laser, int... frame) {
        byte[] expected = StandInLaser.bytes(frame);
        int count = 0;
        for (byte[] written : laser.written) {
            if (java.util.Arrays.equals(expected, written)) {
                count++;
            }
        }
        return count;
    }

    protected String text(int id) {
        return app.getString(id);
    }

    /** utilcode's ToastUtils shows its own toast view, whose message is android.R.id.message. */
    protected boolean toasted(int id) {
        return ShadowToast.showedCustomToast(text(id), android.R.id.message);
    }
}
