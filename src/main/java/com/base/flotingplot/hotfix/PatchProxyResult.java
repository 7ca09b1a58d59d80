package com.base.flotingplot.hotfix;

/**
 * 热修复补丁代理结果
 * 用于封装补丁方法的执行结果
 *
 */
public class PatchProxyResult {
  /** 表示本方法进入被替代还是原方法执行 */
  public boolean isSupported;
  /** 执行结果 */
  public Object result;
}
