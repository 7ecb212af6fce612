/* Stand-in for Fabric's Kit type (not served here): what Fabric.with() starts. */
package io.fabric.sdk.android;

public abstract class Kit {
}
