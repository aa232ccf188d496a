/*
 * Checks how the search screen reacts at launch when something scanning needs is missing: location
 * permission, location providers, or Bluetooth. Each test changes Robolectric's shadow state first
 * and only then launches or connects, so the screen sees the changed state as it starts. The third
 * test leaves the device list while location is off, then checks that a later connection still
 * holds.
 */
package com.ralrirex.futian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;

import com.ralrirex.futian.ui.SearchBlueToothActivity;
import com.ralrirex.normalLib.BLEDeviceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher asks for what scanning needs. */
public class PermissionsTest extends AppTestBase {

    @Test
    public void withoutLocationPermissionItIsRequested() throws Exception {
        // Both location permissions are denied before launch, so the request the activity makes
        // while starting can be caught.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        SearchBlueToothActivity search = launch();

        // getLastRequestedPermission keeps only the most recent request, so the array must match
        // the permissions and their order exactly as the activity passed them.
        ShadowActivity.PermissionsRequest request = shadowOf(search).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);
    }

    @Test
    public void withLocationOffTheNoteOffersSettings() throws Exception {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS and network are both turned off before launch, because the note is expected to
        // appear as the screen starts.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SearchBlueToothActivity search = launch();

        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Note", shadowOf(note).getTitle().toString());
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) lets queued main-looper work run, so the settings screen started by the click is
        // recorded before getNextStartedActivity reads it.
        idle(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(search).getNextStartedActivity().getAction());
    }

    @Test
    public void withLocationOffTheListLeftStopsItsLoopAllTheSame() throws Exception {
        StandInLaser laser = new StandInLaser("00:11:22:33:44:01", "Laser");
        startConnected(laser);
        back(); // the list again, which now drops a connected laser every 2 s
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The list is left while GPS is off, so any loop it started must stop on leaving even when
        // location is unavailable.
        back(); // the list is left
        // GPS is turned back on so that only the leftover loop, not missing location, could break
        // the next connection.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        startConnected(laser);
        // 3000 ms spans more than one of the 2 s periods noted above, so a loop still running
        // after the list was left would have dropped the laser, and isConnected would be false.
        idle(3000);
        assertTrue(laser.isConnected());
    }

    @Test
    public void withBluetoothOffTheEnableRequestIsSent() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SearchBlueToothActivity search = launch();

        // With the adapter off, initialize(false) reports the manual-enable state instead of
        // enabling Bluetooth itself.
        assertEquals(BLEDeviceManager.BLE_ENABLE_STATE.BLE_ENABLE_MANUAL, BLEDeviceManager.getInstance().initialize(false));
        ShadowActivity.IntentForResult request = shadowOf(search).getNextStartedActivityForResult();
        // The test pins both the action and the request code 100, so changing either in the app
        // breaks this check.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
        assertEquals(100, request.requestCode);
    }
}
