// Stand-in for the Helpshift SDK 7.x (not served here): com.helpshift.exceptions.InstallException.
package com.helpshift.exceptions;

/**
 * Thrown by Core.install when the SDK cannot be installed.
 */
public class InstallException extends Exception {

    public InstallException(String message) {
        super(message);
    }
}
