/*
 * A checked exception carrying only a message; callers must catch or declare it.
 */
package com.galtenor.yungame.weiduan.http.exception;

/**
 * Checked exception for a cloud game that can't be had; the constructor's string becomes the
 * exception message.
 */
public class YunGameUnavailableException extends Exception {
    public YunGameUnavailableException(String data) {
        super(data);
    }
}
