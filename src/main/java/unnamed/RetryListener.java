/*
 * Single callback ResponseHandler runs to resend a failed request.
 */
package unnamed;

public interface RetryListener {
    void onReCall();
}
