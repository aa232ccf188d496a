/*
 * Tests the screens opened from FirstActivity while a StandInLaser is connected and synced. They
 * cover menu routing, the guards that toast instead of opening a screen, and pushes from the laser
 * that update Constant and every header. They also cover the frames that the line, receiver and
 * power controls write. Each test sets the laser's fields before startConnected, opens screens
 * with open and closes them with back, which keeps AppTestBase's stack in step. writes counts
 * exact byte matches, so one assertion fixes both a frame's content and how often it was sent.
 */
package com.ralrirex.futian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrirex.futian.ui.BatteryActivity;
import com.ralrirex.futian.ui.FirstActivity;
import com.ralrirex.futian.ui.FunctionActivity;
import com.ralrirex.futian.ui.HelpActivity;
import com.ralrirex.futian.ui.PowerControlActivity;
import com.ralrirex.futian.ui.SettingsActivity;
import com.ralrirex.futian.util.Constant;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** With the stand-in laser connected and synced: the menu, pushes and the device screens. */
public class DeviceScreensTest extends AppTestBase {
    private static final String ADDRESS = "00:11:22:33:44:01";
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh laser. Its fields are
     * set before startConnected, whose sync reads them.
     */
    private final StandInLaser laser = new StandInLaser(ADDRESS, "Laser");

    /**
     * open clicks the button on the given activity and lets follow assert that the expected screen
     * was started.
     */
    private <A extends Activity> A open(Activity from, int button, Class<A> screen) {
        from.findViewById(button).performClick();
        return follow(screen);
    }

    private static int drawableId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * getCompoundDrawables returns left, top, right and bottom, so index 3 is the bottom icon.
     */
    private static int bottomOf(TextView view) {
        return drawableId(view.getCompoundDrawables()[3]);
    }

    @Test
    public void menuButtonsOpenTheirScreensWithTheLaserAddress() throws Exception {
        FirstActivity first = startConnected(laser);
        // buttons[i] must open screens[i]; the battery icon is the fifth pair.
        int[] buttons = {R.id.tv_funtion1, R.id.tv_funtion2, R.id.tv_funtion3, R.id.tv_funtion4, R.id.iv_battery};
        Class<?>[] screens = {FunctionActivity.class, PowerControlActivity.class, SettingsActivity.class,
                HelpActivity.class, BatteryActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            Activity screen = open(first, buttons[i], screens[i].asSubclass(Activity.class));
            assertEquals(ADDRESS, screen.getIntent().getStringExtra("btAddr"));
            // back destroys the screen and resumes FirstActivity before the next button is tried.
            back();
        }
    }

    @Test
    public void menuGuardsGiveTheirToastInstead() throws Exception {
        // With customer 1 and product 2, the first two menu buttons toast instead of opening a
        // screen.
        laser.customer = 1;
        laser.product = 2;
        FirstActivity first = startConnected(laser);
        ShadowToast.reset();
        first.findViewById(R.id.tv_funtion1).performClick();
        assertTrue(toasted(R.string.toast_info));
        first.findViewById(R.id.tv_funtion2).performClick();
        assertTrue(toasted(R.string.toast_msg2));
        // The 0x86 push sets receiver mode 2, as the pushes test asserts. With it, the second
        // button's toast changes from toast_msg2 to toast_msg1.
        laser.push(0x86, 2);
        idle(100);
        first.findViewById(R.id.tv_funtion2).performClick();
        assertTrue(toasted(R.string.toast_msg1));
        assertNull(shadowOf(first).getNextStartedActivity());

        // One tap on the Bluetooth icon disconnects, after which any menu button toasts
        // bt_disconnection.
        first.findViewById(R.id.iv_blue).performClick();
        idle(100);
        ShadowToast.reset();
        first.findViewById(R.id.tv_funtion1).performClick();
        assertTrue(toasted(R.string.bt_disconnection));
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    @Test
    public void beforeASyncTheMenuAsksTheLaserAgain() throws Exception {
        laser.answering = false;
        FirstActivity first = startConnected(laser);
        // After 3 s the three-try sync has failed. A menu tap then sends a fourth request instead
        // of opening a screen.
        idle(3000);
        first.findViewById(R.id.tv_funtion1).performClick();
        idle(100);
        assertEquals(4, writes(laser, 1));
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    @Test
    public void pushesUpdateTheStateAndIconsAndAreEchoed() throws Exception {
        FirstActivity first = startConnected(laser);
        // Each pair is a push code and a value. As the assertions show, 0x84 sets the battery,
        // 0x85 the work mode, 0x83 the power, 0x82 the laser mode and 0x86 the receiver mode.
        int[][] pushes = {{0x84, 4}, {0x85, 3}, {0x83, 6}, {0x82, 5}, {0x86, 2}};
        for (int[] frame : pushes) {
            laser.push(frame);
        }
        idle(100);

        assertEquals(4, Constant.INIT_BATTERY);
        assertEquals(3, Constant.INIT_WORK_MODE);
        assertEquals(6, Constant.INIT_POWER_CONTROL);
        assertEquals(5, Constant.INIT_LASER_MODE);
        assertEquals(2, Constant.INIT_RECEIVER_MODE);
        assertEquals(Constant.STATEICON[3], imageOf(first.findViewById(R.id.iv_battery)));
        // Work mode 3 shows the lock and hides the unlock; mode 1 does the opposite, as the next
        // test checks.
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_lock).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.iv_unlock).getVisibility());
        // Receiver mode 2 greys the text of the second menu button.
        assertEquals(app.getColor(R.color.color_999999), ((TextView) first.findViewById(R.id.tv_funtion2)).getCurrentTextColor());
        for (int[] frame : pushes) {
            // Each push frame is echoed back to the laser exactly once.
            assertEquals(1, writes(laser, frame));
        }
    }

    @Test
    public void everyScreenWithTheHeaderFollowsBatteryAndLockPushes() throws Exception {
        FirstActivity first = startConnected(laser);
        int[] buttons = {R.id.tv_funtion1, R.id.tv_funtion2, R.id.tv_funtion3, R.id.tv_funtion4};
        Class<?>[] screens = {FunctionActivity.class, PowerControlActivity.class, SettingsActivity.class, HelpActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            Activity screen = open(first, buttons[i], screens[i].asSubclass(Activity.class));
            // Battery 2 + i shows STATEICON[1 + i]; for i = 0, level 2 gives STATEICON[1].
            laser.push(0x84, 2 + i);
            laser.push(0x85, 3);
            idle(100);
            assertEquals(2 + i, Constant.INIT_BATTERY);
            assertEquals(Constant.STATEICON[1 + i], imageOf(screen.findViewById(R.id.iv_battery)));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_lock).getVisibility());
            laser.push(0x85, 1);
            idle(100);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_unlock).getVisibility());
            back();
        }
    }

    @Test
    public void lineButtonsToggleTheirLineOnTheLaser() throws Exception {
        // Product 0x15 draws an active line with the red icons; 0x16 uses green, as
        // lineButtonsFollowTheProduct checks.
        laser.product = 0x15;
        FunctionActivity function = open(startConnected(laser), R.id.tv_funtion1, FunctionActivity.class);
        int[] buttons = {R.id.tv_model_one, R.id.tv_model_two, R.id.tv_model_three};
        // The three line buttons match bits 1, 2 and 4 of the laser mode.
        int[] bits = {1, 2, 4};
        int[] onIcons = {R.drawable.icon_red1, R.drawable.icon_red2, R.drawable.icon_red4};
        int[] offIcons = {R.drawable.icon_gray1, R.drawable.icon_gray2, R.drawable.icon_gray4};
        for (int i = 0; i < buttons.length; i++) {
            TextView line = function.findViewById(buttons[i]);
            line.performClick();
            idle(100);
            assertEquals(bits[i], laser.laser);
            assertEquals(bits[i], Constant.INIT_LASER_MODE);
            assertEquals(onIcons[i], bottomOf(line));
            assertEquals(app.getColor(R.color.color_0082CB), line.getCurrentTextColor());
            line.performClick();
            // The off command is frame 2 with the bit inverted, ~1 for the first line. Each on and
            // off frame is written exactly once.
            idle(3000);
            assertEquals(0, laser.laser);
            assertEquals(offIcons[i], bottomOf(line));
            assertEquals(app.getColor(R.color.color_cbcbcb), line.getCurrentTextColor());
            assertEquals(1, writes(laser, 2, bits[i]));
            assertEquals(1, writes(laser, 2, ~bits[i]));
        }
    }

    /** The laser reconnects through the Bluetooth icon, and FirstActivity syncs its state again. */
    private void resync(FirstActivity first) {
        first.findViewById(R.id.iv_blue).performClick();
        idle(100);
        first.findViewById(R.id.iv_blue).performClick();
        // The 1.5 s cover both the reconnect and the sync reply, so a product changed beforehand
        // takes effect here.
        idle(1500);
    }

    @Test
    public void lineButtonsFollowTheProduct() throws Exception {
        laser.product = 0x16;
        FirstActivity first = startConnected(laser);
        FunctionActivity function = open(first, R.id.tv_funtion1, FunctionActivity.class);
        function.findViewById(R.id.tv_model_one).performClick();
        // Under product 0x16 the first line shows icon_green1 as soon as it is tapped, before any
        // idle.
        assertEquals(R.drawable.icon_green1, bottomOf(function.findViewById(R.id.tv_model_one)));
        back();

        laser.product = 0x17;
        resync(first);
        function = open(first, R.id.tv_funtion1, FunctionActivity.class);
        // Product 0x17 gives the three line buttons different labels.
        assertEquals(text(R.string.front_line1), label(function.findViewById(R.id.tv_model_one)));
        assertEquals(text(R.string.func_mode_two2), label(function.findViewById(R.id.tv_model_two)));
        assertEquals(text(R.string.plumb3), label(function.findViewById(R.id.tv_model_three)));
        back();

        laser.product = 5;
        laser.laser = 0;
        resync(first);
        function = open(first, R.id.tv_funtion1, FunctionActivity.class);
        // Under product 5 the third line writes nothing and the laser mode stays 0.
        function.findViewById(R.id.tv_model_three).performClick();
        idle(100);
        assertEquals(0, writes(laser, 2, 4));
        assertEquals(0, Constant.INIT_LASER_MODE);
    }

    @Test
    public void receiverButtonSwitchesTheReceiverMode() throws Exception {
        FunctionActivity function = open(startConnected(laser), R.id.tv_funtion1, FunctionActivity.class);
        TextView receiver = function.findViewById(R.id.tv_receiver);

        // The first tap writes frame 6,2 and sets receiver mode 2 with the receiver_on label,
        // colour and icon.
        receiver.performClick();
        idle(3000);
        assertEquals(1, writes(laser, 6, 2));
        assertEquals(2, laser.receiver);
        assertEquals(2, Constant.INIT_RECEIVER_MODE);
        assertEquals(text(R.string.receiver_on), label(receiver));
        assertEquals(app.getColor(R.color.color_0082CB), receiver.getCurrentTextColor());
        assertEquals(R.drawable.receiver_on, drawableId(receiver.getCompoundDrawables()[1]));

        // The second tap writes 6,1 and returns to mode 1.
        receiver.performClick();
        idle(3000);
        assertEquals(1, writes(laser, 6, 1));
        assertEquals(1, laser.receiver);
        assertEquals(text(R.string.receiver_off), label(receiver));
        assertEquals(R.drawable.receiver_off, drawableId(receiver.getCompoundDrawables()[1]));
    }

    private static void release(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress does not fire onStopTrackingTouch, so the listener is called directly, as a
        // finger lifting would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(100);
    }

    @Test
    public void powerBarSnapsToItsStopsAndSetsTheLaserPower() throws Exception {
        laser.power = 3;
        PowerControlActivity power = open(startConnected(laser), R.id.tv_funtion2, PowerControlActivity.class);
        SeekBar bar = power.findViewById(R.id.search_bar);
        View icon = power.findViewById(R.id.iv_power);
        // Saved power 3 shows as progress 75.
        assertEquals(75, bar.getProgress());

        // Released at 40, the bar snaps to 50, writes 3,0x06 and shows POWERICON[2]. Released at
        // 5, it snaps to 0, writes 3,0x0a and shows POWERICON[4].
        release(bar, 40);
        assertEquals(1, writes(laser, 3, 0x06));
        assertEquals(6, laser.power);
        assertEquals(50, bar.getProgress());
        assertEquals(Constant.POWERICON[2], imageOf(icon));
        release(bar, 5);
        assertEquals(1, writes(laser, 3, 0x0a));
        assertEquals(0, bar.getProgress());
        assertEquals(Constant.POWERICON[4], imageOf(icon));

        // A 0x83 push of 3 moves the bar back to 75 and shows POWERICON[1].
        laser.push(0x83, 3);
        idle(100);
        assertEquals(75, bar.getProgress());
        assertEquals(Constant.POWERICON[1], imageOf(icon));

        // In receiver mode 2 a release at 95 writes no 3,0x01 and toasts toast_msg1.
        laser.push(0x86, 2);
        idle(100);
        release(bar, 95);
        assertEquals(0, writes(laser, 3, 0x01));
        assertTrue(toasted(R.string.toast_msg1));
    }

    @Test
    public void powerScreenTurnedWhileConnectingLeavesNoTimeoutBehind() throws Exception {
        PowerControlActivity power = open(startConnected(laser), R.id.tv_funtion2, PowerControlActivity.class);
        // The first tap disconnects, and 6 s lets the search screen's 5 s scan end.
        power.findViewById(R.id.iv_blue).performClick();
        idle(6000);
        laser.connectable = false;
        power.findViewById(R.id.iv_blue).performClick();
        Dialog connecting = ShadowDialog.getLatestDialog();

        // Rotating destroys the screen. Its connecting dialog closes, and its 10 s timeout must
        // not toast afterwards.
        rotate();
        assertFalse(connecting.isShowing());
        idle(10000);
        assertFalse(toasted(R.string.toast_msg3));
    }

    @Test
    public void batteryScreenShowsTheLevelAndFollowsPushes() throws Exception {
        // Level 4 shows BATTERYICON[3] and "40%" in color_f5a622. The 0x84 push of 1 shows
        // BATTERYICON[0] and "100%" in color_0082CB.
        laser.battery = 4;
        BatteryActivity battery = open(startConnected(laser), R.id.iv_battery, BatteryActivity.class);
        TextView percent = battery.findViewById(R.id.tv_battery);
        assertEquals(Constant.BATTERYICON[3], imageOf(battery.findViewById(R.id.iv_battery_icon)));
        assertEquals("40%", label(percent));
        assertEquals(app.getColor(R.color.color_f5a622), percent.getCurrentTextColor());

        laser.push(0x84, 1);
        idle(100);
        assertEquals(Constant.BATTERYICON[0], imageOf(battery.findViewById(R.id.iv_battery_icon)));
        assertEquals("100%", label(percent));
        assertEquals(app.getColor(R.color.color_0082CB), percent.getCurrentTextColor());
    }
}
