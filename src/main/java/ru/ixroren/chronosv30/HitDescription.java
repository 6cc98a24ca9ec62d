/*
 * Holds one gate signal with its timestamps and processed flag.
 */
package ru.ixroren.chronosv30;

class HitDescription {
    int SignalId;
    int GateId;
    long TimeStamp;
    long ArriveTimeStamp;
    int isProcessed;
}
