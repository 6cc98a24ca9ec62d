/*
 * Binds a UDP socket to the given port and, on run, keeps receiving datagrams of up to 64 bytes
 * until the thread is interrupted, then closes the socket. If binding fails, the socket stays null
 * and run returns immediately.
 */
package ru.ixroren.chronosv30;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class NetworkThread extends Thread {
    DatagramSocket udpSocket;

    public NetworkThread(int srvPort) {
        try {
            udpSocket = new DatagramSocket(srvPort);
        } catch (SocketException e) {
            udpSocket = null;
        }
    }

    @Override
    public void run() {
        byte[] inputdata = new byte[64];
        if (udpSocket == null) return;
        DatagramPacket packet = new DatagramPacket(inputdata, inputdata.length);
        do {
            try {
                udpSocket.receive(packet);
                if (packet.getLength() > 0) {
                    // receive shrinks a packet's length to the size of the datagram it got, so a
                    // fresh packet restores the full 64-byte capacity for the next receive.
                    packet = new DatagramPacket(inputdata, inputdata.length);
                }
            } catch (IOException e) {
            }
        } while (!this.isInterrupted());
        udpSocket.close();
    }

    ;
}
