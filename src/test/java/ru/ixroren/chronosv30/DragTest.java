/*
 * Robolectric tests of the drag mode, set by RaceMode:3. Each test starts its own MainActivity
 * through Ui.start with setting strings and feeds simulated node blocks and gateway answers
 * through the Ui helpers. It then checks race records, list rows, packets sent to the scoreboard
 * and the XLS export. setUp resets the static winner flag before each test, and tearDown destroys
 * the activity after it.
 */
package ru.ixroren.chronosv30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import java.io.File;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mode 3, drag. */
@RunWith(RobolectricTestRunner.class)
public class DragTest {

    @Before
    public void setUp() {
        // a winner display left pending by an earlier test's screen never ran
        DragBreakProcessor.displayingWinner = 0;
    }

    @After
    public void tearDown() {
        // Takes the test's activity through pause, stop and destroy so the next test starts from a
        // fresh one.
        Ui.controller.pause().stop().destroy();
    }

    static TwoLanesRaceRecord race(MainActivity a, int i) {
        // Mode 3 must have put a TwoLanesLapBreakProcessor in dataProcessor; any other processor
        // makes this cast throw ClassCastException.
        return ((TwoLanesLapBreakProcessor) a.dataProcessor).twoLanesRaceItems.get(i);
    }

    @Test
    public void freeStartTimesBothLanesAndShowsTheWinner() throws Exception {
        MainActivity a = Ui.start("RaceMode:3");
        Ui.numbers(a, "77", "88");
        assertTrue(a.blockSwitch.isChecked());
        // the scoreboard shows the logo, then, once it has answered, the numbers
        List<int[]> sent = Ui.sent(a);
        assertEquals(1, Ui.count(sent, 10, ScoreboardController.EVENT_LOGO));
        assertEquals(1, Ui.count(sent, 11, ScoreboardController.EVENT_LOGO));
        // 62 bytes hold two 31-byte frames, node 10's reply at offset 0 and node 11's at 31, each
        // echoing the logo event and param that node was sent.
        byte[] acks = new byte[62];
        for (int[] b : sent)
            if (b[1] == ScoreboardController.EVENT_LOGO)
                System.arraycopy(GatewayTest.frame(b[0], b[1], b[2], 0, 0), 0, acks, b[0] == 10 ? 0 : 31, 31);
        // The buffer goes straight to processReceivedBuf, without passing through the UDP socket.
        a.deviceExchangeThread.processReceivedBuf(acks.length, acks);
        // The numbers may follow the replies only after a delay, so the test polls until both
        // nodes got lane data.
        Ui.waitFor("numbers on the scoreboard", () -> {
            try {
                return Ui.count(Ui.sent(a), 10, ScoreboardController.EVENT_LANE_DATA) > 0
                        && Ui.count(Ui.sent(a), 11, ScoreboardController.EVENT_LANE_DATA) > 0;
            } catch (Exception e) {
                return false;
            }
        });

        Ui.hit(a, 1, 6, 100, 0);
        Ui.click(a, "Блокировка");   // the lock does not stop a drag race
        Ui.dragPass(a, 0, 100, 500, 1800, 5000, 5500);
        Ui.dragPass(a, 1, 100, 600, 1900, 5800, 6400);

        TwoLanesRaceRecord r = race(a, 0);
        assertEquals(77, r.LeftNum);
        assertEquals(88, r.RightNum);
        assertEquals(500, r.LeftRT);
        assertEquals(1800, r.Left60ft);
        assertEquals(5500, r.LeftClearTime);
        // The dirty time is the clear time plus RT: 5500 + 500 = 6000.
        assertEquals(6000, r.LeftDirtyTime);
        assertEquals(144.0f, r.LeftSpeed, 0.01f);
        assertEquals(6400, r.RightClearTime);
        // Winner 0 is the left lane, ahead on both RT (500 against 600) and clear time (5500
        // against 6400).
        assertEquals(0, r.Winner);

        View row = Ui.row(a.mainLV, 0);
        // The row joins the number and the dirty time in seconds with three decimals, 6000 ms
        // giving 6.000.
        assertEquals("77  (6.000)", ((android.widget.TextView) row.findViewById(R.id.leftRacerInfo)).getText().toString());
        int[] attrs = {R.attr.winLaneColor};
        // The expected colour comes from the theme attribute winLaneColor, so the check follows
        // the theme rather than a fixed value.
        int win = a.obtainStyledAttributes(attrs).getColor(0, 0);
        assertEquals(win, ((ColorDrawable) row.findViewById(R.id.leftRacerInfo).getBackground()).getColor());

        // the winner goes to the scoreboard after the finish
        Ui.idleFor(700);
        // After the wait node 1 has received exactly one event 27 block.
        assertEquals(1, Ui.count(Ui.sent(a), 1, 27));
        assertEquals("FLASH:0,5", a.deviceExchangeThread.lastFlash);
    }

    @Test
    public void startByLightSendsTheCountdownAlsoFromTheHardwareButton() throws Exception {
        MainActivity a = Ui.start("RaceMode:3", "UseStartLight:1");
        Ui.click(a, "Старт");
        // With UseStartLight:1 the start button sends event 24 to node 1 once; the second count,
        // after signal 9 from node 1, shows the hardware button sends it again.
        assertEquals(1, Ui.count(Ui.sent(a), 1, 24));
        // The first prompt takes the left number, the second the right one.
        Ui.answer(R.id.inputnumEd, "5");
        Ui.answer(R.id.inputnumEd, "6");
        assertEquals(5, race(a, 0).LeftNum);
        assertEquals(6, race(a, 0).RightNum);

        Ui.hit(a, 1, 9, 200, 0);
        assertEquals(2, Ui.count(Ui.sent(a), 1, 24));
    }

    @Test
    public void flagStartTimesFromTheStartLine() throws Exception {
        MainActivity a = Ui.start("RaceMode:3");
        Ui.click(a, "Старт по флагу");
        Ui.answer(R.id.inputnumEd, "9");
        Ui.answer(R.id.inputnumEd, "10");
        Ui.hit(a, 1, 0, 300, 0);
        Ui.hit(a, 2, 0, 307, 250);
        assertEquals(9, race(a, 0).LeftNum);
        // The finish at 307.250 s minus the start-line break at 300.000 s gives 7250 ms.
        assertEquals(7250, race(a, 0).LeftClearTime);

        // the next flag start leaves the finished race its numbers
        Ui.click(a, "Старт по флагу");
        Ui.answer(R.id.inputnumEd, "11");
        Ui.answer(R.id.inputnumEd, "12");
        assertEquals(9, race(a, 0).LeftNum);
        assertEquals(10, race(a, 0).RightNum);
        assertEquals(11, race(a, 1).LeftNum);
        assertEquals(12, race(a, 1).RightNum);
    }

    @Test
    public void falseStartLosesEvenWhenFaster() throws Exception {
        MainActivity a = Ui.start("RaceMode:3", "UseStartLight:1");
        Ui.click(a, "Старт");
        Ui.answer(R.id.inputnumEd, "1");
        Ui.answer(R.id.inputnumEd, "2");
        Ui.hit(a, 1, 0, 99, 900);    // left leaves before the start signal
        Ui.hit(a, 1, 6, 100, 0);
        Ui.hit(a, 1, 2, 100, 400);
        Ui.hit(a, 2, 0, 105, 0);
        Ui.hit(a, 2, 2, 106, 0);
        TwoLanesRaceRecord r = race(a, 0);
        // RT is the departure minus the start signal: 99.900 s − 100.000 s = −100 ms, so
        // LeftFalseStart is 1 and Winner 1 gives the race to the right lane.
        assertEquals(-100, r.LeftRT);
        assertEquals(1, r.LeftFalseStart);
        assertEquals(1, r.Winner);
    }

    @Test
    public void raceLogExportsToXls() throws Exception {
        MainActivity a = Ui.start("RaceMode:3", "EventName:Драг");
        Ui.numbers(a, "77", "88");
        Ui.dragPass(a, 0, 100, 500, 1800, 5000, 5500);
        shadowOf(a).clickMenuItem(R.id.export_log_to_xls);
        // The export writes race_log.xls into the files folder, where jxl reads it back.
        Workbook book = Workbook.getWorkbook(new File(a.getFilesDir(), "race_log.xls"));
        Sheet sheet = book.getSheet(0);
        // jxl takes column first: cell (0, 0) holds the event name from the EventName setting.
        assertEquals("Драг", sheet.getCell(0, 0).getContents());
        boolean found = false;
        // Race rows begin at row 3; column 3 is searched on every row for 77 rather than at a
        // fixed row.
        for (int row = 3; row < sheet.getRows(); row++)
            found |= sheet.getCell(3, row).getContents().equals("77");
        assertTrue(found);
        book.close();
    }
}
