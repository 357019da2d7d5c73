package com.iflytek.crashcollect.crashupload.config;

/** The first part's name for UploadServerConfig. */
public class ServerUrlHolder extends UploadServerConfig {
}
