/*
 * A ListView adapter that turns each HitDescription into a row showing the gate name, signal name,
 * hit time and arrive time. It holds the caller's list without copying it, so rows reflect the
 * processor's changes once notifyDataSetChanged is called. Tapping a row records its position as
 * selectedItem and redraws the list, which gives that row a red background. Rows are recycled, and
 * each row keeps a ViewHolder in its tag.
 */
package ru.ixroren.chronosv30;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.sql.Date;
import java.util.ArrayList;

public class HitsLogListAdapter extends BaseAdapter {

    /**
     * This list is shared with HitsDataProcessor; the adapter only reads from it.
     */
    ArrayList<HitDescription> items;
    /**
     * A value of -1 means no row is selected.
     */
    public int selectedItem = -1;
    LayoutInflater lainf;
    int LastSelectedBk;
    View lastSelectedV = null;

    public HitsLogListAdapter(ArrayList<HitDescription> alrr, Context contx) {
        lainf = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = alrr;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the item id.
        return i;
    }

    String getGateName(int gate_id) {
        String ret = "";
        // Any gate id without a case, including 3, falls through to the default label.
        switch (gate_id) {
            case 0:
                ret = "Софт";
                break;
            case 1:
                ret = "Старт";
                break;
            case 2:
                ret = "Финиш";
                break;
            case 4:
                ret = "Скорость";
                break;
            case 5:
                ret = "60ft";
                break;
            default:
                ret = "Unknwn";
                break;
        }
        return ret;
    }

    String getSignalName(int signal_id) {
        String ret = "";
        switch (signal_id) {
            case 0:
                ret = "Левый";
                break;
            case 2:
                ret = "Правый";
                break;
            case ChronoParams.RESTARTSWITCH:
                ret = "СЛЕД.ЗАЕЗД";
                break;
            case ChronoParams.BLOCK_OFF:
                ret = "Блок выкл.";
                break;
            case ChronoParams.BLOCK_ON:
                ret = "Блок вкл.";
                break;
            case ChronoParams.START_LIGHT:
                ret = "СТАРТ.СВЕТОФОР";
                break;
            case ChronoParams.START_FLAG:
                ret = "СТАРТ.ФЛАГ";
                break;
            case ChronoParams.START_HW_BUTTON:
                ret = "СТАРТ.КНОПКА";
                break;
            default:
                // A signal id that matches no case is shown as its decimal number.
                ret = Integer.toString(signal_id);
                break;
        }
        return ret;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        LinearLayout lin;
        HitDescription hd = items.get(i);
        if (view == null) {
            // Passing the parent with false lets the row take its layout parameters from the
            // ListView, which attaches the row itself.
            lin = (LinearLayout) lainf.inflate(R.layout.hitlogitem, viewGroup, false);
            vh = new ViewHolder();
            vh.gate = (TextView) lin.findViewById(R.id.tvGate);
            vh.signal = (TextView) lin.findViewById(R.id.tvSig);
            vh.timestamp = (TextView) lin.findViewById(R.id.tvHitTime);
            vh.arrTimestamp = (TextView) lin.findViewById(R.id.tvArriveTime);
            // The listener is set only when a row is first inflated, because recycled rows keep it
            // and the holder tells it the current position.
            lin.setOnClickListener(itemclick);
            lin.setTag(vh);
        } else {
            lin = (LinearLayout) view;
            vh = (ViewHolder) view.getTag();
        }

        // This is refreshed on every bind, because a recycled row can show a different position
        // than it did before.
        vh.id = i;

        vh.gate.setText(getGateName(hd.GateId));
        vh.signal.setText(getSignalName(hd.SignalId));
        vh.timestamp.setText(ChronoParams.timeFormatter.format(new Date(hd.TimeStamp)));
        vh.arrTimestamp.setText(ChronoParams.timeFormatter.format(new Date(hd.ArriveTimeStamp)));

        // Each later check overrides the earlier ones. The order of precedence is: selected row,
        // then signal 6, then START_FLAG, then the processed shade, then transparent.
        if (hd.isProcessed == 0) lin.setBackgroundColor(0);
        else lin.setBackgroundColor(0xC0000000);
        if (hd.SignalId == ChronoParams.START_FLAG) //flag hit
            lin.setBackgroundColor(0xffa8d8ff);
        if (hd.SignalId == 6)
            lin.setBackgroundColor(0xff00c000);
        if (i == selectedItem) {
            lin.setBackgroundColor(0xffff0000);
        }
        return lin;
    }

    View.OnClickListener itemclick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The position comes from the holder as of the last bind, not from when the row was
            // first created.
            ViewHolder vh = (ViewHolder) view.getTag();
            int i = vh.id;
            selectedItem = i;
            notifyDataSetChanged();
        }
    };


    /**
     * Caches the row's text views and its current position so that getView and the click listener
     * can reach them without searching the layout.
     */
    class ViewHolder {
        int id;
        TextView gate, signal, timestamp, arrTimestamp;
    }

}
