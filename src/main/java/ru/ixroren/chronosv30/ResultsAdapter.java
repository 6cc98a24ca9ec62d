/*
 * Shows race results in a list, one row per result plus class heading rows, with a column for each
 * attempt beyond the fixed ones. prepareHeaders sizes the header to the longest attempt list, and
 * getView builds or reuses rows to fit that count. A touch records which cell was pressed, a long
 * click then opens a menu for that cell, and a click or long click highlights a row. From the menu
 * the user can return the attempt to the calling activity, or enter a penalty in seconds that is
 * passed to the application's hits processor before a results refresh is posted.
 */
package ru.ixroren.chronosv30;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The adapter is also the list's click, long-click and per-cell touch listener, so the three
 * handlers share clickedView, clickedRI and selectedItem.
 */
class ResultsAdapter extends BaseAdapter implements View.OnTouchListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener
{
    LayoutInflater lainf;
    ArrayList<ResultItem> resultsList;
    HorizontalScrollView horizSV;
    /**
     * Every holder ever created, kept so prepareHeaders can trim attempt cells in rows that are
     * recycled but not on screen.
     */
    ArrayList<ViewHolder> allHolders;

    /**
     * selectedItem is the highlighted list position, or -1 for none; getView reapplies it so
     * recycled rows do not keep a stale highlight.
     */
    int racerClassTextColor, itemHighlightColor, selectedItem;
    int itembkcolor, defaultTextColor;

    ViewGroup rootView; //нужно для сброса подсветки строк.

    /**
     * The attempt chosen by the last long click, or the row's best result if the best-time cell
     * was pressed; the popup menu handlers read it later.
     */
    RaceItem clickedRI = null;
    View clickedView;

    /**
     * Number of attempt columns each row must have, set by prepareHeaders and used by getView when
     * it builds or extends rows.
     */
    int addHeaderCount;

    AlertDialog penaltyDlg = null;

    Context mContext;


    /**
     * Fires for each row cell on ACTION_DOWN, before the list reports a long click, so clickedView
     * already names the pressed cell when onItemLongClick runs. Returning false lets the list
     * still handle the click.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e)
    {
        if ( e.getAction() == MotionEvent.ACTION_DOWN )
        {
            clickedView = v;
            resetHighlight();
        }
        return false;
    }


    public ResultsAdapter( Context cntx, HorizontalScrollView hsv)
    {
        mContext = cntx;
        lainf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resultsList = null;

        // Both colors come from the MyStyleValues styleable, with 0 as the fallback when an
        // attribute is not set.
        TypedArray styles = mContext.obtainStyledAttributes(R.styleable.MyStyleValues);
        racerClassTextColor = styles.getColor(2, 0);
        itemHighlightColor = styles.getColor(0, 0);
        styles.recycle();

        horizSV = hsv;
        allHolders = new ArrayList<>();
        addHeaderCount = 0;
        selectedItem = -1;
    }


    /**
     * Finds which RaceItem the pressed cell belongs to by matching clickedView against the row's
     * attempt cells, then against the best-time container. If neither matches, no menu is shown.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        resetHighlight();
        selectedItem = position;
        view.setBackgroundColor(itemHighlightColor);
        ResultsAdapter.ViewHolder holder = (ResultsAdapter.ViewHolder) view.getTag();

        ResultsActivity rAct = (ResultsActivity) mContext;

        int i;
        for (i = 0; i < holder.rri.raceAttempts.size(); i++)
        {
            if (clickedView == holder.rAttempts.get(i))
            {
                clickedRI = holder.rri.raceAttempts.get(i);
                break;
            }
        }


        // The loop ran to the end without a match, so the touch was not on an attempt cell.
        if (i == holder.rri.raceAttempts.size())
        {

            if (clickedView == holder.bestTime.getParent()) clickedRI = holder.rri.bestDirtyResult;
            else return false;
        }

        PopupMenu popup = new PopupMenu(view.getContext(), clickedView);//inflating popup menu from results_popup_menu.xml file
        popup.inflate(R.menu.results_popup_menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Sends the chosen attempt's number, timestamp and event back to the activity that
                // opened the results, then closes this screen; Num 0 is sent when there is no
                // attempt.
                if (item.getItemId() == R.id.goto_log_line)
                {
                    Intent returnIntent = new Intent();

                    if ( clickedRI != null )
                    {
                        returnIntent.putExtra("Num", clickedRI.Num);
                        returnIntent.putExtra("Timestamp", clickedRI.HitTimestamp);
                        returnIntent.putExtra("Event", clickedRI.Event);
                    }
                    else returnIntent.putExtra("Num", 0);

                    rAct.setResult(Activity.RESULT_OK, returnIntent);
                    rAct.finish();

                    return true;

                }

                else if (item.getItemId() == R.id.set_penalty_from_results)
                {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    final EditText input = new EditText(mContext);

                    // Penalty is entered in seconds and may be fractional.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    builder.setTitle("Величина штрафа, с");
                    builder.setView(input);
                    builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Text that does not parse as a float closes the dialog with nothing
                            // changed.
                            float newPenalty = 0;

                            try { newPenalty = Float.parseFloat(input.getText().toString()); }
                            catch (NumberFormatException nfe) {return;}

                            Chronos30Application app =(Chronos30Application)rAct.getApplication();
                            if ( app.globalHitsProcessor != null)
                            {
                                // The stored penalty is in milliseconds, so an entry of 1.5 is
                                // saved as 1500, while setPenalty gets the value in seconds.
                                // Nothing changes if the hits processor is null.
                                clickedRI.Penalty=(int)(newPenalty*1000);
                                app.globalHitsProcessor.setPenalty( clickedRI, newPenalty );
                                // A refresh message is posted to the main activity's handler so
                                // the results are rebuilt after the penalty changes.
                                app.globalMainActivity.updateStateHandler.obtainMessage(ChronoParams.REFRESH_RESULTS).sendToTarget();
                            }
                        }
                    });

                    input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                        {

                            // The keyboard's Done key runs the same path as tapping OK, so the
                            // entered penalty is applied.
                            if ( actionId == EditorInfo.IME_ACTION_DONE)
                            {
                                if( penaltyDlg != null)
                                    penaltyDlg.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
                            }
                            return true;
                        }
                    });

                    // The dialog is kept in penaltyDlg so the Done-key listener, created before it
                    // exists, can reach its OK button.
                    penaltyDlg = builder.create();
                    penaltyDlg.show();
                    // Forces the soft keyboard open so a number can be typed right away.
                    penaltyDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    input.requestFocus();
                    return true;
                }
                else return false;
            }
        });

        popup.show();

        return false;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Only one row is highlighted: all visible rows are reset first, then the clicked row is
        // colored.
        selectedItem = position;
        resetHighlight();
        view.setBackgroundColor(itemHighlightColor);
    }


    public void setValues( ArrayList<ResultItem> values ) { resultsList = values; }

    @Override
    public int getCount() { return (resultsList==null)? 0 : resultsList.size(); }

    @Override
    public Object getItem(int position) { return (resultsList==null)? 0 : resultsList.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    /**
     * Needs resultsList set. The column count is the largest attempt count in the results. Extra
     * attempt cells are removed from every known holder and from its row, and header fields past
     * the six fixed ones are removed or added so exactly that many remain.
     */
    public void prepareHeaders()
    {
        int maxCount = 0;

        for (ResultItem it : resultsList)
        {
            if ( it.raceAttempts.size() > maxCount ) maxCount = it.raceAttempts.size();
        }

        for (ViewHolder vh : allHolders)
        {
            if (vh.rAttempts.size() > maxCount)
            {
                int x = vh.rAttempts.size();
                // Removing at index maxCount again and again drops each extra cell; with 5 cells
                // and maxCount 3, index 3 is removed twice, and each removed cell is also taken
                // out of its parent row.
                for (int i = maxCount; i < x; i++) ((ViewGroup) vh.rAttempts.get(maxCount).getParent()).removeView(vh.rAttempts.remove(maxCount));
            }
        }

        LinearLayout hl = (LinearLayout) ((Activity) mContext).findViewById(R.id.header_layout);

        //у хедера в layout xml задано 6 текствью.
        int hlchildcount = hl.getChildCount();
        // For example, with 10 header children and maxCount 3, the child at index 6 is removed
        // once, leaving 9, which is 6 fixed plus 3.
        if ( hlchildcount - 6 > maxCount )
        {
            for (int i = 0; i < hlchildcount - maxCount - 6; i++) hl.removeViewAt(6);
        }

        hlchildcount = hl.getChildCount();

        // Adds the missing fields, numbered from 1 after the fixed ones: with 7 children and
        // maxCount 3, two fields are added, labeled 2 and 3.
        for (int i = 0; i < maxCount - (hlchildcount - 6); i++)
        {
            TextView tw = (TextView) lainf.inflate(R.layout.time_header_field, hl, false);

            // режим 3 - драг
            if ( ((ResultsActivity) mContext).app.globalMainActivity.raceMode == ChronoParams.MODE_DRAG )
                tw.setText("Заезд " + Integer.toString(hlchildcount - 5 + i));
            else tw.setText("Круг " + Integer.toString(hlchildcount - 5 + i));

            hl.addView(tw);
        }

        // Rows built or reused after this call get this many attempt cells.
        addHeaderCount = maxCount;
        horizSV.requestLayout();
    }


    /**
     * Builds a new row or reuses convertView, makes sure it has at least addHeaderCount attempt
     * cells, fills it as a racer result or a class heading, and then sets its highlight.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (resultsList == null) return null;

        ResultItem ri = resultsList.get(position);

        // Saved so resetHighlight can clear the background of every visible row.
        rootView = parent;

        ResultsAdapter.ViewHolder holder;

        LinearLayout layout;

        Chronos30Application app = (Chronos30Application)((ResultsActivity)mContext).getApplication();

        //если конвертвью нет, создадим строку и ViewHolder:
        if(convertView == null)
        {
            holder = new ResultsAdapter.ViewHolder();

            layout = (LinearLayout) lainf.inflate(R.layout.results_row, null);

            // The first inflated row gives the background used to clear highlights and the text
            // color restored on racer rows.
            itembkcolor = layout.getDrawingCacheBackgroundColor();

            holder.rPos = (TextView) layout.getChildAt(0);
            defaultTextColor = holder.rPos.getTextColors().getDefaultColor();
            holder.rNum = (TextView) layout.getChildAt(1);
            holder.rName = (TextView) layout.getChildAt(2);
            holder.rCity = (TextView) layout.getChildAt(3);
            holder.rCar = (TextView) layout.getChildAt(4);

            LinearLayout lin6 = (LinearLayout) layout.getChildAt(5);

            holder.bestTime = (TextView) lin6.getChildAt(0);
            holder.bestPenalty = (TextView) lin6.getChildAt(1);

            holder.rAttempts.clear();
            // Attempt cells are added before the touch-listener loop below, so they also record
            // clickedView.
            for (int i = 0; i < addHeaderCount; i++)
            {
                //создаем layout для попытки и добавляем в ArrayList.
                LinearLayout linnext = (LinearLayout) lainf.inflate(R.layout.result_time_field, null);
                holder.rAttempts.add(linnext);
                layout.addView(linnext);
            }

            layout.setTag(holder);
            allHolders.add(holder);

            ListView lv = (ListView)parent;

            lv.setOnItemClickListener(this);
            lv.setOnItemLongClickListener(this);

            for (int i = 0; i < layout.getChildCount(); i++)
            {
                layout.getChildAt(i).setOnTouchListener(this);
            }

            lin6.setOnTouchListener(this);
        }
        else
        {
            layout = (LinearLayout) convertView;
            holder = (ResultsAdapter.ViewHolder) convertView.getTag();

            //если в списке не хватает ссылок на layout-ы, добавим.
            if ( holder.rAttempts.size() < addHeaderCount )
                for (int i = holder.rAttempts.size(); i < addHeaderCount; i++)
                {
                    //создаем layout для попытки и добавляем в ArrayList.
                    LinearLayout linnext = (LinearLayout) lainf.inflate(R.layout.result_time_field, null);
                    holder.rAttempts.add(linnext);
                    layout.addView(linnext);

                    // Cells added to a reused row get a listener here, as the loop for new rows
                    // does not reach them.
                    linnext.setOnTouchListener(this);
                }
        }

        // tmpNum of -1 marks a class heading row; any other value is a racer result.
        if ( ri.tmpNum != -1 )
        {
            holder.rPos.setText(Integer.toString(ri.rPlace));
            holder.rNum.setText(Integer.toString(ri.tmpNum));

            if (ri.rri != null )
            {
                // classId -1 - абсолютный зачет
                if (ri.classId != -1) holder.rName.setText(ri.rri.racerName);
                else if ( ri.classLink != null ) holder.rName.setText(ri.rri.racerName+ "(" + ri.classLink.className + ")" );
                else holder.rName.setText(ri.rri.racerName);

                holder.rCity.setText(ri.rri.racerCity);
                holder.rCar.setText(ri.rri.racerCar);
            }
            else
            {
                holder.rName.setText("");
                holder.rCity.setText("");
                holder.rCar.setText("");
            }

            // событие 5 - сход
            if (ri.bestDirtyResult.Event != ChronoParams.EVENT_FAIL)
            {
                if ( app.globalMainActivity.raceMode == ChronoParams.MODE_DRAG )
                {
                    // The best time is shown without Penalty and StartPenalty, while the bracket
                    // that follows shows AddPenalty plus those two, and only when that sum is
                    // above zero.
                    holder.bestTime.setText(ChronoParams.formatDragResult(ri.bestDirtyResult.DirtyResult - ri.bestDirtyResult.Penalty - ri.bestDirtyResult.StartPenalty));
                }
                else holder.bestTime.setText(ChronoParams.formatResult(ri.bestDirtyResult.DirtyResult - ri.bestDirtyResult.Penalty - ri.bestDirtyResult.StartPenalty));



                if ((ri.bestDirtyResult.AddPenalty + ri.bestDirtyResult.Penalty + ri.bestDirtyResult.StartPenalty) > 0)
                {
                    holder.bestPenalty.setText("(+" + ChronoParams.formatPenalty(ri.bestDirtyResult.AddPenalty + ri.bestDirtyResult.Penalty + ri.bestDirtyResult.StartPenalty) + ")");
                }
                else
                {
                    holder.bestPenalty.setText("");
                }
            }
            else
            {
                holder.bestPenalty.setText("");
                holder.bestTime.setText("Сход");
            }

            // Resets the color, as a reused row may earlier have shown a heading in the class
            // color.
            holder.rName.setTextColor(defaultTextColor);
        }
        else
        {
            holder.rPos.setText("");
            holder.rNum.setText("");
            holder.rCity.setText("");
            holder.rCar.setText("");

            holder.bestPenalty.setText("");
            holder.bestTime.setText("");

            // The heading shows the class name if linked, else the absolute-standings label for
            // classId -1, else the bare class id.
            if ( ri.classLink != null) holder.rName.setText(ri.classLink.className);
            else if (ri.classId == -1) holder.rName.setText("Абсолютный зачет");
            else holder.rName.setText(Integer.toString(ri.classId));

            holder.rName.setTextColor(racerClassTextColor);
        }

        // Fills only as many cells as both the result and the row have; any cell left over is
        // cleared by the next loop.
        int loopcnt;
        if ( ri.raceAttempts.size() < holder.rAttempts.size() ) loopcnt = ri.raceAttempts.size();
        else loopcnt = holder.rAttempts.size();

        int i;

        for ( i = 0; i < loopcnt; i++ )
        {
            RaceItem curRI = ri.raceAttempts.get(i);

            if ( curRI.Event != ChronoParams.EVENT_FAIL )
            {
                TextView pr = (TextView) holder.rAttempts.get(i).getChildAt(0);

                if ( app.globalMainActivity.raceMode == ChronoParams.MODE_DRAG )
                {
                    // An attempt shows PrResult less Penalty, and its bracket shows Penalty plus
                    // StartPenalty when that sum is not zero.
                    pr.setText(ChronoParams.formatDragResult(curRI.PrResult - curRI.Penalty));
                }
                else pr.setText(ChronoParams.formatResult(curRI.PrResult - curRI.Penalty));

                TextView pn = (TextView) holder.rAttempts.get(i).getChildAt(1);
                if ( (curRI.Penalty + curRI.StartPenalty) != 0 )
                {
                    pn.setText("(+" + ChronoParams.formatPenalty(curRI.Penalty + curRI.StartPenalty) + ")");
                }
                else
                {
                    pn.setText("");
                }
            }
            else
            {
                ((TextView) holder.rAttempts.get(i).getChildAt(0)).setText("Сход");
                ((TextView) holder.rAttempts.get(i).getChildAt(1)).setText("");
            }
        }

        // Carries on from where the fill loop stopped, so cells past this result's attempts do not
        // show values from a previous use of the row.
        for ( ; i < holder.rAttempts.size(); i++ )
        {
            ((TextView) holder.rAttempts.get(i).getChildAt(0)).setText("");
            ((TextView) holder.rAttempts.get(i).getChildAt(1)).setText("");
        }

        if ( position == selectedItem )
        {
            layout.setBackgroundColor(itemHighlightColor);

        }
        else
        {
            layout.setBackgroundColor(itembkcolor);
        }

        // The long-click handler reads the row's result from here to find the pressed attempt.
        holder.rri = ri;
        return layout;

    }


    /**
     * Clears the highlight on visible rows only; rows off screen are handled when getView compares
     * their position with selectedItem.
     */
    private void resetHighlight()
    {
        for (int i = 0; i < rootView.getChildCount(); i++)
        {
            rootView.getChildAt(i).setBackgroundColor(itembkcolor);
        }
    }


    /**
     * Holds a row's views so getView and the listeners can reach them without searching the
     * layout. rAttempts has one cell per attempt column, in column order, and rri is the result
     * last shown in the row.
     */
    static class ViewHolder
    {
        TextView rPos, rNum, rName, rCity, rCar, bestTime, bestPenalty;
        ResultItem rri;
        ArrayList<LinearLayout> rAttempts;

        public ViewHolder()
        {
            rAttempts = new ArrayList<>();
        }
    }

}
