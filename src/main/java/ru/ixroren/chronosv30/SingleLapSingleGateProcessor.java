/*
 * Keeps a single-gate lap timing log. Every accepted gate signal becomes a RaceItem in raceItems,
 * kept sorted by HitTimestamp, and each change is followed by compile_seq and recalculateHits.
 * compile_seq rebuilds startSeq, the lane's racers in start order, and rotates it past the
 * trailing finishes, so that a new finish takes the number at its head. calculateLaps pairs each
 * finish with earlier hits of the same number and class to get lap and protocol times, then hands
 * them to resultsCalculator. The list is saved to lap_single.txt. Deleted records go as COUNT
 * blocks onto the front of single_lap_deleted.txt, and undelete restores the newest block.
 */
package ru.ixroren.chronosv30;

import android.os.Handler;
import android.widget.ListView;
import android.widget.Switch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SingleLapSingleGateProcessor extends HitsDataProcessor {
    Handler mHandler = new Handler();
    /**
     * The activity that supplies the event folder (pathToEvent), the registration data passed to
     * the results calculator and the ignore_reset flag set on a block hit.
     */
    MainActivity ma;
    /**
     * Number and class to give the next start record, with 0 and -1 meaning none is waiting;
     * setStartNum fills them and processBreakSignal consumes them.
     */
    int awaitingClass, awaitingNum;
    /**
     * Racers on the lane in start order, as rebuilt by compile_seq; its head is the racer a new
     * finish is matched to.
     */
    ArrayList<RaceItem> startSeq;
    /**
     * Latest hit of each racer on the lane, refilled by calculateLaps and passed to
     * calculateResults.
     */
    ArrayList<RaceItem> highlightHits;

    public SingleLapSingleGateProcessor(MainActivity ma, ListView lv) {
        super(ma, lv);
        this.ma = ma;

        raceItems = new ArrayList<RaceItem>();
        startMode = ChronoParams.START_NONE;
        // Sorts by ascending HitTimestamp; comparing instead of subtracting avoids narrowing a
        // long difference to int.
        raceItemComparator = new Comparator<RaceItem>() {
            @Override
            public int compare(RaceItem lhs, RaceItem rhs) {
                if (lhs.HitTimestamp > rhs.HitTimestamp) {
                    return 1;
                } else if (lhs.HitTimestamp < rhs.HitTimestamp) {
                    return -1;
                } else {
                    return 0;
                }
            }
        };


        // Starts with no number waiting for a start record.
        awaitingClass = -1;
        awaitingNum = 0;

        startSeq = new ArrayList<RaceItem>();
        highlightHits = new ArrayList<RaceItem>();
    }


    @Override
    public void changeEvent(int recToChange, int newEvent) {
        // Event types drive both sequencing and lap pairing, so the sequence is rebuilt and all
        // times are recalculated and saved after the change.
        if (recToChange < raceItems.size()) {
            raceItems.get(recToChange).Event = newEvent;
            compile_seq(-1);
            recalculateHits();
            if (startSeq.size() > 0) {
                int lowestIndex = Integer.MAX_VALUE;
                for (int q = 0; q < startSeq.size(); q++) {
                    int i = raceItems.indexOf(startSeq.get(q));
                    if ( lowestIndex > i ) {
                        lowestIndex = i;
                    }
                }
            }
        }
    }

    @Override
    public void setPenalty(int recToChange, float newPenalty) {
        if (recToChange < 0 || recToChange >= raceItems.size()) return;
        // Seconds become integer units by truncation, e.g. 1.5 gives 1500; calculateLaps adds this
        // directly to timestamp differences.
        raceItems.get(recToChange).Penalty = (int)(newPenalty*1000);
        recalculateHits();
    }

    @Override
    public void setPenalty(RaceItem ri, float newPenalty) {
        // Same conversion on a given item, with no index check, followed by a full recalculation
        // and save.
        ri.Penalty = (int)(newPenalty*1000);
        recalculateHits();
    }

    @Override
    public void switchPLAP(int recToChange) {
        if (recToChange < 0 || recToChange >= raceItems.size()) return;
        RaceItem ri = raceItems.get(recToChange);
        // Toggles a finish between place lap and common finish; any other event type is left
        // unchanged.
        if (ri.Event == ChronoParams.EVENT_PLAP) {
            changeEvent(recToChange,ChronoParams.EVENT_COMMON);
        } else if (ri.Event == ChronoParams.EVENT_COMMON){
            changeEvent(recToChange,ChronoParams.EVENT_PLAP);
        }
    }

    @Override
    public void changeNumber(int recToChange, int newNum, int newClass) {
        if (recToChange < 0 || recToChange >= raceItems.size()) return;
        RaceItem ri = raceItems.get(recToChange);
        int prevNum = ri.Num;
        int prevClass = ri.Class;

        ri.Num = newNum;
        ri.Class = newClass;

        // A sequence start passes its new number on to the light start right after it. This
        // mirrors find_start_sig, which copies a preceding EVENT_START_SIG number into a light
        // start.
        if (ri.Event == ChronoParams.EVENT_START_SIG) {
                if (raceItems.indexOf(ri) < raceItems.size() - 1 && raceItems.get(raceItems.indexOf(ri) + 1).Event == ChronoParams.EVENT_START_LINE) {
                    RaceItem ri2 = raceItems.get(raceItems.indexOf(ri) + 1);
                    ri2.Num = ri.Num;
                    ri2.Class = ri.Class;
                }
        }

        // Numbers decide which finish matches which start, so the sequence and all lap times are
        // rebuilt after renumbering.
        compile_seq(-1);

        recalculateHits();

        if (startSeq.size() > 0) {
            int lowestIndex = Integer.MAX_VALUE;
            for (int q = 0; q < startSeq.size(); q++) {
                int i = raceItems.indexOf(startSeq.get(q));
                if ( lowestIndex > i ) {
                    lowestIndex = i;
                }
            }
        }
    }

    @Override
    public void undelete() {
        try {
            // Restores the newest deletion batch: deleteRecord writes each batch as a COUNT:n line
            // plus n records ahead of older batches, so the first COUNT block read is the latest.
            FileInputStream fis = new FileInputStream(ma.pathToEvent + "/single_lap_deleted.txt");
            RaceItem ri;
            String s;
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            do {
                s = in.readLine();
                if (s != null) {

                    // Lines before the first COUNT header are skipped.
                    if (s.substring(0, 5).equals("COUNT")) {
                        String[] a = s.split(":");
                        int count = Integer.parseInt(a[1]);

                        // NUM,EVENT,HIT,0,DIRTY_RESULT,CLASS,PENALTY
                        for (int q = 0; q < count; q++) {
                            s = in.readLine();
                            if (s == null)
                                break;
                            // The fourth field is always written as 0 and is not read back.
                            String[] record = s.split(",");
                            ri = new RaceItem();
                            ri.Num = Integer.parseInt(record[0]);
                            ri.Event = Integer.parseInt(record[1]);
                            ri.HitTimestamp = Long.parseLong(record[2]);
                            ri.DirtyResult = Long.parseLong(record[4]);
                            ri.Class = Integer.parseInt(record[5]);
                            ri.Penalty = Integer.parseInt(record[6]);

                            // A record with the same event and timestamp already in the list is
                            // not added again, so a restore cannot duplicate an existing hit.
                            if (!findRecord(ri.Event, ri.HitTimestamp))
                                raceItems.add(ri);
                        }
                        // Everything after the restored block is kept and written back, which
                        // drops that block from the file so the next undelete reaches the previous
                        // batch.
                        ArrayList<String> rem = new ArrayList<>();
                        do {

                            s = in.readLine();
                            if (s != null)
                                rem.add(s);
                        } while (s != null);
                        in.close();
                        in = null;
                        fis.close();
                        FileOutputStream fos;
                        try {
                            fos = new FileOutputStream(ma.pathToEvent + "/single_lap_deleted.txt", false);
                            for (int q = 0; q < rem.size(); q++) {
                                fos.write((String.valueOf(rem.get(q)) + "\n").getBytes());
                            }
                            fos.close();
                        } catch (IOException ioe) {}
                        // Restored items were appended at the end, so the list is re-sorted by
                        // time before the sequence is rebuilt.
                        Collections.sort(raceItems, raceItemComparator);

                        compile_seq(-1);
                        recalculateHits();
                        // Only one batch is restored per call.
                        break;
                    }
                }
            } while (s != null);

            // in is null once a block was restored and its streams closed; otherwise the file held
            // no COUNT block and the streams are closed here.
            if (in != null) {
                in.close();
                fis.close();
            }
        } catch (IOException e) {}
    }

    @Override
    public void deleteRecord(int startIndex, int stopIndex) {
        // elements ordered by increase:
        // 0 1 2 3 4 5 6 7
        // start..stop
        if (startIndex == -1) {
            // startIndex -1 deletes the whole list, saved as one batch whose count is the list
            // size.
            String header = "COUNT:" + Integer.toString(raceItems.size()) + "\n";

            File f = new File(ma.pathToEvent + "/single_lap_deleted.txt");

            try {
                // The previous contents are read whole and written after the new batch, so the
                // newest batch comes first; if the file is missing, old stays empty.
                byte[] old = new byte[0];
                try {
                    FileInputStream fis = new FileInputStream(f);
                    old = new byte[(int) f.length()];
                    //noinspection ResultOfMethodCallIgnored
                    fis.read(old);
                    fis.close();
                } catch (IOException e) {
                }

                FileOutputStream fos = new FileOutputStream(ma.pathToEvent + "/single_lap_deleted.txt", false);
                fos.write(header.getBytes());
                RaceItem ri;
                for (int q = 0; q < raceItems.size(); q++) {
                    ri = raceItems.get(q);
                    // Same seven-field layout as lap_single.txt, with the fourth field always 0.
                    String rec_text = String.format("%d,%d,%d,%d,%d,%d,%d\n", ri.Num, ri.Event, ri.HitTimestamp, 0, ri.DirtyResult, ri.Class, ri.Penalty);
                    fos.write(rec_text.getBytes());
                }

                fos.write(old);

                fos.close();
            } catch (IOException e) {
            }

            raceItems.clear();

            compile_seq(-1);
            recalculateHits();
        } else if (startIndex >= 0 && startIndex < raceItems.size() &&
                stopIndex >= 0 && stopIndex < raceItems.size()) {
            // The range is inclusive, so startIndex 2 and stopIndex 4 give COUNT:3.
            String header = String.format("COUNT:%d\n", stopIndex-startIndex+1);

            File f = new File(ma.pathToEvent + "/single_lap_deleted.txt");

            try {
                byte[] old = new byte[0];
                try {
                    FileInputStream fis = new FileInputStream(f);
                    old = new byte[(int) f.length()];
                    //noinspection ResultOfMethodCallIgnored
                    fis.read(old);
                    fis.close();
                } catch (IOException e) {
                }

                FileOutputStream fos = new FileOutputStream(ma.pathToEvent + "/single_lap_deleted.txt", false);
                fos.write(header.getBytes());
                RaceItem ri;
                for (int q = startIndex; q <= stopIndex; q++) {
                    ri = raceItems.get(q);
                    String rec_text = String.format("%d,%d,%d,%d,%d,%d,%d\n", ri.Num, ri.Event, ri.HitTimestamp, 0, ri.DirtyResult, ri.Class, ri.Penalty);
                    fos.write(rec_text.getBytes());
                }

                fos.write(old);

                fos.close();
            } catch (IOException e) {
            }

            // Each removal shifts later items left, so removing at startIndex
            // stopIndex-startIndex+1 times deletes the range; for 2..4, three removals at index 2
            // take out items 2, 3 and 4.
            for (int q = startIndex; q <= stopIndex; q++)
                raceItems.remove(startIndex);
            compile_seq(-1);
            recalculateHits();
        }
    }

    @Override
    void recalculateHits() {
        // Every edit path that calls this both recomputes all times and rewrites lap_single.txt.
        calculateLaps(raceItems);
        saveToFile();
    }

    @Override
    public void loadFromFile() {
        // Replaces the list with the contents of lap_single.txt, and a missing file leaves it
        // empty. Lines are added in file order, which saveToFile writes from the sorted list, so
        // no sort is done here.
        String s = null;
        String[] record;
        raceItems.clear();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(ma.pathToEvent + "/lap_single.txt");
        } catch (FileNotFoundException e) {
        }
        if (fis != null) {
            RaceItem ri;
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            do {
                try {
                    s = in.readLine();
                } catch (IOException e) {}
                if (s != null) {
                    // NUM,EVENT,HIT,0,DIRTY_RESULT,CLASS,PENALTY

                    record = s.split(",");
                    ri = new RaceItem();
                    ri.Num = Integer.parseInt(record[0]);
                    ri.Event = Integer.parseInt(record[1]);
                    ri.HitTimestamp = Long.parseLong(record[2]);
                    // The fourth field is skipped, as in undelete.
                    ri.DirtyResult = Long.parseLong(record[4]);
                    ri.Class = Integer.parseInt(record[5]);
                    ri.Penalty = Integer.parseInt(record[6]);
                    raceItems.add(ri);
                }
            } while (s != null);
            try {
                in.close();
            } catch (IOException e) {}
            try {
                fis.close();
            } catch (IOException e) {}

            // Rebuilds the sequence and times but does not save, since the data was just read from
            // the file.
            compile_seq(-1);
            calculateLaps(raceItems);
        }
    }

    /**
     * Overwrites lap_single.txt with one line per item in list order; a failed line write is
     * ignored and the remaining lines are still written.
     */
    void saveToFile() {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(ma.pathToEvent + "/lap_single.txt", false);
        } catch (FileNotFoundException e) {
        }
        if (fos != null) {
            RaceItem ri;
            String rec;
            for (int q = 0; q < raceItems.size(); q++) {
                // NUM,EVENT,HIT,0,DIRTY_RESULT,CLASS,PENALTY
                ri = raceItems.get(q);
                rec = String.format("%d,%d,%d,%d,%d,%d,%d\n", ri.Num, ri.Event, ri.HitTimestamp, 0, ri.DirtyResult, ri.Class, ri.Penalty);
                try {
                    fos.write(rec.getBytes());
                } catch (IOException e) {}
            }
            try {
                fos.close();
            } catch (IOException e) {}
        }
    }
    /**
     * Makes the next accepted finish-gate signal a light start (EVENT_START_LINE).
     * processBreakSignal then resets startMode to START_NONE.
     */
    @Override
    public void startByLight() {
        startMode = ChronoParams.START_SIGNAL;
    }

    @Override
    public void freeStart() {
        // Sets free-start mode and marks the lane ready to start, using fields shared with
        // HitsDataProcessor.
        readyToStart = 1;
        startMode = ChronoParams.START_FREE;
    }

    /**
     * True if a hit with this event type and exact timestamp exists; processBreakSignal uses it to
     * drop repeated signals and undelete uses it to skip records already present.
     */
    protected boolean findRecord(int recType, long hitTime) {
        for (RaceItem ri : raceItems) {
            if (ri.Event == recType && ri.HitTimestamp == hitTime)
                return true;
        }
        return false;
    }

    /**
     * Walks finishes from newest to oldest and searches back for earlier hits of the same number
     * and class. An earlier common finish gives a lap time, the nearest place lap gives the
     * protocol result, light starts add their penalties, and a sequence start or block gives the
     * time from the start. Example with no penalties: start at 1000, place lap at 31000, finish at
     * 61000. The finish gets DirtyResult 60000 and PrResult 30000, and the place lap gets 30000
     * for both.
     */
    protected void calculateLaps(ArrayList<RaceItem> Hits) {
        int q = Hits.size()-1;
        RaceItem ri;
        int w;
        while (q >= 0) { // go through hits from the end
            ri = Hits.get(q);
            if (ri.Event == ChronoParams.EVENT_COMMON || ri.Event == ChronoParams.EVENT_PLAP) {
                // we found finish!
                // lets go backwards all the way to most last start
                ri.PrResult = 0; // clear protocol result
                // StartPenalty accumulates in the search below, so it is reset for each finish.
                ri.StartPenalty = 0;
                for (w = q - 1; w >= 0; w--) {
                    RaceItem ri2 = Hits.get(w);
                    // Only hits of the same number and class count; the nearest matching common
                    // finish, sequence start, block or premature start ends the search.
                    if (ri2.Num == ri.Num && ri2.Class == ri.Class) {
                        if (ri2.Event == ChronoParams.EVENT_COMMON) {
                            // okay, this finish has the last start... calculate dirty_result...
                            ri.DirtyResult = ri.HitTimestamp - ri2.HitTimestamp + ri.Penalty;
                            if ( ri.PrResult == 0 )
                                ri.PrResult = ri.DirtyResult;
                            break;
                        } else if ( ri2.Event == ChronoParams.EVENT_PLAP && ri.PrResult == 0 ) {
                            // place lap found
                            ri.PrResult = ri.HitTimestamp - ri2.HitTimestamp + ri.Penalty;
                        }

                        // Penalties of light starts between a common finish and its start are
                        // summed into StartPenalty.
                        if ( ri2.Event == ChronoParams.EVENT_START_LINE && ri.Event == ChronoParams.EVENT_COMMON ) {
                            ri.StartPenalty += ri2.Penalty;
                        }


                        if (ri2.Event == ChronoParams.EVENT_START_SIG || ri2.Event == ChronoParams.EVENT_FIRST_LAP) {
                            // sequence start
                            if (ri.Event == ChronoParams.EVENT_COMMON) {
                                ri.StartPenalty += ri2.Penalty;
                            }
                            // The start's own penalty was added just above for a common finish, so
                            // the total time includes both start and finish penalties.
                            ri.DirtyResult = ri.HitTimestamp - ri2.HitTimestamp + ri.Penalty + ri.StartPenalty;
                            if ( ri.PrResult == 0 )
                                ri.PrResult = ri.DirtyResult;
                            break;
                        }
                        if ( ri2.Event == ChronoParams.EVENT_FAIL ) {
                            // premature start
                            break;
                        }
                    }
                }
                // w is -1 only when the backward search ran past index 0 without a break.
                if (w == -1) {
                    // no start found for this finish
                    ri.DirtyResult = 0;
                }
            } else {
                // Starts, blocks and premature starts carry no result.
                ri.DirtyResult = 0;
            }
            q--;
        }

        // collect the last hit of each racer on lane (at most startSeq.size racers) for highlighting
        int raceCount = startSeq.size();
        // The search starts from the newest hit, so the first hit seen for each number and class
        // is that racer's latest. The loop stops once startSeq.size() racers are collected, and an
        // empty sequence leaves the list empty.
        highlightHits.clear();
        if ( raceCount > 0 ) {
            // now backward collect

            for ( q = raceItems.size() - 1; q >= 0; q-- ) {
                RaceItem ri5 = raceItems.get(q);
                // here we must find if we already have it or not...
                boolean found = false;
                for (w = 0; w < highlightHits.size(); w++ ) {
                    RaceItem ri7 = highlightHits.get(w);
                    if ( ri7.Num == ri5.Num && ri7.Class == ri5.Class ) {
                        found = true;
                        break;
                    }
                }
                if ( !found ) {
                    highlightHits.add(ri5);
                    raceCount--;
                    if ( raceCount == 0 )
                        break;
                }
            }

        }
        // Results are recomputed from the whole list and the current highlight set on every
        // recalculation.
        resultsCalculator.calculateResults(raceItems, ma.pathToEvent, ma.eventName, ma.regInfo, highlightHits, ma.classesWhithoutReg);
    }

    /**
     * Turns a gate signal into a record. st_flag 6 with holdSig 1, 2 or 3 is a sequence start
     * (START_SIG). Otherwise only holdSig 1 or 2 with st_flag 0 or 2 is taken: a block hit if the
     * block switch is on, a light start after startByLight, else a common finish. Returns 1 when a
     * record is added and 0 for an ignored or duplicate signal.
     */
    @Override
    public int processBreakSignal(int holdSig, int st_flag, long rftime, Switch cb_block, Switch cb_plap, int sPointNum) {
        int recType;
        if (holdSig != 1 && holdSig != 3 && holdSig != 2)
            return 0;
        if (st_flag == 6) {
            recType = ChronoParams.EVENT_START_SIG;
            lastStartTS = rftime;

        } else {
            if ((holdSig != 1 && holdSig != 2) || (st_flag != 0 && st_flag != 2))
                return 0;
            // block checkbox set: write a block hit and clear the checkbox
            if (cb_block.isChecked()) {
                lastStartTS = rftime;
                // The block switch is cleared, so each check of it yields one block hit.
                ma.ignore_reset = true;
                cb_block.setChecked(false);
                recType = ChronoParams.EVENT_FIRST_LAP;
            } else if (startMode == ChronoParams.START_SIGNAL) {
                lastStartTS = rftime;
                recType = ChronoParams.EVENT_START_LINE;
            } else {
                recType = ChronoParams.EVENT_COMMON;
            }

            // Any accepted non-sequence signal ends light-start mode, so startByLight covers one
            // signal; a sequence start leaves the mode unchanged.
            startMode = ChronoParams.START_NONE;
        }

        // A repeat of the same event type at the same timestamp is dropped.
        if (findRecord(recType, rftime)) {
            return 0;
        } else {
            RaceItem ri = new RaceItem();
            ri.Event = recType;
            if (recType == ChronoParams.EVENT_START_SIG || recType == ChronoParams.EVENT_START_LINE || recType == ChronoParams.EVENT_FIRST_LAP) {
                // Each start record consumes the waiting number, so it goes to one start only.
                ri.Num = awaitingNum;
                ri.Class = awaitingClass;
                awaitingNum = 0;
                awaitingClass = -1;
            }
            ri.HitTimestamp = rftime;
            // try to detect finish
            raceItems.add(ri);
            // A signal may carry a time older than the last hit, so the list is re-sorted before
            // any index is looked up.
            Collections.sort(raceItems, raceItemComparator);
            // find who passed the gate
            if ( recType == ChronoParams.EVENT_COMMON || recType == ChronoParams.EVENT_PLAP ) {
                // let's load start sequence...
                find_seq(raceItems.indexOf(ri));
            } else {
                // After a start, the sequence is rebuilt without renumbering any finish, and a
                // light start copies the number of a sequence start directly before it.
                compile_seq(-1);
                if (recType == ChronoParams.EVENT_START_LINE)
                    find_start_sig(raceItems.indexOf(ri));
            }
            recalculateHits();

            return 1;
        }
    }

    @Override
    public int setStartNum(int num, int cls) {
        // Stores the number for the next start, then walks back from the newest hit, giving it to
        // trailing unnumbered starts. The walk stops at a numbered hit, at a finish, or right
        // after a block it numbered. E.g. with [..., COMMON, START_SIG, START_LINE] and both
        // starts unnumbered, both get the number and 1 is returned. The waiting number stays set
        // for the next start.
        awaitingNum = num;
        awaitingClass = cls;

        // A zero number cancels any waiting number and assigns nothing.
        if (awaitingNum == 0) {
            awaitingClass = -1;
            awaitingNum = 0;
            return 0;
        }
        // let's check, if we have any STARTS that are not assigned
        // any PASSES, that are not assigned, and NO finishes left
        int i = raceItems.size() - 1;
        boolean assigned = false;
        while (i >= 0) {
            RaceItem ri3 = raceItems.get(i);
            if (ri3.Num != 0)
                break;
            if (ri3.Event == ChronoParams.EVENT_COMMON ||
            ri3.Event == ChronoParams.EVENT_PLAP)
                break;
            if (ri3.Event == ChronoParams.EVENT_FIRST_LAP ||
                    ri3.Event == ChronoParams.EVENT_START_LINE ||
                    ri3.Event == ChronoParams.EVENT_START_SIG) {
                if (ri3.Num == 0) {
                    ri3.Num = awaitingNum;
                    ri3.Class = awaitingClass;
                    // Times are recalculated and saved after each assignment.
                    recalculateHits();
                    assigned = true;
                }
            }

            // A block that was just numbered ends the scan, so unnumbered starts before it keep
            // number 0.
            if (ri3.Event == ChronoParams.EVENT_FIRST_LAP && ri3.Num != 0) {
                break;
            }
            i--;
        }

        return assigned?1:0;
    }

    /**
     * With -1 no finish is renumbered. With a finish index, that finish takes the number at the
     * head of the sequence when the replay reaches it.
     */
    public void compile_seq(int stopAtIndex) { // if called with -1, compile from everything
        // skip trailing finishes from the end
        int stopIndex = raceItems.size()-1;

        // Trailing finishes and premature starts are skipped, leaving stopIndex on the newest
        // other hit.
        while (stopIndex >= 0) {
            RaceItem ri = raceItems.get(stopIndex);
            if ( ri.Event != ChronoParams.EVENT_COMMON && ri.Event != ChronoParams.EVENT_PLAP && ri.Event != ChronoParams.EVENT_FAIL )
                break;
            stopIndex--;
        }

        // now load seq; a list of only finishes or premature starts leaves it empty
        startSeq.clear();
        if ( stopIndex == -1 )
            return;

        // Index of the first trailing finish, where the forward replay begins.
        int startIndex = stopIndex + 1;

        // collect starts backwards up to the previous finish
        while ( stopIndex >= 0 ) {
            RaceItem ri = raceItems.get(stopIndex);
            // Only sequence starts and blocks enter; light starts do not. E.g. [S1, F, S2, S3, F4]
            // leaves stopIndex on S3, collects S3 and S2, stops at F, and gives [S2, S3] after
            // reversal.
            if ( ri.Event == ChronoParams.EVENT_FIRST_LAP || ri.Event == ChronoParams.EVENT_START_SIG ) {
                // ri added to end
                startSeq.add(ri);
            }
            if ( ri.Event == ChronoParams.EVENT_COMMON || ri.Event == ChronoParams.EVENT_PLAP || ri.Event == ChronoParams.EVENT_FAIL )
                break;
            stopIndex--;
        }

        // now startSeq filled with start_sigs in reverse!
        // reverse it
        Collections.reverse(startSeq);

        // go forward
        while ( startIndex < raceItems.size() ) {
            RaceItem ri = raceItems.get(startIndex);
            // this forces proper compilation of given data
            if ( ri.Event == ChronoParams.EVENT_COMMON || ri.Event == ChronoParams.EVENT_PLAP ) {
                // Without any starts there is nobody to match, so the replay ends.
                if ( startSeq.size() == 0 )
                    return;
                // If the finish is the head racer, rotating by -1 moves it to the tail, e.g. [A,
                // B] becomes [B, A], so the next finish is matched to B. A finish matching nobody
                // leaves the sequence unchanged.
                RaceItem ri2 = startSeq.get(0);
                if ( startIndex == stopAtIndex ) {
                    // take the number of the first racer in sequence
                    ri.Num = ri2.Num;
                    ri.Class = ri2.Class;
                }
                // now check - should we search forward?
                if ( ri2.Num != ri.Num || ri2.Class != ri.Class ) {
                    // we must search forward!
                    int w = 1;
                    while ( w < startSeq.size() ) {
                        // let's move it to first pos and shift rest to one left
                        RaceItem ri3 = startSeq.get(w);
                        if ( ri3.Num == ri.Num && ri3.Class == ri.Class ) {
                            // Moves the matching racer to the tail, keeping the others in order:
                            // [A, B, C] with a finish by B becomes [A, C] after the removal, [B,
                            // A, C] after the insert and [A, C, B] after the rotation.
                            startSeq.remove(w);
                            startSeq.add(0,ri3);
                            Collections.rotate(startSeq, -1);
                            break;
                        }
                        w++;
                    }
                } else {
                    // okay, we can just rotate seq!
                    Collections.rotate(startSeq, -1);
                }
            }

            // premature start drops the racer from the sequence
            if ( ri.Event == ChronoParams.EVENT_FAIL ) {
                // A premature start removes the first sequence entry with the same number and
                // class.
                int k = 0;

                while ( k < startSeq.size() ) {
                    RaceItem ri3 = startSeq.get(k);
                    if ( ri3.Num == ri.Num && ri3.Class == ri.Class ) {
                        startSeq.remove(k);
                        break;
                    }
                    k++;
                }
            }

            startIndex++;
        }
    }

    /**
     * Replays the sequence up to the new finish so that it takes the number of the racer at the
     * head.
     */
    public void find_seq(int newRecIndex) {
        // now we have start_seq, let's try to determine, who passed the gate!
        compile_seq(newRecIndex);
    }

    /**
     * Only a START_SIG directly before the light start passes its number on; any other preceding
     * hit leaves the light start as it is.
     */
    void find_start_sig(int newRecIndex) {
        // take number from the preceding start
        RaceItem ri = raceItems.get(newRecIndex);
        int index = newRecIndex - 1;
        if ( index >= 0 ) {
            RaceItem ri2 = raceItems.get(index);
            if ( ri2.Event == ChronoParams.EVENT_START_SIG) {
                ri.Num = ri2.Num;
                ri.Class = ri2.Class;
            }
        }
    }

    /**
     * Racers counted on the lane are the entries in the current start sequence.
     */
    protected int getOnLaneRacers() {
        return startSeq.size() + 0;
    }

}
