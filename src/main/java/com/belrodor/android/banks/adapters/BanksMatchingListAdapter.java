/*
 * Feeds a list view with one row per Cost plus one extra row at the end that acts as a footer.
 * Cost rows and the footer are all inflated from the same layout, and getView chooses what a row
 * shows by toggling three containers: a new-cost button, a show-more button and the cost item.
 * Which footer appears depends on the two public flags, which are read afresh on every getView
 * call, so a caller can change them, or swap the list through setData, and then refresh. Cost rows
 * take their text from the Cost and look up category, customer and project through the
 * MySQLiteHelper singleton.
 */
package com.belrodor.android.banks.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.costs.models.Cost;
import com.belrodor.android.costs.models.CostCategory;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.util.FormValidator;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BanksMatchingListAdapter extends ArrayAdapter<Cost> {
	/**
	 * Formats amounts with exactly two fraction digits in the default locale, so 12.5 becomes
	 * 12.50 (the separators depend on the locale).
	 */
	private NumberFormat decimalFormatter;
	
	Context context;
	int layoutResourceId;
    public ArrayList<Cost> data;
    /**
     * When false, the footer offers the new-cost button; when true, it offers the show-more
     * button, but only while no_more_costs is false.
     */
    public Boolean not_suggested;
    /**
     * When true, the show-more footer is replaced by an empty footer if not_suggested is true; if
     * not_suggested is false, the footer branch returns the recycled view as passed in.
     */
    public Boolean no_more_costs;
    
	public BanksMatchingListAdapter(Context context, int layoutResourceId, ArrayList<Cost> data, Boolean not_suggested, Boolean no_more_costs) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		this.not_suggested = not_suggested;
		this.no_more_costs = no_more_costs;
		
		decimalFormatter = NumberFormat.getInstance();
	    decimalFormatter.setMaximumFractionDigits(2);
	    decimalFormatter.setMinimumFractionDigits(2);
	}

	/**
	 * Replaces only the list that getCount and getView read, and does not notify the adapter, so
	 * the caller must trigger a refresh before the new rows appear.
	 */
	public void setData(ArrayList<Cost> data) {
		this.data = data;
	}
	
	@Override
	public int getCount() {
		// One more than the list size, the extra row being the footer at the last position; for
		// example, 3 costs give 4 rows with the footer at position 3. An empty list still yields
		// the single footer row.
		return (not_suggested ? data.size() : data.size()) + 1;
	}
	
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        // Footer with the new-cost button: last position, with both flags false. Each branch sets
        // all three containers, because a recycled row may come from any other branch.
        if (position == this.getCount() - 1 && !not_suggested && !no_more_costs) {
        	if (row == null) {
                // The context must be an Activity, or this cast fails.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                
                holder = new ViewHolder();
                
                holder.amountText = (TextView)row.findViewById(R.id.amount_line);
                holder.descriptionText = (TextView)row.findViewById(R.id.invoice_number);
                holder.costIcon = (TextView)row.findViewById(R.id.category_icon);
                holder.date = (TextView)row.findViewById(R.id.date_line);
				holder.spinner = (TextView)row.findViewById(R.id.loading_spinner);
				holder.colorView = row.findViewById(R.id.color_view);
				holder.projectText = (TextView)row.findViewById(R.id.project_text);
				holder.bankIcon = (TextView)row.findViewById(R.id.bank_icon);
				holder.costButton = (RelativeLayout)row.findViewById(R.id.button_new_cost);
				holder.costButton2 = (RelativeLayout)row.findViewById(R.id.button_show_more_costs);
				holder.costItem = (RelativeLayout)row.findViewById(R.id.suggested_costs_item);
                
                // The holder is stored in the row's tag so that a recycled row skips the
                // findViewById lookups.
                row.setTag(holder);
            } else {
                holder = (ViewHolder)row.getTag();
            }
            
            holder.costButton.setVisibility(View.VISIBLE);
            holder.costButton2.setVisibility(View.GONE);
            holder.costItem.setVisibility(View.GONE);
			row.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
        else if (position == this.getCount() - 1 && not_suggested && !no_more_costs) {
        	if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                
                holder = new ViewHolder();
                
                holder.amountText = (TextView)row.findViewById(R.id.amount_line);
                holder.descriptionText = (TextView)row.findViewById(R.id.invoice_number);
                holder.costIcon = (TextView)row.findViewById(R.id.category_icon);
                holder.date = (TextView)row.findViewById(R.id.date_line);
				holder.spinner = (TextView)row.findViewById(R.id.loading_spinner);
				holder.colorView = row.findViewById(R.id.color_view);
				holder.projectText = (TextView)row.findViewById(R.id.project_text);
				holder.bankIcon = (TextView)row.findViewById(R.id.bank_icon);
				holder.costButton = (RelativeLayout)row.findViewById(R.id.button_new_cost);
				holder.costButton2 = (RelativeLayout)row.findViewById(R.id.button_show_more_costs);
				holder.costItem = (RelativeLayout)row.findViewById(R.id.suggested_costs_item);
                
                row.setTag(holder);
            } else {
                holder = (ViewHolder)row.getTag();
            }
            
            holder.costButton.setVisibility(View.GONE);
            holder.costButton2.setVisibility(View.VISIBLE);
            holder.costItem.setVisibility(View.GONE);
			row.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
        else if (position == this.getCount() - 1 && not_suggested && no_more_costs) {
        	if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                
                holder = new ViewHolder();
                
                holder.amountText = (TextView)row.findViewById(R.id.amount_line);
                holder.descriptionText = (TextView)row.findViewById(R.id.invoice_number);
                holder.costIcon = (TextView)row.findViewById(R.id.category_icon);
                holder.date = (TextView)row.findViewById(R.id.date_line);
				holder.spinner = (TextView)row.findViewById(R.id.loading_spinner);
				holder.colorView = row.findViewById(R.id.color_view);
				holder.projectText = (TextView)row.findViewById(R.id.project_text);
				holder.bankIcon = (TextView)row.findViewById(R.id.bank_icon);
				holder.costButton = (RelativeLayout)row.findViewById(R.id.button_new_cost);
				holder.costButton2 = (RelativeLayout)row.findViewById(R.id.button_show_more_costs);
				holder.costItem = (RelativeLayout)row.findViewById(R.id.suggested_costs_item);
                
                row.setTag(holder);
            } else {
                holder = (ViewHolder)row.getTag();
            }
            
            holder.costButton.setVisibility(View.GONE);
            holder.costButton2.setVisibility(View.GONE);
            holder.costItem.setVisibility(View.GONE);
			row.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
        else if (position == this.getCount() - 1 && !not_suggested) {
			return row;
		}
        else {
			// Cost rows: positions 0 to size minus 1 map directly onto the list.
			final Cost cost = data.get(position);
			
			if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                
                holder = new ViewHolder();
                
                holder.amountText = (TextView)row.findViewById(R.id.amount_line);
                holder.descriptionText = (TextView)row.findViewById(R.id.invoice_number);
                holder.costIcon = (TextView)row.findViewById(R.id.category_icon);
                holder.date = (TextView)row.findViewById(R.id.date_line);
				holder.spinner = (TextView)row.findViewById(R.id.loading_spinner);
				holder.colorView = row.findViewById(R.id.color_view);
				holder.projectText = (TextView)row.findViewById(R.id.project_text);
				holder.bankIcon = (TextView)row.findViewById(R.id.bank_icon);
				holder.costButton = (RelativeLayout)row.findViewById(R.id.button_new_cost);
				holder.costButton2 = (RelativeLayout)row.findViewById(R.id.button_show_more_costs);
				holder.costItem = (RelativeLayout)row.findViewById(R.id.suggested_costs_item);
                
                row.setTag(holder);
            } else {
                holder = (ViewHolder)row.getTag();
            }
           
            holder.costButton.setVisibility(View.GONE);
            holder.costButton2.setVisibility(View.GONE);
            holder.costItem.setVisibility(View.VISIBLE);

            // Dates show as day, short month name and year in the default locale.
            SimpleDateFormat df = new SimpleDateFormat("d MMM yyyy");
			holder.date.setText(df.format(cost.date));
			
			// A zero total shows the currency string followed by a dash instead of 0.00.
			if (cost.totalAmount == 0)
				holder.amountText.setText(context.getString(R.string.currency) + "-");
			else	
				holder.amountText.setText(context.getString(R.string.currency) + decimalFormatter.format(cost.totalAmount));
			
			holder.descriptionText.setText(cost.description);
			
			// The category is looked up by cost type within the company stored under
			// selected_company in the gekko preferences; an empty type or a failed lookup shows a
			// dash.
			if (!"".equals(cost.costType)) {
				SharedPreferences settings = context.getSharedPreferences("gekko", 0);
				CostCategory category = MySQLiteHelper.getInstance(context).getCategory(cost.costType, settings.getString("selected_company", ""));
				
				if (category != null)
					holder.costIcon.setText(category.getIconText());
				else
					holder.costIcon.setText("-");
			}
			else {
				holder.costIcon.setText("-");
			}
			
			// The label is built only when a customer id is set, and the project is fetched only
			// if its id is set as well; otherwise null is passed to trimCustomerProject. Without a
			// customer, the label is cleared so that a recycled row does not keep its old text.
			if (!cost.customerId.equalsIgnoreCase("")) {
				Customer customer = MySQLiteHelper.getInstance(context).getCustomerForCustomerId(cost.customerId);
				Project project = null;
				if (!cost.projectId.equalsIgnoreCase("")) {
					project = MySQLiteHelper.getInstance(context).getProjectForProjectId(cost.projectId);
				}
				holder.projectText.setText(FormValidator.trimCustomerProject(customer, project));
			}
			else {
				holder.projectText.setText("");
			}
			
			// Status drives the colour strip and the spinner: 1 is green if the cost is complete
			// and wine otherwise, 0 is orange, and 2 is orange with a spinning spinner. Other
			// values leave both as the recycled row had them.
			if (cost.status == 1) {
				holder.spinner.setVisibility(View.INVISIBLE);
				// Clearing the animation is needed because this row may have been recycled from a
				// status 2 row that is still spinning.
				holder.spinner.clearAnimation();
				
				if (cost.isComplete(context)) {
					holder.colorView.setBackgroundResource(R.color.lime_green_normal);
				}
				else {
					holder.colorView.setBackgroundResource(R.color.wine_normal);
				}
			}			else if (cost.status == 0) {
				holder.spinner.setVisibility(View.INVISIBLE);
				holder.spinner.clearAnimation();
				
				holder.colorView.setBackgroundResource(R.color.orange_normal);
			}			else if (cost.status == 2) {
				holder.colorView.setBackgroundResource(R.color.orange_normal);
				
				// One full turn about the view's centre every 1200 ms at constant speed,
				// restarting indefinitely until the animation is cleared.
				RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				rotateAnimation.setDuration(1200);
				rotateAnimation.setInterpolator(new LinearInterpolator());
				rotateAnimation.setRepeatMode(RotateAnimation.RESTART);
				rotateAnimation.setRepeatCount(Animation.INFINITE);
				
				holder.spinner.startAnimation(rotateAnimation);
				holder.spinner.setVisibility(View.VISIBLE);
			}
			
			// The bank icon appears when the first transaction entry is non-empty; an empty
			// transactions list hides it.
			if (cost.transactions.size() > 0 && !cost.transactions.get(0).isEmpty()) {
				holder.bankIcon.setVisibility(View.VISIBLE);
			}
			else {
				holder.bankIcon.setVisibility(View.GONE);
			}
			
			// Alternating background by position: for example, 0 and 2 are white and 1 is grey.
			if (position % 2 == 0) {
				row.setBackgroundColor(context.getResources().getColor(R.color.white));
			}
			else {
				row.setBackgroundColor(context.getResources().getColor(R.color.list_grey_background));
			}
        }
        
        return row;
    }
    
	/**
	 * Caches the views of one inflated row; footer rows and cost rows share this holder because
	 * they share one layout.
	 */
	static class ViewHolder
	{
		TextView amountText;
		TextView descriptionText;
		TextView costIcon;
		TextView date;
		TextView spinner;
		View colorView;
		TextView projectText;
		TextView bankIcon;
		RelativeLayout costButton;
		RelativeLayout costButton2;
		RelativeLayout costItem;
	}
}
