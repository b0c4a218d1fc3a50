package com.belrodor.android.common.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrodor.android.Constants;
import com.belrodor.android.R;

/**
 * The upgrade screen: the web subscription page, opened in the in-app browser and logged in with
 * the access token. Premium itself only ever comes from the server.
 */
public class UpgradeActivity extends Activity {

    public static final String SUBSCRIPTION_PAGE = "/en/subscriptions/#/choose-period/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String accessToken = getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("access_token", "");
        Intent browser = new Intent(this, BrowserActivity.class);
        browser.putExtra("url", Constants.kServerAddress + "en/accounts/login/access-token/" + accessToken + "/?next=" + SUBSCRIPTION_PAGE);
        browser.putExtra("title", getString(R.string.upgrade_title));
        startActivity(browser);
        finish();
    }
}
