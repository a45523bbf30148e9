package ca.torvotix.tasks;

/**
 * AccountTasks under the name BaseSideBarActivity uses; SessionTasks.Logout is
 * AccountTasks.Logout.
 */
public abstract class SessionTasks extends AccountTasks {

	private SessionTasks() {}
}
