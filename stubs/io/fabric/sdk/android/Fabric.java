// Stand-in for Fabric (io.fabric.sdk.android.Fabric): there is no Fabric service to start the
// kits against, so with() only hands back the one instance.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null)
            singleton = new Fabric();
        return singleton;
    }
}
