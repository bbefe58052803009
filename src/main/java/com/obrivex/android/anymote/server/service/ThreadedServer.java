/*
 * Base for blocking servers: startService calls setup on the caller's thread, then a worker thread
 * repeats loopOnce until it returns false or stopService raises the volatile flag, and finally
 * calls end on that worker. loopOnce should return within a short timeout, so that a stop request
 * is noticed.
 */
package com.obrivex.android.anymote.server.service;

public abstract class ThreadedServer {

    private volatile boolean mStopFlag = false;
    
    private Runnable mServerLoop;

    private Thread mServerThread;

    public ThreadedServer() {
        mServerLoop = new Runnable() {
            @Override
            public void run() {
                while (!mStopFlag && loopOnce()) {}
            
                mStopFlag = true;
                
                end(); 
            }
        };
        mServerThread = new Thread(mServerLoop);
    }

    public abstract void setup();
    
    public abstract boolean loopOnce();
    
    public abstract void end();
    
    public void startService() {
        mStopFlag = false;
        setup();
        // A finished thread cannot be started again
        if (mServerThread.getState() != Thread.State.NEW) {
            mServerThread = new Thread(mServerLoop);
        }
        mServerThread.start();
    }

    public void stopService() {
        // There is nothing to stop if the thread never started or has already finished, and in
        // that second case end has already run.
        if (mServerThread == null || !mServerThread.isAlive()) {
            return;
        }
        mStopFlag = true;
        mServerThread.interrupt();
        try {
            mServerThread.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public void reloadService() {
        stopService();
        startService();
    }
}
