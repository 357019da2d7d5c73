/*
 * Manages per-user resources on a remote engine through a PersRes client, with each operation
 * running on a new thread of its own. Every operation first logs in with the decrypted appId and
 * engine URL plus the caller's uuid. The real request is sent from inside onLoginResult only when
 * the login code is 0; otherwise the login message and code go straight to the caller. Upload and
 * delete both use PersRes.upload and differ only in their subcmd, while download uses
 * PersRes.download. All three share one persRes instance, and the settings are decrypted once,
 * when the manager is constructed.
 */
package pingan.speech.personal;

import com.iflytek.aipsdk.personal.IPersResListener;
import com.iflytek.aipsdk.personal.PersRes;

import pingan.speech.login.LoginSDK;
import pingan.speech.util.AesCrypto;
import pingan.speech.util.PALogUtil;

public class PAPersonalManager implements PAPersonalManagerInterface {
    static final String logTag = "PAPersonalManager";
    /**
     * A single client per manager, shared by the threads of every operation started from it, with
     * no locking in this class.
     */
    final PersRes persRes = new PersRes();
    // Login settings come encrypted from LoginSDK's getters and are decrypted with the key they use
    private final String appId = AesCrypto.decrypt(LoginSDK.getAPPID(), "EXPORT_KEY_00000");
    private final String engineUrl = AesCrypto.decrypt(LoginSDK.getEngineUrl(), "EXPORT_KEY_00000");
    private final String env = AesCrypto.decrypt(LoginSDK.getENV(), "EXPORT_KEY_00000");

    /**
     * The field initializers have already decrypted the values by the time this logs them.
     */
    public PAPersonalManager() {
        PALogUtil.w(logTag, "---PAPersonalManager---appid:" + appId + ",url:" + engineUrl + ",env:" + env);
    }

    /**
     * Returns as soon as the thread starts; the outcome reaches the listener only from PersRes
     * callbacks.
     */
    @Override
    public void uploadData(String uuid, byte[] data, PAPersonalListener listener) {
        // Parameters are comma-separated key=value lists. With uuid "u1", loginP ends ",uid=u1";
        // the uuid appears only in the login string, not in uploadP.
        String loginP = "appid=" + appId + ",url=" + engineUrl + ",uid=" + uuid;
        String uploadP = "res_type=0,subcmd=upload,appid=" + appId + ",url=" + engineUrl;
        PALogUtil.w(logTag, "---uploadData---loginP:" + loginP + ",uploadP:" + uploadP);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (persRes == null) return;
                // In this login listener, the upload and download callbacks only log;
                // onLoginResult alone drives the next step.
                persRes.login(loginP, null, new IPersResListener() {
                    @Override
                    public void onUploadResult(String s, int i) {
                        PALogUtil.w(logTag, "---upload-login---onUploadResult:" + s + ",err:" + i);
                    }

                    @Override
                    public void onDownloadResult(byte[] bytes, int i) {
                        PALogUtil.w(logTag, "---upload-login---onDownloadResult...,err:" + i);
                    }

                    @Override
                    public void onLoginResult(String s, int i) {
                        PALogUtil.w(logTag, "---upload-login---onLoginResult:" + s + ",err:" + i);
                        // A failed login is reported on the same onUploadResult callback as a real
                        // upload result, so the caller can tell them apart only by message and
                        // code.
                        if (i != 0 || persRes == null) {
                            if (listener != null) {
                                listener.onUploadResult(s, i);
                                PALogUtil.w(logTag, "listener.onUploadResult(s, i)---s:" + s + ",err:" + i);
                            }
                            return;
                        }
                        // Called inside the login callback, so the upload starts only after a
                        // login that returned 0; the data array is passed on as given.
                        persRes.upload(uploadP, data, null, new IPersResListener() {
                            @Override
                            public void onUploadResult(String s, int i) {
                                PALogUtil.w(logTag, "---upload---onUploadResult:" + s + ",err:" + i);
                                if (listener != null) {
                                    listener.onUploadResult(s, i);
                                    PALogUtil.w(logTag, "listener.onUploadResult(s, i)---s:" + s + ",err:" + i);
                                }
                            }

                            @Override
                            public void onDownloadResult(byte[] bytes, int i) {
                                PALogUtil.w(logTag, "---upload---onDownloadResult--bytes:...,err:" + i);
                            }

                            @Override
                            public void onLoginResult(String s, int i) {
                                PALogUtil.w(logTag, "---upload---onLoginResult,type2,result:" + s + ",err:" + i);
                            }
                        });
                    }
                });
            }
        }).start();

    }

    @Override
    public void deleteData(String uuid, byte[] data, PAPersonalListener listener) {
        String loginP = "appid=" + appId + ",url=" + engineUrl + ",uid=" + uuid;
        String deleteP = "res_type=0,subcmd=delete,appid=" + appId + ",url=" + engineUrl;
        PALogUtil.w(logTag, "---deleteData---loginP:" + loginP + ",deleteP:" + deleteP);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (persRes == null) return;
                persRes.login(loginP, null, new IPersResListener() {
                    @Override
                    public void onUploadResult(String s, int i) {
                        PALogUtil.w(logTag, "---del-login---onUploadResult:" + s + ",err:" + i);
                    }

                    @Override
                    public void onDownloadResult(byte[] bytes, int i) {
                        PALogUtil.w(logTag, "---del-login---onDownloadResult:...,err:" + i);
                    }

                    @Override
                    public void onLoginResult(String s, int i) {
                        PALogUtil.w(logTag, "---del-login---onLoginResult:" + s + ",err:" + i);
                        if (i != 0 || persRes == null) {
                            if (listener != null) {
                                listener.onUploadResult(s, i);
                                PALogUtil.w(logTag, "listener.onUploadResult(s, i)---s:" + s + ",err:" + i);
                            }
                            return;
                        }
                        // Deletion is the upload call with deleteP in place of the upload
                        // parameters, so its result arrives in onUploadResult below.
                        persRes.upload(deleteP, data, null, new IPersResListener() {
                            @Override
                            public void onUploadResult(String s, int i) {
                                PALogUtil.w(logTag, "---del---onUploadResult:" + s + ",err:" + i);
                                if (listener != null) {
                                    listener.onUploadResult(s, i);
                                    PALogUtil.w(logTag, "listener.onUploadResult(s, i)---s:" + s + ",err:" + i);
                                }
                            }

                            @Override
                            public void onDownloadResult(byte[] bytes, int i) {
                                PALogUtil.w(logTag, "---del---onDownloadResult:...,err:" + i);
                            }

                            @Override
                            public void onLoginResult(String s, int i) {
                                PALogUtil.w(logTag, "---del---onLoginResult:" + s + ",err:" + i);
                            }
                        });
                    }
                });
            }
        }).start();

    }

    @Override
    public void downloadData(String uuid, PAPersonalListener listener) {
        String loginP = "appid=" + appId + ",url=" + engineUrl + ",uid=" + uuid;
        String downP = "res_type=0,subcmd=download,appid=" + appId + ",url=" + engineUrl;
        PALogUtil.w(logTag, "---downloadData---loginP:" + loginP + ",downP:" + downP);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (persRes == null) return;
                persRes.login(loginP, null, new IPersResListener() {
                    @Override
                    public void onUploadResult(String s, int i) {
                        PALogUtil.w(logTag, "---down-login---onUploadResult:" + s + ",err:" + i);
                    }

                    @Override
                    public void onDownloadResult(byte[] bytes, int i) {
                        PALogUtil.w(logTag, "---down-login---onDownloadResult:...,err:" + i);
                    }

                    @Override
                    public void onLoginResult(String s, int i) {
                        PALogUtil.w(logTag, "---down-login---onLoginResult:" + s + ",err:" + i);
                        if (i != 0 || persRes == null) {
                            if (listener != null) {
                                byte[] b;
                                // A login failure carries no payload, so the login message is
                                // encoded with the platform default charset, or the literal
                                // "error" when the message is null or empty; the login code is
                                // kept. For example, message "timeout" with code 10 yields the
                                // bytes of "timeout" and 10.
                                if ("".equals(s) || s == null) {
                                    b = "error".getBytes();
                                } else {
                                    b = s.getBytes();
                                }
                                listener.onDownloadResult(b, i);
                                PALogUtil.w(logTag, "listener.onDownloadResult(bytes, i)" + new String(b) + ",err:" + i);
                            }
                            return;
                        }
                        // download takes no data array; the resource comes back in
                        // onDownloadResult.
                        persRes.download(downP, null, new IPersResListener() {
                            @Override
                            public void onUploadResult(String s, int i) {
                                PALogUtil.w(logTag, "---down---onUploadResult:" + s + ",err:" + i);
                            }

                            @Override
                            public void onDownloadResult(byte[] bytes, int i) {
                                PALogUtil.w(logTag, "---down---onDownloadResult:...,err:" + i);
                                if (listener != null) {
                                    // A null array becomes the bytes of "no data" and the code is
                                    // forced to -1, so a success code from PersRes that arrives
                                    // with no payload is reported as a failure.
                                    if (bytes == null) {
                                        PALogUtil.w(logTag, "no bytes");
                                        bytes = "no data".getBytes();
                                        i = -1;
                                    }
                                    listener.onDownloadResult(bytes, i);
                                    PALogUtil.w(logTag, "listener.onDownloadResult(bytes, i)" + new String(bytes) + ",err:" + i);
                                }
                            }

                            @Override
                            public void onLoginResult(String s, int i) {
                                PALogUtil.w(logTag, "---down---onLoginResult:" + s + ",err:" + i);
                            }
                        });
                    }
                });
            }
        }).start();
    }
}
