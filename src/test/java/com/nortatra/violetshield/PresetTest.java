/*
 * Robolectric tests for presets stored in DBCustom. They cover the preset list's row menu,
 * building a preset from library items and custom frequencies, input and save rules, editing on a
 * "VS2-A" device, and SysFunc's lookup and adapters. insertPreset writes cusprogram and cuselement
 * rows directly, and rows() reads any query back as strings joined with "|". The dialog helpers
 * idle before taking the latest dialog and again after clicking, and snackbar() searches the
 * content view for snackbar text and then waits for it to time out.
 */
package com.nortatra.violetshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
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
public class PresetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes "ble" and "bleaddr" into "setting" directly instead of going through the search
     * screen.
     */
    private void pairDevice(String name) {
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString("ble", name).putString("bleaddr", "00:00:00:00:00:01").commit();
    }

    /** A preset laid out as the app saves it; elements are {name, freq, library id, period}. */
    static long insertPreset(String name, String[]... elements) {
        try (DBCustom helper = new DBCustom(RuntimeEnvironment.getApplication()); SQLiteDatabase db = helper.getWritableDatabase()) {
            ContentValues program = new ContentValues();
            program.put("cus_name", name);
            program.put("cus_temp1", "May 01, 2025 10:00");
            // insert returns -1 if the row could not be stored, and the element rows would then
            // carry cus_id -1.
            long id = db.insert("cusprogram", null, program);
            for (String[] e : elements) {
                ContentValues element = new ContentValues();
                element.put("cus_id", id);
                element.put("ele_name", e[0]);
                element.put("ele_freq", e[1]);
                element.put("ele_temp1", e[2]);
                element.put("ele_temp2", e[3]);
                db.insert("cuselement", null, element);
            }
            return id;
        }
    }

    /** Rows of a query on DBCustom, each row's columns joined with "|". */
    private List<String> rows(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        try (DBCustom helper = new DBCustom(app); SQLiteDatabase db = helper.getReadableDatabase();
             Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // A NULL column comes back from getString as null and is appended as the text
                    // "null"; a typical row reads "396|1|8".
                    row.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static AlertDialog latest() {
        BleHost.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void pick(int i) {
        shadowOf(latest()).clickOnItem(i);
        BleHost.idle();
    }

    /** Types text into the latest dialog's input and confirms. */
    private static void enter(String text) {
        AlertDialog dialog = latest();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BleHost.idle();
    }

    private static void tapRow(Activity activity, int position) {
        ((ListView) activity.findViewById(R.id.listview)).performItemClick(null, position, 0);
        BleHost.idle();
    }

    /** The text of the newest snackbar; the wait lets it time out so the next one shows alone. */
    private static String snackbar(Activity activity) {
        BleHost.idle();
        List<TextView> found = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), found);
        // Takes the last snackbar text in depth-first order, or null when none is present.
        String text = found.isEmpty() ? null : found.get(found.size() - 1).getText().toString();
        BleHost.idleFor(5000);
        return text;
    }

    private static void collect(View view, List<TextView> found) {
        // Matching is by the Material snackbar text id, and a matching view is not searched
        // further.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void presetListOptions() {
        // With an empty database the list holds a single placeholder row.
        ListAdapter empty = ((ListView) Robolectric.setupActivity(PresetView.class).findViewById(R.id.listview)).getAdapter();
        assertEquals(1, empty.getCount());
        assertEquals("No Program Available!", empty.getItem(0));
        String id = String.valueOf(insertPreset("Morning", new String[]{"Transformation 528 Hz", "528", "3", "8"}));
        PresetView view = Robolectric.setupActivity(PresetView.class);
        tapRow(view, 0);
        pick(0);
        // Without a paired device, option 0 leads to the Bluetooth search with devscn 0.
        assertEquals(0, next(view, BluetoothSearchView.class).getIntExtra("devscn", -1));
        pairDevice("VS1");
        view = Robolectric.setupActivity(PresetView.class);
        tapRow(view, 0);
        pick(0);
        // Once a device is paired, the same option opens the upload screen with the preset id as a
        // string.
        assertEquals(id, next(view, UploadPresetView.class).getStringExtra("presetid"));
        tapRow(view, 0);
        pick(1);
        // A name of only spaces is stored as the default createpre name, not as blanks.
        enter("  ");
        assertEquals(Arrays.asList(view.getString(R.string.createpre)), rows("SELECT cus_name FROM cusprogram"));
        tapRow(view, 0);
        pick(1);
        enter("Evening");
        assertEquals(Arrays.asList("Evening"), rows("SELECT cus_name FROM cusprogram"));
        tapRow(view, 0);
        pick(2);
        // The edit option passes both the id and the current, already renamed, name.
        Intent edit = next(view, PresetCreateView.class);
        assertEquals(id, edit.getStringExtra("presetid"));
        assertEquals("Evening", edit.getStringExtra("presetname"));
        view = Robolectric.setupActivity(PresetView.class);
        tapRow(view, 0);
        pick(3);
        // The delete option asks for confirmation, and its positive button removes the program
        // together with its elements.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BleHost.idle();
        assertEquals(0, rows("SELECT * FROM cusprogram").size() + rows("SELECT * FROM cuselement").size());
        AlertDialog shown = latest();
        // With every preset gone only the placeholder is left, and tapping it must leave the
        // latest dialog unchanged.
        tapRow(view, 0); // the placeholder row opens no menu
        assertEquals(shown, latest());
    }

    @Test
    public void createPresetFromLibraryAndCustomFrequency() {
        // The library's first item has no name, so the picker leaves it out.
        try (DBLibrary helper = new DBLibrary(app); SQLiteDatabase db = helper.getWritableDatabase()) {
            db.execSQL("INSERT INTO item VALUES (0, 1, 0, '111')");
        }
        PresetView presets = Robolectric.setupActivity(PresetView.class);
        presets.findViewById(R.id.addnewbtn).performClick();
        PresetCreateView create = Robolectric.buildActivity(PresetCreateView.class,
                next(presets, PresetCreateView.class)).setup().get();
        create.findViewById(R.id.addnewbtn).performClick();
        pick(0);
        pick(0);
        pick(2);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BleHost.idle();
        create.findViewById(R.id.addfreq).performClick();
        // The custom frequency is stored with two decimals, "7.50", with ele_temp1 0; every
        // element gets period 8.
        enter("7.5");
        create.findViewById(R.id.savebtn).performClick();
        enter("Mine");
        assertEquals(Arrays.asList("Mine"), rows("SELECT cus_name FROM cusprogram"));
        assertEquals(Arrays.asList("396|1|8", "528|3|8", "7.50|0|8"),
                rows("SELECT ele_freq, ele_temp1, ele_temp2 FROM cuselement ORDER BY id"));
        next(create, PresetView.class);
    }

    @Test
    public void customFrequencyAndSaveRules() {
        PresetCreateView create = Robolectric.setupActivity(PresetCreateView.class);
        create.findViewById(R.id.savebtn).performClick();
        // Saving with no elements shows the presetempty message and stores nothing.
        assertEquals(create.getString(R.string.presetempty), snackbar(create));
        // Each pair holds an input and the name of the string resource whose message it must
        // produce; this screen's upper bound (12000001 is refused) is lower than the frequency
        // screen's.
        String[][] refused = {{"", "inputinrange"}, {"12a", "invalidinput"}, {"1.2.3", "invalidinput"},
                {"0.5", "inputinrange"}, {"12000001", "inputinrange"}};
        for (String[] input : refused) {
            create.findViewById(R.id.addfreq).performClick();
            enter(input[0]);
            // getIdentifier turns the resource name into its id, and the input doubles as the
            // assertion message.
            assertEquals(input[0], create.getString(create.getResources().getIdentifier(input[1], "string",
                    create.getPackageName())), snackbar(create));
        }
        // Both are accepted: "0.999" rounds to "1.00" and "1,5" with a comma is read as "1.50".
        for (String input : new String[]{"0.999", "1,5"}) {
            create.findViewById(R.id.addfreq).performClick();
            enter(input);
        }
        tapRow(create, 0);
        ListAdapter options = latest().getListView().getAdapter();
        // A custom-frequency row's menu has two options, the first being the description.
        assertEquals(2, options.getCount());
        assertEquals(create.getString(R.string.des), options.getItem(0).toString());
        // Dismissing the menu keeps it from being taken as the latest dialog by the save step.
        latest().dismiss();
        create.findViewById(R.id.savebtn).performClick();
        enter(" ");
        // A blank name falls back to the createpre name.
        assertEquals(Arrays.asList(create.getString(R.string.createpre)), rows("SELECT cus_name FROM cusprogram"));
        assertEquals(Arrays.asList("1.00", "1.50"), rows("SELECT ele_freq FROM cuselement ORDER BY id"));
    }

    @Test
    public void editOnVs2SetsTimeRemovesAndBackSaves() {
        pairDevice("VS2-A");
        long old = insertPreset("Night", new String[]{"Liberation 396 Hz", "396", "1", "8"},
                new String[]{"12.00 Hz", "12.00", "0", "8"});
        Intent intent = new Intent(app, PresetCreateView.class)
                .putExtra("presetid", String.valueOf(old)).putExtra("presetname", "Night");
        PresetCreateView create = Robolectric.buildActivity(PresetCreateView.class, intent).setup().get();
        tapRow(create, 0);
        // On a "VS2-A" device the row menu starts with the set-time option.
        assertEquals(create.getString(R.string.settime), latest().getListView().getAdapter().getItem(0).toString());
        pick(0);
        // The entered 20 replaces the element's period of 8.
        enter("20");
        tapRow(create, 1);
        // Option 2 on row 1 removes the custom 12.00 element, so only 396 is left.
        pick(2);
        // Going back saves the edit: the program is stored again under a new cus_id with the same
        // name, and the old id no longer exists.
        create.getOnBackPressedDispatcher().onBackPressed();
        BleHost.idle();
        assertEquals(Arrays.asList("Night"), rows("SELECT cus_name FROM cusprogram"));
        assertEquals(0, rows("SELECT * FROM cusprogram WHERE cus_id = ?", String.valueOf(old)).size());
        assertEquals(Arrays.asList("396|1|20"), rows("SELECT ele_freq, ele_temp1, ele_temp2 FROM cuselement"));
        next(create, PresetView.class);
    }

    @Test
    public void sysFuncRules() {
        // An item id missing from the library gives null.
        assertNull(SysFunc.getfreqname(app, 0, "999"));
        List<String> names = new ArrayList<>();
        try (DBLibrary helper = new DBLibrary(app); SQLiteDatabase db = helper.getReadableDatabase();
             Cursor c = db.rawQuery("SELECT name_en, name_ja, name_th FROM itemname WHERE name_id = 3", null)) {
            c.moveToFirst();
            names.addAll(Arrays.asList(c.getString(0), c.getString(1), c.getString(2)));
        }
        // Language indexes 0, 3 and 10 read the name_en, name_ja and name_th columns.
        assertEquals(names, Arrays.asList(SysFunc.getfreqname(app, 0, "3"), SysFunc.getfreqname(app, 3, "3"),
                SysFunc.getfreqname(app, 10, "3")));

        ArrayList<String> rowNames = new ArrayList<>(Arrays.asList("a", "b", "c"));
        ArrayList<Integer> periods = new ArrayList<>(Arrays.asList(5, 9));
        // The first two names show periods and the last two hide them; there are only two periods
        // for three rows, so row 2 hides its number for every device.
        String[] devices = {"VS2-A", "BLE2", "VS1", "None"};
        for (int d = 0; d < devices.length; d++) {
            String ble = devices[d];
            SysFunc.CustomAdapterIconPreset adapter = new SysFunc.CustomAdapterIconPreset(app, rowNames, periods, ble);
            TextView first = adapter.getView(0, null, null).findViewById(R.id.num);
            TextView last = adapter.getView(2, null, null).findViewById(R.id.num);
            boolean shown = d < 2;
            assertEquals(ble, shown ? View.VISIBLE : View.GONE, first.getVisibility());
            assertEquals(ble, shown ? "5" : "", first.getText().toString());
            assertEquals(ble, View.GONE, last.getVisibility());
        }

        SysFunc.CustomAdapterIcon icons = new SysFunc.CustomAdapterIcon(app, rowNames, null);
        int marked = app.getColor(R.color.onpresslist);
        // The selected row gets the onpresslist color and every other row is transparent, so
        // moving the selection to row 2 clears row 0.
        icons.setSelectedPosition(0);
        assertEquals(marked, ((ColorDrawable) icons.getView(0, null, null).getBackground()).getColor());
        icons.setSelectedPosition(2);
        assertEquals(marked, ((ColorDrawable) icons.getView(2, null, null).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) icons.getView(0, null, null).getBackground()).getColor());
    }
}
