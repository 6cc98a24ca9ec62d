/*
 * Drives two-lane races in modes 3 to 6 through the Ui helpers and reads results straight from the
 * TwoLanesLapBreakProcessor's race list. race and events fetch a race record and reduce its hit
 * list to event codes, so lane changes and penalties are checked as code sequences. Each test
 * starts the activity with a settings line, types the two racer numbers and sends a start signal
 * with parameter 6. It then sends sensor breaks from block 1 or 2, with parameter 0 for the left
 * lane and 2 for the right. tearDown destroys whatever activity Ui.start built last.
 */
package ru.ixroren.chronosv30;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Modes 4, 5 and 6: laps on two lanes. */
@RunWith(RobolectricTestRunner.class)
public class TwoLaneLapsTest {

    @After
    public void tearDown() {
        Ui.controller.pause().stop().destroy();
    }

    /**
     * Casts the activity's data processor, so the mode's processor must be
     * TwoLanesLapBreakProcessor; i indexes the stored race list, not the filtered adapter.
     */
    static TwoLanesRaceRecord race(MainActivity a, int i) {
        return ((TwoLanesLapBreakProcessor) a.dataProcessor).twoLanesRaceItems.get(i);
    }

    static List<Integer> events(List<TwoLanesHit> hits) {
        List<Integer> e = new ArrayList<>();
        for (TwoLanesHit h : hits)
            e.add(h.Event);
        return e;
    }

    @Test
    public void noLaneChangeKeepsBestLapsAndReloadsThem() throws Exception {
        MainActivity a = Ui.start("RaceMode:4");
        Ui.numbers(a, "1", "2");
        Ui.hit(a, 1, 6, 99, 0);     // the start signal also unlocks input
        Ui.hit(a, 1, 0, 100, 0);
        Ui.hit(a, 1, 2, 101, 0);
        Ui.hit(a, 1, 0, 160, 0);
        Ui.hit(a, 1, 2, 166, 0);
        Ui.hit(a, 1, 0, 230, 0);
        // Lap times are break differences in ms. Left 100 s to 160 s gives 60000 and right 101 s
        // to 166 s gives 65000. The left lap from 160 s to 230 s is a slower 70000, so 60000 stays
        // as the best.
        assertEquals(60000, race(a, 0).LeftDirtyTime);
        assertEquals(65000, race(a, 0).RightDirtyTime);
        assertEquals("1  (1:00.000)", ((TextView) Ui.row(a.mainLV, 0).findViewById(R.id.leftRacerInfo)).getText().toString());
        // The log file is written off the main thread, so the test waits until lap_two_lanes.txt
        // holds three LEFTHIT entries (split yields four parts) before restarting.
        Ui.waitFor("lap_two_lanes.txt", () -> {
            try {
                return Ui.eventFile(a, "lap_two_lanes.txt").split("LEFTHIT").length == 4;
            } catch (Exception e) {
                return false;
            }
        });

        Ui.controller.pause().stop().destroy();
        // Started with no settings line, the new activity keeps the earlier settings.ini and
        // reloads the race, as the asserts show.
        MainActivity again = Ui.start();
        assertEquals(1, race(again, 0).LeftNum);
        assertEquals(2, race(again, 0).RightNum);
        assertEquals(60000, race(again, 0).LeftDirtyTime);
        assertEquals(65000, race(again, 0).RightDirtyTime);
    }

    @Test
    public void laneChangeAfterTheGateMovesTheNextCrossingToTheOtherLane() throws Exception {
        MainActivity a = Ui.start("RaceMode:5");
        Ui.numbers(a, "1", "2");
        Ui.hit(a, 1, 6, 99, 0);     // the start signal also unlocks input
        Ui.hit(a, 1, 0, 100, 0);
        // The right lane's start crossing comes half a second after the left, at 100.5 s.
        Ui.hit(a, 1, 2, 100, 500);
        Ui.hit(a, 1, 0, 160, 0);
        Ui.hit(a, 1, 0, 220, 0);
        // After the gate the crossings swap lanes: left gets events 3 then 4 and right gets 3 then
        // 0, and the right time runs from 100.5 s to 220 s, which is 119500 ms.
        assertEquals(List.of(3, 4), events(race(a, 0).LeftHits));
        assertEquals(List.of(3, 0), events(race(a, 0).RightHits));
        assertEquals(119500, race(a, 0).RightDirtyTime);
    }

    @Test
    public void laneChangeBeforeTheGateCountsLapsAtBlockTwo() throws Exception {
        MainActivity a = Ui.start("RaceMode:6");
        Ui.numbers(a, "1", "2");
        Ui.hit(a, 1, 6, 99, 0);     // the start signal also unlocks input
        Ui.hit(a, 1, 0, 100, 0);
        Ui.hit(a, 1, 2, 100, 500);
        // This break comes from block 2, yet the left lap from 100 s to 160 s counts as 60000 ms.
        Ui.hit(a, 2, 0, 160, 0);
        Ui.hit(a, 1, 2, 170, 0);
        assertEquals(List.of(3, 0, 4), events(race(a, 0).LeftHits));
        assertEquals(60000, race(a, 0).LeftDirtyTime);
    }

    @Test
    public void searchByNumberAndReset() throws Exception {
        MainActivity a = Ui.start("RaceMode:3");
        Ui.numbers(a, "1", "2");
        Ui.hit(a, 1, 6, 99, 0);
        // Numbers for a second race, so the unfiltered adapter shows two rows.
        Ui.numbers(a, "31", "4");
        assertEquals(2, a.mlAdapter.getCount());
        ((EditText) a.findViewById(R.id.editSearchNum)).setText("31");
        // Idling lets the search take effect before the count is read.
        Ui.idle();
        assertEquals(1, a.mlAdapter.getCount());
        assertEquals(31, ((TwoLanesRaceRecord) a.mlAdapter.getItem(0)).LeftNum);

        // the shown row is the second race: PL and insert pair work on it
        Ui.hit(a, 1, 6, 120, 0);
        Ui.hit(a, 1, 0, 120, 500);
        Ui.hit(a, 2, 0, 126, 0);
        ((EditText) a.findViewById(R.id.editSearchNum)).setText("31");
        Ui.idle();
        android.view.ViewGroup attempts = Ui.row(a.mainLV, 0).findViewById(R.id.attemptsLog);
        // A 0 ms press on the first attempt cell selects it for the PL button; a later 1100 ms
        // hold on it opens its popup menu instead.
        Ui.touch(((android.view.ViewGroup) attempts.getChildAt(1)).getChildAt(0), 0, true);
        Ui.click(a, "PL");
        // race(a, 1) is the second stored race, even though it is the only visible row.
        assertEquals(List.of(2, 4), events(race(a, 1).LeftHits));
        Ui.touch(((android.view.ViewGroup) attempts.getChildAt(1)).getChildAt(0), 1100, true);
        Ui.choose(R.id.set_event_fail);
        assertEquals(List.of(2, 5), events(race(a, 1).LeftHits));
        // A 600 ms hold on the racer info opens the row menu. insert pair adds a race at index 1,
        // so race 31 moves from index 1 to 2.
        Ui.touch(Ui.row(a.mainLV, 0).findViewById(R.id.leftRacerInfo), 600, true);
        Ui.choose(R.id.insert_pair);
        assertEquals(1, race(a, 0).LeftNum);
        assertEquals(31, race(a, 2).LeftNum);
        // Reset clears the search field and shows all three races again.
        Ui.click(a, "Сброс");
        assertEquals(3, a.mlAdapter.getCount());
        assertEquals("", ((EditText) a.findViewById(R.id.editSearchNum)).getText().toString());
    }
}
