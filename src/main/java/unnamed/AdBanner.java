/*
 * One banner's fields as Gson fills them from stored or received JSON. There are no setters, so
 * the values only come from parsing.
 */
package unnamed;

/**
 * A home-screen banner. url is below the image server address; action is "Link to website",
 * "Send an email" or "Make a call", and txtAction its link, address or number.
 */
public class AdBanner {

    private String url;
    private String action;
    private String txtAction;

    public String getUrl() {
        return url;
    }

    public String getAction() {
        return action;
    }

    public String getTxtAction() {
        return txtAction;
    }
}
