/*
 * Declares a class with no fields or methods.
 */
package com.fensavio.utils;

public class LayoutUtils {
}
