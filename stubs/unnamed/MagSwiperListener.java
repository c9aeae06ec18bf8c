package unnamed;

/**
 * Stand-in for the card-swipe reader SDK (not served): the reader's callbacks, as MagSwiperDevice
 * makes them.
 */
public interface MagSwiperListener {

    void onReceiveMsgToConnect();

    void onReceiveMsgConnected();

    void onReceiveMsgDisconnected();

    void onReceiveMsgTimeout(String msg);

    void onReceiveMsgToSwipeCard();

    /** cardData is in the form SwipeData reads. */
    void onReceiveMsgCardData(byte untreatedCardType, byte[] cardData);

    void onReceiveMsgProcessingCardData();

    void onReceiveMsgFailureInfo(int failure, String description);

    void onReceiveMsgToCalibrateReader();

    void onReceiveMsgAutoConfigProgress(int progressValue);

    void onReceiveMsgAutoConfigCompleted(AutoConfigInfo configProps);

    void onReceiveMsgCommandResult(int cmdIdentifier, byte[] response);

    /** Asked before the reader does something the user may refuse, such as connecting. */
    boolean getUserGrant(int permissionIdentifier, String tag);
}
