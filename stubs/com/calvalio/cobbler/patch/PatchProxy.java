/*
 * Stand-in for the hot-fix runtime. No patch is loaded, so every call reports isSupported false
 * and the caller runs its own body.
 */
package com.calvalio.cobbler.patch;

import com.base.autopathbase.ChangeQuickRedirect;

public class PatchProxy {
    public static PatchProxyResult proxy(Object[] args, Object current, ChangeQuickRedirect redirect,
                                         boolean isStatic, int methodNumber, Class[] paramTypes,
                                         Class returnType) {
        return new PatchProxyResult();
    }
}
