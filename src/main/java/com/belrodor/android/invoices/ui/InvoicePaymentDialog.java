/*
 * Records one payment against an invoice, prefilled with the amount still due. The user picks bank
 * or cash, a date and a description. addPayment validates the amount and hands the InvoicePayment
 * to the InvoicePaymentController singleton with this dialog as delegate. The add-success and
 * add-failure callbacks both dismiss the dialog. The payment object fills up as the user works:
 * the spinner sets its type, and the date picker changes the Date instance it shares. mView tracks
 * this dialog's root view across attach and detach.
 */
package com.belrodor.android.invoices.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.belrodor.android.R;
import com.belrodor.android.invoices.api.InvoicePaymentController;
import com.belrodor.android.invoices.models.InvoicePayment;
import com.belrodor.android.invoices.models.InvoicePaymentType;
import com.belrodor.android.ui.CustomFontButton;
import com.belrodor.android.util.MoneyValueFilter;
import com.google.gson.JsonObject;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import retrofit.RetrofitError;

public class InvoicePaymentDialog extends Dialog implements InvoicePaymentController.InvoicePaymentDelegate
{
    /**
     * Static, so it holds the root view of the most recently built or shown dialog of this class,
     * until that dialog's window is detached.
     */
    public static View mView;

    /**
     * Built up while the dialog is open and sent as is by addPayment; it carries the invoice id
     * from the constructor.
     */
    private InvoicePayment payment;
    /**
     * The same object is assigned to payment.paymentDate, so the pickers' setTime calls change the
     * payment's date without reassigning it.
     */
    private Date date;
    private SimpleDateFormat formatter;
    private EditText datePicker;
    private EditText amount;
    private EditText description;
    private NumberFormat decimalFormatter;

    //payment type spinner
    private ArrayList<InvoicePaymentType> paymentTypes;
    private Spinner paymentTypesSpinner;

    private Context mContext;
    private RelativeLayout datePickerRL;

    /**
     * Amount still due on the invoice. When null, the amount field starts at 0 and addPayment
     * skips its upper-bound check.
     */
    private Double duePayment;

    public InvoicePaymentDialog(Context context, Double duePayment, String invoiceId)
    {
        super(context, R.style.MyAlertDialogTheme);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_invoice_payments);
        // Set here as well as in onAttachedToWindow, so mView points at this dialog as soon as it
        // is built, before show is called.
        mView = getWindow().getDecorView().getRootView();

        payment = new InvoicePayment();
        date = new Date();

        this.duePayment = duePayment;
        mContext = context;

        // The spinner lists the types in this order, bank first; paymentType is the value stored
        // on the payment, and getPaymentTypeDisplay holds the localized text from resources.
        paymentTypes = new ArrayList<>();
        InvoicePaymentType bank = new InvoicePaymentType();
        bank.paymentType = "bank";
        bank.getPaymentTypeDisplay = mContext.getString(R.string.bank);

        InvoicePaymentType cash = new InvoicePaymentType();
        cash.paymentType = "cash";
        cash.getPaymentTypeDisplay = mContext.getString(R.string.cash);

        paymentTypes.add(bank);
        paymentTypes.add(cash);

        // Pattern gives an unpadded day, a month name abbreviated in the device locale and a
        // four-digit year.
        formatter = new SimpleDateFormat("d MMM yyyy");

        payment.invoiceId = invoiceId;
        payment.paymentDate = date;

        decimalFormatter = NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);

        paymentTypesSpinner = (Spinner) findViewById(R.id.payment_type_type);
        paymentTypesSpinner.setAdapter(new ArrayAdapter<InvoicePaymentType>(mContext, R.layout.spinner_item_currency, paymentTypes));
        // payment.paymentType is written only by this listener, so it follows the current spinner
        // selection.
        paymentTypesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                payment.paymentType = paymentTypes.get(position).paymentType;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        amount = (EditText) findViewById(R.id.payment_amount_amount);
        description = (EditText) findViewById(R.id.payment_description_text);
        datePicker = (EditText) findViewById(R.id.date_text);
        datePickerRL = (RelativeLayout) findViewById(R.id.payment_date);

        // Double.toString builds the prefill, so a due amount of 150 shows as 150.0.
        if (duePayment != null) {
            amount.setText(duePayment.toString());
        } else {
            amount.setText("0");
        }

        amount.setFilters(new InputFilter[]{new MoneyValueFilter()});
        // Selecting all on focus lets the first keystroke replace the prefilled amount.
        amount.setSelectAllOnFocus(true);

        // Shows today, matching the date already assigned to the payment.
        datePicker.setText(formatter.format(new Date()));

        ((CustomFontButton) findViewById(R.id.save_payment_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPayment();
            }
        });

        ((CustomFontButton) findViewById(R.id.save_payment_button_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The text field and its enclosing row (next listener) open the same picker. It always
        // opens on today, not on the last chosen date. set(year, month, day) changes only the date
        // fields, so newCalendar keeps the current time of day, and the shared date is updated in
        // place.
        datePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar newCalendar = Calendar.getInstance();
                Calendar newDate = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        newCalendar.set(year, monthOfYear, dayOfMonth);
                        date.setTime(newCalendar.getTimeInMillis());
                        datePicker.setText(formatter.format(date));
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
                        datePicker.setText(formatter.format(date));
                    }
                }, newDate.get(Calendar.YEAR), newDate.get(Calendar.MONTH), newDate.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show();
            }
        });
    }

    /**
     * An empty field shows a toast and sends nothing. Otherwise the amount and description are
     * written onto the payment before the due check, so a refused attempt leaves them there until
     * the next attempt overwrites them. Text that Double.parseDouble cannot read throws
     * NumberFormatException from this method.
     */
    public void addPayment() {
        if (amount.getText().toString().isEmpty()) {
            Toast.makeText(mContext,"You need to provide a valid amount for this payment",Toast.LENGTH_LONG).show();
        } else {
            payment.amount = Double.parseDouble(amount.getText().toString());
            payment.description = description.getText().toString();

            // Only amounts strictly greater than the amount due are refused: with 100 due, 100 is
            // sent and 100.01 is not.
            if (duePayment != null && payment.amount > duePayment) {
                Toast.makeText(mContext,"This payment amount is bigger than the amount to be paid, please check and try again",Toast.LENGTH_LONG).show();
            } else {
                //send API request
                InvoicePaymentController.getInstance().addInvoicePayment(this,payment);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Points mView back at this dialog each time its window is attached again.
        mView = getWindow().getDecorView().getRootView();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears mView only if it still refers to this dialog's root view, so detaching an older
        // dialog does not wipe the reference held for a newer one.
        if (mView == getWindow().getDecorView().getRootView()) {
            mView = null;
        }
    }

    //API METHODS
    @Override
    public void getInvoicePaymentsSuccess() {

    }

    @Override
    public void getInvoicePaymentsFailure() {

    }

    @Override
    public void getInvoicePaymentSuccess() {

    }

    @Override
    public void getInvoicePaymentFailure() {

    }

    /**
     * The outcome of the add request only closes the dialog, whether it succeeded or failed; the
     * other delegate callbacks do nothing here.
     */
    @Override
    public void addInvoicePaymentSuccess() {
        dismiss();
    }

    @Override
    public void addInvoicePaymentFailure() {
        dismiss();
    }

    @Override
    public void editInvoicePaymentSuccess() {

    }

    @Override
    public void editInvoicePaymentFailure() {

    }

    @Override
    public void deleteInvoicePaymentSuccess() {

    }

    @Override
    public void deleteInvoicePaymentFailure() {

    }

    @Override
    public void getMolliePaymentsLeftSuccess(JsonObject ret) {

    }

    @Override
    public void getMolliePaymentsLeftFailure() {

    }

    @Override
    public void getMolliePaymentLinkSuccess(String link) {

    }

    @Override
    public void getMolliePaymentLinkFailure(RetrofitError error) {

    }

    @Override
    public void getMollieConnectionStatusSuccess(int returnValue) {

    }

    @Override
    public void getMollieConnectionStatusFailure(RetrofitError error) {

    }
}
