/*
 * Checks the results screen, which the main activity opens for a result. It covers rows per class
 * and overall with places and best times, XLS export and its viewer intent, setting a penalty and
 * jumping to a log line from a row's menu, and the dirty/clear time switch. table flattens result
 * items into short strings so a whole screen can be compared in one assertion. The intent that
 * started ResultsActivity is kept so its result can be delivered back to the main activity.
 */
package ru.ixroren.chronosv30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    ActivityController<ResultsActivity> results;
    /**
     * Kept so the goto_log_line result can be handed back to the main activity against the same
     * request.
     */
    Intent resultsIntent;

    @After
    public void tearDown() {
        results.pause().stop().destroy();
        Ui.controller.pause().stop().destroy();
    }

    /**
     * Returns only once the list adapter has at least one row, so tests never read an empty table.
     */
    ResultsActivity openResults(MainActivity a) throws Exception {
        shadowOf(a).clickMenuItem(R.id.show_results);
        resultsIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        results = Robolectric.buildActivity(ResultsActivity.class, resultsIntent).setup();
        ResultsActivity r = results.get();
        ListView lv = r.findViewById(R.id.results_list_view);
        Ui.waitFor("results", () -> lv.getAdapter().getCount() > 0);
        return r;
    }

    /** Each result row as number:place:best, class headers as "[class]". */
    static List<String> table(ResultsActivity r) {
        List<String> rows = new ArrayList<>();
        // tmpNum -1 marks a class header. The overall section has no classLink, so it shows its
        // classId, -1 in the test below.
        for (ResultItem ri : r.resultItems)
            rows.add(ri.tmpNum == -1 ? "[" + (ri.classLink != null ? ri.classLink.className : ri.classId) + "]"
                    : ri.tmpNum + ":" + ri.rPlace + ":" + (ri.bestDirtyResult.DirtyResult + ri.bestDirtyResult.AddPenalty));
        return rows;
    }

    /** Long press on the best time of a result row, as a finger does. */
    static void longPressBest(ResultsActivity r, int position, int menuItem) {
        ListView lv = r.findViewById(R.id.results_list_view);
        View row = Ui.row(lv, position);
        // Child 5 is taken as the best-time cell, so a layout that moves it breaks this helper.
        View best = ((ViewGroup) row).getChildAt(5);
        // The down event at (1,1) comes before the long click, in the order a finger produces
        // them.
        best.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, position, position);
        Ui.choose(menuItem);
    }

    @Test
    public void resultsByClassAndOverallExportGoToLineAndPenalty() throws Exception {
        LapModesTest.register("1,А,ВАЗ,Омск,1:1,", "2,Б,ВАЗ,Омск,1:1,", "3,В,Ока,Тюмень,1:2,");
        MainActivity a = Ui.start("EventName:Кубок");
        for (int n = 1; n <= 3; n++) {
            Ui.click(a, "Рестарт");
            Ui.answer(R.id.inputnumEd, Integer.toString(n));
            // The hits land at 100, 105 and 110 for n = 1, 2 and 3.
            Ui.hit(a, 1, 0, 95 + 5 * n, 0);
        }
        for (int t : new int[]{160, 170, 180, 215, 240, 245})
            Ui.hit(a, 1, 0, t, 0);

        // Rows read number:place:best in ms. The overall section, headed [-1], ranks all three
        // racers, and 3 comes before 2 although both have 65000.
        ResultsActivity r = openResults(a);
        // the class of the racer last on the track comes first
        assertEquals(List.of("[Спорт]", "3:1:65000", "[Стандарт]", "1:1:55000", "2:2:65000", "[-1]", "1:1:55000", "3:2:65000", "2:3:65000"),
                table(r));

        Ui.click(r, "Экспорт в XLS");
        Workbook book = Workbook.getWorkbook(new File(r.getFilesDir(), "results.xls"));
        Sheet sheet = book.getSheet(0);
        // Row 0 holds column headers, so the first class header is at row 1.
        assertEquals("Спорт", sheet.getCell(0, 1).getContents());
        assertEquals("В", sheet.getCell(2, 2).getContents());
        assertEquals("Стандарт", sheet.getCell(0, 3).getContents());
        // The overall block starts at row 6, after the Спорт header with one racer and the
        // Стандарт header with two.
        assertEquals("Абсолютный зачет", sheet.getCell(0, 6).getContents());
        // only drag mode merges the best-time header over the next columns
        assertEquals("Круг 1", sheet.getCell(6, 0).getContents());
        for (Range m : sheet.getMergedCells())
            assertTrue(m.getTopLeft().getColumn() != 5);
        Intent viewer = shadowOf(r).getNextStartedActivity();
        // The viewer gets read permission on the file Uri; without it, it could not open the
        // workbook.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        book.close();

        // Row 3 is racer 1 under Стандарт, whose best time is race item 6.
        longPressBest(r, 3, R.id.set_penalty_from_results);
        AlertDialog d = Ui.dialog();
        ((EditText) shadowOf(d).getView()).setText("3");
        Ui.press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(3000, a.dataProcessor.raceItems.get(6).Penalty);
        // 55000 plus the 3000 ms penalty gives 58000; the wait covers the recalculation.
        Ui.waitFor("results with the penalty", () -> table(r).get(3).equals("1:1:58000"));

        longPressBest(r, 3, R.id.goto_log_line);
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        // Robolectric does not route the result to the main activity, so the test delivers it by
        // hand.
        shadowOf(a).receiveResult(resultsIntent, Activity.RESULT_OK, shadowOf(r).getResultIntent());
        Ui.idle();
        // selectedItem is read from the class, and 6 is the same race item that took the penalty.
        assertEquals(6, mainListAdapter.selectedItem);
    }

    @Test
    public void dirtyAndClearTimeSwitch() throws Exception {
        MainActivity a = Ui.start("RaceMode:3");
        Ui.numbers(a, "77", "88");
        Ui.dragPass(a, 0, 100, 500, 1800, 5000, 5500);
        ResultsActivity r = openResults(a);
        // The drag result is the last row. Dirty time is 6000 ms: ET 5500 plus RT 500.
        assertEquals("77:1:6000", table(r).get(table(r).size() - 1));
        Ui.click(r, "Чистое время");
        assertEquals(1, a.calcClearResult);
        // Clear time shows 5500, the ET without the 500 ms RT.
        Ui.waitFor("clear time", () -> table(r).get(table(r).size() - 1).equals("77:1:5500"));
        Ui.click(r, "Грязное время");
        Ui.waitFor("dirty time", () -> table(r).get(table(r).size() - 1).equals("77:1:6000"));
    }
}
