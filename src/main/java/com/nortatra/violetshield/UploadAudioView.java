/*
 * Binds the Bluetooth LE service, connects to the device address saved in the "setting"
 * preferences, and once the connection is reported sends one upload command, then plays a success
 * sound and shows a completion dialog. The service connection registers this activity as the
 * service's callback before it calls connect, so onConnected arrives through that callback. Device
 * names starting with VS2 or BLE2 get a framed binary packet written in chunks, and any other name
 * gets a single text write. Writes run on the executor and their results are posted back to the
 * main thread through the handler, whose pending posts onDestroy clears before it shuts the pool
 * down.
 */
package com.nortatra.violetshield;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadAudioView extends AppCompatActivity implements BluetoothLeService.BleCallback {

    /**
     * Pool for the blocking writes so they stay off the main thread; onDestroy shuts it down.
     */
    private ExecutorService executor;

    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private SysFunc.LoadingDialog loadingDialog;

    private String bleaddr;
    /**
     * Trimmed device name; its prefix picks the text or the binary upload path in onConnected.
     */
    private String ble;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Set once binding is requested; onDestroy reads it to decide whether to unbind.
     */
    private boolean isServiceBound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            mBluetoothLeService = binder.getService();

            // When Bluetooth is not ready the screen closes without connecting; onDestroy still
            // unbinds, because the bind was already requested.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(UploadAudioView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // The callback is registered before connect so that the connection events from this
            // connect are delivered here.
            mBluetoothLeService.setBleCallback(UploadAudioView.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that onDestroy skips detaching the callback from a service that is gone.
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
        // Defaults are address "0" and name "None". "None" matches neither VS2 nor BLE2, so with
        // no saved name the text path is used.
        bleaddr = sharedPreferences.getString("bleaddr", "0");
        ble = sharedPreferences.getString("ble", "None");
        ble = ble.trim();
        int lang = sharedPreferences.getInt("lang", 0);
        SysFunc.setLang(this, lang);

        setContentView(R.layout.activity_uploadpreset);

        loadingDialog = new SysFunc.LoadingDialog(this);
        // Cancelling the loading dialog closes the screen, which ends the wait for a connection.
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
        // The loading dialog stays up for a further 2000 ms after the connection is reported. The
        // upload then starts on the main thread, which only hands the write to the executor.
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
        // Detaches this activity from the service so that it is no longer the service's callback.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setBleCallback(null);
        }

        // shutdown() lets a task already queued finish but accepts no new ones, so the delayed
        // start is dropped first.
        mainThreadHandler.removeCallbacksAndMessages(null);
        executor.shutdown();
    }

    private void sendBluetoothData() {
        executor.execute(() -> {
            try {
                // The whole upload is the single text "A". Success is taken as soon as write
                // returns, and the completion dialog is posted to the main thread. Any exception
                // is only logged, so no dialog appears.
                mBluetoothLeService.write("A".getBytes());
                mainThreadHandler.post(this::afuploading);

            } catch (Exception e) {
                Log.e("BluetoothData", "Error occurred while sending Bluetooth data", e);
            }
        });
    }

    private void sendBluetoothData2() {
        executor.execute(() -> {

            // ===== payload =====
            // [byte type=0][byte programCount=0][long param=0]
            ByteBuffer payloadBuf = ByteBuffer.allocate(1 + 1 + 8).order(ByteOrder.LITTLE_ENDIAN);
            payloadBuf.put((byte)0x00); // type
            payloadBuf.put((byte)0x00); // programCount
            payloadBuf.putLong(0L);     // param
            byte[] payload = payloadBuf.array(); // size = 10

            try {
                // Command byte 2 with the 10-byte all-zero payload. sendByte frames it into 16
                // bytes: AA 55 02 00 0A, ten zeros, then checksum 0x08 (2 XOR 0x0A).
                sendByte((byte)2, payload,
                        new BluetoothLeService.WriteCallback() {
                            @Override
                            public void onWriteComplete() {
                                Log.d("BLE_UPLOAD", "Config command written.");
                                // The completion sound and dialog only appear after the chunked
                                // write reports success. A failed write closes the screen as a
                                // lost connection does.
                                mainThreadHandler.post(() -> afuploading());
                            }

                            @Override
                            public void onWriteFailed(int status) {
                                Log.e("BLE_UPLOAD", "Config command failed. status=" + status);
                                mainThreadHandler.post(UploadAudioView.this::onDisconnected);
                            }
                        });

            } catch (Exception e) {
                // Catches framing errors and anything writeChunked throws before it reports; these
                // are only logged.
                Log.e("BLE_UPLOAD", "send config error", e);
            }
        });

    }

    /**
     * Frames a payload as AA 55, the command byte, a big-endian 16-bit length, the payload, then
     * one XOR checksum over the command, both length bytes and every payload byte. It logs the
     * frame in hex and hands it to writeChunked, whose callback reports the outcome.
     */
    private void sendByte(byte sendCmd,
                          byte[] payload,
                          BluetoothLeService.WriteCallback callback) throws IOException {

        int length = payload.length;
        // Only the low 16 bits of the length are sent; a 10-byte payload gives lenH 0x00 and lenL
        // 0x0A.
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
