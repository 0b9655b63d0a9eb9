/*
 * Checked exception that carries only a message string, passed to Exception.
 */
package com.galtenor.yungame.weiduan.http.exception;

public class HttpException extends Exception{
    public HttpException(String data) {
        super(data);
    }
}
