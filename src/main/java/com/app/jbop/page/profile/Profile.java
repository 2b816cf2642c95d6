package com.app.jbop.page.profile;

import com.app.jbop.Content;

/**
 * The profile tab's page. Only what the build needs: the profile issue completes it.
 */
public class Profile extends Content {
}
