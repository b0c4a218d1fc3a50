/*
 * Runs receipt requests against the server through a lazily created shared controller, and keeps
 * the local database and receipt files in step with what the server returns. Each request method
 * stores the caller's delegate first, then builds an ApiCalls adapter from that delegate's
 * Context. It then issues an asynchronous call, and its callback updates MySQLiteHelper, may track
 * a Mixpanel event, and ends with one success or failure call on the delegate. Upload and image
 * edit pick a local file named from the stored userId and the receipt id, with the PDF preferred
 * over the JPG. Fetching all receipts walks the pages one call at a time. Downloading chains a
 * receipt fetch and an OkHttp GET of the returned file URL.
 */
package com.belrodor.android.costs.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.belrodor.android.R;
import com.belrodor.android.api.ApiCalls;
import com.belrodor.android.api.CustomRestAdapter;
import com.belrodor.android.costs.models.Cost;
import com.belrodor.android.costs.models.CostCategory;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.util.AppRater;
import com.belrodor.android.util.ArchiverUnarchiver;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Sends receipt create, edit, delete, fetch and file download requests. It mirrors each confirmed
 * result into the local SQLite store and reports the outcome to each request's own delegate.
 */
public class ReceiptController
{
 //***************************************************************************
 public interface ReceiptDelegate
    {
    //***************************************************************************
    void getReceiptsSuccess();
    void getReceiptsFailure();
    void getReceiptSuccess();
    void getReceiptFailure();
    /**
     * Upload and both edit paths report through this method, passing the Cost parsed from the
     * server response rather than the one the caller sent.
     */
    void uploadReceiptSuccess(final Cost cost);
    void uploadReceiptFailure();
    void deleteReceiptSuccess();
    void deleteReceiptFailure();
    void downloadImageSuccess();
    void downloadImageFailure();
    /**
     * Each request uses this Context for the adapter, the database helper, SharedPreferences,
     * external files and Mixpanel, so it must stay valid until the callback has run.
     */
    Context getContext();
    }

 //***************************************************************************
 public static ReceiptController instance;

 //***************************************************************************
 public ReceiptController() { }

 //***************************************************************************
 public static ReceiptController getInstance()
    {
    // Created on first use and then reused, so every caller shares one controller and its single
    // delegate field.
    if (ReceiptController.instance == null)
        {
        ReceiptController.instance = new ReceiptController();
        }

    return ReceiptController.instance;
    }

 //***************************************************************************
 private ReceiptDelegate delegate;

 //***************************************************************************
 public void setDelegate(ReceiptDelegate delegate)
    {
    // The controller is shared, and every request method replaces the delegate. Callbacks report
    // to the delegate passed to their own request, so a later request does not redirect them.
    this.delegate = delegate;
    }

 //***************************************************************************
 public void deleteReceipts(final ReceiptDelegate delegate, final Cost receipt)
    {
    // Stored before the adapter is built, because the next line reads the context through the
    // field rather than the parameter.
    this.setDelegate(delegate);

    // The first flag is true here, as in both edits and the download, while fetches and upload
    // pass false.
    ApiCalls api = CustomRestAdapter.createAdapter(ApiCalls.class, this.delegate.getContext(), true, true);
    api.deleteReceipt(receipt.id, new Callback<JsonObject>()
        {
        @Override
        public void success(JsonObject jsonObject, Response response)
            {
            // Local copies are removed only after the server confirms the delete. Both the JPG and
            // the PDF helpers are called because the receipt may be stored as either one.
            ArchiverUnarchiver.deleteJPG(receipt, delegate.getContext());
            ArchiverUnarchiver.deletePDF(receipt, delegate.getContext());

            MixpanelAPI mixPanel = MixpanelAPI.getInstance(delegate.getContext(), "YOUR_MIXPANEL_TOKEN");
            mixPanel.track("Costs: delete");

            // The row is removed last, after the files and the event. On failure nothing local is
            // touched, so the receipt stays visible.
            MySQLiteHelper.getInstance(delegate.getContext()).deleteReceipt(receipt.id);

            delegate.deleteReceiptSuccess();
            }

        @Override
        public void failure(RetrofitError retrofitError)
            {
            // Files and the database row are left as they were.
            delegate.deleteReceiptFailure();
            }
        });
    }

 //***************************************************************************
 public void getReceipts(final ReceiptDelegate delegate, final String companyId, final Date startDate, final Date endDate)
    {
    // Paging starts at 1, and the overload below calls itself for each later page.
    this.getReceipts(delegate, companyId, startDate, endDate, 1);
    }

 //***************************************************************************
 public void getReceipts(final ReceiptDelegate delegate, final String companyId, final Date startDate, final Date endDate, final int page)
    {
    this.setDelegate(delegate);

    // Locale.US keeps the yyyy-MM-dd text free of device-locale digits and formatting, whatever
    // the phone's language.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    ApiCalls calls = CustomRestAdapter.createAdapter(ApiCalls.class, this.delegate.getContext(), false, true);
    // Each page asks for 100 results. The page number is the only thing that changes between the
    // recursive calls.
    calls.getReceipts(companyId, dateFormat.format(startDate), dateFormat.format(endDate), page, 100, new Callback<Cost.CostsAPI>()
        {
        @Override
        public void success(Cost.CostsAPI costs, Response response)
            {
            if (costs.previous == null) // if it equals null it's the first page, we need to delete the stored receipts
                {
                // The clear is limited to this company and date range, and it runs only before the
                // first page is stored, so rows saved from earlier pages of the same sync are not
                // wiped.
                MySQLiteHelper.getInstance(delegate.getContext()).deleteReceiptsForCompany(companyId, startDate, endDate);
                }

            // Results of every page are added, including the first, right after the clear above.
            MySQLiteHelper.getInstance(delegate.getContext()).addReceipts(costs.results);

            // A null next link marks the last page, so success is reported once after all pages
            // are stored. For example, if the server splits 250 receipts into pages of 100, 100
            // and 50, pages 1 and 2 recurse and page 3 reports success.
            if (costs.next == null)
                {
                delegate.getReceiptsSuccess();
                }
            else
                {
                // The outer instance is named explicitly because this code runs inside the
                // anonymous callback. The same delegate is passed again, so setDelegate just
                // restores it.
                ReceiptController.this.getReceipts(delegate, companyId, startDate, endDate, page + 1);
                }
            }

        @Override
        public void failure(RetrofitError retrofitError)
            {
            // If a later page fails, the first-page clear and the pages already added stay in the
            // database. Only the failure is reported.
            delegate.getReceiptsFailure();
            }
        });
    }

 //***************************************************************************
 public void getReceipt(final ReceiptDelegate delegate, final String receiptId)
    {
    this.setDelegate(delegate);

    ApiCalls api = CustomRestAdapter.createAdapter(ApiCalls.class, this.delegate.getContext(), false, true);
    api.getReceipt(receiptId, new Callback<Cost>()
        {
        @Override
        public void success(Cost cost, Response response)
            {
            // addReceipts takes a list, so the single fetched receipt is wrapped in one.
            ArrayList<Cost> costs = new ArrayList<>();
            costs.add(cost);

            MySQLiteHelper.getInstance(delegate.getContext()).addReceipts(costs);

            delegate.getReceiptSuccess();
            }

        @Override
        public void failure(RetrofitError retrofitError)
            {
            delegate.getReceiptFailure();
            }
        });
    }

 //***************************************************************************
 public void uploadReceipt(final ReceiptDelegate delegate, final Cost receipt)
    {
    this.setDelegate(delegate);

    // Upload passes false as the first adapter flag, unlike delete and edit.
    ApiCalls calls = CustomRestAdapter.createAdapter(ApiCalls.class, this.delegate.getContext(), false, true);

    // getExternalFilesDir returns null when shared storage is unavailable. The next line then
    // throws a NullPointerException with a localized message instead of continuing with a null
    // directory.
    File file_path = this.delegate.getContext().getExternalFilesDir(null);
    Objects.requireNonNull(file_path, this.delegate.getContext().getResources().getString(R.string.fh_error_file_path));
    String dirPathString = file_path.toString();

    // Pictures sit directly in Gekko, and PDFs in its PDF subfolder.
    File pictureDir = new File(dirPathString + "/Gekko");
    File pdfDir = new File(dirPathString + "/Gekko/PDF");

    // Mode 0 is Context.MODE_PRIVATE. A missing userId reads as an empty string, so the name
    // starts with the plus sign.
    SharedPreferences sp = this.delegate.getContext().getSharedPreferences("gekko", 0);
    String userId = sp.getString("userId", "");
    String userIdPdf = sp.getString("userId", "");

    // Names join the stored userId and the receipt id with a plus sign. For example, userId u7 and
    // receipt id 15 give u7+15.jpg and u7+15.pdf.
    String fileName = userId + "+" + receipt.id + ".jpg";
    String fileNamePDF = userIdPdf + "+" + receipt.id + ".pdf";

    File image = new File(pictureDir, fileName);
    File pdfDocument = new File(pdfDir, fileNamePDF);

    String filePath = new String();
    String mediaType = new String();
    // The PDF wins when both files exist. The JPG path is used otherwise, even if that file is
    // absent, which the check below handles.
    if (!pdfDocument.exists())
        {
        filePath = image.toString();
        mediaType = "image/*";
        }
    else
        {
        filePath = pdfDocument.toString();
        mediaType = "application/pdf";
        }

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    // With neither file on disk, the no-file endpoint is used and the path and media type chosen
    // above go unused.
    if (!pdfDocument.exists() && !image.exists())
        {
        calls.uploadReceiptNoImage(
            receipt.companyId,
            receipt.totalAmount,
            receipt.description,
            receipt.costType,
            dateFormat.format(receipt.date),
            receipt.exempt,
            receipt.vatByBuyer,
            receipt.paymentType,
            receipt.getCostLinesAsString(),
            receipt.customerId,
            receipt.projectId,
            receipt.supplierId,
            receipt.documentNumber,
            receipt.retentionTaxAmount,
            receipt.retentionTaxPercentage,
            new Callback<Cost>()
                {
                @Override
                public void success(Cost cost, Response response)
                    {
                    // The server's cost takes the locally held transactions only when there are
                    // some. An empty local list keeps whatever the response carried.
                    if (receipt.transactions.size() != 0)
                        {
                        cost.transactions = receipt.transactions;
                        }

                    // update to db
                    ArrayList<Cost> costs = new ArrayList<>();
                    costs.add(cost);

                    // The server's copy is stored first, and then the row under the id the receipt
                    // had before upload is deleted.
                    MySQLiteHelper.getInstance(delegate.getContext()).addReceipts(costs);

                    MySQLiteHelper.getInstance(delegate.getContext()).deleteReceipt(receipt.id);

                    // A created receipt counts toward the app-rating prompt's launch counter.
                    AppRater.incrementLaunchCount(delegate.getContext());

                    MixpanelAPI mixPanel = MixpanelAPI.getInstance(delegate.getContext(), "YOUR_MIXPANEL_TOKEN");
                    JSONObject props = new JSONObject();
                    try
                        {
                        // The category is read from the local database by cost type and company.
                        CostCategory category = MySQLiteHelper.getInstance(delegate.getContext()).getCategory(cost.costType, cost.companyId);

                        if (category != null)
                            {
                            props.put("cost type", category.displayName);
                            }
                        else
                            {
                            // Android's org.json put with a null value removes the key, so the
                            // event then carries no cost type at all.
                            props.put("cost type", null);
                            }

                        props.put("has image", cost.hasImage);
                        // These flags are taken from the server's cost, not from the receipt that
                        // was sent.
                        props.put("has description", !cost.description.isEmpty());
                        props.put("company", cost.companyId);
                        props.put("payment type", cost.paymentType);
                        props.put("is tax exempt", cost.exempt);
                        props.put("is vat reversed charge", cost.vatByBuyer);
                        props.put("has project", !cost.projectId.isEmpty());
                        props.put("has customer", !cost.customerId.isEmpty());
                        }
                    catch (JSONException e1)
                        {
                        // If a put fails, the event is still tracked below with the properties set
                        // before the error.
                        e1.printStackTrace();
                        }

                    mixPanel.track("Costs: create", props);

                    // The caller gets the server's cost, whose id may differ from the local
                    // receipt's.
                    delegate.uploadReceiptSuccess(cost);
                    }

                @Override
                public void failure(RetrofitError retrofitError)
                    {
                    // The unsent receipt is written back with status 0, so it stays in the local
                    // store after a failed create.
                    receipt.status = 0;

                    // update to db
                    final ArrayList<Cost> costs = new ArrayList<>();
                    costs.add(receipt);

                    MySQLiteHelper.getInstance(delegate.getContext()).addReceipts(costs);

                    delegate.uploadReceiptFailure();
                    }
                });
        }
    else
        {
        calls.uploadReceipt(
            new TypedFile(mediaType, new File(filePath)),
            receipt.companyId,
            receipt.totalAmount,
            receipt.description,
            receipt.costType,
            dateFormat.format(receipt.date),
            receipt.exempt,
            receipt.vatByBuyer,
            receipt.paymentType,
            receipt.getCostLinesAsString(),
            receipt.customerId,
            receipt.projectId,
            receipt.supplierId,
            receipt.documentNumber,
            receipt.retentionTaxAmount,
            receipt.retentionTaxPercentage,
            new Callback<Cost>()
                {
                @Override
                public void success(Cost cost, Response response)
                    {
                    // Same transaction carry-over as the no-file path.
                    if (receipt.transactions.size() != 0)
                        {
                        cost.transactions = receipt.transactions;
                        }

                    // update to db
                    final ArrayList<Cost> costs = new ArrayList<>();
                    costs.add(cost);

                    // As in the no-file path, the server copy is added before the row under the
                    // old local id is deleted.
                    MySQLiteHelper.getInstance(delegate.getContext()).addReceipts(costs);

                    MySQLiteHelper.getInstance(delegate.getContext()).deleteReceipt(receipt.id);

                    // The PDF check is repeated when the response arrives, with the same PDF-first
                    // rule used to choose the file. Both the old receipt and the server's cost go
                    // to the matching rename helper.
                    if (!pdfDocument.exists())
                        {
                        // rename image
                        ArchiverUnarchiver.renameImage(receipt, cost, delegate.getContext());
                        }
                    else
                        {
                        // rename pdf
                        ArchiverUnarchiver.renamePDF(receipt, cost, delegate.getContext());
                        }

                    // Same launch-count bump and event build as the no-file path. Only this path
                    // adds ocr_state.
                    AppRater.incrementLaunchCount(delegate.getContext());

                    MixpanelAPI mixPanel = MixpanelAPI.getInstance(delegate.getContext(), "YOUR_MIXPANEL_TOKEN");
                    JSONObject props = new JSONObject();
                    try
                        {
                        CostCategory category = MySQLiteHelper.getInstance(delegate.getContext()).getCategory(cost.costType, cost.companyId);

                        if (category != null)
                            {
                            props.put("cost type", category.displayName);
                            }
                        else
                            {
                            props.put("cost type", null);
                            }

                        props.put("has image", cost.hasImage);
                        props.put("has description", !cost.description.isEmpty());
                        props.put("company", cost.companyId);
                        props.put("payment type", cost.paymentType);
                        props.put("is tax exempt", cost.exempt);
                        props.put("is vat reversed charge", cost.vatByBuyer);
                        props.put("has project", !cost.projectId.isEmpty());
                        props.put("has customer", !cost.customerId.isEmpty());

                        // The smart_scan_status value from the same preferences file is sent as
                        // is, with 0 when it is not set.
                        SharedPreferences prefs = delegate.getContext().getSharedPreferences("gekko", 0);
                        int ocr_value = prefs.getInt("smart_scan_status", 0);

                        props.put("ocr_state", ocr_value);
                        }
                    catch (JSONException e1)
                        {
                        e1.printStackTrace();
                        }

                    mixPanel.track("Costs: create", props);

                    delegate.uploadReceiptSuccess(cost);
                    }

                // Same status-0 write-back as the no-file path, so a failed upload is kept locally
                // either way.
                @Override
                public void failure(RetrofitError retrofitError)
                    {
                    receipt.status = 0;

                    // update to db
                    final ArrayList<Cost> costs = new ArrayList<>();
                    costs.add(receipt);

                    MySQLiteHelper.getInstance(delegate.getContext()).addReceipts(costs);

                    delegate.uploadReceiptFailure();
                    }
                });
        }
    }

 //***************************************************************************
 public void editReceiptWithImage(final ReceiptDelegate delegate, final Cost receipt)
    {
    this.setDelegate(delegate);

    // The file lookup below repeats the one in uploadReceipt, so the same directory, name and
    // PDF-first rules apply.
    ApiCalls calls = CustomRestAdapter.createAdapter(ApiCalls.class, this.delegate.getContext(), true, true);

    File file_path = this.delegate.getContext().getExternalFilesDir(null);
    Objects.requireNonNull(file_path, this.delegate.getContext().getResources().getString(R.string.fh_error_file_path));

    String dirPathString = file_path.toString();

    File pictureDir = new File(dirPathString + "/Gekko");
    File pdfDir = new File(dirPathString + "/Gekko/PDF");

    SharedPreferences sp = this.delegate.getContext().getSharedPreferences("gekko", 0);
    String userId = sp.getString("userId", "");
    String userIdPdf = sp.getString("userId", "");

    String fileName = userId + "+" + receipt.id + ".jpg";
    String fileNamePDF = userIdPdf + "+" + receipt.id + ".pdf";

    File image = new File(pictureDir, fileName);
    File pdfDocument = new File(pdfDir, fileNamePDF);

    String filePath = new String();
    String mediaType = new String();
    // There is no no-file branch here, so whenever the PDF is absent the JPG path is sent.
    if (!pdfDocument.exists())
        {
        filePath = image.toString();
        mediaType = "image/*";
        }
    else
        {
        filePath = pdfDocument.toString();
        mediaType = "application/pdf";
        }

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    // Unlike upload, the edit call also sends the receipt id and its cost number.
    calls.editReceiptWithImage(
        receipt.id,
        new TypedFile(mediaType, new File(filePath)),
        receipt.costNumber,
        receipt.companyId,
        receipt.totalAmount,
        receipt.description,
        receipt.costType,
        dateFormat.format(receipt.date),
        receipt.exempt,
        receipt.vatByBuyer,
        receipt.paymentType,
        receipt.getCostLinesAsString(),
        receipt.customerId,
        receipt.projectId,
        receipt.supplierId,
        receipt.documentNumber,
        receipt.retentionTaxAmount,
        receipt.retentionTaxPercentage,
        new Callback<Cost>()
            {
            @Override
            public void success(Cost cost, Response response)
                {
                // update to db
                ArrayList<Cost> costs = new ArrayList<>();
                costs.add(cost);

                // Unlike upload, no row is deleted after this add. The image rename helper is then
                // called with the old and new receipt.
                MySQLiteHelper.getInstance(delegate.getContext()).addReceipts(costs);

                // rename image
                ArchiverUnarchiver.renameImage(receipt, cost, delegate.getContext());

                MixpanelAPI mixPanel = MixpanelAPI.getInstance(delegate.getContext(), "YOUR_MIXPANEL_TOKEN");
                JSONObject props = new JSONObject();
                try
                    {
                    CostCategory category = MySQLiteHelper.getInstance(delegate.getContext()).getCategory(cost.costType, cost.companyId);

                    if (category != null)
                        {
                        props.put("cost type", category.displayName);
                        }
                    else
                        {
                        props.put("cost type", null);
                        }

                    props.put("has image", cost.hasImage);
                    props.put("has description", !cost.description.isEmpty());
                    props.put("company", cost.companyId);
                    props.put("payment type", cost.paymentType);
                    props.put("is tax exempt", cost.exempt);
                    props.put("is vat reversed charge", cost.vatByBuyer);
                    props.put("has project", !cost.projectId.isEmpty());
                    props.put("has customer", !cost.customerId.isEmpty());
                    }
                catch (JSONException e1)
                    {
                    e1.printStackTrace();
                    }

                // Edits are tracked under their own event name, with the same properties as a
                // create minus ocr_state.
                mixPanel.track("Costs: edit", props);

                delegate.uploadReceiptSuccess(cost);
                }

            @Override
            public void failure(RetrofitError retrofitError)
                {
                // update db
                Cost receiptWithOldData = MySQLiteHelper.getInstance(delegate.getContext()).getReceipt(receipt.id);
                // The stored receipt is reloaded by id and saved back with status 1. The edited
                // values held in the receipt argument are not written locally.
                receiptWithOldData.status = 1;
                ArrayList<Cost> costs = new ArrayList<>();
                costs.add(receiptWithOldData);

                MySQLiteHelper.getInstance(delegate.getContext()).addReceipts(costs);

                delegate.uploadReceiptFailure();
                }
            });
    }

 //***************************************************************************
 public void editReceipt(final ReceiptDelegate delegate, final Cost receipt)
    {
    this.setDelegate(delegate);

    ApiCalls calls = CustomRestAdapter.createAdapter(ApiCalls.class, this.delegate.getContext(), true, true);
    // The whole receipt object is passed as the request body, with no file attached.
    calls.editReceipt(receipt.id, receipt, new Callback<Cost>()
        {
        @Override
        public void success(Cost cost, Response response)
            {
            // update to db
            ArrayList<Cost> costs = new ArrayList<>();
            costs.add(cost);

            // The server's version replaces the local fields. No files are renamed, because no
            // file is sent.
            MySQLiteHelper.getInstance(delegate.getContext()).addReceipts(costs);

            MixpanelAPI mixPanel = MixpanelAPI.getInstance(delegate.getContext(), "YOUR_MIXPANEL_TOKEN");
            JSONObject props = new JSONObject();
            try
                {
                CostCategory category = MySQLiteHelper.getInstance(delegate.getContext()).getCategory(cost.costType, cost.companyId);

                if (category != null)
                    {
                    props.put("cost type", category.displayName);
                    }
                else
                    {
                    props.put("cost type", null);
                    }

                props.put("has image", cost.hasImage);
                props.put("has description", !cost.description.isEmpty());
                props.put("company", cost.companyId);
                props.put("payment type", cost.paymentType);
                props.put("is tax exempt", cost.exempt);
                props.put("is vat reversed charge", cost.vatByBuyer);
                props.put("has project", !cost.projectId.isEmpty());
                props.put("has customer", !cost.customerId.isEmpty());
                }
            catch (JSONException e1)
                {
                e1.printStackTrace();
                }

            mixPanel.track("Costs: edit", props);

            delegate.uploadReceiptSuccess(cost);
            }

        @Override
        public void failure(RetrofitError retrofitError)
            {
            // update db
            Cost receiptWithOldData = MySQLiteHelper.getInstance(delegate.getContext()).getReceipt(receipt.id);
            // Same rollback as the image edit: the stored values are kept and marked with status
            // 1.
            receiptWithOldData.status = 1;
            ArrayList<Cost> costs = new ArrayList<>();
            costs.add(receiptWithOldData);

            MySQLiteHelper.getInstance(delegate.getContext()).addReceipts(costs);

            delegate.uploadReceiptFailure();
            }
        });
    }

 //***************************************************************************
 public void downloadImage(final ReceiptDelegate delegate, final Cost receipt)
    {
    this.setDelegate(delegate);

    // The receipt is fetched again first, because hasImage and fileURL come from that fresh server
    // copy, not from the caller's receipt.
    ApiCalls api = CustomRestAdapter.createAdapter(ApiCalls.class, this.delegate.getContext(), true, true);
    api.getReceipt(receipt.id, new Callback<Cost>()
        {
        @Override
        public void success(final Cost cost, Response response)
            {
            // When the cost has no image, failure is reported without a download.
            if (cost.hasImage)
                {
                // A new OkHttp client is built for each download. The GET goes straight to
                // fileURL, without the adapter built above.
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                    .url(cost.fileURL)
                    .build();

                // enqueue runs these callbacks on an OkHttp background thread, so both delegate
                // download methods are called from that thread, not the main thread.
                client.newCall(request).enqueue(new okhttp3.Callback()
                    {
                    @Override
                    public void onResponse(Call call, okhttp3.Response response) throws IOException
                        {
                        // A non-2xx response has its body closed before failure is reported.
                        if (!response.isSuccessful())
                            {
                            response.body().close();
                            delegate.downloadImageFailure();
                            }
                        else if (cost.fileURL.contains(".png") || cost.fileURL.contains(".jpg") || cost.fileURL.contains(".jpeg"))
                            {
                            // The type is judged by substrings of the URL, so a link such as
                            // …/r.jpg?sig=x still counts as an image. Any of the three extensions
                            // goes through the image archiver.
                            ArchiverUnarchiver.archiveImage(response.body().byteStream(), receipt, delegate.getContext());

                            delegate.downloadImageSuccess();
                            }
                        else if (cost.fileURL.contains(".pdf") && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            {
                            // PDFs are saved only on API 21 or higher, and the archiver's boolean
                            // decides the outcome. On API 19 a .pdf URL falls through to the last
                            // branch and fails.
                            if (ArchiverUnarchiver.archivePDF(response.body().byteStream(), receipt, delegate.getContext()))
                                {
                                delegate.downloadImageSuccess();
                                }
                            else
                                {
                                delegate.downloadImageFailure();
                                }
                            }
                        else
                            {
                            // Any other file type is refused: the body is closed and failure is
                            // reported.
                            response.body().close();
                            delegate.downloadImageFailure();
                            }
                        }

                    @Override
                    public void onFailure(Call call, IOException e)
                        {
                        // Network errors and cancellation end up here, not in onResponse.
                        delegate.downloadImageFailure();
                        }
                    });
                }
            else
                {
                delegate.downloadImageFailure();
                }
            }

        @Override
        public void failure(RetrofitError retrofitError)
            {
            // Failure is also reported when the receipt fetch fails, before any file request is
            // made.
            delegate.downloadImageFailure();
            }
        });
    }

 //***************************************************************************
 public interface AddTransaction
    {
    /**
     * Pairs a success and a failure callback with a Context source, following the same shape as
     * ReceiptDelegate.
     */
    void addTransactionSuccess();
    void addTransactionFailure();
    Context getContext();
    }

 //***************************************************************************
 public interface RemoveTransaction
    {
    /**
     * Same shape as AddTransaction: one success and one failure callback plus a Context.
     */
    void removeTransactionSuccess();
    void removeTransactionFailure();
    Context getContext();
    }
 }
