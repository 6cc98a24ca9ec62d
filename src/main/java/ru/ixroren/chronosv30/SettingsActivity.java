/*
 * Lets the user edit race, scoreboard, site and display settings, loading the current values from
 * the launching intent's extras into the controls and sending them back when the screen is
 * destroyed. Changes go to the main activity as messages on its updateStateHandler: a theme change
 * is sent at once, and UPDATE_CONFIG with a bundle of every value is followed by SAVE_CONFIG in
 * onDestroy. Brightness and detector block timeout go straight to the shared device exchange task.
 * Button handlers are bound by name from the layout.
 */
package ru.ixroren.chronosv30;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class SettingsActivity extends BaseActivity {

    TextView tvsig;

    int remap_i;

    private SeekBar brightnessSeekBar;

    /**
     * Kept so the keyboard's Done action can press this dialog's OK button; it stays null until
     * the first setBlockTimeout call creates the dialog.
     */
    AlertDialog inputTimeoutDlg=null;

    /**
     * Application object that holds the shared main activity and device exchange task that every
     * handler here talks to.
     */
    private Chronos30Application app;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);


        app = ((Chronos30Application) getApplication());


        // A stored theme of 0 selects light; any other value selects dark, matching the arg1 that
        // changeTheme sends.
        if (app.globalMainActivity.AppTheme ==0)
            ((RadioButton)findViewById(R.id.radioThemeLight)).setChecked(true);
        else
            ((RadioButton)findViewById(R.id.radioThemeDark)).setChecked(true);

        CheckBox sendTositeEnabled = (CheckBox) findViewById(R.id.cbSendToSite);

        Intent intent=getIntent();
        Bundle extras = intent.getExtras();

        brightnessSeekBar=(SeekBar) findViewById(R.id.brightnessSeekBar);

        // Without extras every control keeps its layout default, and onDestroy still sends those
        // defaults back.
        if (extras != null) {
            int sendToSite = extras.getInt("SendToSite");
            sendTositeEnabled.setChecked(sendToSite == 1);

            EditText url = (EditText) findViewById(R.id.edSiteAddress);
            url.setText(extras.getString("SiteURL"));

            // The field is only ever enabled here, never disabled, so when site sending is off its
            // state comes from the layout.
            if (sendTositeEnabled.isChecked())
                url.setEnabled(true);

            CheckBox ShowWinner = (CheckBox) findViewById(R.id.cbShowWinner);
            ShowWinner.setChecked(extras.getInt("ShowWinner")==1);

            CheckBox InvertScoreboard = (CheckBox) findViewById(R.id.cbInvertScoreboard);
            InvertScoreboard.setChecked(extras.getInt("InvertScoreboard")==1);

            CheckBox ShowETRT = (CheckBox) findViewById(R.id.cbShowETRT);
            ShowETRT.setChecked(extras.getInt("ScoreboardShowETRT")==1);

            int mode=extras.getInt("raceMode");

            // A mode matching none of these branches leaves every mode button as the layout set
            // it.
            if (mode==ChronoParams.MODE_SINGLE_START_FIN)
                ((RadioButton)findViewById(R.id.rbModeStartFinSingle)).setChecked(true);
            else if (mode==ChronoParams.MODE_LAP_SINGLE)
                ((RadioButton)findViewById(R.id.rbModeSingleLap)).setChecked(true);
            else if (mode==ChronoParams.MODE_DRAG)
                ((RadioButton)findViewById(R.id.rbModeDrag)).setChecked(true);
            else if (mode==ChronoParams.MODE_TWO_LANES)
                ((RadioButton)findViewById(R.id.rbModeTwoLanes)).setChecked(true);
            else if (mode==ChronoParams.MODE_TWO_LANES_AFTER)
                ((RadioButton)findViewById(R.id.rbModeTwoLanesAfter)).setChecked(true);


            ((CheckBox) findViewById(R.id.cbProStart)).setChecked(extras.getInt("ProStart")==1);
            ((CheckBox) findViewById(R.id.cbAutoCheck)).setChecked(extras.getInt("AutoCheck")==1);
            ((EditText) findViewById(R.id.speedTrapDistance)).setText(String.format(Locale.ENGLISH,"%.1f",extras.getFloat("SpeedTrapDistance")));
            ((EditText) findViewById(R.id.printHeader)).setText(extras.getString("PrintHeader"));
            ((CheckBox) findViewById(R.id.cbClassesWhithoutReg)).setChecked(extras.getInt("ClassesWhithoutReg")==1);

            // The seek bar is zero-based and brightness one-based, so a StartBrightness of 5 shows
            // as progress 4. It runs before the listener is attached, so loading the value does
            // not push it to the device.
            brightnessSeekBar.setProgress(extras.getInt("StartBrightness")-1);

        }

        if (brightnessSeekBar!=null){
            brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Each move sends brightness at once, shifted back by one; progress 0 becomes
                    // brightness 1.
                    app.globalDeviceExchangeTask.setBrightness(i+1);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }




    }

    public void changeTheme(View view) {
        RadioButton rb_light=(RadioButton)findViewById(R.id.radioThemeLight);

        // A message obtained from the handler already targets it, so sendToTarget queues it to the
        // main activity.
        Message msg=app.globalMainActivity.updateStateHandler.obtainMessage(ChronoParams.CHANGE_THEME);

        if (rb_light.isChecked())
            msg.arg1=0;
        else
            msg.arg1=1;

        msg.sendToTarget();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here; other items go to the base class.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void SelectRemapSignal(View view) {
    }

    public void changeTimeSettings(View view) {
    }

    public void reloadAddresses(View view) {
    }

    /**
     * Opens a numeric prompt for the block duration in milliseconds and sends the entered value to
     * the device exchange task.
     */
    public void setBlockTimeout(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Длительность блокировки, мс");
        final EditText input = new EditText(this);

        input.setInputType(InputType.TYPE_CLASS_NUMBER);


        // Pre-filled with 2000 and selected on focus, so typing replaces the whole number.
        input.setText("2000");
        input.setSelectAllOnFocus(true);

        builder.setView(input);

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The null check covers the moment before create assigns the dialog; returning
                // false leaves default editor handling in place.
                if (actionId==EditorInfo.IME_ACTION_DONE) {
                    if (inputTimeoutDlg!=null)
                        inputTimeoutDlg.getButton(AlertDialog.BUTTON_POSITIVE).callOnClick();
                }
                return false;
            }
        });

        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Empty text or a number too large for an int throws NumberFormatException,
                    // and then nothing is sent to the device.
                    int value = Integer.parseInt(input.getText().toString());
                    app.globalDeviceExchangeTask.setDetectorTimeout(value,0xff);

                } catch (NumberFormatException ex) {

                }
            }
        });

        // The dialog is created before show so the editor listener can reach its positive button.
        inputTimeoutDlg=builder.create();

        inputTimeoutDlg.show();
    }

    public void changeSiteSettings(View view) {
        // The clicked view is the site checkbox itself, so its state drives the URL field
        // directly.
        CheckBox sendTositeEnabled = (CheckBox) view;

        EditText url=(EditText) findViewById(R.id.edSiteAddress);

        url.setEnabled(sendTositeEnabled.isChecked());


    }

    @Override
    protected void onDestroy() {
        // Collects every control value into one bundle, so the main activity gets the full
        // configuration in a single UPDATE_CONFIG message.
        EditText url=(EditText) findViewById(R.id.edSiteAddress);
        Message msg=app.globalMainActivity.updateStateHandler.obtainMessage(ChronoParams.UPDATE_CONFIG);
        Bundle bundle=new Bundle();
        bundle.putString("url",url.getText().toString());


        EditText eSpeedTrapDistance=(EditText) findViewById(R.id.speedTrapDistance);

        try {
            // Text that does not parse as a float falls back to 20.0. onCreate formats with
            // Locale.ENGLISH so the decimal point is a dot that parseFloat reads, e.g. 20 shows as
            // "20.0".
            bundle.putFloat("SpeedTrapDistance",Float.parseFloat(eSpeedTrapDistance.getText().toString()));
        } catch (NumberFormatException e) {
            bundle.putFloat("SpeedTrapDistance",20.0F);
        }

        EditText eHeaderTitle=(EditText) findViewById(R.id.printHeader);
        bundle.putString("PrintHeader",eHeaderTitle.getText().toString());


        int SendToSite=((CheckBox) findViewById(R.id.cbSendToSite)).isChecked() ? 1 : 0;
        bundle.putInt("sendToSite",SendToSite);

        int ShowWinner=((CheckBox) findViewById(R.id.cbShowWinner)).isChecked() ? 1 : 0;
        bundle.putInt("ShowWinner",ShowWinner);

        int InvertScoreboard=((CheckBox) findViewById(R.id.cbInvertScoreboard)).isChecked() ? 1 : 0;
        bundle.putInt("InvertScoreboard",InvertScoreboard);

        int ScoreboardShowETRT=((CheckBox) findViewById(R.id.cbShowETRT)).isChecked() ? 1 : 0;
        bundle.putInt("ScoreboardShowETRT",ScoreboardShowETRT);

        int ProStart=((CheckBox) findViewById(R.id.cbProStart)).isChecked() ? 1 : 0;
        bundle.putInt("ProStart",ProStart);

        int AutoCheck=((CheckBox) findViewById(R.id.cbAutoCheck)).isChecked() ? 1 : 0;
        bundle.putInt("AutoCheck",AutoCheck);


        int ClassesWhithoutReg=((CheckBox) findViewById(R.id.cbClassesWhithoutReg)).isChecked() ? 1 : 0;
        bundle.putInt("ClassesWhithoutReg",ClassesWhithoutReg);



        // raceMode is only sent when one of the mode buttons is checked
        if (((RadioButton)findViewById(R.id.rbModeSingleLap)).isChecked())
            bundle.putInt("raceMode",ChronoParams.MODE_LAP_SINGLE);
        else if (((RadioButton)findViewById(R.id.rbModeStartFinSingle)).isChecked())
            bundle.putInt("raceMode",ChronoParams.MODE_SINGLE_START_FIN);
        else if (((RadioButton)findViewById(R.id.rbModeDrag)).isChecked())
            bundle.putInt("raceMode",ChronoParams.MODE_DRAG);
        else if (((RadioButton)findViewById(R.id.rbModeTwoLanes)).isChecked())
            bundle.putInt("raceMode",ChronoParams.MODE_TWO_LANES);
        else if (((RadioButton)findViewById(R.id.rbModeTwoLanesAfter)).isChecked())
            bundle.putInt("raceMode",ChronoParams.MODE_TWO_LANES_AFTER);

        // Progress is shifted back to one-based brightness, so progress 4 is saved as 5, the value
        // onCreate read.
        bundle.putInt("StartBrightness", brightnessSeekBar.getProgress()+1);



        msg.setData(bundle);
        msg.sendToTarget();

        // Both messages go to the same handler, so SAVE_CONFIG is queued after UPDATE_CONFIG and
        // is handled once the new values are applied.
        msg=app.globalMainActivity.updateStateHandler.obtainMessage(ChronoParams.SAVE_CONFIG);
        msg.sendToTarget();


        // The base class is called last, after the views have been read.
        super.onDestroy();
    }

    public void sendLog(View view) {
        Chronos30Application app = ((Chronos30Application)getApplication());
        // The sender is built from the main activity's current event path and name, so it uploads
        // data for the event open there.
        StatisticsSender statSender=new StatisticsSender(app.globalMainActivity.pathToEvent,app.globalMainActivity.eventName,this);
        // The host comes from the chronos.ftpHost system property, with a built-in fallback, and
        // the connection is made before the upload that needs it.
        statSender.connectToFTP(System.getProperty("chronos.ftpHost", "stats.example"));
        statSender.uploadFileToFTP();
    }


}
