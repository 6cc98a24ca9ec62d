/*
 * Checks start-up of the main activity under Robolectric. It covers the title and event folder
 * with default settings, and the effect of a settings.ini written before start. It also checks
 * that values saved with saveConfig are read back after the activity is destroyed and started
 * again twice. Each test destroys its activity at the end.
 */
package ru.ixroren.chronosv30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensTodaysEventInLapMode() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // With no settings file, the event folder is named by today's date in dd_MM_yyyy form, and
        // the title shows lap mode.
        String today = new SimpleDateFormat("dd_MM_yyyy").format(new Date());
        assertEquals("Chronos 3.0      " + today + " (Круг 1 створ)", a.getActionBar().getTitle().toString());
        assertTrue(new File(a.getFilesDir(), today + "/photos").isDirectory());
        c.pause().stop().destroy();
    }

    @Test
    public void readsSettingsIni() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // settings.ini is written into the app files folder before the activity is built, so setup
        // reads it; each line is Key:Value.
        FileWriter w = new FileWriter(new File(ctx.getFilesDir(), "settings.ini"));
        // EventName keeps its second colon, because the value is everything after the first colon,
        // as the title and folder asserts show. RaceMode 3 shows as Drag in the title.
        w.write("RaceMode:3\nEventName:Кубок:2026\nUseStartLight:1\n");
        w.close();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertEquals("Chronos 3.0      Кубок:2026 (Drag)", a.getActionBar().getTitle().toString());
        assertTrue(new File(a.getFilesDir(), "Кубок:2026").isDirectory());
        assertTrue(a.startButton.isEnabled());
        c.pause().stop().destroy();
    }

    @Test
    public void savedSettingsSurviveRestartsWithStartByLight() throws Exception {
        MainActivity a = Ui.start();
        Ui.click(a, "Старт по светофору");
        a.resultsPrinter.pHeader = "Кубок";
        a.speedTrapDistance = 30.5f;
        a.saveConfig();
        // Restarting twice checks that the values survive a start that follows another start, not
        // only the first reload.
        for (int i = 0; i < 2; i++) {
            Ui.controller.pause().stop().destroy();
            a = Ui.start();
        }
        assertTrue(a.useStartLight.isChecked());
        assertEquals("Кубок", a.resultsPrinter.pHeader);
        assertEquals(30.5f, a.speedTrapDistance, 0.001f);
        Ui.controller.pause().stop().destroy();
    }
}
