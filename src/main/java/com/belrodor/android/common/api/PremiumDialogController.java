package com.belrodor.android.common.api;

import android.content.Context;

import com.belrodor.android.api.ApiCalls;
import com.belrodor.android.api.CustomRestAdapter;
import com.belrodor.android.common.models.PremiumDialog;
import com.belrodor.android.db.MySQLiteHelper;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shared singleton for the premium dialogs' content. The answer reaches the caller through the
 * main looper, so it always arrives after the caller's own setup.
 */
public class PremiumDialogController {
    public static PremiumDialogController instance;

    public interface GetPremiumDialogs {
        void getPremiumDialogsSuccess();
        void getPremiumDialogsFailure();
        Context getContext();
    }

    public static PremiumDialogController getInstance() {
        if (instance == null)
            instance = new PremiumDialogController();
        return instance;
    }

    /**
     * Fetches the dialogs of one code and stores them, replacing the cached ones.
     */
    public void getPremiumDialogs(String code, final GetPremiumDialogs caller) {
        CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true)
                .getPremiumDialogs(code, new Callback<ArrayList<PremiumDialog>>() {
                    @Override
                    public void success(ArrayList<PremiumDialog> premiumDialogs, Response response) {
                        MySQLiteHelper.getInstance(caller.getContext()).addPremiumDialogs(premiumDialogs);
                        caller.getPremiumDialogsSuccess();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        caller.getPremiumDialogsFailure();
                    }
                });
    }
}
