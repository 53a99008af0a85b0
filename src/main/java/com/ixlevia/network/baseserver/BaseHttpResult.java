package com.ixlevia.network.baseserver;

/**
 * The server's result envelope, filled by Gson: code 200 means success
 */
public class BaseHttpResult<T> implements IHttpResult<T> {

    public int code;

    public String msg;

    public T data;

    @Override
    public boolean isSuccess() {
        return code == 200;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMsg() {
        return msg;
    }

    /**
     * A subclass returns true when it handles failure codes itself; the callback then gets an
     * empty message
     */
    @Override
    public boolean parseOtherExceptionResult() {
        return false;
    }
}
