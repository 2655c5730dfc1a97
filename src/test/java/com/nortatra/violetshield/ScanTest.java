/*
 * Robolectric tests of scanning: a library scan started from the home screen, a smart scan and a
 * checked-library scan started from the preset screen, and the result screen's total, upload and
 * save. scan() builds ScanView from the started intent and then has the host accept the address.
 * greenThenRed() sends "G" and then "R" notifications with real sleeps in between, and
 * assertResult() checks the result intent's extras against item ids read from DBLibrary.
 */
package com.nortatra.violetshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The address used both for pairing and for accept().
     */
    private static final String ADDR = "00:11:22:33:44:66";
    private BleHost host;

    private static void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        BleHost.idle();
    }

    private ScanView scan(Intent intent) {
        assertEquals(ScanView.class.getName(), intent.getComponent().getClassName());
        ScanView view = Robolectric.buildActivity(ScanView.class, intent).setup().get();
        // The host accepts after ScanView is set up, so the connection belongs to this screen.
        host.accept(ADDR);
        return view;
    }

    /** The scanner runs a scan: "G", a little real time for the worker, then "R". */
    private void greenThenRed() throws InterruptedException {
        host.notify("G");
        Thread.sleep(300);
        host.notify("R");
        // Real sleeps give the worker time between and after the notifications, and idle() then
        // handles what it posted to the main thread.
        Thread.sleep(500);
        BleHost.idle();
    }

    private static List<String> ids(String sql) {
        List<String> ids = new ArrayList<>();
        try (DBLibrary db = new DBLibrary(RuntimeEnvironment.getApplication());
             SQLiteDatabase d = db.getReadableDatabase(); Cursor c = d.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        return ids;
    }

    /** ScanResultView's extras hold a non-empty subset of items, percents >= 70 falling, a total. */
    private static void assertResult(Intent result, List<String> items) {
        assertEquals(ScanResultView.class.getName(), result.getComponent().getClassName());
        ArrayList<String> ele = result.getStringArrayListExtra("resultele");
        long[] percents = result.getLongArrayExtra("indexkey");
        // The result holds between 1 and 15 item ids, all taken from the allowed set.
        assertTrue(!ele.isEmpty() && ele.size() <= 15 && items.containsAll(ele));
        assertEquals(ele.size(), percents.length);
        for (int i = 0; i < percents.length; i++) {
            // Percents stay between 70 and 100 and never rise from one entry to the next; for
            // example {100, 70} passes.
            assertTrue(percents[i] >= 70 && percents[i] <= 100 && (i == 0 || percents[i] <= percents[i - 1]));
        }
        assertTrue(result.getLongExtra("totalsc", 0) > 0);
    }

    @Test
    public void libraryScanFindsElementsOfThatLibrary() throws Exception {
        host = new BleHost().pair(1, "SCN", ADDR);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.scanView).performClick();
        pick(1);
        // Item 1 of the scan dialog picks a library scan, and item 0 of the library list picks
        // library 1, giving func 1 and listscan ["1"].
        pick(0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("func", 0));
        assertEquals(Arrays.asList("1"), intent.getStringArrayListExtra("listscan"));
        ScanView view = scan(intent);
        greenThenRed();
        assertResult(shadowOf(view).getNextStartedActivity(), ids("SELECT id FROM item WHERE lib_id = 1"));
    }

    @Test
    public void smartScanRunsLibraryThenElementStep() throws Exception {
        host = new BleHost().pair(1, "SCN", ADDR);
        PresetView presets = Robolectric.setupActivity(PresetView.class);
        presets.findViewById(R.id.scanbtn).performClick();
        shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_upload_popup).performClick();
        pick(0);
        Intent intent = shadowOf(presets).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("func", -1));
        ScanView view = scan(intent);
        // "B" or "R" with no scan running processes nothing.
        host.notify("B");
        host.notify("R");
        assertNull(shadowOf(view).getNextStartedActivity());
        assertFalse(view.isFinishing());

        greenThenRed();
        // The first G/R pair ends the library step without a result screen; only the second pair
        // produces one.
        assertNull(shadowOf(view).getNextStartedActivity());
        greenThenRed();
        // The smart scan's items may come from any library.
        assertResult(shadowOf(view).getNextStartedActivity(), ids("SELECT id FROM item"));
    }

    @Test
    public void presetLibraryScanPassesCheckedLibraries() {
        host = new BleHost().pair(1, "SCN", ADDR);
        PresetView presets = Robolectric.setupActivity(PresetView.class);
        presets.findViewById(R.id.scanbtn).performClick();
        shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_upload_popup).performClick();
        pick(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        FrameLayout parent = new FrameLayout(presets);
        // Toggling the checkbox views from the adapter changes which libraries are passed; rows 0
        // and 2 are checked and row 0 is unchecked again, leaving only library "3".
        for (int i : new int[]{0, 2}) {
            ((CheckBox) list.getAdapter().getView(i, null, parent).findViewById(R.id.item_checkbox)).setChecked(true);
        }
        ((CheckBox) list.getAdapter().getView(0, null, parent).findViewById(R.id.item_checkbox)).setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BleHost.idle();
        Intent intent = shadowOf(presets).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("func", 0));
        assertEquals(Arrays.asList("3"), intent.getStringArrayListExtra("listscan"));
    }

    @Test
    public void resultsShowPeriodsTotalSaveAndUpload() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanResultView.class)
                .putStringArrayListExtra("resultele", new ArrayList<>(Arrays.asList("3", "1")))
                .putExtra("indexkey", new long[]{100, 70})
                .putExtra("totalsc", 12345L);
        ScanResultView view = Robolectric.buildActivity(ScanResultView.class, intent).setup().get();
        // The total of 12345 is displayed with a thousands separator.
        assertEquals("12,345", ((TextView) view.findViewById(R.id.timscn)).getText().toString());

        view.findViewById(R.id.uploadbtn).performClick();
        Intent upload = shadowOf(view).getNextStartedActivity();
        assertEquals(UploadScanResultView.class.getName(), upload.getComponent().getClassName());
        // Item ids "3" and "1" map to frequencies 528 and 396, with periods 6 and 8 in the same
        // order.
        assertEquals(Arrays.asList("528", "396"), upload.getStringArrayListExtra("freqout"));
        assertEquals(Arrays.asList(6, 8), upload.getIntegerArrayListExtra("freqperiod"));

        view.findViewById(R.id.savebtn).performClick();
        // Confirming without typing a name saves under the default createpre name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BleHost.idle();
        try (DBCustom db = new DBCustom(view); SQLiteDatabase d = db.getReadableDatabase();
             Cursor c = d.rawQuery("SELECT cus_name, ele_freq, ele_temp1, ele_temp2 FROM cusprogram "
                     + "JOIN cuselement USING (cus_id) ORDER BY id", null)) {
            List<String> rows = new ArrayList<>();
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3));
            }
            String name = view.getString(R.string.createpre);
            // Each row stores the frequency, the item id in ele_temp1 and the period in ele_temp2,
            // in result order.
            assertEquals(Arrays.asList(name + "|528|3|6", name + "|396|1|8"), rows);
        }
        // After saving, the screen moves on to the preset list.
        assertEquals(PresetView.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }
}
