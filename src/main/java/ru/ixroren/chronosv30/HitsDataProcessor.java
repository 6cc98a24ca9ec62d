/*
 * Keeps an in-memory log of gate hits, sorted by timestamp, and shows it in a ListView through
 * HitsLogListAdapter. The constructor loads the log from hitslog.txt in the event folder. After
 * that, preProcessBreakSignal filters each incoming hit, drops duplicates, inserts the hit in
 * timestamp order and appends it to the file through the activity's save task. The adapter shows
 * this same list object, so every change is followed by notifyDataSetChanged. The class also keeps
 * a start-readiness flag and the last start timestamp, which survives in a Bundle.
 */
package ru.ixroren.chronosv30;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.Switch;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jxl.write.WriteException;

public class HitsDataProcessor {
    /**
     * Written to and read from the instance Bundle under the key "startTS".
     */
    protected long lastStartTS = 0;
    protected int startMode = ChronoParams.START_NONE;
    SaveFileTask saveFileTask = null;
    public ArrayList<RaceItem> raceItems;
    /**
     * Set to 1 by freeStart and back to 0 by cancelStart.
     */
    public int readyToStart = 0;
    ResultsCalculatorTask resultsCalculator;
    private MainActivity mainActivity;
    protected Comparator<RaceItem> raceItemComparator;
    /**
     * This is the same list the adapter displays, and it is kept in ascending TimeStamp order.
     */
    protected ArrayList<HitDescription> hitsLog;
    HitsLogListAdapter hitsLogAdapter;

    /**
     * The adapter is built over hitsLog before loadHitsLog runs, so loading fills the list it
     * already shows. saveFileTask is captured once here; if it is null at this point, no hits are
     * written to the file.
     */
    public HitsDataProcessor(MainActivity ma, ListView lvHits) {
        mainActivity = ma;
        hitsLog = new ArrayList<>();
        hitsLogAdapter = new HitsLogListAdapter(hitsLog, mainActivity);
        saveFileTask = ma.saveFileTask;
        lvHits.setAdapter(hitsLogAdapter);
        loadHitsLog();
        hitsLogAdapter.notifyDataSetChanged();
    }

    /**
     * Orders hits by TimeStamp ascending, and equal timestamps compare as equal. Collections.sort
     * is stable, so ties keep the order they had in the file.
     */
    private Comparator<HitDescription> cmphit = new Comparator<HitDescription>() {
        @Override
        public int compare(HitDescription lhs, HitDescription rhs) {
            if (lhs.TimeStamp > rhs.TimeStamp) {
                return 1;
            }
            if (lhs.TimeStamp < rhs.TimeStamp) {
                return -1;
            }
            return 0;
        }
    };

    void saveHitsLog(HitDescription h) {
        // Does nothing when there is no save task.
        if (saveFileTask != null) saveFileTask.appendHitsLog(h);
    }

    /**
     * Reads lines of the form timestamp,gate,signal,processed[,arrive]. A missing file leaves the
     * log empty. A non-numeric field ends the reading there, and the lines before it stay.
     */
    void loadHitsLog() {
        // The list is cleared first, so a reload replaces the log instead of appending to it.
        hitsLog.clear();
        FileInputStream fis = null;
        try {
            // A missing file leaves fis null, which skips all reading. The adapter is still
            // notified at the end.
            fis = new FileInputStream(mainActivity.pathToEvent + "/hitslog.txt");
        } catch (FileNotFoundException e) {
        }
        if (fis != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String sl = null;
            try {
                do {
                    sl = reader.readLine();
                    if (sl != null) {
                        String[] pieces = sl.split(",");
                        // Lines with fewer than four fields are skipped. For example, "1000,1,2,0"
                        // gives signal 2 on gate 1, which passes the filter below.
                        if (pieces.length > 3) {
                            int t = Integer.parseInt(pieces[2]);
                            int g = Integer.parseInt(pieces[1]);
                            // The types preProcessBreakSignal accepts are loaded: any from gate 0,
                            // else 0, 2, 6, 9 and 15, and the app's own marks from 100 up.
                            if (g == 0 || t == 0 || t == 2 || t == 6 || t == 9 || t == 15 || t >= 100) {
                                Long tstamp = Long.parseLong(pieces[0]);
                                int k = 0;
                                // Deduplicates by TimeStamp, gate and signal, as
                                // preProcessBreakSignal does. The scan is linear per line.
                                while (k < hitsLog.size()) {
                                    HitDescription hk = hitsLog.get(k);
                                    if (hk.TimeStamp == tstamp && hk.GateId == g && hk.SignalId == t) break;
                                    k++;
                                }
                                if (k == hitsLog.size()) {

                                    HitDescription hd = new HitDescription();
                                    hd.TimeStamp = Long.parseLong(pieces[0]);
                                    hd.GateId = Integer.parseInt(pieces[1]);
                                    hd.SignalId = Integer.parseInt(pieces[2]);
                                    hd.isProcessed = Integer.parseInt(pieces[3]);
                                    // When the fifth field is absent, the arrive time defaults to
                                    // 0.
                                    if (pieces.length > 4) hd.ArriveTimeStamp = Long.parseLong(pieces[4]);
                                    else hd.ArriveTimeStamp = 0;
                                    hitsLog.add(hd);
                                }
                            }
                        }
                    }
                } while (sl != null);
            } catch (IOException | NumberFormatException e) {
            }
            try {
                reader.close();
            } catch (IOException e) {
            }
            try {
                fis.close();
            } catch (IOException e) {
            }

            // Sorting restores the ascending order that the backward scan and the insertion in
            // preProcessBreakSignal depend on.
            Collections.sort(hitsLog, cmphit);
        }
        hitsLogAdapter.notifyDataSetChanged();
    }

    /**
     * Returns 1 when the hit is added to the log and saved, and 0 when it is filtered or is a
     * duplicate. Gate 0 accepts any hit type. Other gates accept only types 0, 2, 6, 9 and 15.
     */
    public int preProcessBreakSignal(int gateid, int hittype, long time) {
        // Example: gate 1 with type 3 returns 0 right away, while gate 0 with type 3 goes on to
        // the duplicate check.
        if (gateid != 0) {
            if (hittype != 0) if (hittype != 2) if (hittype != 6) if (hittype != 9) if (hittype != 15)
                return 0;
        }
        // skip duplicates among entries not older than this hit
        int k = hitsLog.size() - 1;
        // Stops at the first entry older than time; the log is kept in ascending order.
        while (k >= 0) {
            HitDescription tmpd = hitsLog.get(k);
            if (tmpd.TimeStamp < time) break;
            if (tmpd.TimeStamp == time && tmpd.GateId == gateid && tmpd.SignalId == hittype)
                return 0;
            k--;
        }
        HitDescription hitd = new HitDescription();
        hitd.TimeStamp = time;
        hitd.SignalId = hittype;
        hitd.GateId = gateid;
        hitd.isProcessed = 0;
        //time zone correction (+7 h)
        hitd.ArriveTimeStamp = System.currentTimeMillis() + (7 * 60 * 60 * 1000);
        // Inserted after the last entry not newer than it, so the log stays in the ascending
        // order that the scan above relies on.
        int at = hitsLog.size();
        while (at > 0 && hitsLog.get(at - 1).TimeStamp > time) at--;
        // Example: with timestamps 100, 200 and 300 and time 250, at steps from 3 to 2, so the hit
        // lands between 200 and 300. A hit with the same time but a different gate or signal is
        // still added.
        hitsLog.add(at, hitd);
        saveHitsLog(hitd);
        hitsLogAdapter.notifyDataSetChanged();
        return 1;
    }

    public void cancelInputNum() {
    }

    public void exportLogToExcel() throws IOException, WriteException {
    }

    public void undelete() {
    }

    ;

    public void freeStart() {
        readyToStart = 1;
    }

    public void cancelStart() {
        readyToStart = 0;
    }

    public void setActiveRaceToCurrent() {
    }

    public void setPenalty(int recordid, float seconds) {
    }

    ;

    public void setPenalty(RaceItem ri, float seconds) {
    }

    ;

    public void loadInstance(Bundle instance) {
        // If the key is missing, Bundle.getLong returns 0.
        lastStartTS = instance.getLong("startTS");
    }

    public void saveInstance(Bundle instance) {
        instance.putLong("startTS", lastStartTS);
    }


    public void startByLight() {
    }

    public void flagStart() {
    }

    public int setDragStartNum(int raceid, int lane, int recordid, int number, int rtime) {
        return 0;
    }

    public int setStartNum(int raceid, int lane) {
        return 0;
    }

    public void deleteRecord(int id, int lap) {
    }

    public void changeEvent(int raceid, int lap) {
    }

    public void changeNumber(int raceid, int id, int newnum) {
    }

    public void change_lane(int id) {
    }

    ;

    public void loadFromFile() {
    }

    public void updateConfig(MainActivity ma) {
    }

    public void switchPLAP(int raceid) {
    }

    public int processBreakSignal(int gateid, int hittype, long atime, Switch swst, Switch swfin, int fintype)
    {
        return 0;
    }

    TwoLanesRaceRecord getActiveRace() {
        return null;
    }

    void recalculateHits(){

    }
}
