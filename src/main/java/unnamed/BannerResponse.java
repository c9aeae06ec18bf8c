/*
 * Gson reads the reply text into the list by field name; a reply without the key leaves it null
 * rather than empty.
 */
package unnamed;

import com.google.gson.Gson;

import java.util.List;

/**
 * The reply to "getBannerAds": the banners to rotate on the home screen.
 */
public class BannerResponse {

    private List<AdBanner> response;

    public static BannerResponse get(Object json) {
        return new Gson().fromJson(String.valueOf(json), BannerResponse.class);
    }

    public List<AdBanner> getResponse() {
        return response;
    }
}
