package unnamed;

import android.content.res.Resources;

import com.avisbudget.driverplus.generic.R;

import java.util.Locale;

/**
 * A country in the sign-in phone picker: its name, ISO code (e.g. "US") and calling code (e.g. 1).
 */
public class CountryItem {

    private final String name;
    private final String iso;
    private final int countryCode;

    public CountryItem(String name, String iso, int countryCode) {
        this.name = name;
        this.iso = iso;
        this.countryCode = countryCode;
    }

    public String getName() {
        return name;
    }

    public String getCountryCodeStr() {
        return "+" + countryCode;
    }

    /**
     * The flag drawable named after the ISO code, e.g. "us"; 0 when the app has none.
     */
    public int getResId(Resources resources) {
        return resources.getIdentifier(iso.toLowerCase(Locale.US), "drawable", R.class.getPackage().getName());
    }
}
