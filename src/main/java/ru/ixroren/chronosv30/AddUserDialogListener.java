/*
 * Saves the racer typed into the registration dialog when the view is clicked. The racer is either
 * the one being edited (rAct.editRI) or a new one appended to rAct.regInfo.racersList. The click
 * first checks the class selection and the racer number, and on failure shows an alert and returns
 * early. It then rewrites the racer's fields and classes and keeps every class's racersCount and
 * count label in step. Finally it moves the photo into the event folder, refreshes the activity's
 * list and total, saves the registration and dismisses the dialog.
 */
package ru.ixroren.chronosv30;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

class AddUserDialogListener implements View.OnClickListener {
    Chronos30Application app;
    RegistrationActivity rAct=null;
    /**
     * Must not be null, since onClick calls exists() on it; when the file exists it is renamed to
     * the racer's numbered photo.
     */
    File picFile = null;

    public AddUserDialogListener( RegistrationActivity rAct, File picFile ) {
        this.rAct = rAct;
        this.picFile = picFile;
    }

    @Override
    public void onClick(View v) {
        final EditText racerNumEv = (EditText) rAct.addUsrDialog.findViewById(R.id.racer_num);
        EditText racerNameEv = (EditText) rAct.addUsrDialog.findViewById(R.id.racer_name);
        EditText racerCarEv = (EditText) rAct.addUsrDialog.findViewById(R.id.racer_car);
        AutoCompleteTextView racerCityEv = (AutoCompleteTextView) rAct.addUsrDialog.findViewById(R.id.racer_city);
        LinearLayout classesListLayout = (LinearLayout)rAct.addUsrDialog.findViewById(R.id.classes_list);
        int rNum = 0;

        try{
            rNum = Integer.parseInt(racerNumEv.getText().toString());
        }
        catch (NumberFormatException e){
        }

        int checkClasses = 0;
        // Stops at the first checked box; checkClasses equal to the child count afterwards means
        // no class was chosen.
        for( checkClasses = 0; checkClasses < classesListLayout.getChildCount(); checkClasses++ ){
            CheckBox clItem = (CheckBox)classesListLayout.getChildAt(checkClasses);
            if( clItem.isChecked() ){
                break;
            }
        }
        if( checkClasses == classesListLayout.getChildCount() ){
            AlertDialog.Builder wrongClassSel = new AlertDialog.Builder(rAct);
            wrongClassSel.setMessage("Не указан класс!");
            wrongClassSel.setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            wrongClassSel.show();
            return;
        }

        int selectedCity = 0;
        // An index equal to the adapter count means no exact, case-sensitive match, so the typed
        // city is added for later autocompletion.
        for (selectedCity = 0; selectedCity < rAct.arrAdapter.getCount(); selectedCity++){
            if (rAct.arrAdapter.getItem(selectedCity).equals(racerCityEv.getText().toString())){
                break;
            }
        }
        if ( selectedCity == rAct.arrAdapter.getCount() )
            rAct.arrAdapter.add(racerCityEv.getText().toString());

        rAct.lastValues[0] = racerNumEv.getText().toString();
        rAct.lastValues[1] = racerNameEv.getText().toString();
        rAct.lastValues[2] = racerCarEv.getText().toString();
        rAct.lastValues[3] = racerCityEv.getText().toString();

        try{
            // A blank or non-numeric number becomes 0, and 0 skips the duplicate check, so several
            // racers can share number 0.
            rNum = Integer.parseInt(racerNumEv.getText().toString());
        }
        catch (Exception e){
            rNum = 0;
        }
        //Check for duplicates, the racer being edited aside
        if( rNum != 0 ) {
            for (RacerItem racerItem : rAct.regInfo.racersList) {
                if (racerItem.racerNum == rNum && racerItem != rAct.editRI) {
                    AlertDialog.Builder adlb = new AlertDialog.Builder(rAct);
                    adlb.setMessage("Участник с номерм " + Integer.toString(rNum) + " уже зарегистрирован!");
                    adlb.setPositiveButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    adlb.show();
                    return;
                }
            }
        }

        RacerItem rItem = null;
        if( rAct.editRI != null ){
            rItem = rAct.editRI;
            // Removes the racer from its old classes' counts before the list is rebuilt; a class
            // kept after the edit ends with its count unchanged.
            for( ClassItem ci : rItem.racerClasses ){
                ci.racersCount--;
            }
        }
        else {
            rItem = new RacerItem();
            rAct.regInfo.racersList.add(rItem);
        }
        rItem.racerNum = rNum;;
        rItem.racerName = racerNameEv.getText().toString();
        rItem.racerCar = racerCarEv.getText().toString();
        rItem.racerCity = racerCityEv.getText().toString();
        rItem.racerClasses.clear();

        for( int i = 0; i < classesListLayout.getChildCount(); i++ ){
            CheckBox clItem = (CheckBox)classesListLayout.getChildAt(i);
            if( clItem.isChecked() ){
                // Checkbox i stands for regInfo.racerClasses entry i, so both lists must be in the
                // same order.
                ClassItem ci = rAct.regInfo.racerClasses.get(i);
                rItem.racerClasses.add(ci);
            }
        }

        for( ClassItem ci : rItem.racerClasses ){
            ci.racersCount++;
        }

        for( ClassItem ci : rAct.regInfo.racerClasses ){
            if( ci.tvCountView != null )
                ci.tvCountView.setText(Integer.toString(ci.racersCount));
        }

        // For example, racer 17 gets photos/17.jpg; any file already there is deleted first so the
        // rename can take its place.
        File newPicName = new File(rAct.pathToEvent + "/photos/" + Integer.toString(rNum) + ".jpg");
        if( picFile.exists() ) {
            newPicName.delete();
            picFile.renameTo( newPicName );
        }
        // Taken from the target file, so a racer with no new picture still counts as having one if
        // its numbered photo already exists.
        rItem.have_photo = newPicName.exists();

        rAct.totalRacersCnt.setText(rAct.regInfo.formatCount());
        rAct.regListAdapter.notifyDataSetChanged();
        rAct.regInfo.saveToFile(rAct.pathToEvent);
        rAct.addUsrDialog.dismiss();
        app = (Chronos30Application)rAct.getApplication();
    }
}
