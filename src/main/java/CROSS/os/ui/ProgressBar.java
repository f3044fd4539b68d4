/*
 * Drives a Swing JProgressBar from a 5-second Swing timer, using one of three ways to compute its
 * value: elapsed seconds against an estimate from download size and connection speed, plain
 * elapsed seconds, or a number polled from the task object. The constructor fixes the estimate,
 * setStart configures the bar and starts the timer, and each tick updates the bar in place until
 * stop halts the timer. Callers should fetch the bar with getJProgressBar after setStart and
 * before stop, because stop swaps in a new bar.
 */
package CROSS.os.ui;

import CROSS.L17.utilities.SystemCheck;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * 
 * ProgressBar represents a 'long task' progress bar. 
 * 
 */
public class ProgressBar 
{
	/**
	 * Progress-type codes that each timer tick compares against progressType; any other value
	 * makes ticks leave the bar unchanged.
	 */
	public static final int DOWNLOAD_PROGRESS = 1;
	public static final int TIME_BASED_PROGRESS = 2;
	public static final int CALLER_CONTROLLED_PROGRESS = 3;
	long roughDownloadSizeInBits=0;
	long startTime=0;
	int progressType;
	Object callerToGetUpdatedProgressFrom;
	SystemCheck sc;
	int maxProgress = 0;
	JProgressBar thisProgressBar;
	private Timer timer = null;
	private final Object task;
	private Cursor prvCursor;
	private final String progressString;
	
	{
		thisProgressBar = new JProgressBar();
	}

	/**
	 * @param roughDownloadSizeInBits - Set this to 0 if no progressType=DOWNLOAD_PROGRESS is used
	 * @param progressType - use one of the constants above.
	 * @param sc - Set this to null if you are not using progressType = DOWNLOAD_PROGRESS.
	 * @param progressMsg - text shown on the progress bar.
	 * @param task - object polled for progress when progressType = CALLER_CONTROLLED_PROGRESS.
	 */
	public ProgressBar(long roughDownloadSizeInBits, int progressType, SystemCheck sc, String progressMsg, Object task)
	{
		this.sc = sc;
		this.roughDownloadSizeInBits = roughDownloadSizeInBits;
		// Estimated download time in whole seconds, e.g. 8,000,000 bits at 1,000,000 bps gives 8;
		// a result of 0 leaves the bar indeterminate in setStart.
		this.maxProgress =  (int)(roughDownloadSizeInBits/SystemCheck.getConnectionbps());
		this.progressType = progressType;
		this.progressString = progressMsg;
		this.callerToGetUpdatedProgressFrom = task;
		this.task = task;
	}

    public void setStart() 
    {
    	thisProgressBar.setMaximum(maxProgress);
    	thisProgressBar.setValue(0);
    	thisProgressBar.setIndeterminate(true);
    	thisProgressBar.setStringPainted(true);
    	thisProgressBar.setString(progressString);
		// The bar is indeterminate only while there is no estimate; a tick that reports a value
		// above the maximum later raises the maximum and makes the bar determinate.
		if(maxProgress==0)
		{
			thisProgressBar.setIndeterminate(true);
		}
		else
		{
			thisProgressBar.setIndeterminate(false);			
		}
		thisProgressBar.setValue(0);
		// Clock for the elapsed-seconds modes, so time counts from setStart rather than from
		// construction.
		startTime = System.currentTimeMillis();
		thisProgressBar.setVisible(true);
		timer = new Timer(5000, new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent evt) {
				Long progress = null;
				int iProgress = 0;
				System.out.println("JProgress Timer fired!");
				//Caller driven... is continuously giving an update...
				if(progressType == CALLER_CONTROLLED_PROGRESS)
				{
					// Polling needs the task to implement IProgressableOperations and to report
					// that it is in progress; otherwise the tick changes nothing.
					if(callerToGetUpdatedProgressFrom instanceof IProgressableOperations)
					{
						IProgressableOperations caller = (IProgressableOperations)callerToGetUpdatedProgressFrom;
						if(caller.inProgressableOperation())
						{						
							progress = caller.progress();
							if(progress!=null)
							{
								iProgress = progress.intValue();
								// The maximum grows to match a larger reported value, so the bar
								// reads full instead of clipping once the estimate is passed, e.g.
								// a maximum of 8 becomes 10 at a value of 10.
								if(iProgress > thisProgressBar.getMaximum())
								{
									thisProgressBar.setMaximum(iProgress);	
									thisProgressBar.setIndeterminate(false);
								}
								thisProgressBar.setValue(iProgress);						
							}
							else
							{
								// no progress reported by the caller: fall back to elapsed seconds
								iProgress = (int)(System.currentTimeMillis() - startTime)/1000;
								if(iProgress > thisProgressBar.getMaximum())
								{
									thisProgressBar.setMaximum(iProgress);
									thisProgressBar.setIndeterminate(false);				
								}
								thisProgressBar.setValue(iProgress);
							}
						}
					}
				}
				else if(progressType == TIME_BASED_PROGRESS)
				{
					iProgress = (int)(System.currentTimeMillis() - startTime)/1000;
					if(iProgress > thisProgressBar.getMaximum())
					{
						thisProgressBar.setMaximum(iProgress);
						thisProgressBar.setIndeterminate(false);				
					}
					thisProgressBar.setValue(iProgress);					
				}
				else if(progressType == DOWNLOAD_PROGRESS)
				{
					// The estimate is recomputed on every tick from the current connection speed,
					// so a change in measured speed rescales the bar.
					maxProgress =  (int)(roughDownloadSizeInBits/SystemCheck.getConnectionbps());
					thisProgressBar.setMaximum(maxProgress);
					thisProgressBar.setIndeterminate(false);
					iProgress = (int)(System.currentTimeMillis() - startTime)/1000;
					if(iProgress>thisProgressBar.getMaximum())
						thisProgressBar.setMaximum(iProgress);
					
					thisProgressBar.setValue(iProgress);
				}
			}
			
		});

		
		timer.start();        
    }
    
    public void stop() 
    {
        timer.stop();
        // A fresh bar replaces the shown one, so a caller holding the old bar keeps its last
        // state, and a later getJProgressBar returns an unconfigured bar.
        thisProgressBar = new JProgressBar();
    }	    
    
    public JProgressBar getJProgressBar() 
    {
    	return thisProgressBar;
    }

}
