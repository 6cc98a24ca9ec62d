/*
 * Application object that holds process-wide references shared by activities and tasks; they are
 * cleared on start, and syncWithGPS starts as true. onCreate also installs a default
 * uncaught-exception handler. It appends the stack trace to error.log in the files directory, then
 * passes the exception to the handler installed before, so normal crash handling still follows.
 */
package ru.ixroren.chronosv30;

import android.app.Application;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class Chronos30Application extends Application {
    HitsDataProcessor globalHitsProcessor;
    ResultsActivity globalResultsActivity;
    MainActivity globalMainActivity;
    ResultsCalculatorTask globalResultsCalculatorTask;
    DeviceExchangeTask globalDeviceExchangeTask;
    boolean syncWithGPS;
    Thread.UncaughtExceptionHandler oldHandler = null;

    @Override
    public void onCreate() {
        setTheme(R.style.AppThemeLight);
        super.onCreate();
        globalHitsProcessor = null;
        globalResultsActivity = null;
        globalResultsCalculatorTask = null;
        globalDeviceExchangeTask = null;
        syncWithGPS = true;

        oldHandler = Thread
                .getDefaultUncaughtExceptionHandler();
        // Определяем наш обработчик для эксепшенов
        Thread
                .setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable e) {
                        try {
                            String fName = getFilesDir() + "/error.log";
                            // The true flag opens the log for appending, so traces from earlier
                            // crashes are kept.
                            PrintWriter pw = new PrintWriter(new FileOutputStream(
                                    fName, true));
                            e.printStackTrace(pw);
                            pw.close();
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                        }
                        if (oldHandler != null) {
                            // Старый обработчик передаем.
                            // Теперь, после обработки, падает приложение.
                            oldHandler.uncaughtException(thread, e);
                        }
                    }
                });
    }
}
