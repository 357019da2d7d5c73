/*
 * Contract for uploading, deleting and downloading per-user resources, each keyed by a uuid and
 * answered through a PAPersonalListener.
 */
package pingan.speech.personal;

public interface PAPersonalManagerInterface {
    void uploadData(String uuid, byte[] data, PAPersonalListener listener);

    void deleteData(String uuid, byte[] data, PAPersonalListener listener);

    void downloadData(String uuid, PAPersonalListener listener);
}
