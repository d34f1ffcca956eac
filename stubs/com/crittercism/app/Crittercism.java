// Stands in for the Crittercism crash-reporting agent. The served agent refuses the app id that
// SubbrActivity passes (an IllegalArgumentException, "Invalid appID") and reports to its own
// servers; this one accepts the call and reports nothing.
package com.crittercism.app;

import android.content.Context;

public class Crittercism {

    public static void initialize(Context context, String appId) {
    }
}
