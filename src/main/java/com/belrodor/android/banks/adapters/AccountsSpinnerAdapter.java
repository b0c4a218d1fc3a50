/*
 * Feeds a Spinner with bank accounts, showing the IBAN in the closed view and a bank logo plus
 * IBAN in each drop-down row. The constructor appends one empty BankAccount to the given list, so
 * the drop-down ends with one extra row built from a separate layout, and getCount includes that
 * entry. Logos are fetched by background tasks that decode the image from its URL and set it on
 * the row's ImageView when done.
 */
package com.belrodor.android.banks.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.banks.models.BankAccount;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class AccountsSpinnerAdapter extends ArrayAdapter{

    private Context context;
    private List<BankAccount> itemList;
    private Spinner spinner;

    public AccountsSpinnerAdapter(Context context, int textViewResourceId, List<BankAccount> objects, Spinner spinner) {
        super(context, textViewResourceId, objects);
        this.context       = context;
        // The list is kept by reference, so the placeholder appended below also lands in the
        // caller's list.
        this.itemList      = objects;
        this.spinner = spinner;
        // Placeholder entry backing the trailing drop-down row
        this.itemList.add(new BankAccount());

    }

    public int getCount(){
        return itemList.size();
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent ){



        // A fresh row is inflated on every call; convertView is not reused.
        View row=LayoutInflater.from(context).inflate(R.layout.spinner_item_view_accounts,parent,false);
        TextView name=(TextView)row.findViewById(R.id.account_number);

        BankAccount b = (BankAccount)getItem(position);

        if(b != null) {

            name.setText(b.iban);

        }


        return row;

    }


    // It gets a View that displays in the drop down popup the data at the specified position
    @Override
    public View getDropDownView(int position, View convertView,ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    // Builds a drop-down row; the last position gets the trailing placeholder layout
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        View row;

        // With n real accounts getCount returns n+1, so positions 0 to n-1 get a full row and
        // position n, the placeholder, gets the last-row layout; for example 3 accounts give rows
        // at 0 to 2 and the trailing row at 3.
        if(position < getCount() - 1)
        {
            row=LayoutInflater.from(context).inflate(R.layout.spinner_item_row_accounts,parent,false);

            BankAccount current = (BankAccount)getItem(position);

            // icon and account number
            if(current != null) {

                ImageView icon      = row.findViewById(R.id.bank_logo);

                // icon_url must be non-null here; an empty string skips the download and leaves
                // the ImageView as inflated.
                if(!current.icon_url.isEmpty())
                {
                    new DownloadImageTask(icon).execute(current.icon_url);
                }

                TextView model      = row.findViewById(R.id.account_number);
                model.setText(current.iban);

            }
        }
        else{
            row=LayoutInflater.from(context).inflate(R.layout.spinner_item_row_accounts_last,parent,false);

        }


        return row;
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Runs off the UI thread; any failure to open or decode the URL is logged and yields null,
         * and try-with-resources closes the stream either way.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs on the UI thread; a null result clears the image.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

}
