package com.ixlevia.network.common;

import com.trello.rxlifecycle3.android.ActivityEvent;
import com.ixlevia.network.baseserver.BaseHttpResult;
import com.ixlevia.network.callback.NetCallback;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * http请求的接口
 */
public interface IHttpRequestExecutor {

    /**
     * 执行请求
     *
     * @param observable 请求的可观察对象
     * @param callback   请求的结果回调
     * @param <T>        请求返回的实体类型
     */
    <T> void execute(Observable<? extends BaseHttpResult<T>> observable, NetCallback<T> callback);

    /**
     * 执行请求
     *
     * @param observable 请求的可观察对象
     * @param event      绑定页面生命周期
     * @param callback   请求的结果回调
     * @param <T>        请求返回的实体类型
     */
    <T> void execute(Observable<? extends BaseHttpResult<T>> observable, BehaviorSubject<ActivityEvent> event, NetCallback<T> callback);

    /**
     * 执行请求,返回的是原始数据，没有BaseHttpResult包装过
     *
     * @param observable 请求的可观察对象
     * @param callback   请求的结果回调
     * @param <T>        请求返回的实体类型
     */
    <T> void executeRawData(Observable<T> observable, NetCallback<T> callback);

    /**
     * 执行请求,返回的是原始数据，没有BaseHttpResult包装过
     *
     * @param observable 请求的可观察对象
     * @param event      绑定页面生命周期
     * @param callback   请求的结果回调
     * @param <T>        请求返回的实体类型
     */
    <T> void executeRawData(Observable<T> observable, BehaviorSubject<ActivityEvent> event, NetCallback<T> callback);

}
