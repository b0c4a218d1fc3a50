/*
 * Edits an invoice's settings: its number, project reference, payment term and date, and whether
 * it was paid up front, with the payment type. It works directly on the Invoice and InvoicePayment
 * it is given. The switch, the spinner and the date picker change them at once. Number, reference
 * and term are copied back only by saveSettings, after validateSettings passes; the invoice then
 * goes to InvoicesEditActivity.setInvoiceSettingsDialog and the dialog closes. Picking a date
 * while localStatus is 2 asks the InvoiceController singleton for the next number, which
 * getInvoiceNumberSuccess puts in the number field. Building the dialog records a Mixpanel event.
 */
package com.belrodor.android.invoices.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.belrodor.android.R;
import com.belrodor.android.invoices.activities.InvoicesEditActivity;
import com.belrodor.android.invoices.api.InvoiceController;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.invoices.models.InvoicePayment;
import com.belrodor.android.invoices.models.InvoicePaymentType;
import com.belrodor.android.ui.CustomFontButton;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class InvoiceSettingsDialog extends Dialog implements InvoiceController.InvoiceDelegate
{
    /**
     * Static, so it holds the root view of the most recently built dialog of this class until
     * that dialog's window is detached.
     */
    public static View mView;

    private Invoice mInvoice;
    private InvoicePayment mPayment;

    /**
     * Becomes mInvoice.date once a date is picked, so later picks change the invoice's date
     * through this same object.
     */
    private Date date = new Date();
    private SimpleDateFormat formatter;
    private EditText datePicker;
    private EditText invNumber;
    private EditText reference;
    private EditText paymentTerm;
    private NumberFormat decimalFormatter;

    //payment type spinner
    private ArrayList<InvoicePaymentType> paymentTypes;
    private Spinner paymentTypesSpinner;
    private Switch paidUpFront;

    //Rl mapped views
    private RelativeLayout datePickerRL;

    private Context mContext;

    /**
     * Receives the edited invoice from saveSettings.
     */
    private InvoicesEditActivity parentActivity;

    public InvoiceSettingsDialog(Context context, Invoice invoice, InvoicePayment payment, InvoicesEditActivity parent)
    {
        super(context, R.style.MyAlertDialogTheme);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_invoice_settings);
        // Set during construction and again in onAttachedToWindow; onDetachedFromWindow clears it
        // only if it still refers to this dialog's root view.
        mView = getWindow().getDecorView().getRootView();

        mContext = context;
        mInvoice = invoice;
        mPayment = payment;
        parentActivity = parent;

        // The selection from this list is written onto mPayment, not onto the invoice.
        paymentTypes = new ArrayList<>();
        InvoicePaymentType bank = new InvoicePaymentType();
        bank.paymentType = "bank";
        bank.getPaymentTypeDisplay = mContext.getString(R.string.bank);

        InvoicePaymentType cash = new InvoicePaymentType();
        cash.paymentType = "cash";
        cash.getPaymentTypeDisplay = mContext.getString(R.string.cash);

        paymentTypes.add(bank);
        paymentTypes.add(cash);

        // One event is recorded each time a dialog is constructed, not each time it is shown.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(mContext, "YOUR_MIXPANEL_TOKEN");
        mixpanel.track("Invoices: settings popup opened");

        formatter = new SimpleDateFormat("d MMM yyyy");

        // Locale.US with no fraction digits renders the term as a plain integer, e.g. 30 as 30,
        // whatever the device locale; saveSettings reads it back with Integer.parseInt.
        decimalFormatter = NumberFormat.getInstance(Locale.US);
        decimalFormatter.setMaximumFractionDigits(0);
        decimalFormatter.setMinimumFractionDigits(0);

        paymentTypesSpinner = (Spinner) findViewById(R.id.payment_type_type);
        paymentTypesSpinner.setAdapter(new ArrayAdapter<InvoicePaymentType>(mContext, android.R.layout.simple_spinner_item, paymentTypes));
        paymentTypesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changes mPayment immediately, so a cancelled dialog still leaves the last
                // selected type on it.
                mPayment.paymentType = paymentTypes.get(position).paymentType;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        paidUpFront = (Switch) findViewById(R.id.already_paid_switch);

        invNumber = (EditText) findViewById(R.id.payment_amount_amount);
        reference = (EditText) findViewById(R.id.payment_description_text);
        datePicker = (EditText) findViewById(R.id.date_text);
        paymentTerm = (EditText) findViewById(R.id.payment_term_term);
        datePickerRL = (RelativeLayout) findViewById(R.id.payment_date);

        // The switch is checked before its listener is attached below, so restoring the saved
        // state does not run onCheckedChanged. When the invoice is not paid up front, the payment
        // type row keeps the visibility set in the layout.
        if (mInvoice.paidUpFront) {
            paidUpFront.setChecked(true);
            ((RelativeLayout) findViewById(R.id.payment_type)).setVisibility(View.VISIBLE);
        }

        paidUpFront.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes straight to the invoice, so the change stays on the object even if the
                // dialog is cancelled; the payment type row shows only while the switch is on.
                mInvoice.paidUpFront = isChecked;

                if (isChecked) {
                    ((RelativeLayout) findViewById(R.id.payment_type)).setVisibility(View.VISIBLE);
                } else {
                    ((RelativeLayout) findViewById(R.id.payment_type)).setVisibility(View.GONE);
                }
            }
        });

        // The fields start from the invoice's current values; paymentTerm goes through the US
        // formatter above.
        datePicker.setText(formatter.format(mInvoice.date));
        invNumber.setText(mInvoice.invoiceNumber);
        reference.setText(mInvoice.projectReference);
        paymentTerm.setText(decimalFormatter.format(mInvoice.paymentTerm));

        ((CustomFontButton) findViewById(R.id.save_settings_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

        ((CustomFontButton) findViewById(R.id.save_settings_button_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        datePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text field and the row below both open this picker. It always starts on
                // today, not on the invoice's date, and newCalendar keeps the current time of day.
                final Calendar newCalendar = Calendar.getInstance();
                Calendar newDate = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        newCalendar.set(year, monthOfYear, dayOfMonth);
                        date.setTime(newCalendar.getTimeInMillis());

                        // Assigns the shared Date object itself, which is why later picks also
                        // reach the invoice.
                        mInvoice.date = date;

                        datePicker.setText(formatter.format(date));

                        // A new number is requested only when localStatus is 2; the reply comes
                        // back through getInvoiceNumberSuccess.
                        if (mInvoice.localStatus == 2) {
                            InvoiceController.getInstance().getNextInvoiceNumber(InvoiceSettingsDialog.this,mInvoice);
                        }
                    }
                }, newDate.get(Calendar.YEAR), newDate.get(Calendar.MONTH), newDate.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show();
            }
        });

        datePickerRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar newCalendar = Calendar.getInstance();
                Calendar newDate = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        newCalendar.set(year, monthOfYear, dayOfMonth);
                        date.setTime(newCalendar.getTimeInMillis());

                        mInvoice.date = date;

                        datePicker.setText(formatter.format(date));

                        // Same flow as the text field's picker above.
                        if (mInvoice.localStatus == 2) {
                            InvoiceController.getInstance().getNextInvoiceNumber(InvoiceSettingsDialog.this,mInvoice);
                        }
                    }
                }, newDate.get(Calendar.YEAR), newDate.get(Calendar.MONTH), newDate.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show();
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mView = getWindow().getDecorView().getRootView();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mView == getWindow().getDecorView().getRootView()) {
            mView = null;
        }
    }

    /**
     * Checks both fields without stopping at the first failure, so every empty one turns red in a
     * single pass. The reference may be empty, and a red background is not reset here once a field
     * becomes valid. Only emptiness is tested, so a term that is not an integer reaches
     * Integer.parseInt in saveSettings and throws NumberFormatException.
     */
    public boolean validateSettings() {
        Boolean valid = true;

        if (invNumber.getText().toString().isEmpty()) {
            invNumber.setBackgroundColor(mContext.getResources().getColor(R.color.red_alpha));
            valid = false;
        }

        if (paymentTerm.getText().toString().isEmpty()) {
            paymentTerm.setBackgroundColor(mContext.getResources().getColor(R.color.red_alpha));
            valid = false;
        }

        return valid;
    }

    public void saveSettings() {

        if (validateSettings()) {

            mInvoice.invoiceNumber = invNumber.getText().toString();
            mInvoice.projectReference = reference.getText().toString();
            mInvoice.paymentTerm = Integer.parseInt(paymentTerm.getText().toString());

            // The activity gets the same Invoice instance the dialog was given, now with all
            // edits. If validation fails, the dialog stays open with the highlights.
            parentActivity.setInvoiceSettingsDialog(mInvoice);
            dismiss();
        }
    }

    //API METHODS
    @Override
    public void addInvoiceSuccess(String invoiceId) {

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

    @Override
    public void getInvoiceSuccess(String invoiceId) {

    }

    @Override
    public void getInvoiceFailure() {

    }

    @Override
    public void editInvoiceSuccess() {

    }

    @Override
    public void editInvoiceFailure() {

    }

    @Override
    public void deleteInvoiceSuccess() {

    }

    @Override
    public void deleteInvoiceFailure() {

    }

    /**
     * The only delegate callback with a body. It replaces the number field's text, including
     * anything typed, and the invoice receives the number only when saveSettings runs.
     */
    @Override
    public void getInvoiceNumberSuccess(String number) {
        invNumber.setText(number);
    }

    @Override
    public void getInvoiceNumberFailure() {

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

    @Override
    public void markAsSentSuccess() {

    }

    @Override
    public void markAsSentFailure() {

    }

    @Override
    public void addCreditedInvoiceSuccess(String invoiceId) {

    }

    @Override
    public void addCreditedInvoiceFailure() {

    }
}
