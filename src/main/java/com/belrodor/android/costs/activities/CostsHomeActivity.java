/*
 * Shows the costs of one calendar quarter from the local database and keeps them in step with the
 * server. A single Calendar, lastDate, chooses the quarter. That quarter bounds both the local
 * query in reload and the server request in sync, and the header's arrows move it by three months
 * and then call both. reload is the one path from database to screen: it refills the adapter,
 * redraws the header and stops the refresh spinner. Every receipt or category answer from the
 * server except the single-receipt and image ones goes through it. The filters are kept as JSON
 * under "appFilters" in the "gekko" preferences, the same key setFilters writes.
 */
package com.belrodor.android.costs.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrodor.android.R;
import com.belrodor.android.banks.activities.BanksHomeActivity;
import com.belrodor.android.banks.models.BankAccount;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.UserRights;
import com.belrodor.android.costs.adapters.CostListAdapter;
import com.belrodor.android.costs.api.CategoryController;
import com.belrodor.android.costs.api.ReceiptController;
import com.belrodor.android.costs.models.Cost;
import com.belrodor.android.costs.ui.CostsFiltersView;
import com.belrodor.android.costs.ui.CustomCostsHeader;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.util.ErrorHandler;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The costs of one quarter from the local database, with the quarter's totals in the header and
 * the filters above the list. Pulling the list syncs the quarter with the server; a row opens the
 * cost, "+" takes a new receipt, and the bank account in the filters makes a cost from one of its
 * transactions.
 */
public class CostsHomeActivity extends Activity implements ReceiptController.ReceiptDelegate,
        CustomCostsHeader.ICustomCostHeader, CostsFiltersView.ICustomCostsFilters, CategoryController.GetCategories {

    /**
     * Starts at the current moment. quarter() reads only its year and month from it.
     */
    private Calendar lastDate;
    private AppFilters appFilters;
    private CostListAdapter adapter;
    private CustomCostsHeader header;
    private CostsFiltersView filters;
    private SwipeRefreshLayout swipeRefresher;
    private boolean filtersOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_costs_home);
        ErrorHandler.initSentry(this);
        lastDate = Calendar.getInstance();
        // Reads back the JSON that setFilters stores under the same key.
        appFilters = new Gson().fromJson(getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("appFilters", ""), AppFilters.class);

        adapter = new CostListAdapter(this, R.layout.adapter_cost_item, new ArrayList<Cost>());
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CostsHomeActivity.this, CostsEditActivity.class);
                // The clicked position indexes adapter.data directly, which reload replaces, so
                // the rows on screen and that list must stay in step.
                intent.putExtra("receipt", adapter.data.get(position));
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
            }
        });

        SharedPreferences prefs = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        // The "costs" right decides below whether the screen may stay open.
        // access_company_wide_resources is handed to the filters view.
        UserRights userRights = MySQLiteHelper.getInstance(this).getUserRights(prefs.getString("user_web_id", ""), companyId());
        filters = (CostsFiltersView) findViewById(R.id.costs_filters);
        filters.init(findViewById(R.id.content_views), this, appFilters);
        filters.setUsersPermissions(userRights.access_company_wide_resources);
        // The account last chosen in the banks screen, else the first
        BankAccount bankAccount = null;
        for (BankAccount account : MySQLiteHelper.getInstance(this).getBankAccounts(companyId())) {
            // The first account is taken, then replaced by any account whose id equals the saved
            // default. For example, with accounts A, B and C and default B, the result goes A,
            // then B. With no match the first account stays, and with no accounts null is passed
            // on.
            if (bankAccount == null || account.id.equals(prefs.getString("default_bankAccount", ""))) {
                bankAccount = account;
            }
        }
        filters.setBankAccount(bankAccount);
        filters.setBankAccountVisibility(true);
        findViewById(R.id.costs_banks_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CostsHomeActivity.this, BanksHomeActivity.class);
                intent.putExtra("new_cost_from_transaction", true);
                startActivity(intent);
            }
        });

        header = (CustomCostsHeader) findViewById(R.id.custom_costs_header);
        // The header gets the same adapter and filters view, so header.refresh in reload works
        // from the list already loaded.
        header.init(this, adapter, filters);

        // The same content_views view passed to filters.init is also the pull-to-refresh
        // container.
        swipeRefresher = (SwipeRefreshLayout) findViewById(R.id.content_views);
        swipeRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                sync();
            }
        });
        checkFiltersStatus();

        // This check runs after all setup, so the dialog sits over a built screen. Dismissing it
        // in any way finishes the activity.
        if (!userRights.costs) {
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.permission_no_rights).setPositiveButton(R.string.ok, null).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The local data shows at once, and the sync answer reloads again. The categories answer
        // also ends in reload.
        reload();
        sync();
        CategoryController.getInstance().getCategories(this, companyId());
    }

    private String companyId() {
        return getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "");
    }

    /**
     * The first and the last moment of the quarter of lastDate.
     */
    private Date[] quarter() {
        Calendar start = Calendar.getInstance();
        // clear() zeroes every field, including the time fields, so the start is local midnight of
        // the quarter's first day.
        start.clear();
        // Months count from 0, so integer division gives the quarter's first month. For August
        // (7), 7 / 3 * 3 = 6, which is July 1.
        start.set(lastDate.get(Calendar.YEAR), lastDate.get(Calendar.MONTH) / 3 * 3, 1);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 3);
        // Three months on, less one second. From July 1 this gives September 30 23:59:59, so the
        // end is inclusive.
        end.add(Calendar.SECOND, -1);
        return new Date[]{start.getTime(), end.getTime()};
    }

    public void reload() {
        Date[] quarter = quarter();
        adapter.setData(MySQLiteHelper.getInstance(this).getReceiptsForCompany(companyId(), quarter[0], quarter[1], appFilters));
        adapter.notifyDataSetChanged();
        header.refresh();
        // This also stops a spinner started by a pull, since every sync answer ends here.
        swipeRefresher.setRefreshing(false);
    }

    public void sync() {
        Date[] quarter = quarter();
        // The answer comes back through getReceiptsSuccess or getReceiptsFailure, and both reload
        // from the database.
        ReceiptController.getInstance().getReceipts(this, companyId(), quarter[0], quarter[1]);
    }

    public void checkFiltersStatus() {
        findViewById(R.id.filters_icon_status).setBackground(getResources().getDrawable(appFilters.costsFilters.areSet()
                ? R.drawable.filters_icon_status_set : R.drawable.filters_icon_status_empty));
    }

    // Header
    @Override
    public Date getLastDate() {
        return lastDate.getTime();
    }

    @Override
    public void nextPressed() {
        // Only the month matters to quarter(), so a clamped day does no harm. For example, January
        // 31 plus 3 months gives April 30, still the second quarter.
        lastDate.add(Calendar.MONTH, 3);
        reload();
        sync();
    }

    @Override
    public void previousPressed() {
        lastDate.add(Calendar.MONTH, -3);
        reload();
        sync();
    }

    // Filters
    @Override
    public void setFilters(AppFilters newFilters) {
        appFilters = newFilters;
        // commit() writes synchronously, so the next read of "appFilters" sees the new filters.
        getSharedPreferences("gekko", Context.MODE_PRIVATE).edit().putString("appFilters", new Gson().toJson(appFilters)).commit();
        checkFiltersStatus();
        // Filters apply only to the local query, so no sync is needed.
        reload();
    }

    @Override
    public void filtersViewStatus(boolean isOpen) {
        filtersOpen = isOpen;
    }

    public void openFilters(View view) {
        // 1 opens the filters and 0 closes them. filtersOpen comes from the view's own
        // filtersViewStatus callback.
        filters.animateFilters(filtersOpen ? 0 : 1);
    }

    // Buttons
    public void newCost(View view) {
        startActivity(new Intent(this, CameraActivity.class));
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
    }

    public void goBack(View view) {
        finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    // Server answers
    @Override
    public void getReceiptsSuccess() {
        reload();
    }

    @Override
    public void getReceiptsFailure() {
        // Failure still reloads, so the spinner stops and the local data stays shown.
        reload();
    }

    @Override
    public void uploadReceiptSuccess(Cost cost) {
        reload();
    }

    @Override
    public void uploadReceiptFailure() {
        reload();
        // The reload runs first, then the user is told the upload failed.
        Toast.makeText(this, R.string.costs_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void deleteReceiptSuccess() {
        reload();
    }

    @Override
    public void deleteReceiptFailure() {
        reload();
        // The same as an upload failure: reload, then the failure message.
        Toast.makeText(this, R.string.costs_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void getCategoriesSuccess() {
        // Rows are redrawn once categories arrive. A failed request leaves the list as it is.
        reload();
    }

    @Override
    public void getCategoriesFailure() {
    }

    @Override
    public void getReceiptSuccess() {
    }

    @Override
    public void getReceiptFailure() {
    }

    @Override
    public void downloadImageSuccess() {
    }

    @Override
    public void downloadImageFailure() {
    }

    @Override
    public Context getContext() {
        return this;
    }
}
