package ca.torvotix.tasks;

/**
 * GenericTask under the name TabletEnrollmentScreen reads THREAD_POOL_EXECUTOR from.
 */
public abstract class CompatAsyncTask<Params, Progress, Result> extends GenericTask<Params, Progress, Result> {}
