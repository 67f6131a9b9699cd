/*
 * Callback with one method, onCount(), whose body implementers supply.
 */
package com.galmemex.foxandgeese.ui;

public interface CounterListener {

    public void onCount();
}
