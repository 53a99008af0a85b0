/*
 * Contract for an HTTP response wrapper: success flag, payload, code, message.
 */
package com.ixlevia.network.baseserver;

/**
 * http请求返回数据接口
 */
public interface IHttpResult<T> {
    boolean isSuccess();

    T getData();

    int getCode();

    String getMsg();

    boolean parseOtherExceptionResult();
}
