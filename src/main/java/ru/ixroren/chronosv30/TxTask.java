/*
 * Sends queued UDP datagrams from a background loop until the task is cancelled. Other threads
 * enqueue with putDatagramPacket, and a one-permit semaphore guards the shared deque.
 */
package ru.ixroren.chronosv30;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayDeque;
import java.util.concurrent.Semaphore;

public class TxTask extends AsyncTask<Void, Void, Void> {
    ArrayDeque<DatagramPacket> txQueue = new ArrayDeque<DatagramPacket>();
    Semaphore txSemaphore = new Semaphore(1);
    DatagramSocket udpSocket;

    public TxTask(DatagramSocket eUdpSocket) {
        super();
        udpSocket = eUdpSocket;
    }

    @Override
    protected Void doInBackground(Void... voids){

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        while (!isCancelled()) {
            try {
                txSemaphore.acquire();
                // Sends at most one packet per pass and sleeps 20 ms when the queue looked empty.
                boolean isCheck = txQueue.isEmpty();
                txSemaphore.release();
                if(isCheck) {
                    Thread.sleep(20);
                }
                txSemaphore.acquire();
                DatagramPacket curPacket = null;
                // The packet is sent while the permit is held, so producers wait during each send.
                // A send that throws loses that packet.
                if (!isCheck) {
                    curPacket = txQueue.poll();
                    try {
                        udpSocket.send(curPacket);
                    } catch (IOException e) {
                    }
                }
                txSemaphore.release();
            } catch (InterruptedException e) {
            }
        }
        return null;
    }

    /**
     * If the calling thread is interrupted while waiting for the permit, the packet is not queued.
     */
    public void putDatagramPacket(DatagramPacket eDatagramPacket) {
        try {
            txSemaphore.acquire();
            txQueue.add(eDatagramPacket);
            txSemaphore.release();
        } catch (InterruptedException e) {
        }

    }
}
