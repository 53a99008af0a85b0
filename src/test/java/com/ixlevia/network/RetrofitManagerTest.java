/*
 * Exercises RetrofitManager against the mock server: builder settings reaching the OkHttp client,
 * base url validation, the service cache, envelope unwrapping by execute versus executeRawData,
 * lifecycle-bound silencing, global headers and per-request base url routing. MockWebServer
 * answers in the order responses were enqueued, so each test enqueues them in the order its
 * requests go out and then compares a Recorder's full event list.
 */
package com.ixlevia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ixlevia.network.baseserver.BaseHttpResult;
import com.trello.rxlifecycle3.android.ActivityEvent;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.net.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

import retrofit2.http.GET;

public class RetrofitManagerTest extends NetTestSupport {

    /** An envelope whose subclass handles failure codes itself. */
    public static class OwnResult<T> extends BaseHttpResult<T> {
        @Override
        public boolean parseOtherExceptionResult() {
            return true;
        }
    }

    public interface OwnApi {
        @GET("users")
        Observable<OwnResult<String>> user();
    }

    @Test
    public void builderSettingsReachClientAndBadBaseUrlsAreRefused() {
        init(RetrofitManager.RetrofitBuilder.newBuilder().connectTimeout(1234).readTimeout(2345).writeTimeout(3456));
        // The call factory is cast to OkHttpClient to read back the three timeouts; the checks
        // also expect no proxy and no network interceptors.
        OkHttpClient client = (OkHttpClient) RetrofitManager.getRetrofit().callFactory();
        assertEquals(server.url("/api/"), RetrofitManager.getRetrofit().baseUrl());
        assertEquals(Arrays.asList(1234, 2345, 3456), Arrays.asList(client.connectTimeoutMillis(), client.readTimeoutMillis(), client.writeTimeoutMillis()));
        assertSame(Proxy.NO_PROXY, client.proxy());
        assertEquals(Collections.emptyList(), client.networkInterceptors());

        // null, an empty array, an empty string and a non-http scheme each must throw
        // IllegalArgumentException when getInstance builds from the builder, which happens because
        // retrofit was reset to null just before.
        for (String[] baseUrls : new String[][]{null, {}, {""}, {"ftp://host/"}}) {
            RetrofitManager.retrofit = null;
            RetrofitManager.builder = RetrofitManager.RetrofitBuilder.newBuilder().baseUrls(baseUrls);
            try {
                RetrofitManager.getInstance();
                fail("accepted " + Arrays.toString(baseUrls));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void createCachesServicesUntilRemovedAndNeedsInit() {
        Api api = init();
        RetrofitManager manager = RetrofitManager.getInstance();
        assertSame(api, manager.create(Api.class));
        // A second create returns the cached proxy; removeSevice drops one service and
        // clearService drops all, so create builds a new one after each.
        manager.removeSevice(Api.class);
        Api second = manager.create(Api.class);
        assertNotSame(api, second);
        manager.clearService();
        assertNotSame(second, manager.create(Api.class));

        // With appContext cleared, create is expected to throw IllegalArgumentException.
        RetrofitManager.appContext = null;
        try {
            manager.create(Api.class);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void executeUnwrapsTheEnvelope() throws Exception {
        Api api = init();
        enqueue("{\"code\":200,\"msg\":\"ok\",\"data\":\"alice\"}");
        enqueue("{\"code\":200,\"msg\":\"ok\"}");
        // Four responses for four calls: the loop takes the first three and the OwnApi call the
        // last. Code 200 with data gives succeed with the data, 200 without data gives
        // succeed:null, and 401 passes the server's msg to onFailed.
        enqueue("{\"code\":401,\"msg\":\"login first\"}");
        enqueue("{\"code\":401,\"msg\":\"login first\"}");
        String[][] expected = {
                {"start", "succeed:alice", "complete"},
                {"start", "succeed:null", "complete"},
                {"start", "failed:login first", "complete"}};
        for (String[] events : expected) {
            Recorder<String> callback = new Recorder<>();
            RetrofitManager.getInstance().execute(api.user(), callback);
            assertEquals(Arrays.asList(events), callback.await());
        }
        Recorder<String> callback = new Recorder<>();
        RetrofitManager.getInstance().execute(RetrofitManager.getInstance().create(OwnApi.class).user(), callback);
        // Same 401 as before, but OwnResult handles failures itself, so the message is empty.
        assertEquals(Arrays.asList("start", "failed:", "complete"), callback.await());
    }

    @Test
    public void executeRawDataPassesTheBodyOn() throws Exception {
        Api api = init();
        // executeRawData hands the whole envelope to onSucceed even for code 500, so the third
        // event is complete and data holds the envelope with its msg.
        enqueue("{\"code\":500,\"msg\":\"raw\"}");
        Recorder<BaseHttpResult<String>> envelope = new Recorder<>();
        RetrofitManager.getInstance().executeRawData(api.user(), envelope);
        assertEquals("complete", envelope.await().get(2));
        assertEquals("raw", envelope.data.getMsg());

        // With isJson(false) a String-typed service receives the plain body.
        api = init(RetrofitManager.RetrofitBuilder.newBuilder().isJson(false));
        enqueue("plain text");
        Recorder<String> text = new Recorder<>();
        RetrofitManager.getInstance().executeRawData(api.text(), text);
        assertEquals(Arrays.asList("start", "succeed:plain text", "complete"), text.await());
    }

    @Test
    public void destroyedLifecycleSilencesTheAnswer() throws Exception {
        Api api = init();
        // The 300 ms header delay keeps both answers from arriving before DESTROY is emitted.
        MockResponse late = new MockResponse().setBody("{\"code\":200,\"data\":\"late\"}").setHeadersDelay(300, TimeUnit.MILLISECONDS);
        server.enqueue(late);
        server.enqueue(late);
        Recorder<String> enveloped = new Recorder<>();
        Recorder<BaseHttpResult<String>> raw = new Recorder<>();
        BehaviorSubject<ActivityEvent> lifecycle = BehaviorSubject.create();
        RetrofitManager.getInstance().execute(api.user(), lifecycle, enveloped);
        RetrofitManager.getInstance().executeRawData(api.user(), lifecycle, raw);
        // After DESTROY neither callback gets succeed, failed or complete, only the start recorded
        // before it; await(1000) runs the looper past the delay so a late delivery would show.
        lifecycle.onNext(ActivityEvent.DESTROY);
        enveloped.await(1000);
        assertEquals(Collections.singletonList("start"), enveloped.events);
        assertEquals(Collections.singletonList("start"), raw.events);
    }

    @Test
    public void globalHeadersAreSentWhenTheyHaveAValue() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", "secret");
        // Empty and null values are expected to be left out of the request rather than sent.
        headers.put("X-Empty", "");
        headers.put("X-Null", null);
        Api api = init(RetrofitManager.RetrofitBuilder.newBuilder().header(headers));
        enqueue("{\"code\":200,\"data\":\"a\"}");
        RetrofitManager.getInstance().execute(api.user(), new Recorder<String>());
        // takeRequest blocks until the server has received the request, so no await is needed
        // before reading its headers.
        RecordedRequest request = server.takeRequest();
        assertEquals("secret", request.getHeader("X-Token"));
        assertNull(request.getHeader("X-Empty"));
        assertNull(request.getHeader("X-Null"));
    }

    @Test
    public void routingHeadersSwitchTheBaseUrl() throws Exception {
        MockWebServer other = new MockWebServer();
        other.start();
        try {
            Api api = init(RetrofitManager.RetrofitBuilder.newBuilder()
                    .baseUrls(server.url("/api/").toString(), other.url("/v2/").toString(), refusingUrl("/closed/")));
            for (int i = 0; i < 2; i++) {
                enqueue("{\"code\":200,\"data\":\"a\"}");
                other.enqueue(new MockResponse().setBody("{\"code\":200,\"data\":\"b\"}"));
            }
            Recorder<String> callback = new Recorder<>();
            // baseUrlIndex "1" sends the request to the second base url with "users" appended, and
            // the routing header is stripped before sending.
            RetrofitManager.getInstance().execute(api.user("1"), callback);
            assertEquals("succeed:b", callback.await().get(1));
            RecordedRequest request = other.takeRequest();
            assertEquals("/v2/users", request.getPath());
            assertNull(request.getHeader("baseUrlIndex"));

            // A baseUrls header replaces the base url for this call only and is stripped as well.
            RetrofitManager.getInstance().execute(api.userAt(other.url("/other/").toString()), new Recorder<String>());
            request = other.takeRequest();
            assertEquals("/other/users", request.getPath());
            assertNull(request.getHeader("baseUrls"));

            callback = new Recorder<>();
            // Index 2 routes to the refusing url, so the failure carries the network error
            // message.
            RetrofitManager.getInstance().execute(api.user("2"), callback);
            assertEquals("failed:Network error", callback.await().get(1));

            // An index past the list ("3") or not a number ("x") leaves the request on the first
            // base url, with the header sent on unchanged; these two calls take the two responses
            // enqueued on the main server.
            for (String index : new String[]{"3", "x"}) {
                RetrofitManager.getInstance().execute(api.user(index), new Recorder<String>());
                request = server.takeRequest();
                assertEquals("/api/users", request.getPath());
                assertEquals(index, request.getHeader("baseUrlIndex"));
            }
        } finally {
            other.shutdown();
        }
    }
}
