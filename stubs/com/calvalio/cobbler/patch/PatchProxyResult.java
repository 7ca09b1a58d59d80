/*
 * Stand-in for the hot-fix runtime's proxy result.
 */
package com.calvalio.cobbler.patch;

public class PatchProxyResult {
    public boolean isSupported;
    public Object result;
}
