/*
 * Turns sensor signals into lap hits for a two-lane race and appends them to the left or right hit
 * list of a race record, calling resort after every accepted hit. On the normal path, presses
 * after a lane's opening pair are credited to the opposite lane. That path also caps each list at
 * three entries.
 */
package ru.ixroren.chronosv30;

import android.widget.ListView;
import android.widget.Switch;

public class TwoLanesLapAfterBreakProcessor extends TwoLanesLapBreakProcessor{

    public TwoLanesLapAfterBreakProcessor(MainActivity eMa, ListView eRacesList) {
        super(eMa, eRacesList, eMa.saveFileTask);
    } // конструктор (обязательно)

    /**
     * Returns 1 when the signal was recorded and 0 when it was ignored. Mux 1 or 3 with data 6
     * only stores the race start timestamp. The start-light choice is read from ma.useStartLight.
     */
    @Override
    public int processBreakSignal(int mux, int data, long t, Switch useStartLight, Switch useFalseStart, int DriveType) {

        // With DriveType 1 and a selected race, the hit goes to that race instead of the current
        // one. With no race at all, the signal is dropped.
        TwoLanesRaceRecord aRRec = currentRace;

        if( DriveType == 1 && selectedRace != null )
            aRRec = selectedRace;

        if( aRRec == null )	return 0;

        if( (mux == 1 || mux==3) && data==6 ) { // start
            aRRec.StartHitTimestamp = t;
            resort(aRRec, 1);
            return 1;
        } else if( (mux == 1 || mux == 2 || mux == 4 || mux == 5) && data==0 ) { //left button
            TwoLanesHit aHit = new TwoLanesHit();
            aHit.lane = 0;
            aHit.Event = ChronoParams.EVENT_UNKNOWN;
            aHit.Timestamp = t;
            // Any non-zero DriveType records the raw hit as an unknown event, with no lane swap
            // and no three-hit cap.
            if( DriveType != 0 ) {
                aRRec.LeftHits.add(aHit);
                resort(aRRec, 1);
                return 1;
            }

            // A left lane number of 0 sends the press to the right lane as a common hit.
            if( aRRec.LeftNum == 0 ) { // трасса слепая?
                aHit.lane = 1;
                aHit.Event = ChronoParams.EVENT_COMMON;
                aHit.Timestamp = t;
                aRRec.RightHits.add(aHit);
                resort(aRRec, 1);
                return 1;
            }
            // The first press on an empty lane becomes the start-line or first-lap hit and clears
            // the matching pending flag to -1.
            if( aRRec.LeftHits.size() == 0 ) {
                if( ma.useStartLight.isChecked() ) {
                    aHit.Event = ChronoParams.EVENT_START_LINE;
                    lightStartLeft = -1;
                }
                else {
                    aHit.Event = ChronoParams.EVENT_FIRST_LAP;
                    freeStartLeft = -1;
                }
            } else {
                aHit.Event = ChronoParams.EVENT_COMMON;
            }
            aHit.Timestamp = t;
            TwoLanesHit preHit = null;
            if( aRRec.LeftHits.size() > 0 ) {
                preHit = aRRec.LeftHits.get(aRRec.LeftHits.size() - 1);
                if( preHit.Event == ChronoParams.EVENT_START_LINE || preHit.Event == ChronoParams.EVENT_FIRST_LAP)
                    aHit.Event = ChronoParams.EVENT_PLAP;
            }
            // Worked sequence with the start light on. Press one stores START_LINE in LeftHits.
            // Press two finds START_LINE last and stores PLAP there. Press three finds PLAP last
            // and falls through to the right lane.
            if( preHit == null || preHit.Event == ChronoParams.EVENT_START_LINE || preHit.Event == ChronoParams.EVENT_FIRST_LAP ) {
                if( aRRec.LeftHits.size() < 3) {
                    aRRec.LeftHits.add(aHit);
                    resort(aRRec, 1);
                    return 1;
                }
                else return 0;
            }
            // From here the hit counts for the right lane as common and is refused once RightHits
            // holds three.
            aHit.lane = 1;
            if( aRRec.RightHits.size() >= 3)
                return 0;
            aRRec.RightHits.add(aHit);
            resort(aRRec, 1);
            return 1;
        } else if ((mux == 1 || mux == 2 || mux == 4 || mux == 5) && data == 2) {
            TwoLanesHit aHit = new TwoLanesHit();
            aHit.lane = 1;
            aHit.Event = ChronoParams.EVENT_UNKNOWN;
            aHit.Timestamp = t;
            if( DriveType != 0 ) {
                aRRec.RightHits.add(aHit);
                resort(aRRec, 1);
                return 1;
            }

            // Mirrors the left branch. A right lane number of 0 sends the press to the left lane.
            if (aRRec.RightNum == 0) { // трасса слепая?

                aHit.Event = ChronoParams.EVENT_COMMON;
                aHit.lane = 0;
                aHit.Timestamp = t;
                aRRec.LeftHits.add(aHit);
                resort(aRRec, 1);
                return 1;
            }
            TwoLanesHit preHit = null;
            if( aRRec.RightHits.size() == 0 ) {
                if( ma.useStartLight.isChecked() ) {
                    aHit.Event = ChronoParams.EVENT_START_LINE;
                    lightStartRight = -1;
                }
                else {
                    aHit.Event = ChronoParams.EVENT_FIRST_LAP;
                    freeStartRight = -1;
                }

            }
            else {
                aHit.Event = ChronoParams.EVENT_COMMON;
            }
            // Unlike the left branch, freeStartRight is cleared on every right press that reaches
            // here, not only on a first-lap hit.
            freeStartRight = -1;
            aHit.Timestamp = t;
            if( aRRec.RightHits.size() > 0 ) {
                preHit = aRRec.RightHits.get(aRRec.RightHits.size() - 1);
                if( preHit.Event == ChronoParams.EVENT_START_LINE || preHit.Event == ChronoParams.EVENT_FIRST_LAP)
                    aHit.Event = ChronoParams.EVENT_PLAP;
            }
            if( preHit == null || preHit.Event == ChronoParams.EVENT_START_LINE || preHit.Event == ChronoParams.EVENT_FIRST_LAP ) {
                if( aRRec.RightHits.size() < 3 ) {
                    aRRec.RightHits.add(aHit);
                    resort(aRRec, 1);
                    return 1;
                }
                else return 0;
            }
            // Later right presses are credited to the left lane, capped at three left hits.
            aHit.lane = 0;
            if( aRRec.LeftHits.size() >= 3)
                return 0;
            aRRec.LeftHits.add(aHit);
            resort(aRRec, 1);
            return 1;
        }
        return 0;
    }
}
