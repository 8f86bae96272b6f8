// Stand-in for Fabric's Kit, the base of the parts Fabric starts: Fabric is retired and not served.
package io.fabric.sdk.android;

public abstract class Kit {
}
