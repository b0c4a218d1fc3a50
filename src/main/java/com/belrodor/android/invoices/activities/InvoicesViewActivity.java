/*
 * Shows one invoice as a zoomable rendered PDF or image under a status header, and sends the
 * user's actions to other screens or to the invoice and payment controllers. onCreate reads the
 * invoice from the launching intent and builds the formatters. Each onResume then reloads the
 * selected company and may switch to preview mode from a non-empty "preview" extra. It also loads
 * mInvoice from the local database when an "invoice_id" extra is given, then renders a local file
 * or asks InvoiceController to download it. The controllers reply through the delegate callbacks,
 * many of them empty, and bottom-sheet choices arrive through the BottomSheetListener methods.
 */
package com.belrodor.android.invoices.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.belrodor.android.R;
import com.belrodor.android.common.activities.UpgradeActivity;
import com.belrodor.android.common.dialogs.DynamicPremiumDialog;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.api.InvoiceController;
import com.belrodor.android.invoices.api.InvoicePaymentController;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.invoices.ui.InvoicesBottomSheetDialogFragment;
import com.belrodor.android.ui.CustomFontButton;
import com.belrodor.android.util.ArchiverUnarchiver;
import com.belrodor.android.util.ErrorHandler;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Implements the invoice, payment and bottom-sheet listener interfaces so the singleton
 * controllers and the bottom sheet can call back into this screen.
 */
public class InvoicesViewActivity extends FragmentActivity implements InvoiceController.InvoiceDelegate, InvoicePaymentController.InvoicePaymentDelegate, InvoicesBottomSheetDialogFragment.BottomSheetListener {

    /**
     * Project token passed to every MixpanelAPI.getInstance call in this activity.
     */
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    /**
     * Root of the window's decor view, assigned in onCreate and handed to setupUI.
     */
    public View mView;

    /**
     * Invoice on screen. It starts as the "invoice" extra, and in preview mode onResume replaces
     * it with a new Invoice carrying only a file path and the id "PREVIEW". onRestart reloads it
     * from the database.
     */
    private Invoice invoice;
    private SimpleDateFormat formatter;
    private NumberFormat decimalFormatter;
    /**
     * Stored invoice loaded in onResume only when a non-empty "invoice_id" extra exists.
     * Preview-mode code reads the total, due date and id from here, and stays null without that
     * extra.
     */
    private Invoice mInvoice;
    /**
     * Boxed flag, set to false in onCreate before onResume first unboxes it. Once onResume sets it
     * to true, nothing sets it back.
     */
    private Boolean preview;
    /**
     * Reloaded on every onResume from the "selected_company" preference. isPremium drives the
     * banner and the copy action, and id is sent with the payment-connection check.
     */
    private Company company;
    private RelativeLayout loadingSpinner;
    /**
     * Replaced with a new PhotoViewAttacher each time setImageBitmap runs, so zoom applies to the
     * latest bitmap.
     */
    private PhotoViewAttacher mAttacher;

    /**
     * Walks the view tree recursively. Every view that is not an EditText gets a touch listener
     * that hides the keyboard. A ViewGroup gets the listener and also recurses into its children.
     * Views added after this call get no listener.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    // Returning false leaves the touch unconsumed, so the view's own click and
                    // scroll handling still runs after the keyboard is hidden.
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    /**
     * Does nothing when no view has focus. Otherwise it hides the keyboard using the focused
     * view's window token, then clears that view's focus.
     */
    public void hideSoftKeyboard() {
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getCurrentFocus().clearFocus();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below or in onResume.
        setContentView(R.layout.activity_invoice_view);

        //Mixpanel
        MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);

        ErrorHandler.initSentry(this);
        //Set up hiding keyboard
        mView = getWindow().getDecorView().getRootView();
        setupUI(mView);

        loadingSpinner = findViewById(R.id.loading_spinner);

        invoice = (Invoice) getIntent().getSerializableExtra("invoice");
        // Pattern gives the day without padding, an abbreviated month name in the device's default
        // locale, and a four-digit year.
        formatter = new SimpleDateFormat("d MMM yyyy");
        // Fixed to the US locale with exactly two fraction digits, so 1234.5 always formats as
        // "1,234.50" whatever the device locale.
        decimalFormatter = NumberFormat.getInstance(Locale.US);
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);
        preview = false;

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a "preview" extra, the title shows the invoice number, or the correction label
        // when the correction field is non-empty. With the extra, the title keeps its layout text.
        if (!getIntent().hasExtra("preview")) {

            TextView pageTitle = findViewById(R.id.page_title);

            if (invoice.correction.isEmpty()) {

                pageTitle.setText(invoice.invoiceNumber);

            } else {

                pageTitle.setText(getString(R.string.invoices_correction));
            }
        }

        // Reading the company on every resume means a changed selection or premium state shows up
        // when the user returns to this screen.
        MySQLiteHelper dbHelper = MySQLiteHelper.getInstance(this);
        SharedPreferences preferences = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        String companyId = preferences.getString("selected_company", "");
        company = dbHelper.getCompanyforId(companyId);

        RelativeLayout premiumBanner = findViewById(R.id.invoice_view_premium_banner);

        if (company.isPremium) {

            premiumBanner.setVisibility(View.GONE);

        } else {

            premiumBanner.setVisibility(View.VISIBLE);

        }

        // A non-empty "preview" extra is taken as the file path. The new Invoice's id "PREVIEW" is
        // what setupInvoiceHeader checks to show the draft badge and to hide the currency icon. An
        // empty extra leaves preview false.
        if (getIntent().hasExtra("preview")) {

            if (!getIntent().getSerializableExtra("preview").toString().isEmpty()) {

                preview = true;
                invoice = new Invoice();
                invoice.filePDF = getIntent().getSerializableExtra("preview").toString();
                invoice.id = "PREVIEW";

            }
        }

        // Preview-mode branches elsewhere dereference mInvoice, so they depend on this extra
        // having been sent alongside "preview".
        if (getIntent().hasExtra("invoice_id")) {

            if (!getIntent().getSerializableExtra("invoice_id").toString().isEmpty()) {

                mInvoice = dbHelper.getInvoice(getIntent().getSerializableExtra("invoice_id").toString());

            }
        }

        FloatingActionMenu makeSentMenu = findViewById(R.id.menu_button);
        FloatingActionMenu makePaidMenu = findViewById(R.id.menu_button2);
        CustomFontButton makeSentBS = findViewById(R.id.bottom_sheet);

        // Exactly one of the two floating menus is visible. Previews and corrections get
        // menu_button2 with the bottom-sheet button hidden, and other invoices get menu_button
        // with the bottom-sheet button shown.
        if (preview || !invoice.correction.isEmpty()) {

            makeSentMenu.setVisibility(View.GONE);
            makePaidMenu.setVisibility(View.VISIBLE);
            makeSentBS.setVisibility(View.GONE);

        } else {

            makeSentMenu.setVisibility(View.VISIBLE);
            makePaidMenu.setVisibility(View.GONE);
            makeSentBS.setVisibility(View.VISIBLE);

        }

        // An empty filePDF renders nothing and starts no download. Outside preview, a local PDF or
        // image is drawn at once. A preview or a missing file shows the spinner and downloads, and
        // the download callbacks hide the spinner again.
        if (!invoice.filePDF.isEmpty()) {

            if ((ArchiverUnarchiver.isPDF(invoice, this) && !preview) || (ArchiverUnarchiver.isImage(invoice, this) && !preview)) {

                setImageBitmap();

            } else {

                loadingSpinner.setVisibility(View.VISIBLE);
                InvoiceController.getInstance().downloadPDF(this, invoice);

            }
        }

        // Runs after the preview swap above, so the badge and icons read whichever invoice is now
        // current.
        setupInvoiceHeader();

    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Reloads from the database so changes made on another screen appear on return. In preview
        // mode it loads by mInvoice.id, but onResume, which runs next, rebuilds the preview
        // invoice from the extra again.
        if (preview) {
            invoice = MySQLiteHelper.getInstance(this).getInvoice(mInvoice.id);
            setupInvoiceHeader();
        } else {
            invoice = MySQLiteHelper.getInstance(this).getInvoice(invoice.id);
            setupInvoiceHeader();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Outside preview, a file that isPDF rejects is decoded by unarchiveImage. Previews and PDFs
     * go through unarchivePDF. Either bitmap is then made pinch-zoomable by a fresh
     * PhotoViewAttacher.
     */
    public void setImageBitmap() {

        ImageView pdf = findViewById(R.id.invoice_pdf);

        if (!ArchiverUnarchiver.isPDF(invoice, this) && !preview) {

            pdf.setImageBitmap( ArchiverUnarchiver.unarchiveImage(invoice, this) );

        } else {

            pdf.setImageBitmap(ArchiverUnarchiver.unarchivePDF(invoice, this));

        }

        mAttacher = new PhotoViewAttacher(pdf);

    }

    /**
     * Total and due date come from mInvoice in preview and from invoice otherwise. The badge and
     * icons always read invoice. The badge branches are checked in order: sent, then paid or
     * correction, then overdue, then draft. Any other status leaves the badge as the layout has
     * it.
     */
    public void setupInvoiceHeader() {

        RelativeLayout headerBadge = findViewById(R.id.invoice_status);
        TextView headerBadgeText = findViewById(R.id.invoice_status_badge);
        TextView headerTotal = findViewById(R.id.invoice_total_amount);
        TextView headerDate = findViewById(R.id.due_date_date);

        if (preview) {

            // The currency string is prefixed to the two-decimal amount, so a totalAmount of 99.5
            // shows as that string followed by "99.50".
            headerTotal.setText(getString(R.string.currency) + decimalFormatter.format(mInvoice.totalAmount));
            headerDate.setText(formatter.format(mInvoice.dueDate));

        } else {

            headerTotal.setText(getString(R.string.currency) + decimalFormatter.format(invoice.totalAmount));
            headerDate.setText(formatter.format(invoice.dueDate));
        }

        // compareTo compares full timestamps against this moment, not calendar days. A status-1
        // invoice due a day earlier fails the first test, is not status 2, and lands on the
        // overdue branch.
        Date todayDate = new Date();

        if (invoice.status == 1 && invoice.dueDate.compareTo(todayDate) >= 0) {

            headerBadgeText.setText(getResources().getString(R.string.invoices_sent).toLowerCase());
            headerBadge.setBackgroundResource(R.drawable.invoice_list_main_badge_blue);

        } else if (invoice.status == 2) {

            // Status 2 is split by text: any detailed_status containing "correction" gets the
            // brown correction badge, and every other status-2 invoice is shown as paid.
            if (invoice.detailed_status.contains("correction")) {

                headerBadgeText.setText(getResources().getString(R.string.invoices_correction).toLowerCase());
                headerBadge.setBackgroundResource(R.drawable.invoice_list_main_badge_brown);

            } else {

                headerBadgeText.setText(getResources().getString(R.string.invoices_paid).toLowerCase());
                headerBadge.setBackgroundResource(R.drawable.invoice_list_main_badge_green);

            }
        } else if (invoice.status == 1 && invoice.dueDate.compareTo(todayDate) <= 0) {

            headerBadgeText.setText(getResources().getString(R.string.invoices_overdue).toLowerCase());
            headerBadge.setBackgroundResource(R.drawable.invoice_list_main_badge_wine);

        } else if (invoice.id.contains("PREVIEW")) {

            headerBadgeText.setText(getResources().getString(R.string.invoices_draft).toLowerCase());
            headerBadge.setBackgroundResource(R.drawable.invoice_list_main_badge_dark_blue);
        }

        // Each icon is toggled on its own between VISIBLE and GONE, so any combination can show at
        // once.
        TextView creditedIcon = findViewById(R.id.credited_icon);
        TextView uploadedIcon = findViewById(R.id.cloud_icon);
        TextView errorIcon = findViewById(R.id.error_icon);
        TextView currencyIcon = findViewById(R.id.currency_icon);
        TextView bankIcon = findViewById(R.id.bank_icon);

        if (invoice.uploaded) {

            uploadedIcon.setVisibility(View.VISIBLE);

        } else {

            uploadedIcon.setVisibility(View.GONE);

        }

        if (!invoice.credited_invoice.isEmpty()) {

            creditedIcon.setVisibility(View.VISIBLE);

        } else {

            creditedIcon.setVisibility(View.GONE);

        }

        if (invoice.error) {

            errorIcon.setVisibility(View.VISIBLE);

        } else {

            errorIcon.setVisibility(View.GONE);

        }

        // A currency other than "EUR" shows the currency icon, except on a preview invoice, whose
        // id contains "PREVIEW".
        if (!invoice.currency.equals("EUR") && !invoice.id.contains("PREVIEW")) {

            currencyIcon.setVisibility(View.VISIBLE);

        } else {

            currencyIcon.setVisibility(View.GONE);

        }

        if (invoice.hasBankTransaction) {

            bankIcon.setVisibility(View.VISIBLE);

        } else {

            bankIcon.setVisibility(View.GONE);

        }

    }

    /**
     * Rebuilds the stored file's path instead of reading one from the invoice. Filenames
     * containing ".pdf" go under "/Gekko/INVOICES/" as application/pdf, and others under
     * "/Gekko/INVOICES/IMG/" as image/jpeg. The userId, a "+" and the filename are then appended.
     * For example, userId "u1" and filename "a.pdf" give the external files dir followed by
     * "/Gekko/INVOICES/u1+a.pdf".
     */
    public void shareTo(View v) {

        //Mixpanel
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
        mixpanel.track("Invoices: share");

        final Intent shareIntent = new Intent();
        final File destinationFolder = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable. The check then
        // throws a NullPointerException carrying the localized file-path message.
        Objects.requireNonNull(destinationFolder, getResources().getString(R.string.fh_error_file_path));
        String destinationFolderString = destinationFolder.toString();
        String pdfFilename = invoice.getFilename(true);

        if (pdfFilename.contains(".pdf")) {

            destinationFolderString += "/Gekko/INVOICES/";
            shareIntent.setType("application/pdf");

        } else {

            destinationFolderString += "/Gekko/INVOICES/IMG/";
            shareIntent.setType("image/jpeg");

        }

        SharedPreferences preferences = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        String userId = preferences.getString("userId", "");
        destinationFolderString += userId;

        String fullPdfFilename = destinationFolderString + "+" + pdfFilename;
        final File pdfFile = new File(fullPdfFilename);
        // The authority must match a FileProvider declared in the manifest. getUriForFile throws
        // IllegalArgumentException for a file outside that provider's configured roots.
        final Uri path = FileProvider.getUriForFile(getContext(),
                "com.belrodor.gekkohoursandroid.fileprovider", pdfFile);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, path);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.cost_share_to)));
    }

    public void goToPremium(View v) {

        Intent intent = new Intent(InvoicesViewActivity.this, UpgradeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);

    }

    /**
     * Closes the screen with a slide-right transition, then still records the click, because
     * finish only schedules the activity's teardown.
     */
    public void goBack(View v) {

        finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);

        MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
        JSONObject mixpanelObj = new JSONObject();

        try {
            mixpanelObj.put("target", "invoices view back");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        mixpanel.track("click", mixpanelObj);

    }

    /**
     * Collapses menu_button without animation so it is closed on return, then opens the payments
     * screen with the current invoice.
     */
    public void goToPayments(View v) {

        FloatingActionMenu menuButton = findViewById(R.id.menu_button);
        menuButton.close(false);

        Intent intent = new Intent(this, InvoicesPaymentsActivity.class);
        intent.putExtra("invoice", invoice);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);

    }

    /**
     * Opens the edit screen and then finishes, so this view is not left on the back stack. The
     * edit click is recorded only in preview mode.
     */
    public void goBackEditing(View v) {

        Intent intent = new Intent(InvoicesViewActivity.this, InvoicesEditActivity.class);
        // Only a preview loads mInvoice; a correction opened from the list is the invoice itself.
        intent.putExtra("invoice", preview ? mInvoice : invoice);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
        finish();

        if (preview) {

            MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
            JSONObject mixpanelObj = new JSONObject();

            try {
                mixpanelObj.put("target", "invoices view edit");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            mixpanel.track("click", mixpanelObj);

        }
    }

    /**
     * Same slide-right transition as goBack, but without the analytics event.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    /**
     * First step of a chain. On success, getMollieConnectionStatusSuccess requests the payment
     * link, and getMolliePaymentLinkSuccess shares it. On failure,
     * getMollieConnectionStatusFailure shows a toast.
     */
    public void getMollieLink(View v) {

        InvoicePaymentController.getInstance().getMollieConnectionStatus(InvoicesViewActivity.this, company.id);
    }

    /**
     * Closes menu_button, then opens the send screen with mInvoice in preview mode or invoice
     * otherwise. v is unused, which is why onBSShareClicked can pass null.
     */
    public void sendReminder(View v) {

        FloatingActionMenu menuButton = findViewById(R.id.menu_button);
        menuButton.close(false);

        Intent intent = new Intent(InvoicesViewActivity.this, InvoicesSendActivity.class);

        if (preview) {

            intent.putExtra("invoice", mInvoice);

            MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
            JSONObject mixpanelObj = new JSONObject();

            try {
                mixpanelObj.put("target", "invoices view send");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            mixpanel.track("click", mixpanelObj);

        } else {

            intent.putExtra("invoice", invoice);
        }

        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);

    }

    /**
     * Asks for confirmation first, and the null negative listener just dismisses the dialog. With
     * localStatus 0, the invoice is marked 1 and deleted through InvoiceController, and
     * deleteInvoiceSuccess closes the screen. Any other localStatus deletes only the local
     * database row and closes at once.
     */
    public void deleteInvoice() {

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_invoice_message_legal))
                .setTitle(getString(R.string.delete_invoice))
                .setNegativeButton(getString(R.string.delete_no), null)
                .setPositiveButton(getString(R.string.delete_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                if (invoice.localStatus == 0) {
                                    // Set before the controller call, so the controller receives
                                    // the invoice already carrying the new localStatus.
                                    invoice.localStatus = 1;
                                    InvoiceController.getInstance().deleteInvoice(InvoicesViewActivity.this, invoice);
                                } else {
                                    MySQLiteHelper.getInstance(InvoicesViewActivity.this).deleteInvoice(invoice.id);
                                    finish();
                                }

                            }
                        })
                .create().show();

    }

    /**
     * Shows the actions sheet under the tag "invoices_bs". Its choices come back through the onBS
     * methods below.
     */
    public void bottomSheet(View v) {

        InvoicesBottomSheetDialogFragment bsDialog = InvoicesBottomSheetDialogFragment.newInstance(true);
        bsDialog.show(getSupportFragmentManager(), "invoices_bs");

    }

    @Override
    public void onBSDeleteClicked() {

        deleteInvoice();

    }

    /**
     * Premium companies get a copy of the invoice opened in the new-invoice screen, and this
     * screen finishes. Others trigger an upgrade event, then see the premium dialog on a
     * transparent window background. Its dismiss listener does nothing.
     */
    @Override
    public void onBSCopyClicked() {

        if (company.isPremium) {

            Intent intent = new Intent(this, InvoicesNewActivity.class);

            Invoice copyInvoice = invoice.copyInvoice();
            intent.putExtra("invoice", copyInvoice);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
            finish();

        } else {

            MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
            JSONObject mixpanelObj = new JSONObject();

            try {
                mixpanelObj.put("name", "copy");
                mixpanelObj.put("source", "add invoice screen");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            mixpanel.track("Premium: upgrade trigger", mixpanelObj);

            Dialog upgradeDialog = new DynamicPremiumDialog(this,
                    "hours", "copyinvoice");
            upgradeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            upgradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });

            upgradeDialog.show();

        }
    }

    /**
     * First step of a chain. addCreditedInvoiceSuccess fetches the created invoice by id, and
     * getInvoiceSuccess then opens it for editing.
     */
    @Override
    public void onBSCreditedClicked() {

        InvoiceController.getInstance().addCreditedInvoice(this, invoice);

    }

    /**
     * apply writes asynchronously but updates the in-memory preferences immediately, so the send
     * screen opened next reads "apps" as the sending route.
     */
    @Override
    public void onBSShareClicked() {

        SharedPreferences preferences = getSharedPreferences("gekko", Context.MODE_PRIVATE);
        preferences.edit().putString("sending_via", "apps").apply();
        sendReminder(null);

    }

    /**
     * Empty callbacks required by the delegate interfaces. Results for adding, listing, numbering,
     * editing, sending and marking invoices have no effect on this screen.
     */
    @Override
    public void addInvoiceSuccess(String createdId) {

    }

    @Override
    public void addInvoiceFailure() {

    }

    @Override
    public void getInvoicesSuccess() {

    }

    @Override
    public void getInvoicesFailure() {

    }

    /**
     * The local mInvoice shadows the field, so the field is left untouched. The invoice with that
     * id is read from the local database and opened in the edit screen, and this screen finishes.
     */
    @Override
    public void getInvoiceSuccess(String id) {

        Invoice mInvoice = MySQLiteHelper.getInstance(this).getInvoice(id);
        Intent intent = new Intent(this, InvoicesEditActivity.class);
        intent.putExtra("invoice", mInvoice);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
        finish();

    }

    @Override
    public void getInvoiceFailure() {

    }

    @Override
    public void getInvoiceNumberSuccess(String invoiceNumber) {

    }

    @Override
    public void getInvoiceNumberFailure() {

    }

    @Override
    public void editInvoiceSuccess() {

    }

    @Override
    public void editInvoiceFailure() {

    }

    /**
     * Controller-side deletion started by deleteInvoice ends here by closing the screen.
     * deleteInvoiceFailure leaves it open without feedback.
     */
    @Override
    public void deleteInvoiceSuccess() {
        finish();
    }

    @Override
    public void deleteInvoiceFailure() {

    }

    @Override
    public void sendInvoiceSuccess() {

    }

    @Override
    public void sendInvoiceFailure() {

    }

    @Override
    public void markAsSentSuccess() {

    }

    @Override
    public void markAsSentFailure() {

    }

    /**
     * Payment and remaining-payment callbacks are required by InvoicePaymentDelegate but ignored
     * here.
     */
    @Override
    public void getInvoicePaymentsSuccess() {

    }

    @Override
    public void getInvoicePaymentsFailure() {

    }

    @Override
    public void addInvoicePaymentSuccess() {

    }

    @Override
    public void addInvoicePaymentFailure() {

    }

    @Override
    public void editInvoicePaymentSuccess() {

    }

    @Override
    public void editInvoicePaymentFailure() {

    }

    @Override
    public void getInvoicePaymentSuccess() {

    }

    @Override
    public void getInvoicePaymentFailure() {

    }

    @Override
    public void deleteInvoicePaymentSuccess() {

    }

    @Override
    public void deleteInvoicePaymentFailure() {

    }

    @Override
    public void getMolliePaymentsLeftSuccess(JsonObject data) {

    }

    @Override
    public void getMolliePaymentsLeftFailure() {

    }

    /**
     * The status value is not inspected, so any successful reply requests the payment link, for
     * mInvoice.id in preview mode or invoice.id otherwise.
     */
    @Override
    public void getMollieConnectionStatusSuccess(int status) {
        InvoicePaymentController.getInstance().getMolliePaymentLink(this, preview ? mInvoice.id : invoice.id);
    }

    /**
     * Every failure, whatever the error, shows the same not-connected toast.
     */
    @Override
    public void getMollieConnectionStatusFailure(RetrofitError err) {
        Toast.makeText(this, R.string.invoices_payment_account_not_connected, Toast.LENGTH_LONG).show();
    }

    /**
     * Hands the invoice's payment link to another app.
     */
    @Override
    public void getMolliePaymentLinkSuccess(String paymentLink) {
        // Sent as plain text, so any app in the chooser that accepts text can take the link.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, paymentLink);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.cost_share_to)));
    }

    /**
     * No feedback is shown when the link request fails.
     */
    @Override
    public void getMolliePaymentLinkFailure(RetrofitError error) {

    }

    /**
     * Second step of the credited-invoice chain: fetches the newly created invoice by its id.
     */
    @Override
    public void addCreditedInvoiceSuccess(String createdId) {

        InvoiceController.getInstance().getInvoice(this, createdId);

    }

    @Override
    public void addCreditedInvoiceFailure() {

    }

    /**
     * Posts to the UI thread so the spinner and image view are updated there, whichever thread the
     * controller calls back on. It then renders the downloaded file.
     */
    @Override
    public void downloadPDFSuccess() {

        InvoicesViewActivity.this.runOnUiThread(
                new Runnable() {
                    public void run() {

                        loadingSpinner.setVisibility(View.GONE);
                        setImageBitmap();

                    }
                }
        );

    }

    /**
     * Only hides the spinner. The image view stays empty, and no message is shown.
     */
    @Override
    public void downloadPDFFailure() {

        InvoicesViewActivity.this.runOnUiThread(
                new Runnable() {
                    public void run() {

                        loadingSpinner.setVisibility(View.GONE);

                    }
                }
        );

    }

    /**
     * Satisfies an interface method by returning the activity itself. shareTo also uses it as the
     * Context for FileProvider.
     */
    @Override
    public Context getContext() {
        return this;
    }

}
