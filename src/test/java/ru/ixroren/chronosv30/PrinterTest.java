/*
 * Checks receipt printing over Bluetooth under Robolectric. startWithPrinter pairs a shadow
 * printer, starts the main activity, waits for the printer lamp and enters racer numbers 77 and
 * 88. printed then drains the bytes written to the printer socket and decodes them as cp1251. One
 * test prints a drag result from the options menu and from a row menu. The other prints nothing by
 * hand and expects the finish alone to produce a receipt.
 */
package ru.ixroren.chronosv30;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Robolectric's Bluetooth shadows stand in for the paired printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    /**
     * The adapter is enabled and the printer bonded before the activity starts, so the device is
     * already paired when the activity comes up. The settings strings are passed on to Ui.start
     * unchanged.
     */
    static MainActivity startWithPrinter(String... settings) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Bluetooth Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        MainActivity a = Ui.start(settings);
        Ui.waitFor("printer lamp", () -> Ui.lit(a.imgBTPrinter, a.bmpLedOn));
        // displayingWinner is static and is read through the class, so it is reset here; a value
        // left by an earlier test in the same JVM would otherwise carry over.
        DragBreakProcessor.displayingWinner = 0;
        // 77 ends up on the left lane and 88 on the right, as the print checks below show.
        Ui.numbers(a, "77", "88");
        return a;
    }

    static String printed(MainActivity a) throws Exception {
        // The shadow socket keeps every byte written to its output stream, and this sink hands
        // those bytes back.
        InputStream sink = shadowOf(a.btService.btSocket).getOutputStreamSink();
        byte[] buf = new byte[4096];
        String printed = "";
        // Reads in 4096-byte chunks until nothing is left. Each chunk is decoded on its own, which
        // is sound because cp1251 uses one byte per character.
        while (sink.available() > 0) {
            int n = sink.read(buf);
            printed += new String(buf, 0, n, "cp1251");
        }
        return printed;
    }

    @Test
    public void printLeftSendsTheDragResultInCp1251() throws Exception {
        // The racer name checked on the receipt below comes from this registered line.
        LapModesTest.register("77,Петров Иван,ВАЗ-2101,Омск,1:1,");
        MainActivity a = startWithPrinter("RaceMode:3", "EventName:Кубок");
        // A lane-0 pass whose ET comes out at 5.500 s and RT at 0.500 s, as the receipt checks
        // expect.
        Ui.dragPass(a, 0, 100, 500, 1800, 5000, 5500);

        Ui.touch(Ui.row(a.mainLV, 0).findViewById(R.id.dragRecordTitle), 0, true);
        shadowOf(a).clickMenuItem(R.id.printLeft);
        Ui.idle();

        String printed = printed(a);
        // The assertion message is the whole receipt, so a failure shows exactly what was printed.
        assertTrue(printed, printed.contains("№      77"));
        assertTrue(printed, printed.contains("ET:   5.500 c"));
        assertTrue(printed, printed.contains("RT:   0.500 c"));
        // each text is a line of its own on the receipt
        List<String> lines = Arrays.asList(printed.split("\n"));
        // contains on the list compares whole lines, so the spaces after the label and the
        // six-space indent before ET must match exactly.
        assertTrue(printed, lines.contains("Имя  : Петров Иван"));
        assertTrue(printed, lines.contains("      ET:   5.500 c"));

        // the row menu prints the lane that was held
        Ui.touch(Ui.row(a.mainLV, 0).findViewById(R.id.rightRacerInfo), 600, true);
        // printed drains the sink, so only the bytes written since the left print are read here;
        // 88 shows that the right lane's racer was printed.
        Ui.choose(R.id.print_result);
        assertTrue(printed(a).contains("№      88"));
        // This class has no @After, so each test stops the activity itself.
        Ui.controller.pause().stop().destroy();
    }

    @Test
    public void autoPrintAfterTheFinish() throws Exception {
        MainActivity a = startWithPrinter("RaceMode:3", "AutoCheck:1");
        Ui.dragPass(a, 1, 100, 400, 1700, 4500, 5000);
        // Moves the clock 3100 ms on before reading the sink. Nothing here prints by hand, so any
        // bytes found came from the finish.
        Ui.idleFor(3100);
        String printed = printed(a);
        // 88 is the right-lane racer, matching lane 1 passed to dragPass.
        assertTrue(printed, printed.contains("№      88"));
        assertTrue(printed, printed.contains("ET:   5.000 c"));
        Ui.controller.pause().stop().destroy();
    }
}
