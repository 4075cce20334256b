/*
 * Runs the TR scanner and GATT client against a simulated BLE logger. It first checks what one
 * advertisement decodes to. Then, in one connected session, it downloads the logged data, stops
 * recording, restarts it with new settings, and reads the current value. Finally it checks both
 * what the client returned and what the device now holds.
 */
package com.caldavo.library.ble.tr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.caldavo.library.ble.tr.dto.TrDownloadHeader;
import com.caldavo.library.ble.tr.dto.TrRecStart;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ble.TrLoggerDevice;

/** The TR library (scanner and GATT client) against the stand-in logger. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrLoggerTest {

    @Test
    public void scanThenDownloadLogAndRestartRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        int[] log = new int[20];
        for (int i = 0; i < log.length; i++) {
            log[i] = 800 + i; // -20.0 °C upwards, 40 bytes: more than one block and one chunk
        }
        // Arguments: address, serial number, local name, battery level 2, a 60 s record interval,
        // a record start of 1_700_000_000 s, and the log above.
        TrLoggerDevice device = new TrLoggerDevice("AA:BB:CC:DD:EE:01", 0x8234ABCDL, "TR41_01", 2, 60, 1_700_000_000L, log)
                .powerOn(app);

        List<TrAdData> heard = new ArrayList<>();
        Tr.scanner(app, (address, data) -> heard.add(data)).start();
        // The advertisement reaches the scanner's callback before this call returns, so the count
        // can be checked right away.
        device.advertise(app);
        assertEquals(1, heard.size());
        assertEquals("TR41_01", heard.get(0).getLocalName());
        assertEquals(0x8234ABCDL, heard.get(0).getSerialNo());
        // The advertised value is the last logged value, 800 + 19 = 819.
        assertEquals(819, heard.get(0).getValue());
        assertEquals(2, heard.get(0).getBatteryLevel());

        // The session runs on another thread so that this thread can keep idling the main looper
        // while the client's calls wait. Any checked exception is wrapped so that the future
        // completes exceptionally.
        Future<Object[]> session = CompletableFuture.supplyAsync(() -> {
            try {
                TrClient client = Tr.client(app, "AA:BB:CC:DD:EE:01", 5000);
                client.connect();
                TrDownloadHeader header = client.getDownloadHeaderByDataNo(1);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                // Reads chunks until at least getDownloadSize bytes have arrived; here that is 40,
                // from 20 two-byte values.
                while (data.size() < header.getDownloadSize()) {
                    data.write(client.getDownloadData().getData());
                }
                client.recStop();
                TrRecStart start = new TrRecStart();
                start.setRecIntervalSec(600);
                start.setRecStartEpochTime(1_800_000_000L);
                client.recStart(start);
                int current = client.getCurrentValue().getValue();
                client.disconnect();
                return new Object[]{header, data.toByteArray(), current};
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Idles the looper for at most 2000 rounds of 2 ms each. session.get() then returns the
        // result or rethrows the session's failure.
        for (int i = 0; i < 2000 && !session.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        Object[] result = session.get();
        TrDownloadHeader header = (TrDownloadHeader) result[0];
        assertEquals(60, header.getRecIntervalSec());
        assertEquals(1_700_000_000L, header.getRecStartGmtSec());
        assertEquals(40, header.getDownloadSize());
        assertEquals(2, header.getBatteryLevel());
        byte[] expected = new byte[40];
        for (int i = 0; i < 20; i++) {
            // Each value is expected low byte first: 800 is 3 × 256 + 32, so it appears as 32 then
            // 3.
            expected[2 * i] = (byte) (800 + i);
            expected[2 * i + 1] = (byte) ((800 + i) >> 8);
        }
        assertArrayEquals(expected, (byte[]) result[1]);
        assertEquals(819, result[2]);
        assertEquals(600, device.recIntervalSec);
        assertEquals(1_800_000_000L, device.recStartSec);
        // After the stop and restart, the device's log holds no entries and it keeps the new
        // interval and start time.
        assertEquals(0, device.log.size());
    }
}
