/*
 * Uploads the event's text files and the app's error log to an FTP server on a background thread
 * and reports progress as toasts. The constructor records the source folder, the event name and
 * the context. connectToFTP then connects, logs in, enters a per-event folder under /Chronos/,
 * stores each txt file, stores the error log and disconnects. Status strings pass from the worker
 * thread to the static handler, which shows them with the shared static context.
 */
package ru.ixroren.chronosv30;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class StatisticsSender  {

    /**
     * Static, so every instance shares it. The most recently constructed sender decides which
     * context the handler and the error-log path use.
     */
    static Context mContext;
    FTPClient mFTPClient;
    String srcPath, mEventName;
    boolean isConnecting = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * initializes the class. The worker thread only sends messages here and never builds a Toast
     * itself.
     */
    static Handler hMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String message = (String)msg.obj;
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
    };

    public StatisticsSender(String eSrcPath, String eventName, Context eContext) {
        mContext = eContext;
        srcPath = eSrcPath;
        mEventName = eventName;
    }

    /**
     * Returns at once and does all network work on a new thread. A fresh FTPClient replaces any
     * earlier one on each call.
     */
    void connectToFTP(final String ftpAddress) {
        mFTPClient = new FTPClient();

        new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    // Stays true until the worker reaches its final statement.
                    isConnecting = true;
                    mFTPClient.connect(ftpAddress);
                    if (!mFTPClient.login("FTP_USER", "FTP_PASSWORD"))
                        throw new IOException(mFTPClient.getReplyString());
                    mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                    mFTPClient.changeWorkingDirectory("/Chronos/");
                    // The mkd result is not checked, so an event folder that already exists does
                    // not stop the upload.
                    mFTPClient.mkd(mEventName);
                    mFTPClient.changeWorkingDirectory(mEventName);
                    hMsgHandler.obtainMessage(0, "Подключение выполнено").sendToTarget();

                    if( mFTPClient.isConnected() ) {
                        File local_folder = new File(srcPath);
                        File[] file_list = local_folder.listFiles(new FilenameFilter() {

                            @Override
                            public boolean accept(File dir, String name) {
                                // Keeps names whose last three characters are txt, so notes.txt
                                // passes and data.csv does not.
                                if (name.substring(name.length() - 3).equals("txt"))
                                    return true;
                                else
                                    return false;
                            }

                        });
                        // listFiles returns null when the folder is missing or unreadable. The
                        // loop is then skipped, but the error log is still sent.
                        if(file_list != null)
                            for(File current_file:file_list ) {
                                mFTPClient.enterLocalPassiveMode();
                                try {
                                    hMsgHandler.obtainMessage(0, "Загрузка "+current_file.getName()).sendToTarget();
                                    final File destinationFile= new File(current_file.getAbsolutePath());
                                    FileInputStream fin = new FileInputStream(destinationFile);
                                    try {
                                        mFTPClient.storeFile(current_file.getName(),	fin);
                                    } finally {
                                        fin.close();
                                    }
                                }
                                catch (IOException e ) {
                                    e.printStackTrace();
                                    // The first failed file ends the loop, so later files are not
                                    // tried. The error-log upload and the disconnect below still
                                    // run.
                                    break;
                                }
                            }

                        // upload the error log, then disconnect
                        try {
                            // A missing log file throws here, and the empty catch moves on to the
                            // disconnect.
                            File errorLog = new File(mContext.getFilesDir() + "/error.log");
                            FileInputStream fin = new FileInputStream(errorLog);
                            boolean stored = mFTPClient.storeFile("error.log",	fin);
                            fin.close();
                            // kept until the server has stored it
                            if (stored) errorLog.delete();
                        } catch(IOException e) {

                        }

                        try {
                            // After this disconnect isConnected is false, so the cleanup after the
                            // outer try does nothing when every step succeeds.
                            mFTPClient.disconnect();
                            hMsgHandler.obtainMessage(0, "Файлы загружены").sendToTarget();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // a failed login or setup leaves the connection open
                if (mFTPClient.isConnected())
                    try {
                        mFTPClient.disconnect();
                    } catch (IOException e) {
                    }
                isConnecting = false;
            }
        } ).start();
    }

    void uploadFileToFTP() {

    }

}
