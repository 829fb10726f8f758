/*
 * Callback with a single no-argument method that returns no result.
 */
package com.fensavio.main;

public interface DialogRunIf {
 public void runMethod();
}
