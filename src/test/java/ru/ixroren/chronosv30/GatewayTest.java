/*
 * Tests the app's UDP link against a socket the test binds itself. setUp opens it with a 100 ms
 * receive timeout, starts the activity and waits for the app's socket. frame builds one 31-byte
 * frame, send packs frames into one datagram for the app's local port, and received collects the
 * app's outgoing frames of one event while letting the UI run.
 */
package ru.ixroren.chronosv30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gateway's side of the UDP link, played by the test on 127.0.0.1:1309. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    DatagramSocket gateway;
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        gateway = new DatagramSocket(1309, InetAddress.getByName("127.0.0.1"));
        // Without the timeout receive would block for good; with it the loops can keep calling
        // Ui.idle and checking their deadlines.
        gateway.setSoTimeout(100);
        a = Ui.start();
        // send needs the app's port, which is known only once its socket exists.
        Ui.waitFor("app socket", () -> a.deviceExchangeThread.udpSocket != null);
    }

    @After
    public void tearDown() {
        Ui.controller.pause().stop().destroy();
        gateway.close();
    }

    /**
     * The 15-byte block at offset 15 holds 0xAA 0x55, the source node, a zero, the event, the
     * 16-bit param, the 32-bit seconds and the 16-bit milliseconds, all low byte first, then 0xDE
     * 0xAD.
     */
    static byte[] frame(int src, int event, int param, long s, int ms) {
        byte[] f = new byte[31];
        f[0] = 0x7E;
        f[2] = 27;
        f[3] = (byte) 0x90;
        byte[] block = {(byte) 0xAA, 0x55, (byte) src, 0, (byte) event, (byte) param, (byte) (param >> 8),
                (byte) s, (byte) (s >> 8), (byte) (s >> 16), (byte) (s >> 24), (byte) ms, (byte) (ms >> 8),
                (byte) 0xDE, (byte) 0xAD};
        System.arraycopy(block, 0, f, 15, block.length);
        byte cs = 0;
        for (int i = 3; i < 30; i++)
            cs += f[i];
        // The last byte is 0xFF minus the 8-bit wrapping sum of bytes 3 to 29.
        f[30] = (byte) (0xFF - cs);
        return f;
    }

    void send(byte[]... frames) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] f : frames)
            out.write(f);
        byte[] d = out.toByteArray();
        // The frames go out in one datagram in argument order, so the app has to split them
        // itself.
        gateway.send(new DatagramPacket(d, d.length, InetAddress.getByName("127.0.0.1"), a.deviceExchangeThread.udpSocket.getLocalPort()));
    }

    /** Blocks the app sent to the gateway, as [node, event, param low] each, for about a second. */
    List<int[]> received(int event) throws Exception {
        List<int[]> got = new ArrayList<>();
        // The loop runs until 1.5 s have passed, so each call takes that long even when the frames
        // came early.
        long end = System.currentTimeMillis() + 1500;
        byte[] buf = new byte[1024];
        while (System.currentTimeMillis() < end) {
            Ui.idle();
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                gateway.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            }
            // Only the first frame of each datagram is checked; node, event and param low sit at
            // bytes 20 to 22, and byte 24 is kept as a fourth value.
            if (p.getLength() > 22 && buf[0] == 0x7E && buf[21] == (byte) event)
                got.add(new int[]{buf[20] & 0xFF, buf[21], buf[22] & 0xFF, buf[24] & 0xFF});
        }
        return got;
    }

    @Test
    public void statusBlockLightsNodeAndSilenceDropsIt() throws Exception {
        byte[] buf = new byte[64];
        DatagramPacket hello = new DatagramPacket(buf, buf.length);
        Ui.waitFor("hello", () -> {
            try {
                gateway.receive(hello);
                return new String(buf, 0, hello.getLength()).equals("CHRONOS");
            } catch (Exception e) {
                return false;
            }
        });
        // The reply goes to the address the app's hello came from.
        gateway.send(new DatagramPacket("OK".getBytes(), 2, hello.getSocketAddress()));
        // Status event 3 from node 1 at 1000 s; the asserts expect the sync lamp and sensor lamp 2
        // lit and sensor lamp 0 dark.
        send(frame(1, 3, 0x40 | 0x04 | 0x4000, 1000, 0));
        Ui.waitFor("link lamp", () -> Ui.lit(a.nodesStatus[0].linkLed, a.bmpLedOn));
        assertTrue(Ui.lit(a.nodesStatus[0].syncLed, a.bmpLedOn));
        assertFalse(Ui.lit(a.nodesStatus[0].sensorLeds[0], a.bmpLedOn));
        assertTrue(Ui.lit(a.nodesStatus[0].sensorLeds[2], a.bmpLedOn));
        // Node time 1000 s is shown as 1000000 ms through dateTimeFormatter.
        assertEquals(ChronoParams.dateTimeFormatter.format(new Date(1000000L)), a.nodesStatus[0].timeVal.getText().toString());
        // bit 0x4000 asks for the time: it goes to every node (0xFF) as event 15
        assertFalse(received(15).isEmpty());
        // about 5 s without a status block turns the link lamp off
        Ui.waitFor("link lost", () -> !Ui.lit(a.nodesStatus[0].linkLed, a.bmpLedOn));
    }

    @Test
    public void twoBreaksInOneDatagramKeepArrivalOrder() throws Exception {
        send(frame(1, 4, 0, 5000, 100), frame(2, 4, 0, 5000, 200));
        // The app handles the frames on its own thread, so the test polls before checking order.
        Ui.waitFor("both breaks", () -> a.dataProcessor.hitsLog.size() == 2);
        assertEquals(1, a.dataProcessor.hitsLog.get(0).GateId);
        assertEquals(2, a.dataProcessor.hitsLog.get(1).GateId);
        List<int[]> acks = received(4);
        assertEquals(2, acks.size());
        assertEquals(1, acks.get(0)[0]);
        assertEquals(2, acks.get(1)[0]);
        // Both breaks also get a row in the race list.
        assertEquals(2, a.mlAdapter.getCount());
        Ui.waitFor("hit log file", () -> {
            try {
                String[] lines = Ui.eventFile(a, "hitslog.txt").split("\n");
                // A hit log line is time in ms, gate, signal, processed flag and arrival time,
                // which varies and is left out: 5000 s and 100 ms give 5000100.
                return lines.length == 2 && lines[0].startsWith("5000100,1,0,0,") && lines[1].startsWith("5000200,2,0,0,");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void scoreboardReplyLightsItsLamp() throws Exception {
        // Node 0x0A is the left scoreboard node; its param 152 becomes scoreboardType.
        send(frame(0x0A, 3, 152, 10, 0));
        Ui.waitFor("scoreboard lamp", () -> Ui.lit(a.imgScoreboard, a.bmpLedOn));
        assertEquals(152, a.scoreboard.scoreboardType);
    }
}
