/*
 * Wraps the owner's checkAndUpload as a Runnable so that it can be scheduled.
 */
package com.iflytek.crashcollect.crashupload;

/** The scheduled upload round of a CrashUploadImpl. */
class UploadRunnable implements Runnable {

    private final CrashUploadImpl owner;

    UploadRunnable(CrashUploadImpl owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.checkAndUpload();
    }
}
