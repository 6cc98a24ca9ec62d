/*
 * Runs a background loop that rebuilds race standings whenever new attempts are handed in and
 * pushes them to the results screen. calculateResults or calculateResultsTwoLanes fill srcItems,
 * regInfo and highlightLines under the object lock, then set recalculateResults. doInBackground
 * polls that flag every 250 ms and runs do_results_calculation, which holds the same lock. That
 * method groups attempts per racer, ranks them within classes and then overall. A finished
 * calculation, or message 1 on msgProcessor, sets pendingResultsShow, which makes the loop copy
 * resultsList into the application's results activity.
 */
package ru.ixroren.chronosv30;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ResultsCalculatorTask extends AsyncTask<Void, Void, Void>{
	/**
	 * The creating activity; onProgressUpdate reads tvAddr from it.
	 */
	private MainActivity mAct;
	/**
	 * This task's own RegistrationInfo. Each calculate call clears its racer and class lists and
	 * refills them with the caller's items, and do_results_calculation reorders classes in it
	 * through bubbleUpClass.
	 */
	private RegistrationInfo regInfo;
	private Chronos30Application globalApp;
	/**
	 * Attempts to rank. Calculate calls replace them and do_results_calculation reads them; all
	 * three are synchronized, so a calculation never sees a half-filled list.
	 */
	private ArrayList<RaceItem> srcItems;
	private ArrayList<RaceItem> highlightLines;
	/**
	 * Output order: for each class a header row (tmpNum -1) and its members, then a header with
	 * classId -1, then every racer ranked overall.
	 */
	private ArrayList<ResultItem> resultsList = new ArrayList<ResultItem>();
	public boolean recalculateResults;
	/**
	 * Set after each calculation or by message 1, and cleared only once a results activity has
	 * been refreshed. While no results activity exists, it stays true.
	 */
	public boolean pendingResultsShow;
	/**
	 * Widest overall row: six fixed columns plus one per attempt. It sizes the CSV header rows.
	 */
	private int columns_cnt = 0;
	private String eventName = "";
	
	public String tvAddr = "";
	private boolean allow_send_to_site = true;
	public String siteAddress = "";
	/**
	 * Only the value 1 turns on building the site header; sendToTV works the same for the TV
	 * header.
	 */
	public int sendToSite = 0;
	public int sendToTV = 0;
	/**
	 * Trap-to-finish distance used by calculateResultsTwoLanes.
	 */
	public float speedTrapDistance = 20.0f;
	
	/**
	 * Message code 1 asks for a redisplay of the current results without recalculating; other
	 * codes are ignored.
	 */
	public Handler msgProcessor = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1)
			{
				pendingResultsShow = true;
				return;
			}
		}
	};
	
	/**
	 * The activity's application must be a Chronos30Application, otherwise the cast below throws
	 * ClassCastException.
	 */
	public ResultsCalculatorTask(MainActivity mAct)
	{
		resultsList.clear();
		srcItems = new ArrayList<RaceItem>();
		srcItems.clear();
		recalculateResults = false;
		this.mAct = mAct;
		this.pendingResultsShow = false;
		this.regInfo = new RegistrationInfo();
		this.highlightLines = new ArrayList<RaceItem>();
		this.globalApp = (Chronos30Application) mAct.getApplication();		
	}
	
	@Override
	protected void onPreExecute()
	{
		// Runs on the UI thread before doInBackground and registers the task on the application
		// object.
		globalApp.globalResultsCalculatorTask = this;
	}
	
	/**
	 * Orders rows by class: rows with no class go last, then by the class order from
	 * RegistrationInfo. Within a class, EVENT_FAIL rows go after all others, and the rest go
	 * ascending by DirtyResult + AddPenalty. The int argument is ignored.
	 */
	static class sortWithClass implements Comparator<ResultItem>{
		private RegistrationInfo regInfo;
	    
	    public sortWithClass(int toSort, RegistrationInfo reg)
	    {
	        regInfo = reg;
	    }
	        
		@Override
		public int compare(ResultItem lhs, ResultItem rhs) {
			if ((lhs.classLink == null) && (rhs.classLink != null)) return 1;
			if ((lhs.classLink != null) && (rhs.classLink == null)) return -1;
			if (regInfo.getClassOrder(lhs.classLink) > regInfo.getClassOrder(rhs.classLink))
				return 1;
			else
				if (regInfo.getClassOrder(lhs.classLink) < regInfo.getClassOrder(rhs.classLink))
					return -1;
				else
				{
					if ((lhs.bestDirtyResult.Event == ChronoParams.EVENT_FAIL) && (rhs.bestDirtyResult.Event != ChronoParams.EVENT_FAIL)) return 1;
					if ((lhs.bestDirtyResult.Event != ChronoParams.EVENT_FAIL) && (rhs.bestDirtyResult.Event == ChronoParams.EVENT_FAIL)) return -1;
					if ((lhs.bestDirtyResult.Event == ChronoParams.EVENT_FAIL) && (rhs.bestDirtyResult.Event == ChronoParams.EVENT_FAIL)) return 0;
					if (lhs.bestDirtyResult.DirtyResult + lhs.bestDirtyResult.AddPenalty > rhs.bestDirtyResult.DirtyResult + rhs.bestDirtyResult.AddPenalty)
						return 1;
					else
						if (lhs.bestDirtyResult.DirtyResult + lhs.bestDirtyResult.AddPenalty < rhs.bestDirtyResult.DirtyResult + rhs.bestDirtyResult.AddPenalty)
							return -1;
						else
							return 0;
				}
		}
	}
	
	/**
	 * Ranks the overall list, ignoring class. The int argument is ignored. Example: DirtyResult
	 * 12000 plus AddPenalty 1000 makes 13000, which ties with a clean 13000. Any EVENT_FAIL best
	 * goes after both.
	 */
	static class sortTimeOnly implements Comparator<ResultItem>{
		public sortTimeOnly(int toSort)
		{
			
		}
		
		@Override
		public int compare(ResultItem lhs, ResultItem rhs) {
			if ((lhs.bestDirtyResult.Event == ChronoParams.EVENT_FAIL) && (rhs.bestDirtyResult.Event != ChronoParams.EVENT_FAIL)) return 1;
			if ((lhs.bestDirtyResult.Event != ChronoParams.EVENT_FAIL) && (rhs.bestDirtyResult.Event == ChronoParams.EVENT_FAIL)) return -1;
			if ((lhs.bestDirtyResult.Event == ChronoParams.EVENT_FAIL) && (rhs.bestDirtyResult.Event == ChronoParams.EVENT_FAIL)) return 0;
			if (lhs.bestDirtyResult.DirtyResult + lhs.bestDirtyResult.AddPenalty > rhs.bestDirtyResult.DirtyResult + rhs.bestDirtyResult.AddPenalty) 
				return 1;
			else
				if (lhs.bestDirtyResult.DirtyResult + lhs.bestDirtyResult.AddPenalty < rhs.bestDirtyResult.DirtyResult + rhs.bestDirtyResult.AddPenalty) 
					return -1;
				else
					return 0;
		}
	}
	
	/**
	 * Synchronized with the calculate methods, so srcItems and regInfo cannot change while it
	 * runs. It rebuilds resultsList from scratch and resets columns_cnt each time.
	 */
	private synchronized void do_results_calculation()
	{
		// Reused twice: first as the largest attempt count, then as the class id of the previous
		// row.
		int tmp = 0;
		 
		resultsList.clear();
		columns_cnt = 0;
		
		// Walked from last to first, so the class of the first highlighted attempt is passed to
		// bubbleUpClass last.
		for (int i=highlightLines.size()-1; i>=0; i--)
		{
			RaceItem ri = highlightLines.get(i);
			this.regInfo.bubbleUpClass(ri.Class);
		}
		for (RaceItem ri : srcItems)
		{
			// Only attempts that have a number and either EVENT_FAIL or a non-zero DirtyResult are
			// counted.
			if (ri.Num == 0) continue;
			if ((ri.Event == ChronoParams.EVENT_FAIL) || (ri.DirtyResult != 0))
			{
				boolean found = false;
				ResultItem ti = null;
				// A row without a registered racer matches on number alone. A registered row must
				// match both number and class, so one racer seen in two classes gets two rows.
				for (ResultItem ri2 : resultsList)
				{
					if (ri2.rri == null)
					{
						if (ri2.tmpNum == ri.Num)
						{
							found = true;
							ti = ri2;
							break;
						}
					}
					else
					{
						if ((ri2.rri.racerNum == ri.Num) && (ri2.classId == ri.Class))
						{
							found = true;
							ti = ri2;
							break;
						}
					}
				}
				if (!found)
				{
					ti = new ResultItem();
					// An unknown number leaves rri null. The row then gets no classLink, so it is
					// removed from the class section below but still appears in the overall list.
					ti.rri = this.regInfo.findRacer(ri.Num);
					if (ti.rri == null) ti.tmpNum = ri.Num; 
						else ti.tmpNum = ri.Num;
					if (ti.rri != null)
					{
						ti.classLink = this.regInfo.findClassById(ri.Class);
						if (ti.classLink != null) ti.classId = ti.classLink.classId;
					}
					// The first attempt seeds both bests so they are never null before
					// calculateBest runs over all raceAttempts.
					ti.bestClearResult = ri;
					ti.bestDirtyResult = ri;
					resultsList.add(ti);
				}
				ti.raceAttempts.add(ri);
				if (ti.raceAttempts.size() > tmp) tmp = ti.raceAttempts.size();
			}
		}
		for (ResultItem ri : resultsList)
		{
			ri.calculateBest();
		}
		Collections.sort(resultsList, new sortWithClass(0, this.regInfo));
		// Integer.MAX_VALUE acts as a sentinel, so the first row always starts a new class.
		tmp = Integer.MAX_VALUE;
		int i = 0;
		int classMember = 1;
		while (i < resultsList.size())
		{
			ResultItem ri = resultsList.get(i);
			// Example with sorted classIds 3, 3, 5: a header for 3 is inserted, and the rows for 3
			// get places 1 and 2. Then a header for 5 is inserted, and the row for 5 gets place 1.
			// Inserting at i shifts the current row to i+1, hence the extra i++.
			if (ri.classId != tmp)
			{
				// Insert a class header row before the first member of each class
				ResultItem ti = new ResultItem();
				ti.tmpNum = -1;
				ti.classLink = this.regInfo.findClassById(ri.classId);
				ti.classId = ri.classId;
				resultsList.add(i, ti);
				tmp = ri.classId;
				classMember = 1;
				i++;
			}
			ri.rPlace = classMember++;
			i++;
		}
		// Gathers clones of every non-header row, including rows without a class, before those
		// rows are removed below. A failed clone silently leaves the row out of the overall list.
		ArrayList<ResultItem> noClassList = new ArrayList<ResultItem>();
		for (ResultItem ri : resultsList)
		{
			if (ri.tmpNum != -1) 
				try {
					noClassList.add(ri.clone());
				} catch (CloneNotSupportedException e) {}
		}
		// Removes racer rows without a class and any header whose classId is -1. The i-- keeps the
		// index on the row that shifted into the gap.
		for (i=0; i<resultsList.size(); i++)
		{
			ResultItem ri = resultsList.get(i);
			if ((ri.classLink == null) && (ri.tmpNum != -1))
			{
				resultsList.remove(i);
				i--;
			}
			if ((ri.tmpNum == -1) && (ri.classId == -1))
			{
				resultsList.remove(i);
				i--;
			}
		}
		// A header with classId -1 and no class link separates the class section from the overall
		// list.
		ResultItem ti = new ResultItem();
		ti.tmpNum = -1;
		ti.classId = -1;
		ti.classLink = null;
		resultsList.add(ti);
		Collections.sort(noClassList, new sortTimeOnly(0));
		classMember = 1;
		for (ResultItem ri : noClassList)
		{
			// Example: a racer with three attempts needs 3 + 6 = 9 columns.
			if (ri.raceAttempts.size() + 6> columns_cnt) columns_cnt = ri.raceAttempts.size() + 6;
			ri.rPlace = classMember++;
			ri.classId = -1;
			resultsList.add(ri);
		}				
	}

	@Override
	protected void onProgressUpdate(Void... values) 
	{
		super.onProgressUpdate(values);
		tvAddr = mAct.tvAddr;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		String results = "";
		// Only cancellation ends the loop. The 250 ms sleep at its end sets how fast new data and
		// redisplay requests are picked up.
		while (!isCancelled())
		{
			if (recalculateResults)
			{
				// Cleared first, so data handed in during the calculation is calculated again.
				recalculateResults = false;
				do_results_calculation();
				pendingResultsShow = true;
				// onProgressUpdate runs later on the UI thread, so the tvAddr tested just below
				// may still hold the value from an earlier pass.
				publishProgress((Void)null);
				
				if (!tvAddr.equals(""))
				{
					if (sendToTV == 1)
					{
						// Attempt columns are numbered from 1 because i starts at 6. They read
						// "Заезд n" in drag mode and "Круг n" otherwise, with commas between them
						// but none after the last. Example: columns_cnt 9 adds columns 1 to 3.
						String tvResults = "Место,№,Имя,Город,Автомобиль,Лучшее время,";
						for (int i=6; i<columns_cnt; i++)
						{
							if (globalApp.globalMainActivity.raceMode == ChronoParams.MODE_DRAG)
								tvResults += "Заезд " + Integer.toString(i - 5); else	tvResults += "Круг " + Integer.toString(i - 5);
							if (i < columns_cnt - 1) tvResults += ",";
						}							
					}
				}
				if ((allow_send_to_site) && (sendToSite == 1))
				{
					// Cleared before building, so the site header is built once until
					// resetSendToSite is called.
					allow_send_to_site = false;
					results = "Место,№,Имя,Город,Автомобиль,Лучшее время,";
					for (int i=6; i<columns_cnt; i++)
					{
						if (globalApp.globalMainActivity.raceMode == ChronoParams.MODE_DRAG)
							results += "Заезд " + Integer.toString(i - 5); else	results += "Круг " + Integer.toString(i - 5);
						if (i < columns_cnt - 1) results += ",";
					}							
				}
			}
			// Runs on this background thread: prepareResults, then the item list is replaced with
			// the current rows, then updateResults.
			if ((pendingResultsShow) && (globalApp.globalResultsActivity != null))
			{
				globalApp.globalResultsActivity.prepareResults();
				globalApp.globalResultsActivity.resultItems.clear();
				for(ResultItem ri : resultsList)
				{
					globalApp.globalResultsActivity.resultItems.add(ri);
				}
				globalApp.globalResultsActivity.updateResults();
				pendingResultsShow = false;
			}
			try 
			{
				// An interrupt only shortens this sleep; the loop still runs until cancelled.
				Thread.sleep(250);
			} catch (InterruptedException e) {}
		}
		return null;
	}
	
	/**
	 * With autoreg 0, racers come from raceRecords. Otherwise one racer is made per attempt with a
	 * positive number, carrying that attempt's class if found, so a number can appear several
	 * times. Classes always come from raceRecords.
	 */
	public synchronized void calculateResults(ArrayList<RaceItem> raceItems, String evtDate, String evtName, RegistrationInfo raceRecords, ArrayList<RaceItem> siteRaceItems, int autoreg)
	{
		highlightLines.clear();
		regInfo.racerClasses.clear();
		regInfo.racersList.clear();
		if (autoreg == 0 )  
		{
			for (RacerItem ri : raceRecords.racersList)
			{
				regInfo.racersList.add(ri);
			}
		}
		else
		{
			for (RaceItem ri : raceItems)
			{
				if (ri.Num > 0)
				{
					RacerItem rri = new RacerItem();
					rri.racerNum = ri.Num;
					ClassItem cl = raceRecords.findClassById(ri.Class);
					if (cl != null) rri.racerClasses.add(cl);
					regInfo.racersList.add(rri);
				}
			}
		}
		for (ClassItem ci : raceRecords.racerClasses)
		{
			regInfo.racerClasses.add(ci);
		}
		// The site's attempts become highlightLines, whose classes are raised in the class order
		// during calculation.
		for (RaceItem ri : siteRaceItems)
		{
			highlightLines.add(ri);
		}
		eventName = evtName;
		srcItems.clear();
		for (RaceItem ri : raceItems)
		{
			srcItems.add(ri);
		}
		// Set only after every list is filled. The background loop then calculates on its next
		// poll.
		this.recalculateResults = true;
	}

	/**
	 * Turns each two-lane record into one RaceItem per finish or fail hit, per lane with a
	 * non-zero number. It also writes lane speeds back onto the records and onto their speed-trap
	 * hits before requesting a recalculation.
	 */
	public synchronized void calculateResultsTwoLanes(ArrayList<TwoLanesRaceRecord> raceItems, String evtDate, String evtName, RegistrationInfo raceRecords, int autoreg)
	{
		highlightLines.clear();
		regInfo.racerClasses.clear();
		regInfo.racersList.clear();
		if (autoreg == 0 )  
		{
			for (RacerItem ri : raceRecords.racersList)
			{
				regInfo.racersList.add(ri);
			}
		}
		else
		{
			for (TwoLanesRaceRecord ri : raceItems)
			{
				if (ri.LeftNum > 0)
				{
					RacerItem rri = new RacerItem();
					rri.racerNum = ri.LeftNum;
					ClassItem cl = raceRecords.findClassById(ri.LeftClass);
					if (cl != null) rri.racerClasses.add(cl);
					regInfo.racersList.add(rri);
				}
				if (ri.RightNum > 0)
				{
					RacerItem rri = new RacerItem();
					rri.racerNum = ri.RightNum;
					ClassItem cl = raceRecords.findClassById(ri.RightClass);
					if (cl != null) rri.racerClasses.add(cl);
					regInfo.racersList.add(rri);
				}
			}
		}
		for (ClassItem ci : raceRecords.racerClasses)
		{
			regInfo.racerClasses.add(ci);
		}
		eventName = evtName;
		srcItems.clear();
		for (TwoLanesRaceRecord trr : raceItems)
		{
			// Cleared for every record, so after the loop it holds only the attempts made from the
			// last record in raceItems.
			highlightLines.clear();
			// Both speeds reset to 0, so a lane without a trap hit and a finish shows no speed.
			trr.LeftSpeed = 0.0f;
			trr.RightSpeed = 0.0f;
			if (trr.LeftNum != 0)
			{
				int reactionTime = 0;
				int speed = 0;
				for (int i=0; i<trr.LeftHits.size(); i++)
				{
					TwoLanesHit tlh = trr.LeftHits.get(i);
					// EVENT_START_LINE and EVENT_SPEED_TRAP values seen so far are carried onto
					// each later EVENT_COMMON or EVENT_FAIL hit, so hit order matters.
					if (tlh.Event == ChronoParams.EVENT_START_LINE) reactionTime = (int) tlh.result;
					if (tlh.Event == ChronoParams.EVENT_SPEED_TRAP) speed = (int) tlh.result;
					if ((tlh.Event == ChronoParams.EVENT_COMMON) || (tlh.Event == ChronoParams.EVENT_FAIL))
					{
						RaceItem ri = new RaceItem();
						ri.Num = trr.LeftNum;
						ri.Class = trr.LeftClass;
						ri.Event = tlh.Event;
						ri.HitTimestamp = tlh.Timestamp;
						ri.ReactionTime = reactionTime;
						ri.Speed = speed;
						// The raw result is used only when calcClearResult is RESULTS_DIRTY and a
						// start hit was recorded. Otherwise clearResult fills both fields.
						if ((globalApp.globalMainActivity.calcClearResult == ChronoParams.RESULTS_DIRTY) && (trr.StartHitTimestamp != 0))
						{
							ri.DirtyResult = tlh.result;
							ri.PrResult = tlh.prResult;
						}
						else
						{
							ri.DirtyResult = tlh.clearResult;
							ri.PrResult = tlh.clearResult;
						}
						ri.StartPenalty = tlh.startpenalty;
						ri.Penalty = tlh.penalty;
						srcItems.add(ri);
						highlightLines.add(ri);
					}
				}
			}
			if (trr.RightNum != 0)
			{
				int reactionTime = 0;
				int speed = 0;
				for (int i=0; i<trr.RightHits.size(); i++)
				{
					TwoLanesHit tlh = trr.RightHits.get(i);
					if (tlh.Event == ChronoParams.EVENT_START_LINE) reactionTime = (int) tlh.result;
					if (tlh.Event == ChronoParams.EVENT_SPEED_TRAP) speed = (int) tlh.result;
					if ((tlh.Event == ChronoParams.EVENT_COMMON) || (tlh.Event == ChronoParams.EVENT_FAIL))
					{
						RaceItem ri = new RaceItem();
						ri.Num = trr.RightNum;
						ri.Class = trr.RightClass;
						ri.Event = tlh.Event;
						ri.HitTimestamp = tlh.Timestamp;
						ri.ReactionTime = reactionTime;
						ri.Speed = speed;
						if ((globalApp.globalMainActivity.calcClearResult == ChronoParams.RESULTS_DIRTY) && (trr.StartHitTimestamp != 0))
						{
							ri.DirtyResult = tlh.result;
							ri.PrResult = tlh.prResult;
						}
						else
						{
							ri.DirtyResult = tlh.clearResult;
							ri.PrResult = tlh.clearResult;
						}
						ri.StartPenalty = tlh.startpenalty;
						ri.Penalty = tlh.penalty;
						srcItems.add(ri);
						highlightLines.add(ri);
					}
				}
			}
			// Calculate speeds
			if (trr.LeftNum != 0)
			{
				// A zero timestamp means no hit was found, so neither value can be a real time of
				// zero.
				long trapTime = 0;
				long finishTime = 0;
				TwoLanesHit spdRcdStart = null;
				for (int i=0; i<trr.LeftHits.size(); i++)
				{
					TwoLanesHit tlh = trr.LeftHits.get(i);
					if (tlh.Event == ChronoParams.EVENT_SPEED_TRAP)
					{
						trapTime = tlh.Timestamp;
						spdRcdStart = tlh;
					}
					if (tlh.Event == ChronoParams.EVENT_COMMON) 
					{
						finishTime = tlh.Timestamp;
						break;
					}
				}
				// Uses the last EVENT_SPEED_TRAP before the first EVENT_COMMON. With metres and
				// millisecond timestamps, 20 m over 800 ms gives 90 km/h, which is stored on the
				// hit in tenths as 900.
				if ((finishTime != 0) && (trapTime != 0))
				{
					trr.LeftSpeed = speedTrapDistance * 3600.0f / (finishTime - trapTime); // speed in km/h
					spdRcdStart.result = (long) (trr.LeftSpeed * 10);
				}
			}
			if (trr.RightNum != 0)
			{
				long trapTime = 0;
				long finishTime = 0;
				TwoLanesHit spdRcdStart = null;
				for (int i=0; i<trr.RightHits.size(); i++)
				{
					TwoLanesHit tlh = trr.RightHits.get(i);
					if (tlh.Event == ChronoParams.EVENT_SPEED_TRAP)
					{
						trapTime = tlh.Timestamp;
						spdRcdStart = tlh;
					}
					if (tlh.Event == ChronoParams.EVENT_COMMON) 
					{
						finishTime = tlh.Timestamp;
						break;
					}
				}
				if ((finishTime != 0) && (trapTime != 0))
				{
					trr.RightSpeed = speedTrapDistance * 3600.0f / (finishTime - trapTime); // speed in km/h
					spdRcdStart.result = (long) (trr.RightSpeed * 10);
				}
			}
		}
		this.recalculateResults = true;
	}

	/**
	 * Allows one more site header to be built on the next calculation.
	 */
	public void resetSendToSite()
	{
		this.allow_send_to_site = true;
	}
}
