/*
 * Runnable for the first upload trigger, built for exactly one of two controllers; run calls
 * triggerUpload on whichever one was given.
 */
package com.iflytek.crashcollect.collectcontrol;

/** The delayed first upload trigger of a controller (CrashHandler or CrashController). */
class TriggerUploadTask implements Runnable {

    private final CrashHandler crashHandler;
    private final CrashController controller;

    TriggerUploadTask(CrashHandler crashHandler) {
        this.crashHandler = crashHandler;
        this.controller = null;
    }

    TriggerUploadTask(CrashController controller) {
        this.crashHandler = null;
        this.controller = controller;
    }

    @Override
    public void run() {
        // The constructor used leaves the other field null, so this test picks the target.
        if (crashHandler != null) {
            crashHandler.triggerUpload();
        } else {
            controller.triggerUpload();
        }
    }
}
