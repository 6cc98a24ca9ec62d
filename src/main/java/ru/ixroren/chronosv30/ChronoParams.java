/*
 * Shared constants and formatting helpers for race timing. There are integer codes for event
 * kinds, race modes, start types and screen or message results, and byte command codes for the
 * device link. Static helpers turn millisecond counts into display strings. The three shared date
 * formatters use the default zone shifted back 25200000 ms (seven hours), and addText writes a
 * text label into a JXL spreadsheet cell.
 */
package ru.ixroren.chronosv30;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WriteException;

public class ChronoParams {
    public static final int EVENT_UNKNOWN = -1;
    public static final int EVENT_COMMON = 0;
    public static final int EVENT_START_SIG = 1;
    public static final int EVENT_START_LINE = 2;
    public static final int EVENT_FIRST_LAP = 3;
    public static final int EVENT_PLAP = 4;
    public static final int EVENT_FAIL = 5;
    public static final int EVENT_EMPTY = 6;
    /**
     * Values here do not follow declaration order: EVENT_60FT is 8 and EVENT_SPEED_TRAP is 7.
     */
    public static final int EVENT_60FT = 8;
    public static final int EVENT_SPEED_TRAP = 7;

    public static final int MODE_LAP_SINGLE = 0;
    public static final int MODE_LAP_DOUBLE = 1;
    public static final int MODE_SINGLE_START_FIN = 2;
    public static final int MODE_DRAG = 3;
    public static final int MODE_TWO_LANES = 4;
    public static final int MODE_TWO_LANES_AFTER = 5;
    public static final int MODE_TWO_LANES_BEFORE = 6;

    public static final int START_NONE = 0;
    public static final int START_FREE = 1;
    public static final int START_SIGNAL = 2;
    public static final int START_LIGHT = 103;
    public static final int START_FLAG = 104;
    public static final int START_HW_BUTTON = 105;

    public static final int UPDATE_STATE_MSG = 1;
    /**
     * Codes in this block overlap (UPDATE_STATE_MSG, REGISTARTION_SCREEN_RETURN and RESULTS_CLEAR
     * are all 1), so a value only means something within the context that sends it.
     */
    public static final int REGISTARTION_SCREEN_RETURN = 1;
    public static final int RESULTS_SCREEN_RETURN = 0;
    public static final int RESULTS_CLEAR = 1;
    public static final int RESULTS_DIRTY = 0;
    public static final int RESTARTSWITCH = 100;
    public static final int	CLASS_SELECT_RESULT = 2;
    public static final int	SAVE_CONFIG = 5;
    public static final int UPDATE_CONFIG = 7;
    public static final int CHANGE_THEME = 6;
    public static final int BLOCK_ON = 102;
    public static final int BLOCK_OFF = 101;
    public static final int REFRESH_RESULTS = 4;
    public static final int SCOREBOARD_PRESENT = 8;
    public static final int SCOREBOARD_ABSENT = 9;

    public static final byte CMDACK = 0x20;
    public static final byte CMDFLASHACK = 0x21;
    public static final byte STATUS = 0x03;
    public static final byte SIGNALBREAK = 0x04;
    public static final byte STARTCNTDWN = 0x05;
    public static final byte RESETFALSESTART = 0x08;
    public static final byte SETBLOCKTIMEOUT = 0x0A;
    public static final byte SIGNALSTARTSEQ = 0x0B;
    public static final byte RESETFSACK = 0x0C;
    public static final byte STARTCNTDWN2 = 0x18;
    public static final byte RESETFSREACK = 0x0E;
    public static final byte STARTSEQACK = 0x0D;
    public static final byte XBEESYNCTIME = 0x0F;
    public static final byte XBEEADDRESSES = 0x11;
    public static final byte XBEEADDRESSES2 = 0x16;
    public static final byte XBEEMASKLINES = 0x13;
    public static final byte XBEECOORDINATES = 0x1A;
    public static final byte DISPWINNER = 0x1B;
    public static final byte XBEESETBRIGHTNESS = 0x19;
    public static final byte PREPARESTART = 0x26;
    public static final byte XBEESETSTARTGATEMODE = 0x1D;

    public static SimpleDateFormat timeFormatter = createTimeFormatter();
    public static SimpleDateFormat dateTimeFormatter = createDateTimeFormatter();
    public static SimpleDateFormat dateFormatter = createDateFormatter();


    /**
     * Milliseconds as seconds with three decimals: 12345 gives "12.345" and -12345 gives
     * "-12.345"; 0 and Integer.MAX_VALUE mean no result and give an empty string.
     */
    public static String formatDragResult(long num){
        String drResult = "";
        if( num == Integer.MAX_VALUE || num == 0 ){
            drResult = "";
        }
        else if( num >= 0l )
            drResult = String.format("%d.%03d", num/1000l, num%1000l);
        else{
            // The sign is printed once and the magnitude is split, since % on a negative number
            // would give negative parts.
            num = -num;
            drResult = String.format("-%d.%03d", num/1000l, num%1000l);
        }
        return drResult;
    }

    /**
     * Minutes, seconds and milliseconds: 83456 gives 83456/60000 = 1, 23456/1000 = 23 and
     * remainder 456, so "1:23.456"; it uses the same empty-string cases as formatDragResult.
     */
    public static String formatResult(long num){
        String formatRes = "";
        if( num == Integer.MAX_VALUE || num == 0 ){
            formatRes = "";
        }
        else if( num >= 0l )
            formatRes = String.format("%d:%02d.%03d", num/60000l, (num%60000l)/1000l, num%1000l);
        else{
            num = -num;
            formatRes = String.format("-%d:%02d.%03d", num/60000l, (num%60000l)/1000l, num%1000l);
        }
        return formatRes;
    }

    /**
     * Input is in tenths, so 1234 gives "123.4"; zero or a negative value gives a string of blanks
     * instead.
     */
    public static String formatSpeed(long num){
        String spdStr = "";
        if( num > 0l ){
            spdStr = String.format("%d.%d", num/10l, num%10l);
        }
        else
            spdStr = String.format("           ");
        return spdStr;
    }

    /**
     * Signed milliseconds as seconds, so -1234 gives "-1.234"; only 0 gives an empty string, and
     * Integer.MAX_VALUE is formatted like any other value.
     */
    public static String formatRT(int num){
        String rtStr = "";
        if( num != 0 ) {
            if( num < 0 ) {
                rtStr = String.format("-%d.%03d", -num / 1000, -num % 1000);
            }
            else
                rtStr = String.format("%d.%03d", num / 1000, num % 1000);
        }
        return rtStr;
    }

    private static SimpleDateFormat createTimeFormatter(){
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        TimeZone tz = TimeZone.getDefault();
        // The same 25200000 ms shift is applied in all three formatter builders, so times and
        // dates agree.
        tz.setRawOffset( tz.getRawOffset() - 25200000 );
        sdf.setTimeZone(tz);
        return sdf;
    }
    private static SimpleDateFormat createDateTimeFormatter(){
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        TimeZone tz = TimeZone.getDefault();
        tz.setRawOffset( tz.getRawOffset() - 25200000 );
        sdf.setTimeZone(tz);
        return sdf;
    }

    private static SimpleDateFormat createDateFormatter(){
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        TimeZone tz = TimeZone.getDefault();
        tz.setRawOffset( tz.getRawOffset() - 25200000 );
        sdf.setTimeZone(tz);
        return sdf;
    }


    /**
     * Truncates to hundredths, so 12345 ms gives "12.34"; unlike the other helpers, 0 gives "0.00"
     * rather than an empty string.
     */
    public static String formatPenalty(long time){
        return String.format("%d.%02d", time/1000l, (time%1000l)/10l);
    }

    /**
     * A WriteException from addCell is ignored, so a failed write leaves the cell empty and the
     * caller gets no signal.
     */
    public static void addText( WritableSheet sheet, int col, int row, String text, WritableCellFormat format){
        Label lb = new Label(col, row, text, format);
        try{
            sheet.addCell(lb);
        }
        catch (WriteException e){

        }
    }

}
