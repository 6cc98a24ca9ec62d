/*
 * Stand-in for the wireless sensor gateway (a device this machine lacks), for trying the app here.
 * It is not part of the app. Run: java stubs/GatewayStub.java [port]   (default port 1309)
 *
 * On 127.0.0.1 it plays the gateway, its sensor blocks 1 to 5 and the scoreboard nodes 10 and 11:
 *  - answers the app's "CHRONOS" with "OK";
 *  - sends each block's status (event 3) about every second: sync bit, sensor bits (the block's
 *    mask), its clock in seconds; block 1 asks for the time (bit 0x4000) until the app sends it;
 *  - a line on standard input "NODE PARAM [NODE PARAM ...]" sends those sensor breaks (event 4)
 *    at the current time, all in one datagram;
 *  - answers the mask command (19) with event 19 carrying that mask, and the prepared-start
 *    command (38) with event 38, both from the block addressed;
 *  - echoes scoreboard packets for nodes 10 and 11 from those nodes, and "FLASH:..." with
 *    "SCOREBOARD:FLASHACK";
 *  - prints every frame it gets from the app, decoded.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

public class GatewayStub {
    static DatagramSocket socket;
    static volatile SocketAddress app;
    static int[] masks = {0, 0x3f, 0x3f, 0x3f, 0x3f, 0x3f};
    static volatile long clockOffsetMs = 0;
    static volatile boolean timeReceived = false;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1309;
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        System.out.println("gateway stand-in on 127.0.0.1:" + port);

        Thread status = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(1000);
                    ByteArrayOutputStream frames = new ByteArrayOutputStream();
                    for (int node = 1; node <= 5; node++) {
                        int param = 0x40 | masks[node];
                        if (node == 1 && !timeReceived)
                            param |= 0x4000;
                        frames.write(frame(node, 3, param));
                    }
                    send(frames.toByteArray());
                } catch (Exception e) {
                    return;
                }
            }
        });
        status.setDaemon(true);
        status.start();

        Thread input = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                String line;
                while ((line = in.readLine()) != null) {
                    String[] p = line.trim().split("\\s+");
                    ByteArrayOutputStream frames = new ByteArrayOutputStream();
                    for (int i = 0; i + 1 < p.length; i += 2)
                        frames.write(frame(Integer.parseInt(p[i]), 4, Integer.parseInt(p[i + 1])));
                    send(frames.toByteArray());
                    System.out.println("breaks sent: " + line.trim());
                }
            } catch (Exception e) {
                System.out.println("input: " + e);
            }
        });
        input.setDaemon(true);
        input.start();

        byte[] buf = new byte[1024];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            app = p.getSocketAddress();
            String text = new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1);
            if (text.startsWith("CHRONOS")) {
                send("OK".getBytes(StandardCharsets.US_ASCII));
                System.out.println("hello from " + app);
            } else if (text.startsWith("FLASH:")) {
                System.out.println("flash " + text);
                send("SCOREBOARD:FLASHACK".getBytes(StandardCharsets.US_ASCII));
            } else if (text.startsWith("SCOREBOARD:")) {
                System.out.println("scoreboard text " + text);
            } else {
                for (int i = 0; i + 17 < p.getLength(); ) {
                    if ((buf[i] & 0xFF) != 0x7E) { i++; continue; }
                    int len = (buf[i + 1] & 0xFF) * 256 + (buf[i + 2] & 0xFF);
                    if (i + len + 4 > p.getLength()) break;
                    handleBlock(buf, i + 17, len - 14);
                    i += len + 4;
                }
            }
        }
    }

    // a block from the app: AA 55, source, destination, event, parameter and time bytes, DE AD
    static void handleBlock(byte[] b, int o, int n) throws Exception {
        int node = b[o + 3] & 0xFF, event = b[o + 4] & 0xFF;
        StringBuilder bytes = new StringBuilder();
        for (int i = 5; i < n - 2; i++)
            bytes.append(String.format(" %02X", b[o + i]));
        System.out.println("from app: node " + node + " event " + event + " param" + bytes);
        int param = (b[o + 5] & 0xFF) | (b[o + 6] & 0xFF) << 8;
        if (event == 19 && node >= 1 && node <= 5) {
            masks[node] = param & 0x3f;
            send(frame(node, 19, param & 0xFF));
        } else if (event == 38) {
            send(frame(node, 38, 0));
        } else if (event == 15) {
            long ts = (b[o + 7] & 0xFFL) | (b[o + 8] & 0xFFL) << 8 | (b[o + 9] & 0xFFL) << 16 | (b[o + 10] & 0xFFL) << 24;
            clockOffsetMs = ts * 1000 - System.currentTimeMillis();
            timeReceived = true;
        } else if (node == 10 || node == 11) {
            send(frame(node, event, param));
        }
    }

    // gateway-to-app frame: 7E, length, type 0x90, 11 address bytes, the block, checksum
    static byte[] frame(int src, int event, int param) {
        long now = System.currentTimeMillis() + clockOffsetMs;
        long s = now / 1000;
        int ms = (int) (now % 1000);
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
        f[30] = (byte) (0xFF - cs);
        return f;
    }

    static void send(byte[] data) throws Exception {
        if (app != null && data.length > 0)
            socket.send(new DatagramPacket(data, data.length, app));
    }
}
