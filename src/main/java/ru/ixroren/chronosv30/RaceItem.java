/*
 * A plain holder of one run's result fields; Class starts at -1 and every other field at zero.
 */
package ru.ixroren.chronosv30;

public class RaceItem {
    int Num=0;
    int Event=0;
    long HitTimestamp=0;
    long DirtyResult=0;
    int Class=-1;
    int Penalty=0, AddPenalty=0, StartPenalty=0;
    long PrResult=0;
    int ReactionTime=0;
    int Speed = 0;
}
