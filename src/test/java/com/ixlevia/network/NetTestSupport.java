/*
 * Base for the network tests: each test gets a MockWebServer started before it and shut down after
 * it, and calls init to rebuild RetrofitManager's static state against that server before creating
 * the Api service. Recorder turns callback events into strings, so a test compares a whole event
 * sequence at once, and its await drives the Robolectric main looper until complete arrives.
 */
package com.ixlevia.network;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixlevia.network.baseserver.BaseHttpResult;
import com.ixlevia.network.callback.NetCallback;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.http.GET;
import retrofit2.http.Header;

/**
 * Robolectric plays the host app and a MockWebServer on loopback the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NetTestSupport {

    /**
     * All four methods hit the same "users" path; the overloads differ in the baseUrlIndex or
     * baseUrls header, which the routing test shows choosing the base url, and text returns the
     * body without an envelope.
     */
    public interface Api {
        @GET("users")
        Observable<BaseHttpResult<String>> user();

        @GET("users")
        Observable<BaseHttpResult<String>> user(@Header("baseUrlIndex") String index);

        @GET("users")
        Observable<BaseHttpResult<String>> userAt(@Header("baseUrls") String baseUrl);

        @GET("users")
        Observable<String> text();
    }

    protected final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Starts the library afresh, as an Application would, with the server as first base url. */
    protected Api init(RetrofitManager.RetrofitBuilder builder) {
        // RetrofitManager keeps the client and the services in static fields, so clearing them
        // stops one test's setup from leaking into the next.
        RetrofitManager.retrofit = null;
        RetrofitManager.serviceCache.clear();
        // A builder with its own base urls keeps them; otherwise the server's /api/ url is the
        // only one, and its trailing slash lets relative paths such as "users" append to it.
        if (builder.getBaseUrls() == null) {
            builder.baseUrls(server.url("/api/").toString());
        }
        RetrofitManager.init(RuntimeEnvironment.getApplication(), builder);
        return RetrofitManager.getInstance().create(Api.class);
    }

    protected Api init() {
        return init(RetrofitManager.RetrofitBuilder.newBuilder());
    }

    /** The url of a server that has shut down, so every connection to it is refused. */
    protected static String refusingUrl(String path) throws Exception {
        // The url is taken before shutdown, so it keeps a real host and port on which nothing
        // listens afterwards.
        MockWebServer closed = new MockWebServer();
        String url = closed.url(path).toString();
        closed.shutdown();
        return url;
    }

    protected void enqueue(String body) {
        server.enqueue(new MockResponse().setBody(body));
    }

    /** Records each event of a request, in order. */
    public static class Recorder<T> extends NetCallback<T> {
        /**
         * Synchronized because callbacks can add events on a different thread from the test that
         * reads them.
         */
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        public T data;

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onNoNet() {
            events.add("noNet");
        }

        @Override
        public void onSucceed(T data) {
            this.data = data;
            events.add("succeed:" + data);
        }

        @Override
        public void onFailed(String message) {
            events.add("failed:" + message);
        }

        @Override
        public void onComplete() {
            events.add("complete");
        }

        /** Runs the main looper until onComplete, or for the given time at most. */
        public List<String> await(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (!events.contains("complete") && System.currentTimeMillis() < end) {
                // Idling the shadowed main looper runs the callback messages posted to it; on
                // timeout the list is still returned, so a missing complete fails the assertion
                // instead of hanging the test.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return events;
        }

        public List<String> await() throws InterruptedException {
            return await(5000);
        }
    }
}
