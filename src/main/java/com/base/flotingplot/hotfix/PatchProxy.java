/*
 * Forwards a call to an optional patch dispatcher found by reflection and reports whether a patch
 * took it over. The dispatcher class and its proxy method are looked up once and cached in static
 * fields. Each call then reads the target class's static changeQuickRedirect field, invokes the
 * dispatcher, and copies isSupported and result from its return value into a PatchProxyResult. Any
 * failure leaves isSupported false, so callers run their own body.
 */
package com.base.flotingplot.hotfix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 热修复补丁代理
 * 通过反射调用补丁方法
 *
 */
public class PatchProxy {

  /**
   * Null until the first lookup. After that it holds whether the lookup succeeded, so reflection
   * is not repeated.
   */
  static private AtomicBoolean targetHasPatch;
  static private Method proxyMethod;

  private static boolean targetHasPatch() {
    if (targetHasPatch == null) {
      try {
        Class<?> cls = Class.forName("com.calvalio.cobbler.patch.PatchProxy");
        Class<?> redirect = Class.forName("com.base.autopathbase.ChangeQuickRedirect");
        // The seven parameter types must match the dispatcher exactly. Any Throwable, such as a
        // missing class, records false.
        proxyMethod = cls.getDeclaredMethod("proxy", Object[].class, Object.class, redirect,
            Boolean.TYPE, Integer.TYPE, Class[].class, Class.class);
        proxyMethod.setAccessible(true);
        targetHasPatch = new AtomicBoolean(true);
      } catch (Throwable clsError) {
        targetHasPatch = new AtomicBoolean(false);
      }
    }
    return targetHasPatch.get();
  }

  public static PatchProxyResult proxy(Object[] data, Object instance, Object redirectTarget,
                                       boolean isStatic, int methodNumber,
                                       Class[] parameterTypes,
                                       Class<?> returnType) {
    PatchProxyResult patchProxyResult = new PatchProxyResult();
    patchProxyResult.isSupported = false;
    try {
      if (!targetHasPatch()) {
        return patchProxyResult;
      }

      // redirectTarget must be a class-name String. The field is read with a null receiver, so it
      // has to be static.
      Class<?> cls = Class.forName((String) redirectTarget);
      Field f = cls.getDeclaredField("changeQuickRedirect");
      f.setAccessible(true);

      Object changeQuickRedirect = f.get(null);
      Object o =
          proxyMethod.invoke(null, data, instance, changeQuickRedirect, isStatic, methodNumber,
              parameterTypes, returnType);

      // A null return value keeps isSupported false.
      if (o != null) {
        Field isSupported = o.getClass().getDeclaredField("isSupported");
        isSupported.setAccessible(true);

        Field result = o.getClass().getDeclaredField("result");
        result.setAccessible(true);

        patchProxyResult.isSupported = (Boolean) isSupported.get(o);
        patchProxyResult.result = result.get(o);
      }
    } catch (Throwable clsError) {
      patchProxyResult.isSupported = false;
      patchProxyResult.result = null;
    }
    return patchProxyResult;
  }
}
