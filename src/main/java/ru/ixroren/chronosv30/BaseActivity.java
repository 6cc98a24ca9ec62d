/*
 * Applies the light or dark theme to every activity that extends this class. onCreate reads
 * settings.ini from the app's files directory as key:value lines and takes the integer after
 * AppTheme. A value of 0 selects AppThemeLight and any other value selects AppThemeDark; a missing
 * file leaves 0, so the light theme.
 */
package ru.ixroren.chronosv30;

import android.app.Activity;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class BaseActivity extends Activity {
    protected int AppTheme = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String settings_file_name = this.getFilesDir().getAbsolutePath()+"/settings.ini";
        FileInputStream settings_file = null;
        BufferedReader buffReader = null;
        String inputLine = null;

        try{
            settings_file = new FileInputStream(settings_file_name);
        }
        catch (FileNotFoundException e){
        }

        if( settings_file != null ){
            buffReader = new BufferedReader(new InputStreamReader(settings_file));
            while(true){
                try {
                    inputLine = buffReader.readLine();
                }
                catch (IOException e){
                }
                if( inputLine == null )
                    break;
                else{
                    // Only the text before the first colon is compared; other keys are skipped,
                    // and a later AppTheme line overrides an earlier one.
                    String[] tokens = inputLine.split(":");
                    if( tokens[0].equals("AppTheme") ){
                        AppTheme = Integer.parseInt(tokens[1]);
                    }
                }
            }

            try{
                buffReader.close();
            }
            catch (IOException e){

            }

            try{
                settings_file.close();
            }
            catch(IOException e){

            }
        }

        // Subclasses must call super.onCreate before setContentView, because the theme only
        // affects views inflated after setTheme.
        if (AppTheme == 0){
            setTheme(R.style.AppThemeLight);
        }else{
            setTheme(R.style.AppThemeDark);
        }

    }
}
