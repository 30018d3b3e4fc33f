// Stand-in for the Google Play licensing library (not served by the registries here):
// holds what the obfuscator would key its cached answers with; this stand-in caches nothing.
package com.google.android.vending.licensing;

/**
 * Derives no AES key from these, unlike the real constructor.
 */
public class AESObfuscator {
    private final byte[] mSalt;
    private final String mApplicationId;
    private final String mDeviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        mSalt = salt;
        mApplicationId = applicationId;
        mDeviceId = deviceId;
    }
}
