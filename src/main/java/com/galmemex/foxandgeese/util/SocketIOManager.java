/*
 * Empty class; it declares no members and so carries no behavior.
 */
package com.galmemex.foxandgeese.util;

public class SocketIOManager {
}
