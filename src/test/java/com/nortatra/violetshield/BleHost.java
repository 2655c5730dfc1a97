package com.nortatra.violetshield;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's part under Robolectric: an enabled adapter, the app's service handed to bindService,
 * and a device that accepts the GATT connection, offers the UART service, records every write
 * and sends notifications.
 */
final class BleHost {
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter;
    final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());
    BluetoothGatt gatt;
    BluetoothGattCharacteristic tx;

    BleHost() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    /** Saves a paired device as BluetoothSearchView does: slot 0 "ble"/"bleaddr", 1 "bles"/"blesaddr". */
    BleHost pair(int slot, String name, String address) {
        String key = slot == 0 ? "ble" : "bles";
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString(key, name).putString(key + "addr", address).commit();
        return this;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The device at address accepts the app's pending connection and offers the UART service. */
    void accept(String address) {
        idle();
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService uart = new BluetoothGattService(BluetoothLeService.UART_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BluetoothLeService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(BluetoothLeService.TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CCC_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        uart.addCharacteristic(tx);
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        BluetoothGattCallback appCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writes.add(shadowOf(g).getLatestWrittenBytes());
                }
                appCallback.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                appCallback.onCharacteristicChanged(g, c, value);
            }
        });
        shadowOf(gatt).notifyConnection(address);
        idle();
    }

    /** The device notifies the app with these bytes. */
    void notify(String text) {
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, text.getBytes());
        idle();
    }

    /** Waits (real time: the uploads sleep between writes) until count writes arrived. */
    List<String> awaitWrites(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (writes.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<String> texts = new ArrayList<>();
        synchronized (writes) {
            for (byte[] w : writes) {
                texts.add(new String(w));
            }
        }
        return texts;
    }

    /** All written bytes joined, for the framed commands. */
    byte[] allBytes() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        synchronized (writes) {
            for (byte[] w : writes) {
                out.write(w, 0, w.length);
            }
        }
        return out.toByteArray();
    }
}
