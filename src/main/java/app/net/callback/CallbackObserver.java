/*
 * Adapts an RxJava Observer to a NetCallback by checking connectivity on subscribe, forwarding
 * each item as a success and turning each error into a user-facing message. Each path that reaches
 * the callback ends with callback.onComplete, sent from onSubscribe, onNext or onError rather than
 * from the stream's own completion. Messages and the connectivity check go through
 * RetrofitManager, so RetrofitManager.init must have run first.
 */
package app.net.callback;

import app.net.mapper.ApiException;
import app.net.mapper.EmptyDataException;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonParseException;
import com.ixlevia.network.R;
import com.ixlevia.network.RetrofitManager;
import com.ixlevia.network.callback.NetCallback;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.ParseException;

import org.json.JSONException;

import retrofit2.adapter.rxjava2.HttpException;

public class CallbackObserver<T> implements Observer<T> {

    /**
     * May be null; every callback call is guarded, so a null callback only silences reporting.
     */
    public NetCallback<T> callback;

    public CallbackObserver(NetCallback<T> callback) {
        this.callback = callback;
    }


    @Override
    public void onSubscribe(Disposable d) {
        // Without a network the request is disposed before it runs, and the callback gets onNoNet
        // then onComplete but never onStart.
        if (!isNetworkAvailable()) {
            if (callback != null) {
                callback.onNoNet();
                callback.onComplete();
            }
            d.dispose();
        } else {
            if (callback != null) {
                callback.onStart();
            }
        }
    }


    @Override
    public void onNext(T t) {
        if (callback != null) {
            // onComplete follows each item; Retrofit call observables emit at most one.
            callback.onSucceed(t);
            callback.onComplete();
        }
    }

    @Override
    public void onError(Throwable e) {
        // The order of checks picks the message: ApiException passes on the server's text, which
        // may be empty, while transport and parsing types map to fixed resource strings.
        String resultMsg = null;
        if (e instanceof HttpException) {
            resultMsg = RetrofitManager.getString(R.string.wms_network_server_error);

        } else if (e instanceof JsonParseException || e instanceof JSONException || e instanceof ParseException) {
            resultMsg = RetrofitManager.getString(R.string.wms_network_data_error);

        } else if (e instanceof ConnectException || e instanceof SocketException || e instanceof SocketTimeoutException) {
            resultMsg = RetrofitManager.getString(R.string.wms_network_network_error);
        } else if (e instanceof ApiException) {
            resultMsg = e.getMessage();
        } else if (e instanceof EmptyDataException) {
            this.onNext(null);
            return;
        } else {
            resultMsg = RetrofitManager.getString(R.string.wms_network_unknow_error);
        }

        if (callback != null) {
            callback.onFailed(resultMsg);
            callback.onComplete();
        }
    }


    /**
     * Stream completion, including the end of a lifecycle binding, sends nothing to the callback.
     */
    @Override
    public void onComplete() {

    }



    /**
     * Reads the stored application context, so it needs init to have run; true only when an active
     * network reports both isConnected and state CONNECTED.
     */
    public static boolean isNetworkAvailable() {
        Context context = RetrofitManager.getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.isConnected()) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
