package com.app.jbop.page.profile;

import com.app.jbop.Content;

/**
 * Finds and pairs printers. Only what the build needs: the printer issue completes it.
 */
public class ProfileBluetoothScan extends Content {
}
