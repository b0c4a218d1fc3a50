package com.belrodor.android.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs a task's work on a background thread and hands its result back on the main thread.
 */
public class AsyncTaskRunner {

    private static final Executor executor = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A task: call() runs off the main thread, the other two on it.
     */
    public interface CustomCallable<R> extends Callable<R> {
        void setUiForLoading();
        void setDataAfterLoading(R result);
    }

    public <R> void executeAsync(final CustomCallable<R> callable) {
        callable.setUiForLoading();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                R result = null;
                try {
                    result = callable.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final R finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callable.setDataAfterLoading(finalResult);
                    }
                });
            }
        });
    }
}
