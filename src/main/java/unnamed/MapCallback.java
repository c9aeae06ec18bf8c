/*
 * Receives one map request's outcome, delivered by ResponseHandler.
 */
package unnamed;

public interface MapCallback {
    void onResponse(BaseResponse response);

    void onFailure(String message);

    void onAuthError();

    void onNetworkError();
}
