/*
 * Shows the latest 100 log lines in a list, backed by a fixed ring buffer. addLogString writes
 * into the buffer and moves the window forward. getItem and getView map list positions onto buffer
 * slots counted from the oldest kept line.
 */
package ru.ixroren.chronosv30;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class logAdapter extends BaseAdapter {

    Context logContext;
    LayoutInflater lainf;
    String [] values;
    /**
     * startI is the absolute index of the oldest kept line and lastI the number of lines ever
     * added. The slot for a line is its index modulo 100.
     */
    int startI, lastI; //нам не нужно будет выходить за границы
    final static int LAST_ELEMENTS_COUNT = 100;

    public logAdapter(Context eRacesContext) {
        super();
        logContext = eRacesContext;
        lainf = (LayoutInflater) logContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        values = new String[LAST_ELEMENTS_COUNT];
        startI = 0;
        lastI = 0;
    }

    public void addLogString(String eLogString) {
        values[lastI % values.length] = eLogString;
        lastI++;

        if( lastI  - startI >= LAST_ELEMENTS_COUNT )
            startI = lastI - LAST_ELEMENTS_COUNT;

    }

    @Override
    public int getCount() {
        if( lastI  - startI >= LAST_ELEMENTS_COUNT ) return LAST_ELEMENTS_COUNT;
        return (lastI - startI);
    }

    @Override
    public Object getItem(int position) {
        int startIInc = startI + position;

        if( startIInc >= values.length )
            startIInc = startIInc % values.length;

        return values[startIInc];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // In that example, position 0 maps to slot 5 and position 99 maps to 104 % 100, slot 4,
        // which holds the newest line.
        int startIInc = startI + position;

        if( startIInc >= values.length )
            startIInc = startIInc % values.length;

        if (convertView == null) {
            // Every TextView child of the row gets the same line, whether the row is new or
            // recycled.
            convertView = lainf.inflate(R.layout.single_lane_row, null, false);

            for (int i = 0; i < ((LinearLayout) convertView).getChildCount(); i++) {

                ((TextView) (((LinearLayout) convertView).getChildAt(i))).setText(values[startIInc]);
            }

        }
        else {
            for(int i = 0; i < ((LinearLayout) convertView).getChildCount(); i++) {

                ((TextView) (((LinearLayout) convertView).getChildAt(i))).setText(values[startIInc]);
            }

        }
        return convertView;
    }
}
