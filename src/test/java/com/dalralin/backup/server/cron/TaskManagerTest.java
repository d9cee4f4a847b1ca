package com.dalralin.backup.server.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Ra.Ra.Ra.Ra.Ra.Ra.Rx;

import com.dalralin.backup.server.cron.client.HostLockManagerClient;
import com.dalralin.backup.server.cron.client.HostLockManagerClientImpl;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.DeleteTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.uuid.UUID;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The task manager's queue workers: how many tasks of each type run at once, that a task on a locked host
 * waits, and that stop ends the workers. Putting a task on a queue (enqueueTask) first marks its run in the
 * database, which this build can't reach, so the tests put their tasks where enqueueTask would.
 */
public class TaskManagerTest {

	/** A task that runs until it is let go. The server runs unlicensed, so only delete tasks start. */
	static class Waiting extends DeleteTask {
		private static long nextRunID = 1000;
		final int type;
		final CountDownLatch end = new CountDownLatch(1);

		Waiting(int type) {
			this.type = type;
			setTaskRun(new TaskRun(nextRunID++));
		}

		protected TaskRun executeTask() throws InterruptedException {
			end.await();
			return run;
		}

		public String getTaskName() {
			return "";
		}

		public int getTaskType() {
			return type;
		}

		public boolean needsTaskLock() {
			return false;
		}

		boolean started() {
			return getState() != State.NEW;
		}
	}

	private final TaskManager manager = TaskManager.getInstance();
	private final List<Waiting> tasks = new ArrayList<Waiting>();

	@Before
	public void startManager() throws Exception {
		QueueWorker.idleMillis = 20L;
		try {
			manager.start();
		} catch (OMException e) {
			// the workers are up; the recovery of earlier task runs after them needs the database
		}
	}

	@After
	public void stopManager() throws InterruptedException {
		for (Waiting task : tasks) {
			task.end.countDown();
			task.join(5000L);
		}
		manager.stop(0);
		for (Thread thread : queueWorkers()) {
			thread.join(5000L);
		}
	}

	@Test
	public void aTypeRunsNoMoreTasksThanItsSlotsAndAnEndedTaskFreesOne() throws Exception {
		// restores (type 2) have two slots
		Waiting first = queue("emailTasks", 2), second = queue("emailTasks", 2), third = queue("emailTasks", 2);
		waitFor(() -> first.started() && second.started());
		Thread.sleep(200L);
		assertFalse(third.started());

		first.end.countDown();
		waitFor(third::started);
	}

	@Test
	public void backupsAndSeedBackupsShareFourSlots() throws Exception {
		// three backups (type 1) and two seed backups (type 4): each type has room, together they don't
		for (int i = 0; i < 3; i++) {
			queue("restoreTasks", 1);
		}
		for (int i = 0; i < 2; i++) {
			queue("cleanupTasks", 4);
		}
		waitFor(() -> countStarted() == 4);
		Thread.sleep(200L);
		assertEquals(4, countStarted());

		for (Waiting task : tasks) {
			if (task.started()) {
				task.end.countDown();
				break;
			}
		}
		waitFor(() -> countStarted() == 5);
	}

	@Test
	public void aTaskOnALockedHostWaitsWhileTheTasksBehindItStart() throws Exception {
		// as the task manager asks the host lock manager before it starts a task (its lookup of the host
		// needs the database)
		HostLockManagerClient locks = new HostLockManagerClientImpl();
		UUID host = new UUID(7L, 1L);
		assertTrue(locks.addLock(host, 1L));
		List<Task> started = new ArrayList<Task>();
		Rx channel = new Rx();
		Waiting onLockedHost = new Waiting(0), other = new Waiting(0);
		QueueWorker worker = new QueueWorker(task -> {
			if (task == onLockedHost && !locks.addLock(host, task.getTaskRunID())) {
				return false;
			}
			synchronized (started) {
				started.add(task);
			}
			return true;
		}, channel, new TaskQueueImpl(0, "", 20));
		channel.Ra(onLockedHost);
		channel.Ra(other);
		worker.start();
		try {
			waitFor(() -> contains(started, other));
			Thread.sleep(200L);
			assertFalse(contains(started, onLockedHost));

			locks.removeLock(host, 1L);
			waitFor(() -> contains(started, onLockedHost));
		} finally {
			worker.shutdown();
		}
	}

	@Test
	public void stopEndsTheQueueWorkersAndTheCron() throws Exception {
		Cron cron = new Cron(manager, 2);
		cron.start();
		List<Thread> workers = queueWorkers();
		assertEquals(6, workers.size());

		manager.stop(0);
		for (Thread thread : workers) {
			thread.join(5000L);
			assertFalse(thread.isAlive());
		}
		cron.join(5000L);
		assertFalse(cron.isAlive());
	}

	private Waiting queue(String channel, int type) throws Exception {
		Field field = TaskManager.class.getDeclaredField(channel);
		field.setAccessible(true);
		Waiting task = new Waiting(type);
		tasks.add(task);
		((Rx) field.get(manager)).Ra(task);
		return task;
	}

	private int countStarted() {
		int count = 0;
		for (Waiting task : tasks) {
			if (task.started()) {
				count++;
			}
		}
		return count;
	}

	private static boolean contains(List<Task> list, Task task) {
		synchronized (list) {
			return list.contains(task);
		}
	}

	private static List<Thread> queueWorkers() {
		List<Thread> workers = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof QueueWorker && thread.isAlive()) {
				workers.add(thread);
			}
		}
		return workers;
	}

	/** Waits up to five seconds for the condition to hold, then asserts it. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20L);
		}
		assertTrue(condition.getAsBoolean());
	}
}
