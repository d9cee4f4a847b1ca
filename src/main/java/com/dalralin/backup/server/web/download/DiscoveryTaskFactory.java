package com.dalralin.backup.server.web.download;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.devicediscovery2.GetDeviceListTask;

import edu.columbia.cpl.Recurrence;

/**
 * Makes the scheduled task that discovers a host's devices once.
 */
public class DiscoveryTaskFactory {

	private DiscoveryTaskFactory() {
	}

	/**
	 * A run-once (not recurring) scheduled device-list task of the host; the
	 * caller saves it and hands it to the crontab.
	 */
	public static ScheduledTask createHostDiscoveryTask(Host host) {
		Recurrence recurrence = new Recurrence();
		recurrence.setFrequency(7);
		return new ScheduledTask(GetDeviceListTask.NAME, host, new GetDeviceListTask(), recurrence, true);
	}
}
