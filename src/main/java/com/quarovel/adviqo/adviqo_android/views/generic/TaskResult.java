package com.quarovel.adviqo.adviqo_android.views.generic;

/**
 * Container of data results used in the loaders.
 * It can have values indicting that an error occurred
 * When an error occurs, T is null
 */
public class TaskResult<T> {
    /**
     * Null when an error is set.
     */
    public final T result;
    public final Exception e;
    public final String errorMessage;

    /**
     * Exactly one of e and result is set by the public constructors.
     */
    private TaskResult(Exception e, String errorMessage, T result) {
        this.e = e;
        this.result = result;
        this.errorMessage = errorMessage;
    }

    public TaskResult(Exception e, String errorMessage) {
        this(e, errorMessage, null);
    }

    public TaskResult(T result) {
        this(null, null, result);
    }

    /**
     * Checks if the result has an error.
     *
     * @return True if the created result indicates an error
     */
    public boolean hasError() {
        return e != null;
    }
}
