/*
 * Unwraps a BaseHttpResult into its data for the RxJava map step, throwing otherwise so that
 * CallbackObserver.onError chooses how the failure is reported.
 */
package app.net.mapper;

import com.ixlevia.network.R;
import com.ixlevia.network.RetrofitManager;
import com.ixlevia.network.baseserver.BaseHttpResult;

import io.reactivex.functions.Function;

/**
 * Http result mapper
 */
public class ResultMapper<T> implements Function<BaseHttpResult<T>, T> {

    @Override
    public T apply(BaseHttpResult<T> result) throws Exception {
        if(result != null){
            if(result.isSuccess()){
                if(result.getData() != null){
                    return result.getData();
                }else{
                    // CallbackObserver turns this into onSucceed(null) rather than a failure.
                    throw new EmptyDataException();
                }
            }else{
                // When this returns true the ApiException carries an empty message, so onFailed
                // receives an empty string.
                if(result.parseOtherExceptionResult()){
                    throw new ApiException("");
                }else{
                    throw new ApiException(result.getMsg());
                }
            }
        }
        // A null result is reported with the network error string.
        throw new ApiException(RetrofitManager.getString(R.string.wms_network_network_error));
    }
}
