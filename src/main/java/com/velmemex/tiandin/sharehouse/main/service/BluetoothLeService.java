/*
 * Keeps one GATT link to a lock in mBluetoothGatt and turns its callbacks into broadcasts. A
 * client calls initialize, then connect. Once ACTION_GATT_CONNECTED arrives it calls
 * discoverServices; onServicesDiscovered then enables the lock's reply notifications itself, and
 * after ACTION_GATT_ENABLE the client may call writeOrder. Replies come back as
 * ACTION_DATA_AVAILABLE with hex text. connect replaces the shared handle, and close releases and
 * clears it, so the null-guarded calls do nothing until the next connect.
 */
package com.velmemex.tiandin.sharehouse.main.service;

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
import android.os.IBinder;

import com.orhanobut.logger.Logger;

import java.util.List;
import java.util.UUID;

/**
 * 蓝牙锁的GATT客户端。WebActivity绑定本服务后连接锁、发现服务、打开应答通知并写入指令；
 * 每一步的结果以广播（下面的ACTION_*）交回WebActivity。
 */
public class BluetoothLeService extends Service {
    /**
     * Each action is broadcast as a bare Intent; only ACTION_DATA_AVAILABLE carries data, under
     * EXTRA_DATA.
     */
    public static final String ACTION_GATT_CONNECTED = "com.velmemex.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.velmemex.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.velmemex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_ENABLE = "com.velmemex.bluetooth.le.ACTION_GATT_ENABLE";
    public static final String ACTION_DATA_AVAILABLE = "com.velmemex.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.velmemex.bluetooth.le.EXTRA_DATA";

    // 锁的服务，写指令的特征值，应答通知的特征值，以及通知开关描述符
    public static final UUID UUID_LOCK_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_LOCK_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_LOCK_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Hands the bound client this very instance, so a client in the same process calls its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Required before connect, which refuses while mBluetoothAdapter is null; returns false when
     * there is no Bluetooth manager or adapter.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        // A malformed address such as "lock-1" is refused before Bluetooth is touched; otherwise
        // autoConnect false asks for one direct attempt, and true only means the request was made,
        // with the outcome arriving in onConnectionStateChange.
        if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Logger.e("无效的蓝牙地址：" + address);
            return false;
        }
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Unlike disconnect, which keeps the handle, close releases it and clears the field, so a
     * later connect must open a fresh link.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public void discoverServices() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.discoverServices();
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    /**
     * 锁的服务记1分，其中的写特征值与通知特征值各记2分；大于4才能收发指令。
     */
    public int get_connected_status(List<BluetoothGattService> services) {
        int status = 0;
        for (BluetoothGattService service : services) {
            if (UUID_LOCK_SERVICE.equals(service.getUuid())) {
                // A matching service resets the score to 1 before adding; e.g. both
                // characteristics give 1 + 2 + 2 = 5, only the write one gives 3, and an empty
                // list gives 0.
                status = 1;
                if (service.getCharacteristic(UUID_LOCK_WRITE) != null) {
                    status += 2;
                }
                if (service.getCharacteristic(UUID_LOCK_NOTIFY) != null) {
                    status += 2;
                }
            }
        }
        return status;
    }

    /**
     * 把十六进制指令写入锁的写特征值
     *
     * @throws IllegalArgumentException 指令不是偶数个十六进制字符
     */
    public void writeOrder(String order) {
        // Parsing comes first, so a malformed order throws before anything is sent; the lock
        // service must already be discovered on a live link.
        byte[] value = hexToBytes(order);
        BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(UUID_LOCK_SERVICE).getCharacteristic(UUID_LOCK_WRITE);
        characteristic.setValue(value);
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Two characters per byte, high nibble first: "AF" gives 10 << 4 | 15 = 175, stored as (byte)
     * -81; an empty string gives an empty array.
     */
    static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("奇数个十六进制字符：" + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("不是十六进制：" + hex);
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    /**
     * %02X prints a negative byte as its unsigned value, so (byte) 0xAA becomes "AA", giving two
     * uppercase digits per byte.
     */
    static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only connected and disconnected are reported, whatever status says, so a failed
            // attempt reported as disconnected looks like any other drop.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends nothing, so ACTION_GATT_SERVICES_DISCOVERED never arrives.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.e("发现服务失败：" + status);
                return;
            }
            // 打开锁的应答通知：描述符写完后（onDescriptorWrite）才能发送指令
            BluetoothGattService service = gatt.getService(UUID_LOCK_SERVICE);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(UUID_LOCK_NOTIFY);
            BluetoothGattDescriptor descriptor = notify == null ? null : notify.getDescriptor(UUID_CLIENT_CONFIG);
            if (descriptor != null) {
                // setCharacteristicNotification only turns on local delivery; writing
                // ENABLE_NOTIFICATION_VALUE to the configuration descriptor asks the lock to send.
                // Without that descriptor, ACTION_GATT_ENABLE never comes.
                gatt.setCharacteristicNotification(notify, true);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            broadcastUpdate(ACTION_GATT_ENABLE);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // Each notification is forwarded alone, so a reply split over several notifications
            // arrives as several broadcasts for the receiver to join.
            intent.putExtra(EXTRA_DATA, bytesToHex(characteristic.getValue()));
            sendBroadcast(intent);
        }
    };
}
