/*
 * Drives the main screen's race list through its row menus, small buttons and options menu,
 * checking the stored race items after each step. On a single-lane list it edits number, event and
 * penalty, then deletes one row, a range and everything, undoing deletes in between. On a two-lane
 * drag record it moves a hit to the other lane, sets an event on a racer block, inserts a pair and
 * queues a scoreboard message.
 */
package ru.ixroren.chronosv30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Editing the race list: row menu, small buttons, delete and undo. */
@RunWith(RobolectricTestRunner.class)
public class RaceListTest {

    /**
     * Runs after each test, so neither test body has to stop the activity.
     */
    @After
    public void tearDown() {
        Ui.controller.pause().stop().destroy();
    }

    /**
     * position counts rows as shown in mainLV, not race item ids.
     */
    static void longPress(MainActivity a, int position, int menuItem) {
        Ui.touch(Ui.row(a.mainLV, position), 1100, true);
        Ui.choose(menuItem);
    }

    /**
     * Precondition: the newest dialog's custom view is an EditText, or the cast throws. The
     * positive button then applies the typed text.
     */
    static void typeInDialog(String text) {
        AlertDialog d = Ui.dialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        Ui.press(d, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void rowMenuAndButtonsEditTheLapList() throws Exception {
        MainActivity a = Ui.start();
        // Five hits at 100 to 300, one row each. HitTimestamp later reads 1000 times t, so the hit
        // at 150 shows up as 150000.
        for (int t : new int[]{100, 150, 200, 250, 300})
            Ui.hit(a, 1, 0, t, 0);

        longPress(a, 1, R.id.set_number_on_row);
        Ui.answer(R.id.inputnumEd, "5");
        assertEquals(5, a.dataProcessor.raceItems.get(1).Num);
        longPress(a, 2, R.id.set_event_fail);
        // The fail event needs no input and stores 5 in Event.
        assertEquals(5, a.dataProcessor.raceItems.get(2).Event);
        longPress(a, 3, R.id.set_penalty);
        typeInDialog("1.5");
        // The penalty is typed in seconds and kept in milliseconds: 1.5 becomes 1500.
        assertEquals(1500, a.dataProcessor.raceItems.get(3).Penalty);

        // A plain touch selects row 4, so the buttons below act on it.
        Ui.touch(Ui.row(a.mainLV, 4), 0, true);
        Ui.click(a, "N");
        Ui.answer(R.id.inputnumEd, "6");
        assertEquals(6, a.dataProcessor.raceItems.get(4).Num);
        Ui.click(a, "Штраф");
        typeInDialog("2");
        // 2 s typed, 2000 ms stored.
        assertEquals(2000, a.dataProcessor.raceItems.get(4).Penalty);

        longPress(a, 0, R.id.delete_record);
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, a.mlAdapter.getCount());
        // Deleting row 0, the hit at 100, moves the hit at 150 to the front.
        assertEquals(150000, a.dataProcessor.raceItems.get(0).HitTimestamp);

        // a range: touch one row and, still holding, another; then the delete button
        Ui.touch(Ui.row(a.mainLV, 0), 0, false);
        Ui.touch(Ui.row(a.mainLV, 1), 0, true);
        Ui.click(a, "Удалить");
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        // Rows 0 and 1, the hits at 150 and 200, are gone, and 250 is now first.
        assertEquals(2, a.mlAdapter.getCount());
        assertEquals(250000, a.dataProcessor.raceItems.get(0).HitTimestamp);

        shadowOf(a).clickMenuItem(R.id.undelete_last);
        // Undelete restores the last removed range, both rows, so the count returns to 4 and not
        // 5.
        assertEquals(4, a.mlAdapter.getCount());
        shadowOf(a).clickMenuItem(R.id.delete_all);
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, a.mlAdapter.getCount());
        shadowOf(a).clickMenuItem(R.id.undelete_last);
        assertEquals(4, a.mlAdapter.getCount());
        // All four rows come back in their old order. Row 0 again holds the hit at 150, which was
        // numbered 5 in the first edit while it was row 1.
        assertEquals(5, a.dataProcessor.raceItems.get(0).Num);
    }

    @Test
    public void twoLaneRowMenuMovesHitsAndInsertsPairs() throws Exception {
        // RaceMode:3 gives the two-lane records this test works on.
        MainActivity a = Ui.start("RaceMode:3");
        Ui.numbers(a, "77", "88");
        Ui.hit(a, 1, 6, 100, 0);
        Ui.hit(a, 1, 0, 100, 500);
        Ui.hit(a, 2, 0, 106, 0);
        TwoLanesRaceRecord r = DragTest.race(a, 0);
        // Two of the three hits end up on the left lane of the first record.
        assertEquals(2, r.LeftHits.size());

        // the finish was seen on the wrong lane: move it right
        android.view.ViewGroup attempts = Ui.row(a.mainLV, 0).findViewById(R.id.attemptsLog);
        Ui.touch(((android.view.ViewGroup) attempts.getChildAt(1)).getChildAt(0), 1100, true);
        Ui.choose(R.id.change_lane);
        assertEquals(1, r.LeftHits.size());
        assertEquals(1, r.RightHits.size());
        // Moving the hit recalculates both lanes: the right lane now has 6000 ms and the left lane
        // drops to 0.
        assertEquals(6000, r.RightDirtyTime);
        assertEquals(0, r.LeftDirtyTime);

        // an event type chosen on the racer block changes none of its hits
        int first = r.LeftHits.get(0).Event;
        Ui.touch(Ui.row(a.mainLV, 0).findViewById(R.id.leftRacerInfo), 600, true);
        Ui.choose(R.id.set_event_fail);
        assertEquals(first, r.LeftHits.get(0).Event);

        Ui.touch(Ui.row(a.mainLV, 0).findViewById(R.id.leftRacerInfo), 600, true);
        Ui.choose(R.id.insert_pair);
        assertEquals(2, a.mlAdapter.getCount());
        // The inserted record carries the left number 77 from the record it was made from.
        assertEquals(77, DragTest.race(a, 1).LeftNum);

        // Counted first, so the check below measures only what show_scoreboard adds: two entries.
        int queued = leftScoreboardQueue(a);
        Ui.touch(Ui.row(a.mainLV, 1).findViewById(R.id.leftRacerInfo), 600, true);
        Ui.choose(R.id.show_scoreboard);
        assertEquals(queued + 2, leftScoreboardQueue(a));
    }

    /**
     * Returns the size of the list stored under key 10 in the exchange thread's retry map; the
     * casts let the test read the field as a map of lists. If nothing was ever stored under 10,
     * get returns null and this throws.
     */
    static int leftScoreboardQueue(MainActivity a) {
        return ((java.util.List<?>) ((java.util.Map<?, ?>) a.deviceExchangeThread.scoreboardNRF24Retry).get(10)).size();
    }
}
