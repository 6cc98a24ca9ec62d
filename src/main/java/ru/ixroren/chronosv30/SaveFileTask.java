/*
 * Each public method builds its text at once and hands it to queueWrite, which fixes the target
 * path under mainActivity.pathToEvent and an append flag and puts the entry on a shared queue.
 * doInBackground then takes one entry at a time and writes it. Nothing reaches disk until the task
 * is executed, and entries still queued when the loop stops are not written.
 */
package ru.ixroren.chronosv30;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Writes the event files in the background. The text is made at the call on the main thread,
 * where the lists change, and the task's loop writes it to the file in call order until the task
 * is cancelled.
 */
public class SaveFileTask extends AsyncTask<Void, Void, Void> {
    private MainActivity mainActivity;
    /**
     * LinkedBlockingQueue is thread-safe and unbounded, so the main thread adds without blocking
     * or extra locking while the background loop polls.
     */
    private LinkedBlockingQueue<PendingWrite> writeQueue = new LinkedBlockingQueue<>();

    private static class PendingWrite {
        String path;
        String text;
        /**
         * true adds to the end of the file (the hit log); false replaces the whole file (the race
         * list).
         */
        boolean append;
    }

    public SaveFileTask(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    // дописать отсечку в журнал в формате, который читает HitsDataProcessor.loadHitsLog
    public void appendHitsLog(HitDescription h) {
        queueWrite("/hitslog.txt", String.format("%d,%d,%d,%d,%d\n",
                h.TimeStamp, h.GateId, h.SignalId, h.isProcessed, h.ArriveTimeStamp), true);
    }

    // перезаписать заезды двух дорожек в формате TwoLanesLapBreakProcessor.loadFromFile
    public void saveTwoLanesItems(List<TwoLanesRaceRecord> items) {
        // The text holds every race in the list, so each write replaces the file with the full
        // current list: per race one TWOLANESITEM line, two digit-count lines, then one line per
        // left hit and per right hit.
        StringBuilder sb = new StringBuilder();
        for (TwoLanesRaceRecord race : items) {
            sb.append(String.format("TWOLANESITEM:%d,%d,%d,%d,%d,%d,%d,%d,%d,%d\n",
                    race.LeftNum, race.LeftClass, race.RightNum, race.RightClass,
                    race.StartHitTimestamp, race.LeftFalseStart, race.RightFalseStart,
                    race.LeftDirtyTime, race.RightDirtyTime, race.id));
            sb.append(String.format("LEFTDIGITS:%d\n", race.LeftDigitsCount));
            sb.append(String.format("RIGHTDIGITS:%d\n", race.RightDigitsCount));
            for (TwoLanesHit hit : race.LeftHits)
                sb.append(formatHit("LEFTHIT", hit));
            for (TwoLanesHit hit : race.RightHits)
                sb.append(formatHit("RIGHTHIT", hit));
        }
        queueWrite("/lap_two_lanes.txt", sb.toString(), false);
    }

    private String formatHit(String tag, TwoLanesHit hit) {
        return String.format("%s:%d,%d,%d,%d,%d\n", tag, hit.lane, hit.Event, hit.Timestamp, hit.result, hit.penalty);
    }

    private void queueWrite(String fileName, String text, boolean append) {
        PendingWrite w = new PendingWrite();
        // pathToEvent is read here on the calling thread, so a write queued before the event
        // changes still goes to the old event's folder.
        w.path = mainActivity.pathToEvent + fileName;
        w.text = text;
        w.append = append;
        writeQueue.add(w);
    }

    @Override
    protected Void doInBackground(Void... params) {
        while (!isCancelled()) {
            PendingWrite w;
            try {
                // A 100 ms timeout instead of take() lets the loop see cancellation within about
                // 100 ms even when nothing is queued.
                w = writeQueue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // cancel(true) interrupts the thread and ends the loop here.
                break;
            }
            if (w == null)
                continue;
            try {
                // Each entry opens, writes and closes the file by itself, so entries for the same
                // file land in queue order.
                FileOutputStream out = new FileOutputStream(w.path, w.append);
                out.write(w.text.getBytes());
                out.close();
            } catch (IOException e) {
                // A failed write is printed and dropped, and the loop goes on with the next entry.
                e.printStackTrace();
            }
        }
        return null;
    }
}
