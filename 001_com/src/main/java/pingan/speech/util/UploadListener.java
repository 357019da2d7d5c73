/*
 * Single callback that reports the copied audio's location as JSON text.
 */
package pingan.speech.util;

/** Told where the session audio was copied (the output= path), as {"filepath":...}. */
public interface UploadListener {
	void onOutputFile(boolean success, String filepathJson);
}
