/*
 * Shows one notification's title and HTML body, fetched by notification code. The constructor
 * requests the content with this dialog as the callback, and the success callback fills the title
 * and loads the body, plus any style string, into the WebView. A link on the app's own domain or a
 * subdomain opens the in-app browser through an access-token login URL that carries the original
 * link as its next target. Any other link goes to an external viewer, and either way the dialog
 * closes. With a null code nothing is requested and show() does nothing.
 */
package com.belrodor.android.common.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belrodor.android.Constants;
import com.belrodor.android.R;
import com.belrodor.android.common.activities.BrowserActivity;
import com.belrodor.android.common.api.NotificationsController;
import com.belrodor.android.common.models.NotificationContent;

public class NotificationsContentDialog extends Dialog implements NotificationsController.GetNotificationContent {

    private Context mContext;
    private WebView webview;
    private TextView notificationTitle;
    private String html = new String();
    /**
     * Set once in the constructor and checked by show(), so a dialog without a code never appears.
     */
    private boolean hasNotificationCode;

    public NotificationsContentDialog(Context context, String notificationCode) {

        // Styling the dialog
        super(context, R.style.MyAlertDialogTheme);
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }

        // Base set up of the dialog
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_notifications_content);

        // Set the Context
        mContext = context;

        notificationTitle = (TextView) findViewById(R.id.notification_title);

        // Add an onClickListener for closing the Dialog
        TextView dismiss = (TextView) findViewById(R.id.notifications_dialog_dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A null code dismisses a dialog that was never shown, and show() returns early
        // afterwards.
        hasNotificationCode = notificationCode != null;
        if(notificationCode == null)
            dismiss();
        else
            // Get the notification content
            NotificationsController.getInstance().getNotificationContent(this, notificationCode);

        webview = (WebView)findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only links on the app's own domain go through the token login; everything else
                // is handed to the system.
                if(isGekkoHost(url)) {
                    // Open the link in the in-app browser, logged in with the access token
                    Intent bankIntent = new Intent(mContext, BrowserActivity.class);
                    String authUrl = Constants.kServerAddress + "en/accounts/login/access-token/";
                    String accessToken = getOwnerActivity().getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("access_token","");
                    authUrl = authUrl.concat(accessToken);
                    authUrl = authUrl.concat("/?next=");
                    // Uri.encode escapes ':' and '/', so the whole link stays a single next value.
                    authUrl = authUrl.concat(Uri.encode(url));
                    bankIntent.putExtra("url", authUrl);
                    getContext().startActivity(bankIntent);
                    getOwnerActivity().overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
                    dismiss();
                }
                else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        // If no app handles the link, the exception is swallowed and the dialog
                        // still closes.
                        getOwnerActivity().startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this link
                    }
                    dismiss();
                }
                // Always true, so the WebView never navigates away from the notification itself.
                return true;
            }
        });
    }

    /**
     * A relative or scheme-less URL has no host, gives false and is sent to the external viewer.
     */
    private static boolean isGekkoHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null)
            return false;
        // Lower-cases with the ROOT locale so the comparison is not affected by locale-specific
        // case rules.
        host = host.toLowerCase(java.util.Locale.ROOT);
        // Matches the exact domain or any name ending in a dot plus the domain; a host that ends
        // in the same letters without the dot does not match.
        return host.equals("belrodor.com") || host.endsWith(".belrodor.com");
    }

    @Override
    public void show() {
        if (!hasNotificationCode)
            return;
        super.show();
    }

    @Override
    public void getNotificationContentSuccess(NotificationContent notificationContent) {

        // A null title leaves the title text from the layout in place.
        if(notificationContent.title != null)
            notificationTitle.setText(notificationContent.title);

        html = notificationContent.body;

        // A style string is appended only when the key exists and its value is non-empty.
        if(notificationContent.styleObject.has("content")) {
            if (!notificationContent.styleObject.get("content").getAsString().isEmpty()) {
                html = html.concat(notificationContent.styleObject.get("content").getAsString());
            }
        }

        // A null base URL means relative links in the body have nothing to resolve against.
        webview.loadDataWithBaseURL(null,html, "text/html", "utf-8", null);
    }

    @Override
    public void getNotificationContentFailure() {

    }
}
