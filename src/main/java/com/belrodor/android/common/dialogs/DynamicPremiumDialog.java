/*
 * Shows an upsell dialog whose body is HTML rendered in a WebView. The constructor builds a lookup
 * code from the dialog name and optional modifier and requests the dialogs for that code with this
 * dialog as the callback. It then renders at once through updateWebView, which prefers a database
 * record stored under that code and otherwise uses built-in markup. The success callback renders
 * again, so a record that has reached the database by then replaces what is on screen. Links
 * containing "/subscriptions/" open the upgrade screen instead of loading in the WebView, and
 * show() closes the dialog again when the app reports a valid version.
 */
package com.belrodor.android.common.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.belrodor.android.R;
import com.belrodor.android.common.activities.UpgradeActivity;
import com.belrodor.android.common.api.PremiumDialogController;
import com.belrodor.android.common.application.GekkoApplication;
import com.belrodor.android.common.models.PremiumDialog;
import com.belrodor.android.db.MySQLiteHelper;

/**
 * Acts as its own callback for the dialog request, so getPremiumDialogsSuccess re-renders this
 * instance.
 */
public class DynamicPremiumDialog extends Dialog implements PremiumDialogController.GetPremiumDialogs {

    /**
     * Kept for building the upgrade Intent and for the database lookup in updateWebView.
     */
    private Context mContext;
    private WebView webview;
    /**
     * Holds the markup last passed to the WebView and is rebuilt on every updateWebView call.
     */
    private String html = new String();
    /**
     * Key shared by the remote request and the database lookup, so both must see the same string
     * built in the constructor.
     */
    private String dialogCode;

    public DynamicPremiumDialog(Context context, String dialogName, String dialogModifier) {

        // Styling the dialog
        super(context, R.style.MyAlertDialogTheme);
        // The link handler calls getOwnerActivity() for the slide transition, and that only
        // returns this activity when the context passed in is one.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }

        // Base set up of the dialog
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // The content view must be set before the findViewById calls below, which look views up
        // inside this layout.
        setContentView(R.layout.dynamic_dialog_premium);

        // Set the Context
        mContext = context;

        // Add an onClickListener for closing the Dialog
        RelativeLayout dismiss = (RelativeLayout) findViewById(R.id.premium_dialog_dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Worked example: name "invoices" with modifier "limit" gives "mobile_invoices_limit", and
        // with a null modifier gives "mobile_invoices".
        dialogCode = "mobile_";
        dialogCode = dialogCode.concat(dialogName);
        if(dialogModifier != null)
            dialogCode = dialogCode.concat("_" + dialogModifier);

        // Get the premium dialogs
        PremiumDialogController.getInstance().getPremiumDialogs(dialogCode, this);

        // Looked up after the request is sent; updateWebView at the end of the constructor is the
        // first use of this field.
        webview = (WebView)findViewById(R.id.webview);
        // JavaScript must be on for the embedded script that expands and collapses the feature
        // sections.
        webview.getSettings().setJavaScriptEnabled(true);
        // Every link tap comes through this client, so navigation is decided here rather than by
        // the WebView.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The fallback footer link is relative and resolves against the asset base URL,
                // but the result still contains "/subscriptions/", so it opens UpgradeActivity.
                if(url.contains("/subscriptions/")) {
                    // Open the upgrade screen
                    Intent bankIntent = new Intent(mContext, UpgradeActivity.class);
                    getContext().startActivity(bankIntent);
                    // The transition has to be set right after startActivity to apply to that
                    // launch.
                    getOwnerActivity().overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
                    dismiss();
                }
                else
                    view.loadUrl(url);
                // Returning true tells the WebView the URL was handled here, so it does not load
                // it a second time.
                return true;
            }
        });
        // Renders at once with the stored record or the fallback, without waiting for the request
        // started above.
        updateWebView();
    }

    @Override
    public void show() {
        // The dialog is shown first so that the dismiss below acts on a dialog that is already
        // showing.
        super.show();
        if(GekkoApplication.isValidVersion())      // Only show the premium dialog if the user hasn't got premium
            dismiss();
    }

    public void updateWebView() {
        // Null when no record is stored under dialogCode; the fallback markup is then used.
        PremiumDialog dialog = MySQLiteHelper.getInstance(mContext).getPremiumDialog(dialogCode);

        html = "<div class='header'>" +
                "<h2>Gekko Premium<h2>" +
                "</div>" +
                "<h2>Even better invoicing</h2>" +
                "<ul>" +
                "<li><div class='feature open'>Custom invoice layouts</div><div class='feature-content'><p>With custom invoice layouts you can make professionally looking invoices for your customers</p></div></li>" +
                "<li><div class='feature open'>Schedule invoices</div><div class='feature-content'><p>This is a description for a very long feature that will go over several lines</p></div></li>" +
                "<li><div class='feature open'>Copy invoices</div><div class='feature-content'><p>I don't know whatever text will go here and stuff, this is just to make a test</p></div></li>" +
                "<li><div class='feature'>Non openable feature</div></li>" +
                "</ul>" +
                "<h2>...and much more!</h2>" +
                "<p>Along with these features you get improved team management, multiple companies and " +
                "features for Costs, Hours, Invoices and Trips across the web and the mobile apps. " +
                "<a href='https://www.belrodor.com/en/pricing/'>Check out here the full list of features!</a></p>" +
                "<div class='popup-price-section'>" +
                    "<div class='price'>" +
                        "<h2>Only <span style='color:#28AC8A;'>\u20ac10,00</span></h2>" +
                        "<p>per month</p>" +
                    "</div>" +
                "</div>" +
                "<div class='footer'>" +
                    "<a href='/en/subscriptions/#/choose-period/' class='btn btn-primary pull-right premium-button'>" +
                        "<i class='fa'>\uf005</i> " +
                        "<span>Upgrade now!</span>" +
                    "</a>" +
                "</div>";

        // Fallback body that is used when no stored record exists; its relative footer link
        // depends on the base URL given to loadDataWithBaseURL.
        html = "<div class='header'>" +
                    "<h2>Gekko Premium<h2>" +
                "</div>" +
                "<h2>Even better invoicing</h2>" +
                "<ul>" +
                    "<li><div class='feature open'>Custom invoice layouts</div><div class='feature-content'><p>With custom invoice layouts you can make professionally looking invoices for your customers</p></div></li>" +
                    "<li><div class='feature open'>Schedule invoices</div><div class='feature-content'><p>This is a description for a very long feature that will go over several lines</p></div></li>" +
                    "<li><div class='feature open'>Copy invoices</div><div class='feature-content'><p>I don't know whatever text will go here and stuff, this is just to make a test</p></div></li>" +
                    "<li><div class='feature'>Non openable feature</div></li>" +
                "</ul>" +
                "<h2>...and much more!</h2>" +
                "<p>Along with these features you get improved team management, multiple companies and " +
                   "features for Costs, Hours, Invoices and Trips across the web and the mobile apps. " +
                   "<a href='https://www.belrodor.com/en/pricing/'>Check out here the full list of features!</a>" +
                "</p>" +
                "<div class='popup-price-section'>" +
                    "<div class='price'>" +
                        "<h2>Only <span style='color:#28AC8A;'>\u20ac10,00</span></h2>" +
                        "<p>per month</p>" +
                    "</div>" +
                "</div>" +
                "<div class='footer'>" +
                    "<a href='/en/subscriptions/#/choose-period/' class='btn btn-primary pull-right premium-button'>" +
                        "<i class='fa'>\uf005</i> " +
                        "<span>Upgrade now!</span>" +
                    "</a>" +
                "</div>";

        // Viewport, font faces, styles and script for the fallback. The script gives each element
        // with classes feature and open a click handler. The handler toggles the active class and
        // expands the next sibling by setting its maxHeight to its scrollHeight. A second click
        // clears maxHeight, and the CSS max-height of 0 with a transition collapses it.
        String css = "<meta name='viewport' content='width=device-width, initial-scale=1.0," +
                "maximum-scale=1.0, user-scalable=no'>" +
                "<style>" +
                "@font-face {" +
                "font-family: 'Gekko Regular';" +
                "src:url('DINNextLTPro-Regular.otf'), url('file:///android_asset/fonts/DINNextLTPro_Regular.ttf');" +
                "}" +
                "@font-face {" +
                "font-family: 'Gekko Medium';" +
                "src:url('DINNextLTPro-Medium.otf')," +
                "url('file:///android_asset/fonts/DINNextLTPro_Medium.ttf');" +
                "}" +
                "@font-face {" +
                "font-family: 'Font Awesome';" +
                "src:url('FontAwesome.ttf'), url('file:///android_asset/fonts/fontawesome-webfont.ttf');" +
                "}" +
                "body {" +
                "margin-top: 40px;" +
                "font-size: 110%; color: #333;" +
                "font-family: Gekko Regular, sans-serif;" +
                "}" +
                "h2 {" +
                    "font-family: Gekko Medium; " +
                    "padding: 0; " +
                    "margin: 0;" +
                "} .header h2 {" +
                    "color:#28AC8A; " +
                    "font-size: 160%;" +
                "} .header{" +
                    "position:fixed;" +
                    "top:0; left:7px; right:7px; " +
                    "background-color:white;" +
                "} .footer{" +
                    "position:fixed;" +
                    "bottom:0; left:7px; right:7px; " +
                    "background-color:white;" +
                "} .content{" +
                    "margin-top:30px;" +
                "} p { " +
                    "color: #777;" +
                    "margin: 0;" +
                    "padding: 0;" +
                "} a {" +
                    "color: #37A0CD;" +
                "} a.btn {" +
                    "display:block; " +
                    "background:none; " +
                    "text-decoration: none; " +
                    "border-radius: 5px; " +
                    "padding:12; " +
                    "text-align:center;" +
                "} a.btn-primary{" +
                    "background:#28AC8A; " +
                    "color: white; " +
                "} a.btn span{" +
                "}" +
                ".fa{" +
                    "font-family:'Font Awesome'; " +
                    "font-style: normal;" +
                "} ul { " +
                    "margin: 0 0 30px 0; " +
                    "padding:0 0 0 2px;" +
                "}" +
                "ul li {" +
                    "list-style: none;" +
                    "padding: 0;" +
                    "margin: 0 0 10px 0;" +
                "}" +
                ".feature { " +
                    "color:#777; " +
                    "font-size:110%;" +
                    "cursor: pointer;" +
                    "text-align: left; " +
                    "padding:0;" +
                "} .feature.open { color: #37A0CD;} .feature::before {" +
                    "color: #28AC8A; " +
                    "font-family: Font Awesome;" +
                    "content: '\\f111'; " +
                    "font-size:50%;" +
                    "display: inline-block;" +
                    "vertical-align: middle;" +
                    "width: 25px;" +
                    "transform: translateY(-1px);" +
                "} .feature.open::before {" +
                    "content: '\\f067';" +
                    "color: #37A0CD;" +
                    "font-size:100%;" +
                "} .feature.open.active::before {" +
                    "content: '\\f068';" +
                "} .feature-content {" +
                    "padding: 0;" +
                    "max-height: 0;" +
                    "overflow: hidden;" +
                    "transition: max-height 0.2s ease-out;" +
                "}" +
                ".popup-price-section{" +
                    "text-align: center;" +
                "}" +
                ".popup-price-section .price{" +
                    "display: inline-block;" +
                    "text-align: right;" +
                    "margin: 40px auto;" +
                "}" +
                ".popup-price-section .price span{" +
                    "color:#28AC8A;" +
                "}" +
                ".popup-price-section .price p{" +
                    "font-size: 70%; " +
                    "transform: translateY(-10px);" +
                "}" +
                "</style>" +
                "<script>" +
                "var coll = document.getElementsByClassName('feature open');" +
                "var i;" +
                "for (i = 0; i < coll.length; i++) {" +
                    "coll[i].addEventListener('click', function() {" +
                        "this.classList.toggle('active');" +
                        "var content = this.nextElementSibling;" +
                        "if (content.style.maxHeight){" +
                            "content.style.maxHeight = null;" +
                        "} else {" +
                            "content.style.maxHeight = content.scrollHeight + 'px';" +
                        "}" +
                    "});" +
                "}" +
                "</script>";

        // Appended after the body so the script runs after the feature elements exist and
        // getElementsByClassName finds them.
        html = html.concat(css);

        // A stored record replaces the whole string, styles and script included, so stored content
        // must carry its own.
        if(dialog != null)
            html = dialog.content;

        // The asset base URL lets relative font URLs resolve inside the app's assets and gives
        // relative links a base to resolve against.
        webview.loadDataWithBaseURL("file:///android_asset/",html, "text/html", "utf-8", null);
    }

    @Override
    public void getPremiumDialogsSuccess() {
        // Reads the database again for dialogCode and reloads the WebView.
        updateWebView();
    }

    @Override
    public void getPremiumDialogsFailure() {

    }
}
