/*
 * Stand-in for the Android Support Library's ContextCompat, which no registry here serves: only
 * startForegroundService, handed on to the framework.
 */
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26)
            return context.startForegroundService(intent);
        return context.startService(intent);
    }
}
