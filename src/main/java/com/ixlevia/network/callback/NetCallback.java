package com.ixlevia.network.callback;

/**
 * 请求结果的回调类
 */

public class NetCallback<T> {
    /**
     * 请求开始
     */
    public void onStart() {
    }

    /**
     * 没有网络
     */
    public void onNoNet() {
    }

    /**
     * 请求成功
     *
     * @param data 实体数据
     */
    public void onSucceed(T data) {
    }

    /**
     * 请求失败
     *
     * @param message 错误信息
     */
    public void onFailed(String message) {
    }

    /**
     * 请求完成(成功失败都会调用)
     */
    public void onComplete() {
    }
}
