/*
 * Runs a background thread with its own Looper. After start(), getWorkHandler returns a handler
 * that queues work onto that thread; it is null until run() has created it. An OPERATION_SIZE
 * message carrying a File has its size computed here, and a Long result is sent back to the UI
 * handler under the same what code. Other codes are accepted but ignored.
 */
package com.seldarex.winrar.rar.zip;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

public class WorkerThread extends Thread {

    public static final int OPERATION_COPY = 0;
    public static final int OPERATION_MOVE = 1;
    public static final int OPERATION_PASTE = 2;
    public static final int OPERATION_DELETE = 3;
    public static final int OPERATION_SIZE = 4;

    private Handler uiHandler = null;
    private Handler workHandler;

    public WorkerThread(Handler _uiHandler) {
        uiHandler = _uiHandler;
    }

    public Handler getWorkHandler() {
        return workHandler;
    }

    public void run() {
        // preparing a looper on current thread
        // the current thread is being detected implicitly
        Looper.prepare();

        // A Handler built without an explicit Looper binds to the one just prepared on this
        // thread, so its messages run here and not on the UI thread.
        workHandler = new Handler() {
            public void handleMessage(Message msg) {
                // processing incoming messages here
                switch (msg.what) {
                    case OPERATION_SIZE: {

                        File file = (File) msg.obj;
                        Long size = FileUtils.sizeOf(file);

                        // The reply is obtained from uiHandler, so handleMessage on the UI side
                        // receives the size.
                        Message completeMessage = uiHandler.obtainMessage();
                        completeMessage.what = OPERATION_SIZE;
                        completeMessage.obj = size;

                        uiHandler.sendMessage(completeMessage);
                    }
                    break;
                }
            }
        };

        // Blocks, dispatching queued messages, until the looper is quit.
        Looper.loop();
    }
}
