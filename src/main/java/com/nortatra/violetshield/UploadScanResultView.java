/*
 * Sends a frequency list received from the previous screen to a Bluetooth LE device. onCreate
 * takes the frequencies and periods from the intent extras "freqout" and "freqperiod", binds
 * BluetoothLeService and has it connect to the saved address. The service reports back through the
 * BleCallback methods. Two seconds after onConnected, the device model string chooses between a
 * paced text sequence and a checksummed binary upload, each run as one executor task. Success
 * posts a sound and a completion dialog to the main thread; a lost connection or failed write
 * shows a toast and closes the screen.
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

public class UploadScanResultView extends AppCompatActivity implements BluetoothLeService.BleCallback {
    /**
     * Address for BluetoothLeService.connect, read from the "setting" preferences with "0" as the
     * default.
     */
    private String bleaddr;
    /**
     * Model string with surrounding spaces removed; its "VS2" or "BLE2" prefix is what routes
     * onConnected to the binary upload.
     */
    private String ble;
    /**
     * Replaced in onCreate by the list from the intent; this empty list only holds the place until
     * then.
     */
    private ArrayList<String> freq = new ArrayList<>();
    /**
     * Replaced in onCreate like freq; entry i gives the period for freq entry i, and only the
     * binary upload reads it.
     */
    private ArrayList<Integer> freqperiod = new ArrayList<>();
    private LoadingDialog loadingDialog;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeService mBluetoothLeService;
    private boolean isServiceBound = false;
    /**
     * One task per upload keeps the sleeps and writes off the UI thread; onDestroy shuts the pool
     * down.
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
        // Both lists are used as sent. The binary path reads freqperiod at every freq index, so
        // the caller must pass lists of equal length.
        freq = intent.getStringArrayListExtra("freqout");
        freqperiod = intent.getIntegerArrayListExtra("freqperiod");
        setContentView(R.layout.activity_uploadpreset);
        loadingDialog = new LoadingDialog(this);
        // Cancelling the wait closes the screen, and onDestroy unbinds the service.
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
     * Text protocol paced only by sleeps: the count, one line per frequency a second apart, a
     * two-second pause, then "S", after which the completion dialog is posted. No reply or write
     * result is checked before moving on.
     */
    private void sendBluetoothData() {
        executor.execute(() -> {
            try {
                // A lone frequency is announced as three programs and then written three times,
                // which keeps the count equal to the lines that follow; two frequencies give P2
                // and one line each.
                String programN = (freq.size() == 1) ? "P3" : "P" + freq.size();
                mBluetoothLeService.write(programN.getBytes());
                if (freq.size() == 1) {
                    for (int i = 0; i < 3; i++) {
                        Thread.sleep(1000);
                        // The period field is fixed at 8 on this path; freqperiod is never sent
                        // here.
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
                // Keeps the interrupt flag set; the sequence stops where it was and no dialog is
                // shown.
                Thread.currentThread().interrupt();
                Log.e("BluetoothData", "Thread interrupted while sending data", e);
            } catch (Exception e) {
                Log.e("BluetoothData", "Error occurred while sending Bluetooth data", e);
            }
        });
    }

    /**
     * Binary protocol: checks and packs every entry first, then sends the program frame (command
     * 0x01), then on its completion the config frame (command 0x00), and only after that posts the
     * dialog. Any bad entry ends the task before the first write.
     */
    private void sendBluetoothData2() {
        executor.execute(() -> {
            // ✅ 프로그램 개수와 size 체크
            int programCount = freq.size();
            // The config block stores the count in one byte, so only 1 to 255 entries can be sent.
            if (programCount == 0 || programCount > 255) {
                Log.e("BLE_UPLOAD", "Invalid program count: " + programCount);
                return;
            }

            // ✅ 프로그램 데이터 생성 (체크하면서 생성)
            ByteBuffer programBuffer = ByteBuffer.allocate(programCount * 12)
                    .order(ByteOrder.LITTLE_ENDIAN);

            // Packs 12 little-endian bytes per entry: the frequency times 100, rounded, in 8
            // bytes, then the period times 1000 in 4; "10.5" with period 3 gives 1050 and 3000.
            for (int i = 0; i < programCount; i++) {
                double frequency;
                try {
                    frequency = Double.parseDouble(freq.get(i));
                } catch (NumberFormatException e) {
                    Log.e("BLE_UPLOAD", "Invalid frequency at index " + i + ": " + freq.get(i), e);
                    return;  // 데이터 오류라 여기서 전송 종료
                }
                long scaledFreq = Math.round(frequency * 100.0);
                if (scaledFreq < 0) {
                    Log.e("BLE_UPLOAD", "Invalid scaled frequency at index " + i + ": " + scaledFreq);
                    return;
                }
                programBuffer.putLong(scaledFreq);

                // Computed as long so the product cannot overflow; values past 32 unsigned bits
                // are rejected, and the cast keeps the low 32 bits of what passes.
                long period = freqperiod.get(i) * 1000L;
                if (period < 0 || period > 0xFFFFFFFFL) {
                    Log.e("BLE_UPLOAD", "Invalid period value: " + period);
                    return;
                }
                programBuffer.putInt((int) period);
            }

            byte[] programData = programBuffer.array();

            // cmd 없이 구성: [storeId(1)=1][programCount(1)][runN(8)=0]
            ByteBuffer cfgBuffer = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
            cfgBuffer.put((byte) 0x01);                   // storeId = 1
            cfgBuffer.put((byte) programCount);           // program count
            cfgBuffer.putLong(0L);                        // runN = 0

            byte[] cfgData = cfgBuffer.array();           // 10 bytes

            // The second frame is sent from the first one's completion callback, so the two writes
            // never overlap.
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
                                    // A failed config write shows no completion dialog; the
                                    // screen closes as on a lost connection.
                                    Log.e("BLE_UPLOAD", "Config command failed. status=" + errorCode);
                                    mainThreadHandler.post(UploadScanResultView.this::onDisconnected);
                                }
                            });
                        } catch (Exception e) {
                            // A framing error here is only logged and leaves the screen open
                            // without a dialog.
                            Log.e("BLE_UPLOAD", "send config error", e);
                        }
                    }

                    @Override
                    public void onWriteFailed(int errorCode) {
                        Log.e("BLE_UPLOAD", "Preset payload failed. status=" + errorCode);
                        // A failed program frame skips the config frame and closes the screen with
                        // the connection-failure toast.
                        mainThreadHandler.post(UploadScanResultView.this::onDisconnected);
                    }
                });

            } catch (Exception e) {
                Log.e("BLE_UPLOAD", "send preset error", e);
            }
        });
    }


    /**
     * Frames a payload as AA 55, the command, the length high byte then low byte, the payload, and
     * an XOR checksum over the command, both length bytes and the payload. Three records make a
     * 36-byte payload, so the length bytes are 00 24 and the frame is 42 bytes. The hex dump is
     * logged before writeChunked sends the frame and later calls back.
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
     * Posted through mainThreadHandler, so the sound and the dialog run on the UI thread.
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
     * Not cancelable, so the user has to press OK, which also finishes the screen.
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
     * The flag is set right after bindService so that onDestroy unbinds.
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
            // A device whose Bluetooth is not ready gets a toast and the screen closes without
            // connecting.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(UploadScanResultView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // Registering before connect lets the connect result reach onConnected.
            mBluetoothLeService.setBleCallback(UploadScanResultView.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
        }
    };

    @Override
    public void onConnected() {
        // After a two-second delay, closes the loading dialog and starts the upload that matches
        // the model string; onDestroy removes this if the screen closes first.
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

    /**
     * Unused here; the upload waits only for onConnected.
     */
    @Override
    public void onServicesDiscovered() {
    }

    /**
     * Incoming device data is ignored on this screen.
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
        // Stops connection events from reaching this screen after it is gone.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setBleCallback(null);
        }
        // Drops the delayed start, as the pool takes no new task after shutdown.
        mainThreadHandler.removeCallbacksAndMessages(null);
        executor.shutdown();
    }
}
