/*
 * Handles a lane where start and finish come from different gate signals. Block hits (holdSig 1, 4
 * or 5 with the block switch on) and sequence starts register racers, and holdSig 2 records common
 * finishes. Numbered starts queue in startFifo in time order, and each new finish takes the number
 * at the head, first in first out. compile_seq rebuilds that queue from the whole list, dropping
 * racers that finished or failed. beforeBlock ignores further start-gate signals after a block
 * until freeStart, startByLight or a checked block switch resets it.
 */
package ru.ixroren.chronosv30;

import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Collections;

public class SingleStartFinProcessor extends SingleLapSingleGateProcessor {
    /**
     * Numbered starts still on the lane, in time order; the head is matched to the next finish.
     */
    ArrayList<RaceItem> startFifo;
    /**
     * Bit 1 is set by a sequence start, and 3 after a block hit makes the start-gate signals
     * (holdSig 1, 4 or 5) be ignored.
     */
    int beforeBlock;
    /**
     * The start taken by the latest finish in find_seq.
     */
    RaceItem startRI = null;
    public SingleStartFinProcessor(MainActivity ma, ListView lv) {
        super(ma, lv);

        beforeBlock = 0;

        startFifo = new ArrayList<>();
        startFifo.clear();
    }

    @Override
    public int processBreakSignal(int holdSig, int st_flag, long rftime, Switch cb_block, Switch cb_plap, int sPointNum) {
        int recType;

        // A checked block switch clears the lock, so the next start-gate signal can be recorded as
        // a block.
        if ( cb_block.isChecked() )
            beforeBlock = 0;

        // This check comes before the st_flag test, so a sequence-start signal arriving on holdSig
        // 1, 4 or 5 is also dropped while locked.
        if ( beforeBlock == 3 && (holdSig == 1 || holdSig == 4 || holdSig == 5) )
            return 0;

        if (st_flag == 6) {
            recType = ChronoParams.EVENT_START_SIG;

            lastStartTS= rftime;
            // OR keeps the value 3 if a block already set it.
            beforeBlock |= 1;
        } else if ((holdSig == 1 || holdSig == 4 || holdSig == 5) &&
                (st_flag == 0 || st_flag == 2)) {
            // start block: written only while the block checkbox is set
            if (cb_block.isChecked()) {
                recType = ChronoParams.EVENT_FIRST_LAP;
                lastStartTS= rftime;
                ma.ignore_reset = true;
                cb_block.setChecked(false);
                // disallow finish after block
                beforeBlock = 3;
                startMode = ChronoParams.START_NONE;
            } else {
                return 0;
            }
        } else if ( holdSig == 2 && (st_flag == 0 || st_flag == 2) ) {
            // Finishes come only from holdSig 2, so the finish gate does not take part in the
            // block lock.
            recType = ChronoParams.EVENT_COMMON;
        } else {
            return 0;
        }

        if (findRecord(recType, rftime)) {
            // no return here! if block, then clear numbers
            if ( beforeBlock == 3 ) {
                awaitingNum = 0;
                awaitingClass = -1;
            }
            return 0;
        } else {
            RaceItem ri = new RaceItem();
            ri.Event = recType;
            // The waiting number is not consumed here; it is cleared only after a block
            // (beforeBlock 3) below.
            if (recType == ChronoParams.EVENT_START_SIG || recType == ChronoParams.EVENT_START_LINE || recType == ChronoParams.EVENT_FIRST_LAP) {
                ri.Num = awaitingNum;
                ri.Class = awaitingClass;
            }
            ri.HitTimestamp = rftime;
            // try to detect finish
            raceItems.add(ri);
            Collections.sort(raceItems, raceItemComparator);
            // find who passed the gate
            if ( recType == ChronoParams.EVENT_COMMON || recType == ChronoParams.EVENT_PLAP ) {
                // let's load start sequence...
                find_seq(raceItems.indexOf(ri));
            } else {
                compile_seq(-1);
                if (recType == ChronoParams.EVENT_START_LINE)
                    find_start_sig(raceItems.indexOf(ri));
            }
            recalculateHits();

            // After a block the waiting number is cleared, so the next start does not reuse it.
            if ( beforeBlock == 3 ) {
                awaitingNum = 0;
                awaitingClass = -1;
            }

            return 1;
        }

    }

    @Override
    public void compile_seq(int lastIndex) {
        // racers on lane, in start order
        startFifo.clear();
        for ( int startIndex = 0; startIndex < raceItems.size(); startIndex++ ) {
            RaceItem ri = raceItems.get(startIndex);
            if ( ( ri.Event == ChronoParams.EVENT_FIRST_LAP || ri.Event == ChronoParams.EVENT_START_SIG ) && ri.Num != 0 ) {
                startFifo.add(ri);
            }
            // finish or premature start
            if ( ri.Event == ChronoParams.EVENT_COMMON || ri.Event == ChronoParams.EVENT_FAIL ) {
                // drop this car!
                // find it...
                for ( RaceItem ri2 : startFifo ) {
                    if ( ri2.Num == ri.Num && ri2.Class == ri.Class ) {
                        // remove
                        startFifo.remove(startFifo.indexOf(ri2));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void find_seq(int newRecIndex) {
        // Removes the head of startFifo and gives its number to the new finish: with starts A then
        // B and no finish yet, the finish becomes A and the queue becomes [B]. A later compile_seq
        // drops A's first start because the finish now carries A's number.
        RaceItem ri = raceItems.get(newRecIndex);
        // With nobody on the lane the finish stays unnumbered, using 0 and -1.
        if ( startFifo.size() <= 0 ) {
            ri.Num = 0;
            ri.Class = -1;
            return;
        }
        startRI = startFifo.remove(0);
        if ( startRI != null ) {
            ri.Num = startRI.Num;
            ri.Class = startRI.Class;
        }
    }

    @Override
    protected int getOnLaneRacers() {
        return (startFifo.size());
    }

    @Override
    public void startByLight() {
        beforeBlock = 0;
        startMode = ChronoParams.START_SIGNAL;
    }

    @Override
    public int setStartNum(int num, int cls) {
        awaitingNum = num;
        awaitingClass = cls;

        // here we must scan for last unfilled blocks AND passes
        int result = 0;
        // set this in the last hit (and the one before it)
        if ( raceItems.size() > 0 ) {
            RaceItem ri = raceItems.get(raceItems.size()-1);
            if ( ri.Event == ChronoParams.EVENT_FIRST_LAP && ri.Num == 0 ) {
                ri.Num = num;
                ri.Class = cls;

                compile_seq(-1);
                saveToFile();
                result = 1;
                num = 0;
            }
            if ( ri.Event == ChronoParams.EVENT_START_SIG && ri.Num == 0 ) {
                ri.Num = num;
                ri.Class = cls;

                // A light start just before the sequence start takes the same number.
                if (raceItems.size() >= 2) {
                    ri = raceItems.get(raceItems.size()-2);
                    if ( ri.Event == ChronoParams.EVENT_START_LINE && ri.Num == 0 ) {
                        ri.Num = num;
                        ri.Class = cls;
                        num = 0;
                    }
                }

                compile_seq(-1);
                saveToFile();
                result = 1;
            }
            if ( ri.Event == ChronoParams.EVENT_START_LINE && ri.Num == 0 ) {
                ri.Num = num;
                ri.Class = cls;

                if (raceItems.size() >= 2) {
                    RaceItem ri2 = raceItems.get(raceItems.size()-2);
                    if ( ri2.Event == ChronoParams.EVENT_START_SIG && ri2.Num == 0 ) {
                        ri2.Num = num;
                        ri2.Class = cls;
                        num = 0;
                    }
                }

                compile_seq(-1);
                saveToFile();
                result = 1;
            }
        }

        // A number passed as 0, or one used above, clears the waiting number; otherwise it stays
        // for the next start.
        if (num == 0) {
            awaitingClass = -1;
            awaitingNum = 0;
        }
        return result;
    }

    @Override
    public void freeStart() {
        // Free start also lifts any block lock.
        readyToStart = 1;
        startMode = ChronoParams.START_FREE;
        beforeBlock = 0;
    }
}
