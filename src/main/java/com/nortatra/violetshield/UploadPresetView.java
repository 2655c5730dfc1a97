/*
 * Uploads a stored preset's frequency list to a Bluetooth LE device and reports when it is done.
 * onCreate loads the preset rows from the local database into two parallel lists, binds
 * BluetoothLeService and has it connect to the saved address. The service then reports back
 * through the BleCallback methods. Two seconds after onConnected, the saved device model string
 * picks either a paced text command sequence or a framed binary upload, and both run on the
 * executor. A finished upload posts back to the main thread to play a sound and show a dialog
 * whose OK closes the screen; a lost connection or failed write shows a toast and closes it.
 */
package com.nortatra.violetshield;

import static com.nortatra.violetshield.SysFunc.popupheading;
import static com.nortatra.violetshield.SysFunc.setLang;
import static com.nortatra.violetshield.SysFunc.soundsuccess;

import android.app.AlertDialog;
import android.content.ComponentName;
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
import com.nortatra.violetshield.SysFunc.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadPresetView extends AppCompatActivity implements BluetoothLeService.BleCallback {
    /**
     * Saved device address passed to BluetoothLeService.connect; "0" when none was stored.
     */
    private String bleaddr;
    /**
     * Trimmed device model string; a "VS2" or "BLE2" prefix selects the binary upload in
     * onConnected, and anything else, including the "None" default, selects the text one.
     */
    private String ble;
    private String presetid;
    private LoadingDialog loadingDialog;
    /**
     * Frequency strings from the preset rows; entry i pairs with freqperiod entry i, because
     * getpresetinfo adds to both for each row.
     */
    private final ArrayList<String> freq = new ArrayList<>();
    /**
     * Period for each frequency, 8 where the row has none; only the binary upload reads it, since
     * the text path always sends 8.
     */
    private final ArrayList<Integer> freqperiod = new ArrayList<>();
    /**
     * Moves results from executor threads and write callbacks onto the UI thread, and also holds
     * the delayed start that onDestroy clears.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeService mBluetoothLeService;
    /**
     * Set once bindService has been called, so onDestroy knows it must unbind.
     */
    private boolean isServiceBound = false;
    /**
     * Runs each upload as a single task, so the sleeps and writes stay off the UI thread; created
     * in onCreate and shut down in onDestroy.
     */
    private ExecutorService executor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int coreCount = Runtime.getRuntime().availableProcessors();
        executor = Executors.newFixedThreadPool(coreCount);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        bleaddr = preferences.getString("bleaddr", "0");

        String raw = preferences.getString("ble", "None");
        ble = raw.trim();
        setLang(this, preferences.getInt("lang", 0));

        Intent intent = getIntent();
        presetid = intent.getStringExtra("presetid");
        // The preset is read before any connection starts, so both lists are complete by the time
        // onConnected can fire.
        getpresetinfo();

        setContentView(R.layout.activity_uploadpreset);

        loadingDialog = new LoadingDialog(this);
        // Cancelling the loading dialog leaves the screen, and onDestroy then unbinds the service.
        loadingDialog.setOnCancelListener(dialog -> finish());
        loadingDialog.showDialog();
        connectBle();
        ImageView gifImageView = findViewById(R.id.gifImageView);
        Glide.with(this).asGif().load(R.drawable.loadingww).into(gifImageView);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    /**
     * Text protocol: a "P<n>" count, then one "I<frequency>$8;" line per frequency one second
     * apart, then "S" two seconds later, after which the completion dialog is posted. The pacing
     * comes only from these sleeps; no write result or device reply is awaited. A single frequency
     * is announced as P3 and sent three times, so ["7.83"] gives P3, I7.83$8; three times, then S.
     * An empty list sends only P0 and S.
     */
    private void sendBluetoothData() {
        executor.execute(() -> {
            try {
                String programN = (freq.size() == 1) ? "P3" : "P" + freq.size();
                mBluetoothLeService.write(programN.getBytes());
                if (freq.size() == 1) {
                    for (int i = 0; i < 3; i++) {
                        Thread.sleep(1000);
                        String data = "I" + freq.get(0) + "$8;";
                        mBluetoothLeService.write(data.getBytes());
                    }
                } else {
                    for (String s : freq) {
                        Thread.sleep(1000);
                        String data = "I" + s + "$8;";
                        mBluetoothLeService.write(data.getBytes());
                    }
                }
                Thread.sleep(2000);
                String start = "S";
                mBluetoothLeService.write(start.getBytes());
                mainThreadHandler.post(this::afuploading);

            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the pool thread; the upload stops part way and
                // no completion dialog is posted.
                Thread.currentThread().interrupt();
                Log.e("BluetoothData", "Thread interrupted while sending data", e);
            } catch (Exception e) {
                // Any other failure, such as a write throwing, is only logged, so the screen stays
                // open without a dialog.
                Log.e("BluetoothData", "Error occurred while sending Bluetooth data", e);
            }
        });
    }

    /**
     * Binary protocol: builds a 12-byte record per frequency and sends them in one frame with
     * command 0x01. Only once that write completes does it send the config block in a frame with
     * command 0x00, and completion of that second write posts the dialog. Bad input returns before
     * anything is written, so the device receives either the whole preset or nothing.
     */
    private void sendBluetoothData2() {
        executor.execute(() -> {
            // ✅ 프로그램 개수와 size 체크
            int programCount = freq.size();
            // The count has to fit the one-byte count field of the config block; an empty list or
            // more than 255 entries is logged and nothing is sent.
            if (programCount == 0 || programCount > 255) {
                Log.e("BLE_UPLOAD", "Invalid program count: " + programCount);
                return;
            }

            // ✅ 프로그램 데이터 생성 (체크하면서 생성)
            ByteBuffer programBuffer = ByteBuffer.allocate(programCount * 12)
                    .order(ByteOrder.LITTLE_ENDIAN);

            // Each record is the frequency times 100, rounded, as an 8-byte little-endian value,
            // followed by the period times 1000 as 4 bytes; "7.83" with period 8 gives 783 and
            // 8000, and three entries fill 36 bytes.
            for (int i = 0; i < programCount; i++) {
                double frequency;
                try {
                    frequency = Double.parseDouble(freq.get(i));
                } catch (NumberFormatException e) {
                    Log.e("BLE_UPLOAD", "Invalid frequency at index " + i + ": " + freq.get(i), e);
                    return;  // 데이터 오류라 여기서 전송 종료
                }
                long scaledFreq = Math.round(frequency * 100.0);
                // Negative frequencies are refused, so each record holds only values from zero up.
                if (scaledFreq < 0) {
                    Log.e("BLE_UPLOAD", "Invalid scaled frequency at index " + i + ": " + scaledFreq);
                    return;
                }
                programBuffer.putLong(scaledFreq);

                // The multiply is done in long, so it cannot overflow. The range check keeps the
                // result within 32 unsigned bits, and the cast then writes those low 32 bits, so a
                // period above Integer.MAX_VALUE still goes out as its unsigned bit pattern.
                long period = freqperiod.get(i) * 1000L;
                if (period < 0 || period > 0xFFFFFFFFL) {
                    Log.e("BLE_UPLOAD", "Invalid period value: " + period);
                    return;
                }
                programBuffer.putInt((int) period);
            }

            // The buffer was sized to exactly count times 12, so its backing array is the whole
            // payload with no spare bytes.
            byte[] programData = programBuffer.array();

            // cmd 없이 구성: [storeId(1)=1][programCount(1)][runN(8)=0]
            ByteBuffer cfgBuffer = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
            cfgBuffer.put((byte) 0x01);                   // storeId = 1
            cfgBuffer.put((byte) programCount);           // program count
            cfgBuffer.putLong(0L);                        // runN = 0

            byte[] cfgData = cfgBuffer.array();           // 10 bytes
            // The nested callbacks keep the order: the config frame is sent only after the program
            // frame has been written.
            try {
                // 1) 프로그램 업로드
                sendByte((byte) 0x01, programData, new BluetoothLeService.WriteCallback() {
                    @Override
                    public void onWriteComplete() {
                        Log.d("BLE_UPLOAD", "Preset payload written. Now sending config command.");

                        try {
                            // 2) storeId + runN 설정 전송
                            sendByte((byte) 0x00, cfgData, new BluetoothLeService.WriteCallback() {
                                @Override
                                public void onWriteComplete() {
                                    Log.d("BLE_UPLOAD", "Config command written.");
                                    // 3) 모든 과정 끝
                                    mainThreadHandler.post(() -> afuploading());
                                }

                                @Override
                                public void onWriteFailed(int errorCode) {
                                    // On failure the completion dialog does not appear; the screen
                                    // closes as on a lost connection.
                                    Log.e("BLE_UPLOAD", "Config command failed. status=" + errorCode);
                                    mainThreadHandler.post(UploadPresetView.this::onDisconnected);
                                }
                            });
                        } catch (Exception e) {
                            // An exception while framing the config is only logged; the screen
                            // then stays open without a dialog.
                            Log.e("BLE_UPLOAD", "send config error", e);
                        }
                    }

                    @Override
                    public void onWriteFailed(int errorCode) {
                        Log.e("BLE_UPLOAD", "Preset payload failed. status=" + errorCode);
                        // A failed program write never sends the config frame; the screen closes
                        // as on a lost connection.
                        mainThreadHandler.post(UploadPresetView.this::onDisconnected);
                    }
                });

            } catch (Exception e) {
                Log.e("BLE_UPLOAD", "send preset error", e);
            }
        });
    }


    /**
     * Wraps a payload as AA 55, the command byte, a big-endian 16-bit length, the payload, and a
     * checksum that XORs the command, both length bytes and every payload byte. The 10-byte config
     * block gives length bytes 00 0A and a 16-byte frame. The 255-record limit keeps the payload
     * at 3060 bytes at most, which fits the 16-bit length. The frame is logged in hex and handed
     * to writeChunked, which reports back through callback.
     */
    private void sendByte(byte cmd, byte[] data, BluetoothLeService.WriteCallback callback) throws IOException {
        int len = data.length;
        byte lenHigh = (byte) ((len >> 8) & 0xFF);
        byte lenLow  = (byte) (len & 0xFF);
        byte checksum = (byte) (cmd ^ lenHigh ^ lenLow);
        for (byte b : data) {
            checksum ^= b;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(0xAA);
        outputStream.write(0x55);
        outputStream.write(cmd);
        outputStream.write(lenHigh);
        outputStream.write(lenLow);
        outputStream.write(data);
        outputStream.write(checksum);

        byte[] outbyte = outputStream.toByteArray();
        StringBuilder hex = new StringBuilder();
        for (byte b : outbyte) {
            hex.append(String.format("%02X ", b));
        }
        Log.d("ByteOutHex", hex.toString());

        mBluetoothLeService.writeChunked(outbyte, callback);
    }

    /**
     * Reached only through mainThreadHandler, so the sound and the dialog start on the UI thread.
     */
    private void afuploading() {
        // An upload that ends after the user left has no screen to show its dialog on.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        soundsuccess(getApplicationContext());
        alertcomplete();
    }

    /**
     * Loads each cuselement row of the current preset in cursor order, taking column 3 as the
     * frequency text and column 5 as the period. A null or empty period becomes 8. Any failure,
     * such as a period that is not an integer, is logged and leaves the lists as far as they got.
     * The try-with-resources closes the cursor, then the database, then the helper.
     */
    private void getpresetinfo() {
        String selectQuery = "SELECT * FROM cuselement WHERE cus_id = ?";
        try (DBCustom dbHelper = new DBCustom(UploadPresetView.this);
             SQLiteDatabase db = dbHelper.getWritableDatabase();
             Cursor cursor = db.rawQuery(selectQuery, new String[]{presetid})) {
            if (cursor.moveToFirst()) {
                do {
                    String element_frequency = cursor.getString(3);
                    String element_period = cursor.getString(5);
                    freq.add(element_frequency);
                    if (element_period != null && !element_period.isEmpty()) {
                        int value = Integer.parseInt(element_period);
                        freqperiod.add(value);
                    } else {
                        freqperiod.add(8);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("FrequencyList", "Error fetching frequency data", e);
        }
    }

    /**
     * Back and outside touches cannot dismiss the dialog, so OK is the only way out, and it closes
     * the screen.
     */
    private void alertcomplete() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setCustomTitle(popupheading(this, this.getResources().getString(R.string.app_name)));
        alertBuilder.setMessage(this.getResources().getString(R.string.uploaddone));
        alertBuilder.setPositiveButton(this.getResources().getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        alertBuilder.setCancelable(false);
        alertBuilder.show();
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the binder then arrives in
     * onServiceConnected.
     */
    private void connectBle() {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        isServiceBound = true;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            mBluetoothLeService = binder.getService();
            // Without a ready Bluetooth adapter the screen quits at once and makes no connect
            // attempt.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(UploadPresetView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // The callback is registered before connect so that the connect result can reach
            // onConnected.
            mBluetoothLeService.setBleCallback(UploadPresetView.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service is lost unexpectedly, not on a normal unbind.
            mBluetoothLeService = null;
        }
    };

    @Override
    public void onConnected() {
        // Waits two seconds after the connection report before sending. The loading dialog is
        // closed first so the screen's animation shows while the chosen upload runs on the
        // executor.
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
        // Also reached when a binary write fails; finish leads to onDestroy, which unbinds the
        // service.
        Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * No discovery step is needed; onConnected alone starts the upload.
     */
    @Override
    public void onServicesDiscovered() {
    }

    /**
     * Device replies are ignored: success comes from the write callbacks, or for the text path
     * from the elapsed sleeps.
     */
    @Override
    public void onDataAvailable(byte[] data) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isServiceBound) {
            unbindService(serviceConnection);
        }
        // Clears the callback so later connection events no longer reach this finished screen.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setBleCallback(null);
        }
        // The delayed start is dropped, as the pool takes no new task after shutdown. shutdown lets
        // a task already running finish its sleeps and writes; afuploading then shows nothing.
        mainThreadHandler.removeCallbacksAndMessages(null);
        executor.shutdown();
    }
}
