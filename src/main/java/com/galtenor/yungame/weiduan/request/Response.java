/*
 * Carries the outcome of a request as a numeric code, a message, optional data and an optional
 * cause, built through the static factories. Codes 0 and 200 count as success and 1 marks
 * cancellation. fromError maps exceptions to 300, 301, 302 or -1, keeping the cause only for the
 * network and fallback cases.
 */
package com.galtenor.yungame.weiduan.request;

import com.galtenor.yungame.weiduan.http.exception.YunGameUnavailableException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

public class Response<T> {

    private T data;
    private String message;
    private int code;
    /**
     * transient: the cause is left out of Java serialization of a response.
     */
    private transient Throwable throwable;

    /**
     * Unchecked cast: fromError picks the code and message, and data stays null.
     */
    public static <T> Response<T> fromThrowable(Throwable throwable) {
        return (Response<T>)fromError(throwable);
    }

    public static <T> Response<T> fromCode(int code, String message) {
        return (Response<T>)create(code, message, null);
    }

    /**
     * The message is the throwable's toString, or "null" when the throwable is null.
     */
    public static <T> Response<T> fromCodeAndThrowable(int code, Throwable throwable) {
        return create(code, String.valueOf(throwable), throwable);
    }

    public static <T> Response<T> create(int code, String message, Throwable throwable) {
        Response<T> response = new Response<T>();
        response.code = code;
        response.message = message;
        response.throwable = throwable;
        return response;
    }

    /**
     * Unlike create, this leaves throwable null and fills data.
     */
    public static <T> Response<T> createWithData(int code, String message, T data) {
        Response<T> response = new Response<T>();
        response.code = code;
        response.message = message;
        response.data = data;
        return response;
    }

    public static <T> Response<T> cancelled(T data) {
        Response<T> response = new Response<T>();
        response.code = 1;
        response.message = "cancel";
        response.data = data;
        return response;
    }


    public static <T> Response<T> success(T data) {
        Response<T> response = new Response<T>();
        response.code = 0;
        response.message = "success";
        response.data = data;
        return response;
    }

    //用来判断当前response是何种错误类型
    public static Response<?> fromError(Throwable err) {
        // Each network failure (refused connection, timeout, unknown host or service) shares code
        // 302 and keeps its cause. A YunGameUnavailableException or IllegalArgumentException keeps
        // only its message.
        if (err instanceof YunGameUnavailableException) {
            return fromCode(300, err.getMessage());
        }
        if (err instanceof IllegalArgumentException) {
            return fromCode(301, err.getMessage());
        }
        if (err instanceof ConnectException) {
            return fromCodeAndThrowable(302, err);
        }
        if (err instanceof SocketTimeoutException) {
            return fromCodeAndThrowable(302, err);
        }
        if (err instanceof UnknownHostException) {
            return fromCodeAndThrowable(302, err);
        }
        if (err instanceof UnknownServiceException) {
            return fromCodeAndThrowable(302, err);
        }
        // Anything else, including other IOExceptions and a null err, ends as -1 with the
        // throwable attached.
        return fromCodeAndThrowable(-1, err);
    }

    @Override
    public String toString() {
        return "Response{"
                + "code=" + code
                + ", data=" + data
                + ", message='" + message + '\''
                + ", throwable=" + throwable
                + '}';
    }

    /**
     * The same pair of codes that HttpRequest and ZipRequest accept as a successful transport.
     */
    public boolean isSuccess() {
        return code == 0 || code == 200;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
