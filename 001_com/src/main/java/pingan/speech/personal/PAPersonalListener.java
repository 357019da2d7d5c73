/*
 * Receives upload results as message and code, and download results as bytes and code.
 */
package pingan.speech.personal;

public interface PAPersonalListener {

    void onUploadResult(String message, int code);

    void onDownloadResult(byte[] data, int code);

}
