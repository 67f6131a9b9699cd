/*
 * Empty class with no fields or methods.
 */
package com.galmemex.foxandgeese.ui;

public class SettingsOption {
}
