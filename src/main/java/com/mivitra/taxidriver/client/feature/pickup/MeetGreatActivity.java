/*
 * Shows the passenger name from the "name" extra in the layout's name view, with the "title" extra
 * as the screen title. The static getIntent builds the Intent that carries both, and the screen
 * reacts to no socket events.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;

import unnamed.AppState;
import unnamed.SocketResponse;

/**
 * The meet and greet sign: the passenger's name in large type, to hold up at the pickup, with
 * the booking's step as the title.
 */
public class MeetGreatActivity extends AppState {

    /**
     * This static builder takes parameters, so it does not hide the Activity's own getIntent(),
     * which onCreate reads.
     */
    public static Intent getIntent(Context context, String passengerName, String title) {
        Intent intent = new Intent(context, MeetGreatActivity.class);
        intent.putExtra("name", passengerName);
        intent.putExtra("title", title);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.meet_great_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        TextView name = findById(R.id.tvPassengerName);
        name.setText(getIntent().getStringExtra("name"));
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
    }
}
