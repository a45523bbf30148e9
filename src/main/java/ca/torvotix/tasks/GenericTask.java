/*
 * Bare generic AsyncTask base with no added behaviour.
 */
package ca.torvotix.tasks;

import android.os.AsyncTask;

public abstract class GenericTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {}
