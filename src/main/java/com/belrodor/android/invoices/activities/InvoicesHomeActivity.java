/*
 * Lists one quarter's invoices for the selected company from the local database, with header
 * totals and user and status filters. The quarter is the one holding lastDate; the header's
 * previous and next buttons move it by three months. Each resume, quarter change or pull to
 * refresh shows the database first and then asks InvoiceController for the quarter from the
 * server, whose success reloads the list. Filter changes are saved as JSON in preferences and
 * applied by reloading. A tap opens an invoice still only on the device in the editor and any
 * other in the viewer.
 */
package com.belrodor.android.invoices.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrodor.android.R;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.UserRights;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.adapters.InvoiceListAdapter;
import com.belrodor.android.invoices.api.InvoiceController;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.invoices.ui.CustomInvoicesHeader;
import com.belrodor.android.invoices.ui.InvoicesFiltersView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The invoices of one quarter, from the local database, with the quarter's totals and the user and
 * status filters. Pull to refresh fetches the quarter from the server.
 */
public class InvoicesHomeActivity extends FragmentActivity implements InvoiceController.InvoiceDelegate,
        CustomInvoicesHeader.ICustomInvoiceHeader, InvoicesFiltersView.ICustomInvoicesFilters {

    private AppFilters appFilters;
    private String companyId;
    // The quarter shown is the one holding this date
    private Date lastDate = new Date();
    private boolean filtersVisible = false;

    private CustomInvoicesHeader header;
    private InvoicesFiltersView filtersView;
    private InvoiceListAdapter adapter;
    private SwipeRefreshLayout swipeRefresher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoices_home);

        SharedPreferences preferences = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        companyId = preferences.getString("selected_company", "");
        // The filters saved by setFilters are read back here.
        appFilters = new Gson().fromJson(preferences.getString("appFilters", ""), AppFilters.class);

        // Users without company-wide access see only their own invoices
        UserRights rights = MySQLiteHelper.getInstance(this).getUserRights(preferences.getString("user_web_id", ""), companyId);
        // The restriction is applied each time the screen is created, on top of whatever filters
        // were saved.
        if (!rights.access_company_wide_resources) {
            appFilters.invoicesFilters.userId = preferences.getString("user_web_id", "");
        }

        filtersView = findViewById(R.id.invoices_filters);
        filtersView.init(findViewById(R.id.content_views), this, appFilters);
        // The filters view is told the user's rights so it can limit the user filter to match.
        filtersView.setUsersPermissions(rights.access_company_wide_resources);

        header = findViewById(R.id.invoices_header_view);
        header.init(this);

        adapter = new InvoiceListAdapter(this, R.layout.adapter_invoice_item, new ArrayList<Invoice>());
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Invoice invoice = adapter.data.get(position);
                // An invoice not yet on the server is still a draft of the editor
                Intent intent = new Intent(InvoicesHomeActivity.this, invoice.localStatus == 2 ? InvoicesEditActivity.class : InvoicesViewActivity.class);
                intent.putExtra("invoice", invoice);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
            }
        });

        swipeRefresher = findViewById(R.id.content_views);
        swipeRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped by either invoices callback.
                sync();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The database is shown first so the list appears at once; the server fetch then refreshes
        // it when it succeeds.
        reload();
        sync();
    }

    /**
     * First and last second of the quarter of lastDate.
     */
    private Date[] quarter() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(lastDate);
        // Month / 3 * 3 gives the quarter's first month: any August date, month 7, becomes 6, so
        // the start is 1 July at 00:00:00.000.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) / 3 * 3, 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date start = cal.getTime();
        // Three months on is 1 October; one second back gives 30 September 23:59:59 as the
        // quarter's end.
        cal.add(Calendar.MONTH, 3);
        cal.add(Calendar.SECOND, -1);
        return new Date[]{start, cal.getTime()};
    }

    public void reload() {
        Date[] quarter = quarter();
        // The list is rebuilt from the database for the quarter and current filters, and the
        // header refreshes its totals.
        adapter.setData(MySQLiteHelper.getInstance(this).getInvoicesForCompany(companyId, quarter[0], quarter[1], appFilters));
        adapter.notifyDataSetChanged();
        header.refresh();
    }

    public void sync() {
        Date[] quarter = quarter();
        // The fetch covers the same range as reload; getInvoicesSuccess then reloads from the
        // database.
        InvoiceController.getInstance().getInvoices(this, companyId, quarter[0], quarter[1]);
    }

    public void newInvoice(View v) {
        startActivity(new Intent(this, InvoicesNewActivity.class));
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
    }

    public void goToProducts(View v) {
        startActivity(new Intent(this, InvoicesProductsActivity.class));
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
    }

    public void goBack(View v) {
        finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    @Override
    public void previousPressed() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(lastDate);
        // Moving any date back three months stays in the previous quarter; Calendar clamps the
        // day, so 31 May becomes the end of February.
        cal.add(Calendar.MONTH, -3);
        lastDate = cal.getTime();
        reload();
        sync();
    }

    @Override
    public void nextPressed() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(lastDate);
        cal.add(Calendar.MONTH, 3);
        lastDate = cal.getTime();
        reload();
        sync();
    }

    @Override
    public Boolean getFiltersViewStatus() {
        return filtersVisible;
    }

    @Override
    public Date getLastDate() {
        return lastDate;
    }

    @Override
    public void showFilters() {
        filtersView.animateFilters(1);
    }

    @Override
    public void hideFilters() {
        filtersView.animateFilters(0);
    }

    @Override
    public void updateFiltersTaxAmounts(double tax, double retentionTax) {
        filtersView.setTaxAmounts(tax, retentionTax);
    }

    @Override
    public void setFilters(AppFilters appFilters) {
        this.appFilters = appFilters;
        // Saved so the next onCreate starts with the same filters.
        getSharedPreferences("gekko", Context.MODE_PRIVATE).edit().putString("appFilters", new Gson().toJson(appFilters)).apply();
        reload();
    }

    @Override
    public void filtersViewStatus(boolean isVisible) {
        filtersVisible = isVisible;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void getInvoicesSuccess() {
        // The spinner is stopped whichever way the fetch ends; only success reloads.
        swipeRefresher.setRefreshing(false);
        reload();
    }

    @Override
    public void getInvoicesFailure() {
        swipeRefresher.setRefreshing(false);
    }

    @Override
    public void addInvoiceSuccess(String invoiceReference) {
        // Both outcomes of an add reload the list from the database.
        reload();
    }

    @Override
    public void addInvoiceFailure() {
        reload();
    }

    /**
     * The other invoice callbacks are for requests this screen never makes.
     */
    @Override
    public void getInvoiceSuccess(String invoiceReference) {
    }

    @Override
    public void getInvoiceFailure() {
    }

    @Override
    public void deleteInvoiceSuccess() {
    }

    @Override
    public void deleteInvoiceFailure() {
    }

    @Override
    public void editInvoiceSuccess() {
    }

    @Override
    public void editInvoiceFailure() {
    }

    @Override
    public void markAsSentSuccess() {
    }

    @Override
    public void markAsSentFailure() {
    }

    @Override
    public void getInvoiceNumberSuccess(String data) {
    }

    @Override
    public void getInvoiceNumberFailure() {
    }

    @Override
    public void addCreditedInvoiceSuccess(String data) {
    }

    @Override
    public void addCreditedInvoiceFailure() {
    }

    @Override
    public void sendInvoiceSuccess() {
    }

    @Override
    public void sendInvoiceFailure() {
    }

    @Override
    public void downloadPDFSuccess() {
    }

    @Override
    public void downloadPDFFailure() {
    }
}
