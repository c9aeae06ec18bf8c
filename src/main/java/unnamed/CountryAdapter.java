/*
 * Binds CountryItem entries to rows of the item_country_drop layout, for both the closed spinner
 * view and its drop-down list. Each row is inflated once, and its name, code and flag views are
 * cached in a holder set as the view's tag. Recycled rows reuse that holder. The list starts
 * empty, so items must be added through the inherited ArrayAdapter methods before anything shows.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;

public class CountryAdapter extends ArrayAdapter<CountryItem> {
    private LayoutInflater inflater;
    /**
     * Kept so each item can resolve its flag drawable id while a row is bound.
     */
    private Resources resources;

    public CountryAdapter(Context context) {
        // Resource id 0 is passed because both view methods inflate their own layout instead of
        // leaving it to ArrayAdapter.
        super(context, 0);
        resources = context.getResources();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        CountryViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_country_drop, parent, false);
            holder = new CountryViewHolder();
            holder.mNameView = convertView.findViewById(R.id.country_name);
            holder.mCodeView = convertView.findViewById(R.id.country_code);
            holder.imvFlag = convertView.findViewById(R.id.imvFlag);
            convertView.setTag(holder);
        } else {
            holder = (CountryViewHolder)convertView.getTag();
        }

        CountryItem item = getItem(position);
        // A null item leaves a recycled row showing the previous country's text and flag.
        if (item != null) {
            holder.mNameView.setText(item.getName());
            holder.mCodeView.setText(item.getCountryCodeStr());
            holder.imvFlag.setBackgroundResource(item.getResId(resources));
        }
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_country_drop, parent, false);
            holder = new CountryViewHolder();
            holder.mNameView = convertView.findViewById(R.id.country_name);
            holder.mCodeView = convertView.findViewById(R.id.country_code);
            holder.imvFlag = convertView.findViewById(R.id.imvFlag);
            convertView.setTag(holder);
        } else {
            holder = (CountryViewHolder)convertView.getTag();
        }

        CountryItem item = getItem(position);
        if (item != null) {
            holder.mNameView.setText(item.getName());
            holder.mCodeView.setText(item.getCountryCodeStr());
            holder.imvFlag.setBackgroundResource(item.getResId(resources));
        }
        return convertView;
    }

    /**
     * Lets findViewById run only once per inflated row.
     */
    static class CountryViewHolder {
        public TextView mNameView;
        public TextView mCodeView;
        public ImageView imvFlag;
    }
}
