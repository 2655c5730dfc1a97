package com.nortatra.violetshield;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Bound service holding one GATT connection to a device with the Nordic UART Service. The app
 * writes commands to RX and receives notifications from TX. BLUETOOTH_CONNECT is asked for at
 * start, so the calls below skip the permission lint.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {

    private static final String TAG = "BluetoothLeService";

    public static final UUID UART_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The default ATT payload; writeChunked never sends more than this in one write. */
    private static final int CHUNK_SIZE = 20;

    public interface BleCallback {
        void onConnected();

        void onDisconnected();

        void onServicesDiscovered();

        void onDataAvailable(byte[] data);
    }

    public interface WriteCallback {
        void onWriteComplete();

        void onWriteFailed(int status);
    }

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile BleCallback bleCallback;
    /** A new callback per connect; events from any other (closed) connection are ignored. */
    private volatile GattCallback gattCallback;
    private volatile BluetoothGatt bluetoothGatt;
    private volatile BluetoothGattCharacteristic rxChar, txChar;
    private volatile boolean connected;

    // State of the chunked transfer in progress, guarded by this.
    private byte[] chunkData;
    private int chunkOffset;
    private WriteCallback chunkCallback;
    /** True while a chunk waits for onCharacteristicWrite, so plain writes do not advance it. */
    private boolean chunkWaiting;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return false;
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBluetoothReady() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** null detaches; events are then dropped. */
    public void setBleCallback(BleCallback cb) {
        bleCallback = cb;
    }

    /**
     * Runs the event on the main thread with the callback set at that moment, so an activity that
     * detached in between gets nothing.
     */
    private void deliver(Consumer<BleCallback> event) {
        mainHandler.post(() -> {
            BleCallback cb = bleCallback;
            if (cb != null) {
                event.accept(cb);
            }
        });
    }

    /**
     * Drops any previous connection first. An invalid address (the callers pass "0" when nothing
     * is paired) or a failed connectGatt reports onDisconnected.
     */
    public void connect(String address) {
        disconnect();
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.w(TAG, "Cannot connect to " + address);
            deliver(BleCallback::onDisconnected);
            return;
        }
        GattCallback cb = new GattCallback();
        gattCallback = cb;
        BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(this, false, cb);
        if (gatt == null) {
            gattCallback = null;
            deliver(BleCallback::onDisconnected);
        } else if (gattCallback == cb) {
            // The callback may already have run (and even closed it) inside connectGatt.
            bluetoothGatt = gatt;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** Disconnects and closes without reporting onDisconnected; the callers call it when done. */
    public void disconnect() {
        gattCallback = null;
        connected = false;
        rxChar = null;
        txChar = null;
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    @SuppressWarnings("deprecation")
    public void enableNotifications() {
        BluetoothGatt gatt = bluetoothGatt;
        BluetoothGattCharacteristic tx = txChar;
        if (gatt == null || tx == null) {
            Log.w(TAG, "enableNotifications: not connected");
            return;
        }
        gatt.setCharacteristicNotification(tx, true);
        BluetoothGattDescriptor descriptor = tx.getDescriptor(CCC_DESCRIPTOR_UUID);
        if (descriptor == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /** One write to RX, for the text commands. */
    public void write(byte[] data) {
        int status = writeRx(data);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "write failed, status=" + status);
        }
    }

    /**
     * Sends data in 20-byte writes, each after the previous one is confirmed, then reports
     * onWriteComplete; the first failure ends it with onWriteFailed. A new call replaces a
     * transfer still in progress.
     */
    public void writeChunked(byte[] data, WriteCallback cb) {
        synchronized (this) {
            chunkData = data;
            chunkOffset = 0;
            chunkCallback = cb;
            chunkWaiting = false;
        }
        sendNextChunk();
    }

    /**
     * Under Robolectric the write confirms synchronously, so the next chunk (and the completion)
     * runs from inside the write call; the state is updated before each write for that reason.
     */
    private void sendNextChunk() {
        byte[] data;
        byte[] chunk = null;
        WriteCallback done = null;
        synchronized (this) {
            data = chunkData;
            if (data == null) {
                return;
            }
            if (chunkOffset >= data.length) {
                done = chunkCallback;
                chunkData = null;
                chunkCallback = null;
            } else {
                int end = Math.min(chunkOffset + CHUNK_SIZE, data.length);
                chunk = Arrays.copyOfRange(data, chunkOffset, end);
                chunkOffset = end;
                chunkWaiting = true;
            }
        }
        if (done != null) {
            done.onWriteComplete();
            return;
        }
        int status = writeRx(chunk);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            failChunks(data, status);
        }
    }

    /** Ends the transfer of data (if it is still the current one) with onWriteFailed. */
    private void failChunks(byte[] data, int status) {
        WriteCallback cb;
        synchronized (this) {
            if (data == null || chunkData != data) {
                return;
            }
            cb = chunkCallback;
            chunkData = null;
            chunkCallback = null;
            chunkWaiting = false;
        }
        Log.w(TAG, "chunked write failed, status=" + status);
        cb.onWriteFailed(status);
    }

    /**
     * Returns GATT_SUCCESS (0, the same value as BluetoothStatusCodes.SUCCESS) when the write was
     * started.
     */
    @SuppressWarnings("deprecation")
    private int writeRx(byte[] value) {
        BluetoothGatt gatt = bluetoothGatt;
        BluetoothGattCharacteristic rx = rxChar;
        if (gatt == null || rx == null) {
            return BluetoothGatt.GATT_FAILURE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeCharacteristic(rx, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        rx.setValue(value);
        return gatt.writeCharacteristic(rx) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
    }

    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (this != gattCallback) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothGatt = gatt;
                connected = true;
                deliver(BleCallback::onConnected);
                gatt.discoverServices();
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                gattCallback = null;
                connected = false;
                bluetoothGatt = null;
                rxChar = null;
                txChar = null;
                gatt.close();
                deliver(BleCallback::onDisconnected);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (this != gattCallback || status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService service = gatt.getService(UART_SERVICE_UUID);
            if (service == null) {
                Log.w(TAG, "UART service not found");
            } else {
                rxChar = service.getCharacteristic(RX_CHAR_UUID);
                txChar = service.getCharacteristic(TX_CHAR_UUID);
            }
            deliver(BleCallback::onServicesDiscovered);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (this != gattCallback) {
                return;
            }
            byte[] data;
            synchronized (BluetoothLeService.this) {
                if (!chunkWaiting) {
                    return;
                }
                chunkWaiting = false;
                data = chunkData;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendNextChunk();
            } else {
                failChunks(data, status);
            }
        }

        // API 33+ calls this form only; its default would call the old form, so no super here.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (this == gattCallback) {
                deliver(cb -> cb.onDataAvailable(value));
            }
        }

        // Before API 33; the characteristic's value is copied since the next notification reuses it.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (this == gattCallback) {
                byte[] value = characteristic.getValue();
                byte[] copy = value == null ? new byte[0] : value.clone();
                deliver(cb -> cb.onDataAvailable(copy));
            }
        }
    }
}
