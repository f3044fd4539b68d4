/*
 * Shows a Swing ProgressMonitor with a 0–100 range and refreshes it every 250 ms from a
 * percentage. The percentage comes either from elapsed time against a download-time estimate or
 * from the size of a file being written against its expected size. Callers choose the method with
 * one of the setCalcProgress setters and call start to open the monitor and run the timer. They
 * then call close, which stops the timer, marks the work done, wakes threads waiting on this
 * object and disposes of the monitor on the event thread. The calculation method and its inputs
 * are read under this object's lock.
 */
package CROSS.os.ui;

import CROSS.L17.utilities.SystemCheck;
import CROSS.global.Os;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.swing.SwingUtils;
import CROSS.log.LogInit;
import CROSS.os.callers.IFinishedCaller;

import java.awt.Font;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.logging.log4j.Logger;

public class ProgressCalculator
{
    static final Logger LOGGER = LogInit.getLogger();
    
	Timer                        timer = null;
	
	long startTime;
	ProgressMonitor pm;
	
	volatile boolean bClosed = false;

	boolean calcByDownloadThroughput = false;

	int calcMethod;
	int bitsToDownload;
	int max;
	int progress;

	final IFinishedCaller caller;
	ProgressCalculator thisObject;

	File fDownloadFile;	
	int totalDownloadFileSize;	
	
	private class calcMethods
	{
		static final int CALC_BY_DOWNLOAD_THROUGHPUT = 1;
		static final int CALC_BY_DOWNLOADED_BYTES_SAVED_TO_FILE = 2;	 
	}
	
	
final boolean allowTermination;
	
	final int callerID;
	String pmNote; //not final for reuse
	String pmMessage;


	boolean bCloseWhenDone = false;

	public ProgressCalculator(IFinishedCaller inCaller, int inCallerID, boolean inAllowTermination) 
	{		
		caller = inCaller;
		allowTermination = inAllowTermination;
		callerID = inCallerID;
		thisObject = this;
		// The tick does nothing until start has created the monitor, and it keeps running until
		// close or a later start stops it.
		timer = new Timer(250, evt -> 
		{
			if (pm == null)
			{
				return;
			}
			
			pm.setProgress(getProgress());
		
		});
	}
	

		private int getProgress()
		{
			int maxProgress = 0;
			
			synchronized(this)
			{
				if(calcMethod == calcMethods.CALC_BY_DOWNLOAD_THROUGHPUT)
				{			
					// Expected seconds are bits over connection bps, compared with seconds since
					// the last clock reset; e.g. 8,000,000 bits at 1,000,000 bps gives 8, and
					// after 4 seconds the scaled result is 50.
					maxProgress = (int)(getDownloadBitsEstimate()/SystemCheck.getConnectionbps());
					max = maxProgress;
					progress = (int)((System.currentTimeMillis()-startTime)/1000L);
				}
				else if(calcMethod == calcMethods.CALC_BY_DOWNLOADED_BYTES_SAVED_TO_FILE)
				{
					max = totalDownloadFileSize;
					progress =  (int)fDownloadFile.length();
				}
				else
				{
					// calcMethod is still 0 when neither setter was called; reporting 1 of 100
					// keeps the monitor at 1%.
					LOGGER.info("****____**** LOGIC ERROR!  No valid CalcProgress Method set!");
					progress = 1;
					max = 100;
				}
			}
			
			
			if(progress<1)
				progress = 1;
			
			// Clamping max to at least 1 keeps the scaling below from dividing by zero; e.g. a
			// 500,000-byte file out of 2,000,000 expected scales to 25 on the 0–100 monitor.
			if(max<1)
				max = 1;
			
			// scale progress to the monitor's range
			progress = (int)(((double)progress * pm.getMaximum())/max);
		
			if(progress<1)
				progress = 1;
				
			// never report completion here; the monitor is closed explicitly
			if(progress>=pm.getMaximum())
				progress = pm.getMaximum()-1;
			
			// The note shows the scaled value as a percentage, which holds because start creates
			// the monitor with a 0–100 range.
			pm.setNote(progress + "% Complete...Please Wait...");
	    	return progress;
		}
	
	public void setTimeEstimateInSeconds(int seconds)
	{
		max = seconds;
	}
	
	public synchronized void setCalcProgressByDownloadThroughput()
	{
		calcMethod = calcMethods.CALC_BY_DOWNLOAD_THROUGHPUT;
	}
	
	public synchronized void setCalcProgressByDownloadedBytesSavedToFile(File f, int totalDownloadSize)
	{
		totalDownloadFileSize = totalDownloadSize;
		fDownloadFile = f;
		calcMethod = calcMethods.CALC_BY_DOWNLOADED_BYTES_SAVED_TO_FILE;
	}
	
	
	public synchronized int getDownloadBitsEstimate()
	{
		return bitsToDownload;
	}

	public synchronized void setDownloadBitsEstimate(int bits)
	{
		bitsToDownload = bits;
		// Resetting the clock here makes throughput-based progress count from when the estimate is
		// given.
		setStartTimeMS(System.currentTimeMillis());
	}
	
	public void setStartTimeMS(long time)
	{
		startTime = time;
	}

	public void start(String msg, String productCode, JFrame pmParentFrame, final String pmNote)
	{
		SwingUtils.runNowIfDispatch(()-> 
		{
			setStartTimeMS(System.currentTimeMillis());				


		    timer.stop();			    
			
			if(pmParentFrame != null)
			{	   
				Font f = Os.getUsableFont(null);
				pmParentFrame.setFont(f);
			}
			
			pmMessage = msg;
			this.pmNote = pmNote;
			// The 0–100 range sets the scale that getProgress maps onto, and the zero popup delays
			// make the dialog appear at once.
			pm = new ProgressMonitor(SwingUtils.ensureValidRootFrame(pmParentFrame), pmMessage, pmNote, 0, 100);
			pm.setMillisToPopup(0);
			pm.setMillisToDecideToPopup(0);
			timer.start();
			pm.setNote(pmNote);
			// The second setNote replaces the first, so the message is shown as the note until the
			// first timer tick writes the percentage.
			pm.setNote(pmMessage);

			try{
				Thread.sleep(10);
			}
			catch (Throwable e)
			{
				;	//ignored
			}
			
			pm.setProgress(1);
			Threading.yield();
		}, new SwingUtils(), false);	
	}
	
	public void setCloseWhenWorkIsDone(boolean val)
	{
		bCloseWhenDone = val;
	}
	
	public synchronized boolean bWorkIsDone()
	{
		return bClosed;
	}
	
	public boolean closeWhenDone()
	{
		return bCloseWhenDone;
	}

	public void close()
	{
		LOGGER.info("close() Signaled--" + Strings.shortStackTrace(10));
	timer.stop();
		
		// Set before notifyAll, so a thread woken from waiting on this object already sees
		// bWorkIsDone return true.
		bClosed = true;
		synchronized(this)
		{
			LOGGER.info("close() Signaled-inside sync block--" + Strings.shortStackTrace(10));
			notifyAll();
		}
		if(pm != null)
		{
			LOGGER.info("close() Signaled-B4 getProgress()--" + Strings.shortStackTrace(10));
			// getProgress caps its result one below the maximum, so this branch runs whenever a
			// monitor exists; the call also writes a final percentage note.
			if(getProgress()<pm.getMaximum())
			{			
				LOGGER.info("close() Signaled-B4 pm.close()--" + Strings.shortStackTrace(10));

				// Disposal is queued on the event thread, and pm is checked again there because an
				// earlier queued close may already have cleared it.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run() 
				    {
						if(pm != null)
						{
							pm.close();
							pm = null;
						}	
				    }
				});
			}
		}

		LOGGER.info("close() Signaled-AFTER pm=null--" + Strings.shortStackTrace(10));
	}
}
