/*
 * Keeps a task's listeners and passes each progress, success or failure report to every listener
 * registered at that moment, in the order they were added.
 */
package de.valvaza.cs.agak.jaguc.backend;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of a task and forwards reports to all of them.
 */
public abstract class AbstractTask implements Task {
	/**
	 * A copy-on-write list lets listeners be added or removed during a report, even from a
	 * callback or another thread; each loop walks a snapshot.
	 */
	protected final List<TaskListener> taskListeners = new CopyOnWriteArrayList<TaskListener>();

	@Override
	public void addTaskListener(TaskListener listener) {
		taskListeners.add(listener);
	}

	@Override
	public void removeTaskListener(TaskListener listener) {
		taskListeners.remove(listener);
	}

	/**
	 * A total of 0 or less means the amount of work is unknown.
	 */
	public void reportProgress(String message, long done, long total) {
		for (TaskListener listener : taskListeners) {
			listener.reportProgress(message, done, total);
		}
	}

	public void reportSuccess(Hashtable<String, Object> results) {
		for (TaskListener listener : taskListeners) {
			listener.reportSuccess(results);
		}
	}

	public void reportFail(Hashtable<String, Object> results) {
		for (TaskListener listener : taskListeners) {
			listener.reportFail(results);
		}
	}
}
