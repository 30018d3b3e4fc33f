// Stand-in for the Google Play licensing library (not served by the registries here):
// the policy that would follow the licence server's answers. This stand-in has no server, so
// the only answer it knows is a refusal.
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Implements no Policy and has no allowAccess.
 */
public class ServerManagedPolicy {
    /** The reason given with a refusal. */
    public static final int NOT_LICENSED = 0x0231;

    private final Context mContext;
    private final AESObfuscator mObfuscator;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        mContext = context;
        mObfuscator = obfuscator;
    }
}
