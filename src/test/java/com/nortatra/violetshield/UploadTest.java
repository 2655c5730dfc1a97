/*
 * Robolectric tests cover uploading frequency programs to a Bluetooth LE device through a BleHost
 * helper that pairs a named device, accepts its connection and records each characteristic write.
 * Presets are stored through PresetTest.insertPreset and opened in the upload screens. After the
 * two-second start delay is idled away, the recorded writes are compared as text commands for a
 * VS1 device or as hex of framed bytes for a VS2-A device. Other tests cover a refused write,
 * leaving a screen early, and BluetoothLeService.writeChunked called directly.
 */
package com.nortatra.violetshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothStatusCodes;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Fixed address used for every pairing and accept call in these tests.
     */
    private static final String ADDR = "00:11:22:33:44:55";
    /**
     * Set by each test or helper that pairs a device, then read for its recorded writes and GATT
     * object.
     */
    private BleHost host;

    /** A preset in DBCustom with {frequency, period} elements; returns its id. */
    private static String preset(String[]... elements) {
        String[][] rows = new String[elements.length][];
        for (int i = 0; i < elements.length; i++) {
            // Each row puts the frequency in slot 1 and the period in slot 3, leaving slots 0 and
            // 2 null; for example {"7.83", null} becomes {null, "7.83", null, null}.
            rows[i] = new String[]{null, elements[i][0], null, elements[i][1]};
        }
        return String.valueOf(PresetTest.insertPreset("test", rows));
    }

    /** UploadPresetView for the preset; the device accepts and the 2 s start delay passes. */
    private UploadPresetView upload(String device, String presetId) {
        host = new BleHost().pair(0, device, ADDR);
        Intent intent = new Intent(host.app, UploadPresetView.class).putExtra("presetid", presetId);
        UploadPresetView view = Robolectric.buildActivity(UploadPresetView.class, intent).setup().get();
        host.accept(ADDR);
        return view;
    }

    private static AlertDialog doneDialog(Activity activity) throws InterruptedException {
        // The short real sleep lets work running off the main thread post its result before the
        // main looper is idled.
        Thread.sleep(200);
        BleHost.idle();
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Returns null both when no dialog was shown and when the latest dialog has another
        // message, so callers can assert either presence or absence of the done message.
        if (done == null || !activity.getString(R.string.uploaddone).equals(shadowOf(done).getMessage().toString())) {
            return null;
        }
        return done;
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // Two uppercase hex digits per byte; a negative byte such as -1 prints as FF because
            // %X formats a Byte as its unsigned value.
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }

    @Test
    public void basicProgramUploadsItsFrequencies() throws Exception {
        host = new BleHost().pair(0, "VS1", ADDR);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        GridLayout grid = home.findViewById(R.id.gridLayout);
        // Tapping the first grid entry opens a popup whose description and upload button are used
        // below.
        grid.getChildAt(0).performClick();
        TextView des = shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.descriptiontxt);
        List<String> expected = new ArrayList<>();
        try (DBLibrary db = new DBLibrary(host.app); SQLiteDatabase d = db.getReadableDatabase();
             Cursor c = d.rawQuery("SELECT des_en FROM basicdes WHERE des_id = 1", null);
             Cursor f = d.rawQuery("SELECT frequency FROM basicprogram WHERE lib_id = 1", null)) {
            c.moveToFirst();
            assertEquals(c.getString(0), des.getText().toString());
            while (f.moveToNext()) {
                expected.add("I" + f.getString(0) + "$8;");
            }
        }
        expected.add(0, "P" + expected.size());
        expected.add("S");

        shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_upload_popup).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(UploadBasicPresetView.class.getName(), intent.getComponent().getClassName());
        UploadBasicPresetView upload = Robolectric.buildActivity(UploadBasicPresetView.class, intent).setup().get();
        host.accept(ADDR);
        // Idling 2100 ms passes the two-second start delay with a small margin.
        BleHost.idleFor(2100);
        assertEquals(expected, host.awaitWrites(expected.size(), 10000));
        assertNotNull(doneDialog(upload));
    }

    @Test
    public void singleFrequencyPresetIsSentThreeTimes() throws Exception {
        UploadPresetView view = upload("VS1", preset(new String[]{"7.83", null}));
        BleHost.idleFor(2100);
        assertEquals(Arrays.asList("P3", "I7.83$8;", "I7.83$8;", "I7.83$8;", "S"), host.awaitWrites(5, 10000));
        assertNotNull(doneDialog(view));
    }

    @Test
    public void framedUploadSendsProgramsThenConfig() throws Exception {
        // 528 Hz for 5 s, 7.83 Hz with no period (8 s): 52800 = 0xCE40, 5000 = 0x1388, 783 = 0x30F, 8000 = 0x1F40
        UploadPresetView view = upload("VS2-A", preset(new String[]{"528", "5"}, new String[]{"7.83", null}));
        BleHost.idleFor(2100);
        // The 30-byte program frame goes out as 20 + 10 bytes and the 16-byte config frame as one
        // write, hence three writes; the sleep lets any further write land before the bytes are
        // compared.
        host.awaitWrites(3, 3000);
        Thread.sleep(100);
        // The first frame is AA55, type 01 and a two-byte length of 0x0018 = 24, which is two
        // programs of an 8-byte little-endian frequency in hundredths of a hertz plus a 4-byte
        // little-endian period in ms, then one trailing byte. The second frame is type 00 with a
        // length of 0x000A = 10.
        assertEquals("AA5501" + "0018" + "40CE000000000000" + "88130000" + "0F03000000000000" + "401F0000" + "5F"
                + "AA5500" + "000A" + "0102" + "0000000000000000" + "09", hex(host.allBytes()));
        assertNotNull(doneDialog(view));
    }

    @Test
    public void refusedWriteShowsNoDoneDialog() throws Exception {
        UploadPresetView view = upload("VS2-A", preset(new String[]{"528", "5"}));
        // From here on every characteristic write reports failure, so the first chunk is attempted
        // but never recorded.
        shadowOf(host.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        BleHost.idleFor(2100);
        Thread.sleep(500);
        // The characteristic still holds the value set on it for the refused write, which shows
        // the attempt even though host.writes stays empty.
        byte[] tried = host.gatt.getService(BluetoothLeService.UART_SERVICE_UUID)
                .getCharacteristic(BluetoothLeService.RX_CHAR_UUID).getValue();
        assertEquals("AA5501", hex(tried).substring(0, 6)); // the program frame was tried
        assertEquals(0, host.writes.size());
        assertNull(doneDialog(view));
    }

    /** Leaving in the two seconds before sending, or while a text upload runs, crashes nothing and shows no done dialog. */
    @Test
    public void leavingBeforeOrDuringUploadEndsQuietly() throws Exception {
        host = new BleHost().pair(0, "VS1", ADDR);
        Intent presetIntent = new Intent(host.app, UploadPresetView.class)
                .putExtra("presetid", preset(new String[]{"528", null}, new String[]{"396", null}));
        Intent resultIntent = new Intent(host.app, UploadScanResultView.class)
                .putStringArrayListExtra("freqout", new ArrayList<>(Arrays.asList("528", "396")))
                .putIntegerArrayListExtra("freqperiod", new ArrayList<>(Arrays.asList(8, 8)));
        // First pass: each screen is torn down right after its connection is accepted, before the
        // 2100 ms delay is idled, so none may send anything.
        for (ActivityController<? extends Activity> screen : Arrays.asList(
                Robolectric.buildActivity(UploadPresetView.class, presetIntent),
                Robolectric.buildActivity(UploadScanResultView.class, resultIntent),
                Robolectric.buildActivity(UploadBasicPresetView.class),
                Robolectric.buildActivity(UploadAudioView.class))) {
            screen.setup();
            host.accept(ADDR);
            screen.pause().stop().destroy();
            BleHost.idleFor(2100);
        }
        assertEquals(0, host.writes.size());

        // Second pass lets both text uploads start and then destroys their screens mid-upload.
        for (ActivityController<? extends Activity> screen : Arrays.asList(
                Robolectric.buildActivity(UploadPresetView.class, presetIntent),
                Robolectric.buildActivity(UploadScanResultView.class, resultIntent))) {
            screen.setup();
            host.accept(ADDR);
            BleHost.idleFor(2100);
            screen.pause().stop().destroy();
        }
        Thread.sleep(4500); // both uploads end and post their results
        BleHost.idle();
        String done = host.app.getString(R.string.uploaddone);
        // No dialog shown during either pass may carry the done message.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertNotEquals(done, String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
    }

    /** The app's service, bound as the screens bind it, connected to the host's device. */
    private BluetoothLeService service() {
        host = new BleHost();
        // The one-element array lets the anonymous connection callback hand the service out to
        // this method.
        BluetoothLeService[] service = new BluetoothLeService[1];
        host.app.bindService(new Intent(host.app, BluetoothLeService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((BluetoothLeService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected; until then service[0] is still null.
        BleHost.idle();
        service[0].connect(ADDR);
        host.accept(ADDR);
        return service[0];
    }

    @Test
    public void writeChunkedSplitsInTwentyBytesAndStopsAtFailure() {
        BluetoothLeService service = service();
        // 45 bytes with values 0 to 44 let the chunks be compared in order, and 45 = 20 + 20 + 5.
        byte[] frame = new byte[45];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) i;
        }
        List<String> events = new ArrayList<>();
        BluetoothLeService.WriteCallback cb = new BluetoothLeService.WriteCallback() {
            @Override
            public void onWriteComplete() {
                // Records how many writes had landed when completion was reported.
                events.add("complete after " + host.writes.size());
            }

            @Override
            public void onWriteFailed(int status) {
                events.add("failed " + status);
            }
        };
        // No idling happens before the assertions, so the writes and the callback are expected by
        // the time writeChunked returns.
        service.writeChunked(frame, cb);
        assertEquals(Arrays.asList(20, 20, 5), Arrays.asList(host.writes.get(0).length, host.writes.get(1).length,
                host.writes.get(2).length));
        assertEquals(hex(frame), hex(host.allBytes()));

        shadowOf(host.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        service.writeChunked(frame, cb);
        // The failing second call stops at its first chunk: the write count stays 3, and only
        // onWriteFailed is reported, with the refused status.
        assertEquals(Arrays.asList("complete after 3", "failed " + BluetoothStatusCodes.ERROR_UNKNOWN), events);
        assertEquals(3, host.writes.size());
    }
}
