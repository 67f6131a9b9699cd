// Stand-in for the Helpshift SDK 7.x (not served here): com.helpshift.delegate.AuthenticationFailureReason.
package com.helpshift.delegate;

/**
 * Why Helpshift rejected a user's authentication. The stand-in authenticates every user, so it
 * names no reason; the type exists for Support.Delegate.authenticationFailed.
 */
public enum AuthenticationFailureReason {
}
