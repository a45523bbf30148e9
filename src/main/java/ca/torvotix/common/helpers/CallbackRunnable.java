/*
 * Adapts a ValueCallback and a fixed value into a Runnable that hands that value to the callback
 * each time it runs.
 */
package ca.torvotix.common.helpers;

import ca.torvotix.common.interfaces.ValueCallback;

public class CallbackRunnable<T> implements Runnable {
    private ValueCallback<T> callback;
    private T value;

    public CallbackRunnable(ValueCallback<T> callback, T value) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public void run() {
        callback.deliver(value);
    }
}
