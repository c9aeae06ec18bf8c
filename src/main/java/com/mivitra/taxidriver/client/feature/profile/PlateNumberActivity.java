/*
 * Lets the driver pick a vehicle from the server's car list and switch to it. onCreate attaches
 * the adapter and, through runDelayed, sends a "getCars" socket request. onSocketResponse routes
 * that reply to loadCars, which preselects the currently stored vehicle and scrolls to it. The
 * save menu item sends "setVehicle" with the selected car's id. A reply code of 1 stores the
 * returned vehicle, posts the CarInfo on the event bus and sends "bookIn", whose reply ends in
 * finishBooking. The "from" extra decides whether finishing also reopens the main screen.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import butterknife.BindView;

import com.avisbudget.driverplus.generic.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CarInfo;
import unnamed.ComponentClassList;
import unnamed.DialogUtils;
import unnamed.AppState;
import unnamed.ScreenEvent;
import unnamed.SocketRequest;
import unnamed.DeviceDatabase;
import unnamed.AppSettings;
import unnamed.VehicleInfo;
import unnamed.SocketResponse;
import unnamed.PlateNumberAdapter;

public class PlateNumberActivity extends AppState implements
		SearchView.OnQueryTextListener,
		SearchView.OnCloseListener {

	private PlateNumberAdapter plateAdapter;
	/**
	 * Origin read from the "from" extra, defaulting to 0. Only the value 1 makes finishBooking
	 * post the class list and open QUpMainActivity; ProfileFragment starts this screen with 2.
	 */
	private int source = 0;

	@BindView(R.id.lvPlateNumber)
	ListView lvPlateNumber;

	public static Intent getIntent(Context context, int source) {
		Intent intent = new Intent(context, PlateNumberActivity.class);
		// CLEAR_TOP brings an existing instance in the task forward and clears the activities
		// above it, instead of stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("from", source);
		return intent;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.plate_number_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		source = getIntent().getIntExtra("from", 0);
		plateAdapter = new PlateNumberAdapter(this);
		lvPlateNumber.setAdapter(plateAdapter);
		plateAdapter.notifyDataSetChanged();

		// The reply arrives later in onSocketResponse under the "getCars" method name, not as a
		// return value here.
		runDelayed(this::requestCars);
	}

	/**
	 * Request cars from the server.
	 */
	private void requestCars() {
		SocketRequest request = new SocketRequest("getCars", this);
		callSocket(request);
	}

	/**
	 * Shows the cars returned by the server.
	 *
	 * @param cars The list of cars.
	 */
	private void loadCars(JSONArray cars) {
		// Gson parses the array's JSON text, and the TypeToken keeps the generic element type, so
		// each entry is built as a CarInfo.
		List<CarInfo> carInfo = new Gson().fromJson(cars.toString(),
				new TypeToken<List<CarInfo>>() {
				}.getType());

		if (carInfo != null && !carInfo.isEmpty()) {
			AppSettings appSettings = AppSettings.getInstance(this);

			String vehicleId = appSettings.getVehicle().getVehicleId();

			// An empty or null id in AppSettings falls back to the vehicle stored in
			// DeviceDatabase, so a previously chosen car can still be preselected.
			if (TextUtils.isEmpty(vehicleId)) {
				vehicleId = DeviceDatabase.getInstance(this).getVehicle().getVehicleId();
			}

			plateAdapter.setSelectedVehicleId(vehicleId);
			plateAdapter.addAll(carInfo);

			// The scroll goes through runDelayed after addAll, so getSelectedPosition is read
			// against the filled adapter.
			runDelayed(() -> {
				int position = plateAdapter.getSelectedPosition();
				lvPlateNumber.smoothScrollToPosition(position);
			});
		} else {
			// A null or empty list only shows the none_veh toast, and the list stays empty.
			DialogUtils.showToast(this, getString(R.string.none_veh), true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_save_search, menu);

		MenuItem item = menu.findItem(R.id.actionSearch);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);

		SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
		searchView.setIconified(true);

		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Every other item, including the home button, closes the screen; returning true marks the
		// event as handled in all cases.
		if (id == R.id.action_save_plate) {
			saveSelectedPlate();
		} else {
			finish();
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		// Closes with from_right_to_left as the enter animation and no exit animation.
		overridePendingTransition(R.anim.from_right_to_left, 0);
	}

	/**
	 * Saves the selected plate and updates the app.
	 */
	private void saveSelectedPlate() {
		// Without a selected car the message is shown and no request is sent, so no progress
		// dialog is left open.
		if (plateAdapter == null || plateAdapter.getSelectedCar() == null) {
			DialogUtils.showMessage(this, getString(R.string.deselected_plate_number));
			return;
		}

		// Selected plate.
		DialogUtils.showProgress(this);

		String id = plateAdapter.getSelectedCar().get_id();
		SocketRequest request = new SocketRequest(id, "setVehicle", this);
		callSocket(request);
	}

	/**
	 * Unsuccessful responses only close the progress dialog, so no branch below runs for them.
	 */
	@Override
	public void onSocketResponse(String method, SocketResponse response) {
		// Any unsuccessful reply, whatever its method, only closes the progress dialog opened for
		// it.
		if (!response.isSuccess()) {
			DialogUtils.closeMessage();
			return;
		}

		switch (method) {
			case "setVehicle":
				JSONObject object = (JSONObject) response.getModel();
				try {
					int code = object.getInt("code");

					// Only code 1 proceeds. Any other code, or a missing "code" or "vehicle" key
					// caught as JSONException, just closes the progress dialog.
					if (code == 1) {
						CarInfo carInfo = plateAdapter.getSelectedCar();
						// Store locally.
						VehicleInfo vehicle = new Gson().fromJson(object.getString("vehicle"), VehicleInfo.class);
						DeviceDatabase.getInstance(this).addVehicle(vehicle);
						AppSettings appSettings = AppSettings.getInstance(this);
						appSettings.addVehicle(vehicle);
						// After a vehicle switch the join-queue flag is cleared before booking in
						// again.
						appSettings.setJoinQueue(false);
						// Notify subscribers of the selected car.
						eventBus.post(carInfo);
						// Book in with the new vehicle.
						SocketRequest request = new SocketRequest("bookIn", this);
						callSocket(request);
					} else {
						DialogUtils.closeMessage();
					}
				} catch (JSONException error) {
					DialogUtils.closeMessage();
					error.printStackTrace();
				}
				break;
			case "bookIn":
				// The model's string form is read as an integer. Status 1 is saved as the driver
				// status, and other values leave it unchanged; finishBooking runs in every case.
				int driverStatus = Integer.parseInt(response.getModel().toString());
				if (driverStatus == 1) {
					AppSettings.getInstance(this).updateStatusDriver(1);
				}
				finishBooking();
				break;
			case "getCars":
				JSONArray cars = (JSONArray) response.getModel();
				loadCars(cars);
				break;
		}
	}

	/**
	 * Finishes the booking and dismiss the page.
	 */
	private void finishBooking() {
		DialogUtils.closeMessage();

		// Only source 1 posts a list holding SelectCarActivity and opens QUpMainActivity with
		// ScreenEvent(1); every source then finishes this screen.
		if (source == 1) {
			List<Class<?>> classes = new ArrayList<>();
			classes.add(SelectCarActivity.class);
			eventBus.post(new ComponentClassList(classes));

			openActivity(QUpMainActivity.class, new ScreenEvent(1));
		}

		finish();
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if (plateAdapter != null) {
			// Each text change filters the adapter's rows. Returning false leaves the default
			// handling to SearchView.
			plateAdapter.getFilter().filter(newText);
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onClose() {
		return false;
	}
}
