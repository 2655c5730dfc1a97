/*
 * Loads the frequency strings of one basic-program library from the local database, then binds the
 * Bluetooth LE service, connects to the saved device and uploads the list as a preset. The list is
 * filled in onCreate before binding, so it is complete when onConnected starts the upload after a
 * 2000 ms delay. Device names starting with VS2 or BLE2 get two framed binary packets: the preset,
 * then a config command sent only after the preset write succeeds. Other names get a timed series
 * of text commands. Success plays a sound and shows a completion dialog whose OK closes the
 * screen, and a failed framed write closes the screen as a lost connection does.
 */
package com.nortatra.violetshield;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadBasicPresetView extends AppCompatActivity implements BluetoothLeService.BleCallback {
    private ExecutorService executor;
    /**
     * Frequency strings from the third column of each matching basicprogram row, in query order.
     * Both upload paths send them in this order and use the list's size as the program count.
     */
    private final ArrayList<String> basicprofreq = new ArrayList<>();

    /**
     * Closed in the finally block of getfreqtosend.
     */
    private Cursor cursor_basic;

    private String bleaddr;
    private String ble;

    private SysFunc.LoadingDialog loadingDialog;

    private BluetoothLeService mBluetoothLeService;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private boolean isServiceBound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            mBluetoothLeService = binder.getService();

            // When Bluetooth is not ready the screen closes without connecting; onDestroy still
            // unbinds, because the bind was already requested.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(UploadBasicPresetView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // The callback is registered before connect so that the connection events from this
            // connect are delivered here.
            mBluetoothLeService.setBleCallback(UploadBasicPresetView.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int nCPU = Runtime.getRuntime().availableProcessors();
        executor = Executors.newFixedThreadPool(nCPU);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        bleaddr = sharedPreferences.getString("bleaddr", "0");
        ble = sharedPreferences.getString("ble", "None");
        ble = ble.trim();
        int lang = sharedPreferences.getInt("lang", 0);
        SysFunc.setLang(this, lang);

        Intent intent = getIntent();
        // Library id chosen by the caller; it is 1 when the extra is absent.
        int selectedLibId = intent.getIntExtra("libid", 1);

        // The query runs synchronously on the main thread, before the layout is set and before any
        // connection.
        getfreqtosend(selectedLibId);

        setContentView(R.layout.activity_uploadpreset);

        loadingDialog = new SysFunc.LoadingDialog(this);
        loadingDialog.setOnCancelListener(dialog -> finish());
        loadingDialog.showDialog();

        connectBle();

        ImageView gifImageView = findViewById(R.id.gifImageView);
        Glide.with(this)
                .asGif()
                .load(R.drawable.loadingww)
                .into(gifImageView);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    private void connectBle() {
        Intent intent = new Intent(this, BluetoothLeService.class);

        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        isServiceBound = true;
    }

    @Override
    public void onConnected() {
        // The loading dialog stays up 2000 ms more after the connection is reported, then the
        // chosen path queues its writes on the executor.
        mainThreadHandler.postDelayed(() -> {
            if (loadingDialog != null)
                loadingDialog.dismissDialog();

            if (ble.startsWith("VS2") || ble.startsWith("BLE2")) {
                sendBluetoothData2();
            } else {
                sendBluetoothData();
            }
        }, 2000);
    }

    @Override
    public void onDisconnected() {
        Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onServicesDiscovered() {
    }

    @Override
    public void onDataAvailable(byte[] data) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isServiceBound) {
            unbindService(serviceConnection);
        }
        if (mBluetoothLeService != null) {
            // Detaches this activity from the service so that it is no longer the service's
            // callback.
            mBluetoothLeService.setBleCallback(null);
        }

        // Drops the delayed start, as the pool takes no new task after shutdown.
        mainThreadHandler.removeCallbacksAndMessages(null);
        executor.shutdown();
    }

    private void sendBluetoothData() {
        executor.execute(() -> {
            try {
                // Text protocol: P plus the count, then one I<freq>$8; per frequency with a 1 s
                // pause before each, then S after 2 s. For "10" and "20" this writes P2, I10$8;,
                // I20$8; and S over about 4 s. An empty list still sends P0 and S.
                String command = "P" + basicprofreq.size();
                mBluetoothLeService.write(command.getBytes());

                for (String freq : basicprofreq) {
                    Thread.sleep(1000);
                    command = "I" + freq + "$8;";
                    mBluetoothLeService.write(command.getBytes());
                }

                Thread.sleep(2000);
                command = "S";
                mBluetoothLeService.write(command.getBytes());
                mainThreadHandler.post(this::afuploading);

            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared, so the pool
                // thread still sees it.
                Thread.currentThread().interrupt();
                Log.e("BluetoothData", "Thread interrupted while sending data", e);
            } catch (Exception e) {
                Log.e("BluetoothData", "Error occurred while sending Bluetooth data", e);
            }
        });
    }

    private void sendBluetoothData2() {
        executor.execute(() -> {

            // ===== safety check =====
            int programCount = basicprofreq.size();
            // The count travels in a single byte of the config payload, so only 1 to 255 is
            // accepted. An empty list, such as one left by a failed query, ends the upload here
            // with no write and no dialog.
            if (programCount == 0 || programCount > 255) {
                Log.e("BLE_UPLOAD", "Invalid program count: " + programCount);
                return;
            }

            // ===== build preset payload =====
            ByteBuffer presetBuf =
                    ByteBuffer.allocate(programCount * 12) // long + int
                            .order(ByteOrder.LITTLE_ENDIAN);

            // Each entry is 12 little-endian bytes: the frequency times 100 as a long, then a
            // fixed 8000 as an int. For "727.5" the long is 72750.
            for (int i = 0; i < programCount; i++) {

                double freq;
                try {
                    freq = Double.parseDouble(basicprofreq.get(i));
                } catch (NumberFormatException e) {
                    Log.e("BLE_UPLOAD", "Invalid frequency at index " + i + ": " +
                            basicprofreq.get(i), e);
                    // One unparsable entry abandons the whole upload before anything is sent.
                    return;
                }

                long scaledFreq = Math.round(freq * 100.0);

                // A negative result also abandons the upload with nothing sent.
                if (scaledFreq < 0) {
                    Log.e("BLE_UPLOAD", "Invalid scaled frequency at index " + i + ": " + scaledFreq);
                    return;
                }

                presetBuf.putLong(scaledFreq);   // 8 bytes
                presetBuf.putInt(8000);          // 4 bytes
            }

            // Every slot has been written, so the array is exactly programCount*12 bytes; 3
            // entries give 36 bytes and length bytes 0x00 0x24.
            byte[] payload = presetBuf.array();

            // ===== build config payload =====
            ByteBuffer sendCmdBuf =
                    ByteBuffer.allocate(1 + 1 + 8)
                            .order(ByteOrder.LITTLE_ENDIAN);

            // Config payload: byte 0x01, the program count, then an 8-byte zero, 10 bytes in all;
            // it goes out under command byte 0x00.
            sendCmdBuf.put((byte)0x01);
            sendCmdBuf.put((byte)programCount);
            sendCmdBuf.putLong(0L);

            byte[] sendCmd = sendCmdBuf.array();

            // The preset goes out under command byte 0x01; 255 entries give 3060 bytes, so lenH is
            // 0x0B and lenL is 0xF4.
            try {
                // ===== send preset =====
                sendByte((byte)0x01, payload,
                        new BluetoothLeService.WriteCallback() {
                            @Override
                            public void onWriteComplete() {
                                Log.d("BLE_UPLOAD", "Preset payload written. Now sending config command.");

                                // The config write starts from the preset's completion callback,
                                // so it never begins while the preset is still being written, nor
                                // after the preset fails.
                                try {
                                    // ===== send config only after preset success =====
                                    sendByte((byte)0x00, sendCmd,
                                            new BluetoothLeService.WriteCallback() {
                                                @Override
                                                public void onWriteComplete() {
                                                    Log.d("BLE_UPLOAD", "Config command written.");
                                                    // Completion is shown only after both writes
                                                    // succeed. Either failure closes the screen as a
                                                    // lost connection does.
                                                    mainThreadHandler.post(() -> afuploading());
                                                }

                                                @Override
                                                public void onWriteFailed(int status) {
                                                    Log.e("BLE_UPLOAD", "Config command failed. status=" + status);
                                                    mainThreadHandler.post(UploadBasicPresetView.this::onDisconnected);
                                                }
                                            });

                                } catch (Exception e) {
                                    // Framing or write errors for the config are only logged, so
                                    // neither the dialog nor a close follows.
                                    Log.e("BLE_UPLOAD", "send config error", e);
                                }
                            }

                            @Override
                            public void onWriteFailed(int status) {
                                Log.e("BLE_UPLOAD", "Preset payload failed. status=" + status);
                                // A preset failure skips the config write entirely.
                                mainThreadHandler.post(UploadBasicPresetView.this::onDisconnected);
                            }
                        });

            } catch (Exception e) {
                // Catches errors thrown before the preset write reports; they are only logged.
                Log.e("BLE_UPLOAD", "send preset error", e);
            }
        });
    }

    /**
     * Frames a payload as AA 55, the command byte, a big-endian 16-bit length, the payload, then
     * one XOR checksum over the command, both length bytes and every payload byte. It logs the
     * frame in hex and passes it to writeChunked, whose callback reports the outcome.
     */
    private void sendByte(byte sendCmd,
                          byte[] payload,
                          BluetoothLeService.WriteCallback callback) throws IOException {

        int length = payload.length;
        byte lenH = (byte)((length >> 8) & 0xFF);
        byte lenL = (byte)(length & 0xFF);

        // checksum
        byte checksum = (byte)(sendCmd ^ lenH ^ lenL);
        for (byte b : payload) {
            checksum ^= b;
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xAA);
        buffer.write(0x55);
        buffer.write(sendCmd);
        buffer.write(lenH);
        buffer.write(lenL);
        buffer.write(payload);
        buffer.write(checksum);

        byte[] packet = buffer.toByteArray();

        StringBuilder hexOut = new StringBuilder();
        for (byte x : packet) {
            hexOut.append(String.format("%02X ", x));
        }
        Log.d("ByteOutHex", hexOut.toString());

        mBluetoothLeService.writeChunked(packet, callback);
    }

    private void afuploading() {
        // An upload that ends after the user left has no screen to show its dialog on.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        SysFunc.soundsuccess(getApplicationContext());
        alertcomplete();
    }

    /**
     * Fills basicprofreq from the basicprogram rows whose lib_id matches libId, taking the third
     * column of each row. Try-with-resources closes the database and the finally block closes the
     * cursor. Any exception is swallowed, so the list keeps whatever rows it held by then.
     */
    private void getfreqtosend(int libId) {
        DBLibrary dbLib = new DBLibrary(this);
        try (SQLiteDatabase db = dbLib.getWritableDatabase()) {
            cursor_basic = db.rawQuery("SELECT * FROM basicprogram Where lib_id like " + libId, null);

            // moveToFirst is false when no row matches, which leaves the list empty.
            if (cursor_basic != null && cursor_basic.moveToFirst()) {
                do {
                    basicprofreq.add(cursor_basic.getString(2));
                } while (cursor_basic.moveToNext());
            }
        } catch (Exception ignored) {
        } finally{
            cursor_basic.close();
        }
    }

    /**
     * The dialog cannot be cancelled, so its OK button is the only way out, and that also closes
     * the screen.
     */
    private void alertcomplete(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.app_name)));
        String msg = getResources().getString(R.string.uploaddone);
        alert.setMessage(msg);
        alert.setPositiveButton(getResources().getString(R.string.ok), (dialog, whichButton) -> {
            dialog.dismiss();
            finish();
        });
        alert.setCancelable(false);
        alert.show();
    }
}
