/*
 * Keeps an event's registration data in memory: a list of classes and a list of racers, where each
 * racer holds references to the same ClassItem objects found in the class list. loadFromFile
 * rebuilds both lists from classes.txt and racers.txt in a given folder. It reads the classes
 * first because racer lines name classes only by id. saveToFile writes both files back in the same
 * windows-1251 format. Lookups find racers and classes by number or id, and findClassInfo resolves
 * a racer's class, asking the user through a dialog when there are several; it also sets the
 * shared noClass field, which its caller reads right after the call.
 */
package ru.ixroren.chronosv30;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class RegistrationInfo {
    /**
     * Class list in file order; getClassOrder uses this order as a ranking, and bubbleUpClass can
     * move an entry to the front.
     */
    ArrayList<ClassItem> racerClasses = new ArrayList<ClassItem>();
    ArrayList<RacerItem> racersList = new ArrayList<RacerItem>();
    /**
     * Set by findClassInfo: 1 means there is no class to use, 0 means a class was returned or a
     * choice dialog is pending.
     */
    int noClass = 0;

    public RegistrationInfo()
    {
        super();
    }

    /**
     * Replaces both lists with the contents of folder cname. Open errors are swallowed by empty
     * catch blocks, so a missing file leaves its list empty, while a non-numeric id or racer
     * number still throws NumberFormatException.
     */
    public void loadFromFile(String cname)
    {
        // Both lists are cleared first so a reload never mixes with earlier data, and the
        // racersCount totals at the end are built on freshly created ClassItem objects.
        racerClasses.clear();
        racersList.clear();
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(cname + "/classes.txt");
        } catch (FileNotFoundException e) {
        }
        if (fi != null)
        {
            BufferedReader inbr = null;
            try {
                // Both files are read and written as windows-1251, matching saveToFile; reading
                // with another charset would garble non-ASCII names.
                inbr = new BufferedReader(new InputStreamReader(fi, "windows-1251"));
            } catch (UnsupportedEncodingException e) {
            }
            if (inbr != null)
            {
                String instr = null;
                do {
                    try {
                        instr = inbr.readLine();
                    } catch (IOException e) {
                    }
                    if (instr != null) {
                        // A class line is id:name, so "3:Open" gives classId 3 and className Open.
                        // Lines without a colon are skipped, and only the first two parts are
                        // kept, so a name containing a colon is cut at it.
                        String[] lineparts = instr.split(":");
                        if (lineparts.length > 1) {
                            ClassItem newclass = new ClassItem();
                            newclass.classId = Integer.parseInt(lineparts[0]);
                            newclass.className = lineparts[1];
                            racerClasses.add(newclass);
                        }
                    }
                } while (instr != null);

                try {
                    inbr.close();
                } catch (IOException e) {
                }
            }
            try {
                fi.close();
            } catch (IOException e) {
            }
        }

        try {
            fi = new FileInputStream(cname + "/racers.txt");
        } catch (FileNotFoundException e) {
        }
        if (fi != null)
        {
            BufferedReader inbr = null;
            try {
                inbr = new BufferedReader(new InputStreamReader(fi, "windows-1251"));
            } catch (UnsupportedEncodingException e) {
            }
            if (inbr != null)
            {
                String instr = null;
                do {
                    try {
                        instr = inbr.readLine();
                    } catch (IOException e) {
                    }
                    if (instr != null) {
                        // Racer line layout, as saveToFile writes it:
                        // number,name,car,city,count:firstId,otherIds. For
                        // "7,Name,Car,City,2:3,5," split drops the trailing empty part; part 4
                        // "2:3" gives count 2 and first id 3, and part 5 gives id 5. A racer with
                        // no classes is written as "0:", which splits to just "0" and adds no
                        // classes. Fields therefore cannot contain commas.
                        String[] lineparts = instr.split(",");
                        RacerItem newracer = new RacerItem();
                        newracer.racerNum = Integer.parseInt(lineparts[0]);
                        // have_photo records whether photos/<number>.jpg existed at load time; the
                        // list adapter uses it to show a marker and to decide whether to decode
                        // the picture.
                        File photofile = new File(cname + "/photos/" + Integer.toString(newracer.racerNum) + ".jpg");
                        newracer.have_photo = false;
                        if (photofile.exists())
                            newracer.have_photo = true;
                        newracer.racerName = lineparts[1];
                        newracer.racerCar = lineparts[2];
                        newracer.racerCity = lineparts[3];
                        racersList.add(newracer);
                        String[] classesparts = lineparts[4].split(":");
                        int classescount = Integer.parseInt(classesparts[0]);
                        if (classescount > 0) {
                            int firstclassid = Integer.parseInt(classesparts[1]);
                            // Ids are matched against racerClasses, so a racer's classes are the
                            // shared ClassItem objects; an id with no matching class is skipped
                            // without notice.
                            for (int i = 0; i < racerClasses.size(); i++) {
                                ClassItem currentclass = racerClasses.get(i);
                                if (currentclass.classId == firstclassid) {
                                    newracer.racerClasses.add(currentclass);
                                    break;
                                }
                            }
                            // The remaining count-1 ids each sit in their own comma-separated part
                            // starting at index 5, hence lineparts[i + 4].
                            for (int i = 1; i < classescount; i++) {
                                int classid = Integer.parseInt(lineparts[i + 4]);
                                for (int j = 0; j < racerClasses.size(); j++) {
                                    ClassItem currentclass = racerClasses.get(j);
                                    if (currentclass.classId == classid) {
                                        newracer.racerClasses.add(currentclass);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } while (instr != null);

                try {
                    inbr.close();
                } catch (IOException e) {
                }
            }
            try {
                fi.close();
            } catch (IOException e) {
            }
        }
        // Counts members per class only after all racers are read; a racer in two classes adds one
        // to each of them.
        for (RacerItem currentracer : racersList) {
            for (ClassItem currentclass : currentracer.racerClasses) {
                currentclass.racersCount += 1;
            }
        }
    }

    /**
     * Has three outcomes. One class: it is returned at once. Number 0, an unknown number or a
     * racer with no classes: returns null with noClass = 1. Several classes: returns null with
     * noClass = 0 and shows a chooser. The choice then arrives later on callback as
     * CLASS_SELECT_RESULT.
     * Callers must check noClass to tell "no class" from "answer pending".
     */
    public ClassItem findClassInfo(final int pnum, Context context, final Handler callback)
    {
        // Reset on each call so the caller reads only this lookup's outcome.
        noClass = 0;
        if (pnum == 0)
        {
            noClass = 1;
            return null;
        }
        for (final RacerItem currentracer:racersList)
        {
            if (currentracer.racerNum == pnum)
            {
                if (currentracer.racerClasses.size() == 1)
                    return currentracer.racerClasses.get(0);
                if (currentracer.racerClasses.size() == 0)
                {
                    noClass = 1;
                    return null;
                }
                int rbcount = currentracer.racerClasses.size();
                // rbtns and clsids are parallel arrays: the button at index i stands for class id
                // clsids[i], which lets the OK handler map the checked button back to an id.
                final RadioButton[] rbtns = new RadioButton[rbcount];
                final int[] clsids = new int[rbcount];
                RadioGroup rbgroup = new RadioGroup(context);

                for (int i = 0; i < currentracer.racerClasses.size(); i++)
                {
                    // Inflated with no parent, so the layout's own layout params are not applied;
                    // width and height are set after show below.
                    rbtns[i] = (RadioButton)RadioButton.inflate(context, R.layout.class_select_item, null);
                    rbtns[i].setText(currentracer.racerClasses.get(i).className);
                    clsids[i] = currentracer.racerClasses.get(i).classId;
                    rbgroup.addView(rbtns[i]);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle("Укажите класс");
                builder.setView(rbgroup);
                builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reply carries the racer number in arg1 and the chosen class id in
                        // arg2, or -1 in arg2 if no button was checked.
                        Message tmpmsg = callback.obtainMessage(ChronoParams.CLASS_SELECT_RESULT);
                        tmpmsg.arg1 = pnum;
                        tmpmsg.arg2 = -1;

                        for (int i = 0; i < rbtns.length; i++)
                        {
                            if (rbtns[i].isChecked())
                            {
                                tmpmsg.arg2 = clsids[i];
                                break;
                            }
                        }
                        tmpmsg.sendToTarget();
                    }
                });
                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Message tmpmsg = callback.obtainMessage(ChronoParams.CLASS_SELECT_RESULT);
                        // Cancel is signalled by arg1 = -1 instead of the racer number; arg2 is
                        // not set here.
                        tmpmsg.arg1 = -1;
                        tmpmsg.sendToTarget();
                    }
                });
                // Only OK or Отмена closes it, so the caller always gets its answer.
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
                // Each button is given full width and wrapped height, since inflation with a null
                // parent left it without layout params.
                for (int i = 0; i < rbtns.length; i++)
                    rbtns[i].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // A null result with noClass still 0 means the answer will come later through
                // callback.
                return null;
            }
        }
        // Reached when no racer has number pnum.
        noClass = 1;
        return null;
    }

    /**
     * Overwrites classes.txt and racers.txt in folder activename with the current lists, in the
     * format loadFromFile parses. Open and write errors are swallowed, so a failure is not
     * reported to the caller.
     */
    public void saveToFile(String activename)
    {
        FileOutputStream outs = null;
        OutputStreamWriter outsw = null;
        try {
            outs = new FileOutputStream(activename + "/classes.txt");
        } catch (FileNotFoundException e) {
        }
        if (outs != null)
        {

            try {
                outsw = new OutputStreamWriter(outs, "windows-1251");
            } catch (UnsupportedEncodingException e) {
            }
            if (outsw != null)
            {
                for (ClassItem currentclass:racerClasses)
                {
                    // Lines end in CRLF, which readLine accepts on load.
                    String outstring = Integer.toString(currentclass.classId) + ":" + currentclass.className + "\r\n";
                    try {
                        outsw.write(outstring);
                    } catch (IOException e) {
                    }
                }
                try {
                    outsw.close();
                } catch (IOException e) {
                }
                try {
                    outs.close();
                } catch (IOException e) {
                }
            }
        }
        outsw = null;
        try {
            outs = new FileOutputStream(activename + "/racers.txt");
        } catch (FileNotFoundException e) {
            outs = null;
        }
        if (outs != null)
        {
            try {
                outsw = new OutputStreamWriter(outs, "windows-1251");
            } catch (UnsupportedEncodingException e) {
            }
            if (outsw != null)
            {
                for (RacerItem currentracer:racersList)
                {
                    // For a racer in classes 3 and 5 this builds "7,Name,Car,City,2:3,5,". The
                    // first id shares a field with the count after the colon, which is why
                    // loadFromFile reads it from classesparts[1].
                    String outstring = Integer.toString(currentracer.racerNum) + "," +
                            currentracer.racerName + "," + currentracer.racerCar + "," + currentracer.racerCity + ","
                            + Integer.toString(currentracer.racerClasses.size()) + ":";
                    for (ClassItem currentclass:currentracer.racerClasses)
                    {
                        outstring = outstring + Integer.toString(currentclass.classId) + ",";
                    }
                    outstring = outstring + "\r\n";
                    try {
                        outsw.write(outstring);
                    } catch (IOException e) {
                    }
                }
                try {
                    outsw.close();
                } catch (IOException e) {
                }
                try {
                    outs.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Number 0 is treated as no racer and returns null without searching; otherwise a linear scan
     * returns the first racer with that number, or null.
     */
    public RacerItem findRacer(int num)
    {
        if (num == 0) return null;
        for (RacerItem currentracer:racersList)
        {
            if (currentracer.racerNum == num)
                return currentracer;
        }
        return null;
    }

    /**
     * Linear scan that returns the first class with that id, or null.
     */
    public ClassItem findClassById(int id)
    {
        for (ClassItem currentclass:racerClasses)
        {
            if (currentclass.classId == id)
                return currentclass;
        }
        return null;
    }

    /**
     * Compares by reference, so only the very ClassItem objects held in racerClasses are found.
     * Any other input, including null, ranks as Integer.MAX_VALUE, placing it after every listed
     * class.
     */
    public int getClassOrder(ClassItem in){
        for (int i = 0; i < racerClasses.size(); i++)
        {
            if (in == racerClasses.get(i)) return i;
        }
        return Integer.MAX_VALUE;
    }
    public void bubbleUpClass(int clsid){
        for (ClassItem currentclass:racerClasses){
            if (currentclass.classId == clsid){
                // The removal inside the for-each is followed at once by break, so the iterator
                // never advances after the change and no ConcurrentModificationException occurs.
                // For ids [1,2,3] and clsid 3 the list becomes [3,1,2]; an unknown id leaves it
                // unchanged.
                racerClasses.remove(currentclass);
                racerClasses.add(0,currentclass);
                break;
            }
        }
    }

    /**
     * Returns racers:memberships and skips racers numbered 0; two racers in one and two classes
     * give "2:3".
     */
    public String formatCount()
    {
        int rno = 0;
        int cno = 0;
        for (RacerItem currentracer : racersList)
        {
            if (currentracer.racerNum != 0)
            {
                rno++;
                cno += currentracer.racerClasses.size();
            }
        }
        return String.format("%d:%d", rno, cno);
    }
}
