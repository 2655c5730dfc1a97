/*
 * Robolectric tests that drive the frequency screen, opened from the home screen with a paired
 * device, and check what reaches the device. open() pairs the device, clicks freqBtn on
 * MainActivity, builds FrequencyView from the intent that click started, and only then has the
 * host accept the address. tap() and custom() wrap list clicks and the custom-frequency dialog,
 * and call BleHost's idle helpers after them. library() reads expected texts from DBLibrary, so
 * the assertions follow the bundled data rather than fixed strings. The host field is replaced by
 * every open() call, and the tests read writes from it afterwards.
 */
package com.nortatra.violetshield;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FrequencyTest {
    /**
     * One address serves both pair() and accept(), so the connection that gets accepted belongs to
     * the paired device.
     */
    private static final String ADDR = "00:11:22:33:44:55";
    private BleHost host;

    /** Home's freqBtn with a paired device, then the device accepts. */
    private FrequencyView open(String device) {
        // Pairing is set up before MainActivity is created, so the home screen starts with the
        // device already paired.
        host = new BleHost().pair(0, device, ADDR);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.freqBtn).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(FrequencyView.class.getName(), intent.getComponent().getClassName());
        // The intent started by the home screen is replayed into a real FrequencyView, so any
        // extras it carries reach the screen under test.
        FrequencyView view = Robolectric.buildActivity(FrequencyView.class, intent).setup().get();
        // The host accepts only after the screen has been set up, so the connection attempt comes
        // from this FrequencyView.
        host.accept(ADDR);
        return view;
    }

    private static void tap(ListView list, int position) {
        // The view argument is null, and the position is also passed as the row id.
        list.performItemClick(null, position, position);
        BleHost.idle();
    }

    /**
     * Returns column 0 of the first row only; on an empty result getString would throw, because
     * the cursor has no current row.
     */
    private static String library(String sql) {
        try (DBLibrary db = new DBLibrary(RuntimeEnvironment.getApplication());
             SQLiteDatabase d = db.getReadableDatabase();
             Cursor c = d.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Opens the custom frequency dialog, types text, confirms; returns the snackbar text or null. */
    private static String custom(FrequencyView view, String text) {
        view.findViewById(R.id.toppanel).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The short wait lets a snackbar appear before it is read, and the 5000 ms wait afterwards
        // lets it time out, so the next call does not read a stale one.
        BleHost.idleFor(100);
        TextView bar = view.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null here means no snackbar was shown, which the tests treat as the input being
        // accepted.
        String shown = bar == null ? null : bar.getText().toString();
        BleHost.idleFor(5000);
        return shown;
    }

    @Test
    public void libraryFrequencyAndCustomFrequencyReachDevice() throws Exception {
        // A phone whose numbers use a decimal comma, and a first item with no name: it is left out.
        Locale.setDefault(Locale.GERMANY);
        try (DBLibrary db = new DBLibrary(RuntimeEnvironment.getApplication());
             SQLiteDatabase d = db.getWritableDatabase()) {
            d.execSQL("INSERT INTO item VALUES (0, 1, 0, '111')");
        }
        FrequencyView view = open("VS1");
        ListView list = view.findViewById(R.id.listview);
        // The count is compared as a string because library() returns column values through
        // getString.
        assertEquals(library("SELECT count(*) FROM library"), String.valueOf(list.getAdapter().getCount()));
        assertEquals(library("SELECT name_en FROM library WHERE lib_id = 1"), list.getAdapter().getItem(0));

        // Tapping row 0 opens the first library's items; row 2 of that list is then the item named
        // by itemname row 3.
        tap(list, 0);
        assertEquals(library("SELECT name_en FROM itemname WHERE name_id = 3"), list.getAdapter().getItem(2));
        tap(list, 2);
        // With the German default locale the command still carries a decimal point, "F528.00"
        // rather than "F528,00".
        assertEquals("[F528.00]", host.awaitWrites(1, 0).toString());

        // The long-click listener is called directly with position 2, and the popup must show the
        // description row with the same id 3 as the tapped item's name.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        TextView des = shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.descriptiontxt);
        assertEquals(library("SELECT des_en FROM itemdes WHERE des_id = 3"), des.getText().toString());

        view.findViewById(R.id.toppanel).performClick(); // back to the library list
        assertEquals(null, custom(view, "440"));
        // The custom 440 goes out in the same text format and follows the earlier 528 write.
        assertEquals("[F528.00, F440.00]", host.awaitWrites(2, 0).toString());
    }

    @Test
    public void customFrequencyRefusesEmptyBadAndOutOfRange() {
        FrequencyView view = open("VS1");
        String range = view.getString(R.string.inputinrange);
        // An empty input gets the same range message as out-of-range values, not the invalid-input
        // message.
        assertEquals(range, custom(view, ""));
        assertEquals(view.getString(R.string.invalidinput), custom(view, "4.4.0"));
        assertEquals(range, custom(view, "0.5"));
        // 0.5 lies below the accepted range and 25000001 above it; neither is sent.
        assertEquals(range, custom(view, "25000001"));
        // None of the four refused inputs produced a write.
        assertEquals(0, host.writes.size());
    }

    @Test
    public void vs2DeviceGetsFramedFrequency() throws Exception {
        // A device named "VS2-A" receives a byte frame instead of the "F…" text command that "VS1"
        // gets.
        FrequencyView view = open("VS2-A");
        ListView list = view.findViewById(R.id.listview);
        tap(list, 0);
        tap(list, 2); // 528 Hz: 52800 = 0xCE40
        host.awaitWrites(1, 3000);
        StringBuilder hex = new StringBuilder();
        for (byte b : host.allBytes()) {
            // %02X applied to a Byte prints the unsigned value, so a negative byte such as 0xCE
            // becomes "CE" rather than a sign-extended string.
            hex.append(String.format("%02X", b));
        }
        // 528 Hz times 100 gives 52800 = 0xCE40, which appears low byte first as "40CE".
        assertEquals("AA5500000A" + "0000" + "40CE000000000000" + "84", hex.toString());
    }
}
