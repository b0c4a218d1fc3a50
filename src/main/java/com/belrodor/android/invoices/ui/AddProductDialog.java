/*
 * Creates or edits one product for a company in a dialog, and can create a new product group
 * first. The constructor loads the company, its product groups and its tax rates from the local
 * database, fills the widgets from the product and wires listeners that write switch, spinner and
 * tax-rate choices straight into mProduct as the user changes them. Save goes ahead only for
 * premium companies; otherwise it logs a Mixpanel upgrade event and opens a premium dialog.
 * saveSettings validates the input, then either asks ProductController to add the group, whose
 * success callback sets the new group id and continues with saveProduct, or calls saveProduct
 * directly. The add or edit success callback reloads the stored product and hands it to the
 * OnMyDialogResult listener.
 */
package com.belrodor.android.invoices.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.common.dialogs.DynamicPremiumDialog;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.TaxRate;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.api.ProductController;
import com.belrodor.android.invoices.models.Product;
import com.belrodor.android.invoices.models.ProductGroup;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three ProductController callback interfaces so that it can pass itself as the
 * receiver of each asynchronous save result.
 */
public class AddProductDialog extends Dialog implements ProductController.AddProduct, ProductController.AddProductGroup, ProductController.EditProduct {

    private EditText amount;
    private EditText description;

    private Switch incVAT;
    private Switch archiveProduct;

    private Spinner productGroupsSpinner;

    private AutoCompleteTextView taxRateAC;

    private Button saveButton;
    private Button cancelButton;

    /**
     * The dialog works on the passed-in Product object itself, not a copy, so listener writes
     * change the caller's object even if the user cancels.
     */
    private Product mProduct;
    private ArrayList<ProductGroup> productGroups;
    private ArrayList<TaxRate> taxRates;
    private Company mCompany;
    /**
     * True when the product already has an id; it picks the edit or add controller call, the
     * title, and whether the archive switch is shown.
     */
    private Boolean isProductEditing;
    private Boolean fromLineEditing;

    private ArrayAdapter<TaxRate> taxRateAdapter;
    private ArrayAdapter<ProductGroup> productGroupsAdapter;

    private RelativeLayout addGroupButton;
    private RelativeLayout addGroupButtonCancel;
    private RelativeLayout addGroupLayout;
    private RelativeLayout productGroupLayout;
    private EditText newGroupName;
    /**
     * True while the new-group form is showing; it makes validation require a group name and makes
     * saveSettings create the group before the product.
     */
    private Boolean addNewGroup;

    private TextView dialogTitle;

    /**
     * Static root view of the most recently attached dialog window; it is set in the constructor
     * and on attach and cleared on detach.
     */
    public static View mView;

    /**
     * The full formatter always shows two decimals (12.5 gives "12.50"); the short one drops
     * trailing zeros (21.0 gives "21", 5.5 gives "5.5"). Both use US grouping, so 1234.5 shows as
     * "1,234.50", which is why saveProduct strips commas before parsing.
     */
    private NumberFormat decimalFormatterFullUS;
    private NumberFormat decimalFormatterShortUS;

    /**
     * Receives the saved product; it must be set through setDialogResult before a save completes,
     * because both success callbacks call it directly.
     */
    private OnMyDialogResult mDialogResult;
    private Context mContext;

    public interface OnMyDialogResult {
        void finish(Product seletedProduct);
    }

    public void setDialogResult(OnMyDialogResult dialogResult){
        mDialogResult = dialogResult;
    }

    public AddProductDialog(final Context context, Product product, Boolean isFromLineEditing) {
        super(context, R.style.MyAlertDialogTheme);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_add_product);

        mView = this.getWindow().getDecorView().getRootView();
        mContext = context;
        isProductEditing = false;
        addNewGroup = false;
        fromLineEditing = false;
        if(isFromLineEditing){
            fromLineEditing = true;
        }

        if(product == null){
            mProduct = new Product();
        } else {
            mProduct = product;
            // For a gross-priced product the amount field shows total_inc_vat, so the user edits
            // the gross figure, and the caller's amount is overwritten with it.
            if(mProduct.amount_is_gross){
                mProduct.amount = mProduct.total_inc_vat;
            }
        }

        // A product without an id has not been stored yet, so it is treated as new.
        if(mProduct.id != null ){
            isProductEditing = true;
        }

        MixpanelAPI mixpanel =
                MixpanelAPI.getInstance(
                        mContext,
                        "YOUR_MIXPANEL_TOKEN");
        mixpanel.track("Invoices: add product popup opened");

        decimalFormatterFullUS = NumberFormat.getInstance(Locale.US);
        decimalFormatterFullUS.setMaximumFractionDigits(2);
        decimalFormatterFullUS.setMinimumFractionDigits(2);

        decimalFormatterShortUS = NumberFormat.getInstance(Locale.US);
        decimalFormatterShortUS.setMaximumFractionDigits(2);
        decimalFormatterShortUS.setMinimumFractionDigits(0);

        amount = (EditText) findViewById(R.id.add_product_amount_amount);
        description = (EditText) findViewById(R.id.add_product_description_text);

        incVAT = (Switch) findViewById(R.id.add_product_inc_vat_switch);
        archiveProduct = (Switch) findViewById(R.id.add_product_archive_switch);

        productGroupsSpinner = (Spinner) findViewById(R.id.add_product_group_spinner);

        taxRateAC = (AutoCompleteTextView) findViewById(R.id.add_product_vat_ac);

        saveButton = (Button) findViewById(R.id.save_product_button);
        cancelButton = (Button) findViewById(R.id.cancel_product_button);
        addGroupButton = (RelativeLayout) findViewById(R.id.add_new_product_add_new_group_button);
        addGroupButtonCancel = (RelativeLayout) findViewById(R.id.add_new_product_add_new_group_button_cancel);
        addGroupLayout = (RelativeLayout) findViewById(R.id.add_product_group_rl);
        productGroupLayout = (RelativeLayout) findViewById(R.id.add_product_add_group_rl);
        newGroupName = (EditText) findViewById(R.id.add_product_group_edit_text);

        dialogTitle = (TextView) findViewById(R.id.dialog_add_product_title);

        // Both lookups call toString on mProduct.company_profile, so it must be non-null here,
        // even for a newly created Product.
        productGroups = MySQLiteHelper.getInstance(mContext).getProductsGroupsForCompanyId(mProduct.company_profile.toString());
        mCompany = MySQLiteHelper.getInstance(mContext).getCompanyforId(mProduct.company_profile.toString());

        if(isProductEditing) {
            dialogTitle.setText(context.getResources().getString(R.string.invoices_product_dialog_title_edit));
        } else {
            dialogTitle.setText(context.getResources().getString(R.string.invoices_product_dialog_title_new));
        }

        if(mCompany.defaultTaxRate != null && !mCompany.defaultTaxRate.toString().isEmpty()){
            taxRateAC.setText(decimalFormatterShortUS.format(mCompany.defaultTaxRate));
        }

        Date invoiceDate = new Date();
        String taxRateCountry = new String();
        // Tax rates come from the company's country with the current date, or from "NL" when the
        // country is empty; if the chosen country returns no rates, the "NL" rates are loaded
        // instead. country must be non-null for isEmpty.
        if(!mCompany.country.isEmpty()){
            taxRateCountry = mCompany.country;
        } else {
            taxRateCountry = "NL";
        }

        taxRates = MySQLiteHelper.getInstance(mContext).getTaxRates(taxRateCountry, invoiceDate);

        if(taxRates.size() == 0){
            taxRates = MySQLiteHelper.getInstance(mContext).getTaxRates("NL", invoiceDate);
        }

        // The extra entry with rate -10.0 goes last, after the database rates.
        TaxRate newTaxRate = new TaxRate();
        newTaxRate.taxRate = -10.0;
        taxRates.add(newTaxRate);

        // The placeholder sits at index 0. Choosing its "NoGroup" id clears the product's group.
        // The add-group button resets the spinner to this index.
        ProductGroup noneProductGroup = new ProductGroup();
        noneProductGroup.name = "-----";
        noneProductGroup.id = "NoGroup";
        productGroups.add(0, noneProductGroup);

        // ArrayAdapter shows each TaxRate and ProductGroup through its toString.
        taxRateAdapter =
                new ArrayAdapter<TaxRate>(mContext,
                        R.layout.autocomplete_item,
                        taxRates);
        taxRateAdapter.setDropDownViewResource(R.layout.autocomplete_item);

        taxRateAC.setThreshold(0);
        taxRateAC.setAdapter(taxRateAdapter);

        productGroupsAdapter =
                new ArrayAdapter<ProductGroup>(mContext,
                        R.layout.spinner_item_currency,
                        productGroups);
        productGroupsSpinner.setAdapter(productGroupsAdapter);


        // Initial states are set before the listeners are attached, so loading them does not write
        // back into mProduct.
        incVAT.setChecked(mProduct.amount_is_gross);
        archiveProduct.setChecked(mProduct.archived);

        incVAT.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mProduct.amount_is_gross = isChecked;
            }
        });

        archiveProduct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mProduct.archived = b;
            }
        });

        // Picking a suggestion stores its rate at once, but setTaxRateToProduct later replaces
        // tax_rate by parsing the field text, so the text decides what is saved.
        taxRateAC.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mProduct.tax_rate = taxRates.get(position).taxRate;
                if (getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            getCurrentFocus().getWindowToken(), 0);
                    getCurrentFocus().clearFocus();
                }
            }
        });

        productGroupsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Group ids are strings: a real id such as "7" becomes group 7, "NoGroup" clears
                // the group, and an empty id leaves the current group unchanged. Integer.valueOf
                // needs a numeric id.
                if(!productGroups.get(position).id.equals("NoGroup") && !productGroups.get(position).id.isEmpty()) {
                    mProduct.group = Integer.valueOf(productGroups.get(position).id);
                } else if (productGroups.get(position).id.equals("NoGroup")) {
                    mProduct.group = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For non-premium companies nothing is saved; the event carries name and source
                // properties and the product dialog stays open behind the premium dialog.
                if(mCompany.isPremium){
                    saveSettings();
                } else {
                    MixpanelAPI mixpanel =
                            MixpanelAPI.getInstance(
                                    mContext,
                                    "YOUR_MIXPANEL_TOKEN");
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("name", "products");
                        properties.put("source", "invoices");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mixpanel.track("Premium: upgrade trigger", properties);
                    final Dialog dialog = new DynamicPremiumDialog(mContext, "hours", "addproduct");
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    dialog.show();
                }
            }
        });

        addGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewGroup = true;
                // Swaps the spinner row for the name field. The group cleared by the index-0
                // selection is replaced with the new group's id in addProductGroupSuccess.
                productGroupLayout.setVisibility(View.GONE);
                addGroupLayout.setVisibility(View.VISIBLE);
                productGroupsSpinner.setSelection(0);
            }
        });
        addGroupButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back to the spinner leaves mProduct.group at whatever the spinner last
                // set, which after the add-group button is the cleared placeholder.
                addNewGroup = false;
                productGroupLayout.setVisibility(View.VISIBLE);
                addGroupLayout.setVisibility(View.GONE);
                productGroupsSpinner.setEnabled(true);
            }
        });

        // Runs last because it selects a spinner position through productGroupsAdapter and formats
        // values into views found above.
        setProduct();
    }

    public void setProduct(){
       // Archiving only applies to stored products, so the switch is hidden for new ones.
       if(!isProductEditing){
           archiveProduct.setVisibility(View.GONE);
       }

        // A VAT-exempt product shows "-", the same marker setTaxRateToProduct maps back to
        // vat_exempt.
        if(mProduct.vat_exempt){
            taxRateAC.setText("-");
        } else {
            taxRateAC.setText(decimalFormatterShortUS.format(mProduct.tax_rate));
        }
        amount.setText(decimalFormatterFullUS.format(mProduct.amount));
        description.setText(mProduct.description);

        if(mProduct.group != null) {
            ProductGroup specificGroup = new ProductGroup();
            // The loop keeps the last group whose id equals the product's group as a string, e.g.
            // group 7 matches id "7".
            for (ProductGroup currentGroup : productGroups) {
                if (String.valueOf(mProduct.group).equals(currentGroup.id)) {
                    specificGroup = currentGroup;
                }
            }
            productGroupsSpinner.setSelection(productGroupsAdapter.getPosition(specificGroup));
        }
    }

    /**
     * Marks every empty field red instead of stopping at the first one. Emptiness is checked here,
     * and the tax rate must also be "-" or a number; the amount is parsed later with Double.valueOf.
     */
    public Boolean validateProduct(){
        Boolean isValid = true;

        if(description.getText().toString().isEmpty()){
            description.setBackgroundColor(mContext.getResources().getColor(R.color.red_alpha));
            isValid = false;
        }

        if(taxRateAC.getText().toString().isEmpty()){
            taxRateAC.setBackgroundColor(mContext.getResources().getColor(R.color.red_alpha));
            isValid = false;
        } else if(!taxRateAC.getText().toString().equalsIgnoreCase("-")) {
            // Any text other than "-" must parse as a double: "21" and "5.5" pass, "abc" turns the
            // field red.
            try {
                Double.valueOf(taxRateAC.getText().toString());
            } catch (NumberFormatException e) {
                taxRateAC.setBackgroundColor(mContext.getResources().getColor(R.color.red_alpha));
                isValid = false;
            }
        }

        if(amount.getText().toString().isEmpty()){
            amount.setBackgroundColor(mContext.getResources().getColor(R.color.red_alpha));
            isValid = false;
        }

        if(addNewGroup) {
            if (newGroupName.getText().toString().isEmpty()) {
                newGroupName.setBackgroundColor(mContext.getResources().getColor(R.color.red_alpha));
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Expects text already checked by validateProduct. "-" saves as exempt with rate 0.00; "21"
     * saves rate 21.0 and clears the exempt flag.
     */
    public void setTaxRateToProduct(){
        if(taxRateAC.getText().toString().equalsIgnoreCase("-")) {
            mProduct.vat_exempt = true;
            mProduct.tax_rate = 0.00;
        } else {
            mProduct.vat_exempt = false;
            mProduct.tax_rate = Double.valueOf(taxRateAC.getText().toString());
        }
    }

    /**
     * Validates the input and saves the product, creating a new product group first if requested
     */
    public void saveSettings(){
        if(validateProduct()){
            if (addNewGroup) { // Save group first
                ProductGroup productGroup = new ProductGroup();
                // mCompany.id must be a numeric string for Integer.valueOf.
                productGroup.company_profile = Integer.valueOf(mCompany.id);
                productGroup.name = newGroupName.getText().toString();
                // The product is not saved here; addProductGroupSuccess continues the save once
                // the group exists.
                ProductController.getInstance().addProductGroup(this, productGroup);
            } else { // Save Product
                saveProduct();
            }
        }
    }

    public void saveProduct(){
        // Commas are removed because the field was filled with US grouping: "1,234.50" becomes
        // 1234.5.
        mProduct.amount = Double.valueOf(amount.getText().toString().replace(",",""));
        mProduct.description = description.getText().toString();
        setTaxRateToProduct();

        if(isProductEditing){
            ProductController.getInstance().editProduct(this, mProduct);
        } else {
            ProductController.getInstance().addProduct(this, mProduct);
        }
    }

    @Override
    public void addProductGroupSuccess(String groupId) {
        // Cleared so that a later save does not create the group a second time. A groupId of "12"
        // sets the product's group to 12.
        addNewGroup = false;
        mProduct.group = Integer.valueOf(groupId);
        saveProduct(); // Second part of addProductGroup flow
    }

    @Override
    public void addProductSuccess(String productId) {
        // Reloads the product by the returned id so the listener receives the stored record, not
        // the in-memory copy.
        Product completeProduct = MySQLiteHelper.getInstance(mContext).getProductForProductId(productId);
        mDialogResult.finish(completeProduct);
    }

    @Override
    public void editProductSuccess() {
        // Edits keep the existing id, so the reload uses mProduct.id.
        Product completeProduct = MySQLiteHelper.getInstance(mContext).getProductForProductId(mProduct.id);
        mDialogResult.finish(completeProduct);
    }

    @Override
    public void addProductGroupFailure() {

    }

    @Override
    public void addProductFailure() {

    }

    @Override
    public void editProductFailure() {

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A dialog shown again becomes the current mView holder.
        mView = getWindow().getDecorView().getRootView();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears mView only if it still points to this dialog's root, so a newer dialog's view is
        // kept.
        if (mView == getWindow().getDecorView().getRootView()) {
            mView = null;
        }
    }


}
