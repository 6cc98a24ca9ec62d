/*
 * Turns gate signals from a two-lane drag race into timing hits on a race record, redraws the
 * scoreboard, schedules a delayed winner display and optional auto-print, and exports all races to
 * an Excel sheet. processBreakSignal dispatches on signal id and gate id: the start gate sets the
 * race start, and the lane gates add start-line, 60-foot, finish and speed-trap hits, each
 * followed by the inherited resort. The static fields mAct, displayingWinner and lastDispWinner
 * are shared by all instances and by the posted DisplayWinnerTask, which keeps a single winner
 * display pending and stops the same race from being announced twice. Delayed tasks go through
 * mHandler, which is built in the constructor, so the constructor must run on a thread with a
 * Looper.
 */
package ru.ixroren.chronosv30;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.Switch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class DragBreakProcessor extends TwoLanesLapBreakProcessor {
    /**
     * Static so that the static DisplayWinnerTask can read scoreboard settings; every new instance
     * overwrites it in its constructor.
     */
    static MainActivity mAct;
    /**
     * Set to 1 while a DisplayWinnerTask is posted and has not yet run, and reset to 0 on every
     * exit of its run, so finish hits that arrive meanwhile post no second task.
     */
    static int displayingWinner = 0;
    /**
     * Race last announced as winner, compared by reference, so a task posted for the later finish
     * in the same race exits without sending again.
     */
    static TwoLanesRaceRecord lastDispWinner;
    /**
     * Copy of the activity's setting, refreshed in updateConfig; 0 stops winner-display tasks from
     * being scheduled.
     */
    int displayWinner = 1;
    private DisplayWinnerTask dwTask = null;
    /**
     * Handler() binds to the constructing thread's Looper, so the winner and print tasks run on
     * that thread.
     */
    Handler mHandler;

    /**
     * Passes the activity's saveFileTask to the parent and replaces the static mAct, which any
     * pending DisplayWinnerTask will then read.
     */
    public DragBreakProcessor(MainActivity mAct, ListView view) {
        super(mAct, view, mAct.saveFileTask);
        mHandler = new Handler();
        displayWinner = mAct.displayWinner;
        DragBreakProcessor.mAct = mAct;
    }

    /**
     * Refreshes displayWinner only after the parent has refreshed its own settings from the same
     * activity.
     */
    @Override
    public void updateConfig(MainActivity mAct) {
        super.updateConfig(mAct);
        this.displayWinner = mAct.displayWinner;
    }

    /**
     * Returns 1 when a start, start-line, 60-foot or finish signal is stored or skipped as a
     * duplicate or out-of-order hit. Returns 0 when there is no race, when a start is already set
     * outside edit mode, or when the path ends without setting issued.
     */
    @Override
    public int processBreakSignal(int SignalID, int GateID, long HitTimestamp, Switch finishModeSwitch, Switch chipTypeSwitch, int editMode) {
        // In edit mode with a selected race the hit goes to that race; the live-only steps
        // (merging, auto-print and scoreboard drawing) compare the target against this.activeRace
        // by reference.
        TwoLanesRaceRecord activeRace = this.activeRace;
        if (editMode == 1 && selectedRace != null) {
            activeRace = selectedRace;
        }

        if (activeRace == null) {
            return 0;
        }

        boolean issued = false;
        // Under signal 1, gate 0 is the left start line, gate 2 the right start line and gate 6
        // the start; any other gate id leaves issued false and returns 0.
        if (SignalID == 1) {
            if (GateID != 6) {
                if (GateID == 0) {

                    // Only live hits on the active race are merged. The first EVENT_START_LINE hit
                    // in the lane keeps the earliest timestamp and no new hit is added. In edit
                    // mode a further EVENT_START_LINE hit is always appended.
                    if ((activeRace == this.activeRace) && (editMode == 0)) {
                        for (int i = 0; i < (activeRace.LeftHits.size()); i++) {
                            TwoLanesHit a = activeRace.LeftHits.get(i);
                            if (a.Event == ChronoParams.EVENT_START_LINE) {
                                // Example: a stored hit at 1000 and a new one at 990 gives 990
                                // after a resort and redraw; a new one at 1010 keeps 1000. Both
                                // cases return 1 and add no hit.
                                if (a.Timestamp > HitTimestamp) {
                                    a.Timestamp = HitTimestamp;
                                    resort(activeRace, 1);
                                    if (activeRace == this.activeRace) {
                                        ma.scoreboard.drawRT(activeRace.LeftRT, activeRace.RightRT, ma.invertScoreboard);

                                    }
                                }
                                return 1;
                            }
                        }
                    }

                    // Left-lane hits also zero result and prResult here, which the right-lane
                    // branch does not do.
                    TwoLanesHit newHit = new TwoLanesHit();
                    newHit.lane = 0;
                    newHit.Event = ChronoParams.EVENT_START_LINE;
                    newHit.result = 0;
                    newHit.prResult = 0;
                    newHit.Timestamp = HitTimestamp;
                    activeRace.LeftHits.add(newHit);

                    // resort runs before drawRT, which reads the race's LeftRT and RightRT.
                    resort(activeRace, 1);

                    if (activeRace == this.activeRace) {
                        this.ma.scoreboard.drawRT(activeRace.LeftRT, activeRace.RightRT, this.ma.invertScoreboard);

                    }
                    // issued leads to the full drawResult of the race at the end of the method.
                    issued = true;

                } else if (GateID == 2) {

                    if ((activeRace == this.activeRace) && (editMode == 0)) {
                        for (int i = 0; i < (activeRace.RightHits.size()); i++) {
                            TwoLanesHit a = activeRace.RightHits.get(i);
                            if (a.Event == ChronoParams.EVENT_START_LINE) {
                                if (a.Timestamp > HitTimestamp) {
                                    a.Timestamp = HitTimestamp;
                                    resort(activeRace, 1);
                                    if (activeRace == this.activeRace) {
                                        ma.scoreboard.drawRT(activeRace.LeftRT, activeRace.RightRT, ma.invertScoreboard);

                                    }
                                }
                                return 1;
                            }
                        }
                    }


                    TwoLanesHit newHit = new TwoLanesHit();
                    newHit.lane = 1;
                    newHit.Event = ChronoParams.EVENT_START_LINE;
                    newHit.Timestamp = HitTimestamp;
                    activeRace.RightHits.add(newHit);

                    resort(activeRace, 1);

                    if (activeRace == this.activeRace) {
                        this.ma.scoreboard.drawRT(activeRace.LeftRT, activeRace.RightRT, this.ma.invertScoreboard);
                    }
                    issued = true;
                }
            } else { // Старт

                // Outside edit mode only the first start signal counts; in edit mode a new start
                // overwrites the stored StartHitTimestamp.
                if ((activeRace.StartHitTimestamp != 0) && (editMode == 0)) {
                    return 0;
                }

                activeRace.StartHitTimestamp = HitTimestamp;
                resort(activeRace, 1);
                // readyToStart, inherited from the parent, is reset to 0 once a start is recorded.
                readyToStart = 0;
                return 1;
            }
        } else if (SignalID == 3) {
            // Signal 3 accepts only gate 6, handled the same way as gate 6 under signal 1; other
            // gates return 0.
            if (GateID == 6) { // Старт

                if ((activeRace.StartHitTimestamp != 0) && (editMode == 0)) {
                    return 0;
                }

                activeRace.StartHitTimestamp = HitTimestamp;
                resort(activeRace, 1);
                readyToStart = 0;
                return 1;
            }
        } else if (SignalID == 5) {
            // Signal 5 carries the 60-foot gates: gate 0 is the left lane, gate 2 the right lane,
            // and other gates return 0.
            if (GateID == 0) {

                // EVENT_60FT hits follow the same earliest-wins merge as EVENT_START_LINE hits, but
                // never redraw the reaction times.
                if ((activeRace == this.activeRace) && (editMode == 0)) {
                    for (int i = 0; i < (activeRace.LeftHits.size()); i++) {
                        TwoLanesHit a = activeRace.LeftHits.get(i);
                        if (a.Event == ChronoParams.EVENT_60FT) {
                            if (a.Timestamp > HitTimestamp) {
                                a.Timestamp = HitTimestamp;
                                resort(activeRace, 1);
                            }
                            return 1;
                        }
                    }
                }

                TwoLanesHit newHit = new TwoLanesHit();
                newHit.lane = 0;
                newHit.Event = ChronoParams.EVENT_60FT;
                newHit.result = 0;
                newHit.prResult = 0;
                newHit.Timestamp = HitTimestamp;
                activeRace.LeftHits.add(newHit);

                resort(activeRace, 1);

                issued = true;
            } else if (GateID == 2) {
                if ((activeRace == this.activeRace) && (editMode == 0)) {
                    for (int i = 0; i < (activeRace.RightHits.size()); i++) {
                        TwoLanesHit a = activeRace.RightHits.get(i);
                        if (a.Event == ChronoParams.EVENT_60FT) {
                            if (a.Timestamp > HitTimestamp) {
                                a.Timestamp = HitTimestamp;
                                resort(activeRace, 1);
                            }
                            return 1;
                        }
                    }
                }


                TwoLanesHit newHit = new TwoLanesHit();
                newHit.lane = 1;
                newHit.Event = ChronoParams.EVENT_60FT;
                newHit.Timestamp = HitTimestamp;
                activeRace.RightHits.add(newHit);

                resort(activeRace, 1);

                issued = true;
            }
        } else if (SignalID == 2) {
            // Signal 2 is the finish: gate 0 is the left lane and any other gate id is the right
            // lane.
            if (GateID == 0) {

                // A finish earlier than the recorded start is dropped but still returns 1; with no
                // start recorded (0), any non-negative timestamp passes.
                if (activeRace.StartHitTimestamp > HitTimestamp) {
                    return 1;
                }

                // At most one EVENT_COMMON hit per lane. It is also dropped if any EVENT_START_LINE
                // hit in the lane is later than it. Unlike the merge above, this runs in edit mode
                // too.
                for (int i = 0; i < (activeRace.LeftHits.size()); i++) {
                    if (activeRace.LeftHits.get(i).Event == ChronoParams.EVENT_COMMON) {
                        return 1;
                    }
                    if (activeRace.LeftHits.get(i).Event == ChronoParams.EVENT_START_LINE) {
                        // Example: a start-line hit at 5000 and a finish at 4800 returns 1 without
                        // adding the finish.
                        if (activeRace.LeftHits.get(i).Timestamp > HitTimestamp) {
                            return 1;
                        }
                    }
                }

                TwoLanesHit newHit = new TwoLanesHit();
                newHit.lane = 0;
                newHit.Event = ChronoParams.EVENT_COMMON;
                newHit.Timestamp = HitTimestamp;
                activeRace.LeftHits.add(newHit);
                resort(activeRace, 1);

                // LeftFinTime is what DisplayWinnerTask compares against RightFinTime.
                activeRace.LeftFinTime = HitTimestamp;


                // The winner display waits 600 ms, so a near-simultaneous finish in the other lane
                // can be stored before the task compares the times; displayingWinner keeps it to
                // one pending task.
                if ((displayingWinner == 0) && (displayWinner != 0)) {
                    displayingWinner = 1;
                    dwTask = new DisplayWinnerTask(activeRace, ma.deviceExchangeThread);
                    mHandler.postDelayed(dwTask, 600);
                }
                // Если задан режим "авто-печать", то запускаем печать
                if ((ma.autoCheck == 1) && (activeRace == this.activeRace) && (editMode == 0)) {
                    // Prints lane 0 after 3000 ms, so the print happens after the winner task.
                    PrintResultsTask pt = new PrintResultsTask(activeRace, 0, this.ma);
                    mHandler.postDelayed(pt, 3000);
                }

                if (activeRace == this.activeRace) {
                    // scoreboardShowETRT picks dirty or clear times; speed is sent as a long in
                    // tenths, e.g. 152.34 becomes 1523.
                    if (ma.scoreboardShowETRT == 1) {
                        ma.scoreboard.drawResult(activeRace.LeftDirtyTime, (long) (10.0F * activeRace.LeftSpeed), activeRace.RightDirtyTime, (long) (10.0F * activeRace.RightSpeed), ma.invertScoreboard);
                    } else {
                        ma.scoreboard.drawResult(activeRace.LeftClearTime, (long) (10.0F * activeRace.LeftSpeed), activeRace.RightClearTime, (long) (10.0F * activeRace.RightSpeed), ma.invertScoreboard);

                    }
                }


                issued = true;
            } else {

                // Right-lane finish, with the same start and start-line ordering checks as the
                // left lane.
                if (activeRace.StartHitTimestamp > HitTimestamp) {
                    return 1;
                }

                for (int i = 0; i < (activeRace.RightHits.size()); i++) {
                    if (activeRace.RightHits.get(i).Event == ChronoParams.EVENT_COMMON) {
                        return 1;
                    }
                    if (activeRace.RightHits.get(i).Event == ChronoParams.EVENT_START_LINE) {
                        if (activeRace.RightHits.get(i).Timestamp > HitTimestamp) {
                            return 1;
                        }
                    }
                }


                TwoLanesHit newHit = new TwoLanesHit();
                newHit.lane = 1;
                newHit.Event = ChronoParams.EVENT_COMMON;
                newHit.Timestamp = HitTimestamp;
                activeRace.RightHits.add(newHit);
                resort(activeRace, 1);

                activeRace.RightFinTime = HitTimestamp;

                // Shares the static displayingWinner flag with the left lane, so whichever lane
                // finishes first posts the only task.
                if ((displayingWinner == 0) && (displayWinner != 0)) {
                    displayingWinner = 1;
                    dwTask = new DisplayWinnerTask(activeRace, ma.deviceExchangeThread);
                    mHandler.postDelayed(dwTask, 600);
                }

                // Если задан режим "авто-печать", то запускаем печать
                if ((ma.autoCheck == 1) && (activeRace == this.activeRace) && (editMode == 0)) {
                    // Prints lane 1 for a right-lane finish.
                    PrintResultsTask pt = new PrintResultsTask(activeRace, 1, this.ma);
                    mHandler.postDelayed(pt, 3000);
                }

                if (activeRace == this.activeRace) {
                    if (ma.scoreboardShowETRT == 1) {
                        ma.scoreboard.drawResult(activeRace.LeftDirtyTime, (long) (10.0F * activeRace.LeftSpeed), activeRace.RightDirtyTime, (long) (10.0F * activeRace.RightSpeed), ma.invertScoreboard);
                    } else {
                        ma.scoreboard.drawResult(activeRace.LeftClearTime, (long) (10.0F * activeRace.LeftSpeed), activeRace.RightClearTime, (long) (10.0F * activeRace.RightSpeed), ma.invertScoreboard);

                    }
                }

                issued = true;

            }

        } else if (SignalID == 4) {
            // Signal 4 is the speed trap: gate 0 is the left lane and any other gate id is the
            // right lane.
            if (GateID == 0) {
                if (activeRace.StartHitTimestamp > HitTimestamp) {
                    return 1;
                }

                // At most one EVENT_SPEED_TRAP hit per lane, with the same start and
                // EVENT_START_LINE ordering checks as the finish.
                for (int i = 0; i < (activeRace.LeftHits.size()); i++) {
                    if (activeRace.LeftHits.get(i).Event == ChronoParams.EVENT_SPEED_TRAP) {
                        return 1;
                    }
                    if (activeRace.LeftHits.get(i).Event == ChronoParams.EVENT_START_LINE) {
                        if (activeRace.LeftHits.get(i).Timestamp > HitTimestamp) {
                            return 1;
                        }
                    }
                }


                TwoLanesHit newHit = new TwoLanesHit();
                newHit.lane = 0;
                // LeftSPTime is set before the hit is added and resorted.
                activeRace.LeftSPTime = HitTimestamp;
                newHit.Event = ChronoParams.EVENT_SPEED_TRAP;
                newHit.Timestamp = HitTimestamp;
                activeRace.LeftHits.add(newHit);
                resort(activeRace, 1);

                // Speed-trap hits redraw the scoreboard here, but they never set issued.
                if (activeRace == this.activeRace) {
                    if (ma.scoreboardShowETRT == 1) {
                        ma.scoreboard.drawResult(activeRace.LeftDirtyTime, (long) (10.0F * activeRace.LeftSpeed), activeRace.RightDirtyTime, (long) (10.0F * activeRace.RightSpeed), ma.invertScoreboard);
                    } else {
                        ma.scoreboard.drawResult(activeRace.LeftClearTime, (long) (10.0F * activeRace.LeftSpeed), activeRace.RightClearTime, (long) (10.0F * activeRace.RightSpeed), ma.invertScoreboard);

                    }
                }

            } else {

                if (activeRace.StartHitTimestamp > HitTimestamp) {
                    return 1;
                }

                for (int i = 0; i < (activeRace.RightHits.size()); i++) {
                    if (activeRace.RightHits.get(i).Event == ChronoParams.EVENT_SPEED_TRAP) {
                        return 1;
                    }
                    if (activeRace.RightHits.get(i).Event == ChronoParams.EVENT_START_LINE) {
                        if (activeRace.RightHits.get(i).Timestamp > HitTimestamp) {
                            return 1;
                        }
                    }
                }

                TwoLanesHit newHit = new TwoLanesHit();
                newHit.lane = 1;
                // RightSPTime is the right-lane counterpart of LeftSPTime.
                activeRace.RightSPTime = HitTimestamp;
                newHit.Event = ChronoParams.EVENT_SPEED_TRAP;
                newHit.Timestamp = HitTimestamp;
                activeRace.RightHits.add(newHit);
                resort(activeRace, 1);

                if (activeRace == this.activeRace) {
                    if (ma.scoreboardShowETRT == 1) {
                        ma.scoreboard.drawResult(activeRace.LeftDirtyTime, (long) (10.0F * activeRace.LeftSpeed), activeRace.RightDirtyTime, (long) (10.0F * activeRace.RightSpeed), ma.invertScoreboard);
                    } else {
                        ma.scoreboard.drawResult(activeRace.LeftClearTime, (long) (10.0F * activeRace.LeftSpeed), activeRace.RightClearTime, (long) (10.0F * activeRace.RightSpeed), ma.invertScoreboard);

                    }
                }
            }
        }

        // Full scoreboard redraw of the target race after a start-line, 60-foot or finish hit is
        // added.
        if (issued) {
            this.ma.scoreboard.drawResult(activeRace, false, this.ma.invertScoreboard);
            return 1;
        }
        return 0;
    }

    @Override
    public void exportLogToExcel() throws IOException, WriteException {

        File filesDir = mAct.getFilesDir();
        String xlPathName = filesDir + "/race_log.xls";
        File xlFile = new File(xlPathName);
        // Any earlier log is deleted so the workbook is always written from scratch.
        xlFile.delete();

        WorkbookSettings ws = new WorkbookSettings();
        ws.setLocale(new Locale("ru", "RU"));
        WritableWorkbook workbook = Workbook.createWorkbook(xlFile, ws);

        WritableCellFormat headerCellFormat = new WritableCellFormat();
        headerCellFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
        headerCellFormat.setAlignment(Alignment.CENTRE);
        headerCellFormat.setBackground(Colour.GRAY_25);

        WritableCellFormat cellFormat = new WritableCellFormat();
        cellFormat.setBorder(Border.ALL, BorderLineStyle.THIN);

        // Лист с именем события
        WritableSheet s = workbook.createSheet(ma.eventName, 0);

        WritableCellFormat nCellFormat = new WritableCellFormat();
        nCellFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
        nCellFormat.setAlignment(Alignment.RIGHT);

        WritableCellFormat boldCellFormat = new WritableCellFormat();
        boldCellFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
        boldCellFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
        boldCellFormat.setAlignment(Alignment.CENTRE);
        boldCellFormat.setWrap(true);

        // Layout: row 0 is the title across columns 0–16. Row 1 holds the race number (merged down
        // two rows) and the lane headers over columns 1–8 and 9–16. Row 2 has the column headers,
        // and the data starts at row 3.
        int row = 0;

        // Row 0
        ChronoParams.addText(s, 0, row, ma.eventName, headerCellFormat);
        s.mergeCells(0, row, 16, row);


        // Первая строка таблицы
        row++;

        ChronoParams.addText(s, 0, row, "№ Заезда", boldCellFormat);
        s.mergeCells(0, row, 0, row + 1);
        ChronoParams.addText(s, 1, row, "Левый ряд", boldCellFormat);
        s.mergeCells(1, row, 8, row);
        ChronoParams.addText(s, 9, row, "Правый ряд", boldCellFormat);
        s.mergeCells(9, row, 16, row);

        // Вторая строка таблицы
        row++;

        ChronoParams.addText(s, 1, row, "ФИО", boldCellFormat);
        ChronoParams.addText(s, 2, row, "Марка ", boldCellFormat);
        ChronoParams.addText(s, 3, row, "Номер ", boldCellFormat);
        ChronoParams.addText(s, 4, row, "Корпуса", boldCellFormat);
        ChronoParams.addText(s, 5, row, "Чистое время", boldCellFormat);
        ChronoParams.addText(s, 6, row, "Время реакции", boldCellFormat);
        ChronoParams.addText(s, 7, row, "60 футов", boldCellFormat);
        ChronoParams.addText(s, 8, row, "Скорость финиша", boldCellFormat);

        ChronoParams.addText(s, 9, row, "ФИО ", boldCellFormat);
        ChronoParams.addText(s, 10, row, "Марка ", boldCellFormat);
        ChronoParams.addText(s, 11, row, "Номер ", boldCellFormat);
        ChronoParams.addText(s, 12, row, "Корпуса", boldCellFormat);
        ChronoParams.addText(s, 13, row, "Чистое время", boldCellFormat);
        ChronoParams.addText(s, 14, row, "Время реакции", boldCellFormat);
        ChronoParams.addText(s, 15, row, "60 футов", boldCellFormat);
        ChronoParams.addText(s, 16, row, "Скорость финиша", boldCellFormat);

        // Row 2 is made taller because boldCellFormat wraps its long header text.
        CellView cv0 = s.getRowView(2);
        cv0.setSize(520);
        s.setRowView(2, cv0);

        // Пишем данные
        for (int j = 0; j < twoLanesRaceItems.size(); j++) {
            row++;
            TwoLanesRaceRecord record = twoLanesRaceItems.get(j);
            ChronoParams.addText(s, 0, row, Integer.toString(record.id), cellFormat);
            // rInfo stays null when the lane has no number or findRacer finds no racer; then the
            // name and car cells are written blank so they still get the bordered format.
            RacerItem rInfo = null;
            if (record.LeftNum > 0) {
                rInfo = ma.regInfo.findRacer(record.LeftNum);
                if (rInfo != null) {
                    ChronoParams.addText(s, 1, row, rInfo.racerName, cellFormat);
                    ChronoParams.addText(s, 2, row, rInfo.racerCar, cellFormat);
                }
                ChronoParams.addText(s, 3, row, record.formatNum(0), nCellFormat);   //left_racer
            } else {
                ChronoParams.addText(s, 3, row, "", nCellFormat);
            }
            if (rInfo == null) {
                ChronoParams.addText(s, 1, row, "", cellFormat);  // ФИО, Марка
                ChronoParams.addText(s, 2, row, "", cellFormat);
            }
            // Column 4 is always written empty with a border.
            ChronoParams.addText(s, 4, row, "", nCellFormat);

            ChronoParams.addText(s, 5, row, ChronoParams.formatDragResult(record.LeftClearTime), nCellFormat);   //left_clear_time
            ChronoParams.addText(s, 6, row, ChronoParams.formatDragResult(record.LeftRT), nCellFormat);   //left_rt_time

            ChronoParams.addText(s, 7, row, ChronoParams.formatDragResult(record.Left60ft), nCellFormat);   //left_60ft
            // Speed is scaled to tenths, as on the scoreboard, before formatSpeed.
            ChronoParams.addText(s, 8, row, ChronoParams.formatSpeed((long) (10.0F * record.LeftSpeed)), nCellFormat);   //left_speed

            // Reset so that a racer found for the left lane does not keep the right lane's blank
            // name and car cells from being written.
            rInfo = null;
            if (record.RightNum > 0) {
                rInfo = ma.regInfo.findRacer(record.RightNum);
                if (rInfo != null) {
                    ChronoParams.addText(s, 9, row, rInfo.racerName, cellFormat);
                    ChronoParams.addText(s, 10, row, rInfo.racerCar, cellFormat);
                }
                ChronoParams.addText(s, 11, row, record.formatNum(1), nCellFormat);
            } else {
                ChronoParams.addText(s, 11, row, "", nCellFormat);
            }
            if (rInfo == null) {
                ChronoParams.addText(s, 9, row, "", cellFormat);  // ФИО, Марка
                ChronoParams.addText(s, 10, row, "", cellFormat);
            }
            ChronoParams.addText(s, 12, row, "", nCellFormat);

            ChronoParams.addText(s, 13, row, ChronoParams.formatDragResult(record.RightClearTime), nCellFormat);
            ChronoParams.addText(s, 14, row, ChronoParams.formatDragResult(record.RightRT), nCellFormat);
            ChronoParams.addText(s, 15, row, ChronoParams.formatDragResult(record.Right60ft), nCellFormat);
            ChronoParams.addText(s, 16, row, ChronoParams.formatSpeed((long) (10.0F * record.RightSpeed)), nCellFormat);

        }

        // Column 1's view is set to autosize and then applied to columns 2, 3, 10 and 11.
        cv0 = s.getColumnView(1);
        cv0.setAutosize(true);
        s.setColumnView(2, cv0);
        s.setColumnView(3, cv0);
        s.setColumnView(10, cv0);
        s.setColumnView(11, cv0);

        // All sheets and cells added. Now write out the workbook
        workbook.write();
        // The workbook must be written and closed before the file is reread below.
        workbook.close();

        File file = new File(xlPathName);
        FileInputStream is = new FileInputStream(file);
        // The whole file is read into one buffer with a single read call; its length is cast to
        // int.
        int size = (int) file.length();
        byte[] buffer = new byte[size];
        is.read(buffer, 0, size);
        is.close();


        Uri uri;

        // From API 29 the copy goes into the shared Downloads collection through MediaStore, named
        // "race_log_" plus the event name, and that content URI is also the one opened.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver resolver = mAct.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "race_log_" + ma.eventName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.ms-excel");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

            uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
            // Mode "wt" truncates the entry before the buffer is written.
            OutputStream fos = resolver.openOutputStream(uri, "wt");
            fos.write(buffer);
            fos.close();

        } else {

            // On older versions the copy is written under a Chronos folder on external storage, and
            // the log in the files folder is opened through FilesProvider.
            String extstore = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Chronos/race_log_" + ma.eventName + ".xls";
            File xlFile2 = new File(extstore);
            FileOutputStream os2 = new FileOutputStream(xlFile2);
            os2.write(buffer);
            os2.close();
            uri = FilesProvider.uriFor(mAct, file);
        }
        // The read grant lets the viewer open the content URI; if no app handles the Excel type,
        // the exception is swallowed and the export ends silently.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.ms-excel");
        try {
            ma.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
        }
    }

    /**
     * Runs 600 ms after a finish and picks the lane that finished without a false start and
     * earlier than the other lane. The other lane also loses if it has not finished or has a false
     * start. It sends that lane's index through the device exchange task and clears
     * displayingWinner on every path.
     */
    static class DisplayWinnerTask implements Runnable {
        TwoLanesRaceRecord resultRace;
        DeviceExchangeTask dveThread;

        public DisplayWinnerTask(TwoLanesRaceRecord resultRace, DeviceExchangeTask dveThread) {
            this.resultRace = resultRace;
            this.dveThread = dveThread;
        }

        @Override
        public void run() {
            // Same race already announced, so only the pending flag is cleared.
            if (lastDispWinner == resultRace) {
                displayingWinner = 0;
                return;
            }

            // Example: left 10000 and right 10050 with no false starts sends lane 0; left 10000
            // with right 0 also sends lane 0.
            if ((resultRace.LeftFalseStart == 0) && (resultRace.LeftFinTime != 0) &&
                    ((resultRace.RightFinTime == 0) || (resultRace.RightFinTime > resultRace.LeftFinTime) || (resultRace.RightFalseStart != 0))) {
                dveThread.sendDisplayWinner(0, 1, mAct.invertScoreboard, mAct.scoreboard);
                displayingWinner = 0;
                // Remembering the race makes the task posted for its second finish exit early.
                lastDispWinner = this.resultRace;
                return;
            }
            if ((resultRace.RightFalseStart == 0) && (resultRace.RightFinTime != 0) &&
                    ((resultRace.LeftFinTime == 0) || (resultRace.RightFinTime < resultRace.LeftFinTime) || (resultRace.LeftFalseStart != 0))) {
                dveThread.sendDisplayWinner(1, 1, mAct.invertScoreboard, mAct.scoreboard);
                displayingWinner = 0;
                lastDispWinner = this.resultRace;
                return;
            }
            // Equal finish times, both lanes false-started, or no valid finish: nothing is sent
            // and lastDispWinner is unchanged, so a later task for this race can still announce.
            displayingWinner = 0;
        }
    }

    /**
     * Prints one lane's drag result; it holds the race by reference, so it prints the values
     * current when it runs 3 s later.
     */
    static class PrintResultsTask implements Runnable {
        int lane;
        TwoLanesRaceRecord resultRace;
        MainActivity mA;

        public PrintResultsTask(TwoLanesRaceRecord resultRace, int lane, MainActivity mA) {
            this.lane = lane;
            this.resultRace = resultRace;
            this.mA = mA;
        }

        @Override
        public void run() {
            mA.resultsPrinter.printDragResult(lane, resultRace);
        }
    }

    /**
     * Returns the live race, not the race selected for editing.
     */
    @Override
    TwoLanesRaceRecord getActiveRace() {
        return activeRace;
    }


}
