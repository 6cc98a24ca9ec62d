/*
 * Feeds a ListView with two-lane race records, one row per race, each row holding left and right
 * hits laid out as attempt rows, and lets the user select, print and edit them. Selection lives in
 * static fields shared by every instance and by the static ShowPopup runnable. A hit selection
 * sets race, lane and item; a whole-race selection sets only the block. Touch listeners fill that
 * state on press and post ShowPopup after a hold, and its menu works on packed flags of the form
 * race << 16 | item << 1 | lane. While a search filter is active, row positions are positions in
 * filteredTwoLanesItems and are mapped back to record indices before a record is read or the
 * processor is called.
 */
package ru.ixroren.chronosv30;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Two-lane variant of mainListAdapter: this class's getCount, getItem and getView read
 * twoLanesItems, and its popup actions decode packed flags into record, lane and hit.
 */
public class mainListAdapterTwoLanes extends mainListAdapter
{
    /**
     * Backing records in display order; processorIndex and the filter list both turn row positions
     * into indices of this list.
     */
    private ArrayList<TwoLanesRaceRecord> twoLanesItems;
    /**
     * Handler on the thread that builds the adapter, used only to post and cancel the delayed
     * ShowPopup.
     */
    private Handler myHandler = new Handler();
    /**
     * One shared runnable, so removeCallbacks on release cancels the same popup the press posted.
     */
    private mainListAdapterTwoLanes.ShowPopup showPopup = new mainListAdapterTwoLanes.ShowPopup();
    /**
     * Indices into twoLanesItems of the records that match the current filter, in ascending order.
     * Empty means no filter, so every size() > 0 test below asks whether row positions must be
     * mapped through this list.
     */
    private ArrayList<Integer> filteredTwoLanesItems = new ArrayList<Integer>();
    /**
     * Listener for the title, racer info and start-time views, which selects a whole race rather
     * than one hit.
     */
    private View.OnTouchListener blockTouch;

    /**
     * Winning lane's background, read from style attribute index 4 in the constructor.
     */
    private int winHighlightColor;
    /**
     * Losing lane's background, read from style attribute index 1 in the constructor.
     */
    private int looseHighlightColor;

    /**
     * Same object as the context given to the superclass, kept with its MainActivity type for
     * raceMode and resultsPrinter.
     */
    private MainActivity mAct;

    /**
     * Adapter position of the row whose hit is selected, or -1. Being static, it is shared by
     * every instance and readable from ShowPopup. The two touch listeners keep it and
     * selectedBlock exclusive: each sets one and clears the other to -1.
     */
    public static int selectedRace = -1;
    /**
     * Lane of the selection: 0 left, 1 right, -1 none. A block selection made on the title or
     * start time leaves it -1.
     */
    private static int selectedLane = -1;
    /**
     * Index of the selected hit inside the chosen lane's hit list, or -1.
     */
    private static int selectedItem = -1;
    /**
     * Adapter position of a row selected as a whole race, or -1.
     */
    private static int selectedBlock = -1;
    /**
     * Builds both touch listeners, stores the two-lane records and reads the win and loss colours;
     * getView attaches the listeners to row views later.
     */
    public mainListAdapterTwoLanes(MainActivity p_context,
                                   ArrayList<RaceItem> values,
                                   HitsDataProcessor p_hitsCalc,
                                   RegistrationInfo p_regInfo,
                                   ListView rv,
                                   ArrayList<TwoLanesRaceRecord> p_twoLanesItems)
    {
        super( p_context, values, p_hitsCalc, p_regInfo, rv);
        mAct =p_context;
        // Listener for hit cells; getView attaches this same instance to every event text and hit
        // block it binds.
        itemTouch =new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        //записать состояние на момент клика
                        ItemTag it = (ItemTag)v.getTag();

                        // Empty cells keep the all -1 tag that getView gives them, so pressing one
                        // selects nothing and posts no popup, though the press is still consumed.
                        if (it.raceIndex != -1)
                        {
                            touchX = event.getX();
                            touchY = event.getY();
                            //сбросить старое выделение
                            resetHighlight();
                            v.setBackgroundColor(itemHighlightColor); //выделить запись
                            // A hit is shown by two cells in its attempt row: the hit block at
                            // child 0 or 3 and the event text at child 1 or 2. Whichever of the
                            // pair is pressed, the other is lit too; pressing leftEvent also
                            // lights child 0.
                            switch (v.getId())
                            {
                                case R.id.leftDragHitText:
                                    ((LinearLayout) v.getParent()).getChildAt(1).setBackgroundColor(itemHighlightColor); //event cell
                                    break;
                                case R.id.rightDragHitText:
                                    ((LinearLayout) v.getParent()).getChildAt(2).setBackgroundColor(itemHighlightColor); //event cell
                                    break;
                                case R.id.leftEvent:
                                    ((LinearLayout) v.getParent()).getChildAt(0).setBackgroundColor(itemHighlightColor); //hit cell
                                    break;
                                case R.id.rightEvent:
                                    ((LinearLayout) v.getParent()).getChildAt(3).setBackgroundColor(itemHighlightColor); //hit cell
                                    break;
                            }

                            // A hit selection cancels any whole-race selection.
                            selectedBlock = -1;
                            selectedRace = it.raceIndex;
                            selectedLane = it.laneIndex;
                            selectedItem = it.itemIndex;
                            // Packed flags for the popup menu: race in the upper 16 bits, hit
                            // index from bit 1, lane in bit 0. Race 3, hit 2, right lane gives (3
                            // << 16) | (2 << 1) | 1 = 196613.
                            popupIndex = ((selectedRace << 16) | (selectedItem << 1) | (selectedLane & 0x01));
                            // ShowPopup anchors its menu to this view and shows nothing while it
                            // is null.
                            clickedView = v;
                            ((TwoLanesLapBreakProcessor)hitsCalc).select_race(selectedRace);
                            startHold = System.currentTimeMillis();
                            // Holding for one second opens the popup; a release before then
                            // removes this callback.
                            myHandler.postDelayed(showPopup, 1000);
                        }
                        // popupShowed is set true only in ShowPopup, so each press starts with it
                        // false.
                        popupShowed =false;
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        myHandler.removeCallbacks(showPopup);
                        if (endSelection == -1)
                            startSelection =-1; //если небыло движения то, убрать выделение
                        // Release resets the hold state whether or not the popup appeared.
                        popupShowed =false;
                        clickedView =null;
                        startHold =0;
                        return true;
                    }
                }
                return false;
            }
        };
        blockTouch =new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only down, up and cancel are handled here; any other action, such as a move,
                // returns false.
                if (event.getAction() ==MotionEvent.ACTION_DOWN)
                {
                    touchX = event.getX();
                    touchY = event.getY();
                    //сбросить старое выделение
                    resetHighlight();
                    selectedLane =-1;
                    ViewHolder item;
                    // Racer info views sit one layout deeper than the title and start time, so the
                    // row that carries the ViewHolder tag is their grandparent but the parent of
                    // the others.
                    if (v.getId() == R.id.leftRacerInfo || v.getId() == R.id.rightRacerInfo)
                    {
                        item =(ViewHolder)((LinearLayout)v.getParent().getParent()).getTag();
                        ((LinearLayout)v.getParent().getParent()).setBackgroundColor(itemHighlightColor); //выделить запись
                    }
                    else
                    {
                        item =(ViewHolder)((LinearLayout)v.getParent()).getTag();
                        ((LinearLayout)v.getParent()).setBackgroundColor(itemHighlightColor);
                    }
                    // getView refreshes this position on every bind, so it names the right race
                    // even in a recycled row.
                    selectedBlock =item.position;
                    selectedRace =-1;
                    selectedLane =-1;
                    selectedItem =-1;
                    // Only the racer info views fix a lane; title and start time leave
                    // selectedLane at -1.
                    switch (v.getId())
                    {
                        case R.id.leftRacerInfo:
                            selectedLane =0;
                            break;
                        case R.id.rightRacerInfo:
                            selectedLane =1;
                            break;
                    }
                    ((TwoLanesLapBreakProcessor)hitsCalc).select_race(item.position);
                    clickedView =v;
                    // Only racer info views open a popup, after a half-second hold; title and
                    // start time just select and highlight the race.
                    if ((v.getId() == R.id.leftRacerInfo) || (v.getId() == R.id.rightRacerInfo))
                    {
                        // Block flags put 0x02 in bits 8 to 15, where a hit index would sit, and
                        // the lane in bit 0. Row 5, right lane gives (5 << 16) | 512 | 1 = 328193.
                        popupIndex =((item.position << 16) | (0x02 << 8) | (selectedLane & 0x01));
                        myHandler.postDelayed(showPopup, 500);
                    }
                    return true;
                }
                else if (event.getAction() ==MotionEvent.ACTION_UP || event.getAction() ==MotionEvent.ACTION_CANCEL)
                {
                    // Cancels a pending popup; the selection and highlight made on press stay.
                    myHandler.removeCallbacks(showPopup);
                    return true;
                }
                return false;
            }
        };

        twoLanesItems =p_twoLanesItems;
        // Style attributes 1 and 4 hold the loss and win colours; a missing one defaults to 0, a
        // fully transparent colour.
        TypedArray a = mAct.obtainStyledAttributes(R.styleable.MyStyleValues);
        looseHighlightColor = a.getColor(1, 0);
        winHighlightColor = a.getColor(4, 0);
        // A TypedArray must be recycled once its values are read.
        a.recycle();
    }

    /**
     * Cached child views of one race row, stored as the row's tag; position is updated on every
     * bind and read by blockTouch.
     */
    static class ViewHolder {
        int position;
        TextView Title;
        TextView LeftRacerInfo;
        TextView RightRacerInfo;
        TextView StartHit;
        LinearLayout Hits;
    }

    /**
     * Tag on each hit cell that tells itemTouch which row, lane and hit it shows; all -1 marks an
     * empty cell.
     */
    static class ItemTag
    {
        int raceIndex;
        int laneIndex;
        int itemIndex;
        public ItemTag()
        {
            raceIndex=-1;
            laneIndex=-1;
            itemIndex=-1;
        }
    }

    /**
     * Prints one lane's drag result for the race in the flags' upper bits. The race field is a row
     * position, mapped through the filter before the record is read: filter [4, 9] with race field
     * 1 reads record 9. The hit index is decoded into selectedItem but the printer call takes only
     * lane and record.
     */
    @Override
    public void print_result(int flags)
    {
        int index = flags >> 16;
        selectedRace =index;
        if (filteredTwoLanesItems.size() > 0)
        {
            index =filteredTwoLanesItems.get(selectedRace);
        }
        selectedLane = flags & 0x01;
        selectedItem = (flags >> 1) & 0x7FFF;
        if ((index >= 0) && (index <= twoLanesItems.size()))
        {
            TwoLanesRaceRecord rec =twoLanesItems.get(index);
            mAct.resultsPrinter.printDragResult(selectedLane, rec);
        }
    }

    /**
     * Prints for the current selection rather than the passed row: a block selection (selectedRace
     * -1) uses selectedBlock, a hit selection (selectedBlock -1) uses selectedRace, each mapped
     * through the filter when one is active. With neither set and no filter, itemIndex ends as -1
     * and nothing is printed.
     */
    @Override
    public void print_result(int itemIndex,int laneIndex)
    {
        if (selectedRace == -1)
            if (filteredTwoLanesItems.size() > 0)
                itemIndex = filteredTwoLanesItems.get(selectedBlock);
            else
                itemIndex = selectedBlock;
        if (selectedBlock == -1)
            if (filteredTwoLanesItems.size() > 0)
                itemIndex = filteredTwoLanesItems.get(selectedRace);
            else
                itemIndex = selectedRace;
        if ((itemIndex >= 0) && (itemIndex <= twoLanesItems.size()))
        {
            TwoLanesRaceRecord rec = twoLanesItems.get(itemIndex);
            mAct.resultsPrinter.printDragResult(laneIndex, rec);
        }
    }

    /**
     * Turns flags whose race field is a row position into flags whose race field is a record
     * index; the low 16 bits pass through. Filter [3, 7, 9] and flags (1 << 16) | 5 give (7 << 16)
     * | 5. Negative flags, such as -1 or a packing with race -1, are returned unchanged.
     */
    @Override
    public int processorIndex(int flags)
    {
        // While a filter is active, the race field is a filtered-list position.
        if (filteredTwoLanesItems.size() > 0 && flags >= 0)
            return (filteredTwoLanesItems.get(flags >> 16) << 16) | (flags & 0xFFFF);
        return flags;
    }

    /**
     * Inserts an empty record in front of the given race, giving it that race's id and raising the
     * id of that race and every later one by one, so consecutive ids stay consecutive. Ids 10, 11,
     * 12 with insertion at index 2 become 10, 11, 12 (new), 13.
     */
    @Override
    public void insert_pair(int flags)
    {
        int index = flags >> 16;
        selectedRace = index;
        selectedLane = flags & 0x01;
        selectedItem = (flags >> 1) & 0x7FFF;
        if ((index >= 0) && (index <= twoLanesItems.size()))
        {
            // While a filter is active, the race field is a filtered-list position.
            if (filteredTwoLanesItems.size() > 0)
                index =filteredTwoLanesItems.get(selectedRace);
            TwoLanesRaceRecord rec =new TwoLanesRaceRecord();
            rec.id = twoLanesItems.get(index).id;
            for (int i = index; i < twoLanesItems.size(); i++)
                twoLanesItems.get(i).id++;
            // The new record is added after the id loop so the loop does not raise its id.
            twoLanesItems.add(index, rec);
            ((TwoLanesLapBreakProcessor) hitsCalc).resort(rec, 1);
        }
    }

    /**
     * Moves the selected hit to the end of the other lane's list, sets its lane field and resorts
     * the record, then finds the hit again by identity so selectedLane and selectedItem follow it.
     * An item index outside the lane's list changes nothing.
     */
    @Override
    public void change_lane(int flags)
    {
        int index = flags >> 16;
        selectedRace = index;
        selectedLane = flags & 0x01;
        selectedItem = (flags >> 1) & 0x7FFF;
        if ((index >= 0) && (index <= twoLanesItems.size()))
        {
            TwoLanesRaceRecord rec =twoLanesItems.get(selectedRace);
            if (filteredTwoLanesItems.size() > 0)
            {
                index =filteredTwoLanesItems.get(selectedRace);
                rec =twoLanesItems.get(index);
            }

            if (selectedLane ==0)
            { //переход хита вправо
                if ((selectedItem >=0)&&(selectedItem < rec.LeftHits.size()))
                {
                    TwoLanesHit th = rec.LeftHits.get(selectedItem);
                    rec.LeftHits.remove(selectedItem);
                    rec.RightHits.add(th);
                    selectedLane =1;
                    th.lane =1;
                    ((TwoLanesLapBreakProcessor) hitsCalc).resort(rec, 1);
                    // The hit's position is searched for after resort instead of being taken as
                    // the last index.
                    for (int f = 0; f < rec.RightHits.size(); f++)
                        if (rec.RightHits.get(f) == th)
                        {
                            selectedItem = f;
                            break;
                        }
                }
            }
            else
            { //переход хита влево
                if ((selectedItem >=0)&&(selectedItem < rec.RightHits.size()))
                {
                    TwoLanesHit th = rec.RightHits.get(selectedItem);
                    rec.RightHits.remove(selectedItem);
                    rec.LeftHits.add(th);
                    selectedLane =0;
                    th.lane =0;
                    ((TwoLanesLapBreakProcessor) hitsCalc).resort(rec, 1);
                    for (int f = 0; f < rec.LeftHits.size(); f++)
                        if (rec.LeftHits.get(f) == th)
                        {
                            selectedItem = f;
                            break;
                        }
                }
            }
        }
    }

    /**
     * While a filter is active the row count is the number of matching records; otherwise it is
     * every record.
     */
    @Override
    public int getCount()
    {
        if (filteredTwoLanesItems.size() > 0)
            return filteredTwoLanesItems.size();
        else
            return twoLanesItems.size();
    }

    /**
     * Row positions map to records through the filter list when it is non-empty.
     */
    @Override
    public Object getItem(int position)
    {
        if (filteredTwoLanesItems.size() > 0)
            return twoLanesItems.get(filteredTwoLanesItems.get(position));
        else
            return twoLanesItems.get(position);
    }

    /**
     * Finds the hit with the given racer number, event type and timestamp, searching each record's
     * left lane and then its right lane, selects it and scrolls its row into view. The first match
     * wins; with no match the selection is left as it was. Racer number 0 returns at once.
     */
    @Override
    public void scrollTo(int race_num, int hit_type, long hit_start_time)
    {
        if (race_num ==0)
            return;
        for (int s =0; s<twoLanesItems.size(); s++)
        {
            TwoLanesRaceRecord rec =twoLanesItems.get(s);
            for (int i =0; i<rec.LeftHits.size(); i++)
            {
                TwoLanesHit hit =rec.LeftHits.get(i);
                // The lane's racer number must match too, so a hit with the same event and time on
                // a lane held by another racer is passed over.
                if ((rec.LeftNum ==race_num)&&(hit.Event ==hit_type)&&(hit.Timestamp ==hit_start_time))
                {
                    selectedRace =s;
                    selectedLane =0;
                    selectedItem =i;
                    ((ListView)rootView).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Posted to the list's queue; notifyDataSetChanged rebinds rows so
                            // getView draws the new selection, then setSelection scrolls to it.
                            notifyDataSetChanged();
                            ((ListView)rootView).setSelection(selectedRace);
                        }
                    });
                    return;
                }
            }
            for (int i =0; i<rec.RightHits.size(); i++)
            {
                TwoLanesHit hit =rec.RightHits.get(i);
                if ((rec.RightNum ==race_num)&&(hit.Event ==hit_type)&&(hit.Timestamp ==hit_start_time))
                {
                    selectedRace =s;
                    selectedLane =1;
                    selectedItem =i;
                    ((ListView)rootView).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            notifyDataSetChanged();
                            ((ListView)rootView).setSelection(selectedRace);
                        }
                    });
                    return;
                }
            }
        }
    }

    /**
     * Asks for confirmation and then deletes one hit, a whole race or, with del_all nonzero, every
     * record. It does nothing while a filter is active, and for a single delete nothing unless a
     * hit or race is selected.
     */
    void yesnoconfirmdelete(final int del_all)
    {
        if (filteredTwoLanesItems.size() > 0)
            return;
        if ((selectedRace == -1) && (selectedBlock == -1) && (del_all == 0))
            return;
        // A race selection is packed as selectedBlock << 16 with zero hit and lane bits; a hit
        // selection uses the full packing. With the filter known empty, the row positions here are
        // record indices.
        final int index = (selectedRace==-1)?(selectedBlock << 16):((selectedRace << 16) | (selectedItem << 1) | (selectedLane&0x01));
        AlertDialog.Builder ad = new AlertDialog.Builder(ma);
        ad.setTitle("Подверждение");
        if (del_all ==0)
        {
            if (selectedRace != -1)
                ad.setMessage("Точно удалить запись?");
            else if (selectedBlock != -1)
                ad.setMessage("Точно удалить заезд целиком?");
        }
        else
        {
            ad.setMessage("Точно удалить все записи?");
        }
        ad.setPositiveButton("Да", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int arg1) {
                // deleteRecord's second argument picks the scope: 1 for a whole race, 0 for one
                // hit, and -1 with index -1 for everything.
                if (del_all ==0)
                {
                    if (selectedRace == -1)
                        hitsCalc.deleteRecord(index, 1);
                    else
                        hitsCalc.deleteRecord(index, 0);
                }
                else
                    hitsCalc.deleteRecord(-1, -1);
                // When the list has shrunk past the selection, the last race is selected instead.
                if ((selectedRace >= twoLanesItems.size()) || (selectedBlock >= twoLanesItems.size()))
                {
                    selectLast();
                }
                notifyDataSetChanged();
            }
        });
        ad.setNegativeButton("Нет", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int arg1) {
                return;
            }
        });
        ad.show();
    }
    /**
     * Opens a numeric dialog for the selected hit's penalty, whose title gives it in seconds, and
     * passes the parsed float to the processor. The target index is fixed when the dialog opens,
     * so a later selection change does not move it.
     */
    void inputPenalty()
    {
        AlertDialog.Builder ad = new AlertDialog.Builder(ma);
        ad.setTitle("Величина штрафа, с");
        // processorIndex maps the row through the filter; with race or item -1 the packed value is
        // negative and passes through unchanged.
        final int index = processorIndex((selectedRace << 16) | (selectedItem << 1) | selectedLane);
        final EditText input = new EditText(ma);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key presses the dialog's OK button, so one key confirms the
                // value.
                if (actionId ==EditorInfo.IME_ACTION_DONE)
                {
                    if (inputPenaltyDlg !=null)
                        inputPenaltyDlg.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
                }
                return false;
            }
        });
        ad.setView(input);
        ad.setPositiveButton("ОК", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int arg1) {
                String num = input.getText().toString();
                // Text that does not parse as a float, including an empty field, is ignored and
                // the dialog closes without a change.
                try {
                    hitsCalc.setPenalty(index, Float.parseFloat(num));
                    notifyDataSetChanged();
                } catch (NumberFormatException e) {
                }
            }
        });
        ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int arg1) {
                return;
            }
        });
        // Kept in the inherited field so the Done handler above can reach the OK button.
        inputPenaltyDlg =ad.create();
        inputPenaltyDlg.show();
        Window w =inputPenaltyDlg.getWindow();
        // Keeps the soft keyboard open while the dialog shows so the field can be typed into at
        // once.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        input.requestFocus();
    }
    /**
     * Appends a failed attempt to the selected lane of the selected race, resorts the record and
     * refreshes. It needs a hit selection: any block selection sets selectedRace to -1 and returns
     * early.
     */
    void addFailRecord()
    {
        if ((selectedRace ==-1) ||(selectedLane ==-1))
            return;
        TwoLanesRaceRecord rec =twoLanesItems.get(selectedRace);
        int index =selectedRace;
        if (filteredTwoLanesItems.size() > 0)
        {
            index =filteredTwoLanesItems.get(selectedRace);
            rec =twoLanesItems.get(index);
        }

        TwoLanesHit hit =new TwoLanesHit();
        // A failed attempt is EVENT_FAIL. Its timestamp is one second after the lane's last hit,
        // or after the start when the lane is empty.
        hit.Event =ChronoParams.EVENT_FAIL;
        if (selectedLane ==0)
        {
            hit.lane =0;
            // Left hits ending at 52000 give the fail 53000; an empty lane with start 40000 gives
            // 41000.
            if (rec.LeftHits.size() ==0)
                hit.Timestamp =rec.StartHitTimestamp+1000;
            else
                hit.Timestamp = rec.LeftHits.get(rec.LeftHits.size() - 1).Timestamp + 1000;
            rec.LeftHits.add(hit);
        }
        else if (selectedLane ==1)
        {
            hit.lane =1;
            if (rec.RightHits.size() ==0)
                hit.Timestamp =rec.StartHitTimestamp+1000;
            else
                hit.Timestamp =rec.RightHits.get(rec.RightHits.size()-1).Timestamp + 1000;
            rec.RightHits.add(hit);
        }
        ((TwoLanesLapBreakProcessor)hitsCalc).resort(rec, 1);
        notifyDataSetChanged();
    }
    /**
     * Opens a dialog to set the racer number, and in class mode the class, for the row held in
     * popupIndex. When classesWhithoutReg is nonzero, one radio button is added per registered
     * class with its view id set to the class id, so the checked id names the class.
     */
    void inputNumber()
    {
        AlertDialog.Builder ad = new AlertDialog.Builder(ma);
        ad.setTitle("Номер участника");
        // popupIndex is read now, when the dialog opens, and mapped through the filter.
        final int index = processorIndex(popupIndex);
        View v =lainf.inflate(R.layout.inputnum_dialog, null, false);
        final EditText input = (EditText)v.findViewById(R.id.inputnumEd);
        final RadioGroup rgClasses =(RadioGroup)v.findViewById(R.id.rgSelectClass);
        if (ma.classesWhithoutReg != 0)
        {
            for (ClassItem item : regInfo.racerClasses)
            {
                RadioButton rb =new RadioButton(ma);
                rb.setText(item.className);
                rb.setId(item.classId);
                rgClasses.addView(rb);
            }
        }
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId ==EditorInfo.IME_ACTION_DONE)
                {
                    if (inputNumDlg !=null)
                        inputNumDlg.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
                }
                return false;
            }
        });
        ad.setView(v);
        ad.setPositiveButton("ОК", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int arg1) {
                String num = input.getText().toString();
                try {
                    // pendingIndex is cleared first and set again only when the number has no
                    // class and unclassed numbers are not allowed.
                    pendingIndex =-1;
                    ClassItem curClass =null;
                    // Outside class mode the class is looked up from the racer number; in class
                    // mode it comes from the checked button's id, which RadioGroup reports as -1
                    // when none is checked.
                    if (ma.classesWhithoutReg ==0)
                        curClass = regInfo.findClassInfo(Integer.parseInt(num), ma, mHandler);
                    else
                        curClass = regInfo.findClassById(rgClasses.getCheckedRadioButtonId());
                    if (curClass != null) {
                        hitsCalc.changeNumber(index, Integer.parseInt(num), curClass.classId);
                        notifyDataSetChanged();
                    }
                    else
                    {
                        // With no class found, the number is still set with class -1 when
                        // regInfo.noClass is 1 or class mode is on; otherwise only pendingIndex
                        // records the row.
                        if (regInfo.noClass ==1 || ma.classesWhithoutReg !=0)
                        {
                            hitsCalc.changeNumber(index, Integer.parseInt(num), -1);
                            notifyDataSetChanged();
                        }
                        else
                            pendingIndex =index;
                    }
                } catch (NumberFormatException e) {
                }
            }
        });
        ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int arg1) {
                return;
            }
        });
        inputNumDlg =ad.create();
        inputNumDlg.show();
        Window w =inputNumDlg.getWindow();
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        input.requestFocus();
    }


    /**
     * Toggles the selected hit between EVENT_COMMON and EVENT_PLAP; any other event stays as it
     * is, though the record is still resorted and redrawn. A block selection returns early because
     * it leaves selectedRace -1.
     */
    public void switchPLAP()
    {
        if ((selectedRace ==-1) ||(selectedLane ==-1)|| (selectedItem ==-1))
            return;
        TwoLanesRaceRecord rec =twoLanesItems.get(selectedRace);
        if (filteredTwoLanesItems.size() > 0)
            rec =twoLanesItems.get(filteredTwoLanesItems.get(selectedRace));

        TwoLanesHit hit;
        if (selectedLane ==0)
        {
            hit = rec.LeftHits.get(selectedItem);
        }
        else
        {
            hit =rec.RightHits.get(selectedItem);
        }
        if (hit.Event ==ChronoParams.EVENT_COMMON)
            hit.Event =ChronoParams.EVENT_PLAP;
        else if (hit.Event ==ChronoParams.EVENT_PLAP)
            hit.Event =ChronoParams.EVENT_COMMON;
        ((TwoLanesLapBreakProcessor) hitsCalc).resort(rec, 1);
        notifyDataSetChanged();
    }

    /**
     * Selects the last race as a block and clears any hit selection, then scrolls to it on the
     * list's queue. With no records selectedBlock becomes -1; with no root view only the selection
     * changes.
     */
    public void selectLast()
    {
        selectedBlock =twoLanesItems.size()-1;
        selectedRace =-1;
        selectedLane =-1;
        selectedItem =-1;
        if (rootView ==null)
            return;
        ((ListView)rootView).post(new Runnable()
        {
            @Override
            public void run()
            {
                notifyDataSetChanged();
                ((ListView)rootView).setSelection(twoLanesItems.size()-1);
            }
        });

    }

    /**
     * Writes one hit's penalty, clock time, labelled value and result into the four text views of
     * a hit block; lane is not read.
     */
    private void fillTwoLanesHit(LinearLayout root, TwoLanesHit hit, int lane)
    {
        Date hitDate =new Date();
        hitDate.setTime(hit.Timestamp);
        String penText ="";
        // The penalty counts thousandths: 2500 gives whole part 2, printed as " +2", and (2500 /
        // 10) % 100 = 50, so the view shows ( +2.50).
        if (hit.penalty !=0)
            penText =String.format("\t(%+3d.%02d)\t\t", hit.penalty/1000, (Math.abs(hit.penalty)/10) %100);
        ((TextView)root.findViewById(R.id.hitPenalty)).setText(penText);
        ((TextView)root.findViewById(R.id.hitTimestamp)).setText(ChronoParams.timeFormatter.format(hitDate));
        String hitText ="";

        // These labelled values are shown only in MODE_DRAG.
        if ((hit.Event ==ChronoParams.EVENT_COMMON)&&(mAct.raceMode ==ChronoParams.MODE_DRAG))
            hitText ="ET:  "+ChronoParams.formatDragResult(hit.clearResult);
        else if ((hit.Event ==ChronoParams.EVENT_START_LINE)&&(mAct.raceMode ==ChronoParams.MODE_DRAG))
            hitText ="RT:  "+ChronoParams.formatRT((int)hit.result);
        else if ((hit.Event ==ChronoParams.EVENT_SPEED_TRAP)&&(mAct.raceMode ==ChronoParams.MODE_DRAG))
            hitText ="SP:  "+ChronoParams.formatSpeed(hit.result);
        else if ((hit.Event ==ChronoParams.EVENT_60FT)&&(mAct.raceMode ==ChronoParams.MODE_DRAG))
            hitText ="60FT:"+ChronoParams.formatRT((int)hit.result);
        ((TextView)root.findViewById(R.id.hitText)).setText(hitText);
        // Drag mode uses the drag formatter and other modes formatResult for the penalty-adjusted
        // result.
        String resultText="";
        // EVENT_SPEED_TRAP hits show speed unchanged. Every other event shows prResult with the
        // penalty subtracted.
        if (mAct.raceMode ==ChronoParams.MODE_DRAG)
            if (hit.Event ==ChronoParams.EVENT_SPEED_TRAP)
                resultText =ChronoParams.formatSpeed(hit.result);
            else
                resultText =ChronoParams.formatDragResult(hit.prResult-hit.penalty);
        else
            resultText =ChronoParams.formatResult(hit.prResult-hit.penalty);
        ((TextView)root.findViewById(R.id.hitResult)).setText(resultText);
    }
    /**
     * Repaints each row currently attached to the list, and every cell of its attempt rows, in the
     * plain background. Only rows on screen are reached; rows bound later get their colours from
     * getView. Each row's child 3 must be the attempt container.
     */
    protected void resetHighlight()
    {
        LinearLayout e;
        for (int i =0; i<rootView.getChildCount(); i++)
        {
            e =(LinearLayout)rootView.getChildAt(i);
            e.setBackgroundColor(itembkcolor);
            LinearLayout hitsRoot =(LinearLayout)e.getChildAt(3);
            for (int j =0; j<hitsRoot.getChildCount(); j++)
            {
                LinearLayout row =(LinearLayout)hitsRoot.getChildAt(j);
                for (int n =0; n<row.getChildCount(); n++)
                    row.getChildAt(n).setBackgroundColor(itembkcolor);
            }
        }
    }

    /**
     * Binds one race to a row: racer lines for both lanes, start time, winner colours, then one
     * attempt row per index up to the longer lane. Each attempt row has the left hit block at
     * child 0, left and right event text at children 1 and 2, and the right hit block at child 3.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        mainListAdapterTwoLanes.ViewHolder holder;
        LinearLayout v;
        if (convertView == null)
        {
            holder =new mainListAdapterTwoLanes.ViewHolder();
            v =(LinearLayout)lainf.inflate(R.layout.drag_item_record, parent, false);
            // The plain background is read from each freshly inflated row and used for every later
            // reset and rebind.
            itembkcolor =v.getDrawingCacheBackgroundColor();
            holder.Title =(TextView)v.findViewById(R.id.dragRecordTitle);
            // Title, racer info and start time select the whole race; hit cells get itemTouch
            // while the attempt rows are bound below.
            holder.Title.setOnTouchListener(blockTouch);
            holder.LeftRacerInfo =(TextView)v.findViewById(R.id.leftRacerInfo);
            holder.LeftRacerInfo.setOnTouchListener(blockTouch);
            holder.RightRacerInfo =(TextView)v.findViewById(R.id.rightRacerInfo);
            holder.RightRacerInfo.setOnTouchListener(blockTouch);
            holder.StartHit =(TextView)v.findViewById(R.id.startSignalTime);
            holder.StartHit.setOnTouchListener(blockTouch);
            holder.Hits =(LinearLayout)v.findViewById(R.id.attemptsLog);

            holder.position =position;
            v.setTag(holder);
        }
        else
        {
            v =(LinearLayout)convertView;
            holder =(mainListAdapterTwoLanes.ViewHolder)v.getTag();
            // Refreshed on reuse because a recycled row may have shown another race.
            holder.position =position;
        }
        v.setBackgroundColor(itembkcolor);
        // The block highlight is drawn from selectedBlock on every bind, so it survives scrolling
        // and recycling.
        if (selectedBlock ==position)
            v.setBackgroundColor(itemHighlightColor);
        TwoLanesRaceRecord rec =twoLanesItems.get(position);
        if (filteredTwoLanesItems.size() > 0)
            rec =twoLanesItems.get(filteredTwoLanesItems.get(position));
        holder.Title.setText(rec.Title);

        String info ="";
        // Number 0 means the lane has no racer and its line stays empty. Otherwise the line is the
        // formatted number, the class name in brackets when the class is known, racer name and car
        // when registered, and the lane's dirty time in brackets.
        if (rec.LeftNum !=0)
        {
            info = rec.formatNum(0);
            ClassItem lClass=regInfo.findClassById(rec.LeftClass);
            if (lClass != null)
                info = info + " (" + lClass.className + ") ";
            else
                info = info + " ";
            RacerItem lRacer =regInfo.findRacer(rec.LeftNum);
            if (lRacer != null)
                info = info + lRacer.racerName+"  "+lRacer.racerCar;
            if (mAct.raceMode ==ChronoParams.MODE_DRAG)
                info = info+" ("+ChronoParams.formatDragResult(rec.LeftDirtyTime)+")";
            else
                info = info+" ("+ChronoParams.formatResult(rec.LeftDirtyTime)+")";

        }
        holder.LeftRacerInfo.setText(info);

        info ="";
        if (rec.RightNum !=0)
        {
            info = rec.formatNum(1);
            ClassItem rClass=regInfo.findClassById(rec.RightClass);
            if (rClass != null)
                info = info + " (" + rClass.className + ") ";
            else
                info = info + " ";
            RacerItem rRacer =regInfo.findRacer(rec.RightNum);
            if (rRacer != null)
                info = info + rRacer.racerName+"  "+rRacer.racerCar;
            if (mAct.raceMode ==ChronoParams.MODE_DRAG)
                info = info+" ("+ChronoParams.formatDragResult(rec.RightDirtyTime)+")";
            else
                info = info+" ("+ChronoParams.formatResult(rec.RightDirtyTime)+")";
        }
        holder.RightRacerInfo.setText(info);

        info ="";
        // A zero start timestamp means no start is recorded, and the start line is left empty.
        if (rec.StartHitTimestamp !=0)
        {
            dt.setTime(rec.StartHitTimestamp);
            info = "Старт - "+ChronoParams.timeFormatter.format(dt);
        }
        holder.StartHit.setText(info);

        int maxAttempt =Math.max(rec.LeftHits.size(), rec.RightHits.size()); //узнать максимальный номер попытки

        int existingPopupElements = holder.Hits.getChildCount(); //количество добавленных в список попыток элементов
        // Attempt rows are kept at exactly maxAttempt: surplus rows from a recycled view are
        // removed from the end and missing ones inflated. Lanes with 3 and 5 hits give 5 rows; a
        // reused row holding 7 drops the last 2.
        if (existingPopupElements > maxAttempt)
            holder.Hits.removeViews(maxAttempt, existingPopupElements - maxAttempt);
        if (existingPopupElements < maxAttempt)
        {//добавить недостающие попытки
            for (int popupIndex =0; popupIndex < maxAttempt - existingPopupElements; popupIndex++)
            {
                LinearLayout po =(LinearLayout)lainf.inflate(R.layout.drag_item_hit, parent, false);
                holder.Hits.addView(po);
            }
        }

        holder.LeftRacerInfo.setBackgroundColor(itembkcolor);
        holder.RightRacerInfo.setBackgroundColor(itembkcolor);
        // Winner 1 paints the right lane as winner and the left as loser, 0 the reverse; any other
        // value leaves both plain.
        if (rec.Winner ==1) {
            holder.LeftRacerInfo.setBackgroundColor(looseHighlightColor);
            holder.RightRacerInfo.setBackgroundColor(winHighlightColor);
        }
        if (rec.Winner ==0) {
            holder.RightRacerInfo.setBackgroundColor(looseHighlightColor);
            holder.LeftRacerInfo.setBackgroundColor(winHighlightColor);
        }

        int attempt =0;
        for (int rowIndex =0; rowIndex <maxAttempt; rowIndex++)
        {
            LinearLayout attemptRow =(LinearLayout)holder.Hits.getChildAt(rowIndex); //получить LinearLayout с элементам attemptRow
            // Clears the text views between the two hit blocks and gives each a fresh empty tag,
            // so a tag left from an earlier bind cannot select a hit.
            for (int e =1; e<attemptRow.getChildCount()-1; e++)
            {
                ItemTag it =new ItemTag();
                TextView t = (TextView) attemptRow.getChildAt(e);
                t.setText("");
                t.setOnTouchListener(itemTouch);
                t.setBackgroundColor(itembkcolor);
                t.setTag(it);
            }
            // Both hit blocks also get fresh -1 tags and blank text; only lanes that have a hit at
            // this attempt get real tags below.
            ItemTag itl =new ItemTag();
            LinearLayout lll =(LinearLayout)attemptRow.getChildAt(0);
            lll.setBackgroundColor(itembkcolor);
            lll.setOnTouchListener(itemTouch);
            lll.setTag(itl);
            for (int e =0; e<lll.getChildCount(); e++)
            {
                TextView t = (TextView) lll.getChildAt(e);
                t.setText("");
            }
            ItemTag itr =new ItemTag();
            LinearLayout rrr =(LinearLayout)attemptRow.getChildAt(3);
            rrr.setBackgroundColor(itembkcolor);
            rrr.setOnTouchListener(itemTouch);
            rrr.setTag(itr);
            for (int e =0; e<rrr.getChildCount(); e++)
            {
                TextView t = (TextView) rrr.getChildAt(e);
                t.setText("");
            }

            TwoLanesHit leftHit =null;
            TwoLanesHit rightHit =null;
            // attempt always equals rowIndex; it indexes both lanes' hit lists.
            if (attempt < rec.LeftHits.size())
            {
                leftHit =rec.LeftHits.get(attempt);
            }
            if (attempt < rec.RightHits.size())
            {
                rightHit =rec.RightHits.get(attempt);
            }

            // Event text and hit block both carry row position, lane and attempt, so pressing
            // either selects the same hit. The position is the adapter position, which
            // processorIndex later maps through the filter.
            if (leftHit!=null)
            {
                TextView oneEvent =(TextView)attemptRow.getChildAt(1);
                oneEvent.setText(eventText(leftHit.Event));
                ItemTag it = (ItemTag) oneEvent.getTag();
                it.raceIndex =position;
                it.laneIndex =0;
                it.itemIndex =attempt;
                LinearLayout ll =(LinearLayout)attemptRow.getChildAt(0);
                fillTwoLanesHit(ll, leftHit, 0);
                ItemTag it2 = (ItemTag) ll.getTag();
                it2.raceIndex =position;
                it2.laneIndex =0;
                it2.itemIndex =attempt;
            }
            if (rightHit!=null)
            {
                TextView oneEvent =(TextView)attemptRow.getChildAt(2);
                oneEvent.setText(eventText(rightHit.Event));
                ItemTag it = (ItemTag) oneEvent.getTag();
                it.raceIndex =position;
                it.laneIndex =1;
                it.itemIndex =attempt;
                LinearLayout ll =(LinearLayout)attemptRow.getChildAt(3);
                fillTwoLanesHit(ll, rightHit, 1);
                ItemTag it2 = (ItemTag) ll.getTag();
                it2.raceIndex =position;
                it2.laneIndex =1;
                it2.itemIndex =attempt;
            }
            // The selected hit's two cells are lit here because binding has just repainted every
            // cell in the plain colour.
            if (selectedRace ==position)
            {
                if (selectedLane==0)
                {
                    if (selectedItem == attempt)
                    {
                        attemptRow.getChildAt(0).setBackgroundColor(itemHighlightColor);
                        attemptRow.getChildAt(1).setBackgroundColor(itemHighlightColor);
                    }
                }
                else if (selectedLane==1)
                {
                    if (selectedItem == attempt)
                    {
                        attemptRow.getChildAt(2).setBackgroundColor(itemHighlightColor);
                        attemptRow.getChildAt(3).setBackgroundColor(itemHighlightColor);
                    }
                }
            }
            attempt++;
        }
        return v;
    }

    /**
     * Keeps the records whose left or right formatted number contains the text, as indices in list
     * order, then refreshes. Empty text clears the filter and refreshes only if one was active. A
     * record whose left number formats as 112 matches the text 12.
     */
    @Override
    public void filterContent(CharSequence str)
    {
        if (str.equals(""))
        {
            if (filteredTwoLanesItems.size() >0)
            {
                filteredTwoLanesItems.clear();
                notifyDataSetChanged();
            }
            return;
        }
        filteredTwoLanesItems.clear();
        for (int i =0; i<twoLanesItems.size(); i++) {
            TwoLanesRaceRecord rec = twoLanesItems.get(i);

            if (rec.formatNum(0).contains(str))
                filteredTwoLanesItems.add(i);
            else if (rec.formatNum(1).contains(str))
                filteredTwoLanesItems.add(i);
        }
        notifyDataSetChanged();
    }

    /**
     * Decodes the flags, picks the record through the filter and sends both lanes' times and
     * speeds to the scoreboard, then the whole record. scoreboardShowETRT 1 sends dirty times and
     * any other value clear times. Speeds go as tenths in a long: 98.5 becomes 985.
     */
    @Override
    public void sendToScoreboard(int flags)
    {
        int index = flags >> 16;
        selectedRace =index;
        selectedLane = flags & 0x01;
        selectedItem = (flags >> 1) & 0x7FFF;
        if ((index >= 0) && (index <= twoLanesItems.size()))
        {
            TwoLanesRaceRecord rec =twoLanesItems.get(selectedRace);
            if (filteredTwoLanesItems.size() > 0)
                rec =twoLanesItems.get(filteredTwoLanesItems.get(selectedRace));
            //выдать результат и в табло
            if ((ma.scoreboardShowETRT ==1))
                ma.scoreboard.drawResult(rec.LeftDirtyTime, (long)(10.0f*rec.LeftSpeed), rec.RightDirtyTime, (long)(10.0f*rec.RightSpeed), ma.invertScoreboard);
            else
                ma.scoreboard.drawResult(rec.LeftClearTime, (long)(10.0f*rec.LeftSpeed), rec.RightClearTime, (long)(10.0f*rec.RightSpeed), ma.invertScoreboard);
            ma.scoreboard.drawResult(rec, false, ma.invertScoreboard);
        }
    }

    /**
     * Ids are row positions, so they shift whenever the filter changes.
     */
    @Override
    public long getItemId(int position)
    {
        return (long)position;
    }

    /**
     * Runs after the press-and-hold delay. Being static, it reaches only static fields, so it acts
     * on whatever selection and pressed view are current when it fires, whichever adapter set
     * them.
     */
    static class ShowPopup implements Runnable
    {
        @Override
        public void run()
        {
            // Nothing is shown without a pressed view to anchor the menu.
            if (clickedView !=null)
            {
                popupShowed =true;
                // popupIndex is rebuilt from the current selection: full hit flags when race, lane
                // and item are set, block flags when only a race block is set, and -1 otherwise.
                popupIndex =-1;
                if (selectedRace !=-1)
                {
                    if ((selectedLane != -1) && ((selectedItem != -1)))
                    {
                        popupIndex = ((selectedRace << 16) | (selectedItem << 1) | (selectedLane & 0x01));
                    }
                }
                else if (selectedBlock !=-1)
                    popupIndex =((selectedBlock << 16) | (0x02 << 8) | (selectedLane & 0x01));
                PopupMenu popup = new PopupMenu(clickedView.getContext(), clickedView);
                popup.inflate(R.menu.row_popup_menu);
                popup.setOnMenuItemClickListener(menuClick);
                popup.show();
                // Showing the menu clears the selection range and the hold start.
                endSelection =-1;
                startSelection =-1;
                startHold =0;
            }
        }
    }

}
