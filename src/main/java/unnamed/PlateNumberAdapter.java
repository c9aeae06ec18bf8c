/*
 * Keeps the choice as a vehicle id plus a cached CarInfo. The id drives the radio marks as rows
 * are drawn, while the cache lets getSelectedCar answer even when the filtered list no longer
 * holds the car. setSelectedVehicleId drops the cache, so the next getSelectedCar looks the id up
 * among the rows now shown; a tap on a row sets both at once. Every change calls
 * notifyDataSetChanged, so only the chosen row stays marked.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;

/**
 * The fleet's cars to choose from: plate number, type and car number, with a mark on the chosen
 * one. A tap on a row chooses its car. The list filters by plate number (CarInfo.toString).
 */
public class PlateNumberAdapter extends ArrayAdapter<CarInfo> {

    /**
     * Compared with TextUtils.equals, so a null id marks any car whose _id is also null.
     */
    private String selectedVehicleId;
    private CarInfo selectedCar;

    public PlateNumberAdapter(Context context) {
        super(context, 0);
    }

    /**
     * Marks the car whose _id is vehicleId, the one the driver drives now.
     */
    public void setSelectedVehicleId(String vehicleId) {
        selectedVehicleId = vehicleId;
        selectedCar = null;
        notifyDataSetChanged();
    }

    /**
     * The chosen car, kept even while a filter hides it; null when none is chosen.
     */
    public CarInfo getSelectedCar() {
        if (selectedCar == null) {
            int position = indexOfSelected();
            if (position >= 0) {
                // Caches the car found now, so it survives a later filter that hides it.
                selectedCar = getItem(position);
            }
        }
        return selectedCar;
    }

    /**
     * The chosen car's row in the list as shown, or the first row.
     */
    public int getSelectedPosition() {
        // A car that is not among the shown rows gives 0, the same as the first row, so this value
        // alone can't tell the two apart.
        return Math.max(indexOfSelected(), 0);
    }

    private int indexOfSelected() {
        // getCount and getItem see only the filtered rows, so a car the filter hides is not found.
        for (int i = 0; i < getCount(); i++) {
            if (TextUtils.equals(getItem(i).get_id(), selectedVehicleId)) {
                return i;
            }
        }
        return -1;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        PlateViewHolder holder;
        // Views are looked up once per inflated row and kept in the holder tag for reuse by
        // recycled rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_plate_number, parent, false);
            holder = new PlateViewHolder();
            holder.plateNumber = convertView.findViewById(R.id.tvPlateNumberItem);
            holder.carType = convertView.findViewById(R.id.tvCarTypeItem);
            holder.carNumber = convertView.findViewById(R.id.tvCarNumberItem);
            holder.selected = convertView.findViewById(R.id.rbPlateSelected);
            convertView.setTag(holder);
        } else {
            holder = (PlateViewHolder) convertView.getTag();
        }
        CarInfo car = getItem(position);
        if (car != null) {
            holder.plateNumber.setText(car.getPlateNumber());
            holder.carType.setText(car.getType() == null ? null : car.getType().getName());
            holder.carNumber.setText(car.getVhcId());
            holder.selected.setChecked(TextUtils.equals(car.get_id(), selectedVehicleId));
            // Set on every bind, because a recycled row may now show another car; the listener
            // captures this row's car.
            convertView.setOnClickListener(view -> {
                selectedVehicleId = car.get_id();
                selectedCar = car;
                notifyDataSetChanged();
            });
        }
        return convertView;
    }

    static class PlateViewHolder {
        TextView plateNumber, carType, carNumber;
        RadioButton selected;
    }
}
