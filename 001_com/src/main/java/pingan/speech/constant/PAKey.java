/*
 * Holds plain shared constants: two key strings, one name string, and the sample-rate values 8000
 * and 16000.
 */
package pingan.speech.constant;

public class PAKey {

    public static final String SDK_KEY="PASpeechSDK98765";
    public static final String PASDK_KEY="PASpeechSDK12345";
    public static final String SP_NAME="initSDKSP";
    public static final int SAMPLE_RATE_8k=8000;
    public static final int SAMPLE_RATE_16k=16000;

}
