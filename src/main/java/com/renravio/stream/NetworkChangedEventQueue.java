package com.renravio.stream;

import android.os.Looper;
import android.util.Log;

import com.renravio.stream.callback.NetworkChangedEventReadyCallback;
import com.renravio.stream.model.NetworkChangedEvent;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is a queue to hold network changed events and ensure that the network events are processed one at a time.
 */
public class NetworkChangedEventQueue {

    private static final String TAG = "NetworkChangedEventQ";
    /**
     * The head event stays in the queue while it is processed; it is removed only after handled()
     * marks it, so peek always returns the current event.
     */
    private Queue<NetworkChangedEvent> networkChangedEventQueue = new ConcurrentLinkedQueue<>();
    private ReentrantLock processingLock = new ReentrantLock();
    /**
     * Guarded by processingLock; true from handing off an event until
     * handled() is called.
     */
    private boolean processing;

    NetworkChangedEventReadyCallback callback;

    public NetworkChangedEventQueue(NetworkChangedEventReadyCallback callback) {
        this.callback = callback;
    }

    /**
     * Add a network changed event to this queue and immediately call process.
     *
     * @param networkChangedEvent the event to be processed
     */
    public void add(NetworkChangedEvent networkChangedEvent) {

        networkChangedEventQueue.add(networkChangedEvent);
        process();
    }

    /**
     * Starts the head event only when nothing is in flight; calls made while an event is running
     * just log and return.
     */
    private void process() {

        processingLock.lock();
        try {
            if (!processing) {
                processing = true;

                if (!networkChangedEventQueue.isEmpty()) {
                    NetworkChangedEvent networkChangedEvent = networkChangedEventQueue.peek();
                    processEvent(networkChangedEvent);
                } else {
                    Log.d(TAG, "NetworkChangedEventQueue is empty. Nothing more to process");
                    processing = false;
                }
            } else {
                Log.d(TAG, "NetworkChangedEventQueueEvent is already processing.");
            }
        } finally {
            processingLock.unlock();
        }
    }

    private void processEvent(NetworkChangedEvent event) {

        //Must ensure that there is a looper on this thread otherwise local handlers won't be able to handle messages
        if (Looper.myLooper() == null) {
            // Prepares a looper for the calling thread, once per thread, without running it.
            Looper.prepare();
        }

        //Just return if it is already processing but not yet handled
        if (event.isProcessing() && !event.isHandled()) {
            return;
        }

        //Already processed and handled, so remove it and move on to the next event.
        if (event.isProcessing() && event.isHandled()) {
            //Set processing to false so that the call to process will actually process the next event
            processingLock.lock();
            try {
                processing = false;
                //CRITICAL - must ensure that the remove is placed here if the event is processed and handled so that
                //if there are no more events following and the process is called, it won't process the event that is handled
                networkChangedEventQueue.remove();
                // The lock is reentrant, so this nested process call, made while the lock is
                // already held, does not deadlock.
                process();
            } finally {
                processingLock.unlock();
            }
        }

        //Event not started yet: mark it as processing and hand it to the callback on a new thread.
        if (!event.isProcessing() && !event.isHandled()) {
            event.setIsProcessing(true);

            // The callback runs on its own thread and must end by calling handled(), or the queue
            // stays stuck on this event.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    callback.onNetworkChangedEventReady(event);
                }
            });
            thread.start();
        }
    }

    /**
     * Marks the head event as handled and lets process remove it and start the next one.
     */
    public void handled() {

        processingLock.lock();
        try {
            processing = false;

            if (!networkChangedEventQueue.isEmpty()) {
                NetworkChangedEvent networkChangedEvent = networkChangedEventQueue.peek();
                Log.d(TAG, String.format(Locale.ENGLISH, "Setting event to be handled. event=[%s]", networkChangedEvent.getNetworkState()));
                networkChangedEvent.setIsHandled(true);
            }

            process();
        } finally {
            processingLock.unlock();
        }
    }

    public void shutDown() {

        processingLock.lock();
        try {
            processing = false;
            networkChangedEventQueue.clear();
        } finally {
            processingLock.unlock();
        }
    }
}
