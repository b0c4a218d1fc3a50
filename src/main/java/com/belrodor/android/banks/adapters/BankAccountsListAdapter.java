/*
 * Binds bank accounts to rows showing IBAN, formatted balance, last-update date, bank logo, a
 * status color strip and a delete button. Rows are recycled through a ViewHolder kept in the row
 * tag. Each bind starts an image download whose result is applied only if the row still shows the
 * same logo URL. The strip is red for accounts without a credential, orange when the balance is
 * over a month old and lime green otherwise. Deletion asks for confirmation, then passes the
 * account id to the BanksController singleton with the hosting context as callback.
 */
package com.belrodor.android.banks.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.banks.api.BanksController;
import com.belrodor.android.banks.models.BankAccount;

import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BankAccountsListAdapter extends ArrayAdapter<BankAccount> {

    int  layoutResourceId;
    Context context;
    public ArrayList<BankAccount>  data;
    /**
     * Exactly two fraction digits with the default locale's grouping, so 1234.5 becomes "1,234.50"
     * in an English locale.
     */
    private NumberFormat decimalFormatter;


    public BankAccountsListAdapter(Context context, int layoutResourceId, ArrayList<BankAccount> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId   = layoutResourceId;
        this.context            = context;
        this.data               = data;


        decimalFormatter = NumberFormat.getInstance();
        decimalFormatter.setMaximumFractionDigits(2);
        decimalFormatter.setMinimumFractionDigits(2);


    }

    public void setData(ArrayList<BankAccount> data)
    {
        // getCount and getView read this field, so the new list decides which rows appear on the
        // next redraw.
        this.data = data;
    }

    @Override

    public int getCount() {
        return this.data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        ViewHolder holder = null;



        if(row == null)
        {
            // The adapter's context must be an Activity or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.accountIban   = (TextView) row.findViewById(R.id.account_iban);
            holder.date          = (TextView)row.findViewById(R.id.date_line);
            holder.deleteButton   = (Button)row.findViewById(R.id.delete_button);
            holder.bankLogo = (ImageView)row.findViewById(R.id.bank_logo);
            holder.colorView = row.findViewById(R.id.color_view);
            holder.amount = (TextView)row.findViewById(R.id.account_amount);

            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }

        final BankAccount account = data.get(position);
        SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy");
        // balance_date must be non-null; the pattern gives an unpadded day, abbreviated month and
        // four-digit year. This text is replaced below for accounts without a credential.
        holder.date.setText(context.getResources().getString(R.string.banks_last_updated) + formatter.format(account.balance_date));
        holder.accountIban.setText(account.iban);
        holder.amount.setText("€" + decimalFormatter.format(account.balance));

        // A zero balance counts as non-negative and is shown green.
        if(account.balance >= 0)
        {
            holder.amount.setTextColor(context.getResources().getColor(R.color.green_normal));
        }
        else
        {
            holder.amount.setTextColor(context.getResources().getColor(R.color.projects_brown));
        }

        ImageView icon      = holder.bankLogo;
        // Tagging the ImageView with the URL lets a task started for an earlier binding of this
        // recycled row see that the row now shows another account, and drop its image.
        icon.setTag(account.icon_url);

        if(!account.icon_url.isEmpty())
        {
            new DownloadImageTask(icon).execute(account.icon_url);
        }

        // Balances older than one month are shown as outdated
        final Calendar currentDateCal = Calendar.getInstance();
        // The threshold is one calendar month before now; a balance dated 40 days ago falls before
        // it and turns orange, one dated 10 days ago stays lime green.
        currentDateCal.add(Calendar.MONTH, -1);
        Date currentDate = currentDateCal.getTime();

        // A missing credential takes precedence over the date check and overwrites the date text
        // set above.
        if(account.tink_credential == null)
        {
            holder.colorView.setBackgroundResource(R.color.red_normal);
            holder.date.setTextColor(context.getResources().getColor(R.color.red_normal));
            holder.date.setText(context.getResources().getString(R.string.banks_not_connected));
        }
        else if(account.balance_date.compareTo(currentDate) < 0)
        {
            holder.colorView.setBackgroundResource(R.color.orange_normal);
            holder.date.setTextColor(context.getResources().getColor(R.color.orange_normal));
        }
        else
        {
            holder.colorView.setBackgroundResource(R.color.lime_green_normal);
            holder.date.setTextColor(context.getResources().getColor(R.color.lime_green_normal));
        }





        // Alternating backgrounds: position 0 is white, 1 grey, 2 white, and so on.
        if(position % 2 == 0)
        {
            row.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        else
        {
            row.setBackgroundColor(context.getResources().getColor(R.color.list_grey_background));
        }

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.banks_delete_account_msg))
                        .setTitle(context.getString(R.string.banks_delete_account_title))
                        .setNegativeButton(context.getString(R.string.delete_no), null)
                        .setPositiveButton(context.getString(R.string.delete_yes), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {


                                // context must implement BanksController.DeleteBankAccount;
                                // account is the final value captured at bind time, so the id is
                                // that of the account this row showed when last bound.
                                BanksController.getInstance().deleteBankAccount((BanksController.DeleteBankAccount)context, account.id);
                                notifyDataSetChanged();
                            }
                        }).create().show();
            }
        });

        return row;
    }

    static class ViewHolder
    {
        TextView accountIban, date, amount;
        Button deleteButton;
        ImageView bankLogo;
        View colorView;
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String url;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            // Kept so onPostExecute can compare it with the view's current tag.
            url = urldisplay;
            Bitmap bitmap = null;
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // Skipped when the ImageView's tag has since changed to another URL; with a matching
            // tag, a null bitmap from a failed download clears the image.
            if (url != null && url.equals(bmImage.getTag())) {
                bmImage.setImageBitmap(result);
            }
        }
    }


}
