/*
 * Routes one Retrofit result to a MapCallback: OK goes to onResponse, other statuses and non-401
 * HTTP errors either call retryListener or, when shouldRetry is true, end in onFailure.
 */
package unnamed;

import io.reactivex.functions.Consumer;
import retrofit2.HttpException;
import retrofit2.Response;

public class ResponseHandler<T> {

    private RetryListener retryListener;
    private MapCallback callback;
    private boolean shouldRetry;

    public Consumer<T> onNext = response -> {
        // T must be a BaseResponse subtype, or this cast throws.
        BaseResponse baseResponse = (BaseResponse) response;
        if (baseResponse.getStatus().equals("OK")) {
            callback.onResponse(baseResponse);
        } else if (shouldRetry) {
            // Example: status X on the retry handler gives X;1.
            String bugsnagError = String.format("%s;%s", baseResponse.getStatus(), shouldRetry ? "1" : "2");
            callback.onFailure(bugsnagError);
        } else {
            retryListener.onReCall();
        }
    };

    public Consumer<Throwable> onError = throwable -> {
        if (throwable instanceof HttpException) {
            Response<?> response = ((HttpException) throwable).response();
            // 401 reports onAuthError with no retry, whichever handler sees it.
            if (response.code() == 401) {
                callback.onAuthError();
            } else if (shouldRetry) {
                // Example: HTTP 500 on the retry handler gives 5001, code and flag with no
                // separator.
                String bugsnagError = String.format("%s%s", response.code(), shouldRetry ? "1" : "2");
                callback.onFailure(bugsnagError);
            } else {
                retryListener.onReCall();
            }
        } else {
            // Other errors, such as I/O failures, go to onNetworkError without a retry.
            callback.onNetworkError();
        }
    };

    public ResponseHandler(RetryListener retryListener, MapCallback callback, boolean shouldRetry) {
        this.retryListener = retryListener;
        this.callback = callback;
        this.shouldRetry = shouldRetry;
    }

}
