/*
 * Runs the main screen of a race-timing console. It starts background tasks for device exchange,
 * file saving, result calculation and a Bluetooth printer on one thread pool, and turns their
 * messages into lamp, list and timing updates on the main thread. Queues of data blocks from
 * network nodes are posted to updateStateHandler, and processDataFromBlock updates the link, sync
 * and sensor lamps and passes sensor breaks to the active HitsDataProcessor. The race mode chooses
 * that processor and its list adapter in switchRaceMode, and each mode change or event switch ends
 * in loadEvent, which reloads registrations, the hit log and results from the event folder. The
 * start buttons and the restart and lock switches record a marker event through
 * preProcessBreakSignal as well as changing the processor's start state. Settings are stored in
 * settings.ini as key:value lines: saveConfig writes them, and loadConfig reads them in onCreate
 * before the mode is applied.
 */
package ru.ixroren.chronosv30;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jxl.write.WriteException;

/**
 * The activity is also the long-click listener for the sensor lamps of the first two blocks, and
 * onLongClick opens the mask dialog for them. The linkTimeout values in nodesStatus are shared
 * between two threads. processDataFromBlock on the main thread sets them to 10, and the link timer
 * counts them down on its own thread.
 */
public class MainActivity extends BaseActivity implements View.OnLongClickListener
{
    // класс опроса устройства
    public DeviceExchangeTask deviceExchangeThread = null;
    // фоновая задача сохранения информации в файл
    public SaveFileTask saveFileTask = null;
    // ссылка на экземпляр активности, чтобы передать его из анонимного обработчика
    final MainActivity mainActivity = this;
    // очередь задач пула потоков
    BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    // пул фоновых потоков
    ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(8, 16, 60, TimeUnit.SECONDS,  taskQueue, new BackgroundThreadFactory());

    /**
     * Background task started in onCreate. The site address, send flags and speed-trap distance
     * are copied into its fields from loadConfig and from UPDATE_CONFIG. setTVAddr raises its
     * recalculateResults flag when the TV address changes.
     */
    ResultsCalculatorTask resultsCalculator;

    // обработчик отсечек для текущего режима гонки
    HitsDataProcessor dataProcessor;

    // флажок получения старта
    Switch restartSwitch;
    // флажок блокировки ввода
    Switch blockSwitch;

    // индикатор подтверждения маски датчиков
    ImageView imgReady;
    // индикатор "стартовые системы готовы"
    ImageView imgPrepared;
    // индикатор связи с Bluetooth-принтером
    ImageView imgBTPrinter;
    // "лампочка" готовности табло
    ImageView imgScoreboard;

    // индикаторы синхронизации
    ImageView syncG6;
    /**
     * syncG6, syncG3 and syncG7 refer to the same views as the syncLed of nodesStatus entries 5, 2
     * and 6. Lamp changes in processDataFromBlock go through nodesStatus, not through these
     * fields.
     */
    ImageView syncG3;
    ImageView syncG7;

    // массив структур для хранения состояния узлов сети на сенсорах
    NodeStatus[] nodesStatus;

    // информация о регистрации участников
    RegistrationInfo regInfo;

    // адаптер главного списка заездов
    mainListAdapter mlAdapter;
    // отображение главного списка заездов
    ListView mainLV;
    // адаптер журнала отсечек
    HitsLogListAdapter hitsLogAdapter;

    PopupMenu rowPopup;

    // обновлятор состояния сигнальных ламп
    public Handler updateStateHandler = new Handler()
    {
        // Created as a field of the activity without a Looper argument, this handler is bound to
        // the main thread. Background tasks and the link timer post here rather than touching
        // views themselves. Each branch returns once handled; only REFRESH_RESULTS falls through
        // to the end.
        public void handleMessage(android.os.Message msg)
        {
            // включение лампочки табло
            if(msg.what == ChronoParams.SCOREBOARD_PRESENT)
            {
                // SCOREBOARD_PRESENT and SCOREBOARD_ABSENT only swap the scoreboard lamp picture.
                // The null check covers messages that arrive before onCreate has found the view.
                if(imgScoreboard != null)
                    imgScoreboard.setImageBitmap(bmpLedOn);
                return;
            }

            // выключение лампочки табло
            if(msg.what == ChronoParams.SCOREBOARD_ABSENT)
            {
                if(imgScoreboard != null)
                    imgScoreboard.setImageBitmap(bmpLedOff);
                return;
            }

            // отфильтровать сообщения фоновых задач
            if(msg.what == PROCESS_DATA_FROM_BLOCK)
            {
                // обработка процесса приема сообщения
                ArrayDeque<DataExchangeBlock> queue = (ArrayDeque<DataExchangeBlock>) msg.obj;
                DataExchangeBlock block = null;

                // обработка всего списка полученных блоков
                while(queue.isEmpty() == false)
                {
                    // если список обработан - выйти
                    block = queue.poll();
                    // poll returns null only on an empty deque, which the loop condition already
                    // excludes. If it did happen, the check would leave handleMessage entirely
                    // rather than just ending the loop.
                    if(block == null)
                        return;
                    // обработать блок данных, полученный от узла
                    processDataFromBlock(block);
                }
                return;
            }

            // получены новые настройки
            if(msg.what == ChronoParams.UPDATE_CONFIG)
            {
                // Settings are taken in a fixed order: plain fields first, then the processor
                // through updateConfig, then a mode switch if the mode changed. Everything,
                // including the new raceMode, is written to settings.ini only at the end.
                // speedTrapDistance is copied to both the activity and the calculator.
                Bundle b = msg.getData();
                resultsCalculator.siteAddress = b.getString("url");
                resultsCalculator.sendToSite = b.getInt("sendToSite");
                resultsCalculator.sendToTV = b.getInt("sendToTV");
                classesWhithoutReg = b.getInt("ClassesWhithoutReg");
                useProStart = b.getInt("ProStart");
                autoCheck = b.getInt("AutoCheck");
                speedTrapDistance = b.getFloat("SpeedTrapDistance");
                resultsCalculator.speedTrapDistance = speedTrapDistance;
                resultsPrinter.pHeader = b.getString("PrintHeader");
                displayWinner = b.getInt("ShowWinner");
                invertScoreboard = b.getInt("InvertScoreboard");
                scoreboardShowETRT = b.getInt("ScoreboardShowETRT");
                // updateConfig reaches the processor that is current at this point. If the mode
                // changes just below, switchRaceMode replaces dataProcessor with a new instance
                // and reloads the event.
                dataProcessor.updateConfig(mainActivity);
                startBrightness =  b.getInt("StartBrightness");

                // A mode equal to the current one leaves the processor, the adapter and the loaded
                // event untouched.
                int newRaceMode = b.getInt("raceMode");
                if(newRaceMode != raceMode)
                    switchRaceMode(newRaceMode);

                try
                {
                    saveConfig();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                return;
            }

            // тема приложения изменена
            if(msg.what == ChronoParams.CHANGE_THEME)
            {
                // Only AppTheme and settings.ini change in this branch; no view is redrawn here.
                AppTheme = msg.arg1;
                try
                {
                    saveConfig();
                } catch (IOException e)
                {
                }
                return;
            }

            // сохранить настройки
            if(msg.what == ChronoParams.SAVE_CONFIG)
            {
                try
                {
                    saveConfig();
                } catch (IOException e)
                {
                }
                return;
            }

            // установить номер участника на старте
            if(msg.what == ChronoParams.CLASS_SELECT_RESULT)
            {
                // Four modes use two-lane numbering: drag and the three two-lane lap modes. For
                // them the number goes to the lane prompted last, which is the lane field set by
                // inputDragNum. After the left lane, a fresh record holding the left number opens
                // the right-lane dialog, as the OK button of inputDragNum does.
                if(raceMode == ChronoParams.MODE_DRAG || raceMode == ChronoParams.MODE_TWO_LANES ||
                   raceMode == ChronoParams.MODE_TWO_LANES_AFTER || raceMode == ChronoParams.MODE_TWO_LANES_BEFORE)
                {
                    dataProcessor.setDragStartNum(msg.arg1, msg.arg2, lane, inputFreeStart, -1);

                    if(lane == 0)
                    {
                        TwoLanesRaceRecord r = new TwoLanesRaceRecord();
                        r.LeftNum = msg.arg1;
                        inputDragNum(1, r);
                    }
                }
                else
                {
                    // A result of 1 from setStartNum is taken to mean the list changed. The list
                    // is then redrawn and scrolled to its last row.
                    int res = dataProcessor.setStartNum(msg.arg1, msg.arg2);
                    if(res == 1)
                    {
                        mlAdapter.notifyDataSetChanged();
                        mainLV.setSelection(mainLV.getCount() - 1);
                    }
                }
                return;
            }

            // обновить все состояния линка
            if(msg.what == ChronoParams.UPDATE_STATE_MSG)
            {
                // Only link lamps are reset here; sync and sensor lamps keep their last picture.
                // The link timer posts this message whenever a node's timeout reaches zero.
                for(int i = 0; i < nodesStatus.length; i++)
                {
                    // узел без связи - погасить индикатор
                    if(nodesStatus[i].linkTimeout == 0)
                    {
                        // linkStatus guards the bitmap call, so a lamp that already shows off is
                        // not drawn again. linkStatus is cleared even for nodes without a lamp,
                        // which makes resetClick skip a node that has timed out.
                        if(nodesStatus[i].linkLed != null &&
                                nodesStatus[i].linkStatus != 0)
                            nodesStatus[i].linkLed.setImageBitmap(bmpLedOff);
                        nodesStatus[i].linkStatus = 0;
                    }
                }
                return;
            }

            // пересчитать отсечки
            if(msg.what == ChronoParams.REFRESH_RESULTS)
            {
                // REFRESH_RESULTS recalculates all hits from the log held by the current processor.
                dataProcessor.recalculateHits();
            }
        }
    };

    int waitForStart = 0;

    // время последнего информационного блока от узла
    long lastTimeStamp = 0;

    // пропустить следующее срабатывание флажка рестарта
    boolean ignore_reset = false;
    // диалоговое окно для ввода номера участника
    AlertDialog inputNumDlg = null;

    // сообщение с очередью блоков данных для обработки
    static final int PROCESS_DATA_FROM_BLOCK = 1024;

    /**
     * Timer whose task ticks every 500 ms on the timer's own thread. It is cancelled in onDestroy.
     */
    Timer stateTimer;

    /**
     * One Calendar reused to format the node time on each status block in processDataFromBlock.
     */
    Calendar cal = Calendar.getInstance();

    // режим гонки (0 - круг 1 створ, 2 - старт-финиш 2 створа, 3 - Drag, 4, 5, 6 - круг 2 дорожки)
    int raceMode = 0;
    // признак отображения победителя заезда
    int displayWinner = 1;
    // признак инвертирования сигнального табло
    int invertScoreboard = 0;
    // признак отображения информации об ET+RT на табло
    int scoreboardShowETRT = 0;

    // выбор класса вручную без регистрации
    int classesWhithoutReg = 0;

    // начальная яркость вывода на панель
    int startBrightness = 20;
    // путь к папке соревнования
    String pathToEvent = "";

    // имя соревнования
    String eventName = "";

    // последний установленный адрес ТВ транслятора
    String tvAddr = "";

    // флаг режима ProStart
    int useProStart = 0;
    // флаг использования автоматической проверки участников
    int autoCheck = 0;

    // режим обсчета результатов
    int calcClearResult = 0;

    // значение масок сигналов
    int signalMasks[] = {0x3f, 0x3f, 0x3f};

    Long unlockTimeStamp = 0L;

    // изображения лампочек для использования в кнопке
    Bitmap bmpLedOff = null;
    Bitmap bmpLedOn = null;

    /**
     * Lane of the number dialog opened last: 0 is left, 1 is right. inputDragNum sets it, and its
     * buttons and the CLASS_SELECT_RESULT branch read it through MainActivity.this.
     */
    private int lane = 0;
    /**
     * The start-by-light checkbox. Its state decides which start button is enabled and which
     * sensor mask is sent, and whether hwStartButton does anything. It is saved as UseStartLight.
     */
    CheckBox useStartLight = null;

    EditText eSearchNum = null;

    /**
     * After onCreate, exactly one of the two start buttons is enabled at a time. startButton is
     * enabled when start by light is on, startFlagButton when it is off.
     */
    Button startButton = null;
    Button startFlagButton = null;

    // маска датчиков для отправки на блок старта
    int maskToSet = 0x3f;
    // признак необходимости отправить маску
    int sendMaskVal = 0;

    /**
     * This runs after onCreate, so dataProcessor already exists for the mode read from
     * settings.ini. The processor restores its own state from the bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        dataProcessor.loadInstance(savedInstanceState);
    }

    /**
     * Only the processor adds its own state to the bundle; no activity field is stored here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        dataProcessor.saveInstance(outState);
    }

    // создание активности
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // при запуске скрыть клавиатуру
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The lamp bitmaps are decoded before any listener or handler message can draw them. Until
        // then setImageBitmap would receive null.
        bmpLedOff = BitmapFactory.decodeResource(getResources(), R.drawable.led_off);
        bmpLedOn = BitmapFactory.decodeResource(getResources(), R.drawable.green_led_on_hi);

        super.onCreate(savedInstanceState);

        // задать адрес телевизионного транслятора по умолчанию - пустая строка
        tvAddr = "";

        setContentView(R.layout.activity_main);

        // The exchange task is created before the scoreboard controller, which takes it in its
        // constructor. The task is then given a back reference to the controller before it starts
        // on the pool.
        deviceExchangeThread = new DeviceExchangeTask(this);
        // класс управления табло
        scoreboard = new ScoreboardController(deviceExchangeThread);
        deviceExchangeThread.scoreboardController = scoreboard;

        // поток опроса устройства
        deviceExchangeThread.executeOnExecutor(poolExecutor, (Void) null);

        // saveFileTask is created before switchRaceMode runs, because the two-lane lap mode hands
        // it to TwoLanesLapBreakProcessor.
        saveFileTask = new SaveFileTask(this);
        saveFileTask.executeOnExecutor(poolExecutor, (Void) null);

        ((Chronos30Application) getApplication()).globalDeviceExchangeTask = deviceExchangeThread;
        ((Chronos30Application) getApplication()).globalMainActivity = this;

        // поток отложенного вычисления
        resultsCalculator = new ResultsCalculatorTask(this);
        // The pool has 8 core threads and an unbounded queue, so ThreadPoolExecutor never grows
        // past 8 threads. onCreate starts four long-running tasks on it: exchange, file saving,
        // the calculator and the printer.
        resultsCalculator.executeOnExecutor(poolExecutor, (Void) null);

        // инициализация флажка рестарта
        restartSwitch = (Switch) findViewById(R.id.switchRestart);
        // The restart listener is attached before loadConfig and switchRaceMode run. Neither of
        // them calls setChecked on restartSwitch, so the first run of the listener comes from a
        // later action.
        restartSwitch.setOnCheckedChangeListener(restartChangedListener);
        // инициализация флажка блокировки
        blockSwitch = (Switch) findViewById(R.id.switchBlock);

        // лампочка - подтверждение маски датчиков
        imgReady = (ImageView) findViewById(R.id.imgReady);
        // лампочка - стартовые системы готовы
        imgPrepared = (ImageView) findViewById(R.id.imgStartPrepared);

        // установить слушатель нажатий флажка блокировки
        blockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            // The lock switch only forwards an event code to the processor: BLOCK_ON when locked,
            // BLOCK_OFF when unlocked, stamped with the last node time. Whether breaks are dropped is
            // decided in processDataFromBlock.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // передать событие блокировки/разблокировки
                if(isChecked)
                    dataProcessor.preProcessBreakSignal(0, ChronoParams.BLOCK_ON, lastTimeStamp);
                else
                    dataProcessor.preProcessBreakSignal(0, ChronoParams.BLOCK_OFF, lastTimeStamp);
            }
        });


        // заполнить ссылки на состояния линка для обновления текущего состояния
        nodesStatus = new NodeStatus[10];

        // инициализация объектов массива состояний клиентов
        for(int i = 0; i < 10; i++)
            nodesStatus[i] = new NodeStatus();
        // индикатор связи
        nodesStatus[0].linkLed = (ImageView) findViewById(R.id.link1Led);
        // Link lamps and time labels exist only for blocks 1, 2, 4 and 5 (indexes 0, 1, 3 and 4).
        // Every other entry keeps null views, and each drawing path checks for null.
        nodesStatus[1].linkLed = (ImageView) findViewById(R.id.link2Led);
        nodesStatus[3].linkLed = (ImageView) findViewById(R.id.link4Led);
        nodesStatus[4].linkLed = (ImageView) findViewById(R.id.link5Led);
        // индикатор синхронизации
        nodesStatus[0].syncLed = (ImageView) findViewById(R.id.sync1Led);
        nodesStatus[1].syncLed = (ImageView) findViewById(R.id.sync2Led);
        nodesStatus[2].syncLed = (ImageView) findViewById(R.id.syncG3);
        nodesStatus[3].syncLed = (ImageView) findViewById(R.id.sync4Led);
        nodesStatus[4].syncLed = (ImageView) findViewById(R.id.sync5Led);
        nodesStatus[5].syncLed = (ImageView) findViewById(R.id.syncG6);
        nodesStatus[6].syncLed = (ImageView) findViewById(R.id.syncG7);
        // индикатор внутреннего времени
        nodesStatus[0].timeVal = (TextView) findViewById(R.id.timeValue1);
        nodesStatus[1].timeVal = (TextView) findViewById(R.id.timeValue2);
        nodesStatus[3].timeVal = (TextView) findViewById(R.id.timeValue4);
        nodesStatus[4].timeVal = (TextView) findViewById(R.id.timeValue5);
        // заполнение null для всех лампочек сенсоров
        for(int i = 0; i < nodesStatus.length; i++)
            Arrays.fill(nodesStatus[i].sensorLeds, null);
        // индикация состояния сенсоров первого блока
        nodesStatus[0].sensorLeds[0] = (ImageView) findViewById(R.id.sensor00);
        // Only sensors 0 and 2 have lamps, and only on blocks 1, 2, 4 and 5. processDataFromBlock
        // skips the null entries when it draws the sensor bits.
        nodesStatus[0].sensorLeds[1] = null;
        nodesStatus[0].sensorLeds[2] = (ImageView) findViewById(R.id.sensor02);
        nodesStatus[0].sensorLeds[3] = null;
        nodesStatus[0].sensorLeds[4] = null;
        nodesStatus[0].sensorLeds[5] = null;
        // индикация состояния сенсоров второго блока
        nodesStatus[1].sensorLeds[0] = (ImageView) findViewById(R.id.sensor10);
        nodesStatus[1].sensorLeds[2] = (ImageView) findViewById(R.id.sensor12);

        // индикация состояния сенсоров четвертого и пятого блоков
        nodesStatus[3].sensorLeds[0] = (ImageView) findViewById(R.id.sensor30);
        nodesStatus[3].sensorLeds[2] = (ImageView) findViewById(R.id.sensor32);

        nodesStatus[4].sensorLeds[0] = (ImageView) findViewById(R.id.sensor50);
        nodesStatus[4].sensorLeds[2] = (ImageView) findViewById(R.id.sensor52);

        // привязать чекбоксы к структуре данных
        useStartLight = (CheckBox) findViewById(R.id.useStartByLight);
        // loadConfig calls setChecked on this box, so the listener can fire during onCreate before
        // startButton exists. That is why both branches check startButton for null. Every later
        // change also rewrites settings.ini; while loadConfig is still reading it, it is left alone.
        useStartLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // A new mask has not been confirmed yet. The lamp comes back on when node 1
                // answers with XBEEMASKLINES carrying the same mask.
                imgReady.setImageBitmap(bmpLedOff);
                if(isChecked)
                {
                    if(startButton != null)
                    {
                        startButton.setEnabled(true);
                        startFlagButton.setEnabled(false);
                    }
                    // Worked example with the default 0x3f: turning the light off gives 0x3f &
                    // 0x05 = 0x05, and turning it on again gives 0x05 | 0x3a = 0x3f. Other bits
                    // set earlier through the mask dialog survive the OR but not the AND.
                    maskToSet |= 0x3a;  // добавить в маску датчики 1, 3, 4, 5
                    sendMaskVal = 1;
                }
                else
                {
                    if(startButton!= null)
                    {
                        startButton.setEnabled(false);
                        startFlagButton.setEnabled(true);
                    }
                    maskToSet &= 0x05;  // оставить в маске только датчики 0 и 2
                    sendMaskVal = 1;
                }
                // сохранение изменений
                try
                {
                    if(startButton != null)
                        saveConfig();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });


        // долгое нажатие на индикаторы датчиков первых двух блоков открывает настройку маски
        for(int i = 0; i < 2; i++)
        {
            // Only blocks 1 and 2 get the long-click listener. onLongClick uses the block index to
            // index signalMasks, which has three entries.
            for(int j = 0; j < nodesStatus[i].sensorLeds.length; j++)
                if(nodesStatus[i].sensorLeds[j] != null)
                    nodesStatus[i].sensorLeds[j].setOnLongClickListener(this);
        }

        // инициализация таймера для проверки соединения
        stateTimer = new Timer();
        // The task runs on the Timer thread and does not touch views. It only decrements counters,
        // posts UPDATE_STATE_MSG to the main-thread handler, and tells the exchange task which
        // node id (index + 1) has dropped.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                for(int i = 0; i < nodesStatus.length; i++)
                {
                    // A timeout of 0 means the node was never seen or has already been reported
                    // lost. Such entries are skipped, so each drop is reported once.
                    // processDataFromBlock sets 10 on every status block, so with 500 ms ticks a
                    // node counts as lost about 5 s after its last status block.
                    if(nodesStatus[i].linkTimeout > 0)
                    {
                        nodesStatus[i].linkTimeout--;
                        if(nodesStatus[i].linkTimeout == 0)
                        {
                            updateStateHandler.obtainMessage(ChronoParams.UPDATE_STATE_MSG).sendToTarget();
                            // сообщить нижнему уровню о завершении тайм-аута соединения
                            deviceExchangeThread.deviceDisconnected(i + 1);
                        }
                    }
                }
            }
        };

        stateTimer.schedule(task, 500, 500);

        // чтение файла с настройками
        try {
            // A missing or unreadable settings.ini throws IOException, and then setBrightness is
            // skipped as well. The field defaults stay in force, for example race mode 0 and
            // brightness 20.
            loadConfig();
            deviceExchangeThread.setBrightness(startBrightness);
        }
        catch (IOException e)
        {

        }

        // This is copied after loadConfig because the calculator keeps its own speedTrapDistance.
        // The default of 20.0 applies when the file has no such line.
        resultsCalculator.speedTrapDistance = speedTrapDistance;
        // инициализация класса регистрации
        regInfo = new RegistrationInfo();

        // switchRaceMode comes after loadConfig and after regInfo is created. It uses the raceMode
        // and eventName read from the settings, passes regInfo to the list adapter, and ends in
        // loadEvent, which reads the registrations from the event folder.
        switchRaceMode(raceMode);

        imgBTPrinter = (ImageView) findViewById(R.id.imgBTPrinter);
        imgScoreboard = (ImageView) findViewById(R.id.imgScoreboard);

        // The scoreboard lamp starts off; SCOREBOARD_PRESENT in updateStateHandler turns it on.
        if(imgScoreboard != null)
            imgScoreboard.setImageBitmap(bmpLedOff);

        // привязка индикаторов синхронизации
        syncG6 = (ImageView) findViewById(R.id.syncG6);
        syncG3 = (ImageView) findViewById(R.id.syncG3);
        syncG7 = (ImageView) findViewById(R.id.syncG7);

        // таск работы с Bluetooth
        btService = new BluetoothPrinterThread(btHandler);
        // btHandler is created as a field on the main thread, so printer state messages are
        // handled there and can draw imgBTPrinter, which was found just above.
        btService.executeOnExecutor(poolExecutor, (Void) null);

        eSearchNum = (EditText) findViewById(R.id.editSearchNum);

        if(eSearchNum != null)
        {
            eSearchNum.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // A raised disableSearch makes the watcher skip exactly one text change and
                    // then lowers the flag again.
                    if(disableSearch == 0)
                        mlAdapter.filterContent(s);
                    else
                        disableSearch = 0;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            });
        }

        startButton = (Button) findViewById(R.id.start_button);
        startFlagButton = (Button) findViewById(R.id.start_no_light);

        if(useStartLight.isChecked() == false)
        {
            startButton.setEnabled(false);
            startFlagButton.setEnabled(true);
        } else
        {
            startButton.setEnabled(true);
            startFlagButton.setEnabled(false);
        }

        // Touching the control panel moves focus to the scroll view itself, because it is
        // focusable and takes focus before its children. This takes focus away from text fields
        // such as the search box. Returning false lets the same touch go on to scroll.
        ScrollView sv = (ScrollView) findViewById(R.id.controlPanelScroll);
        sv.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);
        sv.setFocusable(true);
        sv.setFocusableInTouchMode(true);

        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                return false;
            }
        });

        // The mask is recomputed here from the loaded checkbox state. The checkbox listener runs
        // during loadConfig only if the value actually changes, and the default state is
        // unchecked. Setting sendMaskVal pushes the mask to block 1 with its first status block.
        // Example: start light off in the settings gives 0x3f & 0x05 = 0x05.
        if(useStartLight.isChecked())
            maskToSet |= 0x3a;    // add sensors 1, 3, 4, 5 to the mask
        else
            maskToSet &= 0x05;          // keep only sensors 0 and 2 in the mask

        sendMaskVal = 1;
    }

    /**
     * Builds the hit processor and the main-list adapter for a mode, publishes the processor to
     * the application object, stores the mode and reloads the current event. The cases differ only
     * in the processor class, the adapter class, the log header visibility, and whether the
     * start-light box is enabled; the drag case leaves that box as it was. The default branch
     * covers the single-gate lap mode and any unknown value.
     */
    void switchRaceMode(int raceMode)
    {
        pathToEvent = getFilesDir().getAbsolutePath() + "/" + eventName;

        LinearLayout logHeader = (LinearLayout) findViewById(R.id.logHeader);
        // обработчик отсечек и адаптер списка выбираются по режиму гонки
        switch (raceMode)
        {
            default:
                // режим круга с одним створом
                useStartLight.setEnabled(true);
                logHeader.setVisibility(View.VISIBLE);
                // The new processor replaces the old one in dataProcessor. All later calls from
                // start buttons, break signals and handler messages go to it.
                dataProcessor = new SingleLapSingleGateProcessor(this, (ListView) findViewById(R.id.hitsLogListView));
                dataProcessor.resultsCalculator = resultsCalculator;
                // получить ссылку на получатель текущего списка
                mainLV = (ListView) findViewById(R.id.mainView);
                // создать адаптер списка и установить адаптер и отобразить список
                mlAdapter = new mainListAdapter(this, dataProcessor.raceItems, dataProcessor, regInfo, mainLV);
                mainLV.setAdapter(mlAdapter);
                // сохранить в глобальную ссылку созданный процессор данных
                ((Chronos30Application) getApplication()).globalHitsProcessor = dataProcessor;
                mlAdapter.notifyDataSetChanged();
                break;
            case ChronoParams.MODE_SINGLE_START_FIN:
                // режим старт-финиш
                useStartLight.setEnabled(true);
                logHeader.setVisibility(View.VISIBLE);

                dataProcessor = new SingleStartFinProcessor(this, (ListView) findViewById(R.id.hitsLogListView));
                dataProcessor.resultsCalculator = resultsCalculator;

                // получить ссылку на получатель текущего списка
                mainLV = (ListView) findViewById(R.id.mainView);
                // создать адаптер списка и установить адаптер и отобразить список
                mlAdapter = new mainListAdapter(this, dataProcessor.raceItems, dataProcessor, regInfo, mainLV);
                mainLV.setAdapter(mlAdapter);
                // сохранить в глобальную ссылку созданный процессор данных
                ((Chronos30Application) getApplication()).globalHitsProcessor = dataProcessor;
                mlAdapter.notifyDataSetChanged();
                break;
            case ChronoParams.MODE_DRAG:
                // режим Drag
                logHeader.setVisibility(View.INVISIBLE);

                dataProcessor = new DragBreakProcessor(this, (ListView) findViewById(R.id.hitsLogListView));
                dataProcessor.resultsCalculator = resultsCalculator;

                // получить ссылку на получатель текущего списка
                mainLV = (ListView) findViewById(R.id.mainView);
                // создать адаптер списка и установить адаптер и отобразить список
                mlAdapter = new mainListAdapterTwoLanes(this, null, dataProcessor, regInfo, mainLV, ((TwoLanesLapBreakProcessor)dataProcessor).twoLanesRaceItems);
                // Two-lane adapters receive null for the single-lane list and read
                // twoLanesRaceItems instead. The cast requires the drag, after and before
                // processors to be TwoLanesLapBreakProcessor instances; otherwise it throws
                // ClassCastException.
                mainLV.setAdapter(mlAdapter);
                // сохранить в глобальную ссылку созданный процессор данных
                ((Chronos30Application) getApplication()).globalHitsProcessor = dataProcessor;
                mlAdapter.notifyDataSetChanged();
                break;
            case ChronoParams.MODE_TWO_LANES:
                // круг, 2 дорожки, без смены дорожек
                useStartLight.setEnabled(true);
                logHeader.setVisibility(View.INVISIBLE);

                // Only this processor receives saveFileTask.
                dataProcessor = new TwoLanesLapBreakProcessor(this, (ListView) findViewById(R.id.hitsLogListView), saveFileTask);
                dataProcessor.resultsCalculator = resultsCalculator;

                // получить ссылку на получатель текущего списка
                mainLV = (ListView) findViewById(R.id.mainView);
                // создать адаптер списка и установить адаптер и отобразить список
                mlAdapter = new mainListAdapterTwoLanes(this, null, dataProcessor, regInfo, mainLV, ((TwoLanesLapBreakProcessor)dataProcessor).twoLanesRaceItems);
                mainLV.setAdapter(mlAdapter);
                // сохранить в глобальную ссылку созданный процессор данных
                ((Chronos30Application) getApplication()).globalHitsProcessor = dataProcessor;
                mlAdapter.notifyDataSetChanged();
                break;
            case ChronoParams.MODE_TWO_LANES_AFTER:
                // круг, 2 дорожки, смена дорожек после створа
                useStartLight.setEnabled(true);
                logHeader.setVisibility(View.INVISIBLE);

                dataProcessor = new TwoLanesLapAfterBreakProcessor(this, (ListView) findViewById(R.id.hitsLogListView));
                dataProcessor.resultsCalculator = resultsCalculator;

                // получить ссылку на получатель текущего списка
                mainLV = (ListView) findViewById(R.id.mainView);
                // создать адаптер списка и установить адаптер и отобразить список
                mlAdapter = new mainListAdapterTwoLanes(this, null, dataProcessor, regInfo, mainLV, ((TwoLanesLapBreakProcessor)dataProcessor).twoLanesRaceItems);
                mainLV.setAdapter(mlAdapter);
                // сохранить в глобальную ссылку созданный процессор данных
                ((Chronos30Application) getApplication()).globalHitsProcessor = dataProcessor;
                mlAdapter.notifyDataSetChanged();
                break;
            case ChronoParams.MODE_TWO_LANES_BEFORE:
                // круг, 2 дорожки, смена дорожек перед створом
                useStartLight.setEnabled(true);
                logHeader.setVisibility(View.INVISIBLE);

                dataProcessor = new TwoLanesLapBeforeBreakProcessor(this, (ListView) findViewById(R.id.hitsLogListView));
                dataProcessor.resultsCalculator = resultsCalculator;

                // получить ссылку на получатель текущего списка
                mainLV = (ListView) findViewById(R.id.mainView);
                // создать адаптер списка и установить адаптер и отобразить список
                mlAdapter = new mainListAdapterTwoLanes(this, null, dataProcessor, regInfo, mainLV, ((TwoLanesLapBreakProcessor)dataProcessor).twoLanesRaceItems);
                mainLV.setAdapter(mlAdapter);
                // сохранить в глобальную ссылку созданный процессор данных
                ((Chronos30Application) getApplication()).globalHitsProcessor = dataProcessor;
                mlAdapter.notifyDataSetChanged();
                break;
        }

        // The field is set after the switch because the parameter hides it. loadEvent below builds
        // the title from this.raceMode, so setting the field any later would show the previous
        // mode in the title.
        this.raceMode = raceMode;

        // убедиться, что имя соревнования не пустая строка
        if(eventName.isEmpty())
        {
            // When no name is set, the event folder is named after the current day in
            // day_month_year form, joined by underscores.
            eventName = new SimpleDateFormat("dd_MM_yyyy").format(new Date(System.currentTimeMillis()));
        }
        // загрузить результаты для выбранного соревнования
        loadEvent();
    }

    /**
     * Finds which block the pressed lamp belongs to and shows a six-checkbox dialog filled from
     * maskToSet, not from signalMasks for that block. On OK the new mask is stored for that block
     * and in maskToSet. It then reaches block 1 through the resend on status blocks, whichever of
     * the two blocks was pressed. A view that is not a sensor lamp consumes the click without
     * showing a dialog.
     */
    @Override
    public boolean onLongClick(View v)
    {
        int sensorId = -1;
        for(int i = 0; i < nodesStatus.length; i++)
        {
            for (int j = 0; j < nodesStatus[i].sensorLeds.length; j++)
                if(nodesStatus[i].sensorLeds[j] != null && v == nodesStatus[i].sensorLeds[j])
                {
                    sensorId = i;
                    break;
                }
            if(sensorId != -1)
                break;
        }

        if(sensorId == -1)
            return true;

        int maskToSetLocal = maskToSet;
        // показать диалоговое окно для настройки масок сигналов
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.sensor_settings_dialog, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(layout);
        alert.setTitle("Настройка маски датчиков Блок №" + Integer.toString(sensorId + 1));
        final int selectedNode = sensorId;

        CheckBox cb = (CheckBox) layout.findViewById(R.id.sensormask0);
        boolean flag = false;
        int mask = maskToSetLocal;
        // датчик 0
        if((mask & 1) != 0)
        {
            cb.setChecked(true);
            flag = true;
        }
        else
            cb.setChecked(false);

        cb = (CheckBox) layout.findViewById(R.id.sensormask1);
        // датчик 1
        if((mask & 2) != 0)
        {
            cb.setChecked(true);
            flag = true;
        }
        else
            cb.setChecked(false);

        cb = (CheckBox) layout.findViewById(R.id.sensormask2);
        // датчик 2
        if((mask & 4) != 0)
        {
            cb.setChecked(true);
            flag = true;
        }
        else
            cb.setChecked(false);

        cb = (CheckBox) layout.findViewById(R.id.sensormask3);
        // датчик 3
        if((mask & 8) != 0)
        {
            cb.setChecked(true);
            flag = true;
        }
        else
            cb.setChecked(false);

        cb = (CheckBox) layout.findViewById(R.id.sensormask4);
        // датчик 4
        if((mask & 16) != 0)
        {
            cb.setChecked(true);
            flag = true;
        }
        else
            cb.setChecked(false);

        cb = (CheckBox) layout.findViewById(R.id.sensormask5);
        // датчик 5
        if((mask & 32) != 0)
        {
            cb.setChecked(true);
            flag = true;
        }
        else
            cb.setChecked(false);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                   // The mask is rebuilt from the boxes, with sensor n setting bit 1 << n.
                   // Example: boxes 0, 2 and 4 checked give 1 + 4 + 16 = 21 (0x15). Unlike the
                   // start-light checkbox, this path leaves the ready lamp as it was.
                   int mask  =0;
                   if(((CheckBox) layout.findViewById(R.id.sensormask0)).isChecked())
                       mask |= 1;
                   if(((CheckBox) layout.findViewById(R.id.sensormask1)).isChecked())
                       mask |= 2;
                   if(((CheckBox) layout.findViewById(R.id.sensormask2)).isChecked())
                       mask |= 4;
                   if(((CheckBox) layout.findViewById(R.id.sensormask3)).isChecked())
                       mask |= 8;
                   if(((CheckBox) layout.findViewById(R.id.sensormask4)).isChecked())
                       mask |= 16;
                   if(((CheckBox) layout.findViewById(R.id.sensormask5)).isChecked())
                       mask |= 32;
                   signalMasks[selectedNode] = mask;
                   maskToSet = mask;
                   sendMaskVal = 1;
            }
        });

        alert.setNegativeButton("Отмена", null);
        AlertDialog dlg = alert.create();

        if(flag == true)
        {
            if(((mask&0xFFFF) & 1) != 0)
                ((CheckBox) layout.findViewById(R.id.sensormask0)).setChecked(true);
            if(((mask&0xFFFF) & 2) != 0)
                ((CheckBox) layout.findViewById(R.id.sensormask1)).setChecked(true);
            if(((mask&0xFFFF) & 4) != 0)
                ((CheckBox) layout.findViewById(R.id.sensormask2)).setChecked(true);
            if(((mask&0xFFFF) & 8) != 0)
                ((CheckBox) layout.findViewById(R.id.sensormask3)).setChecked(true);
            if(((mask&0xFFFF) & 16) != 0)
                ((CheckBox) layout.findViewById(R.id.sensormask4)).setChecked(true);
            if(((mask&0xFFFF) & 32) != 0)
                ((CheckBox) layout.findViewById(R.id.sensormask5)).setChecked(true);
        }
        dlg.show();


        return true;
    }

    /**
     * Обработка данных из блока данных
     */
    public void processDataFromBlock(DataExchangeBlock block)
    {
        // отфильтровать блоки, не адресованные нашему приложению
        if(block.DstNodeId != 0) return;
        // A block is dropped unless it is addressed to node 0, both sync fields hold exactly the
        // values tested here, and its source id is at most 7. Ids 1 to 7 then index nodesStatus as
        // id - 1.
        if(block.Sync != 21930) return;
        if(block.PostSync != 44510) return;
        if(block.SrcNodeId > 7) return;

        // тип события
        switch(block.EventType)
        {
            case ChronoParams.STATUS: // информационный блок состояния узла
                // Status blocks from every node, node 0 included, refresh lastTimeStamp, which
                // stamps the operator events sent through preProcessBreakSignal. Only whole
                // seconds are kept: TimeStamp_s 1200 gives 1200000 ms.
                lastTimeStamp = block.TimeStamp_s * 1000L;

                if(block.SrcNodeId > 0)
                {
                    // The mask is sent again on every status block from node 1 until
                    // XBEEMASKLINES clears sendMaskVal.
                    if(block.SrcNodeId == 1 && sendMaskVal != 0)
                    {
                        deviceExchangeThread.sendLineMask(maskToSet, 1);
                    }

                    // The link lamp is drawn only when linkStatus goes from 0 to 1. The timeout is
                    // reset to 10 timer ticks on every status block.
                    if(nodesStatus[block.SrcNodeId - 1].linkLed != null &&
                            nodesStatus[block.SrcNodeId - 1].linkStatus == 0)
                        nodesStatus[block.SrcNodeId - 1].linkLed.setImageBitmap(bmpLedOn);
                    nodesStatus[block.SrcNodeId - 1].linkTimeout = 10;
                    nodesStatus[block.SrcNodeId - 1].linkStatus = 1;
                    nodesStatus[block.SrcNodeId - 1].lastTimestamp = block.TimeStamp_s * 1000L;

                    // проверка синхронизации
                    if((block.Parameter & 0x0040) != 0)
                    {
                        // Bit 0x0040 of Parameter drives the sync lamp in the same way, drawing
                        // only when syncStatus changes.
                        if(nodesStatus[block.SrcNodeId - 1].syncLed != null &&
                                nodesStatus[block.SrcNodeId - 1].syncStatus == 0)
                        {
                            nodesStatus[block.SrcNodeId - 1].syncLed.setImageBitmap(bmpLedOn);
                            nodesStatus[block.SrcNodeId - 1].syncStatus = 1;
                        }
                    }
                    else
                    if(nodesStatus[block.SrcNodeId - 1].syncLed != null &&
                            nodesStatus[block.SrcNodeId - 1].syncStatus == 1)
                    {
                        nodesStatus[block.SrcNodeId - 1].syncLed.setImageBitmap(bmpLedOff);
                        nodesStatus[block.SrcNodeId - 1].syncStatus = 0;
                    }

                    // 7 * 60 * 60 * 1000 = 25,200,000 ms is added to the phone's clock before the
                    // time is sent.
                    if(block.SrcNodeId == 1 && (block.Parameter & 0x4000) != 0)
                    {
                        // установлен признак переключения времени - передать время со сдвигом 7 часов
                        deviceExchangeThread.setTimeMode(System.currentTimeMillis() + 7 * 60 * 60 * 1000L);
                    }

                    // проверка состояния сенсоров
                    if(block.SrcNodeId < 6)
                    {
                        // Bit i of the low six bits drives sensor lamp i, and lamps are redrawn
                        // only when the six-bit state differs from the last one. Example:
                        // Parameter 0x0045 gives state 0x05, so lamps 0 and 2 show on and the rest
                        // off. The sync bit 0x40 is masked out.
                        int sensorsState = block.Parameter & 0x3F;
                        int i;

                        if(sensorsState != nodesStatus[block.SrcNodeId - 1].sensorsState)
                        {
                            for (i = 0; i < nodesStatus[block.SrcNodeId - 1].sensorLeds.length; i++)
                            {
                                if (nodesStatus[block.SrcNodeId - 1].sensorLeds[i] != null)
                                {
                                    if ((block.Parameter & (1 << i)) != 0)
                                        nodesStatus[block.SrcNodeId - 1].sensorLeds[i].setImageBitmap(bmpLedOn);
                                    else
                                        nodesStatus[block.SrcNodeId - 1].sensorLeds[i].setImageBitmap(bmpLedOff);
                                }
                            }
                        }

                        nodesStatus[block.SrcNodeId - 1].sensorsState = sensorsState & 0x3F;
                    }

                    // отображение времени устройства
                    if(nodesStatus[block.SrcNodeId - 1].timeVal != null)
                    {
                        cal.setTimeInMillis(block.TimeStamp_s * 1000L);
                        nodesStatus[block.SrcNodeId - 1].timeVal.setText(ChronoParams.dateTimeFormatter.format(cal.getTime()));
                    }
                }
                break;
            case ChronoParams.SIGNALBREAK: // сигнал с датчика
                // Every break is acknowledged to its node before any filtering, so breaks that are
                // later dropped or locked out are still confirmed.
                deviceExchangeThread.sendBreakAck(block);

                // Seconds and milliseconds are combined: 1200 s and 345 ms give 1200345 ms. A zero
                // from preProcessBreakSignal drops the break completely.
                if(dataProcessor.preProcessBreakSignal(block.SrcNodeId, block.Parameter, block.TimeStamp_s * 1000L + block.TimeStamp_ms) != 0)
                {
                    // Two parameter cases from block 1 are handled before the lock check, so they
                    // work while input is locked. Parameter 9 runs hwStartButton. Parameters 15
                    // and 6 make the active race current and unlock input.
                    if(block.SrcNodeId == 1 && block.Parameter == 9)
                    {
                        hwStartButton();
                    }
                    if(block.SrcNodeId == 1 && (block.Parameter == 15 || block.Parameter == 6))
                    {
                        dataProcessor.setActiveRaceToCurrent();
                        blockSwitch.setChecked(false);
                    }
                    // With the lock switch on, breaks stop here after the special cases above. In
                    // drag mode they always reach processBreakSignal.
                    if(blockSwitch.isChecked() == true && raceMode != ChronoParams.MODE_DRAG)
                        break;
                    int result = dataProcessor.processBreakSignal(block.SrcNodeId, block.Parameter, block.TimeStamp_s * 1000L + block.TimeStamp_ms,
                                                             restartSwitch, blockSwitch, 0);
                    // A result of 1 selects the last row of the main list.
                    if(result == 1)
                    {
                        mlAdapter.selectLast();
                    }
                }
                break;
            case ChronoParams.SIGNALSTARTSEQ:
                // сигнал старт
                deviceExchangeThread.sendStartAck(block.SrcNodeId);
                break;
            case ChronoParams.RESETFSACK:
                // сброс фальшстарта
                deviceExchangeThread.sendResetFsAck(block.SrcNodeId);
                break;
            case ChronoParams.XBEEMASKLINES:
                // блок старта подтвердил установленную маску датчиков
                if(block.SrcNodeId == 1 && block.Parameter == maskToSet)
                {
                    // Confirmation counts only when block 1 echoes exactly the pending maskToSet.
                    // An echo of an older mask leaves the resend running.
                    imgReady.setImageBitmap(bmpLedOn);
                    sendMaskVal = 0;
                }
                break;
            // Only the two-lane branch of restartChangedListener turns the prepared lamp off
            // again.
            case ChronoParams.PREPARESTART:
                // стартовые системы готовы
                imgPrepared.setImageBitmap(bmpLedOn);
                break;
        }
    }

    /**
     * Toggling the switch runs its listener, which records BLOCK_ON or BLOCK_OFF. The view
     * argument is not used.
     */
    public void reswitchBlock(View view) {
        blockSwitch.setChecked(!blockSwitch.isChecked());
    }

    /**
     * Only a click on the restartText view toggles the switch. Every call, including one with a
     * null view, sends setDetectorTimeout with 2000 to blocks 1, 2, 4 and 5, which are the blocks
     * that have sensor lamps.
     */
    public void reswitchRestart(View view) {
        if(view != null && view.getId() == R.id.restartText)
            restartSwitch.setChecked(!restartSwitch.isChecked());
        deviceExchangeThread.setDetectorTimeout(2000, 1);
        deviceExchangeThread.setDetectorTimeout(2000, 2);
        deviceExchangeThread.setDetectorTimeout(2000, 4);
        deviceExchangeThread.setDetectorTimeout(2000, 5);
    }

    /**
     * Starts a race by flag, without the start lights. It records START_FLAG, unlocks input and
     * marks the start as free (inputFreeStart = 1). Placeholder entries and number prompts are
     * created only when no numbers were entered beforehand and the active race is missing or
     * already used. It then calls freeStart and flagStart, resets the restart switch and
     * readiness, and clears the scoreboard.
     */
    public void startNoLightClick(View view)
    {
        mlAdapter.filterContent("");

        // START_FLAG marks this button. The other start paths use START_LIGHT and
        // START_HW_BUTTON.
        dataProcessor.preProcessBreakSignal(0, ChronoParams.START_FLAG, lastTimeStamp);

        blockSwitch.setChecked(false);

        waitForStart = 1;
        inputFreeStart = 1;

        // readyToStart is set to 1 by the restart switch and by hwStartButton. In that state no
        // placeholder race or number prompt is created here.
        if (dataProcessor.readyToStart == 0)
        {
            TwoLanesRaceRecord existingRace = dataProcessor.getActiveRace();
            // A race counts as used once it has a start time or any hit on either lane. Only then
            // is a new one created.
            if(existingRace == null || existingRace.StartHitTimestamp != 0 || existingRace.LeftHits.size() > 0 || existingRace.RightHits.size() > 0)
            {
                // The new race is made first, so the placeholders land on it and not on the race
                // before it.
                dataProcessor.freeStart();
                // The placeholders are setStartNum(-1, -1) for single-lane modes, and -1 on the
                // left and -2 on the right for two-lane records. The number dialogs later replace
                // them, and printDragResult treats them as having no racer.
                dataProcessor.setStartNum(-1, -1);
                dataProcessor.setDragStartNum(-1, -1, 0, inputFreeStart, 0);
                dataProcessor.setDragStartNum(-2, -1, 1, inputFreeStart, 0);
                mlAdapter.notifyDataSetChanged();
                mlAdapter.selectLast();

                if (raceMode == ChronoParams.MODE_DRAG || raceMode == ChronoParams.MODE_TWO_LANES ||
                    raceMode == ChronoParams.MODE_TWO_LANES_AFTER || raceMode == ChronoParams.MODE_TWO_LANES_BEFORE)
                    inputDragNum(0, null);
                else
                {
                    inputNum();
                }
            }
        }

        dataProcessor.freeStart();

        // ignore_reset is consumed by the next run of restartChangedListener, whatever change
        // triggers it. It is set before setChecked(false), so a switch that was on turns off
        // without running the start-finish branch.
        if(raceMode == ChronoParams.MODE_SINGLE_START_FIN)   // для старт-финиш не обрабатывать следующее переключение флажка рестарта
            ignore_reset = true;

        restartSwitch.setChecked(false);

        // readyToStart is cleared after the prompts, so the next start again checks the active
        // race and makes new placeholders.
        dataProcessor.readyToStart = 0;

        // старт по флагу
        dataProcessor.flagStart();

        scoreboard.clearScoreboard();
    }

    /**
     * Handles the start button on block 1 (break parameter 9) and acts only when start by light is
     * on. If no numbers were entered yet, it creates the placeholder race, marks it ready and
     * calls startButtonClick, which then skips its own placeholders and number prompts. If numbers
     * were entered, it calls startButtonClick directly. With start light off, only the
     * START_HW_BUTTON event is recorded.
     */
    public void hwStartButton()
    {
        // START_HW_BUTTON marks this path.
        dataProcessor.preProcessBreakSignal(0, ChronoParams.START_HW_BUTTON, lastTimeStamp);

        if (dataProcessor.readyToStart == 0)
        {
            if(useStartLight.isChecked())
            {
                dataProcessor.startByLight();
                dataProcessor.setStartNum(-1, -1);
                dataProcessor.setDragStartNum(-1, -1, 0, inputFreeStart, 0);
                dataProcessor.setDragStartNum(-2, -1, 1, inputFreeStart, 0);
                mlAdapter.notifyDataSetChanged();
                mlAdapter.selectLast();
                dataProcessor.readyToStart = 1;
                startButtonClick(null);
            }
        }
        else
        {
            if(useStartLight.isChecked())
                startButtonClick(null);
        }
    }

    /**
     * Created in onCreate around deviceExchangeThread. It is cleared at each start and redrawn
     * when lane numbers are entered.
     */
    ScoreboardController scoreboard = null;

    /**
     * Light start. It unlocks input, marks the start as not free (inputFreeStart = 0), records
     * START_LIGHT, arms the processor with startByLight and sends the countdown command to block
     * 1. Placeholders and number prompts appear only when readyToStart is 0. Afterwards
     * readyToStart, the restart switch and the scoreboard are reset as in the flag start.
     */
    public void startButtonClick(View view)
    {
        // сбросить фильтрацию списка
        mlAdapter.filterContent("");
        blockSwitch.setChecked(false);
        // inputFreeStart is set before the placeholders and prompts below, so they carry 0.
        inputFreeStart = 0;

        // START_LIGHT marks this button.
        dataProcessor.preProcessBreakSignal(0, ChronoParams.START_LIGHT, lastTimeStamp);

        dataProcessor.startByLight();

        if (dataProcessor.readyToStart == 0)
        {
            dataProcessor.setStartNum(-1, -1);
            dataProcessor.setDragStartNum(-1, -1, 0, inputFreeStart, 0);
            dataProcessor.setDragStartNum(-2, -1, 1, inputFreeStart, 0);
            mlAdapter.selectLast();
            mlAdapter.notifyDataSetChanged();
        }

        int lastStartTime = (int) nodesStatus[0].lastTimestamp;
        int countdownCommand = ChronoParams.STARTCNTDWN;

        if(raceMode == ChronoParams.MODE_DRAG || raceMode == ChronoParams.MODE_TWO_LANES ||
           raceMode == ChronoParams.MODE_TWO_LANES_AFTER || raceMode == ChronoParams.MODE_TWO_LANES_BEFORE)
        {
            // The two-lane modes send STARTCNTDWN2 to block 1 and the others STARTCNTDWN. The
            // ProStart flag is passed in both cases.
            countdownCommand = ChronoParams.STARTCNTDWN2;
        }
        else
        {
            countdownCommand = ChronoParams.STARTCNTDWN;
        }

        if(nodesStatus[2].lastTimestamp > lastStartTime)
            lastStartTime = (int) nodesStatus[2].lastTimestamp;

        deviceExchangeThread.sendStartCountdown(0, 1, countdownCommand, useProStart);

        // Prompts come after the countdown has been sent. Two-lane modes ask for the left and then
        // the right number through inputDragNum; the other modes ask for one number.
        if (dataProcessor.readyToStart == 0)
        {
            if(raceMode == ChronoParams.MODE_DRAG || raceMode == ChronoParams.MODE_TWO_LANES ||
               raceMode == ChronoParams.MODE_TWO_LANES_AFTER || raceMode == ChronoParams.MODE_TWO_LANES_BEFORE)
                inputDragNum(0, null);
            else
            {
                inputNum();
            }
        }

        if(raceMode == ChronoParams.MODE_SINGLE_START_FIN)   // для старт-финиш не обрабатывать следующее переключение флажка рестарта
            ignore_reset = true;

        restartSwitch.setChecked(false);

        dataProcessor.readyToStart = 0;

        scoreboard.clearScoreboard();
    }

    // обработчик кнопки удаления заездов
    public void deleteRecord(View view)
    {
        // сбросить старт
        dataProcessor.readyToStart = 0;
        // вывод диалога подтверждения удаления
        mlAdapter.yesnoconfirmdelete(0);
    }

    // остановка фоновых задач
    @Override
    protected void onDestroy()
    {
        // The serial port is closed before the tasks are cancelled, and the timer stops, so no
        // more disconnect reports reach the exchange task. cancel(true) allows each AsyncTask
        // thread to be interrupted.
        Log.d("chronos", "onDestroy");
        deviceExchangeThread.closePort();
        stateTimer.cancel();
        saveFileTask.cancel(true);
        btService.cancel(true);
        deviceExchangeThread.cancel(true);
        resultsCalculator.cancel(true);
        super.onDestroy();
    }


    /**
     * Asks for a name and switches to that event. loadEvent creates the folder if it is missing
     * and reloads everything, and saveConfig stores the name so the next launch opens the same
     * event. Entering the name of an existing folder reopens that event.
     */
    public void makeNewEvent()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Новое мероприятие");
        builder.setMessage("Название мероприятия");
        final EditText inputName = new EditText(this);

        builder.setView(inputName);

        builder.setPositiveButton("ОК", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dlg, int which)
            {
                eventName = inputName.getText().toString();
                // An empty name takes the day's name, as at the start.
                if (eventName.isEmpty())
                    eventName = new SimpleDateFormat("dd_MM_yyyy").format(new Date(System.currentTimeMillis()));
                loadEvent();
                try
                {
                    saveConfig();
                } catch (IOException e)
                {
                    return;
                }
            }
        });

        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dlg, int which)
            {
                return;
            }
        });

        builder.show();
    }

    /**
     * Formats one lane of a two-lane record as text lines for the Bluetooth printer, centred on a
     * 32-character line. The text is encoded in cp1251, the Windows Cyrillic code page, so the
     * Russian labels print. pHeader comes from the settings and is printed at the top.
     */
    class ResultsPrinter
    {
        public String pHeader = ">ChronosWireless timing system <";
        String charset = "cp1251";

        public void printDragResult(int laneNum, TwoLanesRaceRecord rec)
        {
            String spaces = "";
            int racerNum;
            int classId;
            long TIME, RT, SIXTY_FT;
            float speed;
            String hitDate = "";

            // Lane 0 reads the left fields of the record; any other value reads the right fields.
            if(laneNum == 0)
            {
                racerNum = rec.LeftNum;
                classId = rec.LeftClass;
                TIME = rec.LeftClearTime;
                RT = rec.LeftRT;
                SIXTY_FT = rec.Left60ft;
                speed = rec.LeftSpeed;
                // время первой ненулевой отсечки на дорожке
                for(int i = 0; i < rec.LeftHits.size(); i++)
                {
                    TwoLanesHit hit = rec.LeftHits.get(i);
                    if(hit.Timestamp != 0)
                    {
                        hitDate = ChronoParams.dateFormatter.format(new Date(hit.Timestamp));
                        break;
                    }
                }
            }
            else
            {
                racerNum = rec.RightNum;
                classId = rec.RightClass;
                TIME = rec.RightClearTime;
                RT = rec.RightRT;
                SIXTY_FT = rec.Right60ft;
                speed = rec.RightSpeed;
                // время первой ненулевой отсечки на дорожке
                for(int i = 0; i < rec.RightHits.size(); i++)
                {
                    TwoLanesHit hit = rec.RightHits.get(i);
                    if(hit.Timestamp != 0)
                    {
                        hitDate = ChronoParams.dateFormatter.format(new Date(hit.Timestamp));
                        break;
                    }
                }
            }

            // заголовок не длиннее 32 символов, по центру
            pHeader = pHeader.substring(0, Math.min(32, pHeader.length()));

            // Centring pads (32 - length) / 2 spaces, so a 20-character header gets 6. The
            // truncation above is written back into pHeader, so a longer header stays shortened
            // for later prints and for saveConfig.
            String curHeader = "";
            for(int i = 0; i < (32 - pHeader.length())/2; i++)
                curHeader += " ";

            btService.sendMessage(curHeader + pHeader + "\n", charset);

            RacerItem ri = null;
            String num;
            String name = "_________________________";
            String car, cat, catName;

            // Numbers 0, -1 and -2 are blank or placeholder values and print as a line of
            // underscores. The name, car, class and city lines are printed only when the number is
            // found in the registration.
            if(racerNum != 0 && racerNum != -1 && racerNum != -2)
            {
                ri = regInfo.findRacer(racerNum);
                num = rec.formatNum(laneNum);
                if(ri != null)
                {
                    name = ri.racerName.substring(0, Math.min(25, ri.racerName.length()));
                    car = ri.racerCar.substring(0, Math.min(25, ri.racerCar.length()));
                    // cat holds the city and catName the class name. Each field is cut to 25
                    // characters.
                    cat = ri.racerCity.substring(0, Math.min(25, ri.racerCity.length()));

                    catName = "_________________________";
                    ClassItem ci = regInfo.findClassById(classId);
                    if(ci != null)
                        catName = ci.className.substring(0, Math.min(25, ci.className.length()));
                }
                else
                {
                    car = "_________________________";
                    catName = "_________________________";
                    cat = "_________________________";
                }
            }
            else
            {
                num = "__________";
                car = "_________________________";
                catName = "_________________________";
                cat = "_________________________";
            }

            btService.sendMessage("№      " + num + "\n",
                    charset);

            if(ri != null) {
                btService.sendMessage("Имя  : " + name + "\n", charset);
                btService.sendMessage("Марка: " + car + "\n", charset);
                btService.sendMessage("Класс: " + catName + "\n", charset);
                btService.sendMessage("Город: " + cat + "\n", charset);
            }

            // The RT, 60ft and speed lines are skipped when their value is zero. ET is always
            // printed, and ET+RT whenever the sum is not zero. Speed goes to formatSpeed in
            // tenths, so 187.5 becomes 1875.
            if(RT != 0)
                btService.sendMessage("      RT:   " + ChronoParams.formatDragResult(RT) + " c\n", charset);

            if(SIXTY_FT != 0)
                btService.sendMessage("    60ft:   " + ChronoParams.formatDragResult(SIXTY_FT) + " c\n", charset);

            btService.sendMessage("      ET:   " + ChronoParams.formatDragResult(TIME) + " c\n", charset);

            if(speed != 0)
                btService.sendMessage("   Speed:   " + ChronoParams.formatSpeed((long)(speed * 10)) + " км/ч\n", charset);


            long etRt = RT + TIME;
            if(etRt != 0)
                btService.sendMessage("   ET+RT:   " + ChronoParams.formatDragResult(etRt) + " c\n", charset);

            // The date of the lane's first nonzero hit is centred the same way. With no such hit,
            // the line is 16 spaces followed by an empty date.
            for(int i = 0; i < (32 - hitDate.length())/2; i++)
                spaces += " ";

            btService.sendMessage("\n" + spaces + hitDate + "\n",
                    "cp1251");

            btService.sendMessage("\n\n"
                    , "cp1251");
        }
    }

    ResultsPrinter resultsPrinter = new ResultsPrinter();

    /**
     * The small buttons only forward to the main list adapter.
     */
    public void smallPLClick(View view)
    {
        mlAdapter.switchPLAP();
    }

    public void smallFClick(View view)
    {
        mlAdapter.addFailRecord();
    }

    public void smallNClick(View view)
    {
        mlAdapter.inputNumber();
    }

    public void setPenaltyClick(View view)
    {
        mlAdapter.inputPenalty();
    }

    /**
     * Printer task, started in onCreate with btHandler and cancelled in onDestroy. printDragResult
     * writes through it.
     */
    BluetoothPrinterThread btService = null;
    BTHandler btHandler = new BTHandler();

    /**
     * Created as a field initializer on the main thread without a Looper, so printer messages are
     * handled on the main thread and may draw imgBTPrinter.
     */
    class BTHandler extends Handler
    {
        /**
         * Only PRINTER_STATE is handled. arg1 PRINTER_CONNECT turns the printer lamp on,
         * PRINTER_DISCONNECT turns it off, and any other value is ignored.
         */
        public void handleMessage(android.os.Message msg)
        {
            if(msg.what == BluetoothPrinterThread.PRINTER_STATE)
            {
                if(msg.arg1 == BluetoothPrinterThread.PRINTER_CONNECT)
                {
                    if(imgBTPrinter != null)
                        imgBTPrinter.setImageBitmap(bmpLedOn);
                }
                if(msg.arg1 == BluetoothPrinterThread.PRINTER_DISCONNECT)
                {
                    if(imgBTPrinter != null)
                        imgBTPrinter.setImageBitmap(bmpLedOff);
                }
            }
        }
    }

    // сброс фальшстарта на блоках 1 и 3
    public void resetClick(View view)
    {
        // A reset goes to block 1 and block 3 (index 2) only while their link is up. linkStatus is
        // cleared when a link times out, so a block that has dropped is skipped.
        if(nodesStatus[0].linkStatus != 0)
            deviceExchangeThread.sendResetFalseStart(1);
        if(nodesStatus[2].linkStatus > 0)
            deviceExchangeThread.sendResetFalseStart(3);
    }

    /**
     * Only a changed address asks the calculator to recalculate; setting the same address again
     * changes nothing else.
     */
    public void setTVAddr(String addr)
    {
        if(!addr.equals(tvAddr))
            resultsCalculator.recalculateResults = true;
        tvAddr = addr;
    }

    // скрыть протокол входов
    public void hideHitsLog(View view)
    {
        // The log panel is only hidden. The show_hit_log menu item toggles it back.
        LinearLayout logContainer = (LinearLayout) findViewById(R.id.logContainer);
        logContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * selectedItem is checked against both ends of hitsLog, so -1 or an index past the end does
     * nothing. The hit goes through processBreakSignal again with 1 as the last argument, where
     * live breaks pass 0, and without preProcessBreakSignal.
     */
    public void processHitFromLog(View view)
    {
        // повторно обработать выбранную отсечку из журнала
        if(dataProcessor.hitsLogAdapter.selectedItem >= 0 && dataProcessor.hitsLogAdapter.selectedItem < dataProcessor.hitsLog.size())
        {
            HitDescription item = dataProcessor.hitsLog.get(dataProcessor.hitsLogAdapter.selectedItem);

            int result = dataProcessor.processBreakSignal(item.GateId, item.SignalId, item.TimeStamp,
                    restartSwitch, blockSwitch, 1);
            if(result == 1)
                mlAdapter.notifyDataSetChanged();
        }
    }

    int disableSearch = 0;

    public void btnResetSearchClick(View view)
    {
        // disableSearch is raised before setText, so the watcher skips the change that setText
        // causes. The filter is then cleared directly.
        disableSearch = 1;
        eSearchNum.setText("");
        mlAdapter.filterContent("");

        mlAdapter.notifyDataSetChanged();
        mlAdapter.selectLast();
    }

    /**
     * Reads settings.ini line by line, splitting each line at ':' and matching on the key; keys
     * with no branch here, such as AppTheme, are ignored. Values for EventName, SiteURL and
     * PrintHeader are rejoined with ':' so they may contain colons: 'SiteURL:a:b' gives 'a:b'. It
     * only stores values; onCreate applies raceMode later through switchRaceMode.
     */
    public void loadConfig() throws IOException
    {
        String filePath = getFilesDir().getAbsolutePath() + "/settings.ini";

        FileInputStream fInstr = new FileInputStream(filePath);

        BufferedReader reader = new BufferedReader(new InputStreamReader(fInstr));

        String curLine;
        String[] parts;
        String restoreStr;
        do
        {
            curLine = reader.readLine();
            // End of file is the only exit from the do-while(true) loop.
            if(curLine == null)
                break;
            parts = curLine.split(":");
            if(parts[0].equals("RaceMode"))
            {
                int raceMode = Integer.parseInt(parts[1]);
                this.raceMode = raceMode;
            }
            else
                if(parts[0].equals("EventName"))
                {
                    // A key with nothing after the colon keeps the previous value.
                    if(parts.length > 1)
                    {
                        restoreStr = parts[1];
                        for(int i = 2; i < parts.length; i++)
                            restoreStr += ":" + parts[i];
                        eventName = restoreStr;
                    }
                }
        else
                if(parts[0].equals("SiteURL"))
                {
                    if(parts.length > 1)
                    {
                        restoreStr = parts[1];
                        for(int i = 2; i < parts.length; i++)
                            restoreStr += ":" + parts[i];
                        resultsCalculator.siteAddress = restoreStr;
                    }
                }
                else
                if(parts[0].equals("SendToSite"))
                    resultsCalculator.sendToSite = Integer.parseInt(parts[1]);
                else
                if(parts[0].equals("SendToTV"))
                    resultsCalculator.sendToTV = Integer.parseInt(parts[1]);
                else
                if(parts[0].equals("UseStartLight"))
                    if(Integer.parseInt(parts[1]) != 0)
                        useStartLight.setChecked(true);
                    else
                        useStartLight.setChecked(false);
                else
                if(parts[0].equals("ProStart"))
                    useProStart = Integer.parseInt(parts[1]);
                else
                if(parts[0].equals("AutoCheck"))
                    autoCheck = Integer.parseInt(parts[1]);
                else
                if(parts[0].equals("CalcClear"))
                    calcClearResult = Integer.parseInt(parts[1]);
                else
                if(parts[0].equals("SpeedTrapDistance"))
                {
                    // A malformed distance falls back to 20.0 instead of throwing.
                    float sptDistance = 20.0f;
                    try
                    {
                        sptDistance = Float.parseFloat(parts[1]);
                    } catch (NumberFormatException e)
                    {
                    }
                    speedTrapDistance = sptDistance;
                }
                else
                if(parts[0].equals("PrintHeader"))
                {
                    if(parts.length > 1)
                    {
                        restoreStr = parts[1];
                        for(int i = 2; i < parts.length; i++)
                            restoreStr += ":" + parts[i];
                        resultsPrinter.pHeader = restoreStr;
                    }
                }
                else
                if(parts[0].equals("ShowWinner"))
                {
                    if(parts.length > 1)
                        displayWinner = Integer.parseInt(parts[1]);
                }
                else
                if(parts[0].equals("ClassesWhithoutReg"))
                {
                if(parts.length > 1)
                    classesWhithoutReg = Integer.parseInt(parts[1]);
                }
                else
                if(parts[0].equals("InvertScoreboard"))
                {
                    if(parts.length > 1)
                        invertScoreboard = Integer.parseInt(parts[1]);
                }
                else
                if(parts[0].equals("Brightness"))
                {
                    // Brightness and ScoreboardShowETRT are trimmed before parsing, so only these
                    // two keys accept surrounding spaces.
                    if(parts.length > 1)
                        startBrightness = Integer.parseInt(parts[1].trim());
                }
                else
                if(parts[0].equals("ScoreboardShowETRT"))
                {
                    if(parts.length > 1)
                        scoreboardShowETRT = Integer.parseInt(parts[1].trim());
                }
        } while(true);

        reader.close();
        fInstr.close();
    }

    /**
     * Rewrites settings.ini from scratch with the current fields, one key:value line each.
     * String.getBytes uses the platform default charset, which matches the default
     * InputStreamReader in loadConfig.
     */
    public void saveConfig() throws IOException
    {
        String filePath = getFilesDir().getAbsolutePath() + "/settings.ini";

        FileOutputStream fOutstr = new FileOutputStream(filePath);

        fOutstr.write(String.format("RaceMode:%d\n", raceMode).getBytes());
        fOutstr.write(String.format("EventName:%s\n", eventName).getBytes());
        fOutstr.write(String.format("AppTheme:%d\n", AppTheme).getBytes());
        fOutstr.write(String.format("SiteURL:%s\n", resultsCalculator.siteAddress).getBytes());
        fOutstr.write(String.format("SendToSite:%d\n", resultsCalculator.sendToSite).getBytes());
        fOutstr.write(String.format("SendToTV:%d\n", resultsCalculator.sendToTV).getBytes());
        fOutstr.write(String.format("ShowWinner:%d\n", displayWinner).getBytes());
        fOutstr.write(String.format("InvertScoreboard:%d\n", invertScoreboard).getBytes());
        fOutstr.write(String.format("ScoreboardShowETRT:%d\n", scoreboardShowETRT).getBytes());
        fOutstr.write(String.format("ProStart:%d\n", useProStart).getBytes());
        fOutstr.write(String.format("AutoCheck:%d\n", autoCheck).getBytes());
        fOutstr.write((useStartLight.isChecked() ? "UseStartLight:" + "1\n" : "UseStartLight:" + "0\n").getBytes());
        fOutstr.write(String.format("CalcClear:%d\n", calcClearResult).getBytes());
        // The distance keeps one decimal place. 20.5 becomes 205 and is written as 20.5; further
        // digits are dropped, so 20.57 is also saved as 20.5.
        fOutstr.write(String.format("SpeedTrapDistance:%d.%d\n", (int)(speedTrapDistance * 10)/10, (int)(speedTrapDistance * 10)%10).getBytes());
        fOutstr.write(String.format("UseStartLight:%d\n", useStartLight.isChecked() ? 1 : 0).getBytes());
        fOutstr.write(String.format("PrintHeader:%s\n", resultsPrinter.pHeader).getBytes());
        fOutstr.write(String.format("ClassesWhithoutReg:%d\n", classesWhithoutReg).getBytes());
        // %s applied to an int prints its decimal value, the same as %d.
        fOutstr.write(String.format("Brightness:%s\n", startBrightness).getBytes());

        fOutstr.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * This also runs right after onCreate. It rereads the registrations from pathToEvent, which
     * loadEvent has set, so changes made on the registration screen appear.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // обновить информацию о возможно измененной базе участников
        regInfo.loadFromFile(pathToEvent);
    }

    /**
     * When absent, the Num, Event and Timestamp extras default to 0, -1 and 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULTS_SCREEN_RETURN is the results screen. RESULT_OK scrolls to the chosen entry, and
        // any other result just refreshes the list.
        if(requestCode == ChronoParams.RESULTS_SCREEN_RETURN)
        {
            if (resultCode == RESULT_OK)
            {
                int newSelectedItem = data.getIntExtra("Num", 0);
                int eventId = data.getIntExtra("Event", -1);
                long timestamp = data.getLongExtra("Timestamp", 0);

                mlAdapter.scrollTo(newSelectedItem, eventId, timestamp);
            }
            else
                mlAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One entry per node id minus one. View fields stay null for nodes without that indicator. The
     * status fields remember what each lamp shows, so processDataFromBlock and the handler redraw
     * a lamp only when it changes.
     */
    class NodeStatus
    {
        // состояние сенсоров
        int sensorsState;
        // индикатор линка (связи с нижним уровнем)
        ImageView linkLed = null;
        // индикатор статуса синхронизации
        ImageView syncLed = null;
        // индикатор времени на устройстве
        TextView timeVal = null;
        // индикаторы состояния сенсоров
        ImageView[] sensorLeds = {null, null, null, null, null, null};
        // время до окончания таймаута связи
        int linkTimeout = 0;
        // время последнего информационного блока
        long lastTimestamp = 0;
        // состояние синхронизации
        int syncStatus = 0;
        // статус связи
        int linkStatus = 0;
    }


    // функция, вызываемая при выборе пункта меню
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items that return true stop here. The two print items and the hit-log toggle use break
        // and so also reach super.onOptionsItemSelected.
        int id = item.getItemId();

        switch (id)
        {
            case R.id.action_settings:
                // The settings screen receives the current values as extras and is started without
                // a request code. In this class, new settings are taken in by the UPDATE_CONFIG
                // branch of updateStateHandler.
                Intent intent = new Intent(this, SettingsActivity.class);

                intent.putExtra("SiteURL", resultsCalculator.siteAddress);
                intent.putExtra("SendToSite", resultsCalculator.sendToSite);
                intent.putExtra("SendToTV", resultsCalculator.sendToTV);
                intent.putExtra("ShowWinner", displayWinner);
                intent.putExtra("InvertScoreboard", invertScoreboard);
                intent.putExtra("ScoreboardShowETRT", scoreboardShowETRT);
                intent.putExtra("raceMode", raceMode);
                intent.putExtra("ProStart", useProStart);
                intent.putExtra("AutoCheck", autoCheck);
                intent.putExtra("SpeedTrapDistance", speedTrapDistance);
                intent.putExtra("PrintHeader", resultsPrinter.pHeader);
                intent.putExtra("ClassesWhithoutReg", classesWhithoutReg);
                intent.putExtra("StartBrightness", startBrightness);

                startActivity(intent);
                return true;
            case R.id.racers_registration:
                intent = new Intent(this, RegistrationActivity.class);
                intent.putExtra("pathToEvent", pathToEvent);
                intent.putExtra("eventName", eventName);
                startActivity(intent);
                return true;
            case R.id.new_event:
                makeNewEvent();
                return true;
            case R.id.delete_all:
                // удалить все заезды
                mlAdapter.yesnoconfirmdelete(1);
                return true;
            case R.id.show_results:
            {
                // Hits are recalculated before the results screen opens. Its answer arrives in
                // onActivityResult under RESULTS_SCREEN_RETURN.
                dataProcessor.recalculateHits();
                // открыть окно с результатами
                intent = new Intent(this, ResultsActivity.class);
                intent.putExtra("eventName", eventName);
                intent.putExtra("pathToEvent", pathToEvent);
                intent.putExtra("calcClearMode", calcClearResult);
                startActivityForResult(intent, ChronoParams.RESULTS_SCREEN_RETURN);
                return true;
            }
            case R.id.open_event:
                // переключение между ранее созданными папками соревнований
                openEvent();
                return true;
            case R.id.printLeft:
                // печать результата левой дорожки
                mlAdapter.print_result(0, 0);
                break;
            case R.id.printRight:
                // печать результата правой дорожки
                mlAdapter.print_result(0, 1);
                break;
            // Export errors only go to the stack trace; the item still counts as handled.
            case R.id.export_log_to_xls:
                try
                {
                    dataProcessor.exportLogToExcel();
                } catch (WriteException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                return true;
            // undelete changes the processor's data, so the adapter is told to redraw.
            case R.id.undelete_last:
                dataProcessor.undelete();
                mlAdapter.notifyDataSetChanged();
                return true;
            case R.id.show_hit_log:
                // The log container switches between visible and invisible. While invisible, it
                // still takes up its space in the layout.
                LinearLayout logContainer = (LinearLayout) findViewById(R.id.logContainer);
                // для видимой панели - спрятать, для невидимой - показать
                if(logContainer.getVisibility() == View.VISIBLE)
                {
                    logContainer.setVisibility(View.INVISIBLE);
                }
                else
                {
                    logContainer.setVisibility(View.VISIBLE);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists each directory in the app's files folder as a button. Tapping one dismisses the
     * dialog, makes it the current event, reloads it and saves the name to settings.ini. Only
     * folders pass the filter, so files such as settings.ini are not listed.
     */
    public void openEvent()
    {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle("Открыть мероприятие");
        // создать список папок соревнований
        File file_dir = new File(getFilesDir() + "/");
        File[] files = file_dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if(pathname.isDirectory())
                    return true;
                else
                    return false;
            }
        });

        dlg.setNegativeButton("Отмена", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                return;
            }
        });

        final AlertDialog d = dlg.create();

        // One listener serves all the buttons and reads the folder name from the button text.
        View.OnClickListener ocl = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                d.dismiss();
                eventName = ((Button)v).getText().toString();
                loadEvent();
                try {
                    saveConfig();
                } catch (IOException e) {
                    return;
                }
            }
        };

        // The buttons sit in a vertical layout inside a scroll view, so a long list of events can
        // be scrolled.
        ScrollView sv = new ScrollView(this);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        // добавить все найденные папки
        for(File file: files)
        {
            Button b = new Button(this);
            b.setText(file.getName());
            b.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
            b.setOnClickListener(ocl);
            ll.addView(b);
        }

        sv.addView(ll);
        d.setView(sv);

        d.show();
    }

    /**
     * Switches everything to the folder of eventName. It sets the action-bar title with the mode
     * name and creates the folder and its photos subfolder when missing. It then reloads the
     * registrations, the hit log and the results into the current processor and selects the last
     * row. It needs dataProcessor and mlAdapter, which switchRaceMode builds before any call here.
     */
    public void loadEvent()
    {
        pathToEvent = getFilesDir().getAbsolutePath() + "/" + eventName;

        String title = getResources().getString(R.string.app_name) + "      " + eventName;

        // A mode value without a case leaves the title without a mode suffix.
        switch (raceMode)
        {
            case ChronoParams.MODE_LAP_SINGLE:
                title += " (Круг 1 створ)";
                break;
            case ChronoParams.MODE_SINGLE_START_FIN:
                title += " (Старт-финиш 2 створа)";
                break;
            case ChronoParams.MODE_DRAG:
                title += " (Drag)";
                break;
            case ChronoParams.MODE_TWO_LANES:
                title += " (Круг 2 дорожки, без смены дорожек)";
                break;
            case ChronoParams.MODE_TWO_LANES_AFTER:
                title += " (Круг 2 дорожки, смена дорожек после створа)";
                break;
            case ChronoParams.MODE_TWO_LANES_BEFORE:
                title += " (Круг 2 дорожки, смена дорожек перед створом)";
                break;
        }
        getActionBar().setTitle(title);

        // создать пути, если их нет
        new File(pathToEvent).mkdirs();
        // папка для фотографий
        new File(pathToEvent + "/photos").mkdirs();

        // перезагрузка списка участников
        regInfo.loadFromFile(pathToEvent);
        // загрузка журнала отсечек и результатов
        dataProcessor.loadHitsLog();
        dataProcessor.loadFromFile();

        mlAdapter.selectLast();
    }


    // обработчик нажатий флажка рестарта
    CompoundButton.OnCheckedChangeListener restartChangedListener = new CompoundButton.OnCheckedChangeListener()
    {
        // Each change of the switch, by the user or by setChecked in code, runs this listener
        // unless ignore_reset is set. ignore_reset swallows exactly one run.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (ignore_reset)
            {
                ignore_reset = false;
                return;
            }

            // RESTARTSWITCH marks every change of the restart switch.
            dataProcessor.preProcessBreakSignal(0, ChronoParams.RESTARTSWITCH, lastTimeStamp);

            mlAdapter.filterContent("");
            switch (raceMode)
            {
                // Switching on marks the start ready and asks for the number. Switching off sends
                // number 0 with class -1.
                case ChronoParams.MODE_SINGLE_START_FIN:
                    // режим старт-финиш
                    if (restartSwitch.isChecked())
                    {
                        dataProcessor.readyToStart = 1;
                        inputNum();
                    }
                    else
                    {
                        dataProcessor.setStartNum(0, -1);
                    }
                    break;


                case ChronoParams.MODE_DRAG:
                case ChronoParams.MODE_TWO_LANES:
                case ChronoParams.MODE_TWO_LANES_AFTER:
                case ChronoParams.MODE_TWO_LANES_BEFORE:
                    // режимы с двумя дорожками
                    if (restartSwitch.isChecked())
                    {
                        // Switching on locks input, which records BLOCK_ON, then frees the start,
                        // marks it ready and opens the left-lane dialog. setChecked below returns
                        // the switch to off. That runs this listener again, taking the else
                        // branch, before the outer call continues.
                        inputFreeStart = 1;

                        blockSwitch.setChecked(true);

                        dataProcessor.freeStart();

                        dataProcessor.readyToStart = 1;

                        mlAdapter.selectLast();

                        inputDragNum(0, null);

                        restartSwitch.setChecked(!restartSwitch.isChecked());
                        if(scoreboard.scoreboardType == 152)
                            scoreboard.drawLogo();
                        else
                            scoreboard.drawLogo();
                    }
                    else
                    {
                        dataProcessor.cancelStart();
                    }
                    // The prepared lamp is turned off whenever the switch changes in the two-lane
                    // modes. It comes back on with PREPARESTART.
                    imgPrepared.setImageBitmap(bmpLedOff);
                    // sendStartPrepared is sent on every change in these modes, whether the switch
                    // goes on or off.
                    deviceExchangeThread.sendStartPrepared();
                    break;
                default:
                    // остальные режимы
                    if (restartSwitch.isChecked())
                    {
                        // With start light on, input stays locked until startButtonClick unlocks
                        // it. With a flag start, input is unlocked at once.
                        if (!useStartLight.isChecked())
                            blockSwitch.setChecked(false);
                        else
                            blockSwitch.setChecked(true);
                        inputNum();
                    }
                    else
                    {
                        dataProcessor.setStartNum(0, -1);
                    }
                    break;
            }
        }
    };

    /**
     * Set to 1 for starts by flag or by the restart switch, and to 0 for light starts. It is
     * passed to every setDragStartNum call.
     */
    int inputFreeStart = 0;

    /**
     * This default is also the fallback in loadConfig for a malformed value. The value is copied
     * to resultsCalculator on load and on UPDATE_CONFIG.
     */
    float speedTrapDistance = 20.0f;

    /**
     * Asks for the number on one lane. OK on the left lane opens the right-lane dialog with the
     * same record, so the two prompts run as a chain. Cancel writes the lane's placeholder (-1
     * left, -2 right) and turns the restart switch off. existingRace is null for the left lane and
     * carries LeftNum for the right lane.
     */
    public void inputDragNum(int lane, TwoLanesRaceRecord existingRace)
    {
        this.lane = lane;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(this.lane == 0)
            builder.setTitle("Номер участника на левой дорожке");
        else
            builder.setTitle("Номер участника на правой дорожке");

        View view = getLayoutInflater().inflate(R.layout.inputnum_dialog, null, false);
        final EditText ed = (EditText) view.findViewById(R.id.inputnumEd);
        ed.setInputType(InputType.TYPE_CLASS_NUMBER);
        final RadioGroup rgClasses = (RadioGroup) view.findViewById(R.id.rgSelectClass);

        // When classes are chosen by hand, one radio button is added per registered class, with
        // its view id set to the class id, so getCheckedRadioButtonId returns that id. With
        // nothing checked, the call returns -1.
        if(classesWhithoutReg != 0)
            for(ClassItem item: regInfo.racerClasses)
            {
                RadioButton rb = new RadioButton(this);
                rb.setText(item.className);
                rb.setId(item.classId);
                rgClasses.addView(rb);
            }
        builder.setView(view);

        // The keyboard's Done action clicks OK on inputNumDlg, the dialog created most recently by
        // either input method. Returning false lets the editor handle the action as well.
        ed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if(inputNumDlg != null)
                        inputNumDlg.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
                }
                return false;
            }
        });

        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                restartSwitch.setChecked(false);

                if(MainActivity.this.lane == 0)
                    dataProcessor.setDragStartNum(-1, -1, MainActivity.this.lane, inputFreeStart, 0);
                else
                    dataProcessor.setDragStartNum(-2, -1, MainActivity.this.lane, inputFreeStart, 0);

                mlAdapter.selectLast();
                mlAdapter.notifyDataSetChanged();
            }
        });

        final MainActivity mContext = this;
        final TwoLanesRaceRecord tlrr = existingRace;
        builder.setPositiveButton("ОК", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                int num = -1;
                int reserveTime = 0;
                try
                {
                    num = Integer.parseInt(ed.getText().toString());
                    // reserveTime is the number of characters typed: '0042' gives number 42 and
                    // reserveTime 4. Text that is not a number gives the lane placeholder, and
                    // reserveTime stays 0.
                    reserveTime = ed.getText().toString().trim().length();
                } catch (NumberFormatException e)
                {
                    if(MainActivity.this.lane == 0)
                        num = -1;
                    else
                        num = -2;
                }

                // The left lane starts a fresh record, and the right lane fills the record passed
                // in, so the scoreboard shows both numbers together.
                TwoLanesRaceRecord res = tlrr;
                if(res == null)
                {
                    res = new TwoLanesRaceRecord();
                    res.LeftNum = num;
                }
                else
                    res.RightNum = num;
                // отрисовка номеров участников на табло
                scoreboard.drawResult(res, true, invertScoreboard);

                ClassItem classItem;

                // Without manual classes, the class is looked up from the registration by racer
                // number. findClassInfo also receives this activity and updateStateHandler.
                if(classesWhithoutReg == 0)
                {
                    classItem = regInfo.findClassInfo(num, mContext, updateStateHandler);
                }
                else
                    classItem = regInfo.findClassById(rgClasses.getCheckedRadioButtonId());

                int classId = 0;
                if(classItem != null)
                    classId = classItem.classId;
                else
                    classId = -1;
                // Without a class, the entry is recorded only when regInfo.noClass is 1, and then
                // with class -1. Otherwise nothing is stored and the right-lane dialog does not
                // open.
                if(classItem != null || regInfo.noClass == 1)
                {
                    if (dataProcessor.setDragStartNum(num, classId, MainActivity.this.lane, inputFreeStart, reserveTime) == 1)
                    {
                        mlAdapter.notifyDataSetChanged();
                        mainLV.setSelection(mainLV.getCount() - 1);
                    }
                    if(MainActivity.this.lane == 0)
                        inputDragNum(1, res);
                }
            }
        });

        AlertDialog dlg = builder.create();

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        inputNumDlg = dlg;

        ed.setFocusableInTouchMode(true);
        ed.setFocusable(true);
        ed.requestFocus();

        dlg.show();
        // The dialog's keyboard is forced visible so the number can be typed at once, while the
        // activity window starts with its keyboard hidden.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Single-lane counterpart of inputDragNum. The start number is reset to 0 before the dialog
     * opens, and OK records the typed number with its class. Cancel only turns the restart switch
     * off. Text that is not a number leaves num at -1, so nothing is recorded, and a typed -1 is
     * treated the same way.
     */
    public void inputNum()
    {
        dataProcessor.setStartNum(0, -1);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Номер участника на старте");

        View view = getLayoutInflater().inflate(R.layout.inputnum_dialog, null, false);
        final EditText ed = (EditText) view.findViewById(R.id.inputnumEd);
        ed.setInputType(InputType.TYPE_CLASS_NUMBER);

        // группа выбора класса участника
        final RadioGroup rgClasses = (RadioGroup) view.findViewById(R.id.rgSelectClass);

        if(classesWhithoutReg != 0)
            for(ClassItem item: regInfo.racerClasses)
            {
                RadioButton rb = new RadioButton(this);
                rb.setText(item.className);
                rb.setId(item.classId);
                rgClasses.addView(rb);
            }
        builder.setView(view);

        ed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if(inputNumDlg != null)
                        inputNumDlg.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
                }
                return false;
            }
        });

        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                restartSwitch.setChecked(false);
            }
        });

        final MainActivity mContext = this;

        builder.setPositiveButton("ОК", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                int num = -1;
                try
                {
                    num = Integer.parseInt(ed.getText().toString());
                } catch (NumberFormatException e)
                {
                }

                if (num != -1) {
                    ClassItem classItem;

                    if(classesWhithoutReg == 0)
                    {
                        classItem = regInfo.findClassInfo(num, mContext, updateStateHandler);
                    }
                    else
                        classItem = regInfo.findClassById(rgClasses.getCheckedRadioButtonId());

                    int classId = 0;
                    if(classItem != null)
                        classId = classItem.classId;
                    else
                        classId = -1;
                    if(classItem != null || regInfo.noClass == 1)
                    {
                        if (dataProcessor.setStartNum(num, classId) == 1)
                        {
                            mlAdapter.notifyDataSetChanged();
                            mainLV.setSelection(mainLV.getCount() - 1);
                        }
                    }
                }
            }
        });

        AlertDialog dlg = builder.create();

        inputNumDlg = dlg;

        dlg.show();
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        ed.requestFocus();
    }

    // фабрика рабочих потоков пула
    private static class BackgroundThreadFactory implements ThreadFactory
    {
        /**
         * Pool threads run at minimum priority. The empty uncaught-exception handler replaces the
         * default one, which on Android would end the process.
         */
        private static int sTag = 1;

        @Override
        public Thread newThread(Runnable runnable)
        {
            Thread thread = new Thread(runnable);
            thread.setName("CustomThread" + sTag);
            thread.setPriority(Thread.MIN_PRIORITY);
            // исключения фоновых потоков не обрабатываются
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                }
            });
            return thread;
        }
    }
}
