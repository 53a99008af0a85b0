/*
 * Registers BooleanTypeAdapter on a custom Gson handed to the builder, then checks through one
 * list of mixed JSON values how each maps to a Boolean.
 */
package com.ixlevia.network.common;

import static org.junit.Assert.assertEquals;

import com.google.gson.GsonBuilder;
import com.ixlevia.network.NetTestSupport;
import com.ixlevia.network.RetrofitManager;
import com.ixlevia.network.baseserver.BaseHttpResult;

import io.reactivex.Observable;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import retrofit2.http.GET;

public class BooleanTypeAdapterTest extends NetTestSupport {

    public interface FlagsApi {
        @GET("flags")
        Observable<BaseHttpResult<List<Boolean>>> flags();
    }

    @Test
    public void givenGsonReadsBooleansFromNumbersAndStrings() throws Exception {
        init(RetrofitManager.RetrofitBuilder.newBuilder()
                .gson(new GsonBuilder().registerTypeAdapter(Boolean.class, new BooleanTypeAdapter()).create()));
        enqueue("{\"code\":200,\"data\":[true,false,0,1,2,\"true\",\"FALSE\",\"0\",\"\",\"yes\",null]}");
        Recorder<List<Boolean>> callback = new Recorder<>();
        RetrofitManager.getInstance().execute(RetrofitManager.getInstance().create(FlagsApi.class).flags(), callback);
        callback.await();
        // Traced in order: numbers 0 give false while 1 and 2 give true; strings "true" and "yes"
        // give true, "FALSE", "0" and "" give false; JSON null stays null.
        assertEquals(Arrays.asList(true, false, false, true, true, true, false, false, false, true, null), callback.data);
    }
}
