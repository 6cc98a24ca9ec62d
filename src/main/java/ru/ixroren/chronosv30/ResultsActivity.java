/*
 * Shows the computed race results of one event in a list and can export them to an .xls workbook.
 * onCreate reads the event name and dirty/clear mode from the intent extras, binds a
 * ResultsAdapter to the ListView and stores this activity in the shared application object. It
 * then sends message 1 to the results calculator task, if one exists. updateResults hands
 * resultItems to the adapter and posts to updateResultsHandler, so the refresh runs on the UI
 * thread whichever thread calls it. The radio buttons change the main activity's calcClearResult
 * and ask it to refresh. exportResultsToXLS builds the sheet in private storage, copies the bytes
 * to shared storage and tries to open a viewer.
 */
package ru.ixroren.chronosv30;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import jxl.CellView;
import jxl.SheetSettings;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.PageOrientation;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ResultsActivity extends BaseActivity {

    /**
     * Rows in display order. The export treats an item with tmpNum == -1 as a group header row and
     * every other item as a racer row.
     */
    public  ArrayList<ResultItem>   resultItems;

    private ListView                resultsLV;
    private ResultsAdapter          resultsAdapter;

    /**
     * Created in onCreate on the main thread, so it runs on the main looper. The message content
     * is ignored, and each message rebuilds the headers and redraws the list.
     */
    public Handler                  updateResultsHandler;

    /**
     * Shared state. globalResultsActivity points back here while this activity lives, and
     * globalMainActivity supplies raceMode, calcClearResult and the refresh handler.
     */
    public Chronos30Application app;

    private String                  eventName;

    @Override
    protected void onDestroy() {
        // Clears the shared reference so the application object no longer points at a destroyed
        // activity.
        app.globalResultsActivity = null;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results_activity);

        // The intent must carry extras; without them getExtras() returns null and this line
        // throws.
        eventName = getIntent().getExtras().getString("eventName");

        resultItems = new ArrayList<ResultItem>();
        resultsLV = (ListView) findViewById(R.id.results_list_view);
        resultsAdapter = new ResultsAdapter(this, (HorizontalScrollView) findViewById(R.id.horizontalScrollView));
        resultsLV.setAdapter(resultsAdapter);

        app = (Chronos30Application) getApplication();

        updateResultsHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                resultsAdapter.prepareHeaders();
                resultsAdapter.notifyDataSetChanged();
            }
        };

        // calcClearMode RESULTS_DIRTY selects dirty time; any other value selects clear time.
        if (getIntent().getExtras().getInt("calcClearMode") == ChronoParams.RESULTS_DIRTY)
            ((RadioButton) findViewById(R.id.rbDirtyTime)).setChecked(true);
        else
            ((RadioButton) findViewById(R.id.rbClearTime)).setChecked(true);

        getActionBar().setTitle(getString(R.string.title_activity_results) + " " + eventName);

        // This activity is registered before the task is messaged, so anything reacting to message
        // 1 can already reach it through the application object. With no task, the list stays
        // empty until updateResults is called.
        app.globalResultsActivity = this;

        if (app.globalResultsCalculatorTask != null)
            app.globalResultsCalculatorTask.msgProcessor.obtainMessage(1).sendToTarget();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void prepareResults() {
        resultsAdapter.setValues(null);
    }

    public void updateResults() {
        // Assigns the same list reference, not a copy, so later changes to resultItems are seen by
        // the adapter. Posting the message makes this callable from a background thread.
        resultsAdapter.resultsList = resultItems;
        updateResultsHandler.obtainMessage().sendToTarget();
    }

    /**
     * Click handler shared by both radio buttons. It only changes the main activity's mode and
     * posts REFRESH_RESULTS there, so this list changes only when new results come back through
     * updateResults. It needs globalMainActivity to be non-null.
     */
    public void switchResultCalc(View v) {
        switch (v.getId()) {
            case R.id.rbDirtyTime:
                app.globalMainActivity.calcClearResult = ChronoParams.RESULTS_DIRTY;
                app.globalMainActivity.updateStateHandler.obtainMessage(ChronoParams.REFRESH_RESULTS).sendToTarget();
                break;
            case R.id.rbClearTime:
                app.globalMainActivity.calcClearResult = ChronoParams.RESULTS_CLEAR;
                app.globalMainActivity.updateStateHandler.obtainMessage(ChronoParams.REFRESH_RESULTS).sendToTarget();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the options menu has no items.
        return true;
    }

    /**
     * Overwrites results.xls in the app's private files directory on every call. Write and I/O
     * errors propagate to the caller. maxCountRaces below is an exclusive upper bound on the
     * sheet's columns.
     */
    public void exportResultsToXLS(View v) throws IOException, WriteException {
        // Сохранение в файл
        File filesDir = getFilesDir();
        String logFileName = filesDir + "/results.xls";
        File logFile = new File(logFileName);

        WorkbookSettings workbookSettings = new WorkbookSettings();
        workbookSettings.setLocale(new Locale("ru", "RU"));
        WritableWorkbook writableWorkbook = Workbook.createWorkbook(logFile, workbookSettings);

        // With "only best" checked, the sheet holds only columns 0..5 (place, number, name, city,
        // car, best) in portrait. Otherwise it is landscape and wide enough for the longest
        // attempt list: for example, 4 attempts give maxCountRaces 10, so laps fill columns 6..9.
        CheckBox onlyBestCheckbox = (CheckBox) findViewById(R.id.onlyBestTime);

        WritableSheet excelSheet = writableWorkbook.createSheet(eventName, 0);
        SheetSettings settings = excelSheet.getSettings();
        // Fit-to-pages lets a wide landscape sheet print scaled onto the page.
        settings.setScaleFactor(100);
        settings.setFitToPages(true);

        int maxCountRaces = 0;

        settings.setTopMargin(0.4);
        settings.setBottomMargin(0.4);
        settings.setLeftMargin(0.4);

        if (onlyBestCheckbox.isChecked()) {
            settings.setOrientation(PageOrientation.PORTRAIT);
            maxCountRaces = 6;
        }
        else {
            settings.setOrientation(PageOrientation.LANDSCAPE);
            for (ResultItem ri : resultItems)
                if (ri.raceAttempts.size() + 6 > maxCountRaces)
                    maxCountRaces = ri.raceAttempts.size() + 6;
        }

        // собственно запись в файл
        WritableCellFormat blockFormat = new WritableCellFormat();
        blockFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
        blockFormat.setAlignment(Alignment.CENTRE);
        blockFormat.setBackground(Colour.GRAY_25);

        WritableCellFormat defaultFormat = new WritableCellFormat();
        defaultFormat.setBorder(Border.ALL, BorderLineStyle.THIN);

        WritableCellFormat rtFormat = new WritableCellFormat();
        rtFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
        rtFormat.setBackground(Colour.ICE_BLUE);

        WritableCellFormat speedFormat = new WritableCellFormat();
        speedFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
        speedFormat.setBackground(Colour.VERY_LIGHT_YELLOW);
        speedFormat.setAlignment(Alignment.RIGHT);

        int baseRow = 0;
        // Columns per attempt: 1 for laps, 3 (ET, RT, SPD) in drag mode. It is reused below as the
        // number of header rows, which is also the first data row.
        int raceModeColumnProgress = 1;

        ChronoParams.addText(excelSheet, 0, baseRow, "Место", defaultFormat);
        ChronoParams.addText(excelSheet, 1, baseRow, "№", defaultFormat);
        ChronoParams.addText(excelSheet, 2, baseRow, "Имя", defaultFormat);
        ChronoParams.addText(excelSheet, 3, baseRow, "Город/Команда", defaultFormat);
        ChronoParams.addText(excelSheet, 4, baseRow, "Автомобиль", defaultFormat);
        ChronoParams.addText(excelSheet, 5, baseRow, "Лучшее время", defaultFormat);

        // In drag mode the best-time header spans columns 5..7, the width of the ET/RT/SPD block.
        if (app.globalMainActivity.raceMode == ChronoParams.MODE_DRAG)
            excelSheet.mergeCells(5, baseRow, 7, baseRow);

        int column = 6;
        if (app.globalMainActivity.raceMode == ChronoParams.MODE_DRAG) {
            column += 1;
            // Example for drag mode: 4 attempts give 10, converted below to (10-6)*3+8 = 20, so
            // attempts occupy columns 8..19 in triples. With "only best", 6 becomes 8 and only the
            // best block remains.
            raceModeColumnProgress =  3;

            // each attempt takes three columns (ET, RT, SPD) after the best-time block 5..7
            maxCountRaces = (maxCountRaces - 6) * 3 + 8;

            // In drag mode the fixed columns 0..4 span both header rows, because row 1 holds the
            // ET/RT/SPD sub-labels.
            excelSheet.mergeCells(0, 0, 0, 1);
            excelSheet.mergeCells(1, 0, 1, 1);
            excelSheet.mergeCells(2, 0, 2, 1);
            excelSheet.mergeCells(3, 0, 3, 1);
            excelSheet.mergeCells(4, 0, 4, 1);

            // The best-time label follows the current mode: dirty time includes reaction time,
            // hence "ET+RT".
            if (app.globalMainActivity.calcClearResult == ChronoParams.RESULTS_DIRTY)
                ChronoParams.addText(excelSheet, 5, 1, "ET+RT", defaultFormat);
            else
                ChronoParams.addText(excelSheet, 5, 1, "ET", defaultFormat);

            ChronoParams.addText(excelSheet, 6, 1, "RT", rtFormat);
            ChronoParams.addText(excelSheet, 7, 1, "SPD", speedFormat);

            column += 1;
        }

        // Header numbering: in drag mode i = 8, 11, 14 gives (i-5)/3 = 1, 2, 3. For laps, i = 6, 7
        // gives 1, 2.
        for (int i = column; i < maxCountRaces; i += raceModeColumnProgress) {
            if (app.globalMainActivity.raceMode == ChronoParams.MODE_DRAG) {
                ChronoParams.addText(excelSheet, i, baseRow, "Заезд " + Integer.toString((i - 5) / 3), defaultFormat);
                excelSheet.mergeCells(i, baseRow, i + 2, baseRow);

                if (app.globalMainActivity.calcClearResult != ChronoParams.RESULTS_DIRTY)
                    ChronoParams.addText(excelSheet, i, baseRow + 1, "ET", defaultFormat);
                else
                    ChronoParams.addText(excelSheet, i, baseRow + 1, "ET+RT", defaultFormat);

                ChronoParams.addText(excelSheet, i + 1, baseRow + 1, "RT", rtFormat);
                ChronoParams.addText(excelSheet, i + 2, baseRow + 1, "SPD", speedFormat);
            } else
                ChronoParams.addText(excelSheet, i, baseRow, "Круг " + Integer.toString(i - 5), defaultFormat);
        }

        // Data starts at row 1 for laps and at row 2 in drag mode.
        baseRow = raceModeColumnProgress;
        // Place counter within the current group; it restarts at 1 after each group header.
        int lastNum = 1;

        for (int i = 0; i < resultItems.size(); i++) {
            ResultItem ri = resultItems.get(i);
            // Group header rows show a class name, or the absolute standings label when classId is
            // -1. With neither, the cell gets no text but is still merged across every column
            // 0..maxCountRaces-1.
            if (ri.tmpNum == -1) {
                if (ri.classLink != null)  {
                    ChronoParams.addText(excelSheet, 0, baseRow, ri.classLink.className, blockFormat);
                } else if (ri.classId == -1) {
                    ChronoParams.addText(excelSheet, 0, baseRow, "Абсолютный зачет", blockFormat);
                }
                excelSheet.mergeCells(0, baseRow, maxCountRaces - 1, baseRow);

                baseRow += 1;
                lastNum = 1;
            } else {
                // The place comes from list order, not from times, so resultItems must already be
                // sorted within each group.
                ChronoParams.addText(excelSheet, 0, baseRow, Integer.toString(lastNum), defaultFormat); // Место
                ChronoParams.addText(excelSheet, 1, baseRow, Integer.toString(ri.tmpNum), defaultFormat); //№
                lastNum += 1;

                if (ri.rri != null) {
                    ChronoParams.addText(excelSheet, 2, baseRow, ri.rri.racerName, defaultFormat);
                    ChronoParams.addText(excelSheet, 3, baseRow, ri.rri.racerCity, defaultFormat);
                    ChronoParams.addText(excelSheet, 4, baseRow, ri.rri.racerCar, defaultFormat);
                } else {
                    // Empty cells still get a border, so the grid stays complete when racer
                    // details are missing.
                    ChronoParams.addText(excelSheet, 2, baseRow, "", defaultFormat);
                    ChronoParams.addText(excelSheet, 3, baseRow, "", defaultFormat);
                    ChronoParams.addText(excelSheet, 4, baseRow, "", defaultFormat);
                }

                if (ri.bestDirtyResult.DirtyResult == 0) { // Заезд со сходом
                    ChronoParams.addText(excelSheet, 5, baseRow, "Сход", defaultFormat);
                } else {
                    // With penalties, the time shown is DirtyResult minus Penalty, and the bracket
                    // shows the sum of all three penalties. For example, DirtyResult 100, Penalty
                    // 10 and AddPenalty 5 give formatResult(90) + " (+" + formatPenalty(15) + ")".
                    if ((ri.bestDirtyResult.Penalty + ri.bestDirtyResult.AddPenalty + ri.bestDirtyResult.StartPenalty) == 0) { // Чистое время без штрафных минут
                        if (app.globalMainActivity.raceMode != ChronoParams.MODE_DRAG)
                            ChronoParams.addText(excelSheet, 5, baseRow, ChronoParams.formatResult(ri.bestDirtyResult.DirtyResult), defaultFormat);
                        else
                            ChronoParams.addText(excelSheet, 5, baseRow, ChronoParams.formatDragResult(ri.bestDirtyResult.DirtyResult), defaultFormat);
                    } else { // Время на трассе и штрафные минуты
                        if (app.globalMainActivity.raceMode != ChronoParams.MODE_DRAG)
                            ChronoParams.addText(excelSheet, 5, baseRow, ChronoParams.formatResult(ri.bestDirtyResult.DirtyResult - ri.bestDirtyResult.Penalty) + " (+" + ChronoParams.formatPenalty(ri.bestDirtyResult.Penalty + ri.bestDirtyResult.AddPenalty + ri.bestDirtyResult.StartPenalty) + ")", defaultFormat);
                        else
                            ChronoParams.addText(excelSheet, 5, baseRow, ChronoParams.formatDragResult(ri.bestDirtyResult.DirtyResult - ri.bestDirtyResult.Penalty) + " (+" + ChronoParams.formatPenalty(ri.bestDirtyResult.Penalty + ri.bestDirtyResult.AddPenalty + ri.bestDirtyResult.StartPenalty) + ")", defaultFormat);
                    }
                }

                // A zero reaction time or speed counts as absent, but the cell is still written
                // with a blank so its coloured, bordered format appears.
                if (app.globalMainActivity.raceMode == ChronoParams.MODE_DRAG) {
                    if (ri.bestDirtyResult.ReactionTime != 0)
                        ChronoParams.addText(excelSheet, 6, baseRow, ChronoParams.formatRT(ri.bestDirtyResult.ReactionTime), rtFormat);
                    else
                        ChronoParams.addText(excelSheet, 6, baseRow, " ", rtFormat);

                    if (ri.bestDirtyResult.Speed != 0)
                        ChronoParams.addText(excelSheet, 7, baseRow, ChronoParams.formatSpeed(ri.bestDirtyResult.Speed), speedFormat);
                    else
                        ChronoParams.addText(excelSheet, 7, baseRow, " ", speedFormat);
                }

                // column was changed by the header loop, so it is reset to the first attempt
                // column for each row.
                if (app.globalMainActivity.raceMode == ChronoParams.MODE_DRAG)
                    column = 8;
                else
                    column = 6;

                // This is skipped with "only best" checked, because maxCountRaces is then 6 or 8
                // and equals column.
                if (maxCountRaces > column) {
                    int numAttempts;

                    for (numAttempts = 0; numAttempts < ri.raceAttempts.size(); numAttempts++) {
                        RaceItem r = ri.raceAttempts.get(numAttempts);
                        if (r.DirtyResult == 0) { // Заезд со сходом
                            // An attempt's first column is numAttempts * raceModeColumnProgress +
                            // column. For example, the second drag attempt (index 1) lands at
                            // 1*3+8 = 11, with RT in 12 and SPD in 13.
                            ChronoParams.addText(excelSheet, numAttempts * raceModeColumnProgress + column, baseRow, "Сход", defaultFormat);
                        } else if ((r.Penalty + r.AddPenalty + r.StartPenalty) == 0) { // время на трассе без штрафных минут
                            if (app.globalMainActivity.raceMode != ChronoParams.MODE_DRAG)
                                ChronoParams.addText(excelSheet, numAttempts * raceModeColumnProgress + column, baseRow, ChronoParams.formatResult(r.DirtyResult - r.Penalty), defaultFormat);
                            else
                                ChronoParams.addText(excelSheet, numAttempts * raceModeColumnProgress + column, baseRow, ChronoParams.formatDragResult(r.DirtyResult - r.Penalty), defaultFormat);

                        } else { // время на трассе с учетом штрафных минут
                            if (app.globalMainActivity.raceMode != ChronoParams.MODE_DRAG)
                                ChronoParams.addText(excelSheet, numAttempts * raceModeColumnProgress + column, baseRow, ChronoParams.formatResult(r.DirtyResult - r.Penalty) + " (+" + ChronoParams.formatPenalty(r.Penalty + r.AddPenalty + r.StartPenalty) + ")", defaultFormat);
                            else
                                ChronoParams.addText(excelSheet, numAttempts * raceModeColumnProgress + column, baseRow, ChronoParams.formatDragResult(r.DirtyResult - r.Penalty) + " (+" + ChronoParams.formatPenalty(r.Penalty + r.AddPenalty + r.StartPenalty) + ")", defaultFormat);
                        }

                        if (app.globalMainActivity.raceMode == ChronoParams.MODE_DRAG) {
                            if (r.ReactionTime != 0)
                                ChronoParams.addText(excelSheet, numAttempts * raceModeColumnProgress + column + 1, baseRow, ChronoParams.formatRT(r.ReactionTime), rtFormat);
                            else
                                ChronoParams.addText(excelSheet, numAttempts * raceModeColumnProgress + column + 1, baseRow, " ", rtFormat);

                            if (r.Speed != 0)
                                ChronoParams.addText(excelSheet, numAttempts * raceModeColumnProgress + column + 2, baseRow, ChronoParams.formatSpeed(r.Speed), speedFormat);
                            else
                                ChronoParams.addText(excelSheet, numAttempts * raceModeColumnProgress + column + 2, baseRow, " ", speedFormat);
                        }
                    }

                    // Pads rows with fewer attempts up to the sheet width with bordered empty
                    // cells. For example, with 2 laps and maxCountRaces 10, cells 8 and 9 are
                    // filled.
                    for (int k = numAttempts * raceModeColumnProgress + column; k < maxCountRaces; k++)
                        ChronoParams.addText(excelSheet, k, baseRow, "", defaultFormat);
                }

                baseRow += 1;
            }
        }

        // Column 0, which holds places and the merged group titles, keeps its default width; the
        // others are autosized.
        for(int i = 1; i < maxCountRaces; i++) {
            CellView cv = excelSheet.getColumnView(i);
            cv.setAutosize(true);
            excelSheet.setColumnView(i, cv);
        }

        // The workbook must be written and closed before the file is read back, or the bytes below
        // would be incomplete.
        writableWorkbook.write();
        writableWorkbook.close();

        // The file is read into a buffer the size of the file, so the same bytes can be copied to
        // shared storage.
        FileInputStream fis = new FileInputStream(logFile);

        byte[] buf = new byte[(int) logFile.length()];
        fis.read(buf, 0, buf.length);
        fis.close();

        Uri contentUri;
        // On API 29 and later the copy goes into Downloads through MediaStore, as results_ plus
        // the event name. The "wt" mode truncates before writing, and contentUri then names this
        // MediaStore item.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // стандартный метод работы с хранилищем для API 29 и выше
            ContentResolver resolver = getContentResolver();
            final ContentValues contentValues = new ContentValues();

            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "results_" + eventName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.ms-excel");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

            contentUri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);

            OutputStream os = resolver.openOutputStream(contentUri, "wt");
            os.write(buf);
            os.close();
        } else {
            // при api < 29 обычный метод
            File downloadDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Chronos/");
            File fileToWrite;

            // This line does not create the Chronos folder on external storage, so
            // FileOutputStream throws if it does not already exist.
            fileToWrite = new File(downloadDir, "results_" + eventName + ".xls");

            FileOutputStream fos2 = new FileOutputStream(fileToWrite);
            fos2.write(buf);
            fos2.close();
            // Here the viewer gets a URI for the private results.xls, not for the copy in the
            // Chronos folder.
            contentUri = FilesProvider.uriFor(this, logFile);
        }

        Intent log = new Intent(Intent.ACTION_VIEW);
        // setFlags replaces all flags with only the read grant, which lets the viewer open the
        // content URI.
        log.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        log.setDataAndType(contentUri, "application/vnd.ms-excel");
        // If no app can view .xls files, the exception is swallowed; the exported file is still
        // saved.
        try {
            startActivity(log);
        } catch (ActivityNotFoundException e) {
        }
    }
}
