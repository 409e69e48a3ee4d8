/*
 * STAND-IN for the store's update check, which can't be reached here: it finds no newer version
 * and shows nothing.
 */
package com.rampo.updatechecker;

import android.app.Activity;

public class UpdateChecker {
    public UpdateChecker(Activity activity) {
    }

    public void start() {
    }
}
