/*
 * Plays one BLE temperature logger toward the app through Robolectric's Bluetooth shadows. powerOn
 * installs accept as the connection interceptor for the logger's address; each accepted connection
 * builds the GATT service afresh, wraps the app's callback in Link, and clears the notification
 * set and any half-received request. Link passes each write on DCMD or DDAT to receive, which
 * assembles the request and hands it to answer, then execute and reply, and send splits the reply
 * into Ucmd and Udat notifications. downloadPos is kept between commands, so a download header
 * (0x49) resets it and each download-data request (0x41) continues from it.
 */
package standin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for one BLE temperature logger (manufacturer id 914), carried by Robolectric's Bluetooth
 * shadows. It advertises its short local name, serial, battery and current reading, and serves the
 * GATT service 6e400001-…: a request is a 20-byte header on Dcmd plus 16-byte blocks on Ddat, the
 * reply a header notification on Ucmd plus blocks on Udat. It checks every request frame (layout,
 * CRC-16, checksums) and fails the run on a bad one. It answers current value (0x33), download
 * header (0x49), download data (0x41, in chunks), record stop (0x32) and record start (0x3C) from
 * the log of raw readings it holds; record start clears the log and takes the new interval and
 * start time. Raw value = °C × 10 + 1000.
 */
public class TrLoggerDevice {
    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca42");
    private static final UUID DCMD = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca42");
    private static final UUID DDAT = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca42");
    private static final UUID DCFM = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca42");
    private static final UUID UCMD = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca42");
    private static final UUID UDAT = UUID.fromString("6e400006-b5a3-f393-e0a9-e50e24dcca42");
    private static final UUID UCFM = UUID.fromString("6e400007-b5a3-f393-e0a9-e50e24dcca42");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int COMPANY_ID = 914;
    private static final int ACK = 0x06;
    /** Bytes of samples sent per download-data reply. */
    private static final int CHUNK = 32;

    public final String address;
    public final long serialNo;
    public final String localName;
    public int batteryLevel;
    public int currentRaw;
    public int recIntervalSec;
    public long recStartSec;
    public boolean recording = true;
    public final List<Integer> log = new ArrayList<>();
    /** Commands answered, in order. */
    public final List<Integer> commands = new ArrayList<>();

    private int downloadPos;
    private byte[] request;
    private final Set<UUID> notifying = new HashSet<>();

    public TrLoggerDevice(String address, long serialNo, String localName, int batteryLevel,
                          int recIntervalSec, long recStartSec, int... rawLog) {
        this.address = address;
        this.serialNo = serialNo;
        this.localName = localName;
        this.batteryLevel = batteryLevel;
        this.recIntervalSec = recIntervalSec;
        this.recStartSec = recStartSec;
        for (int raw : rawLog) {
            log.add(raw);
        }
        currentRaw = rawLog.length > 0 ? rawLog[rawLog.length - 1] : 1000;
    }

    private static BluetoothAdapter adapter(Context context) {
        return context.getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Makes the device reachable: a GATT connection to its address reaches this device. */
    public TrLoggerDevice powerOn(Context context) {
        BluetoothDevice device = adapter(context).getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        return this;
    }

    /** One advertising packet, heard by running scans and replayed to scans started later. */
    public void advertise(Context context) {
        ByteBuffer mfr = ByteBuffer.allocate(26).order(ByteOrder.LITTLE_ENDIAN);
        mfr.putShort((short) COMPANY_ID).putInt((int) serialNo).put((byte) 0).put((byte) 1)
                .putShort((short) currentRaw).putShort((short) 0).put((byte) batteryLevel);
        byte[] name = localName.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        record.write(name.length + 1);
        record.write(0x08);
        record.write(name, 0, name.length);
        record.write(27);
        record.write(0xFF);
        record.write(mfr.array(), 0, 26);
        BluetoothLeScanner scanner = adapter(context).getBluetoothLeScanner();
        ScanResult result = new ScanResult(adapter(context).getRemoteDevice(address),
                ScanRecord.parseFromBytes(record.toByteArray()), -60, SystemClock.elapsedRealtimeNanos());
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(1 /* CALLBACK_TYPE_ALL_MATCHES */, result);
        }
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        for (UUID uuid : new UUID[]{DCMD, DDAT, DCFM, UCMD, UDAT, UCFM}) {
            boolean down = uuid.equals(DCMD) || uuid.equals(DDAT);
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, down ? write : notify,
                    down ? BluetoothGattCharacteristic.PERMISSION_WRITE : BluetoothGattCharacteristic.PERMISSION_READ);
            if (!down) {
                ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(ch);
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        // Link overrides only the connection-state, service-discovery, descriptor-write and
        // characteristic-write callbacks. Any other callback the shadow delivers (reads, MTU,
        // RSSI) reaches BluetoothGattCallback's empty default, so over this link the app's own
        // callback never hears of it, unlike a real connection, where those calls reach the app.
        shadow.setGattCallback(new Link(shadow.getGattCallback(), service));
        notifying.clear();
        request = null;
        gatt.connect();
    }

    /** Sits between the shadow GATT and the app's callback and feeds the app's writes to the device. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattService service;

        Link(BluetoothGattCallback app, BluetoothGattService service) {
            this.app = app;
            this.service = service;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(uuid);
            } else {
                notifying.remove(uuid);
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            // Taken before the app hears of the write: its thread then puts the next block in ch.
            byte[] value = ch.getValue().clone();
            app.onCharacteristicWrite(gatt, ch, status);
            byte[] reply = receive(ch.getUuid(), value);
            if (reply != null) {
                send(gatt, reply);
            }
        }

        private void send(BluetoothGatt gatt, byte[] frame) {
            if (!notifying.contains(UCMD) || !notifying.contains(UDAT)) {
                return; // notifications off: the reply never reaches the app
            }
            byte[] header = new byte[20];
            ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).put((byte) 1).putShort((short) frame.length);
            notify(gatt, service.getCharacteristic(UCMD), header);
            for (int no = 0; no * 16 < frame.length; no++) {
                byte[] block = new byte[20];
                ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).putShort((short) no).putShort((short) 0)
                        .put(frame, no * 16, Math.min(16, frame.length - no * 16));
                notify(gatt, service.getCharacteristic(UDAT), block);
            }
        }

        private void notify(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
            ch.setValue(value);
            app.onCharacteristicChanged(gatt, ch, value.clone());
        }
    }

    /** Collects the header and blocks of one request; returns the reply frame once it is complete. */
    private byte[] receive(UUID uuid, byte[] value) {
        ByteBuffer in = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        if (uuid.equals(DCMD)) {
            check(value.length == 20 && in.get() == 1 && in.get() == 1, "request header", value);
            request = new byte[in.getShort() & 0xFFFF];
            return null;
        }
        if (!uuid.equals(DDAT)) {
            return null;
        }
        check(request != null && value.length == 20, "data block without header", value);
        int no = in.getShort() & 0xFFFF;
        int offset = no * 16;
        check(offset < request.length, "block number", value);
        System.arraycopy(value, 4, request, offset, Math.min(16, request.length - offset));
        if (offset + 16 < request.length) {
            return null;
        }
        byte[] frame = request;
        request = null;
        return answer(frame);
    }

    private byte[] answer(byte[] frame) {
        int length = frame.length;
        ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        check(length >= 20 && in.get() == 1 && (in.get() & 0xFF) == 0x9F && in.get() == 0, "frame start", frame);
        check((in.getShort() & 0xFFFF) == length - 9, "frame length", frame);
        int crc = crc16(frame, length - 4);
        check((frame[length - 4] & 0xFF) == crc >> 8 && (frame[length - 3] & 0xFF) == (crc & 0xFF), "frame CRC-16", frame);
        check(in.getShort(length - 2) == (short) sum(frame, 0, length - 2), "frame checksum", frame);
        in.position(9);
        check(in.get() == 1, "data start", frame);
        int command = in.get() & 0xFF;
        in.get();
        int size = in.getShort() & 0xFFFF;
        check(14 + size + 2 == length - 4, "data length", frame);
        check(in.getShort(14 + size) == (short) sum(frame, 9, 14 + size), "data checksum", frame);
        in.limit(14 + size);
        ByteBuffer data = in.slice().order(ByteOrder.LITTLE_ENDIAN);
        commands.add(command);
        return reply(command, execute(command, data));
    }

    private byte[] execute(int command, ByteBuffer data) {
        ByteBuffer out;
        switch (command) {
            case 0x33: // current value
                out = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) currentRaw);
                break;
            case 0x49: // download header by data number
                downloadPos = 0;
                out = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
                out.putShort((short) recIntervalSec).putLong(recStartSec).put((byte) 0).put((byte) 0)
                        .putInt(log.size() * recIntervalSec);
                out.putInt(26, log.size()).putShort(30, (short) (log.size() * 2)).putShort(32, (short) (log.size() * 2))
                        .putInt(36, (int) serialNo).put(40, (byte) batteryLevel);
                break;
            case 0x41: // download data, the next chunk
                int bytes = Math.min(CHUNK, log.size() * 2 - downloadPos);
                out = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
                for (; out.hasRemaining(); downloadPos += 2) {
                    out.putShort((short) (int) log.get(downloadPos / 2));
                }
                break;
            case 0x32: // record stop
                recording = false;
                out = ByteBuffer.allocate(0);
                break;
            case 0x3C: // record start: new interval and start time, empty log
                check(data.remaining() == 64, "record start settings", data.array());
                recIntervalSec = data.getShort() & 0xFFFF;
                recStartSec = data.getLong();
                log.clear();
                recording = true;
                out = ByteBuffer.allocate(0);
                break;
            default:
                throw new IllegalStateException("TR logger: unknown command " + Integer.toHexString(command));
        }
        return out.array();
    }

    /** Outer frame 01 9F ACK, size, inner frame (01 cmd ACK size data checksum), CRC-16, checksum. */
    private static byte[] reply(int command, byte[] data) {
        ByteBuffer inner = ByteBuffer.allocate(7 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        inner.put((byte) 1).put((byte) command).put((byte) ACK).putShort((short) data.length).put(data);
        inner.putShort((short) sum(inner.array(), 0, 5 + data.length));
        ByteBuffer out = ByteBuffer.allocate(9 + inner.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 1).put((byte) 0x9F).put((byte) ACK).putShort((short) inner.capacity()).put(inner.array());
        int crc = crc16(out.array(), out.position());
        out.put((byte) (crc >> 8)).put((byte) crc);
        out.putShort((short) sum(out.array(), 0, out.position()));
        return out.array();
    }

    private static int sum(byte[] bytes, int from, int to) {
        int sum = 0;
        while (from < to) {
            sum += bytes[from++] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    /** CRC-16, polynomial x^16 + x^12 + x^5 + 1, MSB first, initial value 0. */
    private static int crc16(byte[] bytes, int length) {
        int crc = 0;
        for (int i = 0; i < length * 8; i++) {
            int top = ((crc >> 15) ^ (bytes[i / 8] >> (7 - i % 8))) & 1;
            crc = ((crc << 1) & 0xFFFF) ^ (top * 0x1021);
        }
        return crc;
    }

    private static void check(boolean ok, String what, byte[] bytes) {
        if (!ok) {
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02X ", b));
            }
            throw new IllegalStateException("TR logger: bad " + what + ": " + hex);
        }
    }
}
