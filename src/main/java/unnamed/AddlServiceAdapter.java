/*
 * Extends the fee list with a check box per row. addAll seeds the ticks from each service's active
 * flag, and the box listeners change only the local set. getSelectedServices copies the ticks onto
 * the services, and getTotalFee sums the fees of what is ticked.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.avisbudget.driverplus.generic.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The services list of the pending receipt: each service has a check box, checked at first when
 * the service is active. Ticks are kept here and written to the services only when
 * getSelectedServices is called (OK), so a cancelled dialog changes nothing.
 */
public class AddlServiceAdapter extends AddlServicesAdapter {

    /**
     * AddlService does not override equals or hashCode, so this set matches services by instance:
     * the ones the adapter holds and returns from getItem.
     */
    private final Set<AddlService> checked = new HashSet<>();

    public AddlServiceAdapter(Context context) {
        super(context, R.layout.item_addl_service);
    }

    @Override
    public void addAll(@NonNull Collection<? extends AddlService> services) {
        super.addAll(services);
        // Only services that arrive already active start ticked; a service added inactive starts
        // unticked.
        for (AddlService service : services) {
            if (service.isActive()) {
                checked.add(service);
            }
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        AddlService service = getItem(position);
        // The box is the name view; the listener is dropped first so a recycled row does not
        // untick the service it showed before.
        CheckBox box = view.findViewById(R.id.addl_name);
        box.setOnCheckedChangeListener(null);
        // The state comes from the set rather than the view, so a recycled row shows the right
        // tick for its new item.
        box.setChecked(checked.contains(service));
        box.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                checked.add(service);
            } else {
                checked.remove(service);
            }
        });
        return view;
    }

    /**
     * Every listed service, each marked active as its box is ticked: the form a booking's
     * services take, so the list can be shown again as the saved selection.
     */
    public List<AddlService> getSelectedServices() {
        List<AddlService> services = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            AddlService service = getItem(i);
            // This is the only place the services themselves change: each listed service's flag is
            // overwritten to match its tick.
            service.setActive(checked.contains(service));
            services.add(service);
        }
        return services;
    }

    /**
     * Sums over the set rather than the list, so only ticked services count. With nothing ticked
     * the total is 0, for example ticks at 2.5 and 4.0 give 6.5.
     */
    public double getTotalFee() {
        double total = 0;
        for (AddlService service : checked) {
            total += service.getFee();
        }
        return total;
    }
}
