// Stand-in for the Google Play licensing library and its licence server, which can't be had
// here. It always refuses: checkAccess answers dontAllow from its own thread, as the real
// service answers from a binder thread. It makes no key and grants nothing.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    private final Context mContext;
    private final ServerManagedPolicy mPolicy;
    private final String mPublicKey;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
        mContext = context;
        mPolicy = policy;
        mPublicKey = encodedPublicKey;
    }

    /**
     * Never asks the policy first, as the real checker does.
     */
    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(ServerManagedPolicy.NOT_LICENSED);
            }
        }, "LicenseChecker").start();
    }

    /** The real checker unbinds from the licensing service here; this one holds no connection. */
    public synchronized void onDestroy() {
    }
}
