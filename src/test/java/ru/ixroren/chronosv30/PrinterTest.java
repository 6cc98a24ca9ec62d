package ru.ixroren.chronosv30;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.InputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Robolectric's Bluetooth shadows stand in for the paired printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    @Test
    public void printLeftSendsTheDragResultInCp1251() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Bluetooth Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        MainActivity a = Ui.start("RaceMode:3");
        Ui.waitFor("printer lamp", () -> Ui.lit(a.imgBTPrinter, a.bmpLedOn));
        Ui.numbers(a, "77", "88");
        Ui.dragPass(a, 0, 100, 500, 1800, 5000, 5500);

        Ui.touch(Ui.row(a.mainLV, 0).findViewById(R.id.dragRecordTitle), 0, true);
        shadowOf(a).clickMenuItem(R.id.printLeft);
        Ui.idle();

        InputStream sink = shadowOf(a.btService.btSocket).getOutputStreamSink();
        byte[] buf = new byte[4096];
        int n = sink.read(buf);
        String printed = new String(buf, 0, n, "cp1251");
        while (sink.available() > 0) {
            n = sink.read(buf);
            printed += new String(buf, 0, n, "cp1251");
        }
        assertTrue(printed, printed.contains("№      77"));
        assertTrue(printed, printed.contains("ET:   5.500 c"));
        assertTrue(printed, printed.contains("RT:   0.500 c"));
        Ui.controller.pause().stop().destroy();
    }
}
