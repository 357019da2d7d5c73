package com.iflytek.crashcollect.stats;

/** The first part's name for EventTracker. */
public class ChannelIdHolder extends EventTracker {
}
