/*
 * Lets a test decide which processes look failed: the test sets the static list, and the shadowed
 * getProcessesInErrorState returns exactly that list, null until set.
 */
package com.iflytek.crashcollect;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.List;

/** Lets a test report processes in an error state, as the system does for an ANR. */
@Implements(ActivityManager.class)
public class ShadowErrorStateActivityManager extends ShadowActivityManager {

    /**
     * Static, so one value serves every shadowed ActivityManager and outlives a test unless reset.
     */
    static volatile List<ActivityManager.ProcessErrorStateInfo> errorStates;

    @Implementation
    protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
        return errorStates;
    }
}
