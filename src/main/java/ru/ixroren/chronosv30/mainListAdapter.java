/*
 * Adapts a shared list of race records to a ListView of rows, and turns touches on those rows into
 * single-row selection, range highlighting and a per-row popup menu whose actions edit records
 * through the hits processor. A first touch highlights one row and arms a one-second timer that
 * opens the popup. A second touch before release marks an inclusive range between the two rows
 * instead. Selection state (selectedItem, startSelection, endSelection, popupIndex, clickedView,
 * menuClick) is static, so the timer runnable, the long-click handler and the menu listener all
 * read the same values. Editing dialogs capture selectedItem when they open, then call the
 * processor and notifyDataSetChanged to redraw.
 */
package ru.ixroren.chronosv30;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class mainListAdapter extends BaseAdapter implements View.OnLongClickListener {
    protected MainActivity ma;
    protected ViewGroup rootView;
    /**
     * Backing list read directly by getCount and getView and appended to by addFailRecord; changes
     * only reach the screen after notifyDataSetChanged.
     */
    private ArrayList<RaceItem> items;
    protected HitsDataProcessor hitsCalc;
    AlertDialog inputNumDlg;
    AlertDialog inputPenaltyDlg;
    protected LayoutInflater lainf;
    /**
     * One Date reused for every row in getView; it is reset with setTime before each format, so no
     * row sees another's timestamp.
     */
    protected Date dt;
    protected RegistrationInfo regInfo;
    /**
     * Row waiting for a class answer from mHandler after number entry; -1 means nothing is
     * pending.
     */
    protected int pendingIndex;
    protected Handler mHandler;
    /**
     * Normal row background, taken from a freshly inflated row in getView and used to clear
     * highlights.
     */
    protected int itembkcolor;
    protected int itemHighlightColor;
    /**
     * Static, so it is shared by every adapter instance and by the static ShowPopup runnable; -1
     * means no row is selected.
     */
    protected static int selectedItem = -1;
    /**
     * With endSelection this forms an inclusive range, kept so start is not greater than end once
     * both are set; -1 in either means no range.
     */
    protected static int startSelection = -1;
    protected static int endSelection = -1;
    /**
     * True from the first touch-down on a row until that touch is released, cancelled or lands
     * outside.
     */
    protected boolean selecting = false;
    protected float touchX, touchY;
    /**
     * Handler used only to post and cancel the delayed showPopup runnable.
     */
    private Handler myHandler = new Handler();
    private ShowPopup showPopup = new ShowPopup();
    protected static View clickedView;
    protected static PopupMenu.OnMenuItemClickListener menuClick;
    protected static boolean popupShowed;
    protected static long startHold;
    protected View.OnTouchListener itemTouch;
    /**
     * Row captured when a popup opens; the menu actions use it, so later touches that change
     * selectedItem do not retarget an open menu.
     */
    protected static int popupIndex = -1;

    /**
     * rootView starts as the ListView passed in, but getView replaces it with the parent it is
     * given, and the highlight loops use whichever is current.
     */
    public mainListAdapter(MainActivity ma, ArrayList<RaceItem> items, HitsDataProcessor hitsCalc, RegistrationInfo regInfo, ListView rootView){
        super();
        this.ma=ma;

        lainf=(LayoutInflater)ma.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items=items;
        // Placeholder value; getView overwrites the time before every use.
        dt=new Date(0);
        this.hitsCalc = hitsCalc;
        this.regInfo = regInfo;
        this.pendingIndex = -1;
        this.rootView = rootView;
        // Receives the late class lookup result started in inputNumber; arg1 carries the racer
        // number and arg2 the class id, in the same order that changeNumber takes them.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message inputMessage) {
                switch (inputMessage.what) {
                    case ChronoParams.CLASS_SELECT_RESULT:
                        // An arg1 of -1 means no class was chosen, so the pending row is dropped
                        // and nothing is changed.
                        if (inputMessage.arg1 == -1)
                            pendingIndex = -1;
                        if (pendingIndex != -1){
                            mainListAdapter.this.hitsCalc.changeNumber(pendingIndex, inputMessage.arg1, inputMessage.arg2);
                            notifyDataSetChanged();
                            // Cleared after use so a repeated message cannot change the same row
                            // twice.
                            pendingIndex = -1;
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // Reads the first attribute of the styleable; if the theme does not set it, getColor falls
        // back to 0. The TypedArray must be recycled after use.
        TypedArray styles = ma.obtainStyledAttributes(R.styleable.MyStyleValues);
        itemHighlightColor = styles.getColor(0, 0);
        styles.recycle();

        // Stored in a static field, so the most recently constructed adapter handles every popup
        // that uses it.
        menuClick = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch(menuItem.getItemId()){
                    case R.id.delete_record: {
                        // Argument 0 means delete the current range if one exists, otherwise only
                        // the selected row.
                        yesnoconfirmdelete(0);
                        break;
                    }
                    case R.id.set_number_on_row:{
                        inputNumber();
                        break;
                    }
                    case R.id.set_event_lap: {
                        if (popupIndex>=0){
                            // The list position is converted through processorIndex before
                            // reaching the processor; here the conversion returns the position
                            // unchanged.
                            mainListAdapter.this.hitsCalc.changeEvent(processorIndex(popupIndex), ChronoParams.EVENT_COMMON);
                            notifyDataSetChanged();
                        }
                        break;
                    }
                    case R.id.set_event_fail: {
                        if (popupIndex>=0){
                            mainListAdapter.this.hitsCalc.changeEvent(processorIndex(popupIndex), ChronoParams.EVENT_FAIL);
                            notifyDataSetChanged();
                        }
                        break;
                    }
                    case R.id.set_event_frst:{
                        if (popupIndex>=0){
                            mainListAdapter.this.hitsCalc.changeEvent(processorIndex(popupIndex), ChronoParams.EVENT_FIRST_LAP);
                            notifyDataSetChanged();
                        }
                        break;
                    }
                    case R.id.set_event_stsig:{
                        if (popupIndex>=0){
                            mainListAdapter.this.hitsCalc.changeEvent(processorIndex(popupIndex), ChronoParams.EVENT_START_SIG);
                            notifyDataSetChanged();
                        }
                        break;
                    }
                    case R.id.set_event_stlin:{
                        if (popupIndex>=0){
                            mainListAdapter.this.hitsCalc.changeEvent(processorIndex(popupIndex), ChronoParams.EVENT_START_LINE);
                            notifyDataSetChanged();
                        }
                        break;
                    }
                    case R.id.set_event_plap:{
                        if (popupIndex>=0){
                            mainListAdapter.this.hitsCalc.changeEvent(processorIndex(popupIndex), ChronoParams.EVENT_PLAP);
                            notifyDataSetChanged();
                        }
                        break;
                    }
                    case R.id.set_penalty: {
                        inputPenalty();
                        break;
                    }
                    case R.id.change_lane: {
                        if (popupIndex>=0){
                            change_lane(popupIndex);
                            resetHighlight();
                            notifyDataSetChanged();
                        }
                        break;
                    }
                    case R.id.insert_pair:{
                        if (popupIndex>=0){
                            insert_pair(popupIndex);
                            resetHighlight();
                            notifyDataSetChanged();
                        }
                        break;
                    }
                    case R.id.show_scoreboard:{
                        sendToScoreboard(popupIndex);
                        break;
                    }
                    case R.id.print_result:{
                        print_result(popupIndex);
                        break;
                    }
                }
                // Cleared after any menu item, including ids not handled above.
                popupShowed = false;
                return true;
            }
        };

        // Drives selection from raw touch events: down selects or extends a range, up and cancel
        // stop the pending popup.
        itemTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int actionMask = motionEvent.getActionMasked();
                ViewHolder vh = (ViewHolder) view.getTag();
                switch (actionMask) {
                    case MotionEvent.ACTION_DOWN:
                        touchX = motionEvent.getX();
                        touchY = motionEvent.getY();
                        // Finds the child cell under the finger, comparing raw screen coordinates
                        // because isPointInsideView works in screen space; that cell becomes the
                        // popup anchor.
                        for (int i = 0; i < ((LinearLayout) view).getChildCount(); i++) {
                            View subview = ((LinearLayout) view).getChildAt(i);
                            if (isPointInsideView(motionEvent.getRawX(), motionEvent.getRawY(), subview)) {
                                clickedView = subview;
                                break;
                            }
                        }
                        selectedItem = vh.position;
                        // First touch: highlight only this row and open the popup after 1000 ms
                        // unless the touch ends first. Example: touching row 3 gives start 3, end
                        // -1, selecting true.
                        if (selecting == false) {
                            resetHighlight();
                            view.setBackgroundColor(itemHighlightColor);
                            startSelection = vh.position;
                            endSelection = -1;
                            selecting = true;
                            myHandler.postDelayed(showPopup, 1000);
                        } else {
                            myHandler.removeCallbacks(showPopup);

                            endSelection = vh.position;
                            // Orders the ends so start is not greater than end. Example: first
                            // touch on row 7 and second on row 4 give start 4 and end 7.
                            if (vh.position < startSelection) {
                                endSelection = startSelection;
                                startSelection = vh.position;
                            } else {
                                endSelection = vh.position;
                            }

                            // Repaints only the rows on screen, matched by the position stored in
                            // each holder rather than by child index, since recycled rows do not
                            // keep their index.
                            for (int i = 0; (i < mainListAdapter.this.rootView.getChildCount()); i++) {
                                View subview = mainListAdapter.this.rootView.getChildAt(i);
                                ViewHolder vh1 = (ViewHolder)((((LinearLayout) subview)).getTag());
                                if ((vh1.position >= startSelection) && (vh1.position <= endSelection)) {
                                    subview.setBackgroundColor(itemHighlightColor);
                                } else {
                                    subview.setBackgroundColor(itembkcolor);
                                }
                            }
                        }
                        popupShowed = false;

                        break;

                    // A touch outside cancels the pending popup and forgets any range.
                    case MotionEvent.ACTION_OUTSIDE:
                        myHandler.removeCallbacks(showPopup);
                        selecting = false;
                        startSelection = -1;
                        endSelection = -1;
                        break;

                    // Releasing before one second cancels the popup. If no second touch made a
                    // range, startSelection is cleared so getView falls back to the single
                    // selectedItem highlight.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        myHandler.removeCallbacks(showPopup);
                        if (selecting == true) {
                            selecting = false;
                            if (endSelection == -1) {
                                startSelection = -1;
                            }
                        }

                        break;
                }
                return true;
            }
        };

        // Any scroll forgets the range, since it was painted on row views that scrolling may
        // recycle; selectedItem is kept.
        rootView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                startSelection = -1;
                endSelection = -1;
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                startSelection = -1;
                endSelection = -1;
            }
        });
    }

    /**
     * Selects the first record matching number, event and timestamp exactly; a number of 0 is
     * ignored and no match changes nothing.
     */
    public void scrollTo(int num, int event, long timestamp){
        if (num == 0)
            return;

        for (int i = 0; i < items.size() ; i++) {
            RaceItem ri = items.get(i);
            if ((ri.Num == num) && (ri.Event == event) && (ri.HitTimestamp == timestamp)){
                selectedItem = i;
                ((ListView) rootView).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                        ((ListView)rootView).setSelection(selectedItem);
                    }
                });

                break;

            }
        }
    }

        /**
         * The row index is captured when the dialog opens; with del_all 0 and no selection there
         * is nothing to confirm, so no dialog appears.
         */
        void yesnoconfirmdelete(int del_all){
            final int index = selectedItem;
            if ((index == -1)&&(del_all == 0))
                return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(ma);
        dialog.setTitle("Подверждение");
        dialog.setMessage("Точно удалить?");
        dialog.setPositiveButton("Да", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int with) {
                if (del_all == 0) {
                    // A range, when present, takes precedence over the captured single row.
                    if (startSelection != -1) {
                        hitsCalc.deleteRecord(startSelection, endSelection);
                        startSelection = -1;
                        endSelection = -1;
                    } else
                        hitsCalc.deleteRecord(index, index);
                }
                else{
                    // The pair (-1, -1) is how this adapter asks the processor to delete all
                    // records.
                    hitsCalc.deleteRecord(-1, -1);
                }
                // Pulls the selection back inside the shortened list; an emptied list leaves
                // selectedItem at -1.
                if (selectedItem >= items.size())
                    selectedItem = items.size() - 1;
                notifyDataSetChanged();
            }
        });

        dialog.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int with) {
            }
        });
        dialog.show();


    }

    /**
     * Penalty dialog for the row selected at opening time; the value is parsed as a float.
     */
    void inputPenalty(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(ma);
        dialog.setTitle("Величина штрафа, с");
        final int index = selectedItem;
        EditText input = new EditText(ma);
        input.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The keyboard's Done key presses the positive button. Returning false leaves the
                // editor's own Done handling in place.
                if (i == EditorInfo.IME_ACTION_DONE){
                    if (inputPenaltyDlg != null) {
                        Button b = inputPenaltyDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.callOnClick();
                    }
                }
                return false;
            }
        });

        dialog.setView(input);
        dialog.setPositiveButton("ОК", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int with) {
                try{
                    String text = input.getText().toString();
                    // Example: text 2.5 gives a penalty of 2.5f. Empty or non-numeric text throws
                    // NumberFormatException, which is caught, so nothing changes.
                    hitsCalc.setPenalty(index, Float.parseFloat(text));
                    notifyDataSetChanged();
                }
                catch (NumberFormatException nfe){
                    //wrong number, nothing to do here
                }
            }
        });

        dialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int with) {
            }
        });
        // Created before show so inputPenaltyDlg already exists when the Done action looks up its
        // button; the soft input mode is set on the window after show.
        inputPenaltyDlg = dialog.create();
        inputPenaltyDlg.show();
        inputPenaltyDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        input.requestFocus();
    }

    /**
     * Appends a FAIL record with a timestamp one above the last record's, e.g. 120000 gives
     * 120001, then selects it. An empty list gets nothing, since there is no previous time.
     */
    void addFailRecord(){
        if (items.size() > 0) {
            RaceItem ri_prev = items.get(items.size() - 1);
            RaceItem ri = new RaceItem();
            ri.Event = ChronoParams.EVENT_FAIL;
            ri.HitTimestamp = ri_prev.HitTimestamp + 1;
            items.add(ri);
            selectLast();
            notifyDataSetChanged();
        }
    }

    /**
     * Number dialog for the row selected at opening time. When classesWhithoutReg is nonzero, one
     * radio button is added per known class, with the class id as the button id.
     */
    void inputNumber(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(ma);
        dialog.setTitle("Номер участника");
        final int index = selectedItem;
        View layout = lainf.inflate(R.layout.inputnum_dialog, null, false);
        EditText input = (EditText)layout.findViewById(R.id.inputnumEd);
        RadioGroup rgClasses = ((RadioGroup)layout.findViewById(R.id.rgSelectClass));
        if (ma.classesWhithoutReg != 0){
            for (ClassItem ci: regInfo.racerClasses) {
                RadioButton rbNew = new RadioButton(ma);
                rbNew.setText(ci.className);
                rbNew.setId(ci.classId);
                rgClasses.addView(rbNew);
            }
        }
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE){
                    if (inputNumDlg != null) {
                        Button b = inputNumDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.callOnClick();
                    }
                }
                return false;
            }
        });

        dialog.setView(layout);
        dialog.setPositiveButton("ОК", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int with) {
                try{
                    String text = input.getText().toString();
                    // Cleared first so a row left pending by an earlier entry is not changed by a
                    // late answer.
                    pendingIndex = -1;
                    ClassItem ci;
                    // The class is taken from the radio group only in manual mode;
                    // getCheckedRadioButtonId returns -1 when nothing is checked.
                    if (ma.classesWhithoutReg == 0) {
                        // The class is looked up by racer number. When it is not known yet, the
                        // answer can come later through mHandler as CLASS_SELECT_RESULT.
                        ci = regInfo.findClassInfo(Integer.parseInt(text), ma, mHandler);
                    }
                    else{
                        ci = regInfo.findClassById(rgClasses.getCheckedRadioButtonId());
                    }
                    if (ci != null) {
                        hitsCalc.changeNumber(index, Integer.parseInt(text), ci.classId);
                        notifyDataSetChanged();
                    }
                    else{
                        // Without a found class the number is still stored with class -1 when
                        // noClass is 1 or in manual mode; otherwise the row waits for mHandler.
                        if (regInfo.noClass == 1 || ma.classesWhithoutReg != 0){
                            hitsCalc.changeNumber(index, Integer.parseInt(text), -1);
                            notifyDataSetChanged();
                        }
                        else{
                            pendingIndex = index;
                        }
                    }
                }
                catch (NumberFormatException nfe){
                    //wrong number, nothing to do here
                }
            }
        });

        dialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int with) {
            }
        });
        inputNumDlg = dialog.create();
        inputNumDlg.show();
        inputNumDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        input.requestFocus();
    }

    /**
     * Bounds are strict, so a point on the edge counts as outside. Example: a view at screen x 100
     * with width 50 accepts x from just above 100 to just below 150.
     */
    public static boolean isPointInsideView(float x, float y, View view){
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewEndX = location[0] + view.getWidth();
        int viewEndY = location[1] + view.getHeight();
        //point is inside view bounds
        return (x > location[0] && x < viewEndX &&
                y > location[1] && y < viewEndY);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * The position doubles as the id, so ids shift when rows are deleted.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh=null;
        // Keeps rootView pointing at the list that is actually drawing rows, for resetHighlight
        // and the touch listener.
        rootView = parent;
        LinearLayout retView;
        if(convertView==null){
            // New rows get the holder, the touch listener and the long-click listener once;
            // recycled rows reuse all three through the tag.
            retView = (LinearLayout)lainf.inflate(R.layout.single_lane_row, parent, false);
            itembkcolor = retView.getDrawingCacheBackgroundColor();
            vh=new ViewHolder();
            // Children are read by index, so the cell order in the row layout must match: number,
            // event, time, clear result, dirty result, class, penalty.
            vh.tvNum=(TextView)retView.getChildAt(0);
            vh.tvEvent=(TextView)retView.getChildAt(1);
            vh.tvTimeStamp=(TextView)retView.getChildAt(2);
            vh.tvClearResult=(TextView)retView.getChildAt(3);
            vh.tvDirtyResult=(TextView)retView.getChildAt(4);
            vh.tvClass=(TextView)retView.getChildAt(5);
            vh.tvPenalty=(TextView)retView.getChildAt(6);

            retView.setTag(vh);
            retView.setOnTouchListener(itemTouch);
            retView.setOnLongClickListener(this);
        }
        else {
            retView = (LinearLayout) convertView;
            vh=(mainListAdapter.ViewHolder) retView.getTag();
        }

        RaceItem ri=items.get(position);

        vh.tvNum.setText(Integer.toString(ri.Num));
        vh.tvEvent.setText(eventText(ri.Event));
        dt.setTime(ri.HitTimestamp);
        vh.tvTimeStamp.setText(ChronoParams.timeFormatter.format(dt));
        // A result of 0 is shown as a dash rather than a formatted time.
        if (ri.PrResult != 0)
            vh.tvDirtyResult.setText(ChronoParams.formatResult(ri.PrResult));
        else
            vh.tvDirtyResult.setText("-");
        int i = 0;
        // Looks up the class name by id. If the loop finds no match, i ends equal to the size and
        // the raw id is shown instead, e.g. -1.
        for (i = 0; i < regInfo.racerClasses.size(); i++){
            if (regInfo.racerClasses.get(i).classId == ri.Class){
                vh.tvClass.setText(regInfo.racerClasses.get(i).className);
                break;
            }
        }
        if (i == regInfo.racerClasses.size()){
            vh.tvClass.setText(Integer.toString(ri.Class));
        }
        vh.tvPenalty.setText(ChronoParams.formatPenalty(ri.Penalty));

        // A full range overrides the single-row highlight; otherwise only selectedItem is
        // highlighted.
        if ((startSelection != -1) && (endSelection != -1)){
            if ((position >= startSelection) && (position <= endSelection)){
                retView.setBackgroundColor(itemHighlightColor);
            }
            else{
                retView.setBackgroundColor(itembkcolor);
            }
        }
        else{
            if (position == selectedItem){
                retView.setBackgroundColor(itemHighlightColor);
            }
            else{
                retView.setBackgroundColor(itembkcolor);
            }
        }
        // Stored so the touch listener knows which record a recycled row shows.
        vh.position=position;
        return retView;
    }

    /**
     * Clears only the rows currently on screen; rows scrolled in later get their colour from
     * getView.
     */
    protected void resetHighlight(){
        for (int i = 0; (i < rootView.getChildCount()); i++) {
            View subview = rootView.getChildAt(i);
            subview.setBackgroundColor(itembkcolor);
        }
    }

    public void filterContent(CharSequence constraint){
    }


    /**
     * Cached cells of one row plus the list position it was last bound to.
     */
    static class ViewHolder{
        TextView tvNum;
        TextView tvEvent;
        TextView tvTimeStamp;
        TextView tvClearResult;
        TextView tvDirtyResult;
        TextView tvClass;
        TextView tvPenalty;
        int position;
    }

    /**
     * Maps event codes to short labels for the event column; a code without a case, such as 6,
     * gives UNKNWN.
     */
    public static String eventText(int evt){
        String text;
        switch (evt){
            case 0:
                text = "LAP";
                break;
            case 1:
                text = "STSIG";
                break;
            case 2:
                text = "STLIN";
                break;
            case 5:
                text = "FAIL";
                break;
            case 3:
                text = "FRST";
                break;
            case 4:
                text = "PLAP";
                break;
            case 8:
                text = "60FT";
                break;
            case 7:
                text = "SPEED";
                break;
            default:
                text = "UNKNWN";
                break;
        }
        return text;
    }

    /**
     * Selects the last record even before a list is attached; an empty list gives -1. The redraw
     * and jump are posted so they run after the current UI work.
     */
    public void selectLast(){
        selectedItem = items.size() - 1;
        if (rootView == null)
            return;
        ((ListView)rootView).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
                ((ListView)rootView).setSelection(selectedItem);
            }
        });
    }

    /**
     * Run by myHandler one second after a first touch; opens the row menu anchored at the touched
     * cell and clears any range, so deletion from this menu acts on the single selected row.
     */
    static class ShowPopup implements Runnable {
        public void run() {
            if (clickedView != null) {
                popupShowed = true;
                popupIndex = selectedItem;
                PopupMenu pm = new PopupMenu(clickedView.getContext(), clickedView);
                pm.inflate(R.menu.row_popup_menu);
                pm.setOnMenuItemClickListener(menuClick);
                pm.show();
                endSelection = -1;
                startSelection = -1;
                startHold=0;
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (clickedView != null) {
            popupShowed = true;
            popupIndex = selectedItem;
            PopupMenu pm = new PopupMenu(clickedView.getContext(), clickedView);
            pm.inflate(R.menu.row_popup_menu);
            pm.setOnMenuItemClickListener(menuClick);
            pm.show();
            endSelection = -1;
            startSelection = -1;
            startHold=0;
        }
        return true;
    }

    // the packed index as the processor knows it; the two-lane list maps it through its filter
    public int processorIndex(int l){
        return l;
    }

    public void change_lane(int l){

    }

    public void insert_pair(int l){

    }

    public void sendToScoreboard(int l) {

    }

    public void print_result(int l){

    }

    public void print_result(int l, int lap){

    }

    /**
     * Only acts on a selected row that exists; -1 or an index past the end does nothing.
     */
    public void switchPLAP(){
        if ((selectedItem >= 0) && (selectedItem < items.size())){
            hitsCalc.switchPLAP(selectedItem);
            notifyDataSetChanged();
        }
    }
}
