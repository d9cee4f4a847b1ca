/*
 * Holds one scheduled task and adds a lazily loaded last finished run, display text for its
 * recurrence and task type, its next start time, and array and map forms of its fields.
 * getLastTaskRun asks the peer client once and caches the answer in lastTaskRun until refresh()
 * clears it. Display text and map keys come from the strings table, which the static initializer
 * fills through decode before any method can run. The static factories build a weekly recurrence
 * that fires at midnight on one chosen day.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.util.recurrenceUtil.RecurrenceUtil;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import edu.columbia.cpl.DayAndPosition;
import edu.columbia.cpl.Recurrence;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ScheduledTask extends BaseScheduledTask implements Option
{
	private static final long			serialVersionUID	= 1L;

	private static Logger				logger				= Logger.getLogger(ScheduledTask.class.getName());

	/**
	 * Cached result of getLastTaskRun. It stays null both before the first load and when no ended
	 * run exists, so in the second case every call queries the peer client again.
	 */
	TaskRun								lastTaskRun			= null;

	/*
	 * Convert a recurrence frequency into a string
	 */
	public static String frequencyToString(int freq)
	{
		// Frequency codes 0 to 7 each map to a fixed entry of strings; 4 is the code that
		// createDefaultWeeklyRecurrence sets. Any other code yields strings[7] followed by the
		// number, so 9 gives strings[7] + "9".
		String retVal;
		switch (freq)
		{
			case 0 :
				retVal = strings[12];
				break;

			case 1 :
				retVal = strings[15];
				break;

			case 2 :
				retVal = strings[13];
				break;

			case 3 :
				retVal = strings[8];
				break;

			case 4 :
				retVal = strings[9];
				break;

			case 5 :
				retVal = strings[10];
				break;

			case 6 :
				retVal = strings[14];
				break;

			case 7 :
				retVal = strings[11];
				break;

			default :
				retVal = strings[7] + freq;
		}
		return retVal;
	}

	protected ScheduledTask(UUID uuid)
	{
		super(uuid);
		init();
	}

	public TaskRun getLastTaskRun() throws OMException
	{
		if (lastTaskRun == null)
		{
			try
			{
				// The lookup runs only while nothing is cached, and a found run is kept until
				// refresh().
				lastTaskRun = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetLastEndedByScheduledTask(this);
			}
			catch (OMException e)
			{
				// Wraps the failure with the message strings[0] and leaves the cache empty.
				throw new OMException(strings[0], e);
			}
			catch (OMNotFoundException e)
			{
				// A run that is not found is not an error: the method returns null.
				lastTaskRun = null;
			}
		}
		return lastTaskRun;
	}

	private void init()
	{
	}

	public ScheduledTask(String name, Host host, Task task, Recurrence recurrence, int recurrenceType)
	{
		super(name, host, task, recurrence, recurrenceType);
	}

	public ScheduledTask(String name, Host host, Task task, Recurrence recurrence, boolean enabled)
	{
		super(name, host, task, recurrence, enabled);
	}

	public String getRecurrenceTypeAsString()
	{
		// -1 marks the type as unset. It is then copied from the recurrence's frequency and
		// stored, so later calls skip this step.
		if (this.getRecurrenceType() == -1)
			this.setRecurrenceType(this.getRecurrence().getFrequency());
		return ScheduledTask.frequencyToString(this.getRecurrenceType());
	}

	public String getTaskName()
	{
		// strings[17] is returned when loading the task throws OMException. Otherwise the task's
		// name is stored as the task type on first use and reused after that.
		String taskName = strings[17];
		try
		{
			if (getTaskType() == null)
				setTaskType(getTask().getTaskName());
			taskName = getTaskType();
		}
		catch (OMException e)
		{
			// Do nothing
		}

		return taskName;
	}

	public Date getNextRunTime()
	{
		Date nextRunTime = null;
		if (recurrence != null)
		{
			try
			{
				// Asks the recurrence for its next candidate start from the current time. A
				// NullPointerException thrown here is swallowed, and the method returns null, as
				// it also does when recurrence is null.
				Calendar calNextStartTime = recurrence.getCandidateStartTime(Calendar.getInstance(), true, false);
				nextRunTime = calNextStartTime.getTime();
			}
			catch (NullPointerException e)
			{
			}
		}
		return nextRunTime;
	}

	public void refresh()
	{
		// Only the cached run is cleared; the next getLastTaskRun reloads it.
		lastTaskRun = null;
	}

	/*
	 * Create a weekly recurrence at midnight on the given day
	 */
	public static Recurrence createDefaultWeeklyRecurrence(int dayOfWeek)
	{
		// dayOfWeek is a Calendar day constant, as the overload below shows. Frequency 4 with
		// interval 1 repeats every week, and hour 0 with minute 0 fixes the time; the day uses
		// position 0.
		Recurrence r = new Recurrence(RecurrenceUtil.EPOCH, RecurrenceUtil.DURATION);
		r.setFrequency(4);
		r.setInterval(1);
		r.setByDay(new DayAndPosition[]
		{ new DayAndPosition(dayOfWeek, 0) });
		r.setByHour(new int[]
		{ 0 });
		r.setByMinute(new int[]
		{ 0 });
		return r;
	}

	public static Recurrence createDefaultWeeklyRecurrence()
	{
		// Defaults to Calendar.SUNDAY.
		return createDefaultWeeklyRecurrence(Calendar.SUNDAY);
	}

	@Override
	public String getLabel()
	{
		// For Option, the label is the task name and the value is its ID as text.
		return this.getScheduledTaskName();
	}

	@Override
	public String getValue()
	{
		return this.getScheduledTaskID().toString();
	}

	
	public Task getClonedTask() throws OMException {
		Task t = getTask();
		try{
			// The cast assumes clone returns a Task. A task that refuses cloning becomes an
			// OMException naming its class after strings[16].
			return (Task) t.clone();
		}catch(CloneNotSupportedException e){
			throw new OMException(strings[16]+t.getClass().getName());	
		}
	}
	public Object[] toArray()
	{
		// Order is ID, enabled flag, name, host ID (or "" when there is no host), recurrence type
		// and task type. toMapForApi puts the same values under keys strings[5], [1], [4], [2],
		// [6] and [3].
		Object[] resp = {
				this.getScheduledTaskID().toString(),
				new Boolean(this.isEnabled()),
				this.getScheduledTaskName(),
				this.getHost()!=null?this.getHost().getHostID().toString():"",
				new Integer(this.recurrenceType),
				this.taskType
		};
		return resp;
	}

	public Map toMapForApi() {
		Map m = new HashMap();
		m.put(strings[5], this.getScheduledTaskID().toString());
		m.put(strings[1], new Boolean(this.isEnabled()));
		m.put(strings[4], this.getScheduledTaskName());
		m.put(strings[2], this.getHost()!=null?this.getHost().getHostID().toString():"");
		m.put(strings[6], new Integer(this.recurrenceType));
		m.put(strings[3], this.taskType);
		return m;
	}

	private static final String[] strings;

	// The strings are stored XOR-encoded and decoded once at class load
	static
	{
		// Eighteen entries, indexed 0 to 17 by the methods above.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
			decoded[i] = decode(encoded[i]);
		strings = decoded;
	}

	private static String decode(String encoded)
	{
		// Each char is XORed with one of five keys, chosen by its position modulo 5, so positions
		// 0, 5 and 10 share a key. The result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0 :
					key = 47;
					break;
				case 1 :
					key = 119;
					break;
				case 2 :
					key = 77;
					break;
				case 3 :
					key = 12;
					break;
				default :
					key = 3;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
