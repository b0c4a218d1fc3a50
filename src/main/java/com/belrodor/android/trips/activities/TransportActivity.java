/*
 * Shows the selected company's vehicles in a grid and opens NewTransportActivity to add a vehicle
 * or edit the one tapped. onCreate asks TransportController to fetch vehicles, and
 * getTransportsSuccess rebuilds the grid from the local database. onResume rebuilds the grid as
 * well, so changes saved on the form appear on return, and then rechecks the user's trips rights.
 */
package com.belrodor.android.trips.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ScrollView;

import com.belrodor.android.R;
import com.belrodor.android.common.models.UserRights;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.trips.adapters.TransportAdapter;
import com.belrodor.android.trips.api.TransportController;
import com.belrodor.android.trips.models.Transport;
import com.belrodor.android.util.ErrorHandler;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;

public class TransportActivity extends Activity implements TransportController.TransportDelegate {

    /**
     * Kept as a field so the click listener reads the vehicle at the tapped position from the
     * adapter currently shown.
     */
    private TransportAdapter transportAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transports);

        MixpanelAPI.getInstance(this, "MIXPANEL_TOKEN_PLACEHOLDER");
        ErrorHandler.initSentry(this);

        // The result arrives through getTransportsSuccess, which reloads the grid from the
        // database.
        TransportController.getInstance().getTransports(this);
    }

    @Override
    protected void onPause(){
        super.onPause();

    }
    @Override
    protected void onResume(){
        super.onResume();
        //SET OVERVIEW
        setupGridTransports();
        checkPermissions();
    }

    /**
     * Reads the stored vehicles for the selected company and sizes the grid by hand before
     * attaching a new adapter.
     */
    public void setupGridTransports(){
        GridView gridTransports = (GridView) findViewById(R.id.gridview_transports);
        SharedPreferences settings = getSharedPreferences(
                "gekko", 0);
        MySQLiteHelper dbHelper = MySQLiteHelper.getInstance(this);
        ArrayList<Transport> transports = dbHelper.getTransports(settings.getString("selected_company",""),true);

        ViewGroup.LayoutParams layoutParams = gridTransports.getLayoutParams();
        // One slot is added to the vehicle count and each row holds three, at 100 dp per row; for
        // example, 5 vehicles give ceil(6/3) = 2 rows, or 200 dp.
        float numberOfRows = (float)((int) Math.ceil((transports.size()+1) / 3.0F));
        int height = (int) (numberOfRows*100);
        // Converts the dp height to pixels for the current screen density.
        int heightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
        layoutParams.height = heightInPixels;
        gridTransports.setLayoutParams(layoutParams);
        transportAdapter =new TransportAdapter(this, R.layout.adapter_transport_item,transports,"","",true,false);
        gridTransports.setAdapter(transportAdapter);
        gridTransports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                Intent intent = new Intent(TransportActivity.this, NewTransportActivity.class);

                // Passing the tapped vehicle makes NewTransportActivity open in edit mode.
                intent.putExtra("transport", transportAdapter.getItem(position));
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);

            }
        });
    }
    /**
     * Without trips rights the grid and action button are hidden, and dismissing the dialog closes
     * the screen.
     */
    public void checkPermissions(){
        SharedPreferences settings = getSharedPreferences(
                "gekko", 0);
        MySQLiteHelper dbHelper = MySQLiteHelper.getInstance(this);
        UserRights userRights = dbHelper.getUserRights(settings.getString("user_web_id",""),settings.getString("selected_company", ""));
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
        Button actionButton = (Button) findViewById(R.id.button_action);
        if(userRights.trips){
            scrollView.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
        }else{
            scrollView.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.permission_no_rights);
            builder.setPositiveButton(R.string.ok,null);
            final AlertDialog alertDialog = builder.create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            });
            alertDialog.show();
        }

    }

    @Override
    public void getTransportsSuccess() {
        // Rebuilds the grid from the database once the fetch has succeeded.
        setupGridTransports();
    }
    @Override
    public void getTransportsFailure() {
    }
    @Override
    public void addTransportSuccess() {
    }
    @Override
    public void editTransportSuccess() {
    }
    @Override
    public void addTransportFailure() {
    }

    @Override
    public void editTransportFailure() {
    }

    @Override
    public Context getContext() {
        return this;
    }
    public void goToAddTransport(View view) {
        // No extra is added, so the form starts with a new vehicle.
        Intent intent = new Intent(this, NewTransportActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
    }

    public void goBack(View view) {
        this.finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }
}
