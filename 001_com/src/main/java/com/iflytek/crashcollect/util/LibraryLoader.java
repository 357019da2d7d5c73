/*
 * Wraps System.loadLibrary so that a load failure becomes a false result plus an error log, not an
 * exception.
 */
package com.iflytek.crashcollect.util;

import android.content.Context;

import com.iflytek.crashcollect.i.Logger;

public class LibraryLoader {

    /** Loads lib&lt;name&gt;.so; false if it can't be loaded. */
    public static boolean load(Context context, String name) {
        // A missing or incompatible library raises UnsatisfiedLinkError, which is an Error, so
        // Throwable is caught.
        try {
            System.loadLibrary(name);
            return true;
        } catch (Throwable e) {
            Logger.error("LibraryLoader", "load " + name + " error", e);
            return false;
        }
    }
}
