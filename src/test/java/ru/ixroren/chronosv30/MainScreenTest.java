/*
 * Robolectric tests of the main screen with default settings: the sensor mask dialog and node
 * confirmation, the lock and hit log, restart and false-start reset commands, event creation and
 * switching, state kept across recreation, and the error log. Node blocks are passed straight to
 * processDataFromBlock or through Ui.hit, and what the app sent is read back with Ui.sent and
 * counted per node and event with Ui.count.
 */
package ru.ixroren.chronosv30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void tearDown() {
        Ui.controller.pause().stop().destroy();
    }

    @Test
    public void sensorMaskGoesToBlockOneUntilConfirmed() throws Exception {
        MainActivity a = Ui.start();
        a.nodesStatus[0].sensorLeds[0].performLongClick();
        AlertDialog d = Ui.dialog();
        // The dialog opens with sensormask2 ticked; ticking sensormask1 too makes the confirmed
        // mask 0x07.
        assertTrue(((CheckBox) d.findViewById(R.id.sensormask2)).isChecked());
        ((CheckBox) d.findViewById(R.id.sensormask1)).setChecked(true);
        Ui.press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0x07, a.maskToSet);

        // Node 1 reports mask 0x05, not the wanted 0x07, so the ready lamp stays off.
        a.processDataFromBlock(Ui.block(1, 3, 0x40, 100, 0));
        a.processDataFromBlock(Ui.block(1, 19, 0x05, 100, 0));
        assertFalse(Ui.lit(a.imgReady, a.bmpLedOn));
        a.processDataFromBlock(Ui.block(1, 3, 0x40, 101, 0));
        // Once node 1 reports 0x07, matching maskToSet, the ready lamp lights.
        a.processDataFromBlock(Ui.block(1, 19, 0x07, 101, 0));
        assertTrue(Ui.lit(a.imgReady, a.bmpLedOn));
        a.processDataFromBlock(Ui.block(1, 3, 0x40, 102, 0));
        List<int[]> sent = Ui.sent(a);
        // Three status blocks give two event 19 sends to node 1: after the first two, but not
        // after the third, which follows the matching report.
        assertEquals(2, Ui.count(sent, 1, 19));
        assertEquals(0x07, sent.get(sent.size() - 1)[2]);

        Ui.click(a, "Старт по светофору");
        // Start by light sets the mask to 0x3f and drops ready until a node confirms it, enables
        // the start button, disables flag start and saves UseStartLight:1.
        assertEquals(0x3f, a.maskToSet);
        assertFalse(Ui.lit(a.imgReady, a.bmpLedOn));
        assertTrue(a.startButton.isEnabled());
        assertFalse(a.startFlagButton.isEnabled());
        assertTrue(new String(Files.readAllBytes(new File(a.getFilesDir(), "settings.ini").toPath())).contains("UseStartLight:1\n"));

        // Event 38 from node 1 lights the prepared lamp.
        a.processDataFromBlock(Ui.block(1, 38, 0, 103, 0));
        assertTrue(Ui.lit(a.imgPrepared, a.bmpLedOn));
    }

    @Test
    public void breaksAreAckedLoggedAndDroppedWhileLocked() throws Exception {
        MainActivity a = Ui.start();
        Ui.hit(a, 1, 0, 100, 250);
        assertEquals(1, a.mlAdapter.getCount());
        Ui.click(a, "Блокировка");
        assertTrue(a.blockSwitch.isChecked());
        Ui.hit(a, 1, 0, 110, 0);
        // the lock itself is logged as event 102, at the last status time (none yet), so first
        assertEquals(102, a.dataProcessor.hitsLog.get(0).SignalId);
        // Three entries: the lock, then both breaks; the race list keeps one row because the break
        // at 110 s came while locked.
        assertEquals(3, a.dataProcessor.hitsLog.size());
        assertEquals(1, a.mlAdapter.getCount());
        // Each break is answered to node 1 with event 4, locked or not.
        assertEquals(2, Ui.count(Ui.sent(a), 1, 4));
        Ui.waitFor("hitslog.txt", () -> {
            try {
                return Ui.eventFile(a, "hitslog.txt").split("\n").length == 3;
            } catch (Exception e) {
                return false;
            }
        });

        // the hit log: choose the dropped break and process it again
        ListView log = a.findViewById(R.id.hitsLogListView);
        // Row 2 is the break dropped during the lock; processing it adds a row to the race list.
        Ui.row(log, 2).performClick();
        Ui.click(a, "Обработать");
        assertEquals(2, a.mlAdapter.getCount());
        Ui.click(a, "Скрыть");
        assertEquals(View.INVISIBLE, a.findViewById(R.id.logContainer).getVisibility());
        shadowOf(a).clickMenuItem(R.id.show_hit_log);
        assertEquals(View.VISIBLE, a.findViewById(R.id.logContainer).getVisibility());
    }

    @Test
    public void hitLogDropsRepeatsAndComesBackWhole() throws Exception {
        MainActivity a = Ui.start();
        Ui.hit(a, 2, 0, 105, 0);
        Ui.hit(a, 1, 0, 103, 0);   // an older hit from another gate comes late
        Ui.hit(a, 2, 0, 105, 0);   // the gateway repeats the newer one
        Ui.hit(a, 2, 15, 106, 0);
        // Four hits, three entries: the repeat of gate 2's 105 s hit is dropped even with gate 1's
        // older hit in between, while the 106 s signal 15 hit is kept.
        assertEquals(3, a.dataProcessor.hitsLog.size());
        Ui.waitFor("hitslog.txt", () -> {
            try {
                return Ui.eventFile(a, "hitslog.txt").split("\n").length == 3;
            } catch (Exception e) {
                return false;
            }
        });
        Ui.controller.pause().stop().destroy();
        // A new activity reloads the log from hitslog.txt; the wait above lets the background
        // writer finish first.
        assertEquals(3, Ui.start().dataProcessor.hitsLog.size());
    }

    @Test
    public void restartAndFalseStartResetReachTheBlocks() throws Exception {
        MainActivity a = Ui.start();
        Ui.click(a, "Рестарт");
        assertTrue(a.restartSwitch.isChecked());
        assertEquals("Номер участника на старте", shadowOf(Ui.dialog()).getTitle().toString());
        // Restart sends event 10 once to each of nodes 1, 2, 4 and 5.
        for (int node : new int[]{1, 2, 4, 5})
            assertEquals(1, Ui.count(Ui.sent(a), node, 10));

        a.processDataFromBlock(Ui.block(1, 3, 0x40, 100, 0));
        a.processDataFromBlock(Ui.block(3, 3, 0x40, 100, 0));
        // The false-start reset, event 8, goes to nodes 1 and 3, which sent status blocks, and not
        // to node 2.
        Ui.click(a, "Сброс фальстарта");
        List<int[]> sent = Ui.sent(a);
        assertEquals(1, Ui.count(sent, 1, 8));
        assertEquals(1, Ui.count(sent, 3, 8));
        assertEquals(0, Ui.count(sent, 2, 8));
    }

    @Test
    public void newAndOpenEventKeepTheirOwnData() throws Exception {
        MainActivity a = Ui.start();
        String first = a.eventName;
        Ui.hit(a, 1, 0, 100, 0);

        shadowOf(a).clickMenuItem(R.id.new_event);
        AlertDialog d = Ui.dialog();
        ((EditText) shadowOf(d).getView()).setText("Финал");
        Ui.press(d, AlertDialog.BUTTON_POSITIVE);
        // The title joins the new event's name and the mode's name.
        assertTrue(a.getActionBar().getTitle().toString().contains("Финал (Круг 1 створ)"));
        assertTrue(new File(a.getFilesDir(), "Финал").isDirectory());
        assertEquals(0, a.mlAdapter.getCount());
        assertTrue(new String(Files.readAllBytes(new File(a.getFilesDir(), "settings.ini").toPath())).contains("EventName:Финал\n"));

        shadowOf(a).clickMenuItem(R.id.open_event);
        // Clicking the first event's name reopens it with its one race row.
        Ui.withText(shadowOf(Ui.dialog()).getView(), first).performClick();
        Ui.idle();
        assertEquals(first, a.eventName);
        assertEquals(1, a.mlAdapter.getCount());
    }

    @Test
    public void rotationKeepsTheStartTime() throws Exception {
        MainActivity a = Ui.start();
        Ui.hit(a, 1, 6, 100, 0);
        Ui.controller.recreate();
        Ui.idle();
        // The 100 s start signal survives recreation as 100000 ms.
        assertEquals(100000L, Ui.controller.get().dataProcessor.lastStartTS);
    }

    @Test
    public void uncaughtExceptionIsAppendedToErrorLog() throws Exception {
        MainActivity a = Ui.start();
        Thread t = new Thread(() -> {
            throw new IllegalStateException("sensor thread died");
        });
        t.start();
        // join waits until the thread has died, and with it its uncaught exception handler has
        // run, before the log is read.
        t.join();
        String log = new String(Files.readAllBytes(new File(a.getFilesDir(), "error.log").toPath()));
        // The log text is the assert message, so a failure shows what was written.
        assertTrue(log, log.contains("IllegalStateException: sensor thread died"));
    }
}
