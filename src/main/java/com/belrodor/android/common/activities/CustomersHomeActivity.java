/*
 * Shows the selected company's contacts from the local database and keeps them current. The
 * filters come from a JSON copy of AppFilters in the preferences, and go back there whenever the
 * filters view changes them. loadCustomers turns the filters into database conditions and then
 * narrows the rows by the search text. Each resume and each pull-to-refresh asks
 * CustomerController to sync contacts and projects, and a successful sync lists the database
 * again. The header, filters view and bottom sheet call back through the interfaces this activity
 * implements.
 */
package com.belrodor.android.common.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrodor.android.R;
import com.belrodor.android.common.api.CustomerController;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.common.models.ContactsFilters;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.ui.CustomCustomersHeader;
import com.belrodor.android.common.ui.CustomersBottomSheetDialogFragment;
import com.belrodor.android.common.ui.CustomersFiltersView;
import com.belrodor.android.db.MySQLiteHelper;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The selected company's contacts, with search, archived/type filters and a sheet to phone or
 * e-mail a contact. A row opens the contact, "+" creates one; pull or resume syncs the list.
 */
public class CustomersHomeActivity extends FragmentActivity implements CustomCustomersHeader.ICustomCustomersHeader,
        CustomersFiltersView.ICustomCustomersFilters, CustomersBottomSheetDialogFragment.BottomSheetListener, CustomerController.GetCustomer {

    /**
     * Read from the preferences in onCreate and replaced by setFilters.
     */
    private AppFilters appFilters;
    private CustomersFiltersView customersFilters;
    /**
     * The filters view keeps this up to date through filtersViewStatus, and the header reads it
     * back.
     */
    private Boolean filtersOpen = false;
    /**
     * An empty search matches every name, since every string contains the empty string.
     */
    private String searchText = "";
    private ArrayAdapter<Customer> adapter;
    private SwipeRefreshLayout swipeRefresher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customers_home);

        // Parsed once here; later changes come in through setFilters rather than a new read.
        appFilters = new Gson().fromJson(getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("appFilters", ""), AppFilters.class);

        customersFilters = (CustomersFiltersView) findViewById(R.id.customers_filters);
        customersFilters.init(findViewById(R.id.content_views), this, appFilters);
        ((CustomCustomersHeader) findViewById(R.id.custom_customers_header)).init(this);

        adapter = new ArrayAdapter<Customer>(this, R.layout.adapter_customer_item, R.id.customer_name) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The parent has already put the contact's toString into R.id.customer_name, and
                // the next line overwrites it with the name field.
                View row = super.getView(position, convertView, parent);
                final Customer customer = getItem(position);
                ((TextView) row.findViewById(R.id.customer_name)).setText(customer.name);
                // Set again on each bind because rows are recycled and must open the sheet for the
                // contact now shown.
                row.findViewById(R.id.customer_contact).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomersBottomSheetDialogFragment.newInstance().showBS(getSupportFragmentManager(), "Customer Bottom Sheet", customer);
                    }
                });
                return row;
            }
        };
        ListView list = (ListView) findViewById(R.id.customers_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CustomersHomeActivity.this, CustomerEditActivity.class);
                // Only the id goes along; the edit screen loads the contact from the database.
                intent.putExtra("customer_id", adapter.getItem(position).id);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
            }
        });

        swipeRefresher = (SwipeRefreshLayout) findViewById(R.id.content_views);
        swipeRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncCustomers();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stored contacts show at once, and the sync then refreshes them through
        // getCustomersSuccess.
        loadCustomers();
        syncCustomers();
    }

    private void syncCustomers() {
        CustomerController.getInstance().getCustomerAndProjects(this, getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", ""));
    }

    /**
     * Lists the stored contacts that pass the filters and whose name holds the search text.
     */
    private void loadCustomers() {
        ContactsFilters filters = appFilters.contactsFilters;
        // All archived states: no archive condition; only archived: null (see getCustomersForCompanyId)
        Boolean archived = filters.archivedStatus.equals("fl_customers_archived_enabled") ? Boolean.TRUE
                : filters.archivedStatus.equals("fl_customers_archived_only") ? null : Boolean.FALSE;
        // Both stay null for any supplierStatus other than the three named below.
        Boolean customer = null;
        Boolean supplier = null;
        if (filters.supplierStatus.equals("fl_customers_customers_only")) {
            customer = true;
            supplier = false;
        } else if (filters.supplierStatus.equals("fl_customers_suppliers_only")) {
            customer = false;
            supplier = true;
        } else if (filters.supplierStatus.equals("fl_customers_customers_both")) {
            customer = true;
            supplier = true;
        }
        String companyId = getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "");
        ArrayList<Customer> customers = new ArrayList<>();
        // Type and archive conditions go to the database query, while the name search runs here
        // and ignores case.
        for (Customer c : MySQLiteHelper.getInstance(this).getCustomersForCompanyId(companyId, customer, supplier, archived)) {
            if (c.name.toLowerCase().contains(searchText.toLowerCase()))
                customers.add(c);
        }
        // clear then addAll replaces the whole list, and ArrayAdapter notifies the ListView on
        // each change by default.
        adapter.clear();
        adapter.addAll(customers);
    }

    public void newCustomer(View v) {
        startActivity(new Intent(this, CustomerEditActivity.class));
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
    }

    public void newProject(View v) {
        startActivity(new Intent(this, NewProjectActivity.class));
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
    }

    public void goBack(View v) {
        finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    @Override
    public void showFilters() {
        customersFilters.animateFilters(1);
    }

    @Override
    public void hideFilters() {
        customersFilters.animateFilters(0);
    }

    @Override
    public Boolean getFiltersViewStatus() {
        return filtersOpen;
    }

    @Override
    public void searchText(String textToSearch) {
        searchText = textToSearch;
        loadCustomers();
    }

    @Override
    public void filtersViewStatus(boolean isVisible) {
        filtersOpen = isVisible;
    }

    @Override
    public void setFilters(AppFilters appFilters) {
        this.appFilters = appFilters;
        SharedPreferences.Editor editor = getSharedPreferences("gekko", Context.MODE_PRIVATE).edit();
        editor.putString("appFilters", new Gson().toJson(appFilters));
        // commit writes synchronously, so the filters are stored before the list is rebuilt.
        editor.commit();
        loadCustomers();
    }

    @Override
    public void onBSPhoneClicked(String phone) {
        // ACTION_DIAL only opens the dialer with the number; the user still places the call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    @Override
    public void onBSEmailClicked(String email) {
        // The mailto URI makes only e-mail apps answer.
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
    }

    @Override
    public void getCustomersSuccess() {
        // Stops the pull-to-refresh spinner, which the failure callback also does; after a failed
        // sync the listed contacts stay.
        swipeRefresher.setRefreshing(false);
        loadCustomers();
    }

    @Override
    public void getCustomersFailure() {
        swipeRefresher.setRefreshing(false);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
