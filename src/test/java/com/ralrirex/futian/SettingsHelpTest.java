/*
 * Drives the settings and help screens, each reached from the main screen's menu after a
 * StandInLaser connects. The tests cover the language picker and its effect on strings before and
 * after an application restart, AppButton's reload of its last text, the Bluetooth icon
 * reconnecting, the contact row's mail intent, the version label, and the help lists with their
 * pages. The helper find walks a view tree depth first. It reaches views inside dialogs and list
 * rows that are not looked up by id here.
 */
package com.ralrirex.futian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralrirex.futian.ui.ContactUsActivity;
import com.ralrirex.futian.ui.FirstActivity;
import com.ralrirex.futian.ui.HelpActivity;
import com.ralrirex.futian.ui.SettingsActivity;
import com.ralrirex.futian.util.LocalManageUtil;
import com.ralrirex.futian.widget.AppButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Scanner;

/** Language, contact, version and help. */
public class SettingsHelpTest extends AppTestBase {
    /**
     * JUnit makes a new instance of the class for each test, so every test gets its own laser with
     * default state.
     */
    private final StandInLaser laser = new StandInLaser("00:11:22:33:44:01", "Laser");

    /** The first view under root that is of the given type, or that shows the given text. */
    private static View find(View root, Class<?> type, String text) {
        // With text null, any view of the type matches. Otherwise the view is cast to TextView, so
        // a type that is not a TextView or subclass must be paired with a null text.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return root;
        }
        // Children are searched in index order and the first match below any child is returned, so
        // the result is the earliest match in depth-first layout order.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Connects the laser and reaches the main screen through startConnected, clicks the given menu
     * entry, and returns what follow gives for the expected screen class.
     */
    private <A extends Activity> A openFromMenu(int button, Class<A> screen) throws Exception {
        FirstActivity first = startConnected(laser);
        first.findViewById(button).performClick();
        return follow(screen);
    }

    @Test
    public void choosingALanguageSavesItAndSwitchesTheTexts() throws Exception {
        SettingsActivity settings = openFromMenu(R.id.tv_funtion3, SettingsActivity.class);
        TextView language = settings.findViewById(R.id.tv_language);
        assertEquals("English", label(language));

        settings.findViewById(R.id.fl_language).performClick();
        // The picker comes from OptionsPickerBuilder.build, which puts a single NumberPicker and a
        // title bar into the dialog.
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker wheel = (NumberPicker) find(picker.getWindow().getDecorView(), NumberPicker.class, null);
        assertArrayEquals(new String[]{"English", "Deutsch", "Русский"}, wheel.getDisplayedValues());
        // Index 1 of the displayed values above is Deutsch. The confirm label is the picker's
        // submit text, and clicking it reports the wheel's current value, 1, to the settings
        // screen.
        wheel.setValue(1);
        find(picker.getWindow().getDecorView(), TextView.class, text(R.string.confirm)).performClick();
        // idle(100) lets work posted by the choice run before the labels are read.
        idle(100);

        assertEquals("Deutsch", label(language));
        // The contact row has no id on its label, so its first TextView is found and must already
        // show German.
        assertEquals("Kontakt", label(find(settings.findViewById(R.id.fl_contact), TextView.class, null)));
        assertEquals("Einstellungen", app.getString(R.string.func_settings));
        back();
        // After returning, the main screen's menu label shows the new language too, not only the
        // settings screen.
        assertEquals("Einstellungen", label(top().findViewById(R.id.tv_funtion3)));

        // A new start: the process begins in the system's language, the app applies the saved one.
        Configuration system = new Configuration(app.getResources().getConfiguration());
        // The configuration is reset to English to stand for a fresh process in the system
        // language. Running the application's onCreate again must then restore the saved German.
        system.setLocale(Locale.ENGLISH);
        app.getResources().updateConfiguration(system, null);
        app.onCreate();
        assertEquals("Deutsch", LocalManageUtil.getSelectLanguage(app));
        assertEquals("Einstellungen", app.getString(R.string.func_settings));
        launch();
        // The connecting dialog on a new launch is also in German, showing that the restored
        // language reaches screens started afterwards.
        assertEquals("Verbindung wird hergestellt…", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aLanguageReloadKeepsTheTextLastSet() {
        AppButton button = new AppButton(app);
        // android.R.array.phoneTypes is a framework array, so entry 1 exists whatever language is
        // active.
        button.setTextByArrayAndIndex(android.R.array.phoneTypes, 1);
        button.setTextWithString("Laser");
        // After an array entry and then a plain string were set, the reload keeps the plain
        // string, the one set last.
        button.reLoadLanguage();
        assertEquals("Laser", label(button));

        button.setTextById(R.string.func_settings);
        button.setTextByArrayAndIndex(android.R.array.phoneTypes, 1);
        // Here the array entry was set last, so the reload looks it up again and gives entry 1 in
        // the current language.
        button.reLoadLanguage();
        assertEquals(app.getResources().getStringArray(android.R.array.phoneTypes)[1], label(button));
    }

    @Test
    public void theBluetoothIconOnSettingsReconnectsWithoutAFalseSyncFailure() throws Exception {
        SettingsActivity settings = openFromMenu(R.id.tv_funtion3, SettingsActivity.class);
        View blue = settings.findViewById(R.id.iv_blue);
        blue.performClick();
        // Six seconds pass between the two clicks, so whatever the first click starts runs its
        // course before the second.
        idle(6000);
        blue.performClick();
        idle(1500);
        assertTrue(laser.isConnected());
        // A further 3000 ms gives time for a sync-failure toast to appear after the reconnect; the
        // test requires that none does.
        idle(3000);
        assertFalse(toasted(R.string.tip_sync_info_failed));
    }

    @Test
    public void contactRowOpensTheMailChooser() throws Exception {
        SettingsActivity settings = openFromMenu(R.id.tv_funtion3, SettingsActivity.class);
        settings.findViewById(R.id.fl_contact).performClick();
        ContactUsActivity contact = follow(ContactUsActivity.class);

        contact.findViewById(R.id.tv_email).performClick();
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual mail intent in EXTRA_INTENT, so the SENDTO action and
        // mailto scheme are checked on that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        contact.findViewById(R.id.iv_back).performClick();
        assertTrue(contact.isFinishing());
    }

    @Test
    public void settingsShowTheVersion() throws Exception {
        SettingsActivity settings = openFromMenu(R.id.tv_funtion3, SettingsActivity.class);
        // The settings label reads v1.0, without the dot that the search screen's v.1.0 has.
        assertEquals("v1.0", label(settings.findViewById(R.id.tv_version)));
    }

    @Test
    public void helpRowsShowTheirListsAndAnEntryLoadsItsPage() throws Exception {
        HelpActivity help = openFromMenu(R.id.tv_funtion4, HelpActivity.class);
        ExpandableListView questions = help.findViewById(R.id.expand_list1);
        ExpandableListView instructions = help.findViewById(R.id.expand_list2);
        // Both help lists start hidden. Each row click toggles its list, as the second click on
        // tv_ques shows.
        assertEquals(View.GONE, questions.getVisibility());

        help.findViewById(R.id.tv_ques).performClick();
        assertEquals(View.VISIBLE, questions.getVisibility());
        assertEquals(5, questions.getExpandableListAdapter().getGroupCount());
        help.findViewById(R.id.tv_ques).performClick();
        assertEquals(View.GONE, questions.getVisibility());
        help.findViewById(R.id.tv_ins).performClick();
        assertEquals(View.VISIBLE, instructions.getVisibility());
        assertEquals(3, instructions.getExpandableListAdapter().getGroupCount());

        instructions.expandGroup(1);
        // rows(instructions) is called before the search, because find can only reach the WebView
        // once the expanded group's child is among the list's views.
        rows(instructions);
        WebView page = (WebView) find(instructions, WebView.class, null);
        String url = text(R.string.ins2_url);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        try (InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
            // The \A delimiter makes the whole stream a single token, so next() returns the full
            // page text; an empty file would make next() throw NoSuchElementException.
            assertTrue(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next().contains(text(R.string.ins2)));
        }
    }
}
