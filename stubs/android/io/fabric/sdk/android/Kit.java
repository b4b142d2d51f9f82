package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit, a part Fabric.with starts. Fabric is not served by any registry.
 */
public abstract class Kit
{
}
