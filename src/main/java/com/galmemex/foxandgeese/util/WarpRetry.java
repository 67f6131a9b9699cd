/*
 * Repeats a subclass's run call with a delay between attempts, up to a limit. After resetRetry the
 * next retry runs at once; each later retry first sleeps initRetryTime milliseconds, blocking the
 * calling thread.
 */
package com.galmemex.foxandgeese.util;

public abstract class WarpRetry {

    private int num;
    private int time;
    private int initRetryTime;
    private String id;
    private int maxNum;

    public WarpRetry(int retryTime, int num, String id) {
        this.initRetryTime = retryTime;
        this.id = id;
        this.maxNum = num;
        resetRetry();
    }

    public void retry() {
        // The limit is checked before incrementing, so maxNum 2 allows three runs (num 0, 1 and 2)
        // before retry stops.
        if(num > maxNum){
            BBLogger.i("max num reached " + id);
            return;
        }
        try {
            BBLogger.i("retry " + id + ", sleep " + time + ", num " + num + " < " + maxNum);
            if (time != 0) {
                Thread.sleep(time); // don't call sleep on main thread!
            }
            time = initRetryTime;
            num++;
            // The attempt is counted even when disposal skips run.
            if(GameManager.getI().isDisposed()){
                return;
            } else {
                run();
            }
        } catch (Exception e) {
            BBLogger.e("thread id "+id, e);
        }
    }

    public void resetRetry() {
        time = 0;
        num = 0;
    }

    abstract void run();
}
