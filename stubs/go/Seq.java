// Stand-in for gomobile's runtime class go.Seq, which comes with the core library (a maker's
// binary that can't be had). It only keeps the context that the app hands it.
package go;

import android.content.Context;

public class Seq {
    public static Context context;

    /**
     * Unlike gomobile's go.Seq, which passes the context on to native code, this stub only stores
     * it in a field.
     */
    public static void setContext(Context ctx) {
        context = ctx;
    }
}
