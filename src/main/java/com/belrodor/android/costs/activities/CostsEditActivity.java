/*
 * Shows one Cost in editable views and copies the edits back into it through readFields before any
 * step that redraws the views, saves, or leaves the screen. onCreate picks the cost (passed in, or
 * new for the selected company), overwrites fields with any Smart Scan results held by
 * GekkoApplication, wires the category, payment and category-editor grids, and draws everything.
 * The cost's status chooses the server path: 1 means the server already has it, so saves, deletes
 * and transaction changes go straight to the controllers. Any other status means the cost is
 * stored locally with status 2 and uploaded. The linkAfterUpload flag then drives the chain
 * uploadReceiptSuccess → addTransaction → addTransactionSuccess or addTransactionFailure → goBack.
 * Server answers come back through the delegate methods; downloadImageSuccess moves its work onto
 * the UI thread itself.
 */
package com.belrodor.android.costs.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrodor.android.R;
import com.belrodor.android.banks.activities.BanksHomeActivity;
import com.belrodor.android.banks.api.BanksController;
import com.belrodor.android.banks.models.BankTransaction;
import com.belrodor.android.common.application.GekkoApplication;
import com.belrodor.android.common.dialogs.ContactsDialog;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.costs.adapters.CostCategoryAdapter;
import com.belrodor.android.costs.adapters.EditableCostAdapter;
import com.belrodor.android.costs.adapters.LedgerCategorySpinnerAdapter;
import com.belrodor.android.costs.adapters.PaymentAdapter;
import com.belrodor.android.costs.api.CategoryController;
import com.belrodor.android.costs.api.ReceiptController;
import com.belrodor.android.costs.models.Cost;
import com.belrodor.android.costs.models.CostCategory;
import com.belrodor.android.costs.models.LedgerCategory;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.util.ArchiverUnarchiver;
import com.belrodor.android.util.ErrorHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Creates or edits a cost: amounts and taxes (Smart Scan's values applied once), date, category,
 * payment, supplier, customer and project, description, the receipt's image or PDF, and its bank
 * transaction. Without the "receipt" extra, or with "new_file", the picture the camera screen left
 * in "BITMAP_A" (or its PDF) is filed with the cost where ReceiptController uploads it from. A new
 * cost is uploaded, an uploaded one edited; uploads carry no transaction, so a transaction chosen
 * for a new cost is linked once the server has it.
 */
public class CostsEditActivity extends Activity implements ReceiptController.ReceiptDelegate,
        BanksController.AddTransaction, BanksController.RemoveTransaction, CategoryController.AddCategory,
        ContactsDialog.IContactsDialog {

    /**
     * The working copy of the cost; the views and server calls all read and replace this one
     * object.
     */
    private Cost cost;
    private Company company;
    /**
     * True when the picture in "BITMAP_A" (or the kPDFFile PDF) must be shown and filed with this
     * cost; set for a new cost or the "new_file" extra.
     */
    private boolean newFile;
    /**
     * Captured at the first save of a cost the server lacks. It decides whether upload success
     * links a transaction, and whether the transaction callbacks close the screen.
     */
    private boolean linkAfterUpload = false;
    /**
     * Position of the category chosen by a long press in the editor; -1 means no move is pending.
     */
    private int movingCategory = -1;
    private CostCategoryAdapter categoryAdapter;
    private PaymentAdapter paymentAdapter;
    private EditableCostAdapter editableAdapter;
    /**
     * Exactly two decimals and no grouping, so amount(int) can parse the text back. For example,
     * 1234.5 shows as "1234,50" in a comma locale and reads back as 1234.5 once the comma becomes
     * a dot.
     */
    private NumberFormat decimalFormatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_costs_edit);
        ErrorHandler.initSentry(this);
        decimalFormatter = NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);
        decimalFormatter.setGroupingUsed(false);
        // "" when no company is selected; company must still resolve, because openCategoriesEditor
        // reads its country.
        String companyId = getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", "");
        company = MySQLiteHelper.getInstance(this).getCompanyforId(companyId);

        if (getIntent().hasExtra("receipt")) {
            cost = (Cost) getIntent().getSerializableExtra("receipt");
            // A passed-in cost files the camera picture only when the caller sets "new_file".
            newFile = getIntent().getBooleanExtra("new_file", false);
        } else {
            cost = new Cost();
            cost.companyId = companyId;
            cost.setTaxRates(this);
            newFile = true;
        }

        // Each Smart Scan value replaces the cost's field only when present; the amounts are
        // parsed with a dot as the decimal separator.
        if (GekkoApplication.ocrResultsPresent()) {
            if (GekkoApplication.getOcrTotalAmount() != null) cost.totalAmount = Double.parseDouble(GekkoApplication.getOcrTotalAmount());
            if (GekkoApplication.getOcrTax1Amount() != null) cost.taxAmount1 = Double.parseDouble(GekkoApplication.getOcrTax1Amount());
            if (GekkoApplication.getOcrTax2Amount() != null) cost.taxAmount2 = Double.parseDouble(GekkoApplication.getOcrTax2Amount());
            if (GekkoApplication.getOcrTax3Amount() != null) cost.taxAmount3 = Double.parseDouble(GekkoApplication.getOcrTax3Amount());
            if (GekkoApplication.getOcrSupplierId() != null) cost.supplierId = GekkoApplication.getOcrSupplierId();
            try {
                // A date that fails to parse as yyyy-MM-dd leaves cost.date as it was, and the
                // results are still cleared below.
                if (GekkoApplication.getOcrDate() != null) cost.date = new SimpleDateFormat("yyyy-MM-dd").parse(GekkoApplication.getOcrDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            GekkoApplication.clearOcrResults();
        }

        categoryAdapter = new CostCategoryAdapter(this, R.layout.adapter_cost_category_item, MySQLiteHelper.getInstance(this).getActiveCostCategories(companyId), cost.costType, true);
        GridView categories = (GridView) findViewById(R.id.cost_categories);
        categories.setAdapter(categoryAdapter);
        categories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid's last cell opens the category editor instead of choosing a category.
                if (position == categoryAdapter.getCount() - 1) {
                    openCategoriesEditor();
                } else {
                    cost.costType = categoryAdapter.getItem(position);
                    categoryAdapter.setCostType(cost.costType);
                    categoryAdapter.notifyDataSetChanged();
                }
            }
        });

        // Payment categories come from "default", not from the company id.
        paymentAdapter = new PaymentAdapter(this, R.layout.adapter_payment_item, MySQLiteHelper.getInstance(this).getPaymentCategories("default"), cost.paymentType, true);
        GridView payments = (GridView) findViewById(R.id.cost_payments);
        payments.setAdapter(paymentAdapter);
        payments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cost.paymentType = paymentAdapter.getItem(position);
                paymentAdapter.setPaymentType(cost.paymentType);
                paymentAdapter.notifyDataSetChanged();
            }
        });

        ((AutoCompleteTextView) findViewById(R.id.cost_notes)).setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, MySQLiteHelper.getInstance(this).getCostsDescriptions(companyId)));

        GridView editable = (GridView) findViewById(R.id.cost_categories_edit);
        editable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press then a tap moves an item; for example, long-pressing 2 and then
                // tapping 5 calls reorderItems(2, 5). A plain tap toggles the item's hidden state.
                if (movingCategory >= 0) {
                    editableAdapter.reorderItems(movingCategory, position);
                    movingCategory = -1;
                } else {
                    editableAdapter.setHidden(position);
                }
            }
        });
        editable.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the press, so no click follows it and the tap that
                // chooses the target stays separate.
                movingCategory = position;
                return true;
            }
        });

        // showImage(null) lets showImage pick the picture's source.
        showCost();
        showImage(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A transaction picked in the banks screen
        BankTransaction transaction = GekkoApplication.getTransactionForCost();
        // Cleared before use, so a later resume does not apply the same pick again.
        if (transaction != null) {
            GekkoApplication.clearAddTransactionToCost();
            // A cost the server has is linked now; otherwise only the id is kept, and saveCost
            // links it after the upload.
            if (cost.status == 1) {
                BanksController.getInstance().addTransaction(this, cost, transaction);
            } else {
                cost.transactions = new ArrayList<>();
                cost.transactions.add(transaction.id);
                showTransaction();
            }
        }
    }

    /**
     * Zero shows an empty field, so the hint stays visible.
     */
    private String amount(double value) {
        return value == 0 ? "" : decimalFormatter.format(value);
    }

    private double amount(int id) {
        String text = ((EditText) findViewById(id)).getText().toString().trim().replace(',', '.');
        // Empty text, "-", "." and "-." count as 0, because parseDouble would reject them; "12,5"
        // becomes "12.5" and reads as 12.5.
        return text.matches("-?\\.?") ? 0 : Double.parseDouble(text);
    }

    private void showCost() {
        ((EditText) findViewById(R.id.cost_amount)).setText(amount(cost.totalAmount));
        int[] taxFields = {R.id.cost_tax1, R.id.cost_tax2, R.id.cost_tax3};
        double[] taxes = {cost.taxAmount1, cost.taxAmount2, cost.taxAmount3};
        double[] rates = {cost.taxRate1, cost.taxRate2, cost.taxRate3};
        for (int i = 0; i < 3; i++) {
            EditText field = (EditText) findViewById(taxFields[i]);
            field.setText(amount(taxes[i]));
            // The hint uses an unrestricted formatter, so a rate of 21 shows as the tax label
            // followed by "21%".
            field.setHint(getString(R.string.ocr_tax) + NumberFormat.getInstance().format(rates[i]) + "%");
        }
        ((CheckBox) findViewById(R.id.cost_exempt)).setChecked(cost.exempt);
        ((CheckBox) findViewById(R.id.cost_reversed)).setChecked(cost.vatByBuyer);
        ((TextView) findViewById(R.id.cost_date)).setText(new SimpleDateFormat("d MMM yyyy").format(cost.date));
        ((EditText) findViewById(R.id.cost_notes)).setText(cost.description);
        ((EditText) findViewById(R.id.cost_document_number)).setText(cost.documentNumber);

        // Only the supplier id is null-checked before the lookup; customerId is passed as it is.
        Customer supplier = cost.supplierId == null ? null : MySQLiteHelper.getInstance(this).getCustomerForCustomerId(cost.supplierId);
        ((TextView) findViewById(R.id.cost_supplier)).setText(supplier == null ? "" : supplier.name);
        Customer customer = MySQLiteHelper.getInstance(this).getCustomerForCustomerId(cost.customerId);
        String customerText = customer == null ? "" : customer.name;
        if (customer != null) {
            for (Project project : MySQLiteHelper.getInstance(this).getProjectsForCustomer(customer)) {
                // Only the customer's project matching cost.projectId is appended, giving
                // "Customer - Project".
                if (project.id.equals(cost.projectId)) customerText += " - " + project.name;
            }
        }
        ((TextView) findViewById(R.id.cost_customer_project)).setText(customerText);
        // Delete shows only when the cost is already stored locally.
        findViewById(R.id.cost_delete).setVisibility(MySQLiteHelper.getInstance(this).getReceipt(cost.id) != null ? View.VISIBLE : View.GONE);
        showTransaction();
    }

    private boolean linked() {
        // Needs a non-null list; an unlinked cost has an empty list or an empty first id.
        return !cost.transactions.isEmpty() && !cost.transactions.get(0).isEmpty();
    }

    private void showTransaction() {
        TextView label = (TextView) findViewById(R.id.cost_transaction);
        BankTransaction transaction = linked() ? MySQLiteHelper.getInstance(this).getBankTransaction(cost.transactions.get(0)) : null;
        if (transaction != null) {
            label.setText(transaction.name + " " + getString(R.string.currency) + decimalFormatter.format(transaction.amount));
        } else {
            label.setText(R.string.costs_link_transaction);
        }
        findViewById(R.id.cost_unlink).setVisibility(linked() ? View.VISIBLE : View.GONE);
    }

    /**
     * A new picture from the camera screen, else the stored file, else the server's copy.
     */
    private void showImage(Bitmap bitmap) {
        try {
            // Order: the camera's fresh picture, then the first page of a stored PDF, then a
            // stored image, then a download. The download's result returns through
            // downloadImageSuccess, and until then the view gets null.
            if (bitmap == null && newFile) {
                FileInputStream in = openFileInput("BITMAP_A");
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } else if (bitmap == null && ArchiverUnarchiver.isPDF(cost, this)) {
                bitmap = ArchiverUnarchiver.unarchivePDF(cost, 1, this);
            } else if (bitmap == null && ArchiverUnarchiver.isImage(cost, this)) {
                bitmap = ArchiverUnarchiver.unarchiveImage(cost, this);
            } else if (bitmap == null && cost.hasImage && !cost.fileURL.isEmpty()) {
                ReceiptController.getInstance().downloadImage(this, cost);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ((ImageView) findViewById(R.id.cost_image)).setImageBitmap(bitmap);
    }

    /**
     * Called before save, before a contact change and before leaving for the camera, because
     * showCost rewrites every field from cost and would lose unsaved edits.
     */
    private void readFields() {
        cost.totalAmount = amount(R.id.cost_amount);
        cost.taxAmount1 = amount(R.id.cost_tax1);
        cost.taxAmount2 = amount(R.id.cost_tax2);
        cost.taxAmount3 = amount(R.id.cost_tax3);
        cost.exempt = ((CheckBox) findViewById(R.id.cost_exempt)).isChecked();
        cost.vatByBuyer = ((CheckBox) findViewById(R.id.cost_reversed)).isChecked();
        cost.description = ((EditText) findViewById(R.id.cost_notes)).getText().toString();
        cost.documentNumber = ((EditText) findViewById(R.id.cost_document_number)).getText().toString();
    }

    public void saveCost(View view) {
        readFields();
        if (newFile) {
            try {
                // For a photo, any PDF stored for this cost is deleted first, so the cost does not
                // keep an earlier PDF with the new picture. hasImage is set only when archiving
                // does not throw.
                if (getIntent().getBooleanExtra("fromPDF", false)) {
                    ArchiverUnarchiver.archivePDF(openFileInput(CameraActivity.kPDFFile), cost, this);
                } else {
                    ArchiverUnarchiver.deletePDF(cost, this);
                    ArchiverUnarchiver.archiveImage(openFileInput("BITMAP_A"), cost, this);
                }
                cost.hasImage = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Saved descriptions feed the notes field's suggestions the next time the screen opens.
        if (!cost.description.isEmpty()) {
            ArrayList<Cost> described = new ArrayList<>();
            described.add(cost);
            MySQLiteHelper.getInstance(this).saveCostsDescriptions(described);
        }
        // Disabled so a second tap cannot send the cost again while the request runs.
        findViewById(R.id.cost_save).setEnabled(false);
        if (cost.status == 1) {
            // A new picture for a cost the server has goes with the edit; otherwise only the
            // fields are sent.
            if (newFile) {
                ReceiptController.getInstance().editReceiptWithImage(this, cost);
            } else {
                ReceiptController.getInstance().editReceipt(this, cost);
            }
        } else {
            // Read before any server call; status 2 marks a locally stored cost that has not been
            // uploaded. It is stored before uploading, so the local copy stays if the upload
            // fails.
            linkAfterUpload = linked();
            cost.status = 2;
            ArrayList<Cost> costs = new ArrayList<>();
            costs.add(cost);
            MySQLiteHelper.getInstance(this).addReceipts(costs);
            ReceiptController.getInstance().uploadReceipt(this, cost);
        }
    }

    public void deleteCost(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_receipt)
                .setMessage(R.string.delete_receipt_message)
                .setNegativeButton(R.string.delete_no, null)
                .setPositiveButton(R.string.delete_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A server-side delete closes the screen in deleteReceiptSuccess; a
                        // local-only cost is removed and closed at once.
                        if (cost.status == 1) {
                            ReceiptController.getInstance().deleteReceipts(CostsEditActivity.this, cost);
                        } else {
                            MySQLiteHelper.getInstance(CostsEditActivity.this).deleteReceipt(cost.id);
                            goBack(null);
                        }
                    }
                }).show();
    }

    public void pickDate(View view) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(cost.date);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                // The calendar keeps the cost's time of day; only the date changes.
                calendar.set(year, month, day);
                cost.date = calendar.getTime();
                ((TextView) findViewById(R.id.cost_date)).setText(new SimpleDateFormat("d MMM yyyy").format(cost.date));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showContacts(boolean suppliers) {
        ContactsDialog dialog = new ContactsDialog();
        Bundle args = new Bundle();
        // Only one filter key is set; projects are offered only when choosing a customer.
        args.putBoolean(suppliers ? "onlySuppliers" : "onlyCustomers", true);
        args.putBoolean("showProjects", !suppliers);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "Contacts Dialog");
    }

    public void pickSupplier(View view) {
        showContacts(true);
    }

    public void pickCustomerProject(View view) {
        showContacts(false);
    }

    @Override
    public void onContactProjectSelected(String customerId, String projectId, Boolean newSupplier) {
        readFields();
        if (newSupplier) {
            cost.supplierId = customerId == null ? "" : customerId;
        } else {
            cost.customerId = customerId == null ? "" : customerId;
            cost.projectId = projectId == null ? "" : projectId;
        }
        showCost();
    }

    public void changeImage(View view) {
        readFields();
        Intent camera = new Intent(this, CameraActivity.class);
        // The edited cost goes to the camera screen as "receipt" so it can come back with the new
        // picture; this screen closes.
        camera.putExtra("receipt", cost);
        startActivity(camera);
        finish();
    }

    public void linkTransaction(View view) {
        Intent banks = new Intent(this, BanksHomeActivity.class);
        // The chosen transaction returns through GekkoApplication and is picked up in onResume.
        banks.putExtra("add_transaction_from_cost", true);
        startActivity(banks);
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
    }

    public void unlinkTransaction(View view) {
        // If the transaction is not stored locally, a stub with only its id is sent. A cost the
        // server lacks just drops its list.
        if (cost.status == 1) {
            BankTransaction transaction = MySQLiteHelper.getInstance(this).getBankTransaction(cost.transactions.get(0));
            if (transaction == null) {
                transaction = new BankTransaction();
                transaction.id = cost.transactions.get(0);
            }
            BanksController.getInstance().removeTransaction(this, cost, transaction);
        } else {
            cost.transactions = new ArrayList<>();
            showTransaction();
        }
    }

    // Categories: tap hides or shows one, a long press then a tap moves it; new ones go to the server
    private void openCategoriesEditor() {
        String companyId = cost.companyId;
        // The editor lists getCostCategories, while the main grid uses getActiveCostCategories;
        // ledger categories are looked up by the company's lowercased country.
        editableAdapter = new EditableCostAdapter(this, 3, MySQLiteHelper.getInstance(this).getCostCategories(companyId), cost.costType, true);
        ((GridView) findViewById(R.id.cost_categories_edit)).setAdapter(editableAdapter);
        Spinner ledger = (Spinner) findViewById(R.id.new_category_ledger);
        ledger.setAdapter(new LedgerCategorySpinnerAdapter(this, R.layout.spinner_item_view_ledger_categories,
                MySQLiteHelper.getInstance(this).getLedgerCategories(company.country.toLowerCase()), ledger));
        findViewById(R.id.cost_categories_editor).setVisibility(View.VISIBLE);
    }

    private void storeCategories() {
        ArrayList<CostCategory> items = editableAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            // Positions are renumbered 0..n-1 from the list order, so moves made in the editor
            // persist.
            items.get(i).position = i;
        }
        MySQLiteHelper.getInstance(this).addCostCategories(items);
    }

    public void closeCategoriesEditor(View view) {
        storeCategories();
        findViewById(R.id.cost_categories_editor).setVisibility(View.GONE);
        // Rebuilt from the database so hides and moves show in the main grid.
        categoryAdapter = new CostCategoryAdapter(this, R.layout.adapter_cost_category_item, MySQLiteHelper.getInstance(this).getActiveCostCategories(cost.companyId), cost.costType, true);
        ((GridView) findViewById(R.id.cost_categories)).setAdapter(categoryAdapter);
    }

    public void addCategory(View view) {
        String name = ((EditText) findViewById(R.id.new_category_name)).getText().toString().trim();
        if (name.isEmpty()) {
            return;
        }
        // Stored first so pending moves and hides survive the reload in addCategorySuccess; the
        // new category's position puts it last.
        storeCategories();
        CostCategory category = new CostCategory();
        category.companyId = cost.companyId;
        category.displayName = name;
        category.position = editableAdapter.getCount();
        LedgerCategory ledger = (LedgerCategory) ((Spinner) findViewById(R.id.new_category_ledger)).getSelectedItem();
        if (ledger != null) {
            category.ledgerCategory = ledger.id;
        }
        CategoryController.getInstance().uploadCategory(this, category);
    }

    @Override
    public void addCategorySuccess() {
        ((EditText) findViewById(R.id.new_category_name)).setText("");
        editableAdapter.set(MySQLiteHelper.getInstance(this).getCostCategories(cost.companyId));
    }

    @Override
    public void addCategoryFailure() {
        Toast.makeText(this, R.string.costs_category_failed, Toast.LENGTH_LONG).show();
    }

    public void goBack(View view) {
        finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    // Server answers
    @Override
    public void uploadReceiptSuccess(Cost saved) {
        // The saved cost from the server is linked, with a stub holding only the id if the
        // transaction is not stored locally. The screen then closes in the transaction callbacks.
        if (linkAfterUpload) {
            BankTransaction transaction = MySQLiteHelper.getInstance(this).getBankTransaction(cost.transactions.get(0));
            if (transaction == null) {
                transaction = new BankTransaction();
                transaction.id = cost.transactions.get(0);
            }
            BanksController.getInstance().addTransaction(this, saved, transaction);
        } else {
            goBack(null);
        }
    }

    @Override
    public void uploadReceiptFailure() {
        Toast.makeText(this, R.string.costs_save_failed, Toast.LENGTH_LONG).show();
        goBack(null);
    }

    @Override
    public void addTransactionSuccess(Cost saved) {
        // After an upload the screen closes; a link made from onResume instead replaces cost with
        // the server's copy and redraws the label.
        if (linkAfterUpload) {
            goBack(null);
        } else {
            cost = saved;
            showTransaction();
        }
    }

    @Override
    public void addTransactionFailure() {
        Toast.makeText(this, R.string.costs_failed, Toast.LENGTH_LONG).show();
        // The upload has already succeeded, so the screen closes even if linking fails.
        if (linkAfterUpload) {
            goBack(null);
        }
    }

    @Override
    public void removeTransactionSuccess() {
        // Reloaded from the database to show the unlinked state.
        cost = MySQLiteHelper.getInstance(this).getReceipt(cost.id);
        showTransaction();
    }

    @Override
    public void removeTransactionFailure() {
        Toast.makeText(this, R.string.costs_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void deleteReceiptSuccess() {
        goBack(null);
    }

    @Override
    public void deleteReceiptFailure() {
        Toast.makeText(this, R.string.costs_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void downloadImageSuccess() {
        // This callback may arrive off the UI thread, and views may only be touched on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showImage(ArchiverUnarchiver.isPDF(cost, CostsEditActivity.this) ? ArchiverUnarchiver.unarchivePDF(cost, 1, CostsEditActivity.this)
                        : ArchiverUnarchiver.unarchiveImage(cost, CostsEditActivity.this));
            }
        });
    }

    @Override
    public void downloadImageFailure() {
    }

    @Override
    public void getReceiptsSuccess() {
    }

    @Override
    public void getReceiptsFailure() {
    }

    @Override
    public void getReceiptSuccess() {
    }

    @Override
    public void getReceiptFailure() {
    }

    @Override
    public Context getContext() {
        // Gives the controllers their Context.
        return this;
    }
}
