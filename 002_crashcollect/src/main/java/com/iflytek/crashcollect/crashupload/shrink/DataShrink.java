/*
 * Converts a list of stored rows into the crash records to upload.
 */
package com.iflytek.crashcollect.crashupload.shrink;

import com.iflytek.crashcollect.collectcontrol.CrashInfo;
import com.iflytek.crashcollect.crashdata.CrashEntity;

import java.util.List;

/** Turns stored rows into the crash records to send, full or trimmed. */
public interface DataShrink {

    List<CrashInfo> shrink(List<CrashEntity> crashEntities);
}
