/*
 * Keeps a Bluetooth serial link open to a paired printer named "Bluetooth Printer" and prints text
 * sent to it. doInBackground connects once, then wakes every 100 ms. Every CHECKTIMEOUT ms it
 * posts a probe to the local handler and reconnects if the socket is missing or not connected.
 * Connect and disconnect changes go to the caller's handler as PRINTER_STATE messages. Writes run
 * in PrinterLocalHandler, where a failure closes the socket and sets btSocket to null, and the
 * loop then reconnects at its next check. Cancelling the task ends the loop and closes the streams
 * and socket.
 */
package ru.ixroren.chronosv30;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrinterThread extends AsyncTask<Void, Void, Void>
{
    /**
     * Milliseconds between health checks; with the 100 ms sleep, a check runs about every five
     * seconds.
     */
    final int CHECKTIMEOUT = 5000;
    /**
     * Messages to mHandler use what = PRINTER_STATE with arg1 = PRINTER_CONNECT or
     * PRINTER_DISCONNECT; PRINT_TEXT and GET_PRINTER_STATUS are what codes for the local handler
     * only.
     */
    static final int PRINTER_STATE = 0;
    static final int PRINTER_CONNECT = 1;
    static final int PRINTER_DISCONNECT = 2;
    static final int PRINT_TEXT = 3;
    static final int GET_PRINTER_STATUS = 4;
    public int	stop_thread = 0;
    OutputStream socketOutputStream = null;
    InputStream socketInputStream = null;
    Handler locHandler = null;
    Handler mHandler = null;
    BluetoothSocket btSocket = null;
    /**
     * Starts at 0, neither connected nor disconnected, so a printer that is never found causes no
     * disconnect message; one is sent only on a change away from PRINTER_CONNECT.
     */
    int printerState = 0x00;

    public BluetoothPrinterThread(Handler h){
        mHandler = h;
        // The no-argument Handler binds to the constructing thread's Looper, so this object must
        // be built on a thread that has one, and all printing and probing runs there rather than
        // in doInBackground.
        locHandler = new PrinterLocalHandler();
    }

    /**
     * Queues str1 to be encoded with the charset named by str2; if no connected socket exists when
     * the message is handled, the text is dropped.
     */
    public void sendMessage(String str1, String str2){
        Message msg = locHandler.obtainMessage(PRINT_TEXT, str1);
        msg.getData().putString("charset", str2);
        msg.sendToTarget();
    }

    private void connectPrinter(){
        BluetoothAdapter BluetoothAdapter;
        Set<BluetoothDevice> pairedDevices;
        BluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        if(BluetoothAdapter != null) {
            if (BluetoothAdapter.isEnabled()) {
                pairedDevices = BluetoothAdapter.getBondedDevices();
                for (Iterator<BluetoothDevice> it = pairedDevices.iterator(); it.hasNext(); ) {
                    BluetoothDevice btDev = it.next();
                    // The first paired device with this name, in any letter case, whose connect
                    // call does not throw is used; the UUID is the standard Serial Port Profile
                    // id.
                    if (btDev.getName().equalsIgnoreCase("Bluetooth Printer")){
                        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                        try{
                            btSocket = btDev.createInsecureRfcommSocketToServiceRecord(uuid);
                            btSocket.connect();
                            if( btSocket.isConnected() ) {
                                socketOutputStream = btSocket.getOutputStream();
                                socketInputStream = btSocket.getInputStream();
                                printerState = PRINTER_CONNECT;
                                if( mHandler != null ){
                                    mHandler.obtainMessage(PRINTER_STATE, PRINTER_CONNECT, 0).sendToTarget();
                                }
                            }
                            break;
                        }
                        catch (IOException e){
                            // close the failed socket and try the next paired printer, if any
                            Log.d("", e.toString());
                            try {
                                // The closed socket stays in btSocket, and because it reports not
                                // connected, the next periodic check tries to connect again.
                                if (btSocket != null) btSocket.close();
                            } catch (IOException e1) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        long lastCheckTime = 0l;

        connectPrinter();

        lastCheckTime = System.currentTimeMillis();
        while( true ){
            if( System.currentTimeMillis() - lastCheckTime >= CHECKTIMEOUT ){
                locHandler.obtainMessage(GET_PRINTER_STATUS, null).sendToTarget();
                lastCheckTime = System.currentTimeMillis();
                if( btSocket == null ) {
                    if( printerState == PRINTER_CONNECT ){
                        if( mHandler != null ){
                            mHandler.obtainMessage(PRINTER_STATE, PRINTER_DISCONNECT, 0).sendToTarget();
                        }
                    }
                    printerState = PRINTER_DISCONNECT;
                    connectPrinter();
                }
                else if( !btSocket.isConnected() ){
                    if( printerState == PRINTER_CONNECT ){
                        if( mHandler != null ){
                            mHandler.obtainMessage(PRINTER_STATE, PRINTER_DISCONNECT, 0).sendToTarget();
                        }
                    }
                    printerState = PRINTER_DISCONNECT;
                    connectPrinter();
                }
                else{
                    try {
                        // Bytes sent back by the printer are skipped unread, so nothing here uses
                        // replies.
                        if (socketInputStream.available() > 0) {
                            socketInputStream.skip(socketInputStream.available());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cancellation is seen only after the sleep, so stopping can lag by about 100 ms plus
            // any connect attempt in progress.
            if( isCancelled() ){
                break;
            }
        }

        if(btSocket != null ) {
            try {
                if (socketInputStream != null)
                    socketInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (socketOutputStream != null)
                    socketOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                btSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    class PrinterLocalHandler extends Handler
    {
        public void handleMessage(Message msg) {
            if( msg.what == GET_PRINTER_STATUS ){
                if( btSocket != null ){
                    if( btSocket.isConnected() ) {
                        try {
                            // A zero-length write is the liveness probe; if it throws, the socket
                            // is closed and nulled so doInBackground reconnects.
                            socketOutputStream.write(new byte[0]);
                        } catch (IOException e) {
                            try {
                                btSocket.close();
                            } catch (IOException e1) {
                            }
                            btSocket = null;
                        }
                    }
                }
            }
            else if( msg.what == PRINT_TEXT ){
                if( btSocket != null ) {
                    if (btSocket.isConnected()) {
                        String str1 = (String)msg.obj;
                        byte[] byteArr = null;
                        try {
                            byteArr = str1.getBytes(msg.getData().getString("charset"));
                        }
                        catch (UnsupportedEncodingException e){
                        }
                        try {
                            socketOutputStream.write(byteArr);
                        } catch (IOException e) {
                            try {
                                socketInputStream.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                socketOutputStream.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                btSocket.close();
                            } catch (IOException e1) {
                            }
                            btSocket = null;
                            return;
                        }
                        try {
                            // Probes the link once more after printing, handling a failure the
                            // same way as a failed print.
                            socketOutputStream.write(new byte[0]);
                        } catch (IOException e) {
                            try {
                                socketInputStream.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                socketOutputStream.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                btSocket.close();
                            } catch (IOException e1) {
                            }
                            btSocket = null;
                        }
                    }
                }
            }
        }
    };
}
