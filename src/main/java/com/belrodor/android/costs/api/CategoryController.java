/*
 * Uploads and fetches cost categories through the ApiCalls Retrofit interface, stores what the
 * server returns in the local SQLite store, and then notifies the caller. Callers implement
 * AddCategory or GetCategories. That interface supplies the Context used both to build the adapter
 * and to reach MySQLiteHelper, and it receives one success or failure callback per request.
 */
package com.belrodor.android.costs.api;

import android.content.Context;

import com.belrodor.android.api.ApiCalls;
import com.belrodor.android.api.CustomRestAdapter;
import com.belrodor.android.costs.models.CostCategory;
import com.belrodor.android.costs.models.LedgerCategory;
import com.belrodor.android.db.MySQLiteHelper;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CategoryController {

    /**
     * Shared instance, created lazily by getInstance; the controller keeps no other state, so
     * every caller uses the same object.
     */
    public static CategoryController instance;

    public interface AddCategory {
        void addCategorySuccess();

        void addCategoryFailure();

        Context getContext();
    }

    public interface GetCategories {
        void getCategoriesSuccess();

        void getCategoriesFailure();

        Context getContext();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CategoryController getInstance() {
        if (instance == null) {
            instance = new CategoryController();
        }
        return instance;
    }

    /**
     * Stores the copy the server returns rather than the passed category, and signals success only
     * after that local write has happened.
     */
    public void uploadCategory(final AddCategory caller, CostCategory category) {
        ApiCalls call = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true);

        call.addCategory(category, new Callback<CostCategory>() {
            @Override
            public void success(CostCategory costCategory, Response response) {
                // Wrapped in a one-element list because addCostCategories takes a list.
                ArrayList<CostCategory> categories = new ArrayList<>();
                categories.add(costCategory);
                MySQLiteHelper.getInstance(caller.getContext()).addCostCategories(categories);
                caller.addCategorySuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                caller.addCategoryFailure();
            }
        });
    }

    /**
     * Chains two requests: ledger categories first, then the cost categories for companyId. The
     * second request starts only after the first succeeds and its results are stored. Either
     * failure reports getCategoriesFailure, and if only the second fails, the ledger categories
     * already written stay stored.
     */
    public void getCategories(final GetCategories caller, final String companyId) {
        ApiCalls call = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true);

        call.getLedgerCategories(new Callback<ArrayList<LedgerCategory>>() {
            @Override
            public void success(ArrayList<LedgerCategory> ledgerCategories, Response response) {
                MySQLiteHelper.getInstance(caller.getContext()).addLedgerCategories(ledgerCategories);

                ApiCalls call = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true);

                call.getCategories(companyId, new Callback<ArrayList<CostCategory>>() {
                    @Override
                    public void success(ArrayList<CostCategory> costCategories, Response response) {
                        // Success is signalled only after both the ledger and the cost category
                        // lists have been written locally.
                        MySQLiteHelper.getInstance(caller.getContext()).addCostCategoriesFromRemote(costCategories);
                        caller.getCategoriesSuccess();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        caller.getCategoriesFailure();
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                caller.getCategoriesFailure();
            }
        });
    }
}
