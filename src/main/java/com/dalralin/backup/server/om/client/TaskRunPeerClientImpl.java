package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseTaskRun;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.om.TaskRunPeer;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class TaskRunPeerClientImpl extends PeerClientImpl implements TaskRunPeerClient {
	@Override
	public TaskRun doGetByPK(long taskRunID) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetByPK(taskRunID);
	}

	@Override
	public Records doGetAllHost(Host host, int offset, int length) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllHost(host, offset, length);
	}

	@Override
	public Records doGetAllUnfinished(int offset, int length) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllUnfinished(offset, length);
	}

	@Override
	public Records doGetAllUnfinishedByState(int state, int offset, int length) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllUnfinishedByState(state, offset, length);
	}

	@Override
	public TaskRun doGetLastStartedByHost(Host host) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetLastStartedByHost(host);
	}

	@Override
	public TaskRun doGetLastStartedByTaskNameHost(String taskName, Host host) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetLastStartedByTaskNameHost(taskName, host);
	}

	@Override
	public TaskRun doGetLastEndedByHost(Host host) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetLastEndedByHost(host);
	}

	@Override
	public TaskRun doGetLastEndedByTaskNameHost(String taskName, Host host) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetLastEndedByTaskNameHost(taskName, host);
	}

	@Override
	public TaskRun doGetLastStartedByScheduledTask(ScheduledTask task) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetLastStartedByScheduledTask(task);
	}

	@Override
	public TaskRun doGetLastStartedByTaskNameScheduledTask(String taskName, ScheduledTask task) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetLastStartedByTaskNameScheduledTask(taskName, task);
	}

	@Override
	public TaskRun doGetLastEndedByScheduledTask(ScheduledTask task) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetLastEndedByScheduledTask(task);
	}

	@Override
	public TaskRun doGetLastEndedByTaskNameScheduledTask(String taskName, ScheduledTask task) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetLastEndedByTaskNameScheduledTask(taskName, task);
	}

	@Override
	public Records doGetByFinishedTaskNameHost(String taskName, Host host, int offset, int length) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetByFinishedTaskNameHost(taskName, host, offset, length);
	}

	@Override
	public Records doGetFinishedByScheduledTask(ScheduledTask task, int offset, int length) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetFinishedByScheduledTask(task, offset, length);
	}

	@Override
	public Records doGetAllByTask(ScheduledTask task, int offset, int length) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllByTask(task, offset, length);
	}

	@Override
	public Records doGetTaskLogMsgs(long taskRunID) throws OMException {
		return TaskRunPeer.doGetTaskLogMsgs(taskRunID);
	}

	@Override
	public Records doGetTaskLogMsgsByThreshold(long taskRunID, int threshold, boolean sortDsc) throws OMException {
		return TaskRunPeer.doGetTaskLogMsgsByThreshold(taskRunID, threshold, sortDsc);
	}

	@Override
	public Records doGetTaskLogMsgsByLevels(long taskRunID, int[] levels, boolean sortDsc) throws OMException {
		return TaskRunPeer.doGetTaskLogMsgsByLevels(taskRunID, levels, sortDsc);
	}

	@Override
	public Records doGetAllByRunState(int runState, int offset, int length) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllByRunState(runState, offset, length);
	}

	@Override
	public int doRemoveAllFromScheduledTask(ScheduledTask task) throws OMException {
		return TaskRunPeer.doRemoveAllFromScheduledTask(task);
	}

	@Override
	public Records doGetAllByTaskAndRunStateNotSameTaskRun(ScheduledTask task, int runState, TaskRun taskRun, int offset, int length) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllByTaskAndRunStateNotSameTaskRun(task, runState, taskRun, offset, length);
	}

	@Override
	public Records doGetAllByTaskAndRunState(ScheduledTask task, int runState, int offset, int length) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllByTaskAndRunState(task, runState, offset, length);
	}

	@Override
	public int doUpdateProgress(long taskRunID, int progress) throws OMException, OMNotFoundException {
		TaskRunPeer.doUpdateProgress(taskRunID, progress);
		return 0;
	}

	@Override
	public int doUpdateRunState(long taskRunID, int runState) throws OMException, OMNotFoundException {
		TaskRunPeer.doUpdateRunState(taskRunID, runState);
		return 0;
	}

	@Override
	public int appendLogMessage(long taskRunID, int status, long time, String message) throws OMException {
		TaskRunPeer.appendLogMessage(taskRunID, status, time, message);
		return 0;
	}

	@Override
	public int deleteTaskRun(long taskRunID) throws OMException {
		TaskRunPeer.deleteTaskRun(taskRunID);
		return 0;
	}

	@Override
	public int deleteLogMessages(long taskRunID) throws OMException {
		return TaskRunPeer.deleteLogMessages(taskRunID);
	}

	@Override
	public Records doGetByTaskRunFilter(TaskRunFilter filter, int offset, int length) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetByTaskRunFilter(filter, offset, length);
	}

	@Override
	public Records doGetLogMessagesByTaskRunFilter(TaskRunFilter filter, int offset, int length) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetLogMessagesByTaskRunFilter(filter, offset, length);
	}

	@Override
	public int doDeleteAllOlderThan(int num) throws OMException {
		return TaskRunPeer.doDeleteAllOlderThan(num);
	}

	@Override
	public Records doGetTaskRunIDsOlderThan(int num, int offset, int length) throws OMException {
		return TaskRunPeer.doGetTaskRunIDsOlderThan(num, offset, length);
	}

	@Override
	public int doDeleteAllOlderThanByHost(UUID hostID, int days) throws OMException {
		return TaskRunPeer.doDeleteAllOlderThanByHost(hostID, days);
	}

	@Override
	public Records doGetTaskRunIDsOlderThanByHost(UUID hostID, int days, int offset, int length) throws OMException {
		return TaskRunPeer.doGetTaskRunIDsOlderThanByHost(hostID, days, offset, length);
	}

	@Override
	public int doDeleteAllByHost(Host host) throws OMException {
		return TaskRunPeer.doDeleteAllByHost(host);
	}

	@Override
	public int doDeleteAllByHost(UUID hostID) throws OMException {
		return TaskRunPeer.doDeleteAllByHost(hostID);
	}

	@Override
	public int doDeleteAllTaskLogMsgsByHost(Host host) throws OMException {
		return TaskRunPeer.doDeleteAllTaskLogMsgsByHost(host);
	}

	@Override
	public int doDeleteAllTaskLogMsgsByHost(UUID hostID) throws OMException {
		return TaskRunPeer.doDeleteAllTaskLogMsgsByHost(hostID);
	}

	@Override
	public Task doGetTaskForTaskRun(BaseTaskRun taskRun) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetTaskForTaskRun(taskRun);
	}

	@Override
	public int doRemoveAllFromClusterNode(UUID clusterID) throws OMException {
		return TaskRunPeer.doRemoveAllFromClusterNode(clusterID);
	}

	@Override
	public Records doGetAllClusterNode(UUID clusterNodeID, int offset, int length) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllClusterNode(clusterNodeID, offset, length);
	}

	@Override
	public Records doGetAllUnfinishedByClusterNode(UUID clusterNodeID, int offset, int length) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllUnfinishedByClusterNode(clusterNodeID, offset, length);
	}

	@Override
	public Records doGetAllUnfinishedByStateAndClusterNode(int state, UUID clusterNodeID, int offset, int length) throws OMException, OMNotFoundException {
		return TaskRunPeer.doGetAllUnfinishedByStateAndClusterNode(state, clusterNodeID, offset, length);
	}

	@Override
	public int doUpdateClusterNode(long taskRunID, UUID clusterNodeID) throws OMException, OMNotFoundException {
		TaskRunPeer.doUpdateClusterNode(taskRunID, clusterNodeID);
		return 0;
	}
}
