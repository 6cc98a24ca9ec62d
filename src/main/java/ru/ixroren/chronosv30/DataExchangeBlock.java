/*
 * Holds one exchanged record: node ids, event, parameter, timestamp, sync values.
 */
package ru.ixroren.chronosv30;

public class DataExchangeBlock {
    byte DstNodeId;
    byte SrcNodeId;
    byte EventType;
    int Parameter;
    long TimeStamp_s;
    int TimeStamp_ms;
    int Sync;
    int PostSync;
}
