/*
 * Feeds the racers of a shared RegistrationInfo into a ListView and handles taps on it. Rows show
 * number, name, city, car, class names and a photo marker. The tapped position is kept in
 * selectedItem so getView can redraw the highlight when rows are recycled, and a tap also loads
 * that racer's photo from the event folder into a separate ImageView. Deletion asks for
 * confirmation, then updates class counters, the racer list, both registration files and the total
 * label before refreshing the list.
 */
package ru.ixroren.chronosv30;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class RegistrationListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
    private String pathToEvent;
    private Context mContext;
    private RegistrationInfo regInfo;
    private TextView totalRacers;
    private LayoutInflater lainf;
    /**
     * Position of the selected row, or -1 when none; it indexes racersList directly.
     */
    public int selectedItem;
    private int itemHighlightColor;
    private ViewGroup rootView;
    private ImageView photo;

    public RegistrationListAdapter(RegistrationInfo reginfo, Context context, ListView rootView, String pte, TextView count, ImageView phv)
    {
        super();
        this.pathToEvent = pte;
        this.mContext = context;
        this.lainf = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.regInfo = reginfo;
        selectedItem = -1;
        // The colour comes from the first attribute of MyStyleValues, defaulting to 0
        // (transparent); the TypedArray is recycled right after reading, as the platform requires.
        TypedArray tar = mContext.obtainStyledAttributes(R.styleable.MyStyleValues);
        itemHighlightColor = tar.getColor(0,0);
        tar.recycle();
        this.rootView = rootView;
        // The adapter installs itself as the list's click listener, so building it replaces any
        // listener set earlier.
        rootView.setOnItemClickListener(this);
        this.totalRacers = count;
        this.photo = phv;
    }

    public int getCount() {
        return regInfo.racersList.size();
    }

    public Object getItem(int position) {
        return regInfo.racersList.get(position);
    }

    public long getItemId(int position) {
        // Positions double as ids, so an id shifts when an earlier racer is removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view;
        ViewHolder holder;
        // View holder pattern: a new row caches its six TextViews by child index, so reg_list_row
        // must keep that child order; a recycled row reuses the holder stored in its tag.
        if (convertView == null)
        {

            view = (LinearLayout) lainf.inflate(R.layout.reg_list_row,parent,false);
            holder = new ViewHolder();

            holder.tvNum = (TextView)view.getChildAt(0);
            holder.tvName = (TextView)view.getChildAt(1);
            holder.tvCity = (TextView)view.getChildAt(2);
            holder.tvCar = (TextView)view.getChildAt(3);
            holder.tvClass = (TextView)view.getChildAt(4);
            holder.tvHavePhoto = (TextView)view.getChildAt(5);
            view.setTag(holder);
        } else
        {
            view = (LinearLayout)convertView;
            holder = (RegistrationListAdapter.ViewHolder)view.getTag();
        }
        RacerItem rr = regInfo.racersList.get(position);
        holder.tvNum.setText(Integer.toString(rr.racerNum));
        holder.tvName.setText(rr.racerName);
        holder.tvCity.setText(rr.racerCity);
        holder.tvCar.setText(rr.racerCar);
        if (rr.have_photo)
            holder.tvHavePhoto.setText("+");
        else
            holder.tvHavePhoto.setText("");
        // Joins class names with commas and no trailing comma: classes A and B give "A,B", and no
        // classes give an empty string.
        String classNames = "";
        if (rr.racerClasses.size() != 0)
        {
            int i;
            for (i = 0; i < rr.racerClasses.size()-1; i++)
                classNames += rr.racerClasses.get(i).className + ",";

            classNames += rr.racerClasses.get(i).className;
        }
        holder.tvClass.setText(classNames);
        // Both branches set the background because a recycled row may still carry an old
        // highlight.
        if (position == selectedItem)
        {
            view.setBackgroundColor(itemHighlightColor);
        } else
        {
            view.setBackgroundColor(0);
        }
        return view;
    }

    static class ViewHolder
    {
        public TextView tvNum;
        public TextView tvName;
        public TextView tvCity;
        public TextView tvCar;
        public TextView tvClass;
        public TextView tvHavePhoto;
    }

    /**
     * Clears only the rows currently attached to the list; rows scrolled into view later get their
     * colour in getView from selectedItem.
     */
    void resetHighlights()
    {
        for (int i = 0; i < rootView.getChildCount(); i++)
        {
            LinearLayout iv = (LinearLayout)rootView.getChildAt(i);
            iv.setBackgroundColor(0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedItem = position;
        resetHighlights();
        view.setBackgroundColor(itemHighlightColor);
        RacerItem tmp = regInfo.racersList.get(position);
        if (tmp.have_photo)
        {
            Bitmap bmp = BitmapFactory.decodeFile(pathToEvent + "/photos/" + Integer.toString(tmp.racerNum) + ".jpg");
            if (bmp != null)
            {
                // The photo is scaled to the ImageView's current pixel size.
                Bitmap resized = Bitmap.createScaledBitmap(bmp, photo.getWidth(), photo.getHeight(), true);
                photo.setImageBitmap(resized);
            }
            else
            {
                // A missing or undecodable file clears the picture, so the previous racer's photo
                // is not left showing.
                photo.setImageBitmap(null);
            }
        }
        else
        {
            photo.setImageBitmap(null);
        }
    }

    void yesnoconfirmdelete(int mode)
    {
        // the racer to delete is the currently selected one
        final int index = selectedItem;
        // With mode 0, nothing happens when no row is selected.
        if ((index == -1) && (mode == 0)) return;
        AlertDialog.Builder del_confirm = new AlertDialog.Builder(mContext);
        del_confirm.setTitle("Подтверждение");
        del_confirm.setMessage("Точно удалить?");
        del_confirm.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Class counters and their on-screen count views are decremented before removal,
                // while the racer is still at index.
                for (ClassItem ci : regInfo.racersList.get(index).racerClasses)
                {
                    ci.racersCount -= 1;
                    ci.tvCountView.setText(Integer.toString(ci.racersCount));
                }
                regInfo.racersList.remove(index);
                // Keeps the selection in range: with three racers and index 2 selected, removal
                // leaves size 2 and selectedItem becomes 1; deleting the only racer gives -1.
                if (selectedItem >= regInfo.racersList.size())
                {
                    selectedItem = regInfo.racersList.size() - 1;
                }
                // The change is written to disk at once through saveToFile.
                regInfo.saveToFile(pathToEvent);
                totalRacers.setText(Integer.toString(regInfo.racersList.size()));
                notifyDataSetChanged();
                Chronos30Application app = (Chronos30Application)((Activity)mContext).getApplication();
            }
        });
        del_confirm.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        del_confirm.show();
    }
}
