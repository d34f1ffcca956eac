package pl.zenvetia.subbr;

import android.content.Context;

/**
 * Build flavour read from resources. getBuild answers R.integer.build: 1 is the free build, 2 the
 * pro build; Analytics also treats 3 as a build without tracking.
 */
public class Build {

    public static int getBuild(Context context) {
        return context.getResources().getInteger(R.integer.build);
    }

    /**
     * R.bool.analytics; when false, tracking stays off whatever the user preference says.
     */
    public static boolean getAnalyticsEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.analytics);
    }
}
