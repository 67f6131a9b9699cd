/*
 * Callback base: done(boolean) does nothing, and subclasses override it to react.
 */
package com.galmemex.foxandgeese.ui;

public class CoreListener {
    public void done(boolean createUserSuccess) {
    }
}
