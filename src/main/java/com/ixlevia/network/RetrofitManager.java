/*
 * Holds one process-wide Retrofit client and turns RxJava request observables into NetCallback
 * calls. init stores the application context and an optional RetrofitBuilder; getInstance then
 * builds the OkHttp client and Retrofit once, fixing timeouts, proxy, logging and converter, while
 * headers and base URLs are read from the current builder on each request. create hands out API
 * proxies cached by class name and needs getInstance to have run. execute and executeRawData run a
 * request on the io scheduler, deliver on the main thread and report through CallbackObserver,
 * with ResultMapper unwrapping BaseHttpResult for execute. Each request passes the header
 * interceptor, then BaseUrlInterceptor, which can reroute it to another base URL named by its
 * baseUrls or baseUrlIndex header.
 */
package com.ixlevia.network;

import app.net.callback.CallbackObserver;
import app.net.mapper.ResultMapper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.trello.rxlifecycle3.RxLifecycle;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.ixlevia.network.baseserver.BaseHttpResult;
import com.ixlevia.network.callback.NetCallback;
import com.ixlevia.network.common.IHttpRequestExecutor;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Main Retrofit Manager Class
 */
@SuppressLint("StaticFieldLeak")
public class RetrofitManager implements IHttpRequestExecutor {

    /**
     * Set by init and needed by create, getString and CallbackObserver's connectivity check; it
     * holds the application context, not the context passed to init.
     */
    public static Context appContext;

    /**
     * Starts with no base URLs, so getInstance throws from checkBaseUrls unless base URLs are set,
     * for example through init.
     */
    public static RetrofitBuilder builder = RetrofitBuilder.newBuilder();

    /**
     * Null until the first getInstance call; create dereferences it, so getInstance must run
     * before create.
     */
    public static Retrofit retrofit;

    public static RetrofitManager INSTANCE = new RetrofitManager();

    /**
     * API proxies keyed by interface class name, filled by create and emptied by clearService or
     * removeSevice.
     */
    public static Map<String, Object> serviceCache = new HashMap<>();

    /**
     * Probes for the Retrofit, RxJava2 adapter and RxAndroid classes and fails with an
     * IllegalArgumentException naming the libraries; because INSTANCE is built in a static
     * initializer, this runs as soon as the class is first used.
     */
    public RetrofitManager() {
        try {
            getClass().getClassLoader().loadClass("retrofit2.Retrofit");
            getClass().getClassLoader().loadClass("retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory");
            getClass().getClassLoader().loadClass("io.reactivex.android.schedulers.AndroidSchedulers");
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("you should add library on your module,please add `implementation 'io.reactivex.rxjava2:rxjava:2.2.8'` and `annotationProcessor 'io.reactivex.rxjava2:rxandroid:2.1.1'` and `implementation com.squareup.retrofit2:retrofit:2.5.0'`and `com.squareup.retrofit2:adapter-rxjava2:2.5.0`");
        }
    }


    /**
     * Init retrofit manager, please call this method in your Application class
     *
     * @param context             context object
     * @param retrofitBuilder RetrofitBuilder
     */
    public static void init(Context context, RetrofitBuilder retrofitBuilder) {
        // Storing the application context keeps a passed activity from being held by the static
        // field.
        RetrofitManager.appContext = context.getApplicationContext();

        // A null builder keeps the current one.
        if (null != retrofitBuilder) {
            builder = retrofitBuilder;
        }
    }

    /**
     * get the instance of RetrofitManager
     *
     * @return RetrofitManager
     */
    public static RetrofitManager getInstance() {
        // Builds only on the first call; later calls return INSTANCE without reading timeouts,
        // proxy, logging or converter settings again.
        if (retrofit == null) {
            checkBaseUrls();

            // Timeouts are in milliseconds, so the builder defaults of 10000 give ten-second
            // limits. The header interceptor is added before the base URL interceptor, so headers
            // are attached first and the request is rerouted afterwards.
            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                    .connectTimeout(builder.getConnectTimeout(), TimeUnit.MILLISECONDS)
                    .readTimeout(builder.getReadTimeout(), TimeUnit.MILLISECONDS)
                    .writeTimeout(builder.getWriteTimeout(), TimeUnit.MILLISECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            return interceptWithHeaders(chain);

                        }
                    });
            // Proxy.NO_PROXY makes OkHttp ignore any system proxy; this is the default because
            // proxyDisabled starts as true.
            if (RetrofitBuilder.isProxyDisabled(builder)) {
                okHttpClientBuilder.proxy(Proxy.NO_PROXY);
            }

            okHttpClientBuilder.addInterceptor(new BaseUrlInterceptor());

            // As a network interceptor, the BODY-level logger sees the request after headers and
            // base URL rewriting.
            if (builder.isInterceptorEnabled()) {
                try {
                    builder.getClass().getClassLoader().loadClass("okhttp3.logging.HttpLoggingInterceptor");
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("you should add library on your module,please add `implementation 'com.squareup.okhttp3:logging-interceptor:3.10.0'`");
                }
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                logging.setLevel(HttpLoggingInterceptor.Level.BODY);
                okHttpClientBuilder.addNetworkInterceptor(logging);
            }
            // The first base URL becomes Retrofit's base; the others are reached only through
            // BaseUrlInterceptor.
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl(builder.getBaseUrls()[0])
                    .client(okHttpClientBuilder.build());
            // The configured Gson is used if set, otherwise a default one; with isJson false the
            // scalars converter is used instead.
            if (builder.isJsonFormat()) {
                try {
                    retrofitBuilder.getClass().getClassLoader().loadClass("retrofit2.converter.gson.GsonConverterFactory");
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("you should add library on your module,please add `implementation 'com.squareup.retrofit2:converter-gson:2.5.0'`");
                }
                if (builder.getGson() != null) {
                    retrofitBuilder.addConverterFactory(GsonConverterFactory.create(builder.getGson()));
                } else {
                    retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
                }
            } else {
                try {
                    retrofitBuilder.getClass().getClassLoader().loadClass("retrofit2.converter.scalars.ScalarsConverterFactory");
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("you should add library on your module,please add `implementation 'com.squareup.retrofit2:converter-scalars:2.5.0'`");
                }
                retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create());
            }
            retrofit = retrofitBuilder.build();
        }
        return INSTANCE;
    }

    public static void checkBaseUrls() {
        if (null == builder.getBaseUrls() || builder.getBaseUrls().length <= 0) {
            throw new IllegalArgumentException("base url can not be null");
        }
        for (String baseUrl : builder.getBaseUrls()) {
            if (TextUtils.isEmpty(baseUrl)) {
                throw new IllegalArgumentException("you pass a empty base url");
            } else {
                if (!(baseUrl.startsWith("http://") || baseUrl.startsWith("https"))) {
                    throw new IllegalArgumentException("this is not a valid url.[" + baseUrl + "]");
                }
            }
        }
    }

    /**
     * add headers
     *
     * @param chain chain object
     * @return result object{@link Response}
     */
    public static Response interceptWithHeaders(Interceptor.Chain chain) throws IOException {
        // Adds each configured header whose value is non-empty; addHeader appends, so a header
        // already on the request ends up with two values.
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();

        if (builder.getHeaders() != null && builder.getHeaders().size() > 0) {

            // Read from the static builder on every request, so a builder installed by a later
            // init still supplies the headers.
            for (String headerName : builder.getHeaders().keySet()) {
                String headerValue = builder.getHeaders().get(headerName);
                if (!TextUtils.isEmpty(headerValue)) {
                    requestBuilder.addHeader(headerName, headerValue);
                }

            }
            request = requestBuilder.build();
            return chain.proceed(request);

        }
        return chain.proceed(request);
    }


    /**
     * get the configuration of retrofit
     *
     * @return {@link Retrofit}
     */
    public static Retrofit getRetrofit() {
        return retrofit;
    }

    /**
     * Moves the request onto the given base url, keeping the path segments
     * that are not part of the first configured base url
     *
     * @param chain   chain object
     * @param request request
     * @param baseUrl base url
     * @return the result of changed base url
     */
    public static Response interceptWithBaseUrl(@NonNull Interceptor.Chain chain, Request request, String baseUrl) throws IOException {
        HttpUrl oldHttpUrl = request.url();

        Request.Builder newRequestBuilder = request.newBuilder();

        // The routing headers are stripped so they are not sent to the server.
        newRequestBuilder.removeHeader("baseUrls");

        newRequestBuilder.removeHeader("baseUrlIndex");

        HttpUrl baseHttpUrl = HttpUrl.parse(baseUrl);

        // An unparseable target leaves the request as it was, including its routing headers.
        if (baseHttpUrl == null) {
            return chain.proceed(request);
        } else {
            // The new path is the target base segments followed by the old path minus its leading
            // config-base prefix. For example, with config base path api/v1, request path
            // api/v1/users/5 and target path v2, the loop keeps users/5 and the result is
            // v2/users/5; query parameters carry over because the builder starts from the old URL.
            HttpUrl.Builder newHttpUrlBuilder = oldHttpUrl.newBuilder();
            List<String> oldSegments = oldHttpUrl.pathSegments();
            List<String> deleteSegments = new ArrayList<>();
            if (oldSegments != null && oldSegments.size() > 0) {
                deleteSegments.addAll(oldSegments);
                HttpUrl baseUrlInConfig = HttpUrl.parse(builder.getBaseUrls()[0]);
                if (baseUrlInConfig != null) {
                    List<String> baseUrlSegments = baseUrlInConfig.pathSegments();

                    // Only the leading segments that match the config base path, in order, are
                    // removed. Later segments stay, even when equal to a config base segment.
                    Iterator<String> it = deleteSegments.iterator();
                    int baseIndex = 0;
                    while (it.hasNext()) {
                        String item = it.next();
                        // baseIndex advances only while it is in range, because of the
                        // short-circuit; once the config segments run out, every later segment
                        // fails the match and the loop stops.
                        boolean matchesBasePath = baseIndex < baseUrlSegments.size() && item.equals(baseUrlSegments.get(baseIndex++));
                        if (matchesBasePath) {
                            it.remove();
                        } else {
                            break;
                        }
                    }
                }
                // Removing at position 0 once per old segment empties the builder's path before
                // the new segments are appended.
                int oldSegmentSize = oldSegments.size();
                for (int i = 0; i < oldSegmentSize; i++) {
                    newHttpUrlBuilder.removePathSegment(0);
                }
            }

            List<String> newSegments = baseHttpUrl.pathSegments();

            if (newSegments != null) {
                for (String newSegment : newSegments) {
                    newHttpUrlBuilder.addPathSegments(newSegment);
                }
            }

            for (String deleteSegment : deleteSegments) {
                newHttpUrlBuilder.addPathSegments(deleteSegment);
            }

            // Scheme, host and port all come from the target, so a request can move to another
            // server as well as to another path.
            newHttpUrlBuilder.scheme(baseHttpUrl.scheme()).host(baseHttpUrl.host()).port(baseHttpUrl.port());

            Request newRequest = newRequestBuilder.url(newHttpUrlBuilder.build()).build();

            return chain.proceed(newRequest);
        }
    }

    /**
     * get application context object
     *
     * @return a Context object
     */
    public static Context getContext() {
        // Null until init runs.
        return RetrofitManager.appContext;
    }

    /**
     * get the string value by resourceId
     *
     * @param resourceId int value
     * @return string
     */
    public static String getString(int resourceId) {
        // Depends on init having stored the context; ResultMapper and CallbackObserver use it to
        // build their error messages.
        return RetrofitManager.appContext.getString(resourceId);
    }

    public static RetrofitBuilder getBuilder() {
        return builder;
    }


    /**
     * Create the network request interface class
     */
    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> api) {
        // Returns the same proxy for an interface until it is removed from the cache; retrofit
        // must already be built by getInstance.
        if (appContext == null) {
            throw new IllegalArgumentException("You should initialize RetrofitManager before using,You can initialize in your Application class");
        } else {
            if (null != api) {
                if (serviceCache.containsKey(api.getName())) {
                    return (T) serviceCache.get(api.getName());
                }
                T service = retrofit.create(api);
                serviceCache.put(api.getName(), service);
                return service;
            } else {
                throw new RuntimeException("Api service is null!");
            }
        }
    }

    /**
     * Clear network request interface class cache
     */
    public void clearService() {
        // Later create calls build fresh proxies from the current retrofit.
        serviceCache.clear();
    }

    /**
     * Remove the specified network request interface class
     */
    public void removeSevice(Class apiClass) {
        if (null != apiClass) {
            // Only that interface's proxy is rebuilt on its next create call.
            serviceCache.remove(apiClass.getName());
        }
    }


    /**
     * call network api method
     *
     * @param observable       the return of network api method
     * @param activityLifecycle activity lifecycle
     * @param netCallback      the executor of Network request callback
     * @param <T>              any type
     */
    @Override
    @SuppressLint("CheckResult")
    public <T> void execute(Observable<? extends BaseHttpResult<T>> observable, BehaviorSubject<ActivityEvent> activityLifecycle, NetCallback<T> netCallback) {
        // bindUntilEvent ends the stream when the activity reports DESTROY; that ending is a
        // completion, which CallbackObserver ignores, so the callback hears nothing further.
        if (null != activityLifecycle) {
            observable = observable.compose(RxLifecycle.bindUntilEvent(activityLifecycle, ActivityEvent.DESTROY));
        }
        execute(observable, netCallback);
    }

    /**
     * @param observable  the return of network api method
     * @param netCallback the executor of Network request callback
     * @param <T>         any type
     */
    @SuppressLint("CheckResult")
    @Override
    public <T> void execute(Observable<? extends BaseHttpResult<T>> observable, NetCallback<T> netCallback) {
        // Subscription runs on the io scheduler, while delivery, including the ResultMapper step,
        // runs on the main thread. No Disposable is returned, so only the lifecycle binding or
        // CallbackObserver's no-network check can cancel the request.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new ResultMapper<T>())
                .subscribe(new CallbackObserver<>(netCallback));
    }

    /**
     * call network api method,get the raw data,not using the common Http result wrapper
     *
     * @param observable       the return of network api method
     * @param activityLifecycle activity lifecycle
     * @param netCallback      the executor of Network request callback
     * @param <T>              any type
     */
    @Override
    public <T> void executeRawData(Observable<T> observable, BehaviorSubject<ActivityEvent> activityLifecycle, NetCallback<T> netCallback) {
        // Same DESTROY binding as execute, with the same silent completion.
        if (null != activityLifecycle) {
            observable = observable.compose(RxLifecycle.bindUntilEvent(activityLifecycle, ActivityEvent.DESTROY));
        }

        executeRawData(observable, netCallback);

    }

    /**
     * call network api method,get the raw data,not using the common Http result wrapper
     *
     * @param observable  the return of network api method
     * @param netCallback the executor of Network request callback
     * @param <T>         any type
     */
    @SuppressLint("CheckResult")
    @Override
    public <T> void executeRawData(Observable<T> observable, NetCallback<T> netCallback) {
        // Same threading as execute but without ResultMapper, so each emitted item reaches
        // onSucceed unchanged and no BaseHttpResult unwrapping happens.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallbackObserver<>(netCallback));
    }


    /**
     * Base url interceptor
     */
    private static class BaseUrlInterceptor implements Interceptor {


        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            // A baseUrls header takes priority over baseUrlIndex, and only the first value of
            // either is used. An index names a position in the configured base URLs: with two
            // configured, 1 routes to the second, while 2, a negative number or a non-numeric
            // value sends the request unchanged.
            Request request = chain.request();
            List<String> newUrls = request.headers("baseUrls");
            List<String> baseUrlIndexStrings = request.headers("baseUrlIndex");
            if (newUrls.size() > 0) {
                return interceptWithBaseUrl(chain, request, newUrls.get(0));
            } else if (baseUrlIndexStrings.size() > 0) {
                try {
                    int baseUrlIndex = Integer.parseInt(baseUrlIndexStrings.get(0));
                    if (baseUrlIndex < builder.getBaseUrls().length) {
                        return interceptWithBaseUrl(chain, request, builder.getBaseUrls()[baseUrlIndex]);
                    } else {
                        return chain.proceed(request);
                    }

                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    return chain.proceed(request);
                }
            }
            return chain.proceed(request);
        }
    }


    /**
     * Retrofit configuration build
     */
    public final static class RetrofitBuilder {
        /**
         * The first entry is Retrofit's base URL and the prefix that interceptWithBaseUrl strips;
         * the rest are targets for the baseUrlIndex header.
         */
        public String[] baseUrls;

        /**
         * Milliseconds, applied once when getInstance builds the client.
         */
        public int connectTimeout = 10000;
        public int readTimeout = 10000;
        public int writeTimeout = 10000;

        /**
         * True selects the Gson converter and false the scalars converter.
         */
        public boolean isJson = true;

        /**
         * Turns on BODY-level HTTP logging, which requires the logging-interceptor library.
         */
        public boolean interceptorEnabled = false;

        /**
         * Optional; when null, a default Gson instance is used.
         */
        public Gson gson;

        /**
         * True by default, which sends every request without a proxy.
         */
        public boolean proxyDisabled = true;

        /**
         * Added to every request; entries with empty values are skipped.
         */
        public Map<String, String> headers;

        @NonNull
        public static RetrofitBuilder newBuilder() {
            return new RetrofitBuilder();
        }

        public static boolean isProxyDisabled(RetrofitBuilder builder) {
            return builder.proxyDisabled;
        }

        /**
         * Stores the varargs array itself; checkBaseUrls validates it only when getInstance first
         * builds.
         */
        public RetrofitBuilder baseUrls(String... baseUrls) {
            this.baseUrls = baseUrls;
            return this;
        }

        public RetrofitBuilder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public RetrofitBuilder readTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public RetrofitBuilder writeTimeout(int writeTimeout) {
            this.writeTimeout = writeTimeout;
            return this;
        }

        public RetrofitBuilder isJson(boolean isJson) {
            this.isJson = isJson;
            return this;
        }

        public RetrofitBuilder enableInterceptor(boolean enabledInterceptor) {
            this.interceptorEnabled = enabledInterceptor;
            return this;
        }

        public RetrofitBuilder header(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public RetrofitBuilder gson(Gson gson) {
            this.gson = gson;
            return this;
        }

        public RetrofitBuilder disableProxy(boolean proxyDisabled) {
            this.proxyDisabled = proxyDisabled;
            return this;
        }

        public String[] getBaseUrls() {
            return baseUrls;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public int getReadTimeout() {
            return readTimeout;
        }

        public int getWriteTimeout() {
            return writeTimeout;
        }

        public boolean isJsonFormat() {
            return isJson;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public boolean isInterceptorEnabled() {
            return interceptorEnabled;
        }

        public Gson getGson() {
            return gson;
        }

    }
}
