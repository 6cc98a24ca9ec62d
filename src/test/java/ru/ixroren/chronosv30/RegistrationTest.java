/*
 * Exercises the registration screen, opened from the main activity's menu with two racers already
 * registered. It covers adding, editing and deleting racers and classes, the six sort buttons, a
 * camera photo kept with a racer, and export to XLS. Each test reads back what the screen wrote,
 * racers.txt and classes.txt decoded as windows-1251 or the workbook, alongside the in-memory
 * racer list. setUp pauses the choreographer before anything is shown, and tearDown destroys
 * registration before the main activity.
 */
package ru.ixroren.chronosv30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Kept as a field so tearDown can destroy it and the photo test can swap in a recreated
     * activity.
     */
    ActivityController<RegistrationActivity> reg;
    /**
     * Always the activity held by reg, reassigned together with it.
     */
    RegistrationActivity r;

    @Before
    public void setUp() throws Exception {
        // the photo frame resizes itself before every draw; frames run only as the clock moves
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
        // Racer 3 in class 2, then racer 1 in class 1. The tests below rely on racer 3 being row 0
        // and racer 1 being row 1 before any sort.
        LapModesTest.register("3,Борисов,Ока,Тюмень,1:2,", "1,Васильев,Лада,Омск,1:1,");
        MainActivity a = Ui.start("EventName:Кубок");
        shadowOf(a).clickMenuItem(R.id.racers_registration);
        // The menu only starts the activity. Robolectric records the intent, and the test builds
        // RegistrationActivity from it so the activity gets the same extras.
        Intent intent = shadowOf(a).getNextStartedActivity();
        reg = Robolectric.buildActivity(RegistrationActivity.class, intent).setup();
        r = reg.get();
        Ui.idle();
    }

    @After
    public void tearDown() {
        // Registration is destroyed first, the reverse of the order in which the two were opened.
        reg.pause().stop().destroy();
        Ui.controller.pause().stop().destroy();
    }

    /** Fills the racer dialog and presses Save; classes by their position. */
    void fill(String num, String name, String car, String city, int... classes) {
        AlertDialog d = Ui.dialog();
        ((EditText) d.findViewById(R.id.racer_num)).setText(num);
        ((EditText) d.findViewById(R.id.racer_name)).setText(name);
        ((EditText) d.findViewById(R.id.racer_car)).setText(car);
        ((EditText) d.findViewById(R.id.racer_city)).setText(city);
        LinearLayout list = d.findViewById(R.id.classes_list);
        // Only ticks boxes. A box the dialog already shows ticked stays ticked, which is why
        // editing racer 3 with position 2 ends with two classes.
        for (int c : classes)
            ((CheckBox) list.getChildAt(c)).setChecked(true);
        Ui.press(d, AlertDialog.BUTTON_POSITIVE);
    }

    String racersFile() throws Exception {
        // Decoding with any charset other than windows-1251 would garble the Cyrillic fields.
        return new String(Files.readAllBytes(new File(r.pathToEvent, "racers.txt").toPath()), "windows-1251");
    }

    List<Integer> order() {
        List<Integer> nums = new ArrayList<>();
        // The order is the list's current order, which the sort buttons change.
        for (RacerItem ri : r.regInfo.racersList)
            nums.add(ri.racerNum);
        return nums;
    }

    void select(int position) {
        ListView lv = r.findViewById(R.id.regView);
        // The click goes through the ListView so the activity's item listener selects the row;
        // idle lets posted work finish before the next button.
        lv.performItemClick(Ui.row(lv, position), position, position);
        Ui.idle();
    }

    @Test
    public void addEditDeleteRacersAndClasses() throws Exception {
        Ui.click(r, "Добавить");
        fill("7", "Иванов", "ВАЗ", "Омск");
        // With no class ticked, Save shows an error dialog instead of adding the racer.
        assertEquals("Не указан класс!", shadowOf(Ui.dialog()).getMessage().toString());
        Ui.click(r, "Добавить");
        fill("7", "Иванов", "ВАЗ", "Омск", 0);
        // Ticking the box at position 0 writes the class field as 1:1, and the line ends in CRLF.
        assertTrue(racersFile().contains("7,Иванов,ВАЗ,Омск,1:1,\r\n"));
        LinearLayout summary = r.findViewById(R.id.reg_summary);
        // The first summary row counts class 1: racer 1 from setUp plus the new racer 7 gives 2.
        assertEquals("2", ((TextView) ((LinearLayout) summary.getChildAt(0)).getChildAt(1)).getText().toString());

        Ui.click(r, "Добавить");
        fill("1", "Другой", "ВАЗ", "Омск", 0);
        // Number 1 is already registered from setUp, so the save is refused.
        assertEquals("Участник с номерм 1 уже зарегистрирован!", shadowOf(Ui.dialog()).getMessage().toString());

        // a new class from the racer dialog, then the racer in both classes
        Ui.click(r, "Добавить");
        // The new class is added from inside the open racer dialog, through a name dialog of its
        // own.
        Ui.withText(Ui.dialog().getWindow().getDecorView(), "Добавить класс").performClick();
        AlertDialog name = Ui.dialog();
        ((EditText) shadowOf(name).getView()).setText("Эксперт");
        Ui.press(name, AlertDialog.BUTTON_POSITIVE);
        assertTrue(new String(Files.readAllBytes(new File(r.pathToEvent, "classes.txt").toPath()), "windows-1251").contains("3:Эксперт\r\n"));
        // One summary row per class: two from setUp plus the new one.
        assertEquals(3, summary.getChildCount());

        // Row 0 is racer 3 from setUp.
        select(0);
        Ui.click(r, "Изменить");
        fill("3", "Борисов-Ким", "Ока", "Тюмень", 2);
        // Racer 3 keeps class 2 and gains class 3 from position 2, so the field reads 2:2,3,.
        assertTrue(racersFile().contains("3,Борисов-Ким,Ока,Тюмень,2:2,3,\r\n"));
        select(0);
        Ui.click(r, "Изменить");
        fill("7", "Борисов-Ким", "Ока", "Тюмень");
        // Renumbering to 7 clashes with the racer added earlier, and racer 3's line in the file
        // stays as it was.
        assertEquals("Участник с номерм 7 уже зарегистрирован!", shadowOf(Ui.dialog()).getMessage().toString());
        assertTrue(racersFile().contains("3,Борисов-Ким,Ока,Тюмень,2:2,3,\r\n"));

        // Row 1 is racer 1, so the remaining order is 3 then 7.
        select(1);
        Ui.click(r, "Удалить");
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(3, 7), order());
        assertTrue(!racersFile().contains("Васильев"));
    }

    @Test
    public void sixSortsReorderAndSave() throws Exception {
        Ui.click(r, "Добавить");
        // Racer 2 joins class 2 through position 1, giving three racers to sort.
        fill("2", "Андреев", "Ауди", "Новосибирск", 1);
        Ui.click(r, "№");
        assertEquals(List.of(1, 2, 3), order());
        Ui.click(r, "Имя");
        // By name, alphabetically: 2, 3, 1.
        assertEquals(List.of(2, 3, 1), order());
        Ui.click(r, "Город");
        // By city: Новосибирск, Омск, Тюмень.
        assertEquals(List.of(2, 1, 3), order());
        Ui.click(r, "Авто");
        // By car, alphabetically, which here gives the same order as city.
        assertEquals(List.of(2, 1, 3), order());
        Ui.click(r, "Класс");
        // By class: racer 1 is alone in class 1, followed by 2 and 3 from class 2.
        assertEquals(List.of(1, 2, 3), order());
        Ui.click(r, "Жребий");
        assertEquals(1, order().get(0).intValue());   // class 1 first, the rest of class 2 in a drawn order
        // The drawn order is also saved: the file starts with the number of the racer now first.
        assertTrue(racersFile().startsWith(order().get(0) + ","));
    }

    @Test
    public void photoFromTheCameraIsKeptWithTheRacer() throws Exception {
        Ui.click(r, "Добавить");
        AlertDialog d = Ui.dialog();
        ImageView photo = d.findViewById(R.id.racerPhoto);
        photo.performClick();
        // The photo click starts the camera for a result, and the recorded intent carries the
        // output Uri the app chose.
        Intent camera = shadowOf(r).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app writes its picture where it was asked to, and answers with an empty intent
        OutputStream out = r.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Writes a 640x480 JPEG at quality 90 to that Uri, as the camera app would.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(r).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // The result intent is empty, so the dialog's image can only have come from the file at
        // the requested Uri.
        assertNotNull(photo.getDrawable());
        fill("9", "Фотов", "ВАЗ", "Омск", 0);
        // Saving stores the photo under the racer's number in the event's photos folder and flags
        // the racer.
        assertTrue(new File(r.pathToEvent, "photos/9.jpg").exists());
        assertTrue(r.regInfo.findRacer(9).have_photo);

        // the screen turns while the camera is open: the answer finds no dialog to show it in
        Ui.click(r, "Добавить");
        Ui.dialog().findViewById(R.id.racerPhoto).performClick();
        // Destroying the activity drops the open dialog, and the new activity is built from the
        // same intent.
        reg.pause().stop().destroy();
        reg = Robolectric.buildActivity(RegistrationActivity.class, r.getIntent()).setup();
        r = reg.get();
        // Delivered straight to the new activity with request code 0; the test passes as long as
        // this call throws nothing.
        r.onActivityResult(0, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void racersExportToXls() throws Exception {
        Ui.click(r, "Экспорт в XLS");
        // The workbook goes to the app's files folder, not the event folder.
        Workbook book = Workbook.getWorkbook(new File(r.getFilesDir(), "racers.xls"));
        Sheet sheet = book.getSheet(0);
        // getCell takes column then row. Row 0 holds the event name, row 2 the first class header,
        // row 3 its racer with the name in column 2, row 4 the next class, and row 5 its racer's
        // number in column 1.
        assertEquals("Кубок", sheet.getCell(0, 0).getContents());
        assertEquals("Стандарт", sheet.getCell(0, 2).getContents());
        assertEquals("Васильев", sheet.getCell(2, 3).getContents());
        assertEquals("Спорт", sheet.getCell(0, 4).getContents());
        assertEquals("3", sheet.getCell(1, 5).getContents());
        book.close();
    }
}
