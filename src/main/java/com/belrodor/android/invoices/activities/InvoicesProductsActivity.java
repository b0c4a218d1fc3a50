/*
 * Shows the selected company's products in an expandable list grouped by product group, built from
 * the local SQLite database and refreshed from the server through ProductController callbacks.
 * onCreate and reload both call createDataForListView, which fills the group-name array and the
 * name-to-products map that the adapter displays. onResume checks rights, registers analytics and
 * starts a refresh that fetches groups first and then products. Their callbacks stop the swipe
 * spinner where shown and reload from the database. The add, edit and delete dialogs either reload
 * when they close or hand the change to ProductController, whose success callback reloads.
 */
package com.belrodor.android.invoices.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrodor.android.R;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.UserRights;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.adapters.ExpandableProductListAdapter;
import com.belrodor.android.invoices.api.ProductController;
import com.belrodor.android.invoices.models.Product;
import com.belrodor.android.invoices.models.ProductGroup;
import com.belrodor.android.invoices.ui.AddProductDialog;
import com.belrodor.android.invoices.ui.ProductGroupDialog;
import com.belrodor.android.util.AppRater;
import com.belrodor.android.util.ErrorHandler;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.sentry.Sentry;
import io.sentry.event.UserBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
    Father activity of Products.

    Products are shown in expandable ListView, which is inited in "createDataForListView".

    -Hints-

    By clicking on action button on bottom right corner we add a new Product.

 */

public class InvoicesProductsActivity extends Activity
        implements ProductController.GetProducts, ProductController.GetProductsGroups,
        ProductController.DeleteProduct, ProductController.EditProductGroup{

    /**
     * Groups in display order; after createDataForListView index 0 is the placeholder "no group"
     * entry, so indexes here match productGroups and the list's group positions.
     */
    private ArrayList<ProductGroup> productsGroupsArrayList;
    /**
     * Scratch list replaced for each group during the build; afterwards it holds only the last
     * group's products.
     */
    private ArrayList<Product> productsArrayList;
    private ExpandableProductListAdapter adapter;
    private ExpandableListView listView;
    /**
     * Group names indexed by group position, also used as hashMap keys; two groups with the same
     * name share one key, and the later group's list replaces the earlier one.
     */
    private String[] productGroups;
    /**
     * Group name to that group's products, each list ending with the blank Product added in
     * createDataForListView.
     */
    private HashMap<String, ArrayList<Product>> hashMap;

    /**
     * Selected company; its defaultTaxRate seeds every new product built in addNewProduct.
     */
    private Company company;

    private SwipeRefreshLayout swipeRefresher;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoices_products);

        ErrorHandler.initSentry(this);
        SharedPreferences settings = getSharedPreferences("gekko", MODE_PRIVATE);
        Sentry.getContext().setUser(new UserBuilder().setEmail(settings.getString("email", "")).build());

        swipeRefresher = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);
        swipeRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh starts the same group-then-product fetch as onResume; the
                // spinner is cleared later in the controller callbacks.
                updateProductsAndProductGroups(null);
            }
        });


        MySQLiteHelper db = MySQLiteHelper.getInstance(this);
        company = db.getCompanyforId(getSharedPreferences("gekko", MODE_PRIVATE).getString("selected_company", ""));

        productsGroupsArrayList = db.getProductsGroupsForCompanyId(getSharedPreferences("gekko", MODE_PRIVATE).getString("selected_company", ""));


        // Must run before the adapter is built, because it fills the productGroups and hashMap
        // that the constructor receives.
        createDataForListView();


        adapter = new ExpandableProductListAdapter(InvoicesProductsActivity.this, this, productGroups, hashMap);


        listView = (ExpandableListView) findViewById(R.id.listview);

        RelativeLayout content = (RelativeLayout) findViewById(R.id.content_views);
        // Inflated without attaching, then added to content_views by hand, so the list can switch
        // to it when the adapter reports no items.
        View emptyView = getLayoutInflater().inflate(R.layout.adapter_no_items, content, false);
        content.addView(emptyView);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);


        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // Finds the tapped product through the group's name; the last child of every group
                // is the blank Product, so tapping it opens the dialog on an empty product.
                Product product = hashMap.get(productGroups[groupPosition]).get(childPosition);


                final AddProductDialog addProductDialog = new AddProductDialog(InvoicesProductsActivity.this, product, false);
                addProductDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                addProductDialog.setDialogResult(new AddProductDialog.OnMyDialogResult(){
                    public void finish(Product product) {
                        // Rebuilds from the database before closing so the saved change is visible
                        // at once.
                        reload();
                        addProductDialog.dismiss();
                    }
                });

                addProductDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                addProductDialog.show();
                return false;
            }
        });

        AppRater.checkForRating(this);


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs first; without invoice rights the content is hidden and the activity finishes when
        // the notice is dismissed, though the code below still runs.
        checkPermissions();

        MixpanelAPI mixpanel =
                MixpanelAPI.getInstance(InvoicesProductsActivity.this, "YOUR_MIXPANEL_TOKEN");
        JSONObject props = new JSONObject();
        try {
            props.put("platform", "hours app");
            // Stored as a string; an empty string is sent when is_premium is unset.
            props.put("premium", getSharedPreferences("gekko", MODE_PRIVATE).getString("is_premium", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanel.registerSuperProperties(props);
        mixpanel.identify(getSharedPreferences("gekko", MODE_PRIVATE).getString("email", ""));
        mixpanel.getPeople().identify(getSharedPreferences("gekko", MODE_PRIVATE).getString("email", ""));

        try {
            mixpanel.getPeople().set("hours app", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            mixpanel.getPeople().set("hours app platform", "android");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mixpanel.getPeople().showNotificationIfAvailable(this);

        // The refresh is asynchronous, so reload shows the current database contents now, and the
        // callbacks reload again when server data arrives.
        updateProductsAndProductGroups(null);
        reload();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only the positive button reaches the controller; the negative button has no listener and
     * just closes the dialog. On success deleteProductSuccess reloads the list.
     */
    public void deleteProduct(final Product product) {
        AlertDialog alertDialog = new AlertDialog.Builder(InvoicesProductsActivity.this)
                .setMessage(getResources().getString(R.string.invoices_product_delete_dialog_text))
                .setTitle(getResources().getString(R.string.invoices_product_delete_dialog_title))
                .setNegativeButton(getString(R.string.delete_no), null)
                .setPositiveButton(getString(R.string.delete_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ProductController.getInstance().deleteProduct(InvoicesProductsActivity.this, product);
                    }
                })
                .create();

        alertDialog.show();
    }

    /**
     * groupPosition indexes productsGroupsArrayList, which includes the placeholder at 0, so
     * position 0 passes the group with a null id.
     */
    public void editProductGroup(Integer groupPosition) {
        ProductGroup productGroup = new ProductGroup();
        productGroup = productsGroupsArrayList.get(groupPosition);

        final ProductGroupDialog productGroupDialog = new ProductGroupDialog(InvoicesProductsActivity.this, productGroup);
        productGroupDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Reloads on every dismiss, whether the dialog saved or was cancelled.
        productGroupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                reload();
            }
        });
        productGroupDialog.show();

    }

    public void addNewProduct(Integer groupPosition) {

        Product product = new Product();
        product.id = null;
        // Needs selected_company to hold a decimal integer string; if it is missing, getString
        // returns null and Integer.valueOf throws NumberFormatException.
        product.company_profile = Integer.valueOf(getSharedPreferences("gekko", MODE_PRIVATE).getString("selected_company", null));
        product.tax_rate = company.defaultTaxRate;

        // A null position from the action button and position 0, the placeholder, both leave
        // product.group unset. For position 2, the group is the second real group from the
        // database.
        if (groupPosition != null && groupPosition != 0) {
            ProductGroup group = new ProductGroup();
            group = productsGroupsArrayList.get(groupPosition);
            product.group = Integer.valueOf(group.id);
        }

        final AddProductDialog addProductDialog = new AddProductDialog(InvoicesProductsActivity.this, product, false);
        addProductDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Here the dialog is closed only after the reload; the dismiss listener below does
        // nothing.
        addProductDialog.setDialogResult(new AddProductDialog.OnMyDialogResult(){
            public void finish(Product product) {
                reload();
                addProductDialog.dismiss();
            }
        });

        addProductDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        addProductDialog.show();
    }

    public void createDataForListView() {
        // set the productGroups array and more here
        // prepare ChildItems for Product groups

        MySQLiteHelper db = MySQLiteHelper.getInstance(this);

        // Placeholder group with a null id and a localized name, standing for products without a
        // group.
        ProductGroup empty = new ProductGroup();
        empty.id = null;
        empty.name = getResources().getString(R.string.invoices_products_no_group);
        productsGroupsArrayList = db.getProductsGroupsForCompanyId(getSharedPreferences("gekko", MODE_PRIVATE).getString("selected_company", ""));
        // Inserted at index 0, so the first list group shows what the database returns for a null
        // group id.
        productsGroupsArrayList.add(0, empty);

        productGroups = new String[productsGroupsArrayList.size()];
        hashMap = new HashMap<>();
        int i = 0;
        // Example: the database returns groups A and B. productGroups becomes [no-group name, A,
        // B], and hashMap gets three entries, each list ending with a blank Product.
        for (ProductGroup productGroup : productsGroupsArrayList) {
            Product blankProduct = new Product();
            productsArrayList = new ArrayList<Product>();
            productGroups[i] = productGroup.name;

            // get correct Products
            productsArrayList = db.getProductsForProductGroup(productGroup.id, getSharedPreferences("gekko", MODE_PRIVATE).getString("selected_company", ""), null);
            // Gives every group, even one with no products, at least one child.
            productsArrayList.add(blankProduct);

            hashMap.put(productGroups[i], productsArrayList);
            i++;
        }
    }

    /**
     * createDataForListView builds new arrays instead of changing the old ones, so they must be
     * handed to the adapter before notifying it.
     */
    public void reload()
    {
        createDataForListView();
        adapter.setNewItems(productGroups, hashMap);
        adapter.notifyDataSetChanged();
        // Group 0 always exists because the placeholder is always inserted, so this never targets
        // a missing group.
        listView.expandGroup(0);

    }

    /**
     * Starts a two-step refresh. Groups are fetched first, and only their success fetches
     * products. The spinner stops once the groups fail or the products succeed or fail.
     */
    public void updateProductsAndProductGroups(View view) {
        // The activity itself receives the results, through getProductsGroupsSuccess or
        // getProductsGroupsFailure.
        ProductController.getInstance().getProductGroups(this, getSharedPreferences("gekko", MODE_PRIVATE).getString("selected_company", ""));
    }

    public void actionButtonPressed(View view) {
        // Passing null leaves the new product without a group.
        addNewProduct(null);
    }

    public void checkPermissions()
    {
        MySQLiteHelper sqLiteHelper = MySQLiteHelper.getInstance(this);
        // Rights are looked up per user and per selected company, with empty strings when either
        // preference is unset.
        UserRights rights = sqLiteHelper.getUserRights(getSharedPreferences("gekko", MODE_PRIVATE).getString("user_web_id", ""), getSharedPreferences("gekko", MODE_PRIVATE).getString("selected_company", ""));
        RelativeLayout content = (RelativeLayout) findViewById(R.id.content_views);
        Button actionButton = (Button)findViewById(R.id.action_button);

        if (rights.invoices) {
            content.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
        }
        else {
            content.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.permission_no_rights);
            alertDialogBuilder.setPositiveButton(R.string.ok, null);
            AlertDialog alertDialog = alertDialogBuilder.create();
            // Finishing on dismiss covers both the OK button and the back key, so the screen
            // cannot be used without rights.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            alertDialog.show();
        }
    }

    public void goBack(View view)
    {
        finish();
        // Called after finish so the slide-out animation replaces the default exit transition.
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    @Override
    public void getProductsSuccess() {
        swipeRefresher.setRefreshing(false);
        reload();
    }

    @Override
    public void getProductsFailure() {
        swipeRefresher.setRefreshing(false);
    }

    @Override
    public void getProductsGroupsSuccess() {
        // The second step: products are fetched only after groups succeed, and the spinner keeps
        // running until a products callback stops it.
        ProductController.getInstance().getProducts(this, getSharedPreferences("gekko", MODE_PRIVATE).getString("selected_company", ""));
    }

    @Override
    public void getProductsGroupsFailure() {
        // Even after a failed group fetch, the list is rebuilt from whatever the database already
        // holds.
        swipeRefresher.setRefreshing(false);
        reload();
    }

    @Override
    public void deleteProductSuccess() {
        // Reloads so the deleted product disappears from the list.
        swipeRefresher.setRefreshing(false);
        reload();
    }

    @Override
    public void deleteProductFailure() {
    }

    @Override
    public void editProductGroupFailure() {
    }
    @Override
    public void editProductGroupSuccess() {
    }
    @Override
    public Context getContext() {
        // Gives ProductController the activity itself as the Context for its callbacks.
        return InvoicesProductsActivity.this;
    }
}
