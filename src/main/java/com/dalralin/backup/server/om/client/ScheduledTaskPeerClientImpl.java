package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseScheduledTask;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.ScheduledTaskPeer;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class ScheduledTaskPeerClientImpl extends PeerClientImpl implements ScheduledTaskPeerClient {
	@Override
	public ScheduledTask doGetByPK(UUID pk) throws OMException, OMNotFoundException {
		return ScheduledTaskPeer.doGetByPK(pk);
	}

	@Override
	public Records doGetAllHost(Host host, int offset, int maxResults) throws OMException, OMNotFoundException {
		return ScheduledTaskPeer.doGetAllHost(host, offset, maxResults);
	}

	@Override
	public Records doGetAllHostTaskType(Host host, String taskType, int offset, int maxResults) throws OMException, OMNotFoundException {
		return ScheduledTaskPeer.doGetAllHostTaskType(host, taskType, offset, maxResults);
	}

	@Override
	public Records doGetAll(int offset, int maxResults) throws OMException, OMNotFoundException {
		return ScheduledTaskPeer.doGetAll(offset, maxResults);
	}

	@Override
	public Records doGetAllEnabled(int offset, int maxResults) throws OMException, OMNotFoundException {
		return ScheduledTaskPeer.doGetAllEnabled(offset, maxResults);
	}

	@Override
	public Records doGetByFlags(int flags, int offset, int maxResults) throws OMException, OMNotFoundException {
		return ScheduledTaskPeer.doGetByFlags(flags, offset, maxResults);
	}

	@Override
	public int doDeleteAllByHost(Host clientData) throws OMException {
		return ScheduledTaskPeer.doDeleteAllByHost(clientData);
	}

	@Override
	public int doDeleteAllByHost(UUID hostID) throws OMException {
		return ScheduledTaskPeer.doDeleteAllByHost(hostID);
	}

	@Override
	public Task doGetTaskForScheduledTask(BaseScheduledTask clientData) throws OMException, OMNotFoundException {
		return ScheduledTaskPeer.doGetTaskForScheduledTask(clientData);
	}

	@Override
	public Task doGetTaskForScheduledTask(UUID scheduledTaskID) throws OMException, OMNotFoundException {
		return ScheduledTaskPeer.doGetTaskForScheduledTask(scheduledTaskID);
	}
}
