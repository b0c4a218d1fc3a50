/*
 * Holds process-wide state in static fields so that screens can hand data to each other: imported
 * hours invoice lines, a bank transaction or invoice waiting to be linked, and OCR values read
 * from a receipt. onCreate resets most of this state and registers the object as a process
 * lifecycle observer. When the app goes to the background, onMoveToBackground reloads the saved
 * filters from preferences, marks them persistent, writes them back, and records the background
 * flag both in preferences and in a static field. The shared values follow a set, get and clear
 * pattern, and each getter returns whatever was last set until its clear call runs.
 */
package com.belrodor.android.common.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.belrodor.android.banks.models.BankTransaction;
import com.belrodor.android.common.models.AppFilters;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.invoices.models.InvoiceLine;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.ArrayList;

public class GekkoApplication extends Application implements LifecycleObserver, LifecycleOwner {

    /**
     * Set to the Application itself in onCreate, so it lives as long as the process.
     * getAppContext, setValidVersion and isValidVersion all depend on onCreate having run first.
     */
    private static Context appContext;
    public static boolean isDashboardRunning;
    /**
     * Holds the lines handed over by importedInvoiceLInes; newInvoiceLines tells readers whether a
     * non-empty batch is waiting.
     */
    private static ArrayList<InvoiceLine> importedHoursInvoiceLines;
    private static Boolean newInvoiceLines;
    private static BankTransaction transactionForCost;
    private static Invoice invoiceForTransaction;
    private static BankTransaction transactionForInvoice;

    private AppFilters appFilters;
    /**
     * Set by onMoveToBackground and reset only by clearWasInBackground. The same fact is also
     * stored under was_in_background in preferences, which this class never resets.
     */
    public static boolean wasInBackground;

    /**
     * Becomes true once any OCR field holds a value; only clearOcrResults sets it back to false.
     */
    private static Boolean ocrResults;
    private static String ocrTotalAmount;
    private static String ocrTax1Amount;
    private static String ocrTax2Amount;
    private static String ocrTax3Amount;
    private static String ocrDate;
    private static String ocrSupplierId;
    public static FirebaseAnalytics mFirebaseAnalytics;


    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        newInvoiceLines = false;
        transactionForCost = null;
        transactionForInvoice = null;
        ocrResults = false;
        ocrTotalAmount = null;
        ocrTax1Amount = null;
        ocrTax2Amount = null;
        ocrTax3Amount = null;
        ocrDate = null;
        ocrSupplierId = null;
        importedHoursInvoiceLines = new ArrayList<InvoiceLine>();
        isDashboardRunning = false;
        wasInBackground = false;
        // Registers this object for process-wide events, so the ON_STOP and ON_START methods below
        // fire for the app as a whole rather than for one activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public static Context getAppContext()
    {
        return appContext;
    }

    public static Boolean newImportedHoursReady()
    {
        return newInvoiceLines;
    }

    @Override
    public Lifecycle getLifecycle() {
        return null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground(){
        // Reloads the filters from preferences first, so the in-memory copy matches what was last
        // saved. If no filters decode, the field stays null and nothing is saved.
        this.getAppFilters();
        if (appFilters != null) {
            appFilters.setPersistentFilters();
            this.saveAppFilters();
        }
        SharedPreferences.Editor editor = appContext.getSharedPreferences("gekko", Context.MODE_PRIVATE).edit();
        editor.putBoolean("was_in_background", true);
        // commit writes synchronously, so the flag is stored before this method returns.
        editor.commit();
        wasInBackground = true;
    }

    public static void clearWasInBackground()
    {
        wasInBackground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
    }

    /**
     * Despite the get prefix this returns nothing. It decodes the JSON stored under appFilters
     * into the appFilters field, replacing whatever that field held.
     */
    public void getAppFilters()
    {
        SharedPreferences prefs = this.getSharedPreferences("gekko", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString("appFilters", "");
        appFilters = gson.fromJson(json, AppFilters.class);
    }

    public void saveAppFilters()
    {
        SharedPreferences prefs = this.getSharedPreferences("gekko", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(appFilters);
        editor.putString("appFilters", json);
        editor.commit();
    }

    /**
     * Empties the current list, then replaces it only when the new batch has lines; the caller's
     * list object itself is stored, not a copy. An empty batch leaves the cleared list in place
     * and does not touch newInvoiceLines, so an earlier true stays true.
     */
    public static void importedInvoiceLInes(ArrayList<InvoiceLine> invoiceLines)
    {
        importedHoursInvoiceLines.clear();
        if(invoiceLines.size() > 0)
        {
            importedHoursInvoiceLines = invoiceLines;
            newInvoiceLines = true;
        }
    }

    public static void clearImportedHoursLines()
    {
        newInvoiceLines = false;
        importedHoursInvoiceLines.clear();
    }

    public static ArrayList<InvoiceLine> getImportedHoursLines()
    {
        return importedHoursInvoiceLines;
    }

    public static void setAddTransactionToCost(BankTransaction addTransactionToCost)
    {
        transactionForCost = addTransactionToCost;
    }

    public static void clearAddTransactionToCost()
    {
        transactionForCost = null;
    }

    public static BankTransaction getTransactionForCost()
    {
        return transactionForCost;
    }

    public static void setInvoiceForTransaction(Invoice invoice)
    {
        invoiceForTransaction = invoice;
    }

    public static Invoice getInvoiceForTransaction()
    {
        return invoiceForTransaction;
    }

    public static void clearSetInvoiceForTransaction()
    {
        invoiceForTransaction = null;
    }

    public static void setAddTransactionToInvoice(BankTransaction addTransactionToInvoice)
    {
        transactionForInvoice = addTransactionToInvoice;
    }

    public static void clearAddTransactionToInvoice()
    {
        transactionForInvoice = null;
    }

    public static BankTransaction getTransactionForInvoice()
    {
        return transactionForInvoice;
    }

    public static Boolean ocrResultsPresent()
    {
        return ocrResults;
    }

    /**
     * Only non-null arguments overwrite stored values, so successive calls can fill the fields
     * piece by piece. For example, a call with only a date keeps a total set by an earlier call.
     * ocrResults turns true when any field is set and is never turned back to false here.
     */
    public static void setOCRResultsToReceipt(String amount,
                                              String tax1Amount,
                                              String tax2Amount,
                                              String tax3Amount,
                                              String date,
                                              String supplierCompanyId)
    {
        if(amount != null) { ocrTotalAmount = amount; }
        if(tax1Amount != null) { ocrTax1Amount = tax1Amount; }
        if(tax2Amount != null) { ocrTax2Amount = tax2Amount; }
        if(tax3Amount != null) { ocrTax3Amount = tax3Amount; }
        if(date != null) { ocrDate = date; }
        if(supplierCompanyId != null) { ocrSupplierId = supplierCompanyId; }
        if(ocrTotalAmount != null || ocrTax1Amount != null || ocrTax2Amount != null || ocrTax3Amount != null || ocrDate != null || ocrSupplierId != null)
        {
            ocrResults = true;
        }
    }

    public static String getOcrTotalAmount()
    {
        return ocrTotalAmount;
    }

    public static String getOcrTax1Amount()
    {
        return ocrTax1Amount;
    }

    public static String getOcrTax2Amount()
    {
        return ocrTax2Amount;
    }

    public static String getOcrTax3Amount()
    {
        return ocrTax3Amount;
    }

    public static String getOcrDate()
    {
        return ocrDate;
    }

    public static String getOcrSupplierId()
    {
        return ocrSupplierId;
    }

    public static void clearOcrResults()
    {
        ocrTotalAmount = null;
        ocrTax1Amount = null;
        ocrTax2Amount = null;
        ocrTax3Amount = null;
        ocrDate = null;
        ocrSupplierId = null;
        ocrResults = false;
    }

    public static void setIsDashboardRunning(boolean running)
    {
        isDashboardRunning = running;
    }

    public static void setValidVersion(boolean valid)
    {
        SharedPreferences.Editor editor = GekkoApplication.getAppContext().getSharedPreferences("gekko", Context.MODE_PRIVATE).edit();
        editor.putBoolean("validVersion", valid);
        editor.commit();
    }

    /**
     * The value is kept in preferences so it survives restarts. The method returns false until
     * setValidVersion has been called at least once.
     */
    public static boolean isValidVersion()
    {
        SharedPreferences prefs = GekkoApplication.getAppContext().getSharedPreferences("gekko", Context.MODE_PRIVATE);
        if(prefs.contains("validVersion"))
        {
            return prefs.getBoolean("validVersion", false);
        }
        else
        {
            return false;
        }
    }

    public static FirebaseAnalytics firebaseAnalytics()
    {
        return mFirebaseAnalytics;
    }
}
