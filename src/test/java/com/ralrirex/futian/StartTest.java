/*
 * Launches the app from its launcher and checks what the search screen has reached behind the
 * expiry notice: the BLE service is started and bound, and scanning is under way. It then draws
 * the screen, dimmed, with the notice centred on top. GraphicsMode NATIVE makes Robolectric draw
 * with real graphics, so the PNG holds actual pixels.
 */
package com.ralrirex.futian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.ralrirex.futian.ui.SearchBlueToothActivity;
import com.ralrirex.normalLib.BLEDeviceManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: `mvn -B test -Dtest=StartTest` starts the app from its launcher and
 * draws what it shows to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    public void launcherStartsTheListBehindTheExpiryNotice() throws Exception {
        SearchBlueToothActivity search = launch();

        assertTrue(search.getApplication() instanceof MyApp);
        // The BLE service is checked both ways: it is started once, and exactly one connection is
        // bound to it.
        assertEquals(BLEDeviceManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // The search screen's version reads v.1.0, unlike the v1.0 on the settings screen.
        assertEquals("v.1.0", ((TextView) search.findViewById(R.id.tv_version)).getText().toString());
        AlertDialog expiry = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(expiry);
        assertTrue(expiry.isShowing());
        assertEquals(text(R.string.tip_app_expire_info), shadowOf(expiry).getMessage().toString());
        // Behind the notice the app goes on: the service was set up and the scan runs.
        assertNotNull(BLEDeviceManager.getInstance());
        // The scan icon showing its checked drawable is how the test sees that the scan runs
        // despite the notice.
        assertEquals(R.drawable.first_bluetooth_checked, imageOf(search.findViewById(R.id.iv_search_sevice)));

        render(search.getWindow().getDecorView(), expiry.getWindow().getDecorView(), new File("target/start.png"));
    }

    /**
     * Lays the screen out at exactly 720 by 1280 and draws it. A black layer of alpha 96 out of
     * 255, about 38 percent, is drawn over it. The dialog is then measured at 90 percent width,
     * 648 px, with height at most 1280, and drawn centred. A 648 by 400 dialog, for example, is
     * shifted by 36 and 440. For PNG the quality of 100 has no effect, since PNG is lossless. The
     * target folder must already exist, or FileOutputStream throws.
     */
    private static void render(View screen, View dialog, File file) throws Exception {
        int width = 720;
        int height = 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        screen.draw(canvas);
        canvas.drawARGB(96, 0, 0, 0);
        dialog.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        dialog.layout(0, 0, dialog.getMeasuredWidth(), dialog.getMeasuredHeight());
        canvas.translate((width - dialog.getMeasuredWidth()) / 2f, (height - dialog.getMeasuredHeight()) / 2f);
        dialog.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
