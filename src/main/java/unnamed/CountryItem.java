/*
 * Builds the phone picker's country list from a raw CSV resource and gives each entry its display
 * pieces: name, dial prefix, emoji flag and flag drawable id. getList reads the whole file again
 * on every call. The other methods derive their results from the stored ISO code or calling code
 * alone.
 */
package unnamed;

import android.content.res.Resources;

import com.avisbudget.driverplus.generic.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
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

    /**
     * The countries of res/raw/countries.csv, one "ISO,calling code,name" a line.
     */
    public static List<CountryItem> getList(Resources resources) {
        List<CountryItem> items = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                resources.openRawResource(R.raw.countries), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 3 keeps any commas after the second inside the name, so "XX,1,Name,
                // Extra" keeps "Name, Extra" whole; lines with fewer than three fields are
                // skipped.
                String[] parts = line.split(",", 3);
                if (parts.length == 3) {
                    // The calling code must be an integer; otherwise NumberFormatException
                    // propagates out of getList.
                    items.add(new CountryItem(parts[2], parts[0], Integer.parseInt(parts[1])));
                }
            }
        } catch (IOException e) {
            // On a read error the countries read so far are returned.
            e.printStackTrace();
        }
        return items;
    }

    public String getName() {
        return name;
    }

    /** The text an AutoCompleteTextView filters on and shows once picked. */
    @Override
    public String toString() {
        return name;
    }

    public String getIso() {
        return iso;
    }

    /**
     * The flag as text: the ISO code's letters as regional indicator symbols.
     */
    public String getFlag() {
        StringBuilder flag = new StringBuilder();
        for (char c : iso.toUpperCase(Locale.US).toCharArray()) {
            // Each letter maps by its offset from 'A', so 'U' becomes 0x1F1E6 + 20.
            flag.appendCodePoint(0x1F1E6 + c - 'A');
        }
        return flag.toString();
    }

    public String getCountryCodeStr() {
        return "+" + countryCode;
    }

    /**
     * The flag drawable named after the ISO code, e.g. "us"; 0 when the app has none.
     */
    public int getResId(Resources resources) {
        // getIdentifier looks the name up at run time in the package of the R class.
        return resources.getIdentifier(iso.toLowerCase(Locale.US), "drawable", R.class.getPackage().getName());
    }
}
