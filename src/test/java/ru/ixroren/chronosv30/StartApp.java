/*
 * Drives one Robolectric run of the main activity in wall-clock time. run builds the activity and
 * advances the paused main looper in step with real time. It then reads the action bar title and
 * two list adapters and draws the decor view into a bitmap. printList and rowText turn each
 * adapter row into one text line by walking the row's view tree, so rows of any layout print
 * without knowing their ids. The controller is paused, stopped and destroyed last, after every
 * read of the activity.
 */
package ru.ixroren.chronosv30;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, the host here: builds the launcher activity, keeps the main
 * looper turning for chronos.seconds seconds, prints the title, the race list and the hit log, and
 * saves the window to target/main-screen.png. Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // The run length comes from the chronos.seconds system property, in seconds, with 10 as
        // the default; with -Dchronos.seconds=3 the deadline is now plus 3000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("chronos.seconds", 10);
        while (System.currentTimeMillis() < end) {
            // Each pass advances the looper clock by 100 ms and then sleeps 100 ms of real time,
            // so delayed posts run and other threads get matching wall time between passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("Title: " + a.getActionBar().getTitle());
        printList("Race list", a.mlAdapter, a.mainLV);
        // The hit log adapter belongs to the data processor, and its list view is found by id so
        // that it can serve as the parent for the row views.
        printList("Hit log", a.dataProcessor.hitsLogAdapter, a.findViewById(R.id.hitsLogListView));

        View root = a.getWindow().getDecorView();
        // Exact 1280 by 800 measure and layout give the decor view the same size as the bitmap,
        // whatever size the emulated display reports.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
        Bitmap bmp = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        FileOutputStream out = new FileOutputStream(new File("target/main-screen.png"));
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Window saved to target/main-screen.png");
        c.pause().stop().destroy();
    }

    /**
     * Asks the adapter for a fresh row view at each position, passing null as the view to reuse,
     * and casts parent to ViewGroup, so parent must be one, such as a ListView.
     */
    private static void printList(String name, ListAdapter adapter, View parent) {
        System.out.println(name + ": " + adapter.getCount() + " rows");
        for (int i = 0; i < adapter.getCount(); i++)
            System.out.println("  " + rowText(adapter.getView(i, null, (android.view.ViewGroup) parent)));
    }

    /**
     * A TextView gives its own text, a ViewGroup joins its children's non-empty texts depth first
     * with " | ", and any other view gives "". A row holding a TextView "1" and a layout
     * containing "1:00.000" and an empty label gives "1 | 1:00.000".
     */
    private static String rowText(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                String t = rowText(((android.view.ViewGroup) v).getChildAt(i));
                // Empty texts are skipped so that no separator is written for them.
                if (!t.isEmpty())
                    sb.append(sb.length() > 0 ? " | " : "").append(t);
            }
        return sb.toString();
    }
}
