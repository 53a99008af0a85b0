/*
 * Checks which message a callback's onFailed receives for each kind of failure on
 * RetrofitManager's execute path, and that an offline device stops a request before it is sent.
 * Every failure case goes through assertFails, which expects exactly start, the failure message
 * and complete, in that order.
 */
package app.net.callback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixlevia.network.NetTestSupport;
import com.ixlevia.network.RetrofitManager;
import com.ixlevia.network.baseserver.BaseHttpResult;

import io.reactivex.Observable;

import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CallbackObserverTest extends NetTestSupport {

    /**
     * A fresh Recorder per call, and await idles the main looper so callbacks posted there arrive
     * before the list is compared.
     */
    private void assertFails(Observable<BaseHttpResult<String>> call, String message) throws Exception {
        Recorder<String> callback = new Recorder<>();
        RetrofitManager.getInstance().execute(call, callback);
        assertEquals(Arrays.asList("start", "failed:" + message, "complete"), callback.await());
    }

    @Test
    public void errorsBecomeTheStringResourcesMessages() throws Exception {
        Api api = init();
        // An HTTP 500 with no body is expected as "Server error", while a JSON array where an
        // envelope object belongs is expected as "Data error".
        server.enqueue(new MockResponse().setResponseCode(500));
        assertFails(api.user(), "Server error");
        enqueue("[\"not an envelope\"]");
        assertFails(api.user(), "Data error");

        // refusingUrl sends the baseUrls header to a shut-down server, so the connection fails and
        // is reported as "Network error".
        assertFails(api.userAt(refusingUrl("/")), "Network error");

        // An error raised without any request, of a type the other cases don't cover, falls
        // through to "Unknown error".
        assertFails(Observable.<BaseHttpResult<String>>error(new IllegalStateException()), "Unknown error");
    }

    @Test
    public void noNetworkIsReportedAndNothingIsSent() throws Exception {
        Api api = init();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the shadowed ConnectivityManager reports the device as
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        enqueue("{\"code\":200,\"data\":\"a\"}");
        Recorder<String> callback = new Recorder<>();
        RetrofitManager.getInstance().execute(api.user(), callback);
        // The sleep leaves time for a request to reach the server had one been sent, so the zero
        // count below proves none was.
        Thread.sleep(200);
        assertEquals(Arrays.asList("noNet", "complete"), callback.events);
        assertEquals(0, server.getRequestCount());
    }
}
