/*
 * Robolectric tests of the home screen and the Bluetooth search screen. They cover pairing devices
 * from scan results into the "setting" preferences, starting no scan without scan permission,
 * switching the language, reading each language's database columns, and the cart button opening a
 * browser. A fresh BleHost is made before each test. The helpers read preferences, check the next
 * started activity, click items in the latest list dialog, deliver fake scan results and read
 * database columns or grid labels for comparison.
 */
package com.nortatra.violetshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The index into this array is the value stored under "lang", and the tag selects the column
     * suffix; for example lang 3 gives "ja", and so name_ja.
     */
    private static final String[] LANGS = {"en", "zhcn", "zhtw", "ja", "ru", "hu", "fr", "de", "nl", "ar", "th"};
    private BleHost host;

    @Before
    public void setUp() {
        host = new BleHost();
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Asserting the target class here makes a wrong navigation fail at this point, before the
        // intent is used.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Clicks item i of the latest list dialog. */
    private static void pick(int i) {
        // Idling first lets a dialog opened by the previous click be shown, and idling after the
        // click lets its effects run before the caller asserts.
        BleHost.idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(i);
        BleHost.idle();
    }

    private static List<String> items(ListAdapter adapter) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(adapter.getItem(i).toString());
        }
        return texts;
    }

    /**
     * Unlike a single-value lookup, this collects column col from every row, in query order.
     */
    private List<String> column(String sql, int col) {
        List<String> values = new ArrayList<>();
        try (DBLibrary helper = new DBLibrary(host.app);
             SQLiteDatabase db = helper.getReadableDatabase();
             Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(col));
            }
        }
        return values;
    }

    private static List<String> gridNames(MainActivity home) {
        GridLayout grid = home.findViewById(R.id.gridLayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each grid child is expected to hold a TextView with id name, and the labels are read
            // in child order.
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** Waits until count scans run (the earlier screens' scans still run), then delivers results to each. */
    private void deliver(int count, ScanResult... results) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about two seconds in all, so that scans started in the
        // background have time to register their callbacks.
        for (int i = 0; i < 100 && shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().size() < count; i++) {
            Thread.sleep(20);
        }
        // The callbacks are copied into a new list first, so any change to the scanner's set
        // during delivery does not disturb the loop.
        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks());
        // The count is exact: in the pairing test slot 0 expects 1 callback and slot 1 expects 2,
        // because the first search screen's scan is still running.
        assertEquals(count, callbacks.size());
        for (ScanCallback callback : callbacks) {
            for (ScanResult result : results) {
                callback.onScanResult(1, result);
            }
        }
        BleHost.idle();
    }

    private ScanResult result(String address, String name) {
        android.bluetooth.BluetoothDevice device = host.adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Each result has RSSI -50, timestamp 0 and no scan record; only the device's address and
        // name matter here.
        return new ScanResult(device, null, -50, 0);
    }

    @Test
    public void settingsPairEachDeviceFromScan() throws Exception {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.scanView).performClick();
        // The scan shortcut on the home screen opens the search with devscn 1.
        assertEquals(1, next(home, BluetoothSearchView.class).getIntExtra("devscn", -1));
        String[] keys = {"ble", "bles"};
        for (int slot = 0; slot < 2; slot++) {
            home = Robolectric.setupActivity(MainActivity.class);
            home.findViewById(R.id.fab).performClick();
            // From the fab menu, item 0 or 1 opens the search with devscn equal to that slot.
            pick(slot);
            Intent intent = next(home, BluetoothSearchView.class);
            assertEquals(slot, intent.getIntExtra("devscn", -1));
            BluetoothSearchView search = Robolectric.buildActivity(BluetoothSearchView.class, intent).setup().get();
            // Of these four results the list shows two: only one of the two "VS1" results, no row
            // for the nameless one, and "SC" + slot at position 1.
            deliver(slot + 1, result("00:00:00:00:00:01", "VS1"), result("00:00:00:00:00:02", "VS1"),
                    result("00:00:00:00:00:03", null), result("00:00:00:00:00:04", "SC" + slot));
            ListView list = search.findViewById(R.id.listview);
            assertEquals(2, list.getAdapter().getCount());
            list.performItemClick(null, 1, 0);
            // The one-second wait lets pairing finish before the preferences are read.
            BleHost.idleFor(1000);
            // Slot 0 stores under "ble" and "bleaddr", slot 1 under "bles" and "blesaddr".
            assertEquals("SC" + slot, prefs().getString(keys[slot], null));
            assertEquals("00:00:00:00:00:04", prefs().getString(keys[slot] + "addr", null));
            next(search, MainActivity.class);
        }
    }

    @Test
    public void searchStartsNoScanWithoutScanPermission() throws Exception {
        // With BLUETOOTH_SCAN denied, the 200 ms sleep gives a background scan time to start, and
        // the count of zero shows none was started.
        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        Robolectric.buildActivity(BluetoothSearchView.class).setup();
        Thread.sleep(200);
        assertEquals(0, shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void languageChoiceRestartsInJapanese() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.fab).performClick();
        // Item 2 of the fab menu opens the language list, and item 3 there is Japanese, matching
        // LANGS[3].
        pick(2);
        pick(3);
        assertEquals(3, prefs().getInt("lang", 0));
        // The restart through SplashScreen is expected only after this delay.
        BleHost.idleFor(500);
        next(home, SplashScreen.class);
        MainActivity ja = Robolectric.setupActivity(MainActivity.class);
        // The label is child 1 of the freqBtn layout.
        TextView label = (TextView) ((ViewGroup) ja.findViewById(R.id.freqBtn)).getChildAt(1);
        Configuration config = new Configuration(host.app.getResources().getConfiguration());
        config.setLocale(Locale.JAPANESE);
        String expected = host.app.createConfigurationContext(config).getString(R.string.freqmode);
        // This check makes sure the Japanese resource really differs from the English text;
        // otherwise the next assertion could pass without any locale change.
        assertNotEquals("Frequency mode", expected);
        assertEquals(expected, label.getText().toString());
        assertEquals(column("SELECT name_ja FROM basicname", 0), gridNames(ja));
    }

    /** Every language reads its own columns in the grid, the description popup and the scan library list. */
    @Test
    public void homeReadsEachLanguagesColumns() {
        host.pair(0, "VS1", "00:00:00:00:00:01").pair(1, "SC1", "00:00:00:00:00:02");
        // Languages 0 to 10 cover all 11 tags in LANGS.
        for (int lang = 0; lang <= 10; lang++) {
            // commit() writes synchronously, so the value is stored before the activity reads it.
            prefs().edit().putInt("lang", lang).commit();
            MainActivity home = Robolectric.setupActivity(MainActivity.class);
            String tag = LANGS[lang];
            assertEquals(tag, column("SELECT name_" + tag + " FROM basicname", 0), gridNames(home));
            ((GridLayout) home.findViewById(R.id.gridLayout)).getChildAt(1).performClick();
            BleHost.idle();
            TextView des = shadowOf(host.app).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.descriptiontxt);
            assertEquals(tag, column("SELECT des_" + tag + " FROM basicdes WHERE des_id = 2", 0).get(0),
                    des.getText().toString());
            home.findViewById(R.id.scanView).performClick();
            // Item 1 of the scan dialog opens the list of libraries, whose names must come from
            // the current language's column.
            pick(1);
            AlertDialog libraries = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(tag, column("SELECT name_" + tag + " FROM library", 0),
                    items(libraries.getListView().getAdapter()));
        }
    }

    @Test
    public void cartOpensShopInBrowser() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.btncart).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the action and the https scheme are checked, not the full address.
        assertEquals("https", intent.getData().getScheme());
    }
}
