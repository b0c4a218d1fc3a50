/*
 * Hosts the bank-connection web pages and watches each navigation for the end of the flow. The
 * WebViewClient lets plain http(s) pages load and sends other schemes to outside apps. It treats
 * an "error" parameter as failure. On a "credentialsId" parameter it asks BanksController to
 * connect or refresh the credentials for the selected company. The controller's callbacks close
 * the screen, with a toast on failure. Back never returns to an earlier page; it ends the flow as
 * failed.
 */
package com.belrodor.android.banks.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.belrodor.android.R;
import com.belrodor.android.banks.api.BanksController;

/**
 * Runs the bank-connection web flow of the "url" extra. The flow ends by redirecting to a page
 * whose query carries "credentialsId" (and "code" for a new connection) or "error"; that answer
 * finishes the connection, or with the "refresh" extra the credentials refresh, on the server.
 */
public class BanksBrowserActivity extends Activity implements BanksController.ConnectTinkBankAccount,
        BanksController.RefreshTinkBankAccount {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        ((TextView) findViewById(R.id.browser_title)).setText(getIntent().getStringExtra("title"));
        webView = (WebView) findViewById(R.id.webview);
        // The bank pages need JavaScript and DOM storage to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
                    // Bank apps and other schemes open outside
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this scheme; stay on the current page
                    }
                    // Returning true keeps the WebView from trying to load a scheme it can't show.
                    return true;
                }
                if (uri.getQueryParameter("error") != null) {
                    failed();
                    return true;
                }
                String credentialsId = uri.getQueryParameter("credentialsId");
                if (credentialsId == null) {
                    // Any page without the answer parameters loads in the WebView as usual.
                    return false;
                }
                // The default here is null, not empty, when no company is selected.
                String companyId = getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", null);
                if (getIntent().getBooleanExtra("refresh", false)) {
                    BanksController.getInstance().refreshTinkBankAccount(BanksBrowserActivity.this, companyId, credentialsId);
                } else {
                    // A new connection also passes the "code" parameter, which is null when the
                    // redirect lacks it.
                    BanksController.getInstance().connectTinkBankAccount(BanksBrowserActivity.this, companyId, uri.getQueryParameter("code"), credentialsId);
                }
                // The redirect page itself is not loaded; the screen waits for the controller's
                // callback.
                return true;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    private void failed() {
        Toast.makeText(this, R.string.banks_connect_failed, Toast.LENGTH_LONG).show();
        goBack(null);
    }

    /**
     * Leaving early counts as a failed connection and shows its toast.
     */
    @Override
    public void onBackPressed() {
        failed();
    }

    public void goBack(View view) {
        finish();
        overridePendingTransition(R.anim.activity_slide_in_right, R.anim.activity_slide_out_right);
    }

    @Override
    public void connectTinkBankAccountSuccess() {
        goBack(null);
    }

    @Override
    public void connectTinkBankAccountFailure() {
        failed();
    }

    @Override
    public void refreshTinkBankAccountSuccess() {
        goBack(null);
    }

    @Override
    public void refreshTinkBankAccountFailure() {
        failed();
    }

    @Override
    public Context getContext() {
        return this;
    }
}
