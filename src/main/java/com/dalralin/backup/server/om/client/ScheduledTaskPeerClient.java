package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseScheduledTask;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface ScheduledTaskPeerClient extends PeerClient {
	ScheduledTask doGetByPK(UUID pk) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host host, int offset, int maxResults) throws OMException, OMNotFoundException;

	Records doGetAllHostTaskType(Host host, String taskType, int offset, int maxResults) throws OMException, OMNotFoundException;

	Records doGetAll(int offset, int maxResults) throws OMException, OMNotFoundException;

	Records doGetAllEnabled(int offset, int maxResults) throws OMException, OMNotFoundException;

	Records doGetByFlags(int flags, int offset, int maxResults) throws OMException, OMNotFoundException;

	int doDeleteAllByHost(Host clientData) throws OMException;

	int doDeleteAllByHost(UUID hostID) throws OMException;

	Task doGetTaskForScheduledTask(BaseScheduledTask clientData) throws OMException, OMNotFoundException;

	Task doGetTaskForScheduledTask(UUID scheduledTaskID) throws OMException, OMNotFoundException;
}
