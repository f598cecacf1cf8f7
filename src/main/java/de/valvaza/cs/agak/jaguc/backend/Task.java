package de.valvaza.cs.agak.jaguc.backend;

/**
 * A piece of backend work whose progress, success and failure are reported to listeners.
 */
public interface Task {
	void addTaskListener(TaskListener listener);

	void removeTaskListener(TaskListener listener);
}
