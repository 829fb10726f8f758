/*
 * Checked exception that carries only a message, for data that looks slightly off.
 */
package com.fensavio.fragment;

/**
 * 少しおかしいデータが来た時のException
 */
public class UnusualDataException extends Exception {
    public UnusualDataException(String errorMessage) {
        super(errorMessage);
    }
}
