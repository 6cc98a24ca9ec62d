/*
 * Opens the settings screen from the main activity, changes most options, then destroys it. It
 * checks that the main activity took the new values, that brightness and lock time were sent to
 * the blocks, and that everything was written to settings.ini. The checks run only after the
 * settings activity is destroyed and the main looper idles.
 */
package ru.ixroren.chronosv30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsComeBackToTheMainScreenAndSettingsIni() throws Exception {
        MainActivity a = Ui.start("SpeedTrapDistance:18.5");
        shadowOf(a).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(a).getNextStartedActivity();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsActivity s = c.get();
        // The distance passed to the main activity at start shows up in the settings field.
        assertEquals("18.5", ((EditText) s.findViewById(R.id.speedTrapDistance)).getText().toString());
        // Checked although no setting was passed for it.
        assertTrue(((CheckBox) s.findViewById(R.id.cbShowWinner)).isChecked());

        // Each click toggles the named option. Отправлять на сайт also enables the site address
        // field, as the next check shows.
        Ui.click(s, "ProStart");
        Ui.click(s, "Автоматическая проверка");
        Ui.click(s, "Инвертировать табло");
        Ui.click(s, "Отправлять на сайт");
        assertTrue(s.findViewById(R.id.edSiteAddress).isEnabled());
        ((EditText) s.findViewById(R.id.edSiteAddress)).setText("http://results.example");
        ((EditText) s.findViewById(R.id.speedTrapDistance)).setText("30.2");
        ((EditText) s.findViewById(R.id.printHeader)).setText("Кубок Сибири");
        Ui.click(s, "Drag");
        Ui.click(s, "Тёмная тема");
        ((SeekBar) s.findViewById(R.id.brightnessSeekBar)).setProgress(9);
        Ui.click(s, "Длительность блокировки");
        ((EditText) shadowOf(Ui.dialog()).getView()).setText("1500");
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        c.pause().stop().destroy();
        Ui.idle();

        List<int[]> sent = Ui.sent(a);
        assertEquals(10, sent.get(sent.size() - 2)[2]);   // brightness 10 to block 1, event 25
        assertEquals(25, sent.get(sent.size() - 2)[1]);
        assertEquals(0xff, sent.get(sent.size() - 1)[0]); // block timeout to every block, event 10
        // Only the low byte of 1500 is checked: 1500 & 0xff is 220.
        assertEquals(1500 & 0xff, sent.get(sent.size() - 1)[2]);

        assertEquals(3, a.raceMode);
        // RaceMode 3 is Drag, shown at the end of the action bar title.
        assertTrue(a.getActionBar().getTitle().toString().endsWith("(Drag)"));
        assertEquals(1, a.useProStart);
        assertEquals(30.2f, a.resultsCalculator.speedTrapDistance, 0.001f);
        String ini = new String(Files.readAllBytes(new File(a.getFilesDir(), "settings.ini").toPath()));
        // Each line is matched with its newline, so RaceMode:3 would not pass on a line such as
        // RaceMode:30.
        for (String line : new String[]{"RaceMode:3", "AppTheme:1", "SiteURL:http://results.example", "SendToSite:1",
                "InvertScoreboard:1", "ProStart:1", "AutoCheck:1", "SpeedTrapDistance:30.2", "PrintHeader:Кубок Сибири", "Brightness:10"})
            assertTrue(line + " in\n" + ini, ini.contains(line + "\n"));
        // This class has no @After, so the test stops the main activity itself.
        Ui.controller.pause().stop().destroy();
    }
}
