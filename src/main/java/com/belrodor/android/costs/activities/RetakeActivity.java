/*
 * Shows a receipt photo loaded from the app-private file "BITMAP_A" and lets the user keep it,
 * retake it, or switch a smart scan mode whose state is the "smart_scan_status" integer in the
 * "gekko" preferences. onCreate loads the selected company and its tax rates, then settles that
 * status from the premium flag and the stored trial date. onResume decodes the picture and, for
 * the on, trial or preview status, calls startOCR, which hands the picture to OcrController. The
 * controller answers through getOcrResultSuccess or getOcrResultFailure. On success,
 * processResults draws labelled rectangles on a copy of the picture and fills the candidate
 * fields, which useThisPressed passes to GekkoApplication before opening CostsEditActivity.
 */
package com.belrodor.android.costs.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrodor.android.Constants;
import com.belrodor.android.R;
import com.belrodor.android.common.api.OcrController;
import com.belrodor.android.common.application.GekkoApplication;
import com.belrodor.android.common.dialogs.DynamicPremiumDialog;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.TaxRate;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.ui.CustomFontButton;
import com.belrodor.android.util.ErrorHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Registers itself as the OcrController delegate by passing this to getOcrResult, so the three
 * overridden methods at the end are the controller's way back into this screen.
 */
public class RetakeActivity extends Activity implements OcrController.OcrDelegate {

    /**
     * The unmarked decoded receipt; processResults draws only on a copy, so this bitmap can be
     * reused for every redraw, and onPause drops it until onResume decodes it again.
     */
    Bitmap picture;
    /**
     * True after onPause or onBackPressed and false again in onResume; getOcrResultSuccess reads
     * it to skip drawing when the backend answers after the user has left.
     */
    Boolean activityStopped;
    /**
     * Set from the "fromPDF" intent extra in onResume and forwarded to the edit screen by
     * useThisPressed.
     */
    Boolean fromPDF;

    View mView;

    PhotoViewAttacher mAttacher;

    RelativeLayout loadingSpinner;

    /**
     * Becomes true once a backend answer has been stored; the toggle and the long press then
     * redraw from the cached JSON instead of sending another request, and nothing here sets it
     * back to false after onCreate.
     */
    Boolean hasOCRResults;
    /**
     * Raw text annotations from the backend; read only for the debug drawing at the end of
     * processResults.
     */
    JsonObject googleOCRResults;
    /**
     * Analysed candidates keyed by names such as "totalAmountCandidates"; each array entry holds a
     * "value" string and a "vertices" array.
     */
    JsonObject jsonAnalyzeResults;

    /**
     * Rates for the company's country valid on the current date; only the first three are used, to
     * label the three tax rectangles.
     */
    ArrayList<TaxRate> taxRatesList;
    Company selectedCompany;

    /**
     * Each holds the first candidate value of its category (the supplier field holds a customer
     * id); null until processResults finds a candidate, and kept from earlier passes when a later
     * answer lacks that category.
     */
    String candidateDate;
    String candidateSupplierId;
    String candidateTotal;
    String candidateTax1;
    String candidateTax2;
    String candidateTax3;


    /**
     * Bound to the marked copy by processResults; drawRectangle draws on it, so drawRectangle is
     * only valid after processResults has created it.
     */
    Canvas canvas;

    /**
     * Set from the "from_transaction" extra in onResume and sent to the edit screen together with
     * the receipt.
     */
    private boolean fromTransaction = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retake);

        // mixpanel
        MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        ErrorHandler.initSentry(this);

        //Init
        mView = getWindow().getDecorView().getRootView();
        // The spinner is shown by startOCR and hidden by both delegate callbacks.
        loadingSpinner = (RelativeLayout) findViewById(R.id.loading_spinner);
        candidateDate = null;
        candidateTotal = null;
        candidateTax1 = null;
        candidateTax2 = null;
        candidateTax3 = null;
        candidateSupplierId = null;
        // Empty objects let processResults run its has() checks safely before any backend answer
        // exists; every check then fails and nothing is drawn.
        jsonAnalyzeResults = new JsonObject();
        googleOCRResults = new JsonObject();
        hasOCRResults = false;
        activityStopped = false;
        fromPDF = false;

        // The company id comes from the "selected_company" preference, with an empty string when
        // it is missing; the lookup result is used without a null check below.
        selectedCompany = MySQLiteHelper.getInstance(this).getCompanyforId(getSharedPreferences("gekko",
                MODE_PRIVATE).getString("selected_company", ""));
        // Rates are fetched once per creation, so a date change while the screen is open does not
        // refresh them.
        taxRatesList = MySQLiteHelper.getInstance(this).getTaxRates(selectedCompany.country, new Date());


        // Smart Scan
        CustomFontButton smartScanButton = (CustomFontButton) findViewById(R.id.smart_scan_button);
        // A long press only works for premium companies; it switches to debug status, which also
        // outlines every detected text block, and reuses cached results when they exist. Returning
        // true consumes the long press, so the normal click handler does not also run.
        smartScanButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (selectedCompany.isPremium) {
                    // Saves debug status before calling setSmartScanButton, so the button repaints
                    // in the debug colour and label.
                    getSharedPreferences("gekko", MODE_PRIVATE).edit().putInt("smart_scan_status", Constants.kOCRDebug).apply();
                    setSmartScanButton();
                    createNewBitmap();
                    if (hasOCRResults) {
                        processResults();
                    } else {
                        // Start OCR
                        startOCR();
                    }
                }
                return true;
            }
        });
        // If it is the first time the user uses the Smart Scan feature:
        if (!getSharedPreferences("gekko", MODE_PRIVATE).contains("smart_scan_status")) {

            // If the Company is Premium, default on, else show the Trial dialog
            if (selectedCompany.isPremium) {
                // First use by a premium company turns scanning on without asking.
                getSharedPreferences("gekko", MODE_PRIVATE).edit().putInt("smart_scan_status", Constants.kOCROn).apply();
            } else {
                // First use by a non-premium company asks through the trial dialog, which also
                // stores the trial date.
                showOCRTrialDialog();
            }
        }
        // The user has been using Smart Scan before (except the first time):
        else {
            // If the company is NOT premium
            if (!selectedCompany.isPremium) {
                // Set smart_scan_status to OFF
                getSharedPreferences("gekko", MODE_PRIVATE).edit().putInt("smart_scan_status", Constants.kOCROff).apply();

                Date dateRightNow = new Date();
                Calendar nowCalendar = Calendar.getInstance();
                nowCalendar.setTime(dateRightNow);

                // If the sharedPreferences does not contain the key, simply show the Trial dialog (for existing users)
                if (!getSharedPreferences("gekko", MODE_PRIVATE).contains("smart_scan_trial_date")) {
                    showOCRTrialDialog();
                } else {
                    // The stored text is the Date.toString() form written by showOCRTrialDialog,
                    // parsed back with the Date(String) constructor.
                    Date dateOfTrial = new Date(getSharedPreferences("gekko", MODE_PRIVATE).getString("smart_scan_trial_date", ""));
                    Calendar trialCalendar = Calendar.getInstance();
                    trialCalendar.setTime(dateOfTrial);
                    trialCalendar.add(Calendar.DAY_OF_YEAR, 14);
                    // Show the Trial Dialog if the stored trial date lies after the current date
                    if (dateOfTrial.compareTo(dateRightNow) > 0) {
                        showOCRTrialDialog();
                    }
                }
            }

            // Company is Premium

            // If the smart_scan_status is Debug, Preview or Trial, set it to ON, because the company is premium
            else if (getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCRDebug ||
                    getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCRPreview ||
                    getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCRTrial) {
                getSharedPreferences("gekko", MODE_PRIVATE).edit().putInt("smart_scan_status", Constants.kOCROn).apply();
            }



        }
        // Repaints the button once the status has been settled by the branches above.
        setSmartScanButton();


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the screen as stopped so a late OCR answer is stored but not drawn.
        activityStopped = true;
        // Releases the zoom attacher; onResume builds a new one after decoding the picture again.
        mAttacher.cleanup();
        if (picture != null) {
            picture = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityStopped = false;

        if (getIntent().hasExtra("from_transaction")) {
            // equals(true) compares against a boxed Boolean, so only a Boolean extra with value
            // true sets the flag; any other type or value leaves it false.
            if (getIntent().getExtras().get("from_transaction").equals(true)) {
                fromTransaction = true;
            }
        }

        if (getIntent().hasExtra("fromPDF")) {
            if (getIntent().getExtras().get("fromPDF").equals(true)) {
                fromPDF = true;
            }
        }

        // Re-create bitmap from the stored picture
        try {
            ImageView imageView;
            // Decodes the picture from app-private storage on every resume; a failure is only
            // printed, which leaves picture and mAttacher as they were.
            FileInputStream fis = openFileInput("BITMAP_A");
            picture = BitmapFactory.decodeStream(fis);
            fis.close();

            //Loading picture into PhotoView
            imageView = (ImageView)mView.findViewById(R.id.photo);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(picture);

            //Saving the PhotoViewActivity attacher
            mAttacher = new PhotoViewAttacher(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new request is sent on each resume in on, trial or preview status, even when cached
        // results exist; debug status is not listed, so debug scanning starts only from the long
        // press.
        if (getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCROn ||
                getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCRTrial ||
                getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCRPreview) {
            startOCR();
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus events can come more than once; each time the photo is reset to a slight 1.1x
        // zoom.
        if (hasFocus) {
            mAttacher.setMinimumScale(1.1f);
            mAttacher.setScale(1.1f); //PASSING THE SCALE HERE
            // The "zoomMSG" flag defaults to true, so the pinch hint is shown once and then
            // switched off for good.
            if (getSharedPreferences("gekko", Context.MODE_PRIVATE).getBoolean("zoomMSG", true)) {
                Toast.makeText(this, "Pinch to zoom", Toast.LENGTH_LONG).show();
                getSharedPreferences("gekko", Context.MODE_PRIVATE).edit().putBoolean("zoomMSG", false).apply();
            }
        }
    }

    /**
     * Asynchronous: the result arrives later through getOcrResultSuccess or getOcrResultFailure,
     * both of which hide the spinner again.
     */
    public void startOCR() {
        // Show the loading spinner while waiting for response
        OcrController.getInstance().getOcrResult(this, picture, selectedCompany, taxRatesList);
        loadingSpinner.setVisibility(View.VISIBLE);
        // The backend answer calls processResults() in getOcrResultSuccess()
    }

    /**
     * Asks whether to start a smart scan trial. Yes sets trial status, repaints the button and
     * starts OCR; No sets status to off. Both track the answer with a shared props object.
     */
    public void showOCRTrialDialog() {
        // Save the current date so we can know when 14 days have passed and the trial is over
        final Date dateRightNow = new Date();
        // The current date is stored on every call, even when the dialog itself is not shown
        // because of the version check below.
        getSharedPreferences("gekko", Context.MODE_PRIVATE).edit().putString("smart_scan_trial_date", dateRightNow.toString()).apply();

        // Mixpanel
        final MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        // One props object is shared by both buttons; only the "response" key differs, true for
        // Yes and false for No.
        final JSONObject props = new JSONObject();

        // Alert Dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RetakeActivity.this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.ocr_trial_title));
        alertDialogBuilder
                .setMessage(getResources().getString(R.string.ocr_trial_text))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Trial status must be saved before startOCR and before
                                // useThisPressed, since that method forwards candidates only for
                                // on or trial.
                                getSharedPreferences("gekko", Context.MODE_PRIVATE).edit().putInt("smart_scan_status", Constants.kOCRTrial).apply();
                                setSmartScanButton();
                                startOCR();
                                dialog.dismiss();

                                //mixpanel:
                                try {
                                    props.put("response", true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                mixpanel.track("Costs: Ocr Trial", props);


                            }
                        }

                )
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Off status means a later tap on the scan button goes through the premium
                        // and preview branch of smartScanButton.
                        getSharedPreferences("gekko", Context.MODE_PRIVATE).edit().putInt("smart_scan_status", Constants.kOCROff).apply();
                        dialog.dismiss();
                        //mixpanel:
                        try {
                            props.put("response", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mixpanel.track("Costs: Ocr Trial", props);
                    }

                });
        // The dialog is built in every case but shown only when isValidVersion returns false.
        if (!GekkoApplication.isValidVersion()) {
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Maps each of the five status values to a button colour and label; a stored value matching
     * none of them, such as the 0 default when the key is missing, leaves the button unchanged.
     */
    public void setSmartScanButton() {
        if (getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCROn) {
            ((CustomFontButton) findViewById(R.id.smart_scan_button)).setBackgroundColor(getResources().getColor(R.color.blue_normal));
            ((TextView)findViewById(R.id.smart_scan_text)).setText(getResources().getString(R.string.ocr_smart_scan_on));
        }
        if (getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCROff) {
            ((CustomFontButton) findViewById(R.id.smart_scan_button)).setBackgroundColor(getResources().getColor(R.color.darkgray));
            ((TextView)findViewById(R.id.smart_scan_text)).setText(getResources().getString(R.string.ocr_smart_scan_off));
        }
        if (getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCRPreview) {
            ((CustomFontButton) findViewById(R.id.smart_scan_button)).setBackgroundColor(getResources().getColor(R.color.yellow));
            ((TextView)findViewById(R.id.smart_scan_text)).setText(getResources().getString(R.string.ocr_smart_scan_preview));
        }
        if (getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCRTrial) {
            ((CustomFontButton) findViewById(R.id.smart_scan_button)).setBackgroundColor(getResources().getColor(R.color.yellow));
            ((TextView)findViewById(R.id.smart_scan_text)).setText(getResources().getString(R.string.ocr_smart_scan_trial));
        }
        if (getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCRDebug) {
            ((CustomFontButton) findViewById(R.id.smart_scan_button)).setBackgroundColor(getResources().getColor(R.color.orange_normal));
            ((TextView)findViewById(R.id.smart_scan_text)).setText(getResources().getString(R.string.ocr_smart_scan_debug));
        }
    }

    /**
     * Decodes the picture again from "BITMAP_A", so the field is filled even after onPause cleared
     * it; on failure it keeps its previous value and the error is only printed.
     */
    public void createNewBitmap() {
        try {
            FileInputStream fis = openFileInput("BITMAP_A");
            picture = BitmapFactory.decodeStream(fis);
            fis.close();
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Click handler for the scan button. Any active status switches to off and shows the plain
     * photo again. From off, a premium company goes to on, while other companies get preview
     * status plus the premium dialog; both then redraw from cached results or start a new request.
     */
    public void smartScanButton(View view) {

        if (getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCROn ||
                getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCRTrial ||
                getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCRPreview ||
                getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCRDebug ) {
            // Set it the other way around
            getSharedPreferences("gekko", MODE_PRIVATE).edit().putInt("smart_scan_status", Constants.kOCROff).apply();
            setSmartScanButton();
            // Reloads the unmarked picture so the image view shows it without any rectangles.
            createNewBitmap();
            // Turn the picture back to OFF
            ImageView imageView = (ImageView)mView.findViewById(R.id.photo);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(picture);

            //Saving the PhotoViewActivity attacher
            mAttacher = new PhotoViewAttacher(imageView);

        } else if (getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCROff) {

            if (selectedCompany.isPremium) {
                getSharedPreferences("gekko", MODE_PRIVATE).edit().putInt("smart_scan_status", Constants.kOCROn).apply();
            } else {
                // Set the smart scan button to "Preview Mode"
                getSharedPreferences("gekko", MODE_PRIVATE).edit().putInt("smart_scan_status", Constants.kOCRPreview).apply();
                // Show dialog to redirect the user to buying the premium version
                final Dialog dialog = new DynamicPremiumDialog(this, "costs", "ocr");
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });

                dialog.show();

            }
            // Repaint and reload happen after either branch has saved its status, so the button
            // shows on or preview and the drawing starts from a fresh picture.
            setSmartScanButton();
            createNewBitmap();
            if (hasOCRResults) {
                processResults();
            } else {
                // Start OCR
                startOCR();
            }

        }

    }
    /**
     * Resets the zoom and opens the edit screen. The receipt, transaction and PDF flags are passed
     * through, and candidates are handed to GekkoApplication only in on or trial status. finish()
     * then removes this screen from the back stack.
     */
    public void useThisPressed(View view) {
        mAttacher.setScale(1.1f);

        Intent photoEdit = new Intent(this, CostsEditActivity.class);

        if (getIntent().hasExtra("receipt")) {
            // The new_file and from_transaction extras are added only when a receipt came in with
            // the intent.
            photoEdit.putExtra("receipt", getIntent().getSerializableExtra("receipt"));
            photoEdit.putExtra("new_file", true);
            photoEdit.putExtra("from_transaction", fromTransaction);
        }

        if (fromPDF) {
            photoEdit.putExtra("fromPDF", true);
        }

        if (getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCROn ||
                getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCRTrial) {
            GekkoApplication.setOCRResultsToReceipt(candidateTotal, candidateTax1, candidateTax2, candidateTax3, candidateDate, candidateSupplierId);
        }

        startActivity(photoEdit);
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
        finish();
    }

    // Given an array with up to 4 points in JSONArray format:
    public RectF getRectangleFromBoundingPoly(JsonArray boundingPolyVertices) {
        ArrayList<Integer> xValues = new ArrayList<>();
        ArrayList<Integer> yValues = new ArrayList<>();
        if (boundingPolyVertices != null) {
            for (int i = 0; i < boundingPolyVertices.size(); i++) {
                JsonObject currentJsonObject = boundingPolyVertices.get(i).getAsJsonObject();
                // A vertex lacking "x" or "y" adds only the coordinate it has, so the two lists
                // can differ in length.
                if (currentJsonObject.has("x")) {
                    xValues.add(currentJsonObject.get("x").getAsInt());
                }
                if (currentJsonObject.has("y")) {
                    yValues.add(currentJsonObject.get("y").getAsInt());
                }
            }
            Collections.sort(xValues);
            Collections.sort(yValues);
        }
        // Sometimes there are less than 2 points:
        if (xValues.size() > 0 && yValues.size() > 0) {
            return new RectF(xValues.get(0), yValues.get(0), xValues.get(xValues.size() - 1), yValues.get(yValues.size() - 1));
        } else {
            // A null array or one with no usable coordinates yields an empty box at the origin,
            // which draws as nothing visible.
            return new RectF(0, 0, 0, 0);
        }
    }

    /**
     * Builds the label tab in the bottom-right corner of the given box: 50 pixels high and text
     * width plus 10 wide. Example: box right 300, bottom 200, text right 80 gives
     * (210,150,300,200).
     */
    public RectF getRectangleForTextBox(RectF originalRectangle, Rect textRectangle) {
        return new RectF(originalRectangle.right - (textRectangle.right + 10), originalRectangle.bottom - 50, originalRectangle.right, originalRectangle.bottom);
    }

    /**
     * Draws one marker on the shared canvas. A null label gives a thin, half-transparent outline;
     * any other label gives a lightly filled box with a solid label tab below it.
     */
    public void drawRectangle(JsonArray boundingPolyVertices, String textLabel, int rectangleColor) {
        // Without a label only the outline is drawn
        Boolean marqueOnly = false;
        if (textLabel == null) {
            marqueOnly = true;
        }
        // Define a paint style
        Paint paint = new Paint();
        paint.setColor(rectangleColor);
        if (marqueOnly) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0f);
            paint.setAlpha(100);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(50);
        }
        if (!marqueOnly) {
            // Define a paint style for the text box
            Paint textPaint = new Paint();
            textPaint.setColor(rectangleColor);
            textPaint.setStyle(Paint.Style.FILL);

            // Define a paint style for the text
            Paint fontPaint = new Paint();
            fontPaint.setColor(Color.WHITE);
            fontPaint.setStyle(Paint.Style.FILL);
            fontPaint.setTextSize(35);
            Rect textRect = new Rect();
            // Measures the label at text size 35 so the tab width fits the text.
            fontPaint.getTextBounds(textLabel, 0, textLabel.length(), textRect);

            RectF rectangle = getRectangleFromBoundingPoly(boundingPolyVertices);
            // Extends the box down by 50 pixels, the tab's height, so the tab fills the added
            // strip instead of covering the detected text.
            rectangle.bottom = rectangle.bottom + 50;
            RectF textRectangle = getRectangleForTextBox(rectangle, textRect);

            canvas.drawRoundRect(rectangle, 5.0f, 5.0f, paint);
            canvas.drawRoundRect(textRectangle, 5.0f, 5.0f, textPaint);
            // The text baseline sits 10 pixels above the tab bottom and 5 pixels in from its left
            // edge.
            canvas.drawText(textLabel, textRectangle.left + 5, textRectangle.bottom - 10, fontPaint);
        } else {
            RectF rectangle = getRectangleFromBoundingPoly(boundingPolyVertices);
            canvas.drawRoundRect(rectangle, 5.0f, 5.0f, paint);
        }
    }
    public void processResults() {
        // Draws on a mutable ARGB_8888 copy, because a Canvas needs a mutable bitmap and picture
        // must stay unmarked for later redraws.
        Bitmap partialBitmap = picture.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(partialBitmap);

        //USING THE TAX RATES FROM THIS COMPANY TO LABEL THE TAX CANDIDATES
        String taxNumber1 = "";
        String taxNumber2 = "";
        String taxNumber3 = "";


        if (taxRatesList.size() >= 3) {
            // Whole rates lose their decimals and others keep them: 21.0 becomes " 21%" and 5.5
            // becomes " 5.5%". With fewer than three rates, the missing labels stay empty and
            // those tax boxes show only the tax text.
            taxNumber1 = taxRatesList.get(0).taxRate % 1 == 0 ? " " + (int) taxRatesList.get(0).taxRate + "%" : " " + taxRatesList.get(0).taxRate + "%";
            taxNumber2 = taxRatesList.get(1).taxRate % 1 == 0 ? " " + (int) taxRatesList.get(1).taxRate + "%" : " " + taxRatesList.get(1).taxRate + "%";
            taxNumber3 = taxRatesList.get(2).taxRate % 1 == 0 ? " " + (int) taxRatesList.get(2).taxRate + "%" : " " + taxRatesList.get(2).taxRate + "%";
        } else if (taxRatesList.size() == 2) {
            taxNumber1 = taxRatesList.get(0).taxRate % 1 == 0 ? " " + (int) taxRatesList.get(0).taxRate + "%" : " " + taxRatesList.get(0).taxRate + "%";
            taxNumber2 = taxRatesList.get(1).taxRate % 1 == 0 ? " " + (int) taxRatesList.get(1).taxRate + "%" : " " + taxRatesList.get(1).taxRate + "%";
        } else if (taxRatesList.size() == 1) {
            taxNumber1 = taxRatesList.get(0).taxRate % 1 == 0 ? " " + (int) taxRatesList.get(0).taxRate + "%" : " " + taxRatesList.get(0).taxRate + "%";
        }

        // Only entry 0 of each candidate array is used and drawn; an absent or empty array leaves
        // the matching candidate field as it was.
        if (jsonAnalyzeResults.has("totalAmountCandidates") && jsonAnalyzeResults.getAsJsonArray("totalAmountCandidates").size() > 0) {
            JsonArray totalAmountCandidates = jsonAnalyzeResults.getAsJsonArray("totalAmountCandidates");
            candidateTotal = totalAmountCandidates.get(0).getAsJsonObject().getAsJsonPrimitive("value").getAsString();
            drawRectangle(totalAmountCandidates.get(0).getAsJsonObject().getAsJsonArray("vertices"), getResources().getString(R.string.ocr_total), getResources().getColor(R.color.blue_normal));
        }
        if (jsonAnalyzeResults.has("dateCandidates") && jsonAnalyzeResults.getAsJsonArray("dateCandidates").size() > 0) {
            JsonArray dateCandidates = jsonAnalyzeResults.getAsJsonArray("dateCandidates");
            candidateDate = dateCandidates.get(0).getAsJsonObject().getAsJsonPrimitive("value").getAsString();
            drawRectangle(dateCandidates.get(0).getAsJsonObject().getAsJsonArray("vertices"), getResources().getString(R.string.ocr_date), getResources().getColor(R.color.yellow));
        }
        if (jsonAnalyzeResults.has("taxAmount1Candidates") && jsonAnalyzeResults.getAsJsonArray("taxAmount1Candidates").size() > 0) {
            JsonArray taxAmount1Candidates = jsonAnalyzeResults.getAsJsonArray("taxAmount1Candidates");
            candidateTax1 = taxAmount1Candidates.get(0).getAsJsonObject().getAsJsonPrimitive("value").getAsString();
            drawRectangle(taxAmount1Candidates.get(0).getAsJsonObject().getAsJsonArray("vertices"), getResources().getString(R.string.ocr_tax) + taxNumber1, getResources().getColor(R.color.blue_normal));
        }
        if (jsonAnalyzeResults.has("taxAmount2Candidates") && jsonAnalyzeResults.getAsJsonArray("taxAmount2Candidates").size() > 0) {
            JsonArray taxAmount2Candidates = jsonAnalyzeResults.getAsJsonArray("taxAmount2Candidates");
            candidateTax2 = taxAmount2Candidates.get(0).getAsJsonObject().getAsJsonPrimitive("value").getAsString();
            drawRectangle(taxAmount2Candidates.get(0).getAsJsonObject().getAsJsonArray("vertices"), getResources().getString(R.string.ocr_tax) + taxNumber2, getResources().getColor(R.color.blue_normal));
        }
        if (jsonAnalyzeResults.has("taxAmount3Candidates") && jsonAnalyzeResults.getAsJsonArray("taxAmount3Candidates").size() > 0) {
            JsonArray taxAmount3Candidates = jsonAnalyzeResults.getAsJsonArray("taxAmount3Candidates");
            candidateTax3 = taxAmount3Candidates.get(0).getAsJsonObject().getAsJsonPrimitive("value").getAsString();
            drawRectangle(taxAmount3Candidates.get(0).getAsJsonObject().getAsJsonArray("vertices"), getResources().getString(R.string.ocr_tax) + taxNumber3, getResources().getColor(R.color.blue_normal));
        }
        // Check if the supplier's VAT is in the database, and draw that candidate in a different color (wine)
        if (jsonAnalyzeResults.has("supplierCandidates") && jsonAnalyzeResults.getAsJsonArray("supplierCandidates").size() > 0) {

            JsonArray supplierCandidates = jsonAnalyzeResults.getAsJsonArray("supplierCandidates");
            // Check if the supplier is in my database based on their VAT ID:
            for (int iterator = 0; iterator < supplierCandidates.size(); iterator++) {
                String vatIDNumber = supplierCandidates.get(iterator).getAsJsonObject().getAsJsonPrimitive("value").getAsString();
                // Check if I have this vat ID in the database
                Customer customer = MySQLiteHelper.getInstance(this).getCustomerForVatId(vatIDNumber);
                // If the VAT ID exists in the database, exit the for loop and just draw this rectangle
                if (customer != null) {
                    candidateSupplierId = customer.id;
                    drawRectangle(supplierCandidates.get(iterator).getAsJsonObject().getAsJsonArray("vertices"), getResources().getString(R.string.ocr_supplier), getResources().getColor(R.color.wine_normal));
                    break;
                }
            }
        }

        // Debug status adds an outline for every raw text annotation on top of the labelled boxes.
        if (getSharedPreferences("gekko", MODE_PRIVATE).getInt("smart_scan_status", 0) == Constants.kOCRDebug
                && googleOCRResults.has("responses") && googleOCRResults.getAsJsonArray("responses").size() > 0) {

            // Draw the markers of the Google OCR result (for Debug mode)
            JsonArray resultTextAnnotations = googleOCRResults.getAsJsonArray("responses").get(0).getAsJsonObject().getAsJsonArray("textAnnotations");
            // Starts at index 1, skipping entry 0, which in a Cloud Vision text response spans the
            // whole detected text.
            for (int i = 1; i < resultTextAnnotations.size(); i++) {
                drawRectangle(
                        resultTextAnnotations.get(i).getAsJsonObject().getAsJsonObject("boundingPoly").getAsJsonArray("vertices"),
                        null,
                        getResources().getColor(R.color.blue_dark));
            }
        }

        ImageView imageView = (ImageView) mView.findViewById(R.id.photo);
        imageView.setVisibility(View.VISIBLE);
        // The marked copy replaces the displayed image, while picture itself stays unmarked.
        imageView.setImageBitmap(partialBitmap);
        //Saving the PhotoViewActivity attacher
        mAttacher = new PhotoViewAttacher(imageView);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Marks the screen as stopped so an OCR answer arriving after leaving is not drawn.
        activityStopped = true;
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
        finish();
    }
    public void retakePressed(View view) {
        // Returns to the camera and finishes this screen, so the retake replaces the current image
        // flow. The extras go along, so a cost from a bank transaction keeps its data.
        Intent retake = new Intent(this, CameraActivity.class);
        retake.putExtras(getIntent());
        startActivity(retake);
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
        finish();
    }

    // ***************************************************************************************************
    // BACKEND RELATED METHODS

    @Override
    public void getOcrResultSuccess(final JsonObject googleResults, final JsonObject analyzeResults) {
        googleOCRResults = googleResults;
        jsonAnalyzeResults = analyzeResults;
        hasOCRResults = true;

        // Only show the results if the user is still in the Activity (did not exit by the time the backend responded)
        if (!activityStopped) {
            // Show the parsed Values
            runOnUiThread(new Runnable() {
                public void run() {

                    // Hide loading spinner
                    loadingSpinner.setVisibility(View.GONE);

                    processResults();

                }
            });
        }
    }

    @Override
    public void getOcrResultFailure(final int failureReason) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Hide loading spinner
                loadingSpinner.setVisibility(View.GONE);
                if (failureReason == Constants.kOCRFailureNetworkError || failureReason == Constants.kOCRFailureBadRequest) {
                    Toast.makeText(RetakeActivity.this, "Smart Scanning failed", Toast.LENGTH_SHORT).show();
                }
                if (failureReason == Constants.kOCRFailureNoText) {
                    Toast.makeText(RetakeActivity.this, "No text detected in the image", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public Context getContext() {
        return this;
    }
}
