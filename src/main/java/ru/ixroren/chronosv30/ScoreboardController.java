package ru.ixroren.chronosv30;

/**
 * Draws race data on the two-lane scoreboard behind the gateway. Every picture goes as one packet
 * per lane through DeviceExchangeTask.sendNRF24Scoreboard: node 10 shows the left lane and node 11
 * the right one, swapped when the scoreboard is inverted.
 */
public class ScoreboardController {
    // коды событий табло: данные дорожки, очистка, логотип
    static final byte EVENT_LANE_DATA = 0x30;
    static final byte EVENT_CLEAR = 0x31;
    static final byte EVENT_LOGO = 0x32;

    static final int LEFT_NODE = 10;
    static final int RIGHT_NODE = 11;

    // тип табло из параметра его последнего ответа
    public int scoreboardType = 0;

    private DeviceExchangeTask exchangeTask;

    /**
     * One lane's data, packed by sendNRF24Scoreboard. ext is 1 when the time slot carries the
     * 60 ft time instead of ET.
     */
    public static class ScoreboardData {
        int num;
        int ext;
        int rt;
        int _60ft;
        int et;
        int spd;
    }

    public ScoreboardController(DeviceExchangeTask exchangeTask) {
        this.exchangeTask = exchangeTask;
    }

    /**
     * Numbers of both lanes; with numbersOnly false also RT, ET (or 60 ft while there is no ET
     * yet) and speed.
     */
    public void drawResult(TwoLanesRaceRecord rec, boolean numbersOnly, int invert) {
        ScoreboardData left = new ScoreboardData();
        ScoreboardData right = new ScoreboardData();
        left.num = rec.LeftNum;
        right.num = rec.RightNum;
        if (!numbersOnly) {
            fillLane(left, rec.LeftRT, rec.Left60ft, rec.LeftClearTime, rec.LeftSpeed);
            fillLane(right, rec.RightRT, rec.Right60ft, rec.RightClearTime, rec.RightSpeed);
        }
        sendLanes(EVENT_LANE_DATA, left, right, invert);
    }

    public void drawResult(long leftTime, long leftSpeed, long rightTime, long rightSpeed, int invert) {
        ScoreboardData left = new ScoreboardData();
        ScoreboardData right = new ScoreboardData();
        left.et = (int) leftTime;
        left.spd = (int) leftSpeed;
        right.et = (int) rightTime;
        right.spd = (int) rightSpeed;
        sendLanes(EVENT_LANE_DATA, left, right, invert);
    }

    public void drawRT(int leftRT, int rightRT, int invert) {
        ScoreboardData left = new ScoreboardData();
        ScoreboardData right = new ScoreboardData();
        left.rt = leftRT;
        right.rt = rightRT;
        sendLanes(EVENT_LANE_DATA, left, right, invert);
    }

    public void clearScoreboard() {
        sendLanes(EVENT_CLEAR, null, null, 0);
    }

    public void drawLogo() {
        sendLanes(EVENT_LOGO, null, null, 0);
    }

    public void sendFlash(int lane) {
        exchangeTask.sendFlash(lane);
    }

    private void fillLane(ScoreboardData sd, int rt, int sixtyFt, int et, float speed) {
        sd.rt = rt;
        sd.et = et;
        sd.spd = (int) (speed * 10);
        if (et == 0 && sixtyFt != 0) {
            sd.ext = 1;
            sd._60ft = sixtyFt;
        }
    }

    private void sendLanes(byte eventCode, ScoreboardData left, ScoreboardData right, int invert) {
        exchangeTask.sendNRF24Scoreboard(eventCode, invert != 0 ? RIGHT_NODE : LEFT_NODE, left);
        exchangeTask.sendNRF24Scoreboard(eventCode, invert != 0 ? LEFT_NODE : RIGHT_NODE, right);
    }
}
