package com.iflytek.crashcollect.util.io;

/** The name several crash classes use for IoUtils. */
public class FileIoUtils extends IoUtils {
}
