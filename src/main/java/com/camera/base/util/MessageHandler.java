/*
 * Handler subclass that passes each delivered Message to a callback held through a WeakReference,
 * so a queued message does not keep that callback object reachable.
 */
package com.camera.base.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * <p/>
 * Handler that forwards received messages to a weakly referenced callback
 */
public class MessageHandler extends Handler {

    public interface HandlerCallback {
        void onMessage(Message msg);
    }

    private final WeakReference<HandlerCallback> mHandlerActivity;

    public MessageHandler() {
        mHandlerActivity = new WeakReference<>(null);
    }

    public MessageHandler(final HandlerCallback handlerCallback) {
        mHandlerActivity = new WeakReference<>(handlerCallback);
    }

    public MessageHandler(final Looper looper) {
        super(looper, null);
        mHandlerActivity = new WeakReference<>(null);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Once the callback has been collected, or was never supplied (the no-argument and Looper
        // constructors), get returns null and the message is dropped without notice.
        HandlerCallback mHandler = mHandlerActivity.get();
        if (mHandler != null) {
            mHandler.onMessage(msg);
        }
    }

}
