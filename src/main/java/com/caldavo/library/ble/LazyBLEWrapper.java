/*
 * Turns Android's callback-driven BLE GATT API into blocking calls for a background thread. Each
 * operation raises its own busy flag, arms a timeout on the main Looper, posts the Bluetooth call
 * to the main Looper and parks the caller in waitForProcessEnd. The matching BluetoothGattCallback
 * method or the timeout stores a success flag and result in shared fields, then calls wakeup to
 * release it. A session runs connect first, which finishes only after service discovery, then
 * service and characteristic lookups with reads, writes and notify or indicate setup, then
 * disconnect. Notifications and disconnect events reach registered listeners on the main thread,
 * and two scan callbacks collect advertisements.
 */
package com.caldavo.library.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One instance holds at most one GATT connection. Each operation kind has its own busy flag, so a
 * read and a write can be waiting at once on different threads, but a second read throws while the
 * first is pending.
 */
public class LazyBLEWrapper {
    private static final int BLE_PERMISSION_REQUEST_INTENT = 512;
    private static final int BLE_TURNON_REQUEST_INTENT = 513;
    /**
     * Client Characteristic Configuration descriptor from the Bluetooth standard. setNotification
     * and setIndication write their enable or disable value to it so the peripheral starts or
     * stops sending updates.
     */
    private static final UUID CHARACTERISTIC_SETTING_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private String TAG = "LazyBLEWrapper";

    /**
     * Every Bluetooth call and every listener call goes through this handler, so they all run in
     * posting order on the main thread. The failure path in connect relies on that order.
     */
    private Handler mUIHandler;
    /**
     * Each operation has its own timeout handler because removeCallbacksAndMessages(null) clears
     * everything queued on a handler. With one shared handler, finishing a read would also cancel
     * a pending write's timeout.
     */
    private Handler mConnectTimeoutHandler;
    private Handler mDisconnectTimeoutHandler;
    private Handler mReadTimeoutHandler;
    private Handler mWriteTimeoutHandler;
    private Handler mReadDescriptorTimeoutHandler;
    private Handler mWriteDescriptorTimeoutHandler;
    private Handler mScanTimeoutHandler;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set only once service discovery has succeeded, and every operation treats null as not
     * connected. It is written from the GATT callback thread and the main thread and read on
     * callers' threads.
     */
    private BluetoothGatt mBluetoothGatt;
    private NotificationCallback notificationCallback = null;
    private DisconnectCallback disconnectCallback = null;
    /**
     * Defaults to true, so info logging is on until setDebug(false).
     */
    private boolean debugLog = true;

    /**
     * One flag per operation kind. It is true while a caller is blocked in waitForProcessEnd on
     * it, and the object is also the monitor that the waiter and wakeup synchronize on.
     */
    private SynchroIsRunning isScanRunning = new SynchroIsRunning(false);
    private SynchroIsRunning isConnecting = new SynchroIsRunning(false);
    private SynchroIsRunning isDisconnecting = new SynchroIsRunning(false);
    private SynchroIsRunning isWriting = new SynchroIsRunning(false);
    private SynchroIsRunning isReading = new SynchroIsRunning(false);
    private SynchroIsRunning isWritingDescriptor = new SynchroIsRunning(false);
    private SynchroIsRunning isReadingDescriptor = new SynchroIsRunning(false);

    /**
     * Name prefix that mScanWithNameCallback compares against.
     */
    private String scanDeviceName = "";

    /**
     * Set before each write is posted so onCharacteristicWrite can tell its own completion from
     * others. The success flag is cleared before the wait, so a timeout or a refused call leaves
     * it false.
     */
    private BluetoothGattCharacteristic writingCharacteristic;
    private boolean isWriteSuccess = false;

    /**
     * Same pairing for reads. readCharacteristic returns readCharacteristicResult only when
     * isReadSuccess is true after the wait.
     */
    private BluetoothGattCharacteristic readingCharacteristic;
    private boolean isReadSuccess = false;
    private BluetoothGattCharacteristic readCharacteristicResult;

    /**
     * For descriptors the owning characteristic is stored, not the descriptor, so the callbacks
     * match on the characteristic's UUID. Two descriptors of one characteristic cannot be told
     * apart here.
     */
    private BluetoothGattCharacteristic writingDescriptorCharacteristic;
    private boolean isWriteDescriptorSuccess = false;

    private BluetoothGattCharacteristic readingDescriptorCharacteristic;
    private boolean isReadDescriptorSuccess = false;
    private BluetoothGattDescriptor readCharacteristicDescriptorResult;

    /**
     * Filled by mScanCallback. scannedMacs holds the addresses already added, so each device
     * appears once.
     */
    private ArrayList<LeScanResult> deviceScanResult;
    private LeScanResult deviceScanWithNameResult;
    private List<String> scannedMacs;

    /**
     * Throws when called on the main thread. The blocking methods park the caller until a runnable
     * posted to the main Looper reports back, and that runnable could never run if the caller were
     * the main thread. Only the constructing thread is checked.
     */
    public LazyBLEWrapper() {
        log(TAG, "Constructor");
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("UIスレッドでは作成できません");
        }
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        // The timeouts run on the main Looper: the calling thread blocks while it waits and never
        // loops, so a timeout posted to its own Looper would never fire.
        mUIHandler = new Handler(Looper.getMainLooper());
        mScanTimeoutHandler = new Handler(Looper.getMainLooper());
        mConnectTimeoutHandler = new Handler(Looper.getMainLooper());
        mDisconnectTimeoutHandler = new Handler(Looper.getMainLooper());
        mReadTimeoutHandler = new Handler(Looper.getMainLooper());
        mWriteTimeoutHandler = new Handler(Looper.getMainLooper());
        mReadDescriptorTimeoutHandler = new Handler(Looper.getMainLooper());
        mWriteDescriptorTimeoutHandler = new Handler(Looper.getMainLooper());

        // Used only to stop the name scan.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Keeps the first advertisement seen from each address and drops repeats. For example, a
     * device advertising three times with RSSI -60, -58 and -61 yields one entry with -60, because
     * the second and third fail the indexOf check. indexOf is a linear search, so each callback
     * costs time proportional to the number of devices already found.
     */
    final private BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        // BLEスキャンし、成功した場合
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (scannedMacs.indexOf(device.getAddress()) == -1) {
                deviceScanResult.add(new LeScanResult(device, rssi, scanRecord));
                scannedMacs.add(device.getAddress());

                log(TAG, "onScanResult(): " +
                        "Found New Devices\n" +
                        "DeviceName:" + device.getName() + "\n" +
                        "DeviceAddr:" + device.getAddress() + "\n" +
                        "RSSI:" + rssi + "\n" +
                        "DATA:" + scanRecord.length + "bytes");
            }
        }
    };

    /**
     * Logs every advertisement but acts only on a device whose name is non-null and starts with
     * scanDeviceName. Devices that report no name never match.
     */
    final private BluetoothAdapter.LeScanCallback mScanWithNameCallback = new BluetoothAdapter.LeScanCallback() {
        // BLEスキャンし、成功した場合
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            log(TAG, "onScanResult()[withName]: " +
                    "Found New Devices\n" +
                    "DeviceName:" + device.getName() + "\n" +
                    "DeviceAddr:" + device.getAddress() + "\n" +
                    "RSSI:" + rssi + "\n" +
                    "DATA:" + scanRecord.length + "bytes");
            // 見つかったデバイスの名前が指定した名前と前方一致した場合
            if (device.getName() != null &&
                    device.getName().startsWith(scanDeviceName)) {
                // BLEデバイスのスキャン終了
                log(TAG, "scanDevice: Scan Succeeded!");
                // stopLeScan is posted to the main Looper rather than called here, so more
                // advertisements can arrive before it runs. A later match overwrites
                // deviceScanWithNameResult and calls wakeup again.
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothAdapter.stopLeScan(mScanWithNameCallback);
                    }
                });
                // Stored before wakeup, so the thread released by the flag turning false finds the
                // result already set.
                deviceScanWithNameResult = new LeScanResult(device, rssi, scanRecord);
                wakeup(isScanRunning);
            }
        }
    };

    /**
     * Runs on a Bluetooth binder thread. Each completion handler stores its result in the shared
     * fields first and calls wakeup last, so the released thread reads the result for its own
     * operation.
     */
    final private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            log(TAG, "onCharacteristicRead");
            // Completions for other characteristics are ignored, and the reader keeps waiting.
            // Matching is by UUID only, so a characteristic with the same UUID in another service
            // would also match.
            if (characteristic.getUuid().equals(readingCharacteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    log(TAG, "onCharacteristicRead: GATT_SUCCESS");
                    isReadSuccess = true;
                    // The callback's characteristic object is kept. readCharacteristic returns it,
                    // and the readData methods decode its value.
                    readCharacteristicResult = characteristic;

                    StringBuilder builder = new StringBuilder();
                    byte[] value = characteristic.getValue();
                    // Builds a hex dump for the log. For example, bytes 0x01 and 0xAB become "01,
                    // AB, ".
                    for (byte b : value) {
                        builder.append(String.format("%02X, ", b));
                    }
                    log(TAG, builder.toString());
                } else {
                    Log.e(TAG, "onCharacteristicRead: ERR/" + status);
                    reportError(status);
                    isReadSuccess = false;
                    readCharacteristicResult = null;
                }
                wakeup(isReading);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {

            log(TAG, "onDescriptorWRead");
            // Matches on the descriptor's characteristic, because readDescriptor records
            // descriptor.getCharacteristic().
            if (descriptor.getCharacteristic().getUuid().equals(readingDescriptorCharacteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    log(TAG, "onDescriptorRead: GATT_SUCCESS");
                    isReadDescriptorSuccess = true;
                    readCharacteristicDescriptorResult = descriptor;
                } else {
                    Log.e(TAG, "onDescriptorRead: ERR/" + status);
                    reportError(status);
                    isReadDescriptorSuccess = false;
                    readCharacteristicDescriptorResult = null;
                }
                wakeup(isReadingDescriptor);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log(TAG, "onCharacteristicWrite");
            // Same UUID matching as reads. Only the status is recorded, because a write returns no
            // data to the caller.
            if (characteristic.getUuid().equals(writingCharacteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    log(TAG, "onCharacteristicWrite: GATT_SUCCESS");
                    isWriteSuccess = true;
                } else {
                    Log.e(TAG, "onCharacteristicWrite: ERR/" + status);
                    reportError(status);
                    isWriteSuccess = false;
                }
                wakeup(isWriting);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            log(TAG, "onDescriptorWrite");
            if (descriptor.getCharacteristic().getUuid().equals(writingDescriptorCharacteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    log(TAG, "onDescriptorWrite: GATT_SUCCESS");
                    isWriteDescriptorSuccess = true;
                } else {
                    Log.e(TAG, "onDescriptorWrite: ERR/" + status);
                    reportError(status);
                    isWriteDescriptorSuccess = false;
                }
                wakeup(isWritingDescriptor);
            }
        }

        // Handles every notification and indication with no UUID filter. The registered listener
        // receives all of them and must check getUuid itself.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            StringBuilder builder = new StringBuilder();
            byte[] value = characteristic.getValue();
            for (byte b : value) {
                builder.append(String.format("%02X, ", b));
            }
            log(TAG, builder.toString());

            // UUID and value reference are captured now, on the callback thread. The runnable runs
            // later on the main thread, after further changes may have arrived.
            final NotificationCache cache = new NotificationCache(characteristic);

            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Copying the field to a local means a setNotificationCallback(null) between
                    // the check and the call cannot lead to a call on null.
                    NotificationCallback callback = notificationCallback;
                    if (callback != null) {
                        callback.onNotification(cache);
                    }
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // On connection mBluetoothGatt stays null. It becomes non-null only in
            // onServicesDiscovered, so connect reports success after discovery, not when the link
            // comes up.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                log(TAG, "BluetoothGattCallback: STATE_CONNECTED");
                mBluetoothGatt = null;
                // 非同期でサービス検出
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Discovery is started on the main thread, like every other GATT call
                        // here.
                        gatt.discoverServices();
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                log(TAG, "BluetoothGattCallback: STATE_DISCONNECTED");
                // The close and the disconnect listener both run on the main thread.
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        gatt.close();
                        if (disconnectCallback != null)
                            disconnectCallback.onDisconnect();
                    }
                });
                // Cleared before the flags below are released, so a connect that is still waiting
                // sees null and fails.
                mBluetoothGatt = null;

                // A drop during connect ends the connect wait as a failure. A drop during
                // disconnect is the completion that disconnect waits for. The get checks only skip
                // a redundant wakeup.
                if (isConnecting.get()) {
                    wakeup(isConnecting);
                }
                if (isDisconnecting.get()) {
                    wakeup(isDisconnecting);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only success wakes connect. After a failed discovery, connect waits until its
            // timeout and then fails, because mBluetoothGatt is still null.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                log(TAG, "BluetoothGattCallback: GATT_SUCCESS");

                log(TAG, "--- Provided service ---");
                for (BluetoothGattService gattService : gatt.getServices()) {
                    log(TAG, gattService.getUuid().toString());
                }
                log(TAG, "---------- End ---------");

                mBluetoothGatt = gatt;
                wakeup(isConnecting);
            }
        }
    };

    //------------------------------------------------
    //  Connecting
    //------------------------------------------------

    public void connect(final Context context, final BluetoothDevice device, int timeout) throws IOException {
        // Blocks until services are discovered, the link drops or timeout milliseconds pass.
        // Preconditions are checked in order: not already connecting, not disconnecting, not
        // already connected, then a non-null device. Each violation throws before anything is
        // posted.
        if (isConnecting.get()) throw new IllegalStateException("Already running");
        if (isDisconnecting.get()) throw new IllegalStateException("Now disconnecting...");
        if (mBluetoothGatt != null) throw new IllegalStateException("Already connected");
        if (device == null) throw new IllegalArgumentException("null device");

        // When the timeout fires it only releases the wait and leaves mBluetoothGatt null. The
        // check after the wait turns that into an IOException.
        mConnectTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "connect: Timeout");
                wakeup(isConnecting);
            }
        }, timeout);
        log(TAG, "connect: connecting...");
        mBluetoothGatt = null;
        isConnecting.set(true);
        // One-element array so the main-thread runnable can hand back the new BluetoothGatt. The
        // failure path needs it to close the attempt, because mBluetoothGatt is still null then.
        final BluetoothGatt[] pendingGatt = new BluetoothGatt[1];
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                // autoConnect is false, so this is a direct connection attempt rather than a
                // background one.
                pendingGatt[0] = device.connectGatt(context, false, mGattCallback);
            }
        });
        waitForProcessEnd(isConnecting);
        // Cancels the timeout if a callback ended the wait. It does nothing if the timeout already
        // fired.
        mConnectTimeoutHandler.removeCallbacksAndMessages(null);
        if (mBluetoothGatt == null) {
            Log.e(TAG, "connect: Failed");
            // Both runnables go to the main Looper in order, so connectGatt has already run when
            // this one runs and pendingGatt[0] holds its result. The equality check clears
            // mBluetoothGatt only if it still refers to this failed attempt.
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (pendingGatt[0] != null) {
                        pendingGatt[0].close();
                        if (mBluetoothGatt == pendingGatt[0]) {
                            mBluetoothGatt = null;
                        }
                    }
                }
            });
            throw new IOException("connection failed");
        } else {
            log(TAG, "connect: Success");
        }
    }

    /**
     * Blocks until the link reports disconnected or timeout milliseconds pass, and never throws on
     * failure. If another disconnect is running, this call waits for it first and then runs its
     * own. That second run ends at once, because mBluetoothGatt is null by then.
     */
    public void disconnect(int timeout) {

        log(TAG, "disconnect");

        if (isDisconnecting.get()) {
            Log.w(TAG, "Now disconnect...");
            waitForProcessEnd(isDisconnecting);
        }

        // On timeout, the connection is closed without waiting for the peer and mBluetoothGatt is
        // cleared on the main thread. The waiter is released right away, so it may return before
        // that close has run.
        mDisconnectTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "disconnect: Timeout. Force closed.");

                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                        }
                    }
                });

                wakeup(isDisconnecting);
            }
        }, timeout);

        // Raised before the runnable is posted, so neither that runnable nor
        // onConnectionStateChange can clear it before the wait starts.
        isDisconnecting.set(true);

        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                } else {
                    // With nothing to disconnect, the wait is released immediately.
                    wakeup(isDisconnecting);
                }
            }
        });

        waitForProcessEnd(isDisconnecting);
        mDisconnectTimeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns at once without waiting, and the close runs later on the main thread. No blocked
     * operation is woken by this call, and the disconnect listener is not invoked here.
     */
    public void forceDisconnect() {
        log(TAG, "forceDisconnect");
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
            }
        });
    }

    /**
     * Lookup, read and decode in one call. A missing service makes getCharacteristicInService
     * throw IllegalArgumentException, and a missing characteristic makes readCharacteristic throw
     * it. formatType is a BluetoothGattCharacteristic FORMAT_ constant read little-endian at
     * offset. For example, value {00, 00, 34, 12} read as FORMAT_UINT16 at offset 2 gives 0x1234 =
     * 4660.
     */
    public int readDataInt(
            UUID findService,
            UUID findData,
            int formatType,
            int offset,
            int timeout) throws IOException {

        log(TAG, "readDataInt");

        BluetoothGattService service = getService(findService);
        BluetoothGattCharacteristic dataCharacteristic = getCharacteristicInService(service, findData);
        BluetoothGattCharacteristic receiveCharacteristic = readCharacteristic(dataCharacteristic, timeout);

        return receiveCharacteristic.getIntValue(formatType, offset);
    }

    /**
     * Same path as readDataInt. FORMAT_SFLOAT or FORMAT_FLOAT decodes a mantissa and a
     * power-of-ten exponent. For example, bytes {7B, F0} as SFLOAT form 0xF07B, which is exponent
     * -1 and mantissa 123, so it reads as about 12.3.
     */
    public float readDataFloat(
            UUID findService,
            UUID findData,
            int formatType,
            int offset,
            int timeout) throws IOException {

        log(TAG, "readDataFloat");

        BluetoothGattService service = getService(findService);
        BluetoothGattCharacteristic dataCharacteristic = getCharacteristicInService(service, findData);
        BluetoothGattCharacteristic receiveCharacteristic = readCharacteristic(dataCharacteristic, timeout);

        return receiveCharacteristic.getFloatValue(formatType, offset);
    }

    /**
     * Returns the characteristic's value array as read, without decoding.
     */
    public byte[] readDataValue(
            UUID findService,
            UUID findData,
            int timeout) throws IOException {

        log(TAG, "readDataValue");

        BluetoothGattService service = getService(findService);
        BluetoothGattCharacteristic dataCharacteristic = getCharacteristicInService(service, findData);
        BluetoothGattCharacteristic receiveCharacteristic = readCharacteristic(dataCharacteristic, timeout);

        return receiveCharacteristic.getValue();
    }

    /**
     * Decodes the bytes from offset to the end as a string, so offset 0 takes the whole value.
     */
    public String readDataString(
            UUID findService,
            UUID findData,
            int offset,
            int timeout)
            throws IOException {
        log(TAG, "readDataString");

        BluetoothGattService service = getService(findService);
        BluetoothGattCharacteristic dataCharacteristic = getCharacteristicInService(service, findData);
        BluetoothGattCharacteristic receiveCharacteristic = readCharacteristic(dataCharacteristic, timeout);

        return receiveCharacteristic.getStringValue(offset);
    }

    /**
     * Write type and value are set on the characteristic object itself before writing, so they
     * stay changed after the call. writeType is WRITE_TYPE_DEFAULT for an acknowledged write or
     * WRITE_TYPE_NO_RESPONSE.
     */
    public void writeData(
            String sendData,
            UUID findService,
            UUID findData,
            int writeType,
            int timeout) throws IOException {

        log(TAG, "writeData(String)");

        BluetoothGattService service = getService(findService);
        BluetoothGattCharacteristic dataCharacteristic = getCharacteristicInService(service, findData);
        dataCharacteristic.setWriteType(writeType);
        dataCharacteristic.setValue(sendData);
        writeCharacteristic(dataCharacteristic, timeout);
    }

    /**
     * Same path, with the bytes used as given.
     */
    public void writeData(
            byte[] sendData,
            UUID findService,
            UUID findData,
            int writeType,
            int timeout) throws IOException {

        log(TAG, "writeData(Value)");

        BluetoothGattService service = getService(findService);
        BluetoothGattCharacteristic dataCharacteristic = getCharacteristicInService(service, findData);
        dataCharacteristic.setWriteType(writeType);
        dataCharacteristic.setValue(sendData);
        writeCharacteristic(dataCharacteristic, timeout);
    }

    /**
     * Same lookup and write path as the other overloads. Only the value placed on the
     * characteristic differs.
     */
    public void writeData(
            int mantissa,
            int exponent,
            int formatType,
            UUID findService,
            UUID findData,
            int writeType,
            int timeout) throws IOException {

        log(TAG, "writeData(Value)");

        BluetoothGattService service = getService(findService);
        BluetoothGattCharacteristic dataCharacteristic = getCharacteristicInService(service, findData);
        dataCharacteristic.setWriteType(writeType);
        dataCharacteristic.setValue(mantissa, exponent, formatType);
        writeCharacteristic(dataCharacteristic, timeout);
    }

    /**
     * Looks up the characteristic and delegates to setNotification. A missing service or
     * characteristic throws IllegalArgumentException.
     */
    public void setNotify(
            UUID findService,
            UUID findData,
            boolean enable,
            int timeout) throws IOException {

        log(TAG, "setNotify");

        BluetoothGattService service = getService(findService);
        BluetoothGattCharacteristic dataCharacteristic = getCharacteristicInService(service, findData);
        setNotification(dataCharacteristic, enable, timeout);
    }

    /**
     * Same lookup, delegating to setIndication.
     */
    public void setIndicate(
            UUID findService,
            UUID findData,
            boolean enable,
            int timeout) throws IOException {

        log(TAG, "setIndicate");

        BluetoothGattService service = getService(findService);
        BluetoothGattCharacteristic dataCharacteristic = getCharacteristicInService(service, findData);
        setIndication(dataCharacteristic, enable, timeout);
    }

    /**
     * The field is read on the main thread when each delivery runs. A new listener therefore
     * applies to every notification whose runnable has not yet run, and null stops delivery.
     */
    public void setNotificationCallback(NotificationCallback notificationCallback) {
        log(TAG, "setNotificationCallback");

        this.notificationCallback = notificationCallback;
    }

    /**
     * Called on the main thread after the connection closes on STATE_DISCONNECTED. It is not
     * called by forceDisconnect or by the disconnect timeout path.
     */
    public void setDisconnectCallback(DisconnectCallback disconnectCallback) {
        log(TAG, "setDisconnectCallback");

        this.disconnectCallback = disconnectCallback;
    }

    public boolean isMatchCharacteristicUUID(BluetoothGattCharacteristic characteristic, UUID target) {
        return characteristic.getUuid().equals(target);
    }

    /**
     * Returns null when the connected server has no such service. Only a missing connection
     * throws.
     */
    public BluetoothGattService getService(UUID serviceUUID) {
        log(TAG, "getService");

        BluetoothGattService service;
        if (mBluetoothGatt == null) {
            throw new IllegalStateException("Not connected GATT Server");
        } else {
            service = mBluetoothGatt.getService(serviceUUID);
        }
        return service;
    }

    /**
     * A null service throws rather than returning null, so the lookups chain without extra checks.
     * A missing characteristic still comes back as null.
     */
    public BluetoothGattCharacteristic getCharacteristicInService(BluetoothGattService gattService, UUID characteristicUUID) {
        log(TAG, "getCharacteristicInService");
        BluetoothGattCharacteristic btc;

        if (mBluetoothGatt == null) {
            throw new IllegalStateException("Not connected GATT Server");
        } else if (gattService == null) {
            throw new IllegalArgumentException("null Service");
        } else {
            btc = gattService.getCharacteristic(characteristicUUID);
        }
        return btc;
    }

    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic, int timeout) throws IOException {

        log(TAG, "writeCharacteristic");
        if (characteristic == null) {
            throw new IllegalArgumentException("null Characteristic");
        }

        // For example, properties 0x0A (READ 0x02 plus WRITE 0x08) masked with 0x0C (WRITE 0x08
        // plus WRITE_NO_RESPONSE 0x04) give 0x08 and pass. Properties 0x12 (READ plus NOTIFY) give
        // 0 and throw. This check comes before the busy check, so an unwritable characteristic
        // throws IOException even while another write is pending.
        if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            throw new IOException("This characteristic is not writable");
        }

        if (isWriting.get()) throw new IllegalStateException("Already running");
        if (mBluetoothGatt == null) throw new IllegalStateException("Not connected GATT Server");

        // Reset before the flag is raised and the call posted, so a refused call or a timeout
        // leaves it false and ends in IOException.
        isWriteSuccess = false;
        isWriting.set(true);
        writingCharacteristic = characteristic;

        mWriteTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "writeCharacteristic: Timeout");
                wakeup(isWriting);
            }
        }, timeout);
        // Re-checks the connection on the main thread, because it may have dropped since the check
        // above. A false return from writeCharacteristic means the stack did not start the write,
        // so no callback will come and the wait is released here.
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothGatt == null) {
                    Log.e(TAG, "Not connected GATT Server");
                    isWriting.set(false);
                    wakeup(isWriting);
                    return;
                }
                if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                    isWriting.set(false);
                    wakeup(isWriting);
                }
            }
        });
        // The wait ends through onCharacteristicWrite, the refusal path above, the timeout or
        // forceUnlock. Only onCharacteristicWrite can set isWriteSuccess.
        waitForProcessEnd(isWriting);
        mWriteTimeoutHandler.removeCallbacksAndMessages(null);
        if (!isWriteSuccess) {
            throw new IOException("characteristic write failed");
        }
    }

    public BluetoothGattCharacteristic readCharacteristic(final BluetoothGattCharacteristic characteristic, int timeout) throws IOException {

        log(TAG, "readCharacteristic");
        if (characteristic == null) {
            throw new IllegalArgumentException("null Characteristic");
        }
        // PROPERTY_READ is 0x02. Properties 0x0A pass this check, while 0x08 (write only) throws.
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            throw new IOException("This characteristic is not readable");
        }

        if (isReading.get()) throw new IllegalStateException("Already running");
        if (mBluetoothGatt == null) throw new IllegalStateException("Not connected GATT Server");

        // Result and success flag are reset, so a value left from an earlier read is never
        // returned.
        readCharacteristicResult = null;
        isReadSuccess = false;
        isReading.set(true);
        readingCharacteristic = characteristic;

        mReadTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "readCharacteristic: Timeout");
                wakeup(isReading);
            }
        }, timeout);
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothGatt == null) {
                    Log.e(TAG, "Not connected GATT Server");
                    isReading.set(false);
                    wakeup(isReading);
                    return;
                }
                // As with writes, a call the stack refuses releases the wait at once, and the read
                // fails with IOException.
                if (!mBluetoothGatt.readCharacteristic(characteristic)) {
                    isReading.set(false);
                    wakeup(isReading);
                }
            }
        });
        waitForProcessEnd(isReading);
        mReadTimeoutHandler.removeCallbacksAndMessages(null);
        // The returned object is the callback's characteristic, and its value holds the bytes just
        // read.
        if (isReadSuccess) {
            return readCharacteristicResult;
        } else {
            throw new IOException("characteristic read failed");
        }
    }

    public void writeDescriptor(final BluetoothGattDescriptor descriptor, int timeout) throws IOException {

        log(TAG, "writeDescriptor");
        // Unlike writeCharacteristic, the busy check comes before the null check, and no property
        // check is made. The descriptor must already hold the value to write, as setNotification
        // arranges.
        if (isWritingDescriptor.get()) throw new IllegalStateException("Already running");
        if (descriptor == null) throw new IllegalArgumentException("null Descriptor");
        if (mBluetoothGatt == null) throw new IllegalStateException("Not connected GATT Server");

        isWriteDescriptorSuccess = false;
        isWritingDescriptor.set(true);
        // Only the owning characteristic is recorded, and onDescriptorWrite matches on its UUID.
        writingDescriptorCharacteristic = descriptor.getCharacteristic();

        mWriteDescriptorTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "writeDescriptor: Timeout");
                wakeup(isWritingDescriptor);
            }
        }, timeout);
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothGatt == null) {
                    Log.e(TAG, "Not connected GATT Server");
                    isWritingDescriptor.set(false);
                    wakeup(isWritingDescriptor);
                    return;
                }
                // A false return means the write was not started, so the wait is released at once
                // and the call fails with IOException.
                if (!mBluetoothGatt.writeDescriptor(descriptor)) {
                    isWritingDescriptor.set(false);
                    wakeup(isWritingDescriptor);
                }
            }
        });
        waitForProcessEnd(isWritingDescriptor);
        mWriteDescriptorTimeoutHandler.removeCallbacksAndMessages(null);
        if (!isWriteDescriptorSuccess) {
            throw new IOException("descriptor write failed");
        }
    }

    /**
     * Same pattern as readCharacteristic. It returns the descriptor delivered to onDescriptorRead,
     * whose value holds the bytes read.
     */
    public BluetoothGattDescriptor readDescriptor(final BluetoothGattDescriptor descriptor, int timeout) throws IOException {

        log(TAG, "readDescriptor");
        if (isReadingDescriptor.get()) throw new IllegalStateException("Already running");
        if (descriptor == null) throw new IllegalArgumentException("null Descriptor");
        if (mBluetoothGatt == null) throw new IllegalStateException("Not connected GATT Server");

        readCharacteristicDescriptorResult = null;
        isReadDescriptorSuccess = false;
        isReadingDescriptor.set(true);
        readingDescriptorCharacteristic = descriptor.getCharacteristic();

        mReadDescriptorTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "readDescriptor: Timeout");
                wakeup(isReadingDescriptor);
            }
        }, timeout);
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothGatt == null) {
                    Log.e(TAG, "Not connected GATT Server");
                    isReadingDescriptor.set(false);
                    wakeup(isReadingDescriptor);
                    return;
                }
                if (!mBluetoothGatt.readDescriptor(descriptor)) {
                    isReadingDescriptor.set(false);
                    wakeup(isReadingDescriptor);
                }
            }
        });
        waitForProcessEnd(isReadingDescriptor);
        mReadDescriptorTimeoutHandler.removeCallbacksAndMessages(null);
        if (isReadDescriptorSuccess) {
            return readCharacteristicDescriptorResult;
        } else {
            throw new IOException("descriptor read failed");
        }
    }

    /**
     * Works in two steps. setCharacteristicNotification makes the local stack deliver updates to
     * onCharacteristicChanged, and writing the configuration descriptor tells the peripheral to
     * send them. The first step runs on the calling thread, not through the main Looper.
     */
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enable, int timeout) throws IOException {

        log(TAG, "setNotification");
        if (characteristic == null) {
            throw new IllegalArgumentException("null Characteristic");
        }

        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            throw new IOException("This characteristic is not supported");
        }

        if (mBluetoothGatt == null) {
            throw new IllegalStateException("Not connected GATT Server");
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor settingDescriptor = characteristic.getDescriptor(CHARACTERISTIC_SETTING_UUID);
        if (enable) {
            settingDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            settingDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        writeDescriptor(settingDescriptor, timeout);
    }

    /**
     * Same two steps for indications, which the peripheral sends with acknowledgement. Disabling
     * writes the shared disable value, which the standard uses to turn off both notifications and
     * indications.
     */
    public void setIndication(BluetoothGattCharacteristic characteristic, boolean enable, int timeout) throws IOException {

        log(TAG, "setIndication");
        if (characteristic == null) {
            throw new IllegalArgumentException("null Characteristic");
        }

        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
            throw new IOException("This characteristic is not supported");
        }

        if (mBluetoothGatt == null) {
            throw new IllegalStateException("Not connected GATT Server");
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor settingDescriptor = characteristic.getDescriptor(CHARACTERISTIC_SETTING_UUID);
        if (enable) {
            settingDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        } else {
            settingDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        writeDescriptor(settingDescriptor, timeout);
    }

    /**
     * Affects only log(). Messages written directly with Log.e and Log.w appear regardless.
     */
    public void setDebug(boolean debug) {
        debugLog = debug;
    }

    /**
     * Null until service discovery has succeeded, and null again after a disconnect.
     */
    public BluetoothGatt getGatt() {
        return mBluetoothGatt;
    }

    /**
     * Uses the non-short-circuit | so every flag is read. The result is true while any operation
     * kind has a caller blocked or about to block.
     */
    public boolean getLockState() {
        return isScanRunning.get() | isConnecting.get() | isDisconnecting.get() |
                isWriting.get() | isReading.get() | isWritingDescriptor.get() | isReadingDescriptor.get();
    }

    /**
     * Releases every blocked caller. Each released read or write finds its success flag false and
     * throws IOException, and a released connect fails unless discovery already set
     * mBluetoothGatt. Bluetooth calls already started are not cancelled, and their callbacks may
     * still arrive.
     */
    public void forceUnlock() {
        wakeup(isScanRunning);

        wakeup(isConnecting);
        wakeup(isDisconnecting);

        wakeup(isWriting);
        wakeup(isReading);
        wakeup(isWritingDescriptor);
        wakeup(isReadingDescriptor);
    }

    /**
     * The TAG parameter shadows the field, and each caller passes the field.
     */
    private void log(String TAG, String text) {
        if (debugLog) {
            Log.i(TAG, text);
        }
    }

    /**
     * Logs the name of a failing GATT status from the error branches of the callbacks. Codes
     * outside the listed constants log as Unknown.
     */
    private void reportError(int status) {
        final String TAG = "LazyBLEWrapper[GATT]";
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                Log.e(TAG, "GATT_SUCCESS");
                break;
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                Log.e(TAG, "GATT_READ_NOT_PERMITTED");
                break;
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                Log.e(TAG, "GATT_WRITE_NOT_PERMITTED");
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                Log.e(TAG, "GATT_INSUFFICIENT_AUTHENTICATION");
                break;
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                Log.e(TAG, "GATT_REQUEST_NOT_SUPPORTED");
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                Log.e(TAG, "GATT_INSUFFICIENT_ENCRYPTION");
                break;
            case BluetoothGatt.GATT_INVALID_OFFSET:
                Log.e(TAG, "GATT_INVALID_OFFSET");
                break;
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                Log.e(TAG, "GATT_INVALID_ATTRIBUTE_LENGTH");
                break;
            case BluetoothGatt.GATT_FAILURE:
                Log.e(TAG, "GATT_FAILURE");
                break;
            default:
                Log.e(TAG, "Unknown");
                break;
        }
    }

    /**
     * The flag is checked before each wait, so a wakeup that happens before this thread arrives is
     * not lost. The loop also absorbs spurious wakeups. Returns true when released normally.
     */
    private boolean waitForProcessEnd(SynchroIsRunning instance) {
        log(TAG, "waitForProcessEnd: Sleep...");
        try {
            synchronized (instance) {
                while (instance.get()) {
                    instance.wait();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, clears the flag, restores the thread's interrupt
            // status and returns false.
            Log.e(TAG, "waitForProcessEnd: Interrupt!!!");
            synchronized (instance) {
                instance.set(false);
            }
            Thread.currentThread().interrupt();
            return false;
        }
        log(TAG, "waitForProcessEnd: Good Morning!");
        return true;
    }

    /**
     * Setting the flag false under the monitor the waiter uses is what lets the waiter's loop
     * exit. notifyAll releases every thread waiting on this flag.
     */
    private void wakeup(SynchroIsRunning instance) {
        log(TAG, "wakeup: WakeUp!!!");
        synchronized (instance) {
            instance.set(false);
            instance.notifyAll();
        }
    }

    /**
     * One advertisement: the device, its signal strength in dBm and the raw advertising record as
     * received.
     */
    public static class LeScanResult {
        final private BluetoothDevice device;
        final private int rssi;
        final private byte[] data;

        public LeScanResult(BluetoothDevice device, int rssi, byte[] data) {
            this.device = device;
            this.rssi = rssi;
            this.data = data;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public int getRssi() {
            return rssi;
        }

        public byte[] getData() {
            return data;
        }
    }

    /**
     * Invoked on the main thread for every characteristic change, from any characteristic.
     */
    public static interface NotificationCallback {
        public void onNotification(NotificationCache notification);
    }

    public static interface DisconnectCallback {
        public void onDisconnect();
    }

    /**
     * Snapshot of a changed characteristic's UUID and value reference, taken on the GATT callback
     * thread.
     */
    public static class NotificationCache {
        final private UUID uuid;
        final private byte[] value;

        public NotificationCache(BluetoothGattCharacteristic characteristic) {
            this.uuid = characteristic.getUuid();
            this.value = characteristic.getValue();
        }

        public UUID getUuid() {
            return uuid;
        }

        public byte[] getValue() {
            return value;
        }
    }

    /**
     * A mutable flag object rather than a boolean, so it can serve as a wait/notify monitor. get
     * and set take no lock themselves, and waitForProcessEnd and wakeup lock the object around
     * their use.
     */
    private class SynchroIsRunning {
        private boolean isRunning = false;

        public SynchroIsRunning(boolean defaultValue) {
            set(defaultValue);
        }

        public boolean get() {
            return isRunning;
        }

        public void set(boolean running) {
            isRunning = running;
        }
    }


}
