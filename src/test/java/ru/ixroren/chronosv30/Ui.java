package ru.ixroren.chronosv30;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** What a user does on the screens, for the tests. */
class Ui {
    static ActivityController<MainActivity> controller;

    /** Starts the main screen, with settings.ini lines first when given. */
    static MainActivity start(String... settings) throws Exception {
        if (settings.length > 0) {
            FileWriter w = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.ini"));
            for (String line : settings)
                w.write(line + "\n");
            w.close();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Keeps the main looper turning until the condition holds, for work of background threads. */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!holds(cond) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(what, holds(cond));
    }

    /** A condition on a list that a background thread is refilling is not met yet. */
    static boolean holds(BooleanSupplier cond) {
        try {
            return cond.getAsBoolean();
        } catch (java.util.ConcurrentModificationException | IndexOutOfBoundsException | NullPointerException e) {
            return false;
        }
    }

    static DataExchangeBlock block(int src, int event, int param, long seconds, int ms) {
        DataExchangeBlock b = new DataExchangeBlock();
        b.SrcNodeId = (byte) src;
        b.DstNodeId = 0;
        b.EventType = (byte) event;
        b.Parameter = param;
        b.TimeStamp_s = seconds;
        b.TimeStamp_ms = ms;
        b.Sync = 0x55AA;
        b.PostSync = 0xADDE;
        return b;
    }

    /** A sensor break from a block, at seconds.ms of the block clock. */
    static void hit(MainActivity a, int node, int param, long seconds, int ms) {
        a.processDataFromBlock(block(node, 4, param, seconds, ms));
        idle();
    }

    /** Arms the restart switch and types the racer numbers of a two-lane race. */
    static void numbers(MainActivity a, String left, String right) {
        a.restartSwitch.setChecked(true);
        idle();
        answer(R.id.inputnumEd, left);
        answer(R.id.inputnumEd, right);
    }

    /** A drag pass: start signal at t s, then start line, 60 ft, speed trap and finish after it. */
    static void dragPass(MainActivity a, int lane, long t, int rt, int sixtyFt, int trap, int et) {
        int p = lane == 0 ? 0 : 2;
        hit(a, 1, 6, t, 0);
        hit(a, 1, p, t, rt);
        hit(a, 5, p, t + (rt + sixtyFt) / 1000, (rt + sixtyFt) % 1000);
        hit(a, 4, p, t + (rt + trap) / 1000, (rt + trap) % 1000);
        hit(a, 2, p, t + (rt + et) / 1000, (rt + et) % 1000);
    }

    /** Blocks queued for the gateway, [node, event, first parameter byte] each, oldest first. */
    static java.util.List<int[]> sent(MainActivity a) throws Exception {
        waitFor("exchange task", () -> a.deviceExchangeThread.txTask != null);
        TxTask tx = a.deviceExchangeThread.txTask;
        tx.txSemaphore.acquire();
        java.util.List<java.net.DatagramPacket> queued = new java.util.ArrayList<>(tx.txQueue);
        tx.txSemaphore.release();
        java.util.List<int[]> blocks = new java.util.ArrayList<>();
        for (java.net.DatagramPacket p : queued)
            if (p.getLength() > 22 && p.getData()[0] == 0x7E)
                blocks.add(new int[]{p.getData()[20] & 0xFF, p.getData()[21] & 0xFF, p.getData()[22] & 0xFF});
        return blocks;
    }

    static int count(java.util.List<int[]> blocks, int node, int event) {
        int n = 0;
        for (int[] b : blocks)
            if (b[0] == node && b[1] == event)
                n++;
        return n;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the dialog's field and presses its OK button. */
    static void answer(int fieldId, String text) {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(fieldId)).setText(text);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses a dialog button; a frame passes, as the dialog's handler waits for the next one. */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idleFor(40);
    }

    /** The view of the layout whose text is the given one, as a user finds a button. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }

    static void click(Activity a, String text) {
        View v = withText(a.getWindow().getDecorView(), text);
        assertTrue("no view \"" + text + "\"", v != null);
        v.performClick();
        idle();
    }

    static boolean lit(ImageView lamp, Bitmap on) {
        return lamp.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) lamp.getDrawable()).getBitmap() == on;
    }

    static String eventFile(MainActivity a, String name) throws Exception {
        return new String(Files.readAllBytes(new File(a.pathToEvent, name).toPath()), Charset.defaultCharset());
    }

    /** Row view of the list at a position, laid out as on screen. */
    static View row(ListView lv, int position) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1200, 2000);
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    /** Touches a view a little left of its middle and holds it for the given time, then lets go or not. */
    static void touch(View v, long holdMs, boolean release) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 4f + 1, y = at[1] + v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idleFor(holdMs);
        if (release)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Chooses an item of the popup menu that a long press opened. */
    static void choose(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }
}
