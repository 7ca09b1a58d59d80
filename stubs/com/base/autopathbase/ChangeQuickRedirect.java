/*
 * Stand-in for the hot-fix runtime's redirect type. No patch is ever loaded here, so it has no
 * members.
 */
package com.base.autopathbase;

public interface ChangeQuickRedirect {
}
