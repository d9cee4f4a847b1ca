/*
 * Schedules and runs background tasks as a lazily built singleton; getInstance must create it
 * before start, because startWorkers passes the static instance to each worker. A submission goes
 * from submitScheduled through createTaskRun, which persists a run, to requiresWorker, which
 * chooses runOnWorker on a control server for host-bound tasks and runLocally otherwise;
 * runLocally hands the task to one of six Rx holders, picked by task type, through enqueueTask.
 * startTask takes the host lock, records the task in runningTasks and starts it, and removeTask
 * undoes this by dropping the lock and releasing the type's TaskQueue slot. Depending on the
 * server role, start restarts worker threads, reprocesses persisted runs and launches Cron, while
 * stop halts workers and cron and then kills live tasks within a timeout.
 */
package com.dalralin.backup.server.cron;

import Ra.Ra.Ra.Ra.Ra.Ra.Rgd;
import Ra.Ra.Ra.Ra.Ra.Ra.Rx;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.LicenseChecker;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.monitor.ClusterMonitor;
import com.dalralin.backup.server.cron.client.HostLockManagerClientFactory;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.DeleteHostTask;
import com.dalralin.backup.server.task.DeleteTask;
import com.dalralin.backup.server.task.HostInitTask;
import com.dalralin.backup.server.task.HostLogCleanupTask;
import com.dalralin.backup.server.task.LogCleanupTask;
import com.dalralin.backup.server.task.SendEmailReportForHostTask;
import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.task.SystemQuotaCheckTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskForSet;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.util.ExceptionFormatter;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Serves as the TaskController. The private constructor together with the static instance field
 * makes every caller share one set of queues, holders, workers and running-task map.
 */
public class TaskManager implements TaskController {
	private static Logger				log	= Logger.getLogger(TaskManager.class.getName());

	/**
	 * Log and message texts, looked up by index across the class; the highest index used is 174,
	 * which fits the 175 slots filled once in the static block.
	 */
	private static final String[]		strings;

	static {
		String[] decoded = new String[175];
		for (int index = 0; index < decoded.length; index++) {
			decoded[index] = decode("");
		}
		strings = decoded;
	}

	// XOR-decodes an encoded string literal with a five character key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 126;
				break;
			case 1:
				key = 73;
				break;
			case 2:
				key = 91;
				break;
			case 3:
				key = 28;
				break;
			default:
				key = 109;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Tasks that startTask has launched, keyed by a boxed Long task run ID. removeTask deletes
	 * entries, and getRunningTasks, getLocalTask, isTaskRunning and killLocalTask read it. An
	 * entry is added only after the host lock is taken.
	 */
	private Rgd		runningTasks;

	/**
	 * Slot counters, one per task type, created in the constructor with a fixed limit.
	 * getQueueByType and releaseSlot map the type ints onto them: 0 backup, 1 restore, 2 email, 3
	 * system, 4 cleanup, 5 log.
	 */
	private TaskQueue					backupQueue;

	private TaskQueue					restoreQueue;

	private TaskQueue					cleanupQueue;

	private TaskQueue					emailQueue;

	private TaskQueue					logQueue;

	private TaskQueue					systemQueue;

	/**
	 * Holders that enqueueTask fills and findLocalTask searches. getQueue selects them with the
	 * same type ints as the TaskQueue fields, and each one is paired with exactly one QueueWorker
	 * in startWorkers.
	 */
	private Rx	backupTasks;

	private Rx	restoreTasks;

	private Rx	cleanupTasks;

	private Rx	emailTasks;

	private Rx	logTasks;

	private Rx	systemTasks;

	/**
	 * One worker thread per holder. startWorkers rebuilds a worker only when its field is null or
	 * the thread is no longer alive, and stopWorker shuts it down.
	 */
	private QueueWorker					primaryWorker;

	private QueueWorker					restoreWorker;

	private QueueWorker					cleanupWorker;

	private QueueWorker					emailWorker;

	private QueueWorker					logWorker;

	private QueueWorker					systemWorker;

	/**
	 * Created only on standalone or control servers by start. stopCron halts it and stop joins it,
	 * so both must tolerate it being null on other roles.
	 */
	private Cron						cronThread;

	/**
	 * Set by stop(int) so that a second stop returns at once, and cleared by start. canSubmit
	 * refuses new work while it is true.
	 */
	private boolean stopped = false;

	/**
	 * An external admission switch, changed through setAccepting. It is atomic, so canSubmit can
	 * read it without holding the object's monitor.
	 */
	private AtomicBoolean				accepting						= new AtomicBoolean(true);

	/**
	 * Only getInstance calls this. It builds the counters with their limits, for example 20 for
	 * backup, 4 each for restore and cleanup, 3 for system and 2 each for email and log, plus
	 * empty holders and the running-task map. No threads start here.
	 */
	private TaskManager() {
		runningTasks = new Rgd();
		backupQueue = newQueue(0, strings[33], 20);
		restoreQueue = newQueue(1, strings[12], 4);
		cleanupQueue = newQueue(4, strings[37], 4);
		emailQueue = newQueue(2, strings[35], 2);
		logQueue = newQueue(5, strings[36], 2);
		systemQueue = newQueue(3, strings[34], 3);

		backupTasks = new Rx();
		restoreTasks = new Rx();
		cleanupTasks = new Rx();
		emailTasks = new Rx();
		logTasks = new Rx();
		systemTasks = new Rx();



	}




	private TaskQueue newQueue(int type, String name, int limit) {
		return new TaskQueueImpl(type, name, limit);
	}

	/**
	 * Synchronized so that two concurrent starts cannot each create a worker for the same holder.
	 * Each block replaces only a missing or dead thread, so a repeated start keeps the workers
	 * that are still alive.
	 */
	private synchronized void startWorkers() {
		if (primaryWorker == null || !primaryWorker.isAlive()) {
			primaryWorker = new QueueWorker(instance, backupTasks, backupQueue);
			primaryWorker.setName(strings[3]);
			primaryWorker.start();
			if (log.isDebugEnabled())
				log.debug(strings[0]);
		}
		if (restoreWorker == null || !restoreWorker.isAlive()) {

			// Restore and cleanup get coordinated workers that each know the other's counter, with
			// the same name argument and the number 4. getLoadRatio passes the same pair to
			// hasSharedCapacity for types 1 and 4, so these two arguments must stay in step there.
			restoreWorker = new CoordinatedQueueWorker(instance, restoreTasks, restoreQueue, cleanupQueue, strings[12], 4);
			restoreWorker.setName(strings[7]);
			restoreWorker.start();
			if (log.isDebugEnabled())
				log.debug(strings[2]);
		}
		if (cleanupWorker == null || !cleanupWorker.isAlive()) {

			cleanupWorker = new CoordinatedQueueWorker(instance, cleanupTasks, cleanupQueue, restoreQueue, strings[12], 4);
			cleanupWorker.setName(strings[11]);
			cleanupWorker.start();
			if (log.isDebugEnabled())
				log.debug(strings[10]);
		}
		if (emailWorker == null || !emailWorker.isAlive()) {
			emailWorker = new QueueWorker(instance, emailTasks, emailQueue);
			emailWorker.setName(strings[1]);
			emailWorker.start();
			if (log.isDebugEnabled())
				log.debug(strings[6]);
		}
		if (logWorker == null || !logWorker.isAlive()) {
			logWorker = new QueueWorker(instance, logTasks, logQueue);
			logWorker.setName(strings[9]);
			logWorker.start();
			if (log.isDebugEnabled())
				log.debug(strings[5]);
		}
		if (systemWorker == null || !systemWorker.isAlive()) {
			systemWorker = new QueueWorker(instance, systemTasks, systemQueue);
			systemWorker.setName(strings[4]);
			systemWorker.start();
			if (log.isDebugEnabled())
				log.debug(strings[8]);
		}

	}

	/* *********************************************************
	 * STARTUP AND SHUTDOWN
	 ********************************************************* */
	private static TaskManager	instance	= null;

	/**
	 * Synchronized lazy creation. Callers that use instance directly, such as start calling
	 * instance.startWorkers, rely on this having run first.
	 */
	public static synchronized TaskManager getInstance() {
		if (instance == null) {
			instance = new TaskManager();
		}
		return instance;
	}

	/**
	 * Fetches every persisted run whose run state is 2, across the full page range. An
	 * OMNotFoundException means there are none and becomes an empty Records, so start can addAll
	 * the result without a null check.
	 */
	private Records getRunningTaskRuns() throws OMException {

		try {
			return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllByRunState(2, 0, Integer.MAX_VALUE);

		} catch (OMNotFoundException e) {
			if (log.isDebugEnabled())
				log.debug(strings[140]);

			return new Records();
		}
	}

	/**
	 * For each run, logs a warning, appends two notes to the run's log at level 30000 (the log4j
	 * WARN value) and resubmits it through runTask. An exception from one run's resubmission marks
	 * that run state -1 with critical cleanup and moves on to the next run. An OMException from
	 * appendLogMessage is not caught and stops the remaining runs.
	 */
	private void recoverTaskRuns(Collection runs) throws OMException {

		Iterator runIter = runs.iterator();

		while (runIter.hasNext()) {
			TaskRun run = (TaskRun) runIter.next();

			if (run.getHost() != null)
				log.warn(strings[32] + run.getHost().getHostName() + strings[22] + run.getHost().getHostID() + strings[25] + run.getTask().getTaskType() + strings[31] + strings[20] + strings[14] + run.getTaskRunID() + "");
			else
				log.warn(strings[28] + run.getTask().getTaskType() + strings[31] + strings[20] + strings[14] + run.getTaskRunID() + "");

			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), strings[23]);

			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), strings[30]);
			try {
				runTask(run.getTask(), run);

			} catch (Exception e) {
				if (run.getHost() != null)
					log.error(strings[24] + run.getHost().getHostName() + strings[22] + run.getHost().getHostID() + strings[26] + run.getTask().getTaskType() + strings[27] + strings[14] + run.getTaskRunID() + "");
				else
					log.error(strings[29] + run.getTask().getTaskType() + strings[27] + strings[14] + run.getTaskRunID() + "");

				failTaskRun(run, run.getTask(), true, -1, Level.WARN, strings[21] + run.getTaskRunID() + "");

			}
		}// Recover Runs
	}

	/**
	 * The same pattern as getRunningTaskRuns, but queries unfinished runs by state -1. The sibling
	 * helpers below query state 4 and run states 0 and 8, and each turns OMNotFoundException into
	 * an empty Records.
	 */
	private Records getUnfinishedRuns() throws OMException {
		try {
			return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllUnfinishedByState(-1, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			if (log.isDebugEnabled())
				log.debug(strings[141]);

			return new Records();
		}
	}

	private Records getStoppedRuns() throws OMException {

		try {
			return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllUnfinishedByState(4, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			if (log.isDebugEnabled())
				log.debug(strings[79]);

			return new Records();
		}
	}

	private Records getQueuedRuns() throws OMException {
		try {

			return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllByRunState(0, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			if (log.isDebugEnabled())
				log.debug(strings[40]);

			return new Records();
		}
	}

	private Records getKilledRuns() throws OMException {
		try {

			return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllByRunState(8, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			if (log.isDebugEnabled())
				log.debug(strings[159]);

			return new Records();
		}
	}

	/**
	 * Differs from recoverTaskRuns in two ways. The task's runCleanup flag is set before
	 * resubmission, and a failed resubmission only sets run state -1 and saves. That failure path
	 * does no critical cleanup and sets no end time or progress, unlike failTaskRun.
	 */
	private void cleanupTaskRuns(Collection runs) throws OMException {
		Iterator runIter = runs.iterator();

		while (runIter.hasNext()) {
			TaskRun run = (TaskRun) runIter.next();

			if (run.getHost() != null)
				log.warn(strings[32] + run.getHost().getHostName() + strings[22] + run.getHost().getHostID() + strings[56] + run.getTask().getTaskType() + strings[52] + strings[57] + strings[14] + run.getTaskRunID() + "");
			else
				log.warn(strings[51] + run.getTask().getTaskType() + strings[52] + strings[57] + strings[14] + run.getTaskRunID() + "");

			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), strings[54]);

			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), strings[53]);

			Task task = run.getTask();
			// Must be set before runTask, because runOnWorker sends task.isRunCleanup() to the
			// worker along with the run.
			task.setRunCleanup(true);

			try {
				runTask(task, run);

			} catch (Exception e) {
				if (run.getHost() != null)
					log.error(strings[58] + run.getHost().getHostName() + strings[22] + run.getHost().getHostID() + strings[26] + run.getTask().getTaskType() + strings[27] + strings[14] + run.getTaskRunID() + "");
				else
					log.error(strings[55] + run.getTask().getTaskType() + strings[27] + strings[14] + run.getTaskRunID() + "");

				PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), strings[50]);

				run.setRunState(-1);
				run.save();
			}
		}
	}

	/**
	 * Looks for one scheduled task per listed class among the scheduled tasks with flags 2. Each
	 * found task is run through runScheduled if it is enabled, or only logged if it is disabled.
	 * Classes never found are logged as errors afterwards. A failure while reading the schedules
	 * is logged, and the classes still left are reported as missing.
	 */
	private void startSystemTasks() {
		ArrayList tasksClasses = new ArrayList();
		tasksClasses.add(SystemQuotaCheckTask.class);
		tasksClasses.add(LogCleanupTask.class);

		try {
			Iterator iter = PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doGetByFlags(2, 0, Integer.MAX_VALUE).iterator();
			while (iter.hasNext()) {
				ScheduledTask st = (ScheduledTask) iter.next();
				try {
					// ArrayList.remove compares with equals, so only an exact class match counts,
					// never a subclass. The first schedule found for a class removes that class,
					// so later schedules of the same class are skipped.
					if (tasksClasses.remove(st.getTask().getClass())) {
						if (st.isEnabled()) {
							runScheduled(st);
							log.info(strings[160] + st.getScheduledTaskName());
						} else {
							log.info(st.getScheduledTaskName() + strings[163]);
						}
					}
				} catch (OMException e) {
					log.error(strings[162] + st.getScheduledTaskName() + "", e);
				}
				// The scan stops as soon as both classes are matched, so the rest of the schedules
				// are never read.
				if (tasksClasses.isEmpty()) {
					break;
				}

			}

		} catch (OMException e) {
			log.error(strings[164], e);
		} catch (OMNotFoundException e) {

			log.error(strings[164], e);
		} catch (CronException e) {

			log.error(strings[164], e);
		}
		for (Iterator iterator = tasksClasses.iterator(); iterator.hasNext();) {
			Class task = (Class) iterator.next();
			log.error(strings[161] + task);
		}
	}

	/**
	 * Synchronized with stop. It clears stopped first so canSubmit accepts work again. The global
	 * task signal is reset before workers start, because shutdownTasks leaves a kill set on it.
	 */
	public synchronized void start() throws Exception {

		stopped = false;

		if (BUServer.isStandalone() || BUServer.isControlServer() || BUServer.isWorkerServer()) {
			TaskSignal.getGlobalTaskSignal().reset();
			instance.startWorkers();

		}
		if (BUServer.isControlServer()) {
			startWorkerNodes();
		}
		// Only standalone and control servers process persisted runs and own the cron thread. The
		// queued, killed, stopped and unfinished runs are collected together and all go through
		// cleanupTaskRuns before the running ones go through recoverTaskRuns.
		if (BUServer.isStandalone() || BUServer.isControlServer()) {

			Records unfinished = new Records();
			Records running = new Records();
			unfinished.addAll(getQueuedRuns());
			unfinished.addAll(getKilledRuns());
			unfinished.addAll(getStoppedRuns());
			unfinished.addAll(getUnfinishedRuns());
			running.addAll(getRunningTaskRuns());

			if (log.isDebugEnabled()) {
				if (!unfinished.isEmpty()) {
					log.debug(strings[90]);
				} else {
					log.debug(strings[89]);
				}
			}
			cleanupTaskRuns(unfinished);
			if (log.isDebugEnabled()) {

				if (!running.isEmpty()) {
					log.debug(strings[87]);
				} else {
					log.debug(strings[92]);
				}
			}

			recoverTaskRuns(running);

			if (log.isDebugEnabled()) {
				log.debug(strings[91]);
			}
			// The daemon flag is read here, so setDaemon only takes effect if it is called before
			// start.
			cronThread = new Cron(this, 2);
			cronThread.setName(strings[88]);
			cronThread.setDaemon(daemon);
			cronThread.start();

			if (log.isDebugEnabled()) {
				log.debug(strings[93]);
			}
			// Runs after cron has started and after persisted runs have been reprocessed. Its
			// failures are logged rather than thrown.
			startSystemTasks();

		}
	}

	private void stopWorker(QueueWorker worker) {
		if (worker != null && worker.isAlive()) {
			worker.shutdown();
		}
	}

	/**
	 * Shuts down each worker that is still alive, then every Cron through the static shutdownAll,
	 * then halts this manager's own cron thread. None of these calls waits for a thread to end.
	 */
	private void stopAllWorkers() {

		stopWorker(primaryWorker);
		stopWorker(restoreWorker);
		stopWorker(cleanupWorker);
		stopWorker(emailWorker);
		stopWorker(logWorker);
		stopWorker(systemWorker);
		Cron.shutdownAll();
		stopCron();

	}

	/**
	 * Works on a snapshot and walks it backwards. For each task still alive it logs an error, plus
	 * a second error when the task's signal exists but is not set. shutdownTasks calls it once
	 * after its wait loop to report the survivors; the boolean result is not used there.
	 */
	private boolean hasLiveTasks() {
		boolean tasksRunning = false;
		Iterator iter = null;
		Task task = null;
		TaskSignal sig = null;

		Task[] tasks = getRunningTasks();
		for (int i = tasks.length - 1; i >= 0; i--) {
			task = tasks[i];
			if (task != null && task.isAlive()) {
				tasksRunning = true;
				sig = task.getSignal();
				log.error(strings[145] + task.getTaskName() + strings[146] + task.getTaskRunID() + strings[144]);
				if (sig != null && !sig.isSignalSet()) {
					log.error(strings[147] + task.getTaskName() + strings[146] + task.getTaskRunID() + strings[143]);
				}
			}
		}

		return tasksRunning;

	}

	/**
	 * @return true if tasks are running
	 */
	private boolean killLiveTasks(boolean sendKill) {
		// Counts a task as live only if it is non-null and isAlive. With sendKill it sends each
		// live task the kill again on every call, so repeated polling keeps signalling tasks that
		// have not yet stopped.
		boolean tasksRunning = false;
		Iterator iter = null;
		Task task = null;
		Task[] tasks = getRunningTasks();
		for (int i = tasks.length - 1; i >= 0; i--) {
			task = tasks[i];
			if (task == null) {
				log.error(strings[158]);
			} else if (task.isAlive()) {
				tasksRunning = true;
				if (sendKill)
					killTask(task);

			}
		}
		return tasksRunning;
	}

	/**
	 * Returns quietly after logging when the task or its signal is null. A failure to persist run
	 * state 8 is only debug-logged, and the kill signal is still set, so a database error does not
	 * stop the kill.
	 */
	private void killTask(Task task) {
		if (task == null) {
			log.error(strings[43]);
			return;
		}
		TaskSignal sig = task.getSignal();
		if (sig == null) {
			log.error(strings[47] + task.getTaskName() + strings[42] + task.getTaskRunID() + strings[44]);
			return;
		}
		try {
			task.getTaskRun().updateRunState(8);
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.debug(strings[46] + task.getTaskRunID() + strings[27]);
		}

		sig.setSigKill(strings[45]);
	}

	/**
	 * Sets a kill on the global signal and on every running task, then polls every 5000 ms until
	 * no task is alive or the time runs out. For example, millis 12000 gives checks at 12000, 7000
	 * and 2000, three sleeps and about 15 s of waiting. A value of 0 skips the wait and only
	 * reports.
	 */
	private void shutdownTasks(int millis) throws InterruptedException {
		Iterator iter = null;

		int timeout = millis;

		TaskSignal.getGlobalTaskSignal().setSigKill(strings[45]);


		Task[] tasks = getRunningTasks();

		for (int i = tasks.length - 1; i >= 0; i--) {
			killTask(tasks[i]);
		}
		// Wait until all tasks are cleaned up
		while (timeout > 0) {
			if (!killLiveTasks(true))
				break;

			Thread.sleep(5000L);
			timeout -= 5000;

		}
		hasLiveTasks();
	}

	/**
	 * Starts one thread per worker-type cluster node through NodeDispatcher and returns without
	 * waiting for them. When no worker nodes exist, OMNotFoundException is ignored and nothing
	 * starts.
	 */
	public void startWorkerNodes() {

		Vector threads = new Vector();
		Thread t = null;
		ClusterNode node = null;

		try {
			Iterator i = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetAllByServerType(ServerType.WORKER_SERVER, 0, Integer.MAX_VALUE).iterator();
			while (i.hasNext()) {
				node = (ClusterNode) i.next();
				t = NodeDispatcher.createStartThread(node, threads);
				threads.add(t);
				t.start();
			}
		} catch (OMException e) {
			log.error(strings[19] + ServerType.WORKER_SERVER + strings[18], e);
		} catch (OMNotFoundException e) {

		}
	}

	/**
	 * Creates one shutdown thread per worker node, handing each the same vector in which it is
	 * stored. The method returns only once that vector is empty, so with no nodes it returns at
	 * once. Threads already started are still waited for if listing the nodes fails partway
	 * through.
	 */
	public void startWorkerNodesAndWait() {

		Vector threads = new Vector();
		Thread t = null;
		ClusterNode node = null;

		try {
			Iterator i = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetAllByServerType(ServerType.WORKER_SERVER, 0, Integer.MAX_VALUE).iterator();
			while (i.hasNext()) {
				node = (ClusterNode) i.next();
				t = NodeDispatcher.createShutdownThread(node, threads);
				threads.add(t);
				t.start();
			}
		} catch (OMException e) {
			log.error(strings[19] + ServerType.WORKER_SERVER + strings[18], e);
		} catch (OMNotFoundException e) {

		}

		// Spins without sleeping. Only code that holds the vector can end this loop.
		while (!threads.isEmpty()) {
		}
	}

	/**
	 * Synchronized and idempotent. stopped is set first, so canSubmit rejects submissions for the
	 * whole shutdown. Workers and cron are halted before tasks are killed, then a control server
	 * waits on its worker nodes, and finally the cron thread is joined. An interrupt is only
	 * logged, and stopped stays true, so a later stop does nothing.
	 */
	public synchronized void stop(int millis) {
		if (stopped) {
			return;
		}
		try {
			stopped = true;

			if (BUServer.isStandalone() || BUServer.isControlServer() || BUServer.isWorkerServer()) {
				stopAllWorkers();
				shutdownTasks(millis);
			}

			if (BUServer.isControlServer())
				startWorkerNodesAndWait();

			if (BUServer.isStandalone() || BUServer.isControlServer())
				if (cronThread != null)
					cronThread.join();

		} catch (InterruptedException e) {
			log.error(e.getMessage(), e);
		}
	}

	public void stop() {
		// default termination time is 45 seconds
		stop(45000);
	}


	private boolean daemon = true;

	public void setDaemon(boolean b) {
		daemon = b;
	}




	/**
	 * Only signals the halt. Waiting for the cron thread to end happens in stop through join.
	 */
	public void stopCron() {
		if (cronThread != null) {
			cronThread.halt();
		}
	}

	/**
	 * Builds a run with state 2 and records runBy. On a worker server it also stamps this node's
	 * ID on the run. The run is saved before returning so callers can use its ID. If the host is
	 * rejected, the run is stored in state 4 with critical cleanup done and an exception is
	 * thrown, so submitScheduled returns -1.
	 */
	private TaskRun createTaskRun(Host host, Task task, ScheduledTask st, String runBy) throws Exception {
		TaskRun run = null;

		// Create a new run
		run = new TaskRun(host, task, task.getTaskDescription(), 2, strings[49], st);
		run.setRunBy(runBy);
		if (BUServer.isWorkerServer()) {
			run.setClusterNodeID(ClusterProperties.getInstance().getNodeID());
		}
		// Check if host is disabled and ensure that the task should run for
		// disabled host.
		if (host != null) {
			// The host is refreshed so the enabled and deleted checks see its current persisted
			// flags.
			host.refresh();
			// && binds tighter than ||, so a deleted host is refused even for tasks that can run
			// on disabled hosts. For example, enabled false, canRunForDisabledHost true and
			// deleted false lets the run continue, while the same values with deleted true stop
			// it.
			if (!host.isEnabled() && !task.canRunForDisabledHost() || host.isDeleted()) {
				if (log.isDebugEnabled())
					log.debug(strings[98] + host.getHostName() + strings[96] + host.getHostID() + strings[94] + strings[14] + run.getTaskRunID() + "");

				// Insert the task run with the "Manually Stopped" state.
				run.save();
				run.setRunState(4);
				task.doCriticalCleanup();
				run.setTimeEnded();
				run.setProgress(100);
				// Level 40000 is the log4j ERROR value. The run was saved just above, before this
				// message is appended under its ID.
				PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 40000, System.currentTimeMillis(), strings[97]);
				run.save();
				throw new Exception(strings[95] + run.getTaskRunID() + "");

			}
		}// end host isDisabled check
		run.save();
		return run;

	}

	/**
	 * Run the specified task and task run locally or on a worker.
	 * 
	 * @param task
	 * @param run
	 * @throws Exception
	 */
	private void runTask(Task task, TaskRun run) throws Exception {
		// Attaches the run to the task first, because enqueueTask and the lock code in startTask
		// read it back through task.getTaskRun(). It passes lockOnHost true, so runLocally skips
		// its duplicate-schedule check for recovered and cleanup runs.
		Host host = run.getHost();
		task.setTaskRun(run);

		// Start the task on the worker if one is available
		if (requiresWorker(task, host)) {
			runOnWorker(run, host, task, run.getScheduledTask(), true);
			return;
		}

		// Start the task locally
		runLocally(run, host, task, run.getScheduledTask(), true);
	}

	/**
	 * Dispatches to a worker only on a control server, only for tasks not excluded, and only when
	 * a host is known or the task is a DeleteHostTask, whose host runOnWorker resolves from stored
	 * IDs. For example, on a control server a backup with a host goes to a worker, and the same
	 * task without a host runs locally.
	 */
	private boolean requiresWorker(Task task, Host host) {
		return BUServer.isControlServer() && !isExcludedFromWorkers(task) && (host != null || DeleteHostTask.class.isAssignableFrom(task.getClass()));
	}

	/**
	 * Host email reports and host log cleanup always run locally. HostInitTask runs locally unless
	 * the system property parses as true, and strings[100] is its default when the property is
	 * unset.
	 */
	private boolean isExcludedFromWorkers(Task task) {
		if (SendEmailReportForHostTask.class.isAssignableFrom(task.getClass()) || HostLogCleanupTask.class.isAssignableFrom(task.getClass())) {
			return true;
		}
		if (HostInitTask.class.isAssignableFrom(task.getClass())) {
			return !Boolean.parseBoolean(System.getProperty(strings[99], strings[100]));
		}
		return false;
	}

	/**
	 * Mark the task run as queued and put the task into the given queue.
	 * 
	 * @param host
	 * @param task
	 * @param queue
	 * @throws Exception
	 */
	private long enqueueTask(Host host, Task task, Rx queue) throws Exception {

		// On servers other than workers, the run's cluster node is cleared first; a failure there
		// is only fatal-logged and queuing goes on. The run's progress is then set to -1 and its
		// state to 2 before the task goes into the holder, and the run ID is returned.
		if (log.isDebugEnabled()) {
			log.debug(strings[75] + task.getTaskName() + strings[14] + task.getTaskRun().getTaskRunID() + "");
		}
		TaskRun run = task.getTaskRun();

		if (!BUServer.isWorkerServer()) {

			try {
				run.updateClusterNode(null);
			} catch (OMException e) {
				log.fatal(strings[77] + run.getTaskRunID() + strings[27], e);
			} catch (OMNotFoundException e) {
				log.fatal(strings[77] + run.getTaskRunID() + strings[27], e);
			}
		}

		// this task is now queued
		run.updateProgress(-1);
		run.updateRunState(2);
		// Clearing the secondary flag makes removeTask release the host lock and the type slot for
		// this task later.
		task.setSeconaryTask(false);

		if (log.isDebugEnabled()) {
			log.debug(strings[78] + task.getTaskName() + strings[14] + run.getTaskRunID() + "");
		}
		// Uses the holder's monitor, the same one cancelTaskById holds while findLocalTask
		// searches that holder. Enqueuing and cancelling tasks of the same type therefore cannot
		// interleave.
		synchronized (queue) {
			if (log.isDebugEnabled()) {
				log.debug(strings[76] + task.getTaskName() + strings[14] + run.getTaskRunID() + "");
			}
			// Queue the task
			queue.Ra(task);
		}
		if (log.isDebugEnabled()) {
			log.debug(strings[74] + task.getTaskName() + strings[14] + run.getTaskRunID() + "");
		}

		return run.getTaskRunID();

	}

	/**
	 * Submit a task and return its submit status.
	 * 
	 * @param task
	 * @return the submit status, 0 on success
	 */
	protected int submitTask(Task task) {

		// Returns startTask's status code unchanged, with the host lock taken when the task needs
		// one.
		return startTask(task, false);
	}

	/**
	 * On status 0 it reserves a slot on the counter for the task's type, which removeTask's
	 * releaseSlot later gives back. It returns false only for status 2, where the host lock
	 * belongs to another run. Statuses 1, 3 and 4 return true even though nothing started.
	 */
	public boolean tryRunTask(Task task) throws CronException {
		int status = startTask(task, false);
		if (status == 0)
			getQueueByType(task.getTaskType()).reserve();

		return status != 2;
	}

	/**
	 * Runs a task for a node that already owns the run. The run is saved with that node's ID and
	 * marked secondary, so removeTask releases neither the lock nor the slot, and the lock step is
	 * skipped. The startTask status is not checked. The call blocks in join until the task
	 * finishes.
	 */
	public TaskRun runTaskOnNode(Host host, Task task, ScheduledTask st, String runBy, UUID nodeID) throws InterruptedException, OMException {
		TaskRun run = null;

		// Create a new run
		run = new TaskRun(host, task, task.getTaskDescription(), 2, strings[49], st);
		run.setRunBy(runBy);
		run.setClusterNodeID(nodeID);
		run.save();
		task.setSeconaryTask(true);
		task.setTaskRun(run);
		startTask(task, true);

		task.join();

		return run;
	}

	/**
	 * Returns 3 when submissions are refused, 1 when the license is invalid for a restartable task
	 * (the run is persisted as state -1 and ended), 2 when another run holds the host lock, 4 when
	 * the lock lookup fails, and 0 when the task started. Returns 3 and 1 happen before the try,
	 * so the finally block does not run for them.
	 */
	private int startTask(Task task, boolean skipLock) {

		if (!canSubmit()) {
			return 3;
		}

		Host host = null;
		LicenseChecker license = LicenseChecker.getInstance();
		boolean started = false;
		TaskRun taskRun = task.getTaskRun();
		// DeleteTask and SendEmailReportTask are not restartable, so they still start while the
		// license is invalid.
		if (!license.isValid() && isRestartable(task)) {
			try {
				// Level 50000 is the log4j FATAL value.
				PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(task.getTaskRun().getTaskRunID(), 50000, System.currentTimeMillis(), strings[150]);
				taskRun.setRunState(-1);
				taskRun.setTimeEnded();
				taskRun.setProgress(100);
				taskRun.save();
			} catch (ServerException e) {
				log.error(strings[155] + taskRun.getTaskRunID() + "", e);
			}
			return 1;
		}

		// See if we need a lock
		try {
			if (!skipLock && task.needsTaskLock()) {
				try {
					// The host is read again by the ID on the run's host, and the lock is keyed by
					// host ID together with the run ID. A missing run host or any lookup error
					// lands in the catch block and gives status 4.
					host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(task.getTaskRun().getHost().getHostID());
					if (!HostLockManagerClientFactory.getHostLockManagerClient().addLock(host.getHostID(), taskRun.getTaskRunID())) {
						if (log.isDebugEnabled())
							log.debug(strings[154] + host.getHostName() + strings[96] + host.getHostID() + strings[153] + strings[14] + taskRun.getTaskRunID() + "");
						return 2;
					}
				} catch (Exception e) {
					if (host != null) {
						log.error(strings[156] + host.getHostName() + strings[96] + host.getHostID() + strings[149] + strings[14] + taskRun.getTaskRunID() + "", e);
					} else {
						log.error(strings[151] + taskRun.getHostID() + strings[149] + strings[14] + taskRun.getTaskRunID() + "", e);
					}
					return 4;
				}
			}
			// Registered before start, so isTaskRunning and the kill paths can see the task from
			// the moment its thread begins.
			runningTasks.put(new Long(taskRun.getTaskRunID()), task);
			if (log.isDebugEnabled()) {
				log.debug(strings[152] + task.getTaskRunID());
			}
			if (log.isDebugEnabled()) {
				log.debug(strings[157] + task.getTaskName() + strings[148] + Calendar.getInstance().getTime() + "" + strings[14] + taskRun.getTaskRunID() + "");
			}
			task.start();
			started = true;
			return 0;
		} finally {

			// If start throws after registration, removeTask drops the entry, the lock and the
			// slot. After returns 2 and 4 no entry exists yet, so removeTask finds nothing and
			// releases nothing.
			if (!started) {
				removeTask(taskRun.getTaskRunID());
			}
		}
	}

	private boolean isRestartable(Task task) {
		return !DeleteTask.class.isAssignableFrom(task.getClass()) && !SendEmailReportTask.class.isAssignableFrom(task.getClass());
	}

	private Rx getQueueFor(Task task) throws CronException {
		return getQueue(task.getTaskType(), task.getTaskName());
	}

	/**
	 * Unknown types, such as 6, are fatal-logged and raised as CronException. runLocally turns
	 * that into a failed run with state -1.
	 */
	private Rx getQueue(int type, String taskName) throws CronException {
		if (type == 0) {
			return backupTasks;
		}
		if (type == 1) {
			return restoreTasks;
		}
		if (type == 2) {
			return emailTasks;
		}
		if (type == 5) {
			return logTasks;
		}
		if (type == 3) {
			return systemTasks;
		}
		if (type == 4) {
			return cleanupTasks;
		}
		String msg = strings[38] + type + strings[39] + taskName + strings[27];
		log.fatal(msg);
		throw new CronException(msg);
	}

	/**
	 * The local check runs first, and the database query runs only if no local duplicate exists. A
	 * duplicate marks this run state 4 at WARN without critical cleanup and returns true, so
	 * runLocally does not queue it.
	 */
	public boolean isAlreadyQueued(Host host, Task task, ScheduledTask st) throws OMException {
		TaskRun run = task.getTaskRun();
		if (isRunningLocally(host, task, st) || hasOtherRunsOfSchedule(host, task, st)) {
			failTaskRun(run, task, false, 4, Level.WARN, strings[142]);
			return true;
		}

		return false;
	}

	/**
	 * Queries runs of the same schedule with state 2, excluding this run, over the range 0 to 2.
	 * Any result, even one, counts as a duplicate, while OMNotFoundException means none. On a
	 * duplicate, a note is appended to this run's log.
	 */
	private boolean hasOtherRunsOfSchedule(Host host, Task task, ScheduledTask st) throws OMException {
		boolean hasDup = false;
		TaskRun run = task.getTaskRun();
		try {

			// Assume this is scheduled task
			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllByTaskAndRunStateNotSameTaskRun(st, 2, run, 0, 2);
			hasDup = true;
		} catch (OMNotFoundException e) {
		}// No runs happening yet this is suposed to happen
		if (hasDup) {

			// This is not the first run of this task so we are dropping this
			// duplicate.
			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), strings[73]);
		}
		return hasDup;
	}

	/**
	 * Checks if a run of the same scheduled task is already running locally.
	 * 
	 * @param host
	 * @param task
	 * @param st
	 * @return
	 * @throws OMException
	 */
	public boolean isRunningLocally(Host host, Task task, ScheduledTask st) throws OMException {

		// Only the scheduled task ID decides the result; host and task play no part beyond
		// reaching the current run.
		return isScheduledTaskRunningLocally(host, task, st);

	}

	/**
	 * Scans a snapshot of the running tasks and compares scheduled task IDs, skipping tasks that
	 * have no schedule. The first match appends a note to the current run and ends the scan. st
	 * must be non-null; runLocally calls this path only when it is.
	 */
	private boolean isScheduledTaskRunningLocally(Host host, Task task, ScheduledTask st) throws OMException {
		TaskRun run = task.getTaskRun();
		TaskRun tr = null;
		boolean hasDup = false;
		Task[] tasks = getRunningTasks();
		for (int i = 0; i < tasks.length; i++) {
			if (tasks[i].getTaskRun().getScheduledTask() != null && tasks[i].getTaskRun().getScheduledTask().getScheduledTaskID().equals(st.getScheduledTaskID())) {
				PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), strings[81]);
				hasDup = true;
				break;

			}
		}
		return hasDup;

	}

	/**
	 * Asks each worker node known to ClusterMonitor in turn and stops at the first node that
	 * reports a duplicate. An OMException is rethrown to the caller. Any other ServerException is
	 * logged and that node counts as reporting no duplicate.
	 */
	private boolean isDuplicateOnWorkers(Host host, Task task, ScheduledTask st) throws OMException {

		TaskRun run = task.getTaskRun();
		ClusterNode node = null;
		boolean isDup = false;

		Iterator i = ClusterMonitor.getInstance().getNodesByType(ServerType.WORKER_SERVER).iterator();

		while (i.hasNext() && !isDup) {
			node = (ClusterNode) i.next();
			try {

				isDup = node.getWorkerServerClient().isDuplicateTask(run, task, st);
				if (log.isDebugEnabled()) {
					log.debug(strings[137] + node.getFullName() + strings[136] + isDup);
				}
			} catch (OMException e) {
				throw e;
			} catch (ServerException e) {
				String errMsg = e.getMessage();
				if (errMsg == null) {
					errMsg = "";
				}
				log.error(strings[135] + node.getFullName() + strings[122] + errMsg);
			}
		}
		return isDup;
	}

	private void failTaskRun(TaskRun run, Task task, boolean runCriticalCleanup, int newState, Level level, String msg) {
		failTaskRunWithCause(run, task, runCriticalCleanup, newState, level, msg, null);
	}

	/**
	 * Sets the state and copies its state string into the status message, then appends msg at the
	 * given level's int, optionally runs critical cleanup, sets the end time and progress 100, and
	 * saves. OMException is only logged, so callers always carry on. If appending fails, cleanup
	 * and save are skipped, and the new state stays on the in-memory run only.
	 */
	private void failTaskRunWithCause(TaskRun run, Task task, boolean runCriticalCleanup, int newState, Level level, String msg, Throwable cause) {
		log.error(msg + strings[14] + run.getTaskRunID() + "", cause);

		run.setRunState(newState);
		run.setStatusMessage(run.getRunStateString());
		try {

			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), level.toInt(), System.currentTimeMillis(), msg);
			if (runCriticalCleanup) {
				task.doCriticalCleanup();
			}
			run.setTimeEnded();
			run.setProgress(100);
			run.save();
		} catch (OMException e1) {

			log.error(strings[139] + run.getTaskRunID() + "", e1);
		}
	}

	/**
	 * Checks in order: the holder for the type must exist (otherwise state -1), submissions must
	 * be open (otherwise state 4), and, for scheduled runs with lockOnHost false, no duplicate may
	 * exist. Then the task is enqueued. It returns the run ID, or -1 after the run has been marked
	 * failed or duplicate.
	 */
	public long runLocally(TaskRun run, Host host, Task task, ScheduledTask st, boolean lockOnHost) {
		if (log.isDebugEnabled()) {
			log.debug(strings[174] + task.getTaskName() + strings[14] + run.getTaskRunID() + "");
		}
		Rx queue = null;
		try {
			queue = getQueueFor(task);
		} catch (CronException e) {
			String msg = strings[165] + task.getTaskType();
			// Kill the task run
			failTaskRun(run, task, true, -1, Level.ERROR, msg);

			return -1;
		}
		if (!canSubmit()) {
			String msg = strings[166];
			failTaskRun(run, task, true, 4, Level.ERROR, msg);
			return -1;
		}

		if (st != null) {
			if (!lockOnHost) {
				if (log.isDebugEnabled()) {
					log.debug(strings[171] + task.getTaskName() + strings[14] + run.getTaskRunID() + "");
				}
				try {
					if (isAlreadyQueued(host, task, st)) {
						return -1;
					}
				} catch (Exception e) {
					// An error during the duplicate check is only logged, and the task is still
					// queued.
					log.error(strings[167] + run.getTaskRunID() + "", e);
				}
				if (log.isDebugEnabled()) {
					log.debug(strings[169] + task.getTaskName() + strings[14] + run.getTaskRunID() + "");
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug(strings[173] + run.getTaskRunID() + "");
			}
		}


		try {
			if (log.isDebugEnabled())
				log.debug(strings[170] + task.getTaskName() + strings[14] + run.getTaskRunID() + "");


			return enqueueTask(host, task, queue);
		} catch (Exception e) {
			String msg = strings[168] + task.getName() + strings[172];
			log.error(msg + strings[14] + run.getTaskRunID() + "", e);
			failTaskRun(run, task, true, -1, Level.ERROR, msg);
			return -1;
		}
	}

	/**
	 * Run a scheduled or non scheduled task on the worker node of its host.
	 */
	public long runOnWorker(TaskRun run, Host host, Task task, ScheduledTask st, boolean lockOnHost) {

		// Returns the run ID when the worker accepts the run, or -1 otherwise. Most failures mark
		// the run state -1 with critical cleanup; a worker that answers with a different ID
		// returns -1 and leaves the run as it is.
		if (log.isDebugEnabled()) {
			log.debug(strings[110] + task.getTaskName() + strings[14] + run.getTaskRunID() + "");
		}
		ClusterNode clusterNode = null;

		if (!BUServer.isControlServer()) {
			String msg = strings[127] + BUServer.getServerTypeName(ServerType.CONTROL_SERVER) + strings[114] + strings[108];
			// Kill the task run
			failTaskRun(run, task, true, -1, Level.ERROR, msg);
			return -1;
		}
		// some task do not hasHostID such as deleteHost they get a special
		// handling
		if (DeleteHostTask.class.isAssignableFrom(task.getClass())) {
			DeleteHostTask deleteHostTask = (DeleteHostTask) task;
			// A DeleteHostTask carries its host as two long halves of a UUID. The lookup includes
			// deleted hosts, because the host may already be marked deleted.
			UUID hostID = new UUID(deleteHostTask.getHostIDMost(), deleteHostTask.getHostIDLeast());
			try {
				host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPKIncludeDeleted(hostID);
			} catch (OMException e) {
				String msg = strings[120] + hostID + strings[117] + strings[108];
				failTaskRunWithCause(run, task, true, -1, Level.ERROR, msg, e);
				return -1;
			} catch (OMNotFoundException e) {
				String msg = strings[111] + hostID + strings[113] + strings[108];
				failTaskRunWithCause(run, task, true, -1, Level.ERROR, msg, e);
				return -1;
			}
		}

		if (host != null) {

			// The worker is found through the host's volume and storage pool. A host whose pool
			// has no cluster node cannot be dispatched.
			ClusterNode node = host.getVolume().getStoragePool().getClusterNode();

			if (node == null) {
				String msg = strings[115] + host.getHostName() + strings[109] + host.getHostID() + "";
				// Kill the task run
				failTaskRun(run, task, true, -1, Level.ERROR, msg);
				return -1;
			} else if (DeleteTask.class.isAssignableFrom(task.getClass()) && ((DeleteTask) task).supportsOnlyDeleteFromDB() && node.isDisconnected()) {
				String msg = node.getFullName() + strings[116] + task.getTaskName() + strings[83] + host.getHostName() + strings[107];
				log.warn(msg + strings[14] + run.getTaskRunID() + "");
				try {
					PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), msg);
				} catch (OMException e) {
					log.error(strings[128] + run.getTaskRunID() + "", e);
				}
				((DeleteTask) task).setOnlyDeleteFromDB(true);
				return runLocally(run, host, task, st, lockOnHost);
			}

			if (!node.getClusterNodeStatus().isUp()) {
				String msg = node.getFullName() + strings[124] + node.getClusterNodeStatus().getStatusAsString() + strings[106] + task.getTaskName() + strings[83] + host.getHostName() + "";
				// Kill the task run
				failTaskRun(run, task, true, -1, Level.ERROR, msg);
				return -1;
			}

			long taskRunID = 0;
			clusterNode = node;
			String passphrase = null;
			// Only TaskForSet tasks pass a passphrase. Every other task sends null.
			if (task instanceof TaskForSet) {
				passphrase = ((TaskForSet) task).getPassphrase();

			}
			try {
				try {
					// The node is recorded on the run before dispatch. A failure here is only
					// fatal-logged, and the dispatch still goes ahead.
					run.updateClusterNode(clusterNode);
				}catch (OMException e) {
					log.fatal(strings[118] + run.getTaskRunID() + strings[27], e);
				}catch (OMNotFoundException e) {
					log.fatal(strings[118] + run.getTaskRunID() + strings[27], e);
				}

				taskRunID = clusterNode.getWorkerServerClient().queueTask(run, host, task, st, lockOnHost, passphrase, task.isRunCleanup());

				// The worker must echo this run's ID. A different value returns -1 without
				// changing the run's state.
				if (taskRunID != run.getTaskRunID())
					return -1;

				String msg = strings[119] + task.getTaskName() + strings[83] + host.getHostName() + strings[129] + clusterNode.getFullName() + "";
				log.info(msg + strings[14] + run.getTaskRunID() + "");
				// Level 20000 is the log4j INFO value.
				PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 20000, System.currentTimeMillis(), msg);


				try {
					// The node is written a second time after dispatch, and the stored node ID is
					// checked against the node's server ID. A mismatch is only fatal-logged and
					// does not change the return value.
					run.updateClusterNode(clusterNode);
					// Make sure that the task run being started claims this
					// node as it's parent.
					if (!clusterNode.getServerID().equals(run.getClusterNodeID())) {
						log.fatal(strings[123] + clusterNode.getFullName() + strings[126] + run.getTaskRunID() + strings[130]);
					}
				} catch (OMException e) {
					log.fatal(strings[121] + clusterNode.getFullName() + strings[126] + run.getTaskRunID() + strings[27], e);
				} catch (OMNotFoundException e) {
					log.fatal(strings[121] + clusterNode.getFullName() + strings[126] + run.getTaskRunID() + strings[27], e);
				}

				return run.getTaskRunID();

			} catch (ServerException e) {

				int failedState = -1;
				String msg = strings[125] + task.getTaskName() + strings[83] + host.getHostName() + strings[129] + clusterNode.getFullName() + strings[122] + ExceptionFormatter.format(e);
				// Kill the task run
				failTaskRunWithCause(run, task, true, failedState, Level.ERROR, msg, e);
				return -1;
			}

		} else {
			String msg = strings[112] + task.getTaskName();
			// Kill the task run
			failTaskRun(run, task, true, -1, Level.ERROR, msg);
			return -1;
		}
	}

	/**
	 * Any failure in createTaskRun, including a rejected host, is logged and returns -1 before
	 * dispatch. Otherwise it routes exactly as runTask does, but with the caller's lockOnHost.
	 * Callers in this class pass false, so the duplicate-schedule check runs for their scheduled
	 * runs.
	 */
	public long submitScheduled(Host host, Task task, ScheduledTask st, boolean lockOnHost, String runOpt) {
		TaskRun run = null;

		try {
			// Create a new run
			run = createTaskRun(host, task, st, runOpt);
			task.setTaskRun(run);

		} catch (Exception e) {

			log.error(strings[48] + task.getName() + strings[27], e);
			return -1;

		}

		if (requiresWorker(task, host)) {
			return runOnWorker(run, host, task, st, lockOnHost);
		} else {
			return runLocally(run, host, task, st, lockOnHost);
		}
	}

	/**
	 * An ad hoc run with no host, no schedule and no duplicate check.
	 */
	public long submitTaskBy(Task task, String runOpt) {
		return submitScheduled(null, task, null, false, runOpt);
	}

	/**
	 * A host-bound ad hoc run. On a control server it goes to the host's worker unless the task
	 * type is excluded.
	 */
	public long submitHostTask(Host host, Task task, String runOpt) {
		return submitScheduled(host, task, null, false, runOpt);
	}

	/**
	 * Submits the schedule's host and cloned task, with the schedule's last editor recorded as
	 * runBy. An OMException raised while reading the schedule becomes a CronException.
	 */
	public long runScheduled(ScheduledTask st) throws CronException {
		try {
			return submitScheduled(st.getHost(), st.getClonedTask(), st, false, st.getLastEditedBy());
		} catch (OMException e) {
			throw new CronException(strings[80], e);
		}
	}

	public long runScheduledBy(ScheduledTask st, String runOpt) throws CronException {
		try {
			return submitScheduled(st.getHost(), st.getClonedTask(), st, false, st.getLastEditedBy());
		} catch (OMException e) {
			throw new CronException(strings[80], e);
		}
	}

	/**
	 * Removing the map entry first means a second call for the same ID finds nothing and returns
	 * false, so a lock or slot is never released twice. Lock removal errors are logged and do not
	 * affect the result, which comes from releaseSlot. Secondary tasks release nothing.
	 */
	public boolean removeTask(long taskRunID) {
		boolean success = true;
		Task task = null;
		Host host = null;


		task = (Task) runningTasks.remove(new Long(taskRunID));

		if (task != null) {
			if (!task.isSeconaryTask()) {
				if (task.needsTaskLock()) {
					try {
						// The host is read including deleted ones, so a lock taken before the host
						// was deleted can still be removed.
						host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPKIncludeDeleted(task.getTaskRun().getHost().getHostID());

						HostLockManagerClientFactory.getHostLockManagerClient().removeLock(host.getHostID(), taskRunID);
					} catch (Exception e) {
						String msg = strings[138] + (host != null ? "" + host.getHostName() + "" : "") + strings[103] + task.getTaskRun().getHostID().toString() + strings[27] + strings[14] + taskRunID + "";

						log.error(msg, e);
					}
				}
			}
			if (!task.isSeconaryTask()) {
				success = releaseSlot(task);
			}
		} else {
			success = false;
		}// Task Exists
		return success;
	}

	/**
	 * Gives back one slot on the counter for the task's type, using the same type ints as
	 * getQueue. An unknown type is fatal-logged and returns false, and no counter changes.
	 */
	private boolean releaseSlot(Task task) {
		int type = task.getTaskType();
		if (type == 0) {
			backupQueue.release();
			return true;
		}
		if (type == 1) {
			restoreQueue.release();
			return true;
		}
		if (type == 2) {
			emailQueue.release();
			return true;
		}
		if (type == 5) {
			logQueue.release();
			return true;
		}
		if (type == 3) {
			systemQueue.release();
			return true;
		}
		if (type == 4) {
			cleanupQueue.release();
			return true;
		}

		log.fatal(strings[72] + type + strings[39] + task.getName() + strings[27]);
		return false;

	}

	/**
	 * The counter-side counterpart of getQueue. tryRunTask and getLoadRatio use it, and it throws
	 * CronException for unknown types instead of returning null.
	 */
	private TaskQueue getQueueByType(int taskType) throws CronException {

		if (taskType == 0) {
			return backupQueue;
		}
		if (taskType == 1) {
			return restoreQueue;
		}
		if (taskType == 2) {
			return emailQueue;
		}
		if (taskType == 5) {
			return logQueue;
		}
		if (taskType == 3) {
			return systemQueue;
		}
		if (taskType == 4) {
			return cleanupQueue;
		}

		throw new CronException(strings[134] + taskType + "");
	}

	/**
	 * Returns a copied array, so callers such as shutdownTasks and killLiveTasks can iterate it
	 * while tasks are added to or removed from runningTasks.
	 */
	public Task[] getRunningTasks() {
		LinkedList taskList = new LinkedList();

		Iterator iter = runningTasks.values().iterator();
		while (iter.hasNext()) {
			taskList.add(iter.next());
		}

		Task[] tasks = new Task[taskList.size()];
		iter = taskList.iterator();
		for (int i = 0; iter.hasNext(); i++) {
			tasks[i] = (Task) iter.next();
		}

		return tasks;
	}

	public Task cancelTaskRun(TaskRun run, String reason, boolean recoverWorker) throws CronException, OMException {
		return cancelTaskById(run.getTaskRunID(), run.getTask().getTaskType(), run.getTaskName(), reason, recoverWorker);
	}

	public Task cancelTaskObject(Task task, String reason, boolean recoverWorker) throws CronException, OMException {
		return cancelTaskById(task.getTaskRunID(), task.getTaskType(), task.getTaskName(), reason, recoverWorker);
	}

	/**
	 * On a control server, a run assigned to a node that is up is cancelled there first. A
	 * ServerException from that node becomes a CronException, and a run missing from the database
	 * is ignored. Without a remote result, the local holder is searched, and then the running-task
	 * map, all under the holder's monitor. It returns null when nothing matched.
	 */
	public Task cancelTaskById(long taskRunID, int taskType, String taskName, String reason, boolean recoverWorker) throws CronException, OMException {
		Task task = null;
		Rx queue = null;

		if (BUServer.isControlServer()) {
			try {
				// See if this task is running on a node
				TaskRun run = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetByPK(taskRunID);
				if (run.getClusterNodeID() != null) {
					ClusterNode node = run.getClusterNode();
					if (node.getClusterNodeStatus().isUp()) {
						try {
							task = node.getWorkerServerClient().cancelTask(taskRunID, taskType, taskName, reason, recoverWorker);
						} catch (ServerException e) {
							throw new CronException(strings[41] + ((e.getMessage() != null) ? e.getMessage() : "") + strings[14] + taskRunID + "", e);
						}
					}
				}
			} catch (OMNotFoundException e) {

			}
		}

		if (task != null) {
			return task;
		} else {
			// getQueue throws CronException for an unknown type before any local search takes
			// place.
			queue = getQueue(taskType, taskName);
			// Lock the queue in case someone tries to schedule a job of
			// the same type, name and host.
			synchronized (queue) {
				task = cancelLocalTask(taskRunID, taskType, taskName, reason);
				if (task == null) {
					task = cancelRemoteTask(taskRunID, taskType, taskName, reason, recoverWorker);
				}
			}

		}
		return task;
	}

	/**
	 * A task found in the holder is taken out of it, and its run is failed with state 4 at ERROR
	 * with critical cleanup. It returns null when the run was not waiting in that holder.
	 */
	protected Task cancelLocalTask(long taskRunID, int type, String taskName, String reason) throws OMException, CronException {
		Task task = findLocalTask(taskRunID, type, taskName);
		if (log.isDebugEnabled()) {
			if (task == null) {
				log.debug(strings[16] + taskRunID + "");
			} else {
				log.debug(strings[17] + taskRunID + "");
			}
		}
		if (task != null) {
			if (log.isDebugEnabled())
				log.debug(strings[15] + task + strings[13] + strings[14] + taskRunID + "");
			failTaskRun(task.getTaskRun(), task, true, 4, Level.ERROR, reason);

		}
		return task;
	}

	/**
	 * Delegates to killLocalTask, where restartWorker selects a kill signal when true and a stop
	 * signal when false.
	 */
	protected Task cancelRemoteTask(long taskRunID, int type, String taskName, String reason, boolean restartWorker) throws OMException {
		return killLocalTask(taskRunID, reason, restartWorker);
	}

	/**
	 * Tries every worker node in turn until one returns a task. A ServerException only moves the
	 * search on to the next node, and having no worker nodes yields null.
	 */
	private Task cancelOnAnyNode(long taskRunID, int type, String taskName, String reason, boolean restartServer) throws OMException {
		ClusterNode node = null;
		Task task = null;

		try {
			// See if this task is running on a node
			Iterator i = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetAllByServerType(ServerType.WORKER_SERVER, 0, Integer.MAX_VALUE).iterator();

			while (i.hasNext() && task == null) {
				node = (ClusterNode) i.next();
				try {
					task = node.getWorkerServerClient().cancelTask(taskRunID, type, taskName, reason, restartServer);
				} catch (ServerException e) {
					// This node is assumed to be down
				}
			}
		} catch (OMNotFoundException e) {

		}

		return task;
	}

	/**
	 * Marks the run state 4 with a status message and saves it before signalling. The task stays
	 * in runningTasks, so its own removal happens elsewhere. A save failure throws OMException
	 * before any signal is sent.
	 */
	private Task killLocalTask(long taskRunID, String message, boolean deleteChildJobs) throws OMException {

		Task task = getLocalTask(taskRunID);
		if (task != null) {
			if (log.isDebugEnabled())
				log.debug(strings[15] + task + strings[13] + strings[14] + taskRunID + "");

			task.getTaskRun().setRunState(4);
			task.getTaskRun().setStatusMessage(strings[70]);
			task.getTaskRun().save();
			if (deleteChildJobs) {
				task.getSignal().setSigKill(message);
			} else {
				task.getSignal().setSigStop(message);
			}

		}
		if (log.isDebugEnabled()) {
			if (task == null) {
				log.debug(strings[71] + runningTasks + strings[14] + taskRunID + "");
			} else {
				log.debug(strings[69] + taskRunID + "");
			}
		}
		return task;

	}

	protected Task getLocalTask(long taskRunID) {
		Task task = null;
		task = (Task) runningTasks.get(new Long(taskRunID));
		return task;
	}

	/**
	 * Collects queue.Ra(0L) results while queue.Rb() returns non-null, then walks the list from
	 * the head. The matching run is kept aside and every other entry is passed back through
	 * queue.Ra(tmpTask), in the same order. If that call is interrupted, the entry stays at the
	 * head and is retried. It does not lock; the caller in cancelTaskById holds the holder's
	 * monitor.
	 */
	protected Task findLocalTask(long taskRunID, int taskType, String taskName) throws CronException {
		Task task = null;
		Task tmpTask = null;
		Rx queue = getQueue(taskType, taskName);
		ArrayList tasks = new ArrayList();

		while (queue.Rb() != null) {
			try {
				tasks.add(queue.Ra(0L));
			} catch (InterruptedException e) {
			}
		}

		int i = 0;

		while (tasks.size() > 0) {

			tmpTask = (Task) tasks.get(i);
			try {
				if (log.isDebugEnabled()) {
					log.debug(strings[131] + taskRunID + strings[133] + tmpTask.getTaskRunID() + strings[132]);
				}
				if (taskRunID == tmpTask.getTaskRunID()) {
					task = tmpTask;
				} else {
					queue.Ra(tmpTask);
				}
				tasks.remove(i);

			} catch (InterruptedException e) {
				// This should not happen because we just removed all jobs so we
				// should have capacity to put them all back in.

			}

		}

		return task;

	}

	/**
	 * Refused on worker servers. It cancels every unfinished run except taskRunID, passing type as
	 * the cancel reason and recoverWorker false. It returns how many cancelled runs were still
	 * running right after the cancel. The first failure aborts the remaining runs with a
	 * CronException.
	 */
	public long cancelAllUnfinished(long taskRunID, String type, boolean waitForTermination) throws CronException {

		if (BUServer.isWorkerServer()) {
			throw new CronException(strings[62] + ServerType.WORKER_SERVER);
		}

		ArrayList taskList = new ArrayList();
		TaskRun taskRun = null;
		long taskCount = 0;

		Collection taskRuns;
		try {
			taskRuns = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllUnfinished(0, Integer.MAX_VALUE);

		} catch (OMNotFoundException e) {
			taskRuns = new Records();
		} catch (OMException e) {
			throw new CronException(strings[64], e);
		}

		log.info(strings[68] + taskRuns.size() + strings[65]);
		// Build the list of tasks to stop.
		Iterator iter = taskRuns.iterator();
		while (iter.hasNext()) {
			taskRun = (TaskRun) iter.next();
			// Attempt to cancel all tasks that are not finished and not this
			// one.
			if (taskRunID != taskRun.getTaskRunID()) {

				try {
					if (!taskRun.hasEnded()) {
						if (cancelTaskById(taskRun.getTaskRunID(), taskRun.getTask().getTaskType(), taskRun.getTaskName(), type, false) != null) {
							if (isTaskRunning(taskRun.getTaskRunID())) {
								taskList.add(taskRun);
							}
						}

					}
				} catch (CronException e) {
					String errMsg = e.getMessage();
					if (errMsg == null) {
						errMsg = "";
					}
					throw new CronException(strings[63] + taskRun.getTaskName() + strings[67] + taskRun.getTaskRunID() + strings[59] + errMsg, e);
				} catch (OMException e) {
					String errMsg = e.getMessage();
					if (errMsg == null) {
						errMsg = "";
					}
					throw new CronException(strings[63] + taskRun.getTaskName() + strings[67] + taskRun.getTaskRunID() + strings[59] + errMsg, e);
				}

			}
		}
		taskCount = taskList.size();
		// The wait polls isTaskRunning without sleeping and without a timeout. The returned count
		// is taken before this wait starts.
		if (waitForTermination) {
			Collection removeList = new ArrayList();
			log.info(strings[61] + taskList.size() + strings[60]);
			while (taskList.size() > 0) {
				iter = taskList.iterator();
				while (iter.hasNext()) {
					taskRun = (TaskRun) iter.next();
					if (!isTaskRunning(taskRun.getTaskRunID())) {
						removeList.add(taskRun);
					}
				}
				taskList.removeAll(removeList);

			} // while removlist size ends
			log.info(strings[66]);
		}

		return taskCount;

	}

	/**
	 * The same flow as cancelAllUnfinished, limited to this host's runs and excluding
	 * currentRunId. It passes recoverWorker true, so tasks killed locally receive a kill signal
	 * rather than a stop signal.
	 */
	public long cancelHostTasks(Host host, long currentRunId, String reason, boolean waitForTermination) throws CronException {

		if (BUServer.isWorkerServer()) {
			throw new CronException(strings[84] + ServerType.WORKER_SERVER);
		}

		ArrayList taskList = new ArrayList();
		TaskRun taskRun = null;
		long taskCount = 0;
		Collection taskRuns = null;

		try {
			taskRuns = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);

		} catch (OMNotFoundException e) {
			taskRuns = new Records();
		} catch (OMException e) {
			throw new CronException(strings[64], e);
		}
		log.info(strings[68] + taskRuns.size() + strings[82] + host.getHostName() + strings[27]);
		// Build the list of tasks to stop.
		Iterator iter = taskRuns.iterator();
		while (iter.hasNext()) {
			taskRun = (TaskRun) iter.next();
			// Attempt to cancel all tasks that are not finished and not this
			// one.
			if (currentRunId != taskRun.getTaskRunID()) {
				try {
					if (!taskRun.hasEnded()) {
						if (cancelTaskById(taskRun.getTaskRunID(), taskRun.getTask().getTaskType(), taskRun.getTaskName(), reason, true) != null) {
							if (isTaskRunning(taskRun.getTaskRunID())) {
								taskList.add(taskRun);
							}
						}

					}
				} catch (CronException e) {
					String errMsg = e.getMessage();
					if (errMsg == null) {
						errMsg = "";
					}
					throw new CronException(strings[63] + taskRun.getTaskName() + strings[67] + taskRun.getTaskRunID() + strings[83] + host.getHostName() + strings[59] + errMsg, e);
				} catch (OMException e) {
					String errMsg = e.getMessage();
					if (errMsg == null) {
						errMsg = "";
					}
					throw new CronException(strings[63] + taskRun.getTaskName() + strings[67] + taskRun.getTaskRunID() + strings[83] + host.getHostName() + strings[59] + errMsg, e);
				}

			}
		}
		taskCount = taskList.size();
		if (waitForTermination) {
			Collection removeList = new ArrayList();

			log.info(strings[61] + taskList.size() + strings[86] + host.getHostName() + "");
			while (taskList.size() > 0) {
				iter = taskList.iterator();
				while (iter.hasNext()) {
					taskRun = (TaskRun) iter.next();
					if (!isTaskRunning(taskRun.getTaskRunID())) {
						removeList.add(taskRun);
					}
				}
				taskList.removeAll(removeList);

			} // while removlist size ends
			log.info(strings[85] + host.getHostName() + "");
		}

		return taskCount;

	}

	/**
	 * On a control server, a run assigned to a node is checked on that node, and a ServerException
	 * reports false. Without a node, or on other server roles, only this server's runningTasks map
	 * decides.
	 */
	public boolean isTaskRunning(long taskRunID) {

		if (BUServer.isControlServer()) {
			try {
				TaskRun run = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetByPK(taskRunID);
				ClusterNode node = run.getClusterNode();
				if (node != null) {
					return node.getWorkerServerClient().isInRunningTasks(taskRunID);
				}
			} catch (ServerException e) {

				return false;
			}
		}

		return runningTasks.containsKey(new Long(taskRunID));
	}
	

	/**
	 * Restore and cleanup check capacity shared with each other's counter, and the other types
	 * check their own. It returns -1 when there is no capacity, when maxSize is 0 (which avoids
	 * dividing by zero), when submissions are closed or when the license is invalid. Otherwise it
	 * returns size/maxSize; for example, 5 of 20 gives 0.25.
	 */
	public double getLoadRatio(int taskType) throws CronException {

		TaskQueue queue = getQueueByType(taskType);

		double ratio = 0.0d;
		double size = queue.getSize();
		double maxSize = queue.getMaxSize();
		boolean hasCapacity = false;

		switch (taskType) {
		case 1:
			hasCapacity = queue.hasSharedCapacity(getQueueByType(4), strings[12], 4);
			break;
		case 4:
			hasCapacity = queue.hasSharedCapacity(getQueueByType(1), strings[12], 4);
			break;
		default:
			hasCapacity = queue.hasCapacity();
			break;
		}

		if (!hasCapacity || maxSize == 0d || !canSubmit() || !LicenseChecker.getInstance().isValid()) {
			ratio = -1d;
		} else {
			ratio = (size / maxSize);
		}

		return ratio;
	}

	/**
	 * Returns -1 when the node has no unfinished runs, which is distinct from 0 recoveries. A run
	 * is dead if the node does not list it, or if the node is unreachable and deadIfUnreachable is
	 * true. Dead runs that are not queued lose their host lock and are flagged for cleanup. Queued
	 * ones are resubmitted unchanged.
	 */
	public int recoverNodeTasks(ClusterNode node, boolean deadIfUnreachable) throws OMException {
		int successfulRecoveries = 0;
		Collection taskRuns;
		try {
			// Get all tasks that are unfinished and belong to the node
			taskRuns = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetAllUnfinishedByClusterNode(node.getServerID(), 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e1) {
			// The node has no unfinished tasks
			return -1;
		}

		Iterator iter = taskRuns.iterator();
		while (iter.hasNext()) {
			TaskRun run = (TaskRun) iter.next();
			boolean isDead;
			try {
				// This task id is unknown dead the task
				isDead = !node.getWorkerServerClient().isInRunningTasks(run.getTaskRunID());
			} catch (ServerException e) {
				// Unable to reach this node, the task is dead only if requested
				isDead = deadIfUnreachable;
			}
			if (isDead) {
				// Get the old task from before the crash
				Task task = run.getTask();
				if(!run.isQueued()){
					if (run.getHost() != null) {
												
						try {
							HostLockManagerClientFactory.getHostLockManagerClient().removeLock(run.getHost().getHostID(), run.getTaskRunID());

						} catch (CronException e) {
							String msg = strings[105] + run.getHost().getHostName() + "" + strings[103] + run.getHostID().toString() + strings[27] + strings[14] + run.getTaskRunID() + "";
							log.error(msg, e);
						}
						log.warn(strings[32] + run.getHost().getHostName() + strings[22] + run.getHost().getHostID() + strings[56] + run.getTask().getTaskType() + strings[52] + strings[102] + node.getFullName() + strings[104] + strings[14] + run.getTaskRunID() + "");
					} else {
						log.warn(strings[51] + run.getTask().getTaskType() + strings[52] + strings[102] + node.getFullName() + strings[104] + strings[14] + run.getTaskRunID() + "");
					}
					PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), strings[101] + node.getFullName() + "");

					PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(run.getTaskRunID(), 30000, System.currentTimeMillis(), strings[53]);
					task.setRunCleanup(true);
				}

				// runTask reports refused dispatches as -1 internally rather than throwing, so the
				// counter also includes resubmissions that were refused. Only thrown exceptions
				// mark the run state -1 here.
				try {
					runTask(task, run);

					successfulRecoveries++;

				} catch (Exception e) {
					if (run.getHost() != null)
						log.error(strings[58] + run.getHost().getHostName() + strings[22] + run.getHost().getHostID() + strings[26] + run.getTask().getTaskType() + strings[27] + strings[14] + run.getTaskRunID() + "");
					else
						log.error(strings[55] + run.getTask().getTaskType() + strings[27]);
					failTaskRun(run, task, true, -1, Level.WARN, strings[50]);

				}

			}
		}
		return successfulRecoveries;

	}

	/**
	 * Submissions need both a manager that is not stopped and the accepting switch turned on.
	 */
	private boolean canSubmit() {
		return !stopped && isAccepting();
	}

	public void  setAccepting(boolean accepting){
		this.accepting.set(accepting);
	}
	public boolean isAccepting(){
		return this.accepting.get();
	}
}
