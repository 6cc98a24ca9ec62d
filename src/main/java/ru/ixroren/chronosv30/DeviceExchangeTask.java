/*
 * Runs the UDP link between the app and a gateway that relays binary frames to timing nodes and
 * scoreboards, on a background AsyncTask. doInBackground opens the socket and announces itself
 * with a CHRONOS datagram to the gateway and to the Wi-Fi broadcast address. It then loops: it
 * fires time-based resends, drains incoming datagrams with a 5 ms timeout, handles text replies
 * and checksummed binary frames, and posts decoded blocks to MainActivity's handler. The send
 * methods wrap 15-byte command payloads through queToSend into frames handed to TxTask. Resend
 * timestamps and the per-node retry map are shared between those methods and the loop, and the map
 * is guarded by scoreboardSemaphore.
 */
package ru.ixroren.chronosv30;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Progress values carry batches of decoded blocks, and publishing the first batch is also what
 * starts txTask.
 */
public class DeviceExchangeTask extends AsyncTask<Void, ArrayDeque<DataExchangeBlock>, Void> {
    private MainActivity mainActivity;
    public ScoreboardController scoreboardController;
    String tvAddr;

    /**
     * Created in doInBackground and closed there when the loop ends or through closePort; the send
     * methods reach it only indirectly through txTask.
     */
    DatagramSocket udpSocket;

    // адрес шлюза и свой UDP-порт приложения
    static final String GATEWAY_ADDRESS = System.getProperty("chronos.gateway", "192.168.66.1");
    /**
     * Read once when the class loads, with the property value taking precedence over the default.
     * Outgoing packets use the literal port 1309 or scoreboardPort rather than this value.
     */
    static final int LOCAL_PORT = Integer.getInteger("chronos.udpPort", 1309);

    /**
     * Reset to 1309 on every received datagram, so any other value set elsewhere only lasts until
     * the next packet arrives.
     */
    int scoreboardPort = 1309;
    /**
     * Set to 1 whenever a scoreboard replies and back to 0 after 15 s of silence;
     * scoreboardPresentTs holds the time of the last change.
     */
    int scoreboardPresent = 0;
    long scoreboardPresentTs = 0;
    /**
     * Non-zero while a SCOREBOARD text payload is waiting for its ACK; the loop resends it when
     * 1.5 s have passed since this time.
     */
    long scoreboardRetryTs = 0;
    int scoreboardResendId = 0;
    /**
     * Non-zero while a FLASH message is waiting for FLASHACK, and zero otherwise.
     */
    long lastFlashSendTs = 0;
    /**
     * Non-zero while the prepare-start frame is armed for resending every 500 ms; cleared by a
     * PREPARESTART reply from node 1 or when the resend budget runs out.
     */
    long lastPreparedMessage = 0;

    /**
     * Used as a lock with one permit around scoreboardNRF24Retry, because both the send method and
     * the receive loop read and change the lists.
     */
    Semaphore scoreboardSemaphore = new Semaphore(1);
    /**
     * One queued scoreboard payload and the time it was last sent or queued; the loop resends it
     * once this time is 500 ms old.
     */
    private class ScoreboardData {
        long ts = 0;
        byte[] packet;
    }
    /**
     * Keyed by destination node id. The head of each list is the payload in flight, later entries
     * wait behind it, and a key exists only while its list has entries.
     */
    HashMap<Integer, List<ScoreboardData>> scoreboardNRF24Retry = new HashMap<>();

    InetAddress scoreboardAddress = null;
    InetAddress servaddr = null;

    int startBrightness = 20;

    long pingTS;

    /**
     * Frame counter written into every outgoing frame. It wraps as a byte and skips 0.
     */
    byte frame_id;

    /**
     * Assembly area for one incoming frame. A frame that would reach 1024 bytes is dropped.
     */
    byte[] rxBuffer = new byte[1024];
    /**
     * Collects decoded blocks from non-scoreboard nodes until processData hands a copy to the UI,
     * after which the loop clears it.
     */
    ArrayDeque<DataExchangeBlock> dataBlocks = new ArrayDeque<>();

    /**
     * Per-side sequence counters stepped by 2, so their bits 1 to 5 go into the payload to match
     * replies with the right queued entry.
     */
    int leftSendId = 0;
    int rightSendId = 0;

    /**
     * Copy of the last text scoreboard payload, kept so resendToScoreboard can rebuild the same
     * message.
     */
    byte[] scoreboardBuffer = null;
    String lastFlash;
    /**
     * Kept so resendPrepareStart can hand the identical frame, with the same frame id, back to
     * txTask.
     */
    DatagramPacket prepareStartPacket = null;
    int prepareResendCounter;

    TxTask txTask;

    public DeviceExchangeTask(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * The copy is posted instead of the live deque because the caller clears dataBlocks right
     * after this returns. publishProgress then runs onProgressUpdate on the UI thread.
     */
    protected void processData(ArrayDeque<DataExchangeBlock> dataBlocks) {
        ArrayDeque dabq = new ArrayDeque(dataBlocks);
        if (dataBlocks != null) {
            Message msg = mainActivity.updateStateHandler.obtainMessage(MainActivity.PROCESS_DATA_FROM_BLOCK, dabq);
            msg.sendToTarget();
        } else {
            mainActivity.setTVAddr(tvAddr);
        }
        publishProgress(dataBlocks);
    }

    /**
     * Starts txTask only while it is still PENDING, so later batches leave the running sender
     * alone; an AsyncTask can be executed only once.
     */
    protected void onProgressUpdate(ArrayDeque<DataExchangeBlock>... values) {
        if (txTask.getStatus() == Status.PENDING) {
            txTask.executeOnExecutor(mainActivity.poolExecutor, (Void) null);
        }
    }

    /**
     * Wraps payload b in a frame of b.length + 18 bytes and queues it on txTask. For a 15-byte
     * payload the frame is 33 bytes, the length field is 29 (0x00, 0x1D), and the checksum over
     * bytes 3 to 31 goes in byte 32. destNodeId is not used in the frame; the address fields are
     * fixed and the packet goes to servaddr. Synchronized so concurrent callers cannot get the
     * same frame_id. Before the socket setup, txTask is null and the packet is only returned.
     */
    synchronized DatagramPacket queToSend(byte[] b, int destNodeId) {
        byte cs = 0;
        byte[] message = new byte[b.length + 18];

        // frame id 0 is skipped
        for (frame_id++; frame_id == 0; frame_id++)
            ;

        message[0] = 0x7E;
        message[1] = (byte)((b.length + 14) >> 8 & 0xFF);
        message[2] = (byte)((b.length + 14) & 0xFF);
        message[3] = 0x10;
        message[4] = frame_id;
        System.arraycopy(ByteBuffer.allocate(4).putInt(0x0).array(), 0, message, 5, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(0xFFFF).array(), 0, message, 9, 4);
        System.arraycopy(ByteBuffer.allocate(2).putShort((short)(0xFFFE)).array(), 0, message, 13, 2);
        message[15] = 0x0;
        message[16] = 0x0;

        System.arraycopy(b, 0, message, 17, b.length);
        // The checksum is the byte sum from index 3 through the end of the payload, and 0xFF minus
        // that sum is stored. processReceivedBuf checks incoming frames with the same rule.
        for (int i = 3; i < b.length + 17; i++) {
            cs += message[i];
        }
        message[b.length + 17] = (byte)(0xFF - cs);
        DatagramPacket datagramPacket = new DatagramPacket(message, message.length,
                servaddr, 1309);

        if (txTask != null) {
            txTask.putDatagramPacket(datagramPacket);
        }
        return datagramPacket;
    }

    /**
     * Echoes the block's parameter and timestamp back to the source node as a SIGNALBREAK frame,
     * little-endian, between the AA 55 sync and DE AD trailer that processReceivedBuf also
     * expects.
     */
    public void sendBreakAck(DataExchangeBlock dataExchangeBlock) {
        final byte[] b = {
                (byte)0xAA, (byte)0x55, 0, dataExchangeBlock.SrcNodeId, ChronoParams.SIGNALBREAK,
                (byte)(dataExchangeBlock.Parameter & 0xFF),
                (byte)(dataExchangeBlock.Parameter >> 8 & 0xFF),
                (byte)(dataExchangeBlock.TimeStamp_s & 0xFF),
                (byte)(dataExchangeBlock.TimeStamp_s >> 8 & 0xFF),
                (byte)(dataExchangeBlock.TimeStamp_s >> 16 & 0xFF),
                (byte)(dataExchangeBlock.TimeStamp_s >> 24 & 0xFF),
                (byte)(dataExchangeBlock.TimeStamp_ms & 0xFF),
                (byte)(dataExchangeBlock.TimeStamp_ms >> 8 & 0xFF),
                (byte)0xDE, (byte)0xAD
        };

        queToSend(b, dataExchangeBlock.SrcNodeId);
    }

    /**
     * Scans a datagram byte by byte. A 0x7E starts collection, bytes 1 and 2 give the length, and
     * a frame is complete when 4 + length bytes are held, for example 33 bytes for length 29. Bad
     * checksums or overflow discard the partial frame. Decoded blocks either settle scoreboard
     * retries or are queued in dataBlocks. Returns true if the datagram held a STATUS block from
     * node 1.
     */
    boolean processReceivedBuf(int l, byte[] buffer) {
        int bi = -1;
        byte cs = 0;
        boolean startReceived = false;
        //no packet here yet
        for (int i = 0; i < l; i++) {
            if (bi == -1 && buffer[i] == 0x7E)
                bi = 0;

            if (bi != -1) {
                boolean packetReceived = false;
                rxBuffer[bi++] = buffer[i];
                if (bi >= rxBuffer.length) {
                    bi = -1;
                    continue;
                }
                // The length bytes are known only after four bytes are collected, so shorter
                // prefixes just keep collecting.
                if (bi > 3) {
                    if (4 + (rxBuffer[1] * 256 + rxBuffer[2]) == bi) {
                        cs = 0;
                        for (int j = 3; j < (rxBuffer[1] * 256 + rxBuffer[2]) + 3; j++) {
                            cs += rxBuffer[j];
                        }
                        cs = (byte)(0xFF - cs);
                        if (cs == rxBuffer[bi - 1]) {
                            packetReceived = true;
                        } else {
                            bi = -1;
                            continue;
                        }
                    }
                } else
                    continue;
                if (!packetReceived) {
                    continue;
                }
            } else {
                continue;
            }

            // Frames of this type are turned into type 0, so the 0x90 branch below skips them.
            if (rxBuffer[3] == (byte)0x8B)
                rxBuffer[3] = 0;

            if (rxBuffer[3] == (byte)0x90) {
                DataExchangeBlock dataExchangeBlock = new DataExchangeBlock();
                // Payload fields are little-endian from offset 15. A payload starting AA 55 gives
                // Sync 0x55AA, and one ending DE AD gives PostSync 0xADDE, which is the framing
                // every send method writes.
                dataExchangeBlock.Sync = (rxBuffer[16] & 0xFF) * 256 + (rxBuffer[15] & 0xFF);
                dataExchangeBlock.SrcNodeId = rxBuffer[17];
                dataExchangeBlock.DstNodeId = rxBuffer[18];
                dataExchangeBlock.EventType = rxBuffer[19];
                dataExchangeBlock.Parameter = (rxBuffer[20] & 0xFF) + (rxBuffer[21] & 0xFF) * 256;
                dataExchangeBlock.TimeStamp_s =
                        (rxBuffer[22] & 0xFF) + (rxBuffer[23] & 0xFF) * 256 +
                                (rxBuffer[24] & 0xFF) * 65536 + (rxBuffer[25] & 0xFF) * (65536 * 256);
                dataExchangeBlock.TimeStamp_ms = (rxBuffer[26] & 0xFF) + (rxBuffer[27] & 0xFF) * 256;
                dataExchangeBlock.PostSync = (rxBuffer[28] & 0xFF) + (rxBuffer[29] & 0xFF) * 256;

                if (dataExchangeBlock.Sync == 0x55AA && dataExchangeBlock.PostSync == 0xADDE) {
                    // A PREPARESTART reply from node 1 disarms the prepare-start resend timer.
                    if (dataExchangeBlock.SrcNodeId == 1) {
                        if (dataExchangeBlock.EventType == ChronoParams.STATUS)
                            startReceived = true;

                        if (dataExchangeBlock.EventType == ChronoParams.PREPARESTART)
                            lastPreparedMessage = 0;
                    }
                    // Replies from either scoreboard node mark the scoreboard present and are
                    // consumed here rather than being passed to the UI.
                    if (dataExchangeBlock.SrcNodeId == ScoreboardController.LEFT_NODE ||
                            dataExchangeBlock.SrcNodeId == ScoreboardController.RIGHT_NODE) {
                        mainActivity.updateStateHandler.obtainMessage(ChronoParams.SCOREBOARD_PRESENT).sendToTarget();
                        scoreboardPresent = 1;
                        scoreboardPresentTs = System.currentTimeMillis();

                        scoreboardController.scoreboardType = dataExchangeBlock.Parameter;

                        try {
                            if (dataExchangeBlock.EventType != ChronoParams.STATUS)
                                Log.d("scoreboard", "reply from scoreboard " + dataExchangeBlock.SrcNodeId + ":" + dataExchangeBlock.EventType + ":" + (dataExchangeBlock.Parameter & 0x3E));
                            scoreboardSemaphore.acquire();
                            if (scoreboardNRF24Retry.containsKey((int) dataExchangeBlock.SrcNodeId)) {
                                List<ScoreboardData> lsd = scoreboardNRF24Retry.get((int) dataExchangeBlock.SrcNodeId);
                                // The head entry is acknowledged only if the event code and the
                                // sequence bits 1 to 5 of the parameter both match what was sent.
                                // Any other reply leaves the queue untouched, so the loop keeps
                                // retrying.
                                if (lsd.get(0).packet[4] == dataExchangeBlock.EventType &&
                                        (dataExchangeBlock.Parameter & 0x3E) == (lsd.get(0).packet[5] & 0x3E)) {
                                    lsd.remove(0);
                                    if (lsd.size() == 0) {
                                        scoreboardNRF24Retry.remove((int) dataExchangeBlock.SrcNodeId);
                                    }
                                }
                            }
                            scoreboardSemaphore.release();
                        } catch (InterruptedException ignore) {

                        }
                    } else {
                        dataBlocks.add(dataExchangeBlock);
                    }
                }
            }
            // Reached only after a complete frame with a valid checksum, so collection restarts at
            // the next 0x7E.
            bi = -1;
        }

        return startReceived;
    }

    /**
     * Returns the broadcast address of the first interface that is up, whose name starts with wlan
     * and that has an IPv4-style broadcast. Returns the empty string when none is found or
     * enumeration throws.
     */
    private String determineHostAddress() {
        String bcastAddr = "";

        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface nif = networkInterfaces.nextElement();
                if (!nif.isUp())
                    continue;

                if (nif.getName().length() > 3 && nif.getName().substring(0, 4).equals("wlan")) {
                    List<InterfaceAddress> ifAddrList = nif.getInterfaceAddresses();
                    for (InterfaceAddress ifAddr : ifAddrList) {
                        if (ifAddr.getBroadcast() != null) {
                            return ifAddr.getBroadcast().getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        return bcastAddr;
    }

    public void closePort() {
        if (udpSocket != null)
            udpSocket.close();
    }

    @Override
    protected Void doInBackground(Void... params) {
        InetAddress broadcast = null;
        DatagramPacket datagramPacket = null, datagramPacket0 = null;
        byte[] chronos = "CHRONOS".getBytes();
        byte[] receiveBuffer = new byte[1024];
        int i, j;
        String receiveData;

        // Raised priority keeps the tight 5 ms receive loop responsive to timing events.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        pingTS = System.currentTimeMillis();

        String bcastAddr = determineHostAddress();

        // Retries socket creation every 100 ms until it succeeds or the task is cancelled. A
        // failed constructor leaves udpSocket null, so the loop repeats.
        while (true) {
            try {
                udpSocket = new DatagramSocket(LOCAL_PORT, Inet4Address.getByName("0.0.0.0"));
                txTask = new TxTask(udpSocket);
                // The 5 ms timeout makes receive throw as soon as no datagram is waiting, which
                // ends the drain loop and lets the timers run.
                udpSocket.setSoTimeout(5);
                udpSocket.setReceiveBufferSize(4 * 1024);
                servaddr = Inet4Address.getByName(GATEWAY_ADDRESS);
                scoreboardAddress = Inet4Address.getByName(GATEWAY_ADDRESS);
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            if (isCancelled()) {
                closePort();
                return null;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (udpSocket != null)
                break;
        }

        // Discovery announcement, sent once to the gateway and once to the broadcast address, then
        // repeated every 5 s inside the drain loop.
        datagramPacket = new DatagramPacket(chronos, chronos.length, servaddr, 1309);

        try {
            broadcast = Inet4Address.getByName(bcastAddr);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        datagramPacket0 = new DatagramPacket(chronos, chronos.length, broadcast, 1309);
        try {
            udpSocket.send(datagramPacket);
            udpSocket.send(datagramPacket0);
        } catch (IOException ignore) {

        }

        DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        while (true) {
            long ms = System.currentTimeMillis();
            // Each resend is checked against the time this pass started: flash after 1.5 s,
            // prepare start after 500 ms, text payload after 1.5 s.
            if (lastFlashSendTs > 0 && ms - lastFlashSendTs > 1500) {
                resendFlash();
            }
            if (lastPreparedMessage > 0 && ms - lastPreparedMessage > 500) {
                resendPrepareStart();
            }
            if (scoreboardRetryTs > 0 && ms - scoreboardRetryTs > 1500) {
                resendToScoreboard(0x01);
            }
            try {
                scoreboardSemaphore.acquire();
                // Only the head of each node's list is resent. The next entry goes out once the
                // head is acknowledged and its own queue time is at least 500 ms old.
                for (List<ScoreboardData> lsd : scoreboardNRF24Retry.values()) {
                    if (lsd.size() == 0)
                        continue;

                    ScoreboardData sd = lsd.get(0);
                    if (ms - sd.ts >= 500) {
                        Log.d("scoreboard", "retry to scoreboard " + sd.packet[3] + ":" + (sd.packet[5] & 0x3E));
                        queToSend(sd.packet, 1);
                        sd.ts = System.currentTimeMillis();
                    }
                }
                scoreboardSemaphore.release();
            } catch (InterruptedException ignore) {

            }
            // The timestamp is reset after posting SCOREBOARD_ABSENT, so with no replies the
            // absent message repeats every 15 s instead of on every pass.
            if (ms - scoreboardPresentTs > 15000) {
                mainActivity.updateStateHandler.obtainMessage(ChronoParams.SCOREBOARD_ABSENT).sendToTarget();
                scoreboardPresent = 0;
                scoreboardPresentTs = System.currentTimeMillis();
            }
            if (isCancelled())
                break;

            // read datagrams until the receive times out
            do {
                // Every 5 s the broadcast address is looked up again, because the Wi-Fi interface
                // may have changed, and the last brightness is sent after each announcement.
                if (System.currentTimeMillis() - pingTS > 5000) {
                    try {
                        bcastAddr = determineHostAddress();
                        broadcast = Inet4Address.getByName(bcastAddr);
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                    datagramPacket0 = new DatagramPacket(chronos, chronos.length, broadcast, 1309);

                    try {
                        udpSocket.send(datagramPacket);
                        setBrightness(startBrightness);
                    } catch (IOException ignore) {
                        //ignore
                    }

                    try {
                        udpSocket.send(datagramPacket0);
                        setBrightness(startBrightness);
                    } catch (IOException ignore) {
                        //ignore
                    }

                    pingTS = System.currentTimeMillis();
                }

                try {
                    udpSocket.receive(receivePacket);
                } catch (IOException e) {
                    break;
                }

                i = receivePacket.getLength();
                if (i <= 0)
                    break;

                InetAddress saddr = receivePacket.getAddress();
                if (receivePacket.getAddress() != null) {
                    String t = receivePacket.getAddress().getHostAddress();
                }
                scoreboardPort = 1309;
                // A fresh packet object restores the full buffer length, because receive shrinks
                // the stored length to the size of the last datagram.
                receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

                try {
                    receiveData = new String(receiveBuffer, 0, i);
                    j = receiveData.length();
                    if (j >= 2) {
                        // An OK reply redirects both the scoreboard and frame traffic to the
                        // sender's address, or to the fixed subnet broadcast when the sender is
                        // the default gateway.
                        if (receiveData.substring(0, 2).equals("OK")) {
                            if (saddr.getHostAddress().equals("192.168.66.1")) {
                                saddr = Inet4Address.getByName("192.168.66.255");
                            }
                            scoreboardAddress = saddr;
                            servaddr = saddr;
                            continue;
                        }
                    }
                    if (j >= 10) {
                        // Text scoreboard replies take the form SCOREBOARD:ACK:<id> or
                        // SCOREBOARD:FLASHACK. An ACK stops the text resend only when its id is
                        // the current scoreboardResendId, so a late ACK for an older payload is
                        // ignored.
                        if (receiveData.substring(0, 10).equals("SCOREBOARD")) {
                            mainActivity.updateStateHandler.obtainMessage(ChronoParams.SCOREBOARD_PRESENT).sendToTarget();
                            scoreboardPresent = 1;
                            scoreboardPresentTs = System.currentTimeMillis();

                            String[] cmd = receiveData.split(":");
                            if (cmd.length > 1) {
                                if (cmd[1].equals("ACK")) {
                                    int rid = Integer.parseInt(cmd[2]);
                                    if (rid == scoreboardResendId)
                                        scoreboardRetryTs = 0;
                                } else {
                                    if (cmd[1].equals("FLASHACK"))
                                        lastFlashSendTs = 0;
                                }
                            }
                            continue;
                        }
                    }
                    // Datagrams starting with CHRONOS are skipped as discovery traffic. Shorter
                    // datagrams make substring throw, which the catch below swallows.
                    if (receiveData.substring(0, 7).equals("CHRONOS"))
                        continue;

                    // A STATUS from node 1 switches servaddr and scoreboardAddress to the current
                    // broadcast address when the sender's first octet is neither 10 nor 0.
                    boolean scn = processReceivedBuf(i, receiveBuffer);
                    if (scn) {
                        //remember this address as scoreboard address
                        if ((saddr.getAddress()[0] != 0xa ) && (saddr.getAddress()[0] != 0)) {
                            if (saddr.toString().equals("/192.168.66.1")) {
                                saddr = Inet4Address.getByName("192.168.66.255");
                            }
                            scoreboardAddress = broadcast;
                            servaddr = broadcast;
                        }
                    }
                    // Flushing in batches of four caps the delay before the UI sees events during
                    // a burst; the remainder is flushed after the drain.
                    if (dataBlocks.size() >= 4) {
                        processData(dataBlocks);
                        dataBlocks.clear();
                    }
                } catch (Exception bfe) {
                    //bad format
                }
            } while (i > 0);

            if (!dataBlocks.isEmpty()) {
                processData(dataBlocks);
                dataBlocks.clear();
            }
        }
        // Reached only through cancellation. The socket is closed and the sender task is cancelled
        // together.
        udpSocket.close();
        txTask.cancel(true);
        return null;
    }

    void updateAddressInfo() {

    }

    /**
     * Only interface 3 triggers the address refresh on disconnect.
     */
    void deviceDisconnected(int iface) {
        if (iface == 3) {
            updateAddressInfo();
        }
    }

    /**
     * Interfaces 1 and 3 trigger the address refresh on connect; other values are ignored.
     */
    void deviceConnected(int iface) {
        switch (iface) {
            case 1:
                updateAddressInfo();
                break;
            case 3:
                updateAddressInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the start time in whole seconds, little-endian, to destination byte 0xFF; flag byte 5
     * is 1 for a non-zero time. For example 1234567 ms gives 1234 s, bytes D2 04 00 00.
     */
    void setTimeMode(long startTime) {
        byte[] b = new byte[15];
        int ts = (int) (startTime / 1000);
        b[0] = (byte)0xAA;
        b[1] = (byte)0x55;
        b[2] = 0;
        b[3] = (byte)0xFF;
        b[4] = ChronoParams.XBEESYNCTIME;
        if (startTime != 0)
            b[5] = 1;
        else
            b[5] = 0;

        b[6] = 0;

        b[7] = (byte)(ts & 0xFF);
        b[8] = (byte)((ts >> 8) & 0xFF);
        b[9] = (byte)((ts >> 16) & 0xFF);
        b[10] = (byte)((ts >> 24) & 0xFF);

        b[11] = 0;
        b[12] = 0;
        b[13] = (byte)0xDE;
        b[14] = (byte)0xAD;
        queToSend(b, -1);
    }

    /**
     * The timeout is sent as a 16-bit little-endian value in bytes 5 and 6, so only its low 16
     * bits survive.
     */
    public void setDetectorTimeout(int timeout, int mac) {
        byte[] b = new byte[15];
        java.util.Arrays.fill(b, (byte)0);
        b[0] = (byte)0xAA;
        b[1] = (byte)0x55;
        b[2] = 0;
        b[3] = (byte)mac;
        b[4] = ChronoParams.SETBLOCKTIMEOUT;
        b[5] = (byte)(timeout & 0xFF);
        b[6] = (byte)(timeout >> 8 & 0xFF);
        b[7] = 0;

        b[11] = 1;
        b[12] = 0;
        b[13] = (byte)0xDE;
        b[14] = (byte)0xAD;
        queToSend(b, -1);

    }

    /**
     * msgId selects the destination node in byte 3. ms goes out as 32-bit little-endian in bytes 7
     * to 10.
     */
    public void sendStartCountdown(int ms, int msgId, int command, int proStart) {
        byte[] b = new byte[15];
        java.util.Arrays.fill(b, (byte)0);
        b[0] = (byte)0xAA;
        b[1] = (byte)0x55;
        b[2] = 0;
        b[3] = (byte)(msgId & 0xFF);
        b[4] = (byte)(command & 0xFF);
        b[5] = (byte)(proStart & 0xFF);

        b[7] = (byte)(ms & 0xFF);
        b[8] = (byte)((ms >> 8) & 0xFF);
        b[9] = (byte)((ms >> 16) & 0xFF);
        b[10] = (byte)((ms >> 24) & 0xFF);

        b[11] = 0;
        b[12] = 0;
        b[13] = (byte)0xDE;
        b[14] = (byte)0xAD;
        queToSend(b, msgId);
    }

    public void sendStartGateMode(int gate) {
        byte[] b = new byte[15];
        java.util.Arrays.fill(b, (byte)0);
        b[0] = (byte)0xAA;
        b[1] = (byte)0x55;
        b[2] = 0;
        b[3] = 0x1;
        b[4] = ChronoParams.XBEESETSTARTGATEMODE;
        b[5] = (byte)(gate & 0xFF);

        b[13] = (byte)0xDE;
        b[14] = (byte)0xAD;
        queToSend(b, 1);

    }

    /**
     * Packs a scoreboard line into a 15-byte payload and either sends it at once or queues it
     * behind an unacknowledged one for the same node. The retry loop and processReceivedBuf then
     * drive resends until the node echoes the event code and sequence bits.
     */
    public void sendNRF24Scoreboard(byte eventCode, int msgId, ScoreboardController.ScoreboardData sd) {
        byte[] b = new byte[15];
        java.util.Arrays.fill(b, (byte)0);
        b[0] = (byte)0xAA;
        b[1] = (byte)0x55;
        b[2] = 0;
        b[3] = (byte)(msgId & 0xFF);
        b[4] = eventCode;
        // The side counter is stepped before packing, so the first payload for a side carries
        // sequence bits 2.
        if (msgId == ScoreboardController.LEFT_NODE)
            leftSendId += 2;
        else
            if (msgId == ScoreboardController.RIGHT_NODE)
                rightSendId += 2;
        int num;
        if (sd != null) {
            num = sd.num;
            if (num < 0)
                num = 0;
            // The number is reduced until it is at most 1000, for example 12345 becomes 1234 and
            // then 123. A negative number is sent as 0.
            while (num > 1000)
                num /= 10;
            // Byte 5 holds ext in its low bits and the two low bits of num in bits 6 and 7. Byte 6
            // holds num shifted right by 2. For num 123 this gives 0xC0 ORed with ext, and 30.
            b[5] = (byte) (sd.ext | num << 6);
            b[6] = (byte) (num >> 2);
            b[7] = (byte) (sd.rt & 0xFF);
            b[8] = (byte) (sd.rt >> 8);
            // With ext set, bytes 9 and 10 carry the 60-foot time instead of the elapsed time.
            if (sd.ext == 1) {
                b[9] = (byte) (sd._60ft & 0xFF);
                b[10] = (byte) (sd._60ft >> 8);
            } else {
                b[9] = (byte) (sd.et & 0xFF);
                b[10] = (byte) (sd.et >> 8);
            }
            b[11] = (byte) (sd.spd & 0xFF);
            b[12] = (byte) (sd.spd >> 8);
        }
        // The sequence bits 1 to 5 go into byte 5 and are the part processReceivedBuf compares
        // against the reply parameter.
        if (msgId == 10)
            b[5] |= leftSendId & 0x3E;
        else
            if (msgId == 11)
                b[5] |= rightSendId & 0x3E;

        b[13] = (byte)0xDE;
        b[14] = (byte)0xAD;
        ScoreboardData sdd = new ScoreboardData();
        sdd.ts = System.currentTimeMillis();
        sdd.packet = b;
        try {
            scoreboardSemaphore.acquire();
            // If a list already exists, a payload is in flight, so this one waits in the queue.
            // Otherwise it is sent now and becomes the head that the loop retries.
            List<ScoreboardData> lsdd = scoreboardNRF24Retry.get(msgId);
            if (lsdd != null) {
                Log.d("scoreboard", "queue to scoreboard " + msgId + ":" + (sdd.packet[5] & 0x3E));
                lsdd.add(sdd);
            } else {
                queToSend(b, 1);
                lsdd = new ArrayList<>();
                lsdd.add(sdd);
                Log.d("scoreboard", "write to scoreboard " + msgId + ":" + (sdd.packet[5] & 0x3E));
                scoreboardNRF24Retry.put(msgId, lsdd);
            }
            scoreboardSemaphore.release();
        } catch (InterruptedException ignore) {}
    }

    /**
     * Arms up to ten resends of the same frame, 500 ms apart, until node 1 answers PREPARESTART.
     */
    public void sendStartPrepared() {
        byte[] b = new byte[15];
        java.util.Arrays.fill(b, (byte)0);
        b[0] = (byte)0xAA;
        b[1] = (byte)0x55;
        b[2] = 0;
        b[3] = 0x1;
        b[4] = ChronoParams.PREPARESTART;
        b[5] = 0;

        b[13] = (byte)0xDE;
        b[14] = (byte)0xAD;
        prepareStartPacket = queToSend(b, 1);
        lastPreparedMessage = System.currentTimeMillis();
        prepareResendCounter = 10;
    }

    /**
     * Sends the winning lane to the node. The flash goes to the lane flipped between 0 and 1 when
     * invert is non-zero.
     */
    public void sendDisplayWinner(int lane, int msgId, int invert, ScoreboardController sc) {
        byte[] b = new byte[15];
        java.util.Arrays.fill(b, (byte)0);
        b[0] = (byte)0xAA;
        b[1] = (byte)0x55;
        b[2] = 0;
        b[3] = (byte)(msgId & 0xFF);
        b[4] = ChronoParams.DISPWINNER;
        b[5] = (byte)(lane & 0xFF);

        b[13] = (byte)0xDE;
        b[14] = (byte)0xAD;
        queToSend(b, msgId);
        if (invert != 0)
            lane ^= 1;
        sc.sendFlash(lane);
    }

    public void sendStartAck(int msgId) {
        byte[] b = new byte[15];
        java.util.Arrays.fill(b, (byte)0);
        b[0] = (byte)0xAA;
        b[1] = (byte)0x55;
        b[2] = 0;
        b[3] = (byte)(msgId & 0xFF);
        b[4] = ChronoParams.STARTSEQACK;

        b[13] = (byte)0xDE;
        b[14] = (byte)0xAD;
        queToSend(b, msgId);
    }

    public void sendLineMask(int mask, int msgId) {
        byte[] b = new byte[15];
        java.util.Arrays.fill(b, (byte)0);
        b[0] = (byte)0xAA;
        b[1] = (byte)0x55;
        b[2] = 0;
        b[3] = (byte)(msgId & 0xFF);
        b[4] = ChronoParams.XBEEMASKLINES;
        b[5] = (byte)(mask & 0xFF);

        b[13] = (byte)0xDE;
        b[14] = (byte)0xAD;
        queToSend(b, msgId);
    }

    public void sendResetFalseStart(int msgId) {
        byte[] b = new byte[15];
        java.util.Arrays.fill(b, (byte)0);
        b[0] = (byte)0xAA;
        b[1] = (byte)0x55;
        b[2] = 0;
        b[3] = (byte)(msgId & 0xFF);
        b[4] = ChronoParams.RESETFALSESTART;

        b[13] = (byte)0xDE;
        b[14] = (byte)0xAD;
        queToSend(b, msgId);
    }

    public void sendResetFsAck(int msgId) {
        byte[] b = new byte[15];
        java.util.Arrays.fill(b, (byte)0);
        b[0] = (byte)0xAA;
        b[1] = (byte)0x55;
        b[2] = 0;
        b[3] = (byte)(msgId & 0xFF);
        b[4] = ChronoParams.RESETFSREACK;

        b[13] = (byte)0xDE;
        b[14] = (byte)0xAD;
        queToSend(b, msgId);
    }

    /**
     * The value is remembered so that each periodic discovery announcement sends it again.
     */
    public void setBrightness(int br) {
        byte[] b = new byte[15];
        java.util.Arrays.fill(b, (byte)0);
        b[0] = (byte)0xAA;
        b[1] = (byte)0x55;
        b[2] = 0;
        b[3] = 0x1;
        b[4] = ChronoParams.XBEESETBRIGHTNESS;
        b[5] = (byte)br;

        b[13] = (byte)0xDE;
        b[14] = (byte)0xAD;
        queToSend(b, 1);
        startBrightness = br;
    }

    /**
     * Rebuilds the last text payload with the unchanged resend id so an ACK for either copy stops
     * retries. It relies on scoreboardBuffer being set by sendToScoreboard, which also arms the
     * retry timer.
     */
    void resendToScoreboard(int stype) {
        byte[] b = new byte[scoreboardBuffer.length + 64];
        String prefix = String.format("SCOREBOARD:%d,%d,%d,", stype, scoreboardResendId, scoreboardBuffer.length);
        System.arraycopy(prefix.getBytes(), 0, b, 0, prefix.length());
        System.arraycopy(scoreboardBuffer, 0, b, prefix.length(), scoreboardBuffer.length);
        DatagramPacket datagramPacket = new DatagramPacket(b, prefix.length() + scoreboardBuffer.length,
                scoreboardAddress, scoreboardPort);
        scoreboardRetryTs = System.currentTimeMillis();
        if (txTask != null) {
            txTask.putDatagramPacket(datagramPacket);
        }
    }

    /**
     * Resends the last FLASH text and restarts its 1.5 s timer; only FLASHACK stops the cycle.
     */
    public void resendFlash() {
        DatagramPacket datagramPacket = new DatagramPacket(lastFlash.getBytes(), lastFlash.length(),
                scoreboardAddress, scoreboardPort);
        if (txTask != null) {
            txTask.putDatagramPacket(datagramPacket);
        }
        lastFlashSendTs = System.currentTimeMillis();
    }

    /**
     * After the tenth resend the next call finds the counter at 0 and disarms the timer.
     */
    public void resendPrepareStart() {
        if (prepareStartPacket != null && prepareResendCounter > 0) {
            if (txTask != null) {
                txTask.putDatagramPacket(prepareStartPacket);
            }
            lastPreparedMessage = System.currentTimeMillis();
            prepareResendCounter--;
        } else {
            lastPreparedMessage = 0;
            prepareResendCounter = 0;
        }
    }

    public void sendFlash(int lane) {
        // The message is FLASH:<lane>,5, for example FLASH:1,5; it is kept in lastFlash for
        // resends.
        lastFlash = String.format("FLASH:%d,5", lane);
        DatagramPacket datagramPacket = new DatagramPacket(lastFlash.getBytes(), lastFlash.length(),
                scoreboardAddress, scoreboardPort);
        if (txTask != null) {
            txTask.putDatagramPacket(datagramPacket);
        }
        lastFlashSendTs = System.currentTimeMillis();
    }

    /**
     * Sends text payload SCOREBOARD:<stype>,<id>,<length>, followed by the raw bytes, for example
     * SCOREBOARD:1,7,20, with 20 bytes. The extra 64 bytes hold the prefix. Nothing is sent before
     * servaddr is known.
     */
    public void sendToScoreboard(byte[] buffer, int stype, int def) {
        if (servaddr == null)
            return;

        scoreboardBuffer = new byte[buffer.length];
        System.arraycopy(buffer, 0, scoreboardBuffer, 0, buffer.length);
        byte[] b = new byte[buffer.length + 64];
        // The id is counted up first, so the send, its resend and the acknowledgement share it.
        scoreboardResendId++;
        String prefix = String.format("SCOREBOARD:%d,%d,%d,", stype, scoreboardResendId, buffer.length);
        System.arraycopy(prefix.getBytes(), 0, b, 0, prefix.length());
        System.arraycopy(buffer, 0, b, prefix.length(), buffer.length);
        DatagramPacket datagramPacket = new DatagramPacket(b, prefix.length() + buffer.length,
                scoreboardAddress, scoreboardPort);
        // Arming the timer here lets the loop resend after 1.5 s until a matching ACK clears it.
        scoreboardRetryTs = System.currentTimeMillis();
        if (txTask != null) {
            txTask.putDatagramPacket(datagramPacket);
        }
    }
}
