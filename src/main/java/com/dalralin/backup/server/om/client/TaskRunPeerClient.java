package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseTaskRun;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface TaskRunPeerClient extends PeerClient {
	TaskRun doGetByPK(long taskRunID) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host host, int offset, int length) throws OMException, OMNotFoundException;

	Records doGetAllUnfinished(int offset, int length) throws OMException, OMNotFoundException;

	Records doGetAllUnfinishedByState(int state, int offset, int length) throws OMException, OMNotFoundException;

	TaskRun doGetLastStartedByHost(Host host) throws OMException, OMNotFoundException;

	TaskRun doGetLastStartedByTaskNameHost(String taskName, Host host) throws OMException, OMNotFoundException;

	TaskRun doGetLastEndedByHost(Host host) throws OMException, OMNotFoundException;

	TaskRun doGetLastEndedByTaskNameHost(String taskName, Host host) throws OMException, OMNotFoundException;

	TaskRun doGetLastStartedByScheduledTask(ScheduledTask task) throws OMException, OMNotFoundException;

	TaskRun doGetLastStartedByTaskNameScheduledTask(String taskName, ScheduledTask task) throws OMException, OMNotFoundException;

	TaskRun doGetLastEndedByScheduledTask(ScheduledTask task) throws OMException, OMNotFoundException;

	TaskRun doGetLastEndedByTaskNameScheduledTask(String taskName, ScheduledTask task) throws OMException, OMNotFoundException;

	Records doGetByFinishedTaskNameHost(String taskName, Host host, int offset, int length) throws OMException, OMNotFoundException;

	Records doGetFinishedByScheduledTask(ScheduledTask task, int offset, int length) throws OMException, OMNotFoundException;

	Records doGetAllByTask(ScheduledTask task, int offset, int length) throws OMException, OMNotFoundException;

	Records doGetTaskLogMsgs(long taskRunID) throws OMException;

	Records doGetTaskLogMsgsByThreshold(long taskRunID, int threshold, boolean sortDsc) throws OMException;

	Records doGetTaskLogMsgsByLevels(long taskRunID, int[] levels, boolean sortDsc) throws OMException;

	Records doGetAllByRunState(int runState, int offset, int length) throws OMException, OMNotFoundException;

	int doRemoveAllFromScheduledTask(ScheduledTask task) throws OMException;

	Records doGetAllByTaskAndRunStateNotSameTaskRun(ScheduledTask task, int runState, TaskRun taskRun, int offset, int length) throws OMException, OMNotFoundException;

	Records doGetAllByTaskAndRunState(ScheduledTask task, int runState, int offset, int length) throws OMException, OMNotFoundException;

	int doUpdateProgress(long taskRunID, int progress) throws OMException, OMNotFoundException;

	int doUpdateRunState(long taskRunID, int runState) throws OMException, OMNotFoundException;

	int appendLogMessage(long taskRunID, int status, long time, String message) throws OMException;

	int deleteTaskRun(long taskRunID) throws OMException;

	int deleteLogMessages(long taskRunID) throws OMException;

	Records doGetByTaskRunFilter(TaskRunFilter filter, int offset, int length) throws OMException, OMNotFoundException;

	Records doGetLogMessagesByTaskRunFilter(TaskRunFilter filter, int offset, int length) throws OMException, OMNotFoundException;

	int doDeleteAllOlderThan(int num) throws OMException;

	Records doGetTaskRunIDsOlderThan(int num, int offset, int length) throws OMException;

	int doDeleteAllOlderThanByHost(UUID hostID, int days) throws OMException;

	Records doGetTaskRunIDsOlderThanByHost(UUID hostID, int days, int offset, int length) throws OMException;

	int doDeleteAllByHost(Host host) throws OMException;

	int doDeleteAllByHost(UUID hostID) throws OMException;

	int doDeleteAllTaskLogMsgsByHost(Host host) throws OMException;

	int doDeleteAllTaskLogMsgsByHost(UUID hostID) throws OMException;

	Task doGetTaskForTaskRun(BaseTaskRun taskRun) throws OMException, OMNotFoundException;

	int doRemoveAllFromClusterNode(UUID clusterID) throws OMException;

	Records doGetAllClusterNode(UUID clusterNodeID, int offset, int length) throws OMException, OMNotFoundException;

	Records doGetAllUnfinishedByClusterNode(UUID clusterNodeID, int offset, int length) throws OMException, OMNotFoundException;

	Records doGetAllUnfinishedByStateAndClusterNode(int state, UUID clusterNodeID, int offset, int length) throws OMException, OMNotFoundException;

	int doUpdateClusterNode(long taskRunID, UUID clusterNodeID) throws OMException, OMNotFoundException;
}
