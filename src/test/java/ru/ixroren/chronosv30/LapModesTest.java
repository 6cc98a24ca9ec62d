/*
 * Robolectric tests of the one-gate lap mode (no RaceMode setting) and the start-finish mode
 * (RaceMode:2), run in the event Кубок. register writes classes.txt and racers.txt in windows-1251
 * with CRLF line ends before Ui.start loads the event. row turns a race list row into text, so the
 * tests compare what the list shows and, once, the lap file.
 */
package ru.ixroren.chronosv30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Modes 0 (one-gate lap) and 2 (start-finish). */
@RunWith(RobolectricTestRunner.class)
public class LapModesTest {

    @After
    public void tearDown() {
        Ui.controller.pause().stop().destroy();
    }

    /** Registers racers in event "Кубок": classes 1 Стандарт, 2 Спорт. */
    static void register(String... racers) throws Exception {
        // RuntimeEnvironment gives the application before any activity exists, so the files are in
        // place when Ui.start reads them.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Кубок");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "classes.txt"));
        // Each class line is number:name; racer lines refer to classes by these numbers.
        out.write("1:Стандарт\r\n2:Спорт\r\n".getBytes("windows-1251"));
        out.close();
        out = new FileOutputStream(new File(dir, "racers.txt"));
        for (String r : racers)
            out.write((r + "\r\n").getBytes("windows-1251"));
        out.close();
    }

    /** The texts of a race list row: number, event, time, -, result, class, penalty. */
    static String row(MainActivity a, int position) {
        LinearLayout v = (LinearLayout) a.mlAdapter.getView(position, null, a.mainLV);
        StringBuilder sb = new StringBuilder();
        // Skipping children 2 and 3 leaves number, event, result, class and penalty, as in 12 LAP
        // 1:00.500 Стандарт 0.00; each kept child must be a TextView.
        for (int i = 0; i < v.getChildCount(); i++)
            if (i != 2 && i != 3)
                sb.append(i > 0 ? " " : "").append(((TextView) v.getChildAt(i)).getText());
        return sb.toString();
    }

    @Test
    public void oneGateLapCountsLapsFromTheStart() throws Exception {
        register("12,Петров,ВАЗ,Омск,1:1,");
        MainActivity a = Ui.start("EventName:Кубок");
        Ui.click(a, "Рестарт");
        Ui.answer(R.id.inputnumEd, "12");
        // with the restart switch armed, the next crossing is the start
        Ui.hit(a, 1, 0, 100, 0);
        // Each lap is the gap between crossings: 160.500 − 100.000 s = 1:00.500, then 225.500 −
        // 160.500 s = 1:05.000.
        Ui.hit(a, 1, 0, 160, 500);
        Ui.hit(a, 1, 0, 225, 500);
        assertEquals("12 FRST - Стандарт 0.00", row(a, 0));
        assertEquals("12 LAP 1:00.500 Стандарт 0.00", row(a, 1));
        assertEquals("12 LAP 1:05.000 Стандарт 0.00", row(a, 2));
        // Each line holds number, event code (3 for the first crossing, 0 for a lap), time in ms,
        // a zero, result in ms, class and penalty.
        assertEquals("12,3,100000,0,0,1,0\n12,0,160500,0,60500,1,0\n12,0,225500,0,65000,1,0\n",
                Ui.eventFile(a, "lap_single.txt"));
    }

    @Test
    public void racerWithSeveralClassesChoosesOne() throws Exception {
        register("13,Сидоров,Ока,Тюмень,2:1,2,");
        MainActivity a = Ui.start("EventName:Кубок");
        Ui.click(a, "Рестарт");
        Ui.answer(R.id.inputnumEd, "13");
        AlertDialog chooser = Ui.dialog();
        assertEquals("Укажите класс", shadowOf(chooser).getTitle().toString());
        // Back does not close it: the number waits for the answer
        chooser.onBackPressed();
        assertTrue(chooser.isShowing());
        ((RadioButton) ((ViewGroup) shadowOf(chooser).getView()).getChildAt(1)).setChecked(true);
        // The second radio button is class 2, Спорт, which the row then shows.
        Ui.press(chooser, AlertDialog.BUTTON_POSITIVE);
        Ui.hit(a, 1, 0, 100, 0);
        assertEquals("13 FRST - Спорт 0.00", row(a, 0));
    }

    @Test
    public void classesWithoutRegistrationComeFromRadioButtons() throws Exception {
        register();
        MainActivity a = Ui.start("EventName:Кубок", "ClassesWhithoutReg:1");
        Ui.click(a, "Рестарт");
        RadioGroup classes = Ui.dialog().findViewById(R.id.rgSelectClass);
        // Without registration the dialog offers the two classes of classes.txt; check(2) selects
        // the button with id 2, and the row then shows Спорт.
        assertEquals(2, classes.getChildCount());
        classes.check(2);
        Ui.answer(R.id.inputnumEd, "99");
        Ui.hit(a, 1, 0, 100, 0);
        assertEquals("99 FRST - Спорт 0.00", row(a, 0));
    }

    @Test
    public void lapsPairPerRacerAndPlaceLapsAndFailsBreakThem() throws Exception {
        register("1,А,ВАЗ,Омск,1:1,", "2,Б,ВАЗ,Омск,1:1,");
        MainActivity a = Ui.start("EventName:Кубок");
        Ui.click(a, "Рестарт");
        Ui.answer(R.id.inputnumEd, "1");
        Ui.hit(a, 1, 0, 100, 0);
        Ui.click(a, "Рестарт");
        Ui.answer(R.id.inputnumEd, "2");
        Ui.hit(a, 1, 0, 110, 0);
        Ui.hit(a, 1, 0, 150, 0);   // racers come round in their order on the track
        Ui.hit(a, 1, 0, 165, 0);
        Ui.hit(a, 1, 0, 190, 0);
        Ui.click(a, "PL");         // the last row becomes a place lap
        Ui.hit(a, 1, 0, 215, 0);
        Ui.hit(a, 1, 0, 240, 0);
        // Rows 0 and 1 are the starts; crossings then alternate: 150 − 100 = 50 s for racer 1, 165
        // − 110 = 55 s for racer 2.
        assertEquals("1 LAP 0:50.000 Стандарт 0.00", row(a, 2));
        assertEquals("2 LAP 0:55.000 Стандарт 0.00", row(a, 3));
        // 190 − 150 = 40 s, made a place lap by the PL click.
        assertEquals("1 PLAP 0:40.000 Стандарт 0.00", row(a, 4));
        assertEquals("2 LAP 0:50.000 Стандарт 0.00", row(a, 5));
        // shown from the place lap, counted from the last full lap
        assertEquals("1 LAP 0:50.000 Стандарт 0.00", row(a, 6));
        // The result skips the place lap: 240 − 150 s = 90000 ms, though the row shows 240 − 190 =
        // 50 s.
        assertEquals(90000, a.dataProcessor.raceItems.get(6).DirtyResult);
        Ui.click(a, "F");
        // F adds a failure row with number 0, no result and class −1.
        assertEquals("0 FAIL - -1 0.00", row(a, 7));
    }

    @Test
    public void renumberedStartLeavesTheNextRacerAndDeleteAllEmptiesTheTrackUntilUndone() throws Exception {
        register("1,А,ВАЗ,Омск,1:1,", "2,Б,ВАЗ,Омск,1:1,");
        MainActivity a = Ui.start("EventName:Кубок");
        Ui.click(a, "Рестарт");
        Ui.answer(R.id.inputnumEd, "1");
        Ui.hit(a, 1, 6, 100, 0);   // a sequence start
        Ui.click(a, "Рестарт");
        Ui.click(a, "Рестарт");
        Ui.answer(R.id.inputnumEd, "2");
        Ui.hit(a, 1, 0, 110, 0);   // the next racer's start
        // Renumbering row 0 changes only that race; the racer started after it keeps number 2.
        RaceListTest.longPress(a, 0, R.id.set_number_on_row);
        Ui.answer(R.id.inputnumEd, "3");
        assertEquals(3, a.dataProcessor.raceItems.get(0).Num);
        assertEquals(2, a.dataProcessor.raceItems.get(1).Num);

        SingleLapSingleGateProcessor p = (SingleLapSingleGateProcessor) a.dataProcessor;
        // Both started racers are on the track; confirmed delete_all leaves none and undelete_last
        // brings both back.
        assertEquals(2, p.getOnLaneRacers());
        shadowOf(a).clickMenuItem(R.id.delete_all);
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, p.getOnLaneRacers());
        shadowOf(a).clickMenuItem(R.id.undelete_last);
        assertEquals(2, p.getOnLaneRacers());
    }

    @Test
    public void startFinishPairsFirstInFirstOut() throws Exception {
        register();
        MainActivity a = Ui.start("EventName:Кубок", "RaceMode:2");
        Ui.click(a, "Рестарт");
        Ui.answer(R.id.inputnumEd, "11");
        Ui.hit(a, 1, 6, 100, 0);
        Ui.click(a, "Рестарт");
        Ui.click(a, "Рестарт");
        Ui.answer(R.id.inputnumEd, "12");
        Ui.hit(a, 1, 6, 110, 0);
        Ui.hit(a, 2, 0, 150, 0);
        Ui.hit(a, 2, 0, 170, 0);
        // First in, first out: the finish at 150 s closes racer 11's run from 100 s (50 s), the
        // one at 170 s racer 12's from 110 s (60 s).
        assertEquals("11 LAP 0:50.000 -1 0.00", row(a, 2));
        // Numbers missing from racers.txt show class −1.
        assertEquals("12 LAP 1:00.000 -1 0.00", row(a, 3));
        // a finish with nobody on the track gets no number
        Ui.hit(a, 2, 0, 180, 0);
        assertEquals("0 LAP - -1 0.00", row(a, 4));
    }
}
