/*
 * Talks to a device through one GATT service. Commands are framed, announced by a header on Dcmd
 * and sent as blocks on Ddat, and replies come back as notifications on Ucmd and Udat. connect
 * must run first because it turns on those notifications. Every public request goes through
 * sendRecv. It sets the wrapper's single notification callback, writes the request, waits on a
 * one-slot queue for the reassembled frame and clears the callback on exit. For that reason two
 * requests must not overlap.
 */
package com.caldavo.library.ble.tr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.caldavo.library.ble.LazyBLEWrapper;
import com.caldavo.library.ble.tr.dto.TrBlockData;
import com.caldavo.library.ble.tr.dto.TrBlockHeader;
import com.caldavo.library.ble.tr.dto.TrCurrentValue;
import com.caldavo.library.ble.tr.dto.TrDownloadData;
import com.caldavo.library.ble.tr.dto.TrDownloadHeader;
import com.caldavo.library.ble.tr.dto.TrGetCurrentValue;
import com.caldavo.library.ble.tr.dto.TrGetDownloadData;
import com.caldavo.library.ble.tr.dto.TrGetDownloadHeaderByDataNo;
import com.caldavo.library.ble.tr.dto.TrRecStart;
import com.caldavo.library.ble.tr.dto.TrRecStartResult;
import com.caldavo.library.ble.tr.dto.TrRecStop;
import com.caldavo.library.ble.tr.dto.TrRecStopResult;
import com.caldavo.library.ble.tr.dto.TrRecvFrame;
import com.caldavo.library.ble.tr.dto.TrSendData;
import com.caldavo.library.ble.tr.dto.TrSendFrame;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

class TrClientBle implements TrClient {

    private static final String TAG = TrClientBle.class.getSimpleName();

    private static final UUID TDUD_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca42");

    private static final UUID Dcmd_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca42");
    private static final UUID Ddat_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca42");
    private static final UUID Dcfm_CHAR_UUID = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca42");

    private static final UUID Ucmd_CHAR_UUID = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca42");
    private static final UUID Udat_CHAR_UUID = UUID.fromString("6e400006-b5a3-f393-e0a9-e50e24dcca42");
    private static final UUID Ucfm_CHAR_UUID = UUID.fromString("6e400007-b5a3-f393-e0a9-e50e24dcca42");

    private final Context context;
    private final BluetoothDevice device;
    private final int timeoutMillis;

    private final LazyBLEWrapper ble;

    public TrClientBle(Context context, String address, int timeoutMillis) {
        // The application context is kept so the client does not hold on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        // getRemoteDevice rejects a malformed address with IllegalArgumentException, so a bad
        // address fails here rather than in connect.
        this.device = adapter.getRemoteDevice(address);
        this.timeoutMillis = timeoutMillis;
        this.ble = new LazyBLEWrapper();
    }

    @Override
    public void connect() throws IOException {
        // Notifications are enabled on Dcfm, Ucmd and Udat; Dcmd and Ddat are only written to.
        ble.connect(context, device, timeoutMillis);
        ble.setNotify(TDUD_SERVICE_UUID, Dcfm_CHAR_UUID, true, timeoutMillis);
        ble.setNotify(TDUD_SERVICE_UUID, Ucmd_CHAR_UUID, true, timeoutMillis);
        ble.setNotify(TDUD_SERVICE_UUID, Udat_CHAR_UUID, true, timeoutMillis);
    }

    @Override
    public void disconnect() {
        ble.disconnect(timeoutMillis);
    }

    @Override
    public void forceDisconnect() {
        ble.forceDisconnect();
    }

    @Override
    public TrCurrentValue getCurrentValue() throws IOException {
        return TrCurrentValue.parse(sendRecv(new TrGetCurrentValue()));
    }

    @Override
    public TrDownloadHeader getDownloadHeaderByDataNo(int dataNo) throws IOException {
        return TrDownloadHeader.parse(sendRecv(new TrGetDownloadHeaderByDataNo(dataNo)));
    }

    @Override
    public TrDownloadData getDownloadData() throws IOException {
        return TrDownloadData.parse(sendRecv(new TrGetDownloadData(0)));
    }

    @Override
    public TrRecStartResult recStart(TrRecStart param) throws IOException {
        return TrRecStartResult.parse(sendRecv(param));
    }

    @Override
    public TrRecStopResult recStop() throws IOException {
        return TrRecStopResult.parse(sendRecv(new TrRecStop()));
    }

    private byte[] sendRecv(TrSendData cmd) throws IOException {
        // A capacity of one holds the single reply frame this request expects.
        BlockingQueue<TrRecvFrame> queue = new ArrayBlockingQueue<>(1);

        ble.setNotificationCallback(new LazyBLEWrapper.NotificationCallback() {
            // Reassembly state for the reply; it lives in this callback instance, so each sendRecv
            // starts with no header and no buffer.
            private TrBlockHeader header;
            private ByteBuffer recvBuf;
            private int lastBlockNo;

            @Override
            public void onNotification(LazyBLEWrapper.NotificationCache cache) {
                UUID uuid = cache.getUuid();
                if (Ucmd_CHAR_UUID.equals(uuid)) {
                    // A Ucmd notification starts a new reply. A negative size discards any partial
                    // reply; otherwise the buffer is sized to the announced length.
                    TrBlockHeader parsed = TrBlockHeader.parse(cache.getValue());
                    if (parsed.getDataSize() < 0) {
                        Log.w(TAG, "データサイズ不正のためスキップ:" + parsed.getDataSize());
                        header = null;
                        recvBuf = null;
                        return;
                    }
                    header = parsed;
                    // Index of the final 16-byte block; for example, 40 bytes gives ceil(2.5)-1 =
                    // 2, so blocks 0 and 1 are full and block 2 carries the last 8 bytes.
                    lastBlockNo = (int) Math.ceil(((double) header.getDataSize()) / 16) - 1;
                    recvBuf = ByteBuffer.allocate(header.getDataSize()).order(ByteOrder.LITTLE_ENDIAN);
                } else if (Udat_CHAR_UUID.equals(uuid)) {
                    TrBlockData blockData = TrBlockData.parse(cache.getValue());
                    if (header == null) {
                        Log.w(TAG, "ヘッダなしのためスキップ:" + blockData.dump());
                        return;
                    }
                    // Computed as a long so that blockNo * 16 cannot overflow before the range
                    // check.
                    long offset = (long) blockData.getBlockNo() * 16;
                    if (blockData.getBlockNo() < 0 || offset > recvBuf.capacity()) {
                        Log.w(TAG, "ブロック番号不正のためスキップ:" + blockData.dump());
                        return;
                    }
                    byte[] block = blockData.getBlockData();
                    ((Buffer) recvBuf).position((int) offset);
                    // Blocks before the last are copied whole at their offset; a repeated block
                    // number overwrites the same bytes.
                    if (blockData.getBlockNo() < lastBlockNo) {
                        if (block.length > recvBuf.remaining()) {
                            Log.w(TAG, "ブロック長不正のためスキップ:" + blockData.dump());
                            return;
                        }
                        recvBuf.put(block);
                    } else {
                        // The last block is cut to the bytes still missing from its offset, 8 in
                        // the 40-byte example. Receiving it completes the frame; nothing counts
                        // the earlier blocks.
                        int length = header.getDataSize() - recvBuf.position();
                        if (length > block.length) {
                            Log.w(TAG, "ブロック長不正のためスキップ:" + blockData.dump());
                            return;
                        }
                        recvBuf.put(block, 0, length);
                        // array() returns the whole backing array, which is exactly dataSize bytes
                        // because the buffer was allocated to that size.
                        TrRecvFrame frame = TrRecvFrame.parse(recvBuf.array());
                        try {
                            queue.put(frame);
                        } catch (InterruptedException e) {
                            Log.wtf(TAG, "受信キューに追加できない", e);
                        }
                    }
                }
            }
        });

        // The header carries the length of the framed request, so framing must finish before the
        // header is built.
        byte[] sendBuf = new TrSendFrame(cmd).createBytes();
        TrBlockHeader header = TrBlockHeader.create(sendBuf.length);

        // The callback is already installed, so a reply cannot arrive unseen; the header goes to
        // Dcmd before the blocks go to Ddat in order.
        ble.writeData(header.createBytes(), TDUD_SERVICE_UUID, Dcmd_CHAR_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, timeoutMillis);
        for (TrBlockData d : TrBlockData.split(sendBuf)) {
            ble.writeData(d.createBytes(), TDUD_SERVICE_UUID, Ddat_CHAR_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, timeoutMillis);
        }
        try {
            // Waits up to timeoutMillis after the last write; a null result means no complete
            // reply arrived in time.
            TrRecvFrame frame = queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            if (frame == null) {
                throw new IOException("受信タイムアウト");
            }
            return frame.getBytes();
        } catch (InterruptedException e) {
            throw new IOException("受信中断");
        } finally {
            // Clearing the callback in finally keeps late notifications away from this request's
            // state after it returns or throws.
            ble.setNotificationCallback(null);
        }
    }
}
