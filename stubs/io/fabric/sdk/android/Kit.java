// Stand-in for Fabric's io.fabric.sdk.android.Kit: a feature module that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
