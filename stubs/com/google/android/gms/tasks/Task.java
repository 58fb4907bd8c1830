// Stand-in for Google Play services' com.google.android.gms.tasks.Task: a task that has already
// completed successfully; listeners get it on the main thread, as the real tasks deliver.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    public boolean isSuccessful() {
        return true;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
