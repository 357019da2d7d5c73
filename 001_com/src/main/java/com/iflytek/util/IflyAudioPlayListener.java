/*
 * Callback that receives a player's current playback position.
 */
package com.iflytek.util;

public interface IflyAudioPlayListener {
	void onCurPlayPos(int pos);
}
