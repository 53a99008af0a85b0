/*
 * Checks that NetCallbackAdapter passes each of the five callback events to the wrapped callback
 * in the order they are fired, and that a null target makes every event a no-op.
 */
package com.ixlevia.network.callback;

import static org.junit.Assert.assertEquals;

import com.ixlevia.network.NetTestSupport.Recorder;

import java.util.Arrays;

import org.junit.Test;

public class NetCallbackAdapterTest {

    private static void fireAll(NetCallback<String> callback) {
        callback.onStart();
        callback.onNoNet();
        callback.onSucceed("data");
        callback.onFailed("message");
        callback.onComplete();
    }

    @Test
    public void forwardsEveryEventAndIgnoresAMissingCallback() {
        Recorder<String> target = new Recorder<>();
        fireAll(new NetCallbackAdapter<String>(target));
        assertEquals(Arrays.asList("start", "noNet", "succeed:data", "failed:message", "complete"), target.events);
        // No assertion: the test passes if no event throws.
        fireAll(new NetCallbackAdapter<String>(null));
    }
}
