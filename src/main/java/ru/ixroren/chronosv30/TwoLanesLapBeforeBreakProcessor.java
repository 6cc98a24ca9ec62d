/*
 * Handles sensor signals for the current race only, turning them into start, first-lap, PLAP or
 * common hits and calling resort after each handled signal. Whether a lane's first hit is kept
 * depends on the pending freeStart and lightStart flags, which are set to -1 once used. Signals
 * with mux 2 skip that logic and append a common hit directly.
 */
package ru.ixroren.chronosv30;

import android.widget.ListView;
import android.widget.Switch;

public class TwoLanesLapBeforeBreakProcessor extends TwoLanesLapBreakProcessor{

    public TwoLanesLapBeforeBreakProcessor(MainActivity eMa, ListView eRacesList) {
        super(eMa, eRacesList, eMa.saveFileTask);
    } // конструктор (обязательно)

    @Override
    public int processBreakSignal(int mux, int data, long t, Switch useStartLight, Switch useFalseStart, int DriveType) {

        // Without a current race every signal returns 0 and nothing is stored.
        if( currentRace == null )	return 0;
        if( (mux == 1 || mux==3) && data==6 ) { // start
            currentRace.StartHitTimestamp = t;
            resort(currentRace, 1);
            return 1;
        } else if( ( mux == 1) && data==0 ) { //left button
            TwoLanesHit aHit = new TwoLanesHit();
            aHit.lane = 0;
            aHit.Timestamp = t;
            // A left press is stored only in some cases, yet resort still runs and the method
            // returns 1 when nothing was added. One example is a first press with neither pending
            // flag equal to 1.
            if( currentRace.LeftNum != 0 ) { // трасса не слепая?
                if (currentRace.LeftHits.size() == 0) {
                    if (freeStartLeft == 1) {
                        aHit.Event = ChronoParams.EVENT_FIRST_LAP;
                        freeStartLeft = -1;
                        currentRace.LeftHits.add(aHit);
                    } else if (lightStartLeft == 1) {
                        aHit.Event = ChronoParams.EVENT_START_LINE;
                        lightStartLeft = -1;
                        currentRace.LeftHits.add(aHit);
                    }
                } else {
                    // Once the left lane has hits, a further press is kept as PLAP only when the
                    // right lane number is 0; otherwise it is dropped.
                    if( currentRace.RightNum == 0) {
                        aHit.Event = ChronoParams.EVENT_PLAP;
                        currentRace.LeftHits.add(aHit);
                    }
                }
            } else {
                // A left lane number of 0 credits the press to the right lane as PLAP.
                aHit.Event = ChronoParams.EVENT_PLAP;
                aHit.lane = 1;
                currentRace.RightHits.add(aHit);
            }
            aHit.Timestamp = t;

            resort(currentRace, 1);

            return 1;
        } else if (mux == 1 && data == 2) {
            TwoLanesHit aHit = new TwoLanesHit();
            aHit.lane = 1;
            aHit.Timestamp = t;
            if( currentRace.RightNum != 0 ) {// трасса не слепая?
                if (currentRace.RightHits.size() == 0) {
                    if (freeStartRight == 1) {
                        aHit.Event = ChronoParams.EVENT_FIRST_LAP;
                        freeStartRight = -1;
                        currentRace.RightHits.add(aHit);
                    } else if (lightStartRight == 1) {
                        aHit.Event = ChronoParams.EVENT_START_LINE;
                        lightStartRight = -1;
                        currentRace.RightHits.add(aHit);
                    }
                } else {
                    // The last right hit decides where the press goes. If it is not PLAP, the
                    // press goes to the left lane as PLAP; otherwise it is appended to the right
                    // lane as common. After a START_LINE first hit, further right presses
                    // therefore land on the left lane.
                    if( currentRace.RightHits.get(currentRace.RightHits.size() - 1).Event != ChronoParams.EVENT_PLAP ) {
                        aHit.Event = ChronoParams.EVENT_PLAP;
                        aHit.lane = 0;
                        currentRace.LeftHits.add(aHit);
                    }
                    else {
                        aHit.Event = ChronoParams.EVENT_COMMON;
                        currentRace.RightHits.add(aHit);
                    }
                }
            } else {
                aHit.Event = ChronoParams.EVENT_PLAP;
                aHit.lane = 0;
                currentRace.LeftHits.add(aHit);
            }
            aHit.Timestamp = t;

            resort(currentRace, 1);
            return 1;
        } else if (mux == 2) {
            if(data == 0)
            {
                TwoLanesHit aHit = new TwoLanesHit();
                aHit.lane = 0;
                aHit.Event = ChronoParams.EVENT_COMMON;
                aHit.Timestamp = t;
                currentRace.LeftHits.add(aHit);
                resort(currentRace, 1);
                return 1;
            } else {
                TwoLanesHit aHit = new TwoLanesHit();
                aHit.lane = 1;
                aHit.Event = ChronoParams.EVENT_COMMON;
                aHit.Timestamp = t;
                currentRace.RightHits.add(aHit);
                resort(currentRace, 1);
                return 1;

            }
        }
        // Returns 0 for unhandled pairs, such as mux 3 with data 0.
        return 0;
    }
}
