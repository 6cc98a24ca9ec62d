/*
 * Runs the registration screen for one event. onCreate loads RegistrationInfo from the folder path
 * passed in the intent extras, builds a per-class racer count summary, and attaches
 * RegistrationListAdapter to the racer list. From there the user can add or edit racers in a
 * dialog with camera capture, create classes, reorder the list in several ways, and export the
 * roster to an Excel workbook that is then opened in a viewer. Shared fields link the steps:
 * editRI picks add or edit mode for showEditDialog, and picFile with pictureTaker carry a photo
 * request from takePhoto to onActivityResult. Most changes are written back with
 * regInfo.saveToFile(pathToEvent).
 */
package ru.ixroren.chronosv30;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import jxl.CellView;
import jxl.SheetSettings;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.PageOrientation;
import jxl.format.PaperSize;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class RegistrationActivity extends BaseActivity {

	/**
	 * In-memory event data. It is loaded once in onCreate, and every sort or class addition saves
	 * it back to pathToEvent.
	 */
	RegistrationInfo regInfo;
	String eventName;
	/**
	 * Event folder taken from the intent. Racer photos live in its "photos" subfolder, named by
	 * racer number, with tmp.jpg used as the capture target.
	 */
	String pathToEvent;

	RegistrationListAdapter regListAdapter;
	ImageView pictureTaker;

	/**
	 * Suggestions for the city field, served through arrAdapter as a drop-down.
	 */
	String[] citiesArray = {"Омск", "Тюмень", "Новосибирск", "Екатеринбург"};
	ArrayAdapter<String> arrAdapter;

	ListView regLV;
	TextView totalRacersCnt;
	LinearLayout regSummary;

	/**
	 * Racer being edited, or null when a new racer is being added; showEditDialog prefills its
	 * fields from whichever case applies.
	 */
	RacerItem editRI;
	/**
	 * Prefill for a new racer: index 0 is the number, 1 the name, 2 the car and 3 the city.
	 */
	String[] lastValues = {"", "", "", "Омск"};

	AlertDialog addUsrDialog;

	/**
	 * Content view of the most recent edit dialog. addNewClassClick adds its new checkbox into
	 * this view, so showEditDialog must have run first.
	 */
	View editDlg = null;

	ImageView racerPhotoInForm;

	/**
	 * Temporary photo file shared by takePhoto, showEditDialog, onActivityResult and the save
	 * listener.
	 */
	File picFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_activity);

		regInfo = new RegistrationInfo();

		// The launching intent must carry both extras; the path is the root for loading, saving
		// and photo storage.
		pathToEvent = this.getIntent().getExtras().getString("pathToEvent");
		eventName = this.getIntent().getExtras().getString("eventName");

		regInfo.loadFromFile(pathToEvent);

		//setup aspect ratio
		racerPhotoInForm = (ImageView)findViewById(R.id.racerPhotoInForm);
		// Keeps the photo view at a 4:3 shape before each draw, for example 400 px wide becomes
		// 300 px tall, which matches the 320x240 bitmaps shown in it. Returning true lets the draw
		// proceed.
		racerPhotoInForm.getViewTreeObserver().addOnPreDrawListener(
			    new ViewTreeObserver.OnPreDrawListener() {
			        @Override
			        public boolean onPreDraw() {
			        	racerPhotoInForm.setLayoutParams(new LinearLayout.LayoutParams(racerPhotoInForm.getWidth(), (int)(0.75*(double)racerPhotoInForm.getWidth())));
			            return true;
			        }
			    });

		regSummary = (LinearLayout)findViewById(R.id.reg_summary);
		regSummary.removeAllViews();
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//count summary participants
		for(ClassItem ci:regInfo.racerClasses){
			ci.racersCount = 0;
		}
		for(RacerItem ri:regInfo.racersList){
			for(ClassItem ci:ri.racerClasses){
				ci.racersCount++;
			}
		}
		for(ClassItem ci:regInfo.racerClasses){
			LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.class_cnt_row, null);
			((TextView)ll.getChildAt(0)).setText(ci.className);
			// The count view is kept on the class so its number can later be updated in place
			// without rebuilding the summary.
			ci.tvCountView = (TextView)ll.getChildAt(1);
			ci.tvCountView.setText(Integer.toString(ci.racersCount));
			regSummary.addView(ll);
		}

		totalRacersCnt = (TextView)findViewById(R.id.total_racers_cnt);
		totalRacersCnt.setText(regInfo.formatCount());

		regLV = (ListView)findViewById(R.id.regView);
		// The adapter also gets the total-count and photo views so it can refresh them when the
		// selection or the list changes.
		regListAdapter = new RegistrationListAdapter(regInfo, this, regLV, pathToEvent, totalRacersCnt, racerPhotoInForm);
		regLV.setAdapter(regListAdapter);
		regListAdapter.notifyDataSetChanged();
		arrAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, citiesArray);

		getActionBar().setTitle(getResources().getString(R.string.title_activity_registration) + "      " + eventName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public void deleteClick(View v){
		regListAdapter.yesnoconfirmdelete(0);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the one takePhoto uses. After a recreation the edit dialog that asked
		// for the photo is gone, and so is the view to show it in.
		if (requestCode == 0 && pictureTaker != null) {
			if (resultCode == RESULT_OK) {

				// A result with extras carries only the thumbnail in the "data" extra; without
				// them the camera wrote the full image to picFile.
				if(data!=null && data.getExtras()!=null){
					//low res case
					Bitmap photo = (Bitmap) data.getExtras().get("data");
					pictureTaker.setImageBitmap(photo);
				}else{
					//high res case
					Bitmap origBmp = BitmapFactory.decodeFile(picFile.getAbsolutePath());
					// The view shows a 320x240 copy, while the full-size original is reused below
					// for the stored file.
					Bitmap scaledBmp = Bitmap.createScaledBitmap(origBmp, 320, 240, true);
					pictureTaker.setImageBitmap(scaledBmp);

					//store compressed
					FileOutputStream fos;
					try {
						fos = new FileOutputStream(picFile);

						// Redraws the photo onto an 800x600 canvas. The bitmap is centred on
						// (400,300) and scaled about that point by 800/width and 600/height. For
						// example, 4000x3000 gives 0.2 on both axes and fills the canvas exactly;
						// other shapes are stretched to fit.
						Bitmap bitmap = origBmp;
						float scaleWidth = 800.f / (float)bitmap.getWidth();
						float scaleHeight = 600.f / (float)bitmap.getHeight();

						float w = 800;
						float h = 600;
						Bitmap resizedBitmap = Bitmap.createBitmap((int)w, (int)h, Bitmap.Config.ARGB_8888);
						Matrix matrix = new Matrix();
                        matrix.setScale(scaleWidth, scaleHeight, w / 2, h / 2);
                        Canvas canvas = new Canvas(resizedBitmap);
                        canvas.setMatrix(matrix);
                        canvas.drawBitmap(bitmap, w / 2 - bitmap.getWidth() / 2, h / 2 - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

						// Overwrites picFile with the reduced JPEG, so the save listener works
						// with the 800x600 version. Open or close failures are swallowed, and the
						// file then stays as the camera left it.
						resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						try {
							fos.close();
						} catch (IOException e) {
						}
					} catch (FileNotFoundException e) {
					}
				}
			}
		}
	}

	/**
	 * The tapped ImageView receives the result. The camera writes tmp.jpg through a FilesProvider
	 * content URI with write permission granted, and request code 0 is matched in
	 * onActivityResult.
	 */
	public void takePhoto(View v) {
		picFile = new File(pathToEvent + "/photos/tmp.jpg");
		pictureTaker = (ImageView)v;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FilesProvider.uriFor(this, picFile));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, 0);
	}

	/**
	 * Builds a fresh dialog on every call. Class checkboxes follow the order of
	 * regInfo.racerClasses and are ticked when the edited racer holds that exact class object.
	 */
	public void showEditDialog(){

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Данные участника");

		View vg = inflater.inflate(R.layout.edit_racer_dialog, null);

		//class check list
		LinearLayout classesList = (LinearLayout)vg.findViewById(R.id.classes_list);
		classesList.removeAllViews();
		for (ClassItem item : regInfo.racerClasses) {
			CheckBox c = new CheckBox(this);
			c.setText(item.className);
			classesList.addView(c);
			if(editRI!=null)
				for(ClassItem rci : editRI.racerClasses){
					if(rci == item){
						c.setChecked(true);
						break;
					}
				}
		}

		editDlg = vg;


		final EditText racerNumText = (EditText)vg.findViewById(R.id.racer_num);
		final EditText racerNameText = (EditText)vg.findViewById(R.id.racer_name);
		final EditText racerCarText = (EditText)vg.findViewById(R.id.racer_car);
		final AutoCompleteTextView actv = (AutoCompleteTextView)vg.findViewById(R.id.racer_city);
		actv.setAdapter(arrAdapter);
		actv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actv.showDropDown();
				}
		});

		picFile = new File(pathToEvent + "/photos/tmp.jpg");
		// Removes any leftover capture, so a photo from an earlier dialog is not attached to this
		// racer.
		picFile.delete();
		if(editRI==null){
			racerNumText.setText(lastValues[0]);
			racerNameText.setText(lastValues[1]);
			racerCarText.setText(lastValues[2]);
			actv.setText(lastValues[3]);
		}else{
			racerNumText.setText(Integer.toString(editRI.racerNum));
			racerNameText.setText(editRI.racerName);
			racerCarText.setText(editRI.racerCar);
			actv.setText(editRI.racerCity);
		}

		builder.setView(vg);

		builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		// No listener is given here. The real one is set on the button after show(), which
		// replaces the default handler, so the dialog stays open unless AddUserDialogListener
		// closes it.
		builder.setPositiveButton("Сохранить", null);

		racerNumText.selectAll();

		AlertDialog ad = builder.create();
		ad.show();

		// Looked up after show(), because only then is the dialog's content attached. Racer 17's
		// photo, for example, is read from photos/17.jpg; if that file is missing, decoding yields
		// null and the view keeps its layout image.
		ImageView racerPhoto = (ImageView)ad.findViewById(R.id.racerPhoto);
		if(editRI!=null){
			Bitmap origBmp = BitmapFactory.decodeFile(pathToEvent + "/photos/" + Integer.toString(editRI.racerNum) + ".jpg");
			if(origBmp!=null){
				origBmp = Bitmap.createScaledBitmap(origBmp, 320, 240, true);
				racerPhoto.setImageBitmap(origBmp);
			}
		}

		addUsrDialog = ad;
		addUsrDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new AddUserDialogListener(this, picFile));
	}

	public void editRacerClick(View v){
		// A negative selectedItem means no row is selected, so nothing opens.
		if(regListAdapter.selectedItem<0)
			return;

		editRI = regInfo.racersList.get(regListAdapter.selectedItem);
		showEditDialog();
	}

	public void addRacerClick(View v) {
		editRI = null;
		showEditDialog();
	}

	/**
	 * Prompts for a class name. Empty names and exact, case-sensitive duplicates are ignored.
	 */
	public void addNewClassClick(View v) {
		final RegistrationActivity context = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Название класса");

		// set an EditText view to get user input
		final EditText input = new EditText(this);
		builder.setView(input);

		builder.setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newClassName = input.getText().toString();
				if(newClassName.equals(""))
					return;

				// The new id is one above the largest existing id: ids 1, 2 and 5 give 6, and with
				// no classes the first id is 1.
				int maxClassId = 0;
				for (ClassItem item : regInfo.racerClasses) {
					if(newClassName.equals(item.className)){
						return;
					}
					if(item.classId>maxClassId)
						maxClassId = item.classId;
				}

				ClassItem newClass = new ClassItem();
				newClass.className = newClassName;
				newClass.classId = maxClassId+1;
				regInfo.racerClasses.add(newClass);

				// The new class is added both to the open edit dialog's checklist and to the
				// summary, starting at a count of 0.
				LinearLayout classesList = (LinearLayout)editDlg.findViewById(R.id.classes_list);
				CheckBox c = new CheckBox(context);
				c.setText(newClass.className);
				classesList.addView(c);

				LinearLayout regSummary = (LinearLayout)findViewById(R.id.reg_summary);
				LinearLayout ll = (LinearLayout)LinearLayout.inflate(context, R.layout.class_cnt_row, null);
				regSummary.addView(ll);
				((TextView)ll.getChildAt(0)).setText(newClass.className);
				newClass.tvCountView = (TextView)ll.getChildAt(1);
				newClass.tvCountView.setText(Integer.toString(0));

				ScrollView sl = (ScrollView)findViewById(R.id.regScrollView);
				// Asks the scroll view to re-measure so the added summary row fits in.
				sl.requestLayout();

				regInfo.saveToFile(pathToEvent);
			}
		});

		builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Each sort reorders racersList in place, refreshes the list and saves, so the new order
	 * persists with the event.
	 */
	public void regSortByNum(View v) {
		Collections.sort(regInfo.racersList, new Comparator<RacerItem>(){
			
			@Override
			public int compare(RacerItem lhs, RacerItem rhs) {
				if(lhs.racerNum>rhs.racerNum)
					return 1;
				else
				if(lhs.racerNum<rhs.racerNum)
					return -1;
				else
					return 0;
			}
		});
		regListAdapter.notifyDataSetChanged();
		regInfo.saveToFile(pathToEvent);
	}

	public void regSortByName(View v) {
		Collections.sort(regInfo.racersList, new Comparator<RacerItem>(){

			@Override
			public int compare(RacerItem lhs, RacerItem rhs) {
				return lhs.racerName.compareToIgnoreCase(rhs.racerName);
			}
		});
		regListAdapter.notifyDataSetChanged();
		regInfo.saveToFile(pathToEvent);
	}

	public void regSortByCity(View v) {
		Collections.sort(regInfo.racersList, new Comparator<RacerItem>(){
			
			@Override
			public int compare(RacerItem lhs, RacerItem rhs) {
				return lhs.racerCity.compareToIgnoreCase(rhs.racerCity);
			}
		});
		regListAdapter.notifyDataSetChanged();
		regInfo.saveToFile(pathToEvent);
	}

	public void regSortByAuto(View v) {
		Collections.sort(regInfo.racersList, new Comparator<RacerItem>(){
			
			@Override
			public int compare(RacerItem lhs, RacerItem rhs) {
				return lhs.racerCar.compareToIgnoreCase(rhs.racerCar);
			}
		});
		regListAdapter.notifyDataSetChanged();
		regInfo.saveToFile(pathToEvent);
	}

	/**
	 * Racers without a class come first. The rest are grouped by the id of their first class, and
	 * ties are broken by ascending racer number.
	 */
	public void regSortByClass(View v) {
		Collections.sort(regInfo.racersList, new Comparator<RacerItem>(){
			
			@Override
			public int compare(RacerItem lhs, RacerItem rhs) {
				if(lhs.racerClasses.size() == 0 && rhs.racerClasses.size() == 0)
					return 0;
				if(lhs.racerClasses.size() == 0)
					return -1;
				if(rhs.racerClasses.size() == 0)
					return 1;
				
				ClassItem lci = lhs.racerClasses.get(0);
				ClassItem rci = rhs.racerClasses.get(0);
				if(lci.classId==rci.classId)
					return lhs.racerNum-rhs.racerNum;
				else
					return lci.classId-rci.classId;
			}			
		});
		regListAdapter.notifyDataSetChanged();
		regInfo.saveToFile(pathToEvent);
	}

	public void regSortByClassRandom(View v) {
		// Shuffles first, then applies a sort that Collections.sort keeps stable. Racers in the
		// same first class compare equal, so they stay in their random order, which gives a random
		// start order within each class.
		Collections.shuffle(regInfo.racersList);
		
		Collections.sort(regInfo.racersList, new Comparator<RacerItem>(){
			
			@Override
			public int compare(RacerItem lhs, RacerItem rhs) {
				
				// Racers numbered 0 go to the end; among the rest, classless racers come first.
				if(lhs.racerNum==0 && rhs.racerNum==0)
					return 0;
				if(lhs.racerNum==0)
					return 1;
				if(rhs.racerNum==0)
					return -1;
				
				if(lhs.racerClasses.size() == 0 && rhs.racerClasses.size() == 0)
					return 0;
				if(lhs.racerClasses.size() == 0)
					return -1;
				if(rhs.racerClasses.size() == 0)
					return 1;
				
				ClassItem lci = lhs.racerClasses.get(0);
				ClassItem rci = rhs.racerClasses.get(0);
				if(lci.classId==rci.classId)
					return 0;
				else
					return lci.classId-rci.classId;
			}			
		});
		regListAdapter.notifyDataSetChanged();
		regInfo.saveToFile(pathToEvent);
	}
	
	/**
	 * Write failures are ignored, so the cell is simply left empty.
	 */
	private void addText(WritableSheet sheet, int column, int row, String s, WritableCellFormat cellFormat) {

		Label label;
		label = new Label(column, row, s, cellFormat);

		try {
			sheet.addCell(label);
		} catch (WriteException e) {
		}
	}
	
	/**
	 * Row 0 holds the event name merged across columns 0–4, and row 1 holds the five column
	 * headings. Data therefore begins at row 2, which is why the export starts its row counter
	 * there.
	 */
	private WritableSheet addSheet(WritableWorkbook workbook, String sheetName, int sheetNumber) throws WriteException{
		WritableSheet sheet = workbook.createSheet(sheetName, sheetNumber);
		sheet.setPageSetup(PageOrientation.PORTRAIT, PaperSize.A4, 0, 0);
		
		WritableCellFormat cellFormat = new WritableCellFormat();
		cellFormat.setAlignment(Alignment.CENTRE);

		cellFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
		
		addText(sheet, 0, 0, eventName, cellFormat);
		sheet.mergeCells(0, 0, 4, 0);
		
		addText(sheet, 0, 1, "№ п/п", cellFormat);
		addText(sheet, 1, 1, "№ рег.", cellFormat);
		addText(sheet, 2, 1, "Имя", cellFormat);
		addText(sheet, 3, 1, "Автомобиль", cellFormat);
		addText(sheet, 4, 1, "Город/Команда", cellFormat);
		
		SheetSettings sheetSettings = sheet.getSettings();
		sheetSettings.setScaleFactor(100);
		sheetSettings.setTopMargin(0.4);
		sheetSettings.setBottomMargin(0.4);
		sheetSettings.setLeftMargin(0.4);
		return sheet;		
	}

	/**
	 * Does nothing when there are no racers. The workbook is written to racers.xls in app-private
	 * storage, replacing any earlier export.
	 */
	public void exportRacersClick(View v) throws IOException, WriteException{
		if(regInfo.racersList.isEmpty())
			return;
		
		String fn = this.getFilesDir() + "/racers.xls";
		File toFile = new File(fn);
		toFile.delete();
		WorkbookSettings wbSettings = new WorkbookSettings();
		wbSettings.setLocale(new Locale("ru", "RU"));
		WritableWorkbook workbook = Workbook.createWorkbook(toFile, wbSettings); 

		CheckBox cb = (CheckBox)findViewById(R.id.cbPageBreaks);
		


		WritableCellFormat classTitleCellFormat = new WritableCellFormat();
		classTitleCellFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
		classTitleCellFormat.setAlignment(Alignment.CENTRE);
		classTitleCellFormat.setBackground(Colour.GRAY_25);
		
		WritableCellFormat rowCellFormat = new WritableCellFormat();
		rowCellFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
		
		WritableSheet sheet = null;
		// With the page-break box unchecked, all classes are stacked on one sheet; when it is
		// checked, each class gets its own sheet at index classPos, with the row counter reset to
		// 2.
		if(!cb.isChecked()){
			sheet = addSheet(workbook, eventName, 0);
		}
		
		//create classes tables
		int y=2;
		ArrayList<RacerItem> sortedRacers = new ArrayList<RacerItem>();
		for (int classPos = 0; classPos < regInfo.racerClasses.size(); classPos++) {
			ClassItem ci = regInfo.racerClasses.get(classPos);
			
			if(cb.isChecked()){
				sheet = addSheet(workbook, ci.className, classPos);
				y = 2;
			}
			
			addText(sheet, 0, y, ci.className, classTitleCellFormat);
			sheet.mergeCells(0, y, 4, y);
			y++;
			
			sortedRacers.clear();
			for (RacerItem racerItem : regInfo.racersList) {
				// Racers numbered 0 are left out. A racer enrolled in several classes appears
				// under each one, matched by classId.
				if(racerItem.racerNum==0)
					continue;
				
				for (ClassItem rci : racerItem.racerClasses) {
					if(rci.classId==ci.classId){
						sortedRacers.add(racerItem);
						break;
					}
				}
			}

			if(sortedRacers.size()!=0){
				Collections.sort(sortedRacers, new Comparator<RacerItem>() {
					@Override
					public int compare(RacerItem lhs, RacerItem rhs) {
						return lhs.racerName.compareToIgnoreCase(rhs.racerName);
					}
				});

				// Running position within the class, restarting at 1 for each class and shown in
				// the first column.
				int n=0;
				for (RacerItem srItem : sortedRacers) {
					n++;
					addText(sheet, 0, y, Integer.toString(n), rowCellFormat);
					addText(sheet, 1, y, Integer.toString(srItem.racerNum), rowCellFormat);
					addText(sheet, 2, y, srItem.racerName, rowCellFormat);
					addText(sheet, 3, y, srItem.racerCar, rowCellFormat);
					addText(sheet, 4, y, srItem.racerCity, rowCellFormat);
					y++;
				}
			}

			//adjust cell width
			for (int cell = 1; cell < 5; cell++) {
				CellView cellView = sheet.getColumnView(cell);
				cellView.setAutosize(true);
				sheet.setColumnView(cell, cellView);
			}
		}
		
		// The workbook must be written and closed before the file is read back below.
		workbook.write();
		workbook.close();
		
		// Read the written file into memory
		File srcFile = new File(fn);
		FileInputStream inStream = new FileInputStream(srcFile);
		// Loads the whole export into memory so it can be copied to shared storage.
		int length = (int)srcFile.length();
		byte[] fileData = new byte[length];
		inStream.read(fileData, 0, length);
		inStream.close();
		
		Uri uri;
		// On API 29 and later, a Downloads entry named "racers_" plus the event name is created
		// through MediaStore and written in truncating "wt" mode, and that entry is what gets
		// opened. On older versions, a copy goes to the Chronos folder on external storage, while
		// the viewer receives a FilesProvider URI for the private file.
		if (Build.VERSION.SDK_INT >= 29) {
			ContentResolver resolver = getContentResolver();
			ContentValues valueScan = new ContentValues();
			valueScan.put(MediaStore.MediaColumns.DISPLAY_NAME, "racers_" + eventName);
			valueScan.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.ms-excel");
			valueScan.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
			uri = resolver.insert(MediaStore.Files.getContentUri("external"), valueScan);
			OutputStream outStreamScan = resolver.openOutputStream(uri, "wt");
			outStreamScan.write(fileData);
			outStreamScan.close();
		} else {
			File dstScanFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +"/Chronos/racers_" + eventName + ".xls");
			FileOutputStream outScanStream = new FileOutputStream(dstScanFile);
			outScanStream.write(fileData);
			outScanStream.close();
			uri = FilesProvider.uriFor(this, srcFile);
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The read grant lets the viewer open the content URI; if no app can handle the type, the
		// exception is ignored.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(uri, "application/vnd.ms-excel");
		
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			//No Application available to view Excel
		}
	}

	public void allSendClick(View v) {
		Chronos30Application chApp = (Chronos30Application)getApplication();
	}
}
