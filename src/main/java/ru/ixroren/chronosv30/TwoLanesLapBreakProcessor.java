/*
 * Keeps the two-lane races of an event, turns timing signals into per-lane hits, derives each
 * lane's times from those hits and persists the list. A signal enters through processBreakSignal
 * and is appended to currentRace as a left or right hit. The hit's event type depends on the start
 * arms set by freeStart, startByLight and setDragStartNum. resort then sorts the hits by
 * timestamp, recomputes 60 ft, reaction, best lap, clear lap and speed values, and saves through
 * saveFileTask. Editing methods address a race and a hit with one packed int id: race index in the
 * upper 16 bits, hit index in bits 1 to 15 and the lane in bit 0 (0 left, 1 right). Deletions go
 * as COUNT-headed blocks to the front of lap_two_lanes_deleted.txt, and undelete restores and
 * strips the first block, so the latest deletion comes back first.
 */
package ru.ixroren.chronosv30;

import android.widget.ListView;
import android.widget.Switch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Extends HitsDataProcessor; readyToStart and resultsCalculator, used below but not declared here,
 * are inherited from it.
 */
public class TwoLanesLapBreakProcessor extends HitsDataProcessor {
    /**
     * Race that incoming hits, start signals and start-number changes go to; processBreakSignal
     * drops signals while it is null.
     */
    TwoLanesRaceRecord currentRace = null;
    /**
     * Race the start requests compare against: freeStart and startByLight reuse it instead of
     * creating a race only when it has no common start and no hits on either lane.
     */
    TwoLanesRaceRecord activeRace = null;
    public TwoLanesRaceRecord selectedRace = null;
    /**
     * Start arms per lane, 1 armed and -1 not armed; a free-start arm types the lane's next hit as
     * EVENT_FIRST_LAP, a light-start arm as EVENT_START_LINE.
     */
    int freeStartLeft = -1;
    int freeStartRight = -1;
    int lightStartLeft = -1;
    int lightStartRight = -1;

    /**
     * Highest race id given out so far; a new race gets lastId + 1, loadFromFile restores it from
     * the file and cancelInputNum steps it back.
     */
    int lastId = 0;

    SaveFileTask saveFileTask = null;

    /**
     * Orders hits by ascending Timestamp with explicit comparisons, so the difference of two long
     * timestamps never has to fit into the int return value.
     */
    private Comparator<TwoLanesHit> hitcmp = new Comparator<TwoLanesHit>() {
        @Override
        public int compare(TwoLanesHit lh, TwoLanesHit rh) {
            if (lh.Timestamp > rh.Timestamp)
                return 1;
            else if (lh.Timestamp < rh.Timestamp)
                return -1;
            else return 0;
        }
    };

    /**
     * Timestamp of the latest break signal, set even when no race exists; loadFromFile leaves it
     * at the timestamp of the last hit it read.
     */
    public long last_ts = 0;
    /**
     * Orders races by ascending id; loadFromFile sorts with it once every race is read.
     */
    private Comparator<TwoLanesRaceRecord> sortrace = new Comparator<TwoLanesRaceRecord>() {
        @Override
        public int compare(TwoLanesRaceRecord lp, TwoLanesRaceRecord rp) {
            if (lp.id < rp.id)
                return -1;
            else if (lp.id > rp.id)
                return 1;
            else return 0;
        }
    };

    /**
     * Also orders by ascending id, by subtraction; undelete re-sorts with it after each restored
     * race so list positions stay in id order.
     */
    private Comparator<TwoLanesRaceRecord> raceComparator = new Comparator<TwoLanesRaceRecord>() {
        @Override
        public int compare(TwoLanesRaceRecord o1, TwoLanesRaceRecord o2) {
            return o1.id - o2.id;
        }
    };

    MainActivity ma;
    /**
     * All races of the event; packed ids and select_race index this list by position, not by race
     * id, so positions shift when races are removed or restored.
     */
    public ArrayList<TwoLanesRaceRecord> twoLanesRaceItems;
    ArrayList<HitDescription> hitsLog;

    /**
     * Stores the activity whose pathToEvent, eventName, regInfo and classesWhithoutReg feed file
     * names and result calculation, and the task that persists the race list; both lists start
     * empty until loadFromFile runs.
     */
    public TwoLanesLapBreakProcessor(
            MainActivity ma,
            ListView listView,
            SaveFileTask saveFileTask) {
        super(ma, listView);
        this.ma = ma;
        this.saveFileTask = saveFileTask;
        twoLanesRaceItems = new ArrayList<TwoLanesRaceRecord>();
        hitsLog = new ArrayList<HitDescription>();
    }

    @Override
    void recalculateHits() {
        // Rebuilds results from the whole list without running resort, so it uses the per-hit and
        // per-lane values as last computed.
        resultsCalculator.calculateResultsTwoLanes(twoLanesRaceItems, ma.pathToEvent, ma.eventName, ma.regInfo, ma.classesWhithoutReg);
    }

    @Override
    public void changeNumber(int id, int _number, int _class) {
        // Only the race index in the upper 16 bits and the lane bit are read; the hit index bits
        // are ignored. Example: id 0x00030001 selects race index 3, right lane.
        int id_hit = id >> 16;
        int is_right;
        is_right = id & 0x00000001;

        if(id_hit >= 0 && id_hit <= twoLanesRaceItems.size()) {
            TwoLanesRaceRecord race = twoLanesRaceItems.get(id_hit);
            if (is_right == 0) {
                race.LeftNum = _number;
                race.LeftClass = _class;
            } else {
                race.RightNum = _number;
                race.RightClass = _class;
            }
            // resort with save 1 recomputes the race and writes the list, so the new number and
            // class are persisted.
            resort(race, 1);
        }
    }

    /**
     * Writes what is about to be removed to the deleted-records file, then removes it. type 1
     * removes the race at index id >> 16 with all its hits; another type with id != -1 removes one
     * hit chosen by the packed id; id -1 with type -1 removes every race. Each removal is one
     * COUNT:n line followed by n RACE or HIT lines, and the old file contents are written after
     * it, so the newest block comes first, which is the block undelete reads.
     */
    @Override
    public void deleteRecord(int id, int type){
        int id_hit, id_content, hit_type;
        // Holds the old contents of the deleted-records file; it stays empty when the file does
        // not exist yet, so the rewritten file then holds only the new block.
        byte[] indelbuff = new byte[0];

        //открываем список удаленных записей для дозаписи в него
        File indel = new File(ma.pathToEvent + "/lap_two_lanes_deleted.txt");
        try {
            FileInputStream indelin = new FileInputStream(indel);

            // The file is read whole into memory because it is reopened in truncating mode below
            // and its old bytes must be written back after the new block.
            int size = (int)indel.length();
            indelbuff = new byte[size];
            indelin.read(indelbuff);

            indelin.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream indelout = null;
        try {
            //открываем для перезаписи
            indelout = new FileOutputStream(ma.pathToEvent + "/lap_two_lanes_deleted.txt", false);
        } catch (IOException e) {

        }
        try {
            if(id != -1) {
                if(type == 1){
                    TwoLanesRaceRecord race;
                    id_hit = id >> 16;
                    race = twoLanesRaceItems.get(id_hit);

                    //записываем в файл
                    //количество строк в записи
                    String banner = String.format("COUNT:%d\n",
                            1 + race.LeftHits.size() + race.RightHits.size()
                    );
                    indelout.write(banner.getBytes());

                    //запись заезда
                    String race_head = String.format("RACE:%d,%d,%d,%d,%d,%d,%d,%d\n",
                            race.id,
                            race.LeftNum,
                            race.LeftClass,
                            race.RightNum,
                            race.RightClass,
                            race.StartHitTimestamp,
                            race.LeftDirtyTime,
                            race.RightDirtyTime
                    );
                    indelout.write(race_head.getBytes());

                    //запись отметок
                    for (int i = 0; i < race.LeftHits.size(); i++) {
                        TwoLanesHit hit = race.LeftHits.get(i);
                        // Each HIT line carries lane, event, timestamp, result, penalty and the
                        // race id, so undelete can find the owning race by id and choose the lane
                        // list from the lane value.
                        String hittext = String.format("HIT:%d,%d,%d,%d,%d,%d\n",
                                hit.lane,
                                hit.Event,
                                hit.Timestamp,
                                hit.result,
                                hit.penalty,
                                race.id
                        );
                        indelout.write(hittext.getBytes());
                    }

                    for (int i = 0; i < race.RightHits.size(); i++) {
                        TwoLanesHit hit = race.RightHits.get(i);
                        String hittext = String.format("HIT:%d,%d,%d,%d,%d,%d\n",
                                hit.lane,
                                hit.Event,
                                hit.Timestamp,
                                hit.result,
                                hit.penalty,
                                race.id
                        );
                        indelout.write(hittext.getBytes());
                    }

                    //удаляем заезд
                    twoLanesRaceItems.remove(id_hit);
                    // The whole-race branches recalculate results and save here; the single-hit
                    // branch only calls resort, which recomputes the race and saves without
                    // running resultsCalculator.
                    resultsCalculator.calculateResultsTwoLanes(
                            twoLanesRaceItems,
                            ma.pathToEvent,
                            ma.eventName,
                            ma.regInfo,
                            ma.classesWhithoutReg
                    );
                    save_to_file();

                }else {
                    // Example: id 0x00020005 gives hit index (0x10002 & 0x7fff) = 2, race index 2
                    // and lane bit 1, so the third right-lane hit of the third race.
                    id_hit = (id >> 1) & 0x00007fff;
                    id_content = id >> 16;
                    hit_type = id & 0x00000001;
                    TwoLanesRaceRecord race = twoLanesRaceItems.get(id_content);
                    if (hit_type == 0) {
                        // A hit index past the end of the lane list writes no block and removes
                        // nothing.
                        if (id_hit < race.LeftHits.size()) {
                            TwoLanesHit hit = race.LeftHits.get(id_hit);
                            // A single-hit block is COUNT:1 with one HIT line and no RACE line, so
                            // undelete attaches the hit to a race that must still exist.
                            String banner = "COUNT:1\n";
                            indelout.write(banner.getBytes());
                            String hittext = String.format("HIT:%d,%d,%d,%d,%d,%d\n",
                                    hit.lane,
                                    hit.Event,
                                    hit.Timestamp,
                                    hit.result,
                                    hit.penalty,
                                    race.id
                            );
                            indelout.write(hittext.getBytes());

                            race.LeftHits.remove(id_hit);
                            // resort re-sorts and recomputes the lane without the removed hit and
                            // saves the list.
                            resort(race, 1);
                        }
                    } else {
                        if (id_hit < race.RightHits.size()) {
                            TwoLanesHit hit = race.RightHits.get(id_hit);
                            String banner = "COUNT:1\n";
                            indelout.write(banner.getBytes());
                            String hittext = String.format("HIT:%d,%d,%d,%d,%d,%d\n",
                                    hit.lane,
                                    hit.Event,
                                    hit.Timestamp,
                                    hit.result,
                                    hit.penalty,
                                    race.id
                            );
                            indelout.write(hittext.getBytes());

                            race.RightHits.remove(id_hit);
                            resort(race, 1);
                        }
                    }
                }
            }else{
                //удалить все - занулить списко заездов
                if(type == -1) {
                    String banner;
                    // cnt adds one RACE line plus all hit lines of every race, so a single COUNT
                    // header covers the whole list and undelete restores all races in one call.
                    int cnt = 0;
                    for (int i = 0; i < twoLanesRaceItems.size(); i++) {
                        TwoLanesRaceRecord race = twoLanesRaceItems.get(i);
                        cnt += 1 + race.LeftHits.size() + race.RightHits.size();
                    }
                    //количество строк в записи
                    banner = String.format("COUNT:%d\n",
                            cnt
                    );
                    indelout.write(banner.getBytes());
                    for (int i = 0; i < twoLanesRaceItems.size(); i++) {
                        TwoLanesRaceRecord race = twoLanesRaceItems.get(i);

                        //запись заезда
                        String race_head = String.format("RACE:%d,%d,%d,%d,%d,%d,%d,%d\n",
                                race.id,
                                race.LeftNum,
                                race.LeftClass,
                                race.RightNum,
                                race.RightClass,
                                race.StartHitTimestamp,
                                race.LeftDirtyTime,
                                race.RightDirtyTime
                        );
                        indelout.write(race_head.getBytes());

                        //запись отметок
                        for (int j = 0; j < race.LeftHits.size(); j++) {
                            TwoLanesHit hit = race.LeftHits.get(j);
                            String hittext = String.format("HIT:%d,%d,%d,%d,%d,%d\n",
                                    hit.lane,
                                    hit.Event,
                                    hit.Timestamp,
                                    hit.result,
                                    hit.penalty,
                                    race.id
                            );
                            indelout.write(hittext.getBytes());
                        }

                        for (int j = 0; j < race.RightHits.size(); j++) {
                            TwoLanesHit hit = race.RightHits.get(j);
                            String hittext = String.format("HIT:%d,%d,%d,%d,%d,%d\n",
                                    hit.lane,
                                    hit.Event,
                                    hit.Timestamp,
                                    hit.result,
                                    hit.penalty,
                                    race.id
                            );
                            indelout.write(hittext.getBytes());
                        }
                    }

                    //удаляем все отметки
                    twoLanesRaceItems.clear();
                    resultsCalculator.calculateResultsTwoLanes(
                            twoLanesRaceItems,
                            ma.pathToEvent,
                            ma.eventName,
                            ma.regInfo,
                            ma.classesWhithoutReg
                    );

                    save_to_file();

                }
            }

            //дописываем в конец остальные удаленные записи
            if(indelout != null) {
                indelout.write(indelbuff);
                indelout.close();
            }
        } catch (IOException e) {

        }
    }

    /**
     * Derives the lane's speed from the time between the first speed-trap hit and the first finish
     * hit and stores speed * 10 in the trap hit's result. Example: speedTrapDistance 60 and a gap
     * of 2000 give 60 * 3600 / 2000 = 108, stored as 1080. The hits must already be sorted by
     * timestamp, which resort does first.
     */
    private float calculateSpeed(ArrayList<TwoLanesHit> hits) {
        long ts_start = 0, ts_end = 0;
        TwoLanesHit _hit_ts = null;

        // Only the first EVENT_SPEED_TRAP hit and the first EVENT_COMMON hit count. If the finish
        // is not later than the trap hit, the speed is 0 and the trap hit's result stays 0.
        for (int i = 0; i < hits.size(); i++) {
            TwoLanesHit hit = hits.get(i);
            if (hit.Event == ChronoParams.EVENT_SPEED_TRAP) { //расчитывать скорость по измерителю
                if (ts_start == 0) {
                    ts_start = hit.Timestamp;
                    hit.result = 0; //чтоб не сработал Таймаут в результатах
                    _hit_ts = hit;
                }
            }
            if (hit.Event == ChronoParams.EVENT_COMMON) { //финишная отметка
                if (ts_end == 0) ts_end = hit.Timestamp;
            }
        }

        // A timestamp of 0 stands for "not found" here, so a hit recorded at timestamp 0 would not
        // count as a trap or finish hit.
        if (ts_start != 0 && ts_end != 0) {
            if (ts_end > ts_start) {
                float lap_time;
                float speed;

                lap_time = ts_end - ts_start;
                // The division is done in float, so the fractional part survives until the (long)
                // cast below keeps one decimal of it.
                speed = (ma.speedTrapDistance * 3600) / lap_time;

                _hit_ts.result = (long)(speed * 10);

                return speed;
            }
        }
        return 0;
    }

    /**
     * Returns the 60 ft time of one lane and stores it in result and prResult of the first
     * EVENT_60FT hit. Example: a start-line hit at 1000 and a 60 ft hit at 1350 give 350; with no
     * start-line hit and a common start at 900 the same hit gives 450.
     */
    private int calculate60ft(ArrayList<TwoLanesHit> hits, TwoLanesRaceRecord race) {
        int result = 0;
        long m1;
        long m2;
        m1 = 0;
        m2 = 0;
        TwoLanesHit _hit_60ft_ts = null;

        // Only the first EVENT_60FT hit is used. m1 is the latest EVENT_START_LINE hit before it.
        // Without one, the time is taken from the common start, and without that the result stays
        // 0.
        for (int i = 0; i < hits.size(); i++) {
            TwoLanesHit hit = hits.get(i);
            if (hit.Event == ChronoParams.EVENT_START_LINE) { //старт для нулей
                m1 = hit.Timestamp;
            }
            if (hit.Event == ChronoParams.EVENT_60FT) { //показывать время 60 футов
                m2 = hit.Timestamp;
                _hit_60ft_ts = hit;
                hit.result = 0; //чтоб не сработал Таймаут в результатах
                break;
            }
        }
        if (_hit_60ft_ts != null) {
            if(m1 != 0) {
                _hit_60ft_ts.result = m2 - m1;
            }else{
                if(race.StartHitTimestamp != 0)
                    _hit_60ft_ts.result = m2 - race.StartHitTimestamp;
            }
            // The race field gets the result cast to int; the hit keeps the full long value.
            result = (int) _hit_60ft_ts.result;
            _hit_60ft_ts.prResult = _hit_60ft_ts.result;
        }
        return result;
    }

    /**
     * Walks the lane's hits from last to first, setting result and prResult of every finish hit
     * and the reaction time of every start-line hit. It returns the smallest finish result, the
     * dirty time, or 0 when no lap could be timed. It also sets the lane's false-start flag, which
     * resort clears before calling it.
     */
    private long calculateBest(final ArrayList<TwoLanesHit> hits, TwoLanesRaceRecord race) {
        // Integer.MAX_VALUE marks "no lap yet" and is turned into 0 before returning.
        long best_lap = Integer.MAX_VALUE;

        for (int i = hits.size() - 1; i >= 0; i--) {
            TwoLanesHit hit = hits.get(i);
            if (hit.Event == ChronoParams.EVENT_COMMON) { //финишная отметка
                long m1;
                long m2;
                m1 = 0;
                m2 = hit.Timestamp;
                // prResult and startpenalty are reset for each finish hit, so repeated resorts do
                // not keep adding the same start penalties.
                hit.prResult = 0;
                hit.startpenalty = 0;//для проверки суммируется ли стартовый пенальти
                int find_idx = 0;

                // The scan walks back from each finish hit (EVENT_COMMON) to the nearest earlier
                // EVENT_COMMON or EVENT_FIRST_LAP, whichever comes first. EVENT_START_LINE hits
                // passed on the way add their penalties to startpenalty. For example, a finish at
                // 15000, a previous finish at 10000 and a penalty of 200 give a result of 5200.
                for (find_idx = i - 1; find_idx >= 0; find_idx--) {
                    TwoLanesHit findhit = hits.get(find_idx);
                    if (findhit.Event == ChronoParams.EVENT_COMMON) { //финишная отметка
                        m1 = findhit.Timestamp;
                        // When the lap runs from finish to finish, startpenalty is not added. It is
                        // added only when the lap starts from an EVENT_FIRST_LAP hit or from the
                        // common start.
                        hit.result = m2 - m1 + hit.penalty; //чистое время, без штрафов на трассе
                        if(hit.prResult == 0)hit.prResult = hit.result;
                        if (hit.result < best_lap && hit.Event != ChronoParams.EVENT_PLAP) //обрабатываем только не сошедших
                            best_lap = hit.result;
                        break;
                    } else if (findhit.Event == ChronoParams.EVENT_START_LINE && hit.Event == ChronoParams.EVENT_COMMON) {
                        hit.startpenalty += findhit.penalty;
                    }

                    if (findhit.Event == ChronoParams.EVENT_FIRST_LAP) {
                        if(hit.Event == ChronoParams.EVENT_COMMON)
                            hit.startpenalty += findhit.penalty; //добавляем к стартовому пенальти
                        m1 = findhit.Timestamp;
                        // Example: a first-lap hit at 3000 with penalty 100 and a finish at 9000
                        // with penalty 0 give 9000 - 3000 + 0 + 100 = 6100.
                        hit.result = m2 - m1 + hit.penalty + hit.startpenalty; //чистое время, без штрафов на трассе
                        if(hit.prResult == 0)hit.prResult = hit.result;
                        if (hit.result < best_lap && hit.Event != ChronoParams.EVENT_PLAP) //обрабатываем только не сошедших
                            best_lap = hit.result;
                        break;
                    } else if (hit.Event == ChronoParams.EVENT_FAIL) // если нашли начало круга, но не нашли конец, выходим
                        break;
                }
                // find_idx reaches -1 only when no earlier EVENT_COMMON or EVENT_FIRST_LAP exists.
                // In that case the lap is timed from the common start, if one was recorded.
                if (find_idx == -1) { //не нашли старт старт круга
                    //но есть общий старт, считаем с него


                    if (race.StartHitTimestamp != 0) { //общий старт тоже нашли
                        m1 = race.StartHitTimestamp;
                        m2 = hit.Timestamp;
                        // Example: common start 1000, finish 6000 and no penalties give a first
                        // lap of 5000.
                        long curLapTime = m2 - m1 + hit.penalty + hit.startpenalty; //добавляем к стартовому пенальти, если есть
                        if (curLapTime < best_lap && hit.Event != ChronoParams.EVENT_PLAP) //обрабатываем только не сошедших
                            best_lap = curLapTime;
                        hit.result = curLapTime;
                        if(hit.prResult == 0)hit.prResult = hit.result;
                    }
                }
            } else if (hit.Event == ChronoParams.EVENT_START_LINE) { //считаем время реакции
                long m1;
                long m2;
                m2 = 0;
                if (race.StartHitTimestamp != 0) { //общий старт тоже нашли
                    m1 = race.StartHitTimestamp;
                    m2 = hit.Timestamp;
                    hit.result = m2 - m1 + hit.penalty;
                    if (hit.result < 0) { //если отрицательное время реакции, считаем что была фальшстарт
                        // The lane is identified by comparing list references, so hits must be the
                        // race's own LeftHits or RightHits list.
                        if (hits == race.LeftHits) {
                            race.LeftFalseStart = 1;
                        } else {
                            race.RightFalseStart = 1;
                        }
                    }
                    hit.prResult = hit.result;
                } else {
                    hit.result = 0;
                    hit.prResult = 0;
                }
            }
        }

        if (best_lap == Integer.MAX_VALUE)
            best_lap = 0;

        return best_lap;
    }

    /**
     * Repeats the backward scan of calculateBest and also fills clearResult, but a lap also ends
     * at an EVENT_START_LINE hit and is then timed from that hit. The returned minimum becomes
     * LeftClearTime or RightClearTime. Start-line hits get their reaction time recomputed and
     * copied into LeftRT or RightRT.
     */
    private long calculateBestClear(final ArrayList<TwoLanesHit> hits, TwoLanesRaceRecord race) {
        long best_lap = Integer.MAX_VALUE;

        for (int i = hits.size() - 1; i >= 0; i--) {
            TwoLanesHit hit = hits.get(i);
            if (hit.Event == ChronoParams.EVENT_COMMON) { //финишная отметка
                long m1;
                long m2;
                m1 = 0;
                m2 = hit.Timestamp;
                hit.prResult = 0;
                hit.startpenalty = 0; //для проверки суммируется ли стартовый пенальти
                int find_idx = 0;

                for (find_idx = i - 1; find_idx >= 0; find_idx--) {
                    TwoLanesHit findhit = hits.get(find_idx);
                    if (findhit.Event == ChronoParams.EVENT_COMMON) { //финишная отметка
                        m1 = findhit.Timestamp;
                        hit.result = m2 - m1 + hit.penalty; //чистое время, без штрафов на трассе
                        hit.clearResult = m2 - m1 + hit.penalty;
                        if(hit.prResult == 0)hit.prResult = hit.result;
                        if (hit.clearResult < best_lap && hit.Event != ChronoParams.EVENT_PLAP) //обрабатываем только не сошедших
                        {
                            best_lap = hit.clearResult;
                        }
                        break;
                    } else if (findhit.Event == ChronoParams.EVENT_START_LINE && hit.Event == ChronoParams.EVENT_COMMON) {
                        hit.startpenalty += findhit.penalty;
                        // Example: a start-line hit at 2000 and a finish at 7000 with no penalty
                        // give clearResult 5000; result keeps the value calculateBest set, and
                        // prResult changes only when this lap is the new best.
                        m1 = findhit.Timestamp;
                        hit.clearResult = m2 - m1 + hit.penalty;
                        if (hit.clearResult < best_lap && hit.Event != ChronoParams.EVENT_PLAP) //обрабатываем только не сошедших
                        {
                            best_lap = hit.clearResult;
                            hit.prResult = hit.clearResult;
                        }
                        break;
                    }

                    if (findhit.Event == ChronoParams.EVENT_FIRST_LAP) {
                        if(hit.Event == ChronoParams.EVENT_COMMON)
                            hit.startpenalty += findhit.penalty; //добавляем к стартовому пенальти
                        m1 = findhit.Timestamp;
                        hit.result = m2 - m1 + hit.penalty + hit.startpenalty; //чистое время, без штрафов на трассе
                        hit.clearResult = hit.result;
                        if(hit.prResult == 0)  hit.prResult = hit.result;
                        if (hit.clearResult < best_lap && hit.Event != ChronoParams.EVENT_PLAP) //обрабатываем только не сошедших
                            best_lap = hit.clearResult;
                        break;
                    } else if (hit.Event == ChronoParams.EVENT_FAIL) // если нашли начало круга, но не нашли конец, выходим
                        break;
                }
                if (find_idx == -1) { //не нашли старт старт круга
                    //но есть общий старт, считаем с него

                    if (race.StartHitTimestamp != 0) { //общий старт тоже нашли
                        m1 = race.StartHitTimestamp;
                        m2 = hit.Timestamp;
                        long curLapTime = m2 - m1 + hit.penalty + hit.startpenalty; //добавляем к стартовому пенальти, если есть
                        if (curLapTime < best_lap && hit.Event != ChronoParams.EVENT_PLAP) //обрабатываем только не сошедших
                            best_lap = curLapTime;
                        hit.result = curLapTime;
                        if(hit.prResult == 0)hit.prResult = hit.result;
                    }
                }
            } else if (hit.Event == ChronoParams.EVENT_START_LINE) //считаем время реакции
            {
                long m1;
                long m2;
                m2 = 0;
                if (race.StartHitTimestamp != 0) { //общий старт тоже нашли
                    m1 = race.StartHitTimestamp;
                    m2 = hit.Timestamp;
                    hit.result = m2 - m1 + hit.penalty;
                    if (hit.result < 0) //если отрицательное время реакции, считаем что была фальшстарт
                    {
                        if (hits == race.LeftHits) {
                            race.LeftFalseStart = 1;
                        } else {
                            race.RightFalseStart = 1;
                        }
                    }
                } else {
                    hit.result = 0;
                    hit.clearResult = 0;
                }
                // prResult mirrors the reaction time whether or not a common start exists.
                hit.prResult = hit.result;
                hit.clearResult = hit.clearResult;
                // Because the loop runs from the last hit backwards, the earliest start-line hit
                // is written last, so its reaction time, truncated to int, is the one kept in
                // LeftRT or RightRT.
                if (hits == race.LeftHits) {
                    race.LeftRT = (int) hit.result;
                }
                if (hits == race.RightHits) {
                    race.RightRT = (int) hit.result;
                }
            }
        }

        if (best_lap == Integer.MAX_VALUE)
            best_lap = 0;

        return best_lap;
    }

    /**
     * Recomputes every derived value of a race from its hit lists and saves when save is non-zero.
     * The lists are sorted first, since every calculation walks them in time order. False-start
     * flags are cleared before calculateBest and calculateBestClear may set them again, so a
     * corrected hit also clears an earlier false start. loadFromFile passes 0 so the file it is
     * reading is not rewritten.
     */
    public void resort(TwoLanesRaceRecord race, int save) { //сортировка отметок
        Collections.sort(race.LeftHits, hitcmp);
        Collections.sort(race.RightHits, hitcmp);

        race.LeftFalseStart = 0;
        race.RightFalseStart = 0;

        race.LeftSpeed = 0;
        race.RightSpeed = 0;

        // The 60 ft values run before the lap calculations; those only write EVENT_COMMON and
        // EVENT_START_LINE hits, so the 60 ft results stay as computed.
        race.Left60ft = calculate60ft(race.LeftHits, race);
        race.Right60ft = calculate60ft(race.RightHits, race);

        race.LeftDirtyTime = (int) calculateBest(race.LeftHits, race);
        race.RightDirtyTime = (int) calculateBest(race.RightHits, race);

        race.LeftClearTime = (int) calculateBestClear(race.LeftHits, race);
        race.RightClearTime =  (int) calculateBestClear(race.RightHits, race);

        // Speed runs last, since it overwrites the result of the EVENT_SPEED_TRAP hit with the
        // speed value.
        race.LeftSpeed = calculateSpeed(race.LeftHits);
        race.RightSpeed = calculateSpeed(race.RightHits);

        // calcWinner runs only after every lane value is current.
        race.calcWinner();

        if(save != 0) save_to_file();
    }

    /**
     * Turns one timing signal into a common start or a lane hit on currentRace and returns 1 when
     * the signal was used, 0 otherwise; sw_left, sw_right and alarm_timeout are not read. Channel
     * 1 or 3 with channel number 6 is the common start, and channels 1 and 2 carry lane hits.
     */
    @Override
    public int processBreakSignal(int Channel, int ChannelNum, long ts_microseconds, Switch sw_left, Switch sw_right, int alarm_timeout) {
        last_ts = ts_microseconds;
        // A signal with no current race is dropped, but last_ts already holds its timestamp.
        if(currentRace == null) return 0;

        //старт
        if((Channel == 1 || Channel == 3) && (ChannelNum == 6)) {
            // A repeated start signal overwrites the earlier StartHitTimestamp, and resort
            // recomputes reaction times and common-start laps from the new value.
            currentRace.StartHitTimestamp = ts_microseconds;
            resort(currentRace, 1);
            return 1;
        }else

        //если не старт, то достаем левую и правую
        if(Channel == 1 || Channel == 2) {
            TwoLanesHit bh;
            // Channel number 0 is the left lane and 2 is the right lane; any other number is
            // ignored and 0 is returned. The light-start arm has priority over the free-start arm.
            // Each arm is used by a single hit and then reset to -1, so later hits on that lane
            // are recorded as EVENT_COMMON.
            if (ChannelNum == 0) { //левая
                bh = new TwoLanesHit();
                bh.lane = 0;
                //определяем тип отметки, по умолчанию круг
                if(lightStartLeft == 1){
                    bh.Event = ChronoParams.EVENT_START_LINE;
                    lightStartLeft = -1;
                }else if(freeStartLeft == 1){
                    bh.Event = ChronoParams.EVENT_FIRST_LAP;
                    freeStartLeft = -1;
                }else{
                    bh.Event = ChronoParams.EVENT_COMMON;
                }

                bh.Timestamp = ts_microseconds;
                currentRace.LeftHits.add(bh);
                resort(currentRace, 1);
                return 1;
            } else { //правая
                if (ChannelNum == 2) {
                    bh = new TwoLanesHit();
                    bh.lane = 1;
                    //определяем тип отметки, по умолчанию круг
                    if(lightStartRight == 1){
                        bh.Event = ChronoParams.EVENT_START_LINE;
                        lightStartRight = -1;
                    }else if(freeStartRight == 1){
                        bh.Event = ChronoParams.EVENT_FIRST_LAP;
                        freeStartRight = -1;
                    }else{
                        bh.Event = ChronoParams.EVENT_COMMON;
                    }
                    freeStartRight = -1;
                    bh.Timestamp = ts_microseconds;
                    currentRace.RightHits.add(bh);
                    resort(currentRace, 1);
                    return 1;
                }
            }
        }

        // Reached for channel 3 with a number other than 6, for other channels, and for lane
        // numbers other than 0 and 2.
        return 0;
    }

    /**
     * Makes the race now receiving hits the one that later start requests check for reuse.
     */
    @Override
    public void flagStart() {
        activeRace = currentRace;
    }

    /**
     * Prepares a race for a free start. When readyToStart is 0 and activeRace is missing or
     * already used, a new race with the next id, numbers -1 and -2 and class -1 becomes
     * currentRace and readyToStart is set to 1; an unused activeRace is left in place. When
     * readyToStart is non-zero only the start arms change.
     */
    @Override
    public void freeStart() {
        if(readyToStart == 0) {
            if (activeRace != null && activeRace.StartHitTimestamp == 0 && activeRace.LeftHits.size() == 0 && activeRace.RightHits.size() == 0) {

            } else {
                TwoLanesRaceRecord race = new TwoLanesRaceRecord();
                // The id comes from lastId rather than the list size, so ids stay unique after
                // races are deleted.
                race.id = lastId + 1;
                lastId++;
                twoLanesRaceItems.add(race);

                race.Title = "Заезд №" + Integer.toString(race.id);
                race.LeftNum = -1;
                race.LeftClass = -1;
                race.RightNum = -2;
                race.RightClass = -1;

                currentRace = race;
                readyToStart = 1;
            }
        }

        // Both lanes are armed for a free start and light start is disarmed, so the next hit on
        // each lane becomes EVENT_FIRST_LAP.
        freeStartLeft = 1;
        freeStartRight = 1;

        lightStartLeft = -1;
        lightStartRight = -1;
    }

    /**
     * Selects a race like freeStart does, except that the reuse branch sets readyToStart to 1 and
     * the new-race branch leaves it unchanged. Afterwards both lanes are armed for a light start,
     * so the next hit on each becomes EVENT_START_LINE, and activeRace is pointed at currentRace.
     */
    @Override
    public void startByLight() {
        if(readyToStart == 0) {
            if (activeRace != null && activeRace.StartHitTimestamp == 0 && activeRace.LeftHits.size() == 0 && activeRace.RightHits.size() == 0) {
                readyToStart = 1;
            } else {
                TwoLanesRaceRecord race = new TwoLanesRaceRecord();
                race.id = lastId + 1;
                lastId++;
                twoLanesRaceItems.add(race);

                race.Title = "Заезд №" + Integer.toString(race.id);
                race.LeftNum = -1;
                race.LeftClass = -1;
                race.RightNum = -2;
                race.RightClass = -1;

                currentRace = race;
            }
        }

        freeStartLeft = -1;
        lightStartLeft = 1;
        freeStartRight = -1;
        lightStartRight = 1;

        activeRace = currentRace;
    }

    /**
     * Makes currentRace the race that start requests compare against.
     */
    @Override
    public void setActiveRaceToCurrent() {
        activeRace = currentRace;
    }

    /**
     * Does nothing for two-lane races; the mode is ignored.
     */
    @Override
    public void switchPLAP(int mode) {

    }

    /**
     * Hands the whole race list to saveFileTask, so each save writes every race, not just the
     * change.
     */
    private void save_to_file() {
        saveFileTask.saveTwoLanesItems(twoLanesRaceItems);
    }

    /**
     * Rebuilds the race list from lap_two_lanes.txt. A TWOLANESITEM line starts a race, and the
     * lines after it up to the next TWOLANESITEM or end of file add LEFTHIT, RIGHTHIT, LEFTDIGITS
     * and RIGHTDIGITS data; other lines there are skipped. A missing file leaves an empty list,
     * which is still sorted and passed to the results calculator.
     */
    @Override
    public void loadFromFile() {
        String s;
        lastId = 0;
        twoLanesRaceItems.clear();
        FileInputStream in = null;
        try {
            in = new FileInputStream(ma.pathToEvent + "/lap_two_lanes.txt");
        } catch (FileNotFoundException e) {

        }
        if(in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            s = null;
            String[] parts;
            String[] parts2;

            try {
                // s carries a line across iterations: when the inner loop stops on the next
                // TWOLANESITEM it keeps that line in s, and the outer loop parses it without
                // reading again.
                do {
                    if (s == null)
                        s = reader.readLine();

                    if (s != null) {
                        parts = s.split(":");
                        if (parts[0].equals("TWOLANESITEM")) {
                            // Field order is left number, left class, right number, right class,
                            // common start, left and right false start, left and right dirty
                            // times, then the id.
                            parts2 = parts[1].split(",");
                            TwoLanesRaceRecord race = new TwoLanesRaceRecord();
                            twoLanesRaceItems.add(race);
                            // currentRace ends as the last race in the file, before the list is
                            // sorted by id.
                            currentRace = race;
                            race.LeftNum = Integer.parseInt(parts2[0]);
                            race.LeftClass = Integer.parseInt(parts2[1]);
                            race.RightNum = Integer.parseInt(parts2[2]);
                            race.RightClass = Integer.parseInt(parts2[3]);
                            race.StartHitTimestamp = Long.parseLong(parts2[4]);
                            race.LeftFalseStart = Integer.parseInt(parts2[5]);
                            race.RightFalseStart = Integer.parseInt(parts2[6]);

                            race.LeftDirtyTime = Integer.parseInt(parts2[7]);
                            race.RightDirtyTime = Integer.parseInt(parts2[8]);
                            race.id = Integer.parseInt(parts2[9]);

                            race.Title = "Заезд №" + Integer.toString(race.id);

                            // lastId ends as the highest loaded id, the last one used.
                            if (lastId < race.id) lastId = race.id;

                            do {
                                s = reader.readLine();
                                if (s != null) {
                                    parts = s.split(":");
                                    if (parts[0].equals("LEFTHIT")) {
                                        TwoLanesHit hit = new TwoLanesHit();
                                        // Hit fields are lane, event, timestamp, result and
                                        // penalty; the target list comes from the LEFTHIT or
                                        // RIGHTHIT tag, and the stored lane value is only copied.
                                        parts2 = parts[1].split(",");
                                        hit.lane = Integer.parseInt(parts2[0]);
                                        hit.Event = Integer.parseInt(parts2[1]);
                                        hit.Timestamp = Long.parseLong(parts2[2]);
                                        last_ts = hit.Timestamp;
                                        hit.result = Long.parseLong(parts2[3]);
                                        hit.penalty = Integer.parseInt(parts2[4]);
                                        race.LeftHits.add(hit);
                                    } else if (parts[0].equals("RIGHTHIT")) {
                                        TwoLanesHit hit = new TwoLanesHit();
                                        parts2 = parts[1].split(",");
                                        hit.lane = Integer.parseInt(parts2[0]);
                                        hit.Event = Integer.parseInt(parts2[1]);
                                        hit.Timestamp = Long.parseLong(parts2[2]);
                                        last_ts = hit.Timestamp;
                                        hit.result = Long.parseLong(parts2[3]);
                                        hit.penalty = Integer.parseInt(parts2[4]);
                                        race.RightHits.add(hit);
                                    } else if (parts[0].equals("LEFTDIGITS")) {
                                        race.LeftDigitsCount = Integer.parseInt(parts[1]);
                                    } else if (parts[0].equals("RIGHTDIGITS")) {
                                        race.RightDigitsCount = Integer.parseInt(parts[1]);
                                    } else if (parts[0].equals("TWOLANESITEM")) {
                                        // resort with save 0 recomputes the finished race without
                                        // writing the file still being read.
                                        resort(race, 0);
                                        break;
                                    }
                                } else {
                                    //конец файла
                                    resort(race, 0);
                                }
                            } while (s != null);
                        } else {
                            // A line that is not TWOLANESITEM where a race should start sets s to
                            // null, which also ends the outer loop.
                            s = null;
                        }
                    }
                } while (s != null);
            } catch (IOException e) {

            }

            try {
                reader.close();
            } catch (IOException e) {

            }
            try {
                in.close();
            } catch (IOException e) {

            }
        }

        // Sorting by id puts list positions in id order whatever order the races were written in.
        Collections.sort(twoLanesRaceItems, sortrace);
        resultsCalculator.calculateResultsTwoLanes(twoLanesRaceItems, ma.pathToEvent, ma.eventName, ma.regInfo, ma.classesWhithoutReg);
    }

    /**
     * Accepted but ignored for two-lane races; it always returns 1.
     */
    @Override
    public int setStartNum(int number, int _class) {
        return 1;
    }

    /**
     * Sets the number and class of one lane of currentRace, the left lane when isRight is 0.
     * lane_start 1 arms that lane's free start so its next hit becomes EVENT_FIRST_LAP; any other
     * value disarms it. digits -1 keeps the current digit count. Without a current race nothing
     * changes, and 1 is returned in every case.
     */
    @Override
    public int setDragStartNum(int number, int _class, int isRight, int lane_start, int digits) {
        if(currentRace == null) return 1;

        if(isRight == 0) {
            if (lane_start == 1)
                freeStartLeft = 1;
            else
                freeStartLeft = -1;
            currentRace.LeftNum = number;
            currentRace.LeftClass = _class;

            if(digits != -1)
                currentRace.LeftDigitsCount = digits;
        }else{
            if (lane_start == 1)
                freeStartRight = 1;
            else
                freeStartRight =-1;
            currentRace.RightNum = number;
            currentRace.RightClass = _class;

            if(digits != -1)
                currentRace.RightDigitsCount = digits;
        }
        resort(currentRace, 1);
        return 1;
    }

    /**
     * Retypes one hit chosen by the packed id and recomputes the race, since the event type
     * decides how each hit is timed. An index outside the lane list leaves everything unchanged.
     */
    @Override
    public void changeEvent(int id, int event){
        int id_hit, id_content, is_right;
        is_right = id & 0x00000001;
        id_hit = (id >> 1) & 0x00007fff;
        id_content = id >> 16;

        if (id_content >= 0 && id_content <= twoLanesRaceItems.size()) {
            TwoLanesRaceRecord race = twoLanesRaceItems.get(id_content);

            TwoLanesHit hit = null;
            if (is_right == 0) {
                if (id_hit >= 0 && id_hit < race.LeftHits.size()) {
                    hit = race.LeftHits.get(id_hit);
                }
            } else {
                if (id_hit >= 0 && id_hit < race.RightHits.size()) {
                    hit = race.RightHits.get(id_hit);
                }
            }
            if(hit != null){
                    hit.Event = event;
                resort(race, 1);
            }
        }
    }

    /**
     * Sets the penalty of one hit chosen by the packed id. The value is multiplied by 1000 and
     * truncated to int, so 1.5 becomes 1500, which calculateBest adds directly to timestamp
     * differences. After resort the results of the whole list are recalculated.
     */
    @Override
    public void setPenalty(int id, float penalty) {
        int id_hit, id_content, is_right;
        id_content = id >> 16;
        id_hit = (id >> 1) & 0x00007fff;
        is_right = id & 0x00000001;

        if(id_content < twoLanesRaceItems.size()) {
            TwoLanesRaceRecord race = twoLanesRaceItems.get(id_content);
            TwoLanesHit hit = null;
            if (is_right == 0) {
                if (id_hit < race.LeftHits.size())
                    hit = race.LeftHits.get(id_hit);
            } else {
                if (id_hit < race.RightHits.size())
                    hit = race.RightHits.get(id_hit);
            }

            if (hit != null) {
                hit.penalty = (int) (penalty * 1000.0f);
                resort(race, 1);
                resultsCalculator.calculateResultsTwoLanes(twoLanesRaceItems, ma.pathToEvent, ma.eventName, ma.regInfo, ma.classesWhithoutReg);
            }
        }

    }

    /**
     * Finds the hit behind a result row by lane number and class, then by timestamp and event, and
     * sets its penalty the same way. The left lane of each race is checked before the right, and
     * the search stops at the first match; with no match nothing changes.
     */
    @Override
    public void setPenalty(RaceItem hit, float penalty){
        //ищем нужную отметку и устанавливаем ей штраф
        for(int i = 0; i < twoLanesRaceItems.size(); i++) {
            TwoLanesRaceRecord race = twoLanesRaceItems.get(i);

            if(race.LeftNum == hit.Num && race.LeftClass == hit.Class){
                for(int j = 0; j < race.LeftHits.size(); j++){
                    TwoLanesHit hithit = race.LeftHits.get(j);
                    if(hithit.Timestamp == hit.HitTimestamp){
                        if(hithit.Event == hit.Event) {
                            hithit.penalty = (int)(penalty * 1000.0f);
                            resort(race, 1);
                            resultsCalculator.calculateResultsTwoLanes(twoLanesRaceItems, ma.pathToEvent, ma.eventName, ma.regInfo, ma.classesWhithoutReg);
                            return;
                        }
                    }
                }
            }

            if(race.RightNum == hit.Num && race.RightClass == hit.Class){
                for(int j = 0; j < race.RightHits.size(); j++){
                    TwoLanesHit hithit = race.RightHits.get(j);
                    if(hithit.Timestamp == hit.HitTimestamp){
                        if(hithit.Event == hit.Event) {
                            hithit.penalty = (int)(penalty * 1000.0f);

                            resort(race, 1);
                            resultsCalculator.calculateResultsTwoLanes(twoLanesRaceItems, ma.pathToEvent, ma.eventName, ma.regInfo, ma.classesWhithoutReg);
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * Drops currentRace from the list and saves; readyToStart returns to 0 so the next start
     * request creates or reuses a race again. lastId steps back by one, so the next new race gets
     * the same id again if currentRace was the newest race.
     */
    @Override
    public void cancelInputNum(){
        if(currentRace != null){
            twoLanesRaceItems.remove(currentRace);
            currentRace = null;
            if(lastId > 0)
                lastId--;
            readyToStart = 0;

            save_to_file();
        }
    }

    /**
     * Restores the first COUNT block of the deleted-records file, the latest deletion, since
     * deleteRecord writes each block at the front. RACE lines add a race and re-sort the list by
     * id; HIT lines go to the race with the matching id, left for lane 0 and right otherwise. The
     * lines after the block are written back, so the restored block leaves the file. A missing
     * file changes nothing.
     */
    @Override
    public void undelete(){
        try {
            FileInputStream indelin = new FileInputStream(ma.pathToEvent + "/lap_two_lanes_deleted.txt");

            BufferedReader reader = new BufferedReader(new InputStreamReader(indelin));
            String s = null;
            String[] parts;
            String[] parts2;

            int cnt = 0;
            do{
                s = reader.readLine();
                // Lines before the first COUNT line are read past and are not written back.
                if(s!= null && s.substring(0, 5).equals("COUNT")){
                    parts = s.split(":");
                    cnt = Integer.parseInt(parts[1]);
                    // Exactly cnt lines form the block, matching the count deleteRecord wrote.
                    for(int i = 0; i < cnt; i++){
                        s = reader.readLine();
                        if(s != null) {
                            parts = s.split(":");
                            if (parts[0].equals("RACE")) {
                                parts2 = parts[1].split(",");
                                TwoLanesRaceRecord race = new TwoLanesRaceRecord();
                                race.id = Integer.parseInt(parts2[0]);
                                race.LeftNum = Integer.parseInt(parts2[1]);
                                race.LeftClass = Integer.parseInt(parts2[2]);
                                race.RightNum = Integer.parseInt(parts2[3]);
                                race.RightClass = Integer.parseInt(parts2[4]);
                                race.StartHitTimestamp = Long.parseLong(parts2[5]);
                                race.LeftDirtyTime = Integer.parseInt(parts2[6]);
                                race.RightDirtyTime = Integer.parseInt(parts2[7]);

                                race.Title = "Заезд №" + Integer.toString(race.id);
                                //добавляем новый заезд
                                twoLanesRaceItems.add(race);
                                //сортируем
                                Collections.sort(twoLanesRaceItems, raceComparator);
                                // resort with save 1 writes the list for each restored race and
                                // each restored hit, so the saved file follows every step.
                                resort(race, 1);
                            } else if (parts[0].equals("HIT")) {
                                //парсим отметку
                                parts2 = parts[1].split(",");
                                TwoLanesHit hit = new TwoLanesHit();
                                hit.lane = Integer.parseInt(parts2[0]);
                                hit.Event = Integer.parseInt(parts2[1]);
                                hit.Timestamp = Long.parseLong(parts2[2]);
                                hit.result = (int) Long.parseLong(parts2[3]);
                                hit.penalty = Integer.parseInt(parts2[4]);
                                int id_race = Integer.parseInt(parts2[5]);

                                //ищем в списке заездов id_race и добавляем отметку левую или правую
                                for (int j = 0; j < twoLanesRaceItems.size(); j++) {
                                    TwoLanesRaceRecord race = twoLanesRaceItems.get(j);
                                    // A hit whose race id is not in the list is dropped, so a
                                    // restored single hit needs its race still present.
                                    if (race.id == id_race) {
                                        //добавляем отметку в левую или правую полосу
                                        if (hit.lane == 0)
                                            race.LeftHits.add(hit);
                                        else
                                            race.RightHits.add(hit);

                                        //пересортируем
                                        resort(race, 1);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Only one block is restored per call.
                    break;
                }
            }while(s!=null);

            // The rest of the file is kept line by line and written back without the restored
            // block.
            ArrayList<String> lines = new ArrayList<String>();
            do{
                s = reader.readLine();
                if(s != null)
                    lines.add(s);
            }while(s != null);

            reader.close();
            indelin.close();

            FileOutputStream indelout = null;
            try {
                //открываем для записи
                indelout = new FileOutputStream(ma.pathToEvent + "/lap_two_lanes_deleted.txt", false);
                for(int i = 0; i < lines.size(); i++){
                    String str = lines.get(i) + "\n";
                    indelout.write(str.getBytes());
                }
                indelout.close();
            } catch (IOException e) {

            }

            indelin.close();

            // Results are recalculated once, after all restores.
            resultsCalculator.calculateResultsTwoLanes(twoLanesRaceItems, ma.pathToEvent, ma.eventName, ma.regInfo, ma.classesWhithoutReg);

        } catch (FileNotFoundException e) {

        } catch (IOException e) {
           e.printStackTrace();
        }
    }

    /**
     * Stores the race at list position pos as selectedRace; pos must lie inside the list.
     */
    public void select_race(int pos){
        this.selectedRace = twoLanesRaceItems.get(pos);
    }
}
