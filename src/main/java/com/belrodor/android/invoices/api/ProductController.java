/*
 * Wraps the product and product-group REST calls and keeps a local SQLite copy in step with the
 * server. Each operation pairs a callback interface with a method. The caller's Context builds the
 * API adapter and reaches the database, and the caller gets a success or failure call when the
 * request finishes. On success the cache is changed before the caller is told, so a success
 * handler that reloads from the database sees the new state. On failure nothing local changes.
 * Create, edit and delete also record an analytics event.
 */
package com.belrodor.android.invoices.api;

import android.content.Context;

import com.belrodor.android.api.ApiCalls;
import com.belrodor.android.api.CustomRestAdapter;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.models.Product;
import com.belrodor.android.invoices.models.ProductGroup;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Created lazily on the first getInstance call. The class holds no per-request state, so all
 * callers share this one object.
 */
public class ProductController {
    public static ProductController instance;

    public static ProductController getInstance() {
        if (ProductController.instance == null) {
            ProductController.instance = new ProductController();
        }
        return ProductController.instance;
    }

    /**
     * Caller contract for getProducts. getContext is called again inside the response handlers
     * after the request returns, not only when the request is sent.
     */
    public interface GetProducts {
        void getProductsSuccess();

        void getProductsFailure();

        Context getContext();
    }

    /**
     * Read calls pass false as the adapter's third flag, and write calls pass true.
     */
    public void getProducts(final GetProducts caller, final String companyId) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true).getProducts(companyId, new Callback<ArrayList<Product>>() {
            @Override
            public void success(ArrayList<Product> products, Response response) {
                // Runs deleteProductsForCompanyId before addProduct, so the fresh list is stored
                // after the clear instead of being removed by it.
                MySQLiteHelper.getInstance(caller.getContext()).deleteProductsForCompanyId(companyId);
                MySQLiteHelper.getInstance(caller.getContext()).addProduct(products);
                // The caller is notified only after both database calls have returned.
                caller.getProductsSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                // The cache is left untouched on failure, so earlier cached products stay
                // available.
                caller.getProductsFailure();
            }
        });
    }

    public interface AddProduct {
        void addProductSuccess(String productId);

        void addProductFailure();

        Context getContext();
    }

    /**
     * The success parameter shadows the argument. The object that is cached, and whose id goes
     * back to the caller, is the server's response, not the product that was sent.
     */
    public void addProduct(final AddProduct caller, Product product) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true).addProduct(product, new Callback<Product>() {
            @Override
            public void success(Product product, Response response) {
                // Wrapped in a one-element list because the database's addProduct takes a list.
                ArrayList<Product> products = new ArrayList<>();
                products.add(product);
                MySQLiteHelper.getInstance(caller.getContext()).addProduct(products);
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
                mixpanel.track("Products: create");
                caller.addProductSuccess(product.id);
            }

            @Override
            public void failure(RetrofitError error) {
                caller.addProductFailure();
            }
        });
    }

    public interface EditProduct {
        void editProductSuccess();

        void editProductFailure();

        Context getContext();
    }

    /**
     * Sends the product under its own id and, as with creation, caches the server's response
     * object through the same addProduct database call.
     */
    public void editProduct(final EditProduct caller, Product product) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true).editProduct(product.id, product, new Callback<Product>() {
            @Override
            public void success(Product product, Response response) {
                ArrayList<Product> products = new ArrayList<>();
                products.add(product);
                MySQLiteHelper.getInstance(caller.getContext()).addProduct(products);
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
                mixpanel.track("Products: edit");
                caller.editProductSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                caller.editProductFailure();
            }
        });
    }

    public interface DeleteProduct {
        void deleteProductSuccess();

        void deleteProductFailure();

        Context getContext();
    }

    /**
     * The response body is ignored. The local row is removed by the id of the product passed in,
     * which is why the parameter is final.
     */
    public void deleteProduct(final DeleteProduct caller, final Product product) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true).deleteProduct(product.id, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // Analytics is recorded before the database delete, and the caller is notified
                // last.
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
                mixpanel.track("Products: delete");
                MySQLiteHelper.getInstance(caller.getContext()).deleteProduct(product.id);
                caller.deleteProductSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                caller.deleteProductFailure();
            }
        });
    }

    public interface GetProductsGroups {
        void getProductsGroupsSuccess();

        void getProductsGroupsFailure();

        Context getContext();
    }

    /**
     * Same flow as getProducts: the company's cached groups are cleared, then the server's list is
     * inserted, then the caller is notified.
     */
    public void getProductGroups(final GetProductsGroups caller, final String companyId) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true).getProductsGroups(companyId, new Callback<ArrayList<ProductGroup>>() {
            @Override
            public void success(ArrayList<ProductGroup> productsGroups, Response response) {
                MySQLiteHelper.getInstance(caller.getContext()).deleteProductsGroupsForCompanyId(companyId);
                MySQLiteHelper.getInstance(caller.getContext()).addProductGroup(productsGroups);
                caller.getProductsGroupsSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                caller.getProductsGroupsFailure();
            }
        });
    }

    public interface AddProductGroup {
        void addProductGroupSuccess(String productGroupId);

        void addProductGroupFailure();

        Context getContext();
    }

    /**
     * The group that is cached, and whose id is passed to the caller, is the server's response
     * object, not the argument.
     */
    public void addProductGroup(final AddProductGroup caller, ProductGroup productGroup) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true).addProductGroup(productGroup, new Callback<ProductGroup>() {
            @Override
            public void success(ProductGroup productGroup, Response response) {
                // Insert to database so it is cached
                ArrayList<ProductGroup> pgToInsert = new ArrayList<>();
                pgToInsert.add(productGroup);
                MySQLiteHelper.getInstance(caller.getContext()).addProductGroup(pgToInsert);

                MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
                mixpanel.track("Product group: create");

                caller.addProductGroupSuccess(productGroup.id);
            }

            @Override
            public void failure(RetrofitError error) {
                caller.addProductGroupFailure();
            }
        });
    }

    public interface EditProductGroup {
        void editProductGroupSuccess();

        void editProductGroupFailure();

        Context getContext();
    }

    /**
     * Sends the group under its id and stores the response through the same addProductGroup
     * database call used for creation.
     */
    public void editProductGroup(final EditProductGroup caller, ProductGroup productGroup) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true).editProductGroup(productGroup.id, productGroup, new Callback<ProductGroup>() {
            @Override
            public void success(ProductGroup productGroup, Response response) {
                // Insert to database so it is cached
                ArrayList<ProductGroup> pgToInsert = new ArrayList<>();
                pgToInsert.add(productGroup);
                MySQLiteHelper.getInstance(caller.getContext()).addProductGroup(pgToInsert);

                MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
                mixpanel.track("Product group: edit");

                caller.editProductGroupSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                caller.editProductGroupFailure();
            }
        });
    }

    public interface DeleteProductGroup {
        void deleteProductGroupSuccess();

        void deleteProductGroupFailure();

        Context getContext();
    }

    /**
     * Removes the cached group by the id of the argument, because the JSON response is not read.
     */
    public void deleteProductGroup(final DeleteProductGroup caller, final ProductGroup productGroup) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true).deleteProductGroup(productGroup.id, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
                mixpanel.track("Product group: delete");
                MySQLiteHelper.getInstance(caller.getContext()).deleteProductGroup(productGroup.id);
                caller.deleteProductGroupSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                caller.deleteProductGroupFailure();
            }
        });
    }
}
