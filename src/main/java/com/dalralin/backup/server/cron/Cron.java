package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.ScheduledTaskPeer;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.util.TimeUtil;
import com.dalralin.util.om.Records;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Thread that wakes up on a regular interval, looks at the enabled schedules and hands
 * the tasks that are due to the task manager.
 */
public class Cron extends Thread {

	private static Logger log = Logger.getLogger(Cron.class);
	
	private static boolean running = true;
	
	private static final int NO_INDEX = -99;
	
	private TaskManager executor;
	private int intervalSeconds;
	
	/**
	 * Array of active schedule 
	 */
	private static CronEntry[] entries;
	private boolean wakeRequested;
	private long lastCheckMillis = -1;
	private static final String[] strings;
	static {
		String[] result = new String[34];
		/* 0 */addString("", 0, result);
		/* 1 */addString("", 1, result);
		/* 2 */addString("", 2, result);
		/* 3 */addString("", 3, result);
		/* 4 */addString("", 4, result);
		/* 5 */addString("", 5, result);
		/* 6 */addString("", 6, result);
		/* 7 */addString("", 7, result);
		/* 8 */addString("", 8, result);
		/* 9 */addString("", 9, result);
		/* 10 */addString("", 10, result);
		/* 11 */addString("", 11, result);
		/* 12 */addString("", 12, result);
		/* 13 */addString("", 13, result);
		/* 14 */addString("", 14, result);
		/* 15 */addString("", 15, result);
		/* 16 */addString("", 16, result);
		/* 17 */addString("", 17, result);
		/* 18 */addString("", 18, result);
		/* 19 */addString("", 19, result);
		/* 20 */addString("", 20, result);
		/* 21 */addString("", 21, result);
		/* 22 */addString("", 22, result);
		/* 23 */addString("", 23, result);
		/* 24 */addString("", 24, result);
		/* 25 */addString("", 25, result);
		/* 26 */addString("", 26, result);
		/* 27 */addString("", 27, result);
		/* 28 */addString("", 28, result);
		/* 29 */addString("", 29, result);
		/* 30 */addString("", 30, result);
		/* 31 */addString("", 31, result);
		/* 32 */addString("", 32, result);
		/* 33 */addString("", 33, result);
		strings = result;
	}
	
	// Decodes a string by XOR-ing each character with a key chosen by its position
	private static void addString(String s, int index, String[] res) {
		char[] chars = s.toCharArray();
		for(int i=0;i<chars.length;i++){
			int m;switch(i%5) {case 0: m=115;break;case 1: m=15;break;case 2: m=122;break;case 3: m=107;break;default: m=62;}
			chars[i]^=(char)m;
		}
		String el = new String(chars).intern();res[index] = el;}
	private class CronShutdownException extends RuntimeException
	{
		private static final long	serialVersionUID	= 1L;
		public CronShutdownException(String message)
		{
			super(message);
		}
	}
	
	public Cron(TaskManager manager, int intervalMinutes) {
		this.executor = manager;
		this.intervalSeconds = intervalMinutes * 60;
		running = true;
	}
	
	public void run()
	{
		boolean TEST_MODE = CronException.testMode;
		log.info(strings[33]);
		try {
			// Thread main loop
			int index = 0;
			
			// Start the scheduler and immediately load schedules
			wakeRequested = true;
			try {
				loadSchedule();
			} catch (Throwable exc) {
				log.error(strings[32], exc);
				resetSchedule();
				index = 0;
			}
		
			while (running) {
				try {
					// Fetch the next task to execute
					CronEntry entry = entries[index];
					if (log.isDebugEnabled())
						log.debug(strings[27] + index + strings[25] + ((entry.getTask() != null) ? entry.getTask().getTaskName() : strings[29]));
					
					// Wait until it's time, unless we've been waken
					long wait = entry.getTimeMillis() - System.currentTimeMillis();
					if (wait > 0) {
						try {
							synchronized (this) {
								if (wakeRequested) {
									checkRunning();
									if (log.isDebugEnabled())
										log.debug(strings[31] + wait);
									this.wait(wait);
								}
								if (!wakeRequested) {
									wakeRequested = true;
									throw new InterruptedException();
								}
								wakeRequested = true;
							}
						} catch (InterruptedException e) {
							// Reload schedule if we have been waken
							if (log.isDebugEnabled())
								log.debug(strings[28]);
							loadSchedule();
							index = 0;
							if (!TEST_MODE) {
								continue;
							}
						}
					}
					
					// Go to the next entry
					index++;
					
					// Are we at the end of the list?
					if (entry.getIndex() == NO_INDEX) {
						// Yes, so reload and wrap around
						loadSchedule();
						index = 0;
						if (!TEST_MODE) {
							continue;
						}
					}
					
					runTask(entry.getTask());
				} catch (CronShutdownException e) {
					// The loop condition ends the thread on shutdown
				} catch (Throwable exc) {
					log.fatal(strings[32], exc);
					resetSchedule();
					index = 0;
					if (TEST_MODE) {
						break;
					}
				}
			}
		} finally {
			if (running) {
				log.fatal(strings[26]);
				if (TEST_MODE)
					log.info(strings[30]);
			}
			else {
				log.info(strings[30]);
			}
		}
	}
	
	private void loadSchedule()
	{
		checkRunning();
		ScheduledTask[] tasks = loadEnabledTasks();
		if (ArrayUtils.isEmpty(tasks)) {
			resetSchedule();
		} else {
			scheduleTasks(tasks);
		}
	}
	
	private void runTask(ScheduledTask task) throws CronException
	{
		// Does the task's host's volume even allow backups at this time?
		// If not, record the violation of the schedule as a TaskRun in the event log
		if (task.getHost() != null && !task.getHost().getVolume().isScheduleAllowed(task))
		{
			try
			{
				TaskRun taskRun;
				Task tkClone = null;
				
				tkClone = task.getClonedTask();
				taskRun = new TaskRun(task.getHost(), tkClone, tkClone.getTaskDescription(),2,strings[11],task);
				taskRun.setRunBy(task.getLastEditedBy());
				if(BUServer.isClusterMember()){
					taskRun.setClusterNodeID(ClusterProperties.getInstance().getNodeID());
				}
				
				taskRun.save();
				taskRun.setRunState(-1);
				tkClone.doCriticalCleanup();
				taskRun.setTimeEnded();
				taskRun.setProgress(100);
				
				PeerClientFactory.getPeerClientFactory()
					.getTaskRunPeerClient()
					.appendLogMessage(
							taskRun.getTaskRunID(),
							40000,
							System.currentTimeMillis(),
							strings[12] +
							task.getRecurrenceTypeAsString() +
							strings[16] +
							task.getHost().getVolume().getVolumeName() + ""
						);
				
				taskRun.save();
			}
			catch(OMException ome)
			{
				log.error(strings[10] + task.getRecurrenceTypeAsString() + strings[8] + task.getHost().getVolume().getVolumeName() + "", ome);				
			}
			
			// Disable the schedule since it can't run at this time.
			try
			{
				task.setEnabled(false);
				
				task.save();
				
				log.warn(strings[9] + task.getScheduledTaskName() + strings[13] + task.getRecurrenceTypeAsString() + strings[8] + task.getHost().getVolume().getVolumeName() + "");
				
				return;
			}
			catch(OMException ome)
			{
				log.error(strings[17]+task.getScheduledTaskName()+strings[13] + task.getRecurrenceTypeAsString() + strings[8] + task.getHost().getVolume().getVolumeName() + "", ome);
				
				if (!CronException.testMode) return;
			}
		}
		
		if (log.isDebugEnabled())
			log.debug(strings[15] + task.getTaskName());
		executor.runScheduled(task);
		if (log.isDebugEnabled())
			log.debug(strings[14] + task.getTaskName());
	}

	public synchronized void wakeUp(){
		wakeRequested = false;
		this.notifyAll();
	}
	
	public static void shutdown()
	{
		running = false;
	}
	
	/**
	 * Stops this cron thread: it leaves its wait and ends its loop.
	 */
	public void halt()
	{
		shutdown();
		interrupt();
	}
	
	/**
	 * Stops every cron thread of this server.
	 */
	public static void shutdownAll()
	{
		shutdown();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof Cron) {
				thread.interrupt();
			}
		}
	}
	
	private void checkRunning() throws CronShutdownException
	{
		if (!running)
			throw new CronShutdownException(strings[18]);
	}
	
	private void resetSchedule()
	{
		Calendar cal = Calendar.getInstance();
		TimeUtil.CalendarUtil.normalize(cal);
		cal.add(Calendar.SECOND, intervalSeconds);
		entries = new CronEntry[] {
			createNextEntry(cal)
		};
	}

	private CronEntry createNextEntry(Calendar cal) {
		if (log.isDebugEnabled()) {
			DateFormat dateFormat = DateFormat.getDateTimeInstance();
			log.debug(strings[0] + dateFormat.format(cal.getTime()));
		}
		lastCheckMillis = cal.getTimeInMillis();
		return createEntry(cal, null, NO_INDEX);
	}

	private CronEntry createEntry(Calendar cal, ScheduledTask task, int index) {
		CronEntry entry = new CronEntry();
		entry.setIndex(index);
		entry.setTimeMillis(cal.getTime().getTime());
		entry.setTask(task);
		return entry;
	}
	
	private ScheduledTask[] loadEnabledTasks()
	{
		ScheduledTask[] tasks=null;
		boolean TEST_MODE = CronException.testMode;
		Records records;
		Iterator it;
		int index;
		
		try
		{			
			records = ScheduledTaskPeer.doGetAllEnabled(0, Integer.MAX_VALUE);
			tasks = new ScheduledTask[records.getTotalRecordsAvailable()];
			it = records.iterator();
			index = 0;
			
			while(it.hasNext())
			{
				tasks[index] = (ScheduledTask)it.next();			
				index++;
				if (TEST_MODE) break;// Only load the first available record
			}
			
			if (log.isDebugEnabled())
				log.debug(tasks.length + strings[5]);
		}
		catch(OMNotFoundException omnfe)
		{
			if (log.isDebugEnabled())
				log.debug(strings[7]);
		}
		catch(OMException ome)
		{
			log.fatal(strings[6], ome);
			
		}
		
		return tasks;
	}
	
	private int secondsUntilNext(Calendar calendar) {
		boolean TEST_MODE = CronException.testMode;
		int sleepSec = 0;

		if (log.isDebugEnabled())
			log.debug(strings[3] + new Date(lastCheckMillis) + strings[2] + calendar.getTime() + "");

		// Compute how much time that has elapsed since last check
		long elapsedMillis = (lastCheckMillis > 0)
			? calendar.getTimeInMillis() - lastCheckMillis
			: 0;
		if (TEST_MODE)
			elapsedMillis = 0;
		if (Math.abs(elapsedMillis) > intervalSeconds * 1000) {
			log.warn(strings[4]);
			sleepSec = 0;
		} else if (elapsedMillis > 0) {
			calendar.setTimeInMillis(lastCheckMillis);
			sleepSec = (int) Math.ceil(elapsedMillis / 1000L);
		}

		if (log.isDebugEnabled())
			log.debug(strings[1] + sleepSec);
		return sleepSec;
	}
	
	/**
	 * Computes the next executionTime for tasks
	 * @param tasks tasks shall be scheduled
	 */
	private void scheduleTasks(ScheduledTask[] tasks)
	{
		boolean TEST_MODE = CronException.testMode;
		Vector<CronEntry> v;
		Calendar cal;
		ScheduledTask task;
		int idx;
		
		v = new Vector<CronEntry>();
		cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int offsetSec = secondsUntilNext(cal) + intervalSeconds; // Add interval seconds at the end to catch the next schedule
		
		// Check every second of the interval for tasks that are due
		for (int sec = 0; sec < offsetSec; sec++)
		{
			for (idx = 0; idx < tasks.length; idx++)
			{
				checkRunning();
				task = tasks[idx];
				try {
					// Skip tasks whose host is deleted or disabled, and tasks that aren't in recurrence
					if ((task.getHost() == null || !task.getHost().isDeleted() && task.getHost().isEnabled() || TEST_MODE)
							&& task.getRecurrence().isInRecurrence(cal)) {
						// Here's a next execution point
						CronEntry entry = createEntry(cal, task, idx);
						v.add(entry);
						
						if (log.isDebugEnabled())
							log.debug(strings[24] + task.getTaskName() + strings[20] + task.getRecurrence().getFrequencyString() + strings[21]);
					}
				} catch (Exception e) {
					log.error(strings[23] + task.getScheduledTaskName() + strings[19] + task.getScheduledTaskID() + strings[22], e);
				}
				if (TEST_MODE) break;
			}
			
			// Next second
			cal.add(Calendar.SECOND, 1);
			if (TEST_MODE) break;
		}
		
		// Add the final entry that initiates a new round of this.
		CronEntry entry = createNextEntry(cal);
		v.add(entry);
		
		// Copy the collected entries into the schedule
		entries = new CronEntry[v.size()];
		idx = 0;
		while(idx < v.size()){
			checkRunning();
			entries[idx] = (CronEntry)v.get(idx);		
			idx++;
			if (TEST_MODE) break;
		}
	}

}
