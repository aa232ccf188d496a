/*
 * Checks the app's start against StandInLaser objects under Robolectric. A scan lists the lasers,
 * and a tapped row or a saved address connects and hands over to FirstActivity. FirstActivity then
 * syncs the laser state into Constant. Each test builds its lasers before launch, and time moves
 * only through idle, so a timeout can be checked on both sides of its limit.
 */
package com.ralrirex.futian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nevermore.oceans.global.account.AccountHelper;
import com.ralrirex.futian.ui.FirstActivity;
import com.ralrirex.futian.ui.SearchBlueToothActivity;
import com.ralrirex.futian.util.Constant;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Scan and list, connect by tap, reconnect, sync and the Bluetooth icon. */
public class ConnectTest extends AppTestBase {
    /**
     * Every test connects to a laser at this address; the scan test adds a second one at its own
     * address.
     */
    private static final String ADDRESS = "00:11:22:33:44:01";

    @Test
    public void scanListsTheLasersFoundAndTheIconFollowsTheScan() throws Exception {
        // Both lasers exist before launch so that the first scan finds them.
        new StandInLaser(ADDRESS, "Laser A");
        new StandInLaser("00:11:22:33:44:02", "Laser B");
        SearchBlueToothActivity search = launch();
        View icon = search.findViewById(R.id.iv_search_sevice);
        RecyclerView list = search.findViewById(R.id.recycler_view);
        // rows measures and lays out the list, because a RecyclerView creates no rows until it is
        // laid out.
        idle(1000);

        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            names.add(label(row));
        }
        assertEquals(2, names.size());
        assertTrue(names.contains("Laser A") && names.contains("Laser B"));
        assertEquals(R.drawable.first_bluetooth_checked, imageOf(icon));
        RecyclerView.Adapter<?> scanning = list.getAdapter();
        // Tapping the icon during a scan keeps the same adapter, so a running scan is not
        // restarted.
        icon.performClick();
        assertSame(scanning, list.getAdapter());

        // 1 s plus 4 s makes 5 s, the length of the search screen's scan. Afterwards the icon is
        // off and no LE scan is active.
        idle(4000);
        assertEquals(R.drawable.first_bluetooth, imageOf(icon));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        // A tap after the scan ends builds a new adapter and starts exactly one scan.
        icon.performClick();
        assertNotSame(scanning, list.getAdapter());
        assertEquals(R.drawable.first_bluetooth_checked, imageOf(icon));
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void tappingARowConnectsSavesItAndOpensTheMainScreen() throws Exception {
        StandInLaser laser = new StandInLaser(ADDRESS, "Laser A");
        SearchBlueToothActivity search = launch();
        idle(1000);

        rows(search.findViewById(R.id.recycler_view)).get(0).performClick();
        // The connecting dialog is shown at once by the tap, before any time passes.
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.connection_doing), shadowOf(connecting).getMessage().toString());
        idle(500);

        assertTrue(laser.isConnected());
        assertEquals(ADDRESS, AccountHelper.getInstance().getBtaddr(app));
        assertEquals("Laser A", AccountHelper.getInstance().getName(app));
        assertFalse(connecting.isShowing());
        // follow asserts that FirstActivity was started, and the laser's address travels in the
        // "btAddr" extra.
        assertEquals(ADDRESS, follow(FirstActivity.class).getIntent().getStringExtra("btAddr"));
    }

    @Test
    public void aLaserThatNeverConnectsGivesUpAfterTenSecondsAndScansAgain() throws Exception {
        StandInLaser laser = new StandInLaser(ADDRESS, "Laser A");
        // The laser is still found by the scan, but it refuses the connection.
        laser.connectable = false;
        SearchBlueToothActivity search = launch();
        idle(1000);

        rows(search.findViewById(R.id.recycler_view)).get(0).performClick();
        // Checking at 9.9 s and again at 10 s pins the connection timeout to exactly 10 s after
        // the tap.
        idle(9900);
        assertFalse(toasted(R.string.toast_msg3));
        idle(100);

        assertTrue(toasted(R.string.toast_msg3));
        assertEquals(R.drawable.first_bluetooth_checked, imageOf(search.findViewById(R.id.iv_search_sevice)));
        // After a failed connect no address is saved, the scan icon is on again and no screen is
        // started.
        assertEquals("", AccountHelper.getInstance().getBtaddr(app));
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void theSavedLaserIsReconnectedWithoutATap() throws Exception {
        StandInLaser laser = new StandInLaser(ADDRESS, "Laser A");
        // Saving the address before launch is enough for the app to connect at start without a
        // tap.
        AccountHelper.getInstance().saveBtAddr(app, ADDRESS, "Laser A");
        launch();
        idle(1000);

        assertTrue(laser.isConnected());
        assertEquals(ADDRESS, follow(FirstActivity.class).getIntent().getStringExtra("btAddr"));
    }

    @Test
    public void theMainScreenSyncsTheLaserState() throws Exception {
        StandInLaser laser = new StandInLaser(ADDRESS, "Laser A");
        // Each field gets a different value, so a field read into the wrong Constant fails an
        // assertion.
        laser.laser = 5;
        laser.battery = 4;
        laser.work = 3;
        laser.receiver = 1;
        laser.power = 6;
        laser.product = 0x16;
        FirstActivity first = startConnected(laser);

        assertTrue(Constant.IS_INIT);
        assertEquals(5, Constant.INIT_LASER_MODE);
        assertEquals(4, Constant.INIT_BATTERY);
        assertEquals(3, Constant.INIT_WORK_MODE);
        assertEquals(1, Constant.INIT_RECEIVER_MODE);
        assertEquals(6, Constant.INIT_POWER_CONTROL);
        assertEquals(0x16, Constant.INIT_PRODUCT);
        // This is the value setUpHost resets INIT_CUSTOMER to.
        assertEquals(2, Constant.INIT_CUSTOMER);
        assertTrue(toasted(R.string.tip_sync_info_successful));
        View battery = first.findViewById(R.id.iv_battery);
        assertEquals(View.VISIBLE, battery.getVisibility());
        // Battery level 4 shows STATEICON[3], because the icon index is the level minus one.
        assertEquals(Constant.STATEICON[3], imageOf(battery));
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_lock).getVisibility());
        TextView lines = first.findViewById(R.id.tv_funtion1);
        assertEquals(R.drawable.icon_green, shadowOf(lines.getCompoundDrawables()[1]).getCreatedFromResId());
        // After 3 s the request frame 1 has been written only once, since an answered sync sends
        // no retry.
        idle(3000);
        assertEquals(1, writes(laser, 1));
        assertFalse(toasted(R.string.tip_sync_info_failed));

        laser.push(1, 5, 4, 1, 1, 6, 0x16); // replies that are not the 8-byte state change nothing
        laser.push(1, 5);
        idle(100);
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_lock).getVisibility());
    }

    @Test
    public void aLaserThatDoesNotAnswerIsAskedThreeTimesThenTheSyncFails() throws Exception {
        StandInLaser laser = new StandInLaser(ADDRESS, "Laser A");
        // The laser takes writes but never replies, so the sync can only time out.
        laser.answering = false;
        startConnected(laser);
        // About 2.5 s after FirstActivity opened, the request has gone out three times, but the
        // failure toast only comes within the next second.
        idle(2000);
        assertEquals(3, writes(laser, 1));
        assertFalse(toasted(R.string.tip_sync_info_failed));

        idle(1000);
        assertTrue(toasted(R.string.tip_sync_info_failed));
        assertFalse(Constant.IS_INIT);
    }

    @Test
    public void theBluetoothIconDisconnectsThenReconnectsAndSyncsAgain() throws Exception {
        StandInLaser laser = new StandInLaser(ADDRESS, "Laser A");
        FirstActivity first = startConnected(laser);
        View blue = first.findViewById(R.id.iv_blue);
        assertEquals(R.drawable.blue_tooth_state, imageOf(blue));

        blue.performClick();
        idle(6000); // past the search screen's 5 s scan: only the icon's own scan runs after this
        assertFalse(laser.isConnected());
        assertTrue(toasted(R.string.bt_disconnection));
        assertEquals(R.drawable.blue_tooth, imageOf(blue));
        // A disconnect clears IS_INIT, so the next connect has to sync again.
        assertFalse(Constant.IS_INIT);

        blue.performClick();
        idle(1500);
        assertTrue(laser.isConnected());
        assertEquals(R.drawable.blue_tooth_state, imageOf(blue));
        // Two writes of frame 1 means one came from the first sync and one from the sync after the
        // reconnect.
        assertEquals(2, writes(laser, 1));
        assertTrue(Constant.IS_INIT);

        blue.performClick();
        idle(3000);
        assertFalse(laser.isConnected());
        // A third tap while connected disconnects again and leaves no scan running.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void theBluetoothIconGivesUpAfterTenSecondsWithoutTheLaser() throws Exception {
        StandInLaser laser = new StandInLaser(ADDRESS, "Laser A");
        FirstActivity first = startConnected(laser);
        View blue = first.findViewById(R.id.iv_blue);
        blue.performClick();
        idle(100);
        // Connections are refused only after the disconnect, so only the reconnect attempt fails.
        laser.connectable = false;

        blue.performClick();
        // The reconnect gives up 10 s after the tap, the same limit as on the search screen.
        idle(10000);
        assertTrue(toasted(R.string.toast_msg3));
        assertFalse(laser.isConnected());
    }
}
