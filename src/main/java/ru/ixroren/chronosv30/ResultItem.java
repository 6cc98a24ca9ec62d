/*
 * Holds a result entry: a racer reference, a place, class links and a list of attempts.
 * calculateBest sorts the attempts by hit time and gives each EVENT_COMMON attempt the penalties
 * of the attempts since the previous EVENT_COMMON or EVENT_FAIL. It keeps the one with the lowest
 * penalised time as bestDirtyResult.
 */
package ru.ixroren.chronosv30;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class ResultItem
{
    int rPlace = 0;
    RacerItem rri = null;
    int tmpNum = 0;
    RaceItem bestClearResult = null;
    RaceItem bestDirtyResult = null;
    ClassItem classLink = null;
    int classId = -1;
    ArrayList<RaceItem> raceAttempts;
    /**
     * Shallow copy: the attempt list and the RaceItem, RacerItem and ClassItem objects are shared,
     * so sorting or changing attempts through the copy also affects the original.
     */
    @Override
    protected ResultItem clone() throws CloneNotSupportedException {
        ResultItem copy = new ResultItem();
        copy.rri = this.rri;
        copy.rPlace = this.rPlace;
        copy.tmpNum = this.tmpNum;
        copy.classId = this.classId;
        copy.bestClearResult = this.bestClearResult;
        copy.bestDirtyResult = this.bestDirtyResult;
        copy.classLink = this.classLink;
        copy.raceAttempts = this.raceAttempts;
        return copy;
    }

    public ResultItem() {
        raceAttempts = new ArrayList<RaceItem>();
        raceAttempts.clear();
    }

    public void calculateBest()
    {
        // Sorts by HitTimestamp ascending; the backward penalty walk below relies on this time
        // order.
        Collections.sort(raceAttempts, new Comparator<RaceItem>() {
           public int compare(RaceItem one, RaceItem two){
               if (one.HitTimestamp > two.HitTimestamp) return 1;
               if (one.HitTimestamp < two.HitTimestamp) return -1;
               return 0;
           }
        });
        // Starts at Long.MAX_VALUE on each call, but bestDirtyResult keeps its earlier value
        // unless an attempt below replaces it.
        long localBestTime = Long.MAX_VALUE;
        for (int i = 0; i < raceAttempts.size(); i++)
        {
            RaceItem ai = raceAttempts.get(i); // итерирующая попытка

            // Reset each time, so repeated calls do not add the same penalties twice.
            ai.AddPenalty = 0; // сброс шалевой

            // если ►
            if (ai.Event == ChronoParams.EVENT_FAIL)
            {
                // ● ставим этот старт как чистый
                if (bestClearResult.Event != ChronoParams.EVENT_COMMON)
                    bestClearResult = ai;
                // ● и грязный
                if (bestDirtyResult.Event != ChronoParams.EVENT_COMMON)
                    bestDirtyResult = ai;
            }

            // An attempt with EVENT_COMMON collects the Penalty of earlier attempts back to the
            // previous EVENT_COMMON or EVENT_FAIL attempt.
            if (ai.Event == ChronoParams.EVENT_COMMON)
            {
                // Example: attempts COMMON, X with Penalty 2, Y with Penalty 3, COMMON; the walk
                // from the last one adds 3, then 2, and stops at the first COMMON, giving
                // AddPenalty 5.
                for (int pi = i-1; pi >= 0; pi--) // идем от текущего идекса в начало
                {
                    RaceItem pa = raceAttempts.get(pi); // перебираемая попытка
                    if (pa.Event == ChronoParams.EVENT_COMMON) break; // считаем доп. штраф только от предыдущей
                    if (pa.Event == ChronoParams.EVENT_FAIL) break; // если попытка - пред. старт - прервать цикл
                    ai.AddPenalty += pa.Penalty; // иначе - накладываем шалевой
                }
            }
            if (ai.Event == ChronoParams.EVENT_COMMON)
            {
                // Only attempts with DirtyResult above 0 count. A DirtyResult of 60 with
                // AddPenalty 5 (65) replaces an earlier best of 70, while a tie keeps the earlier
                // attempt because the test is strict.
                if ((ai.DirtyResult + ai.AddPenalty) < localBestTime)
                {
                    if (ai.DirtyResult > 0)
                    {
                        localBestTime = ai.DirtyResult + ai.AddPenalty;
                        bestDirtyResult = ai;
                    }
                }
            }
        }
    }
}
