/*
 * Holds one two-lane run: lane numbers and classes, times, false-start flags and an ordered hit
 * list per lane. formatNum renders a lane number with optional zero padding. calcWinner sets
 * Winner from each lane's last common hit and the false-start flags.
 */
package ru.ixroren.chronosv30;

import java.util.ArrayList;

//-----------------------------
//Вспомогательный класс - пробег
//-----------------------------
public class TwoLanesRaceRecord {
    int Left60ft, Right60ft;
    int RightDigitsCount = 0, LeftDigitsCount = 0;
    String Title, LeftInfo, RightInfo;
    public TwoLanesRaceRecord() {}
    int id = 0;
    int LeftRT = 0, RightRT = 0;
    float LeftSpeed = 0, RightSpeed = 0;
    long LeftFinTime = 0, RightFinTime = 0;
    int LeftDirtyTime = 0, RightDirtyTime = 0;
    int LeftFalseStart = 0, RightFalseStart = 0; //0 - не ф.ст. на дорой - "-" в предпусках, 1-ф.ст. на эту дорожку ("+")
    int LeftClearTime = 0, RightClearTime = 0;
    // время без штрафа

    int LeftNum = -1, RightNum = -2;
    int LeftClass = -1, RightClass = -1;
    long StartHitTimestamp = 0;
    ArrayList<TwoLanesHit> LeftHits = new ArrayList<>(), RightHits = new ArrayList<>();
    long LeftSPTime = 0, RightSPTime = 0;
    int Winner = -1; // 0 - левый, 1 - правый,  -1 ничья
    /**
     * Lane 0 means left and any other value means right. With LeftDigitsCount 3 and LeftNum 7 the
     * format is %03d, giving 007, while a count of 0 gives plain 7.
     */
    public String formatNum(int aLane) {
        return ( aLane == 0 ?
                (LeftDigitsCount > 0 ? String.format("%0"+Integer.toString(LeftDigitsCount)+"d", LeftNum) :
                        Integer.toString(LeftNum))
                :
                (RightDigitsCount > 0 ? String.format("%0"+Integer.toString(RightDigitsCount)+"d", RightNum) :
                        Integer.toString(RightNum))
        );
    }
    /**
     * Each lane's result is the timestamp of its latest common hit, or 0 if it has none, so other
     * events do not count.
     */
    public void calcWinner() {
        long LeftResult = 0, RightResult = 0;
        TwoLanesHit aHit;
        int i;
        for(i = LeftHits.size() - 1; i >= 0 ; i--) {
            aHit = LeftHits.get(i);
            if( aHit.Event == ChronoParams.EVENT_COMMON ) {
                LeftResult = aHit.Timestamp;
                break;
            }
        }
        for(i = RightHits.size() - 1; i >= 0 ; i--) {
            aHit = RightHits.get(i);
            if( aHit.Event == ChronoParams.EVENT_COMMON ) {
                RightResult = aHit.Timestamp;
                break;
            }
        }

        // Two passes decide Winner. Both false starts, or equal results, leave -1. A left false
        // start alone gives 1 through the second pass, and a right false start alone gives 0.
        // Otherwise the smaller result wins, or the lane that has a result when the other has
        // none.
        Winner = -1;
        if( LeftFalseStart == 1 ) {
            Winner = -1;
        }
        else if( RightFalseStart == 1 ) {
            Winner = 0;
        } else {
            if( LeftResult != 0 &&  RightResult == 0) // одетый и раздетый
                Winner = 0;
            else if( LeftResult != 0 && RightResult != 0 )
                if( LeftResult < RightResult ) { // сравнение без RT
                    Winner = 0;
                }
        }

        if( RightFalseStart != 1 ) {
            if( LeftFalseStart == 1 ) {
                Winner = 1;
            } else {
                if( RightResult != 0 &&  LeftResult == 0) // одетый и раздетый
                    Winner = 1;
                else if( LeftResult != 0 && RightResult != 0 )
                    if( RightResult < LeftResult ) { // сравнение без RT
                        Winner = 1;
                    }
            }
        }

    }
}
