/*
 * Stand-in for the native tunnel engine's Go runtime binding, which this machine can't have:
 * it only keeps the context the service hands it.
 */
package go;

import android.content.Context;

public final class Seq {
    static Context context;

    public static void setContext(Context context) {
        Seq.context = context;
    }
}
