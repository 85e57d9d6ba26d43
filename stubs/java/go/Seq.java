// Stand-in for the gomobile runtime class go.Seq that every gomobile binding ships. The native
// bridge would load its library and keep the context; the pure-Java engine stand-in needs neither,
// so only the call the app makes remains.
package go;

import android.content.Context;

public final class Seq {
    private Seq() {
    }

    public static void setContext(Context value) {
    }
}
