/*
 * Lists hour records for selection before they are imported. Each row shows the description, the
 * project name, the duration as hours:minutes plus rounded decimal hours, the date, an invoiced
 * colour bar, the creator's initials and a check toggle. Tapping the toggle flips
 * Hour.toBeImported on the record itself, so the activity can read the selection straight from the
 * data list. Rows reuse a ViewHolder cached in the view's tag. The project and the user are looked
 * up from the database on every bind.
 */
package com.belrodor.android.invoices.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.common.models.User;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.invoices.activities.InvoicesImportActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ImportHoursListAdapter extends ArrayAdapter<Hour> {

	int layoutResourceId;
	InvoicesImportActivity parentActivity;
	Context context;

	
	/**
	 * Decimal places for the rounded hours; the constructor replaces it, and it must not be null,
	 * because it is unboxed into the formatter's fraction-digit settings.
	 */
	Integer roundingPrecision = 1;
	
	private NumberFormat decimalFormatter;
	
	/**
	 * Kept apart from ArrayAdapter's own list so that getCount and getView follow whatever setData
	 * last supplied.
	 */
	public ArrayList<Hour> data = null;

	public ImportHoursListAdapter(InvoicesImportActivity activity, int layoutResourceId, ArrayList<Hour> data, Integer hourRounding) {
		super(activity, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.parentActivity = activity;
		// getView casts this context to Activity to get an inflater, so getContext must return the
		// activity itself.
		this.context = parentActivity.getContext();
		this.data = data;
		roundingPrecision = hourRounding;
		
		decimalFormatter = NumberFormat.getInstance();
		// Equal minimum and maximum fraction digits give a fixed width; with precision 1, 1.5
		// prints as "1.5" and 2.0 as "2.0", using the device locale's separator.
		decimalFormatter.setMaximumFractionDigits(roundingPrecision);
		decimalFormatter.setMinimumFractionDigits(roundingPrecision);
	}
	
	/**
	 * This does not call notifyDataSetChanged; the caller must refresh the list after swapping
	 * data.
	 */
	public void setData(ArrayList<Hour> data){
		this.data = data;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}
	

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		

		View row = convertView;
		ViewHolder holder;

		// A new row is inflated and its views are cached in the holder only once; recycled rows
		// skip the findViewById lookups.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new ViewHolder();
			holder.description = (TextView) row.findViewById(R.id.invoice_number);
			holder.project = (TextView) row.findViewById(R.id.customer_project_line);
			holder.amount = (TextView) row.findViewById(R.id.hours_line);
			holder.colorView = (View) row.findViewById(R.id.color_view);
			holder.date = (TextView) row.findViewById(R.id.date_line);
			holder.checkButton = (TextView) row.findViewById(R.id.check_icon);
			holder.initials = (TextView) row.findViewById(R.id.initials);

			row.setTag(holder);

		} else {
			holder = (ViewHolder) row.getTag();
		}

		final Hour h = data.get(position);
		// timeElapsed is treated as seconds. For example, 5430 s gives 1.508 h, rounded HALF_UP to
		// 1.5 at precision 1, and the text line then shows round(90.5)=91 minutes as "1:31 (1.5)".
		Double hoursDec = new BigDecimal((double) h.timeElapsed/3600).setScale(roundingPrecision, RoundingMode.HALF_UP).doubleValue();

		// hours:minutes followed by the rounded decimal hours
		holder.amount.setText(Math.round(h.timeElapsed/60.0)/60 + ":" + String.format("%02d", Math.round(h.timeElapsed/60.0)%60) + " (" + decimalFormatter.format(hoursDec) + ")");
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
		holder.date.setText(sdf.format(h.date));

		// Each row queries the database for its project, and the project's name is read without a
		// null check, so every hour must have an existing project.
		Project project = MySQLiteHelper.getInstance(context).getProjectForProjectId(h.projectId);
		holder.project.setText(project.name);
		
		holder.description.setText(h.description);
		
		// Green marks hours already invoiced; wine marks hours not yet invoiced.
		if(h.isInvoiced){
			holder.colorView.setBackgroundColor(context.getResources().getColor(R.color.lime_green_normal));
		} else{
			holder.colorView.setBackgroundColor(context.getResources().getColor(R.color.wine_normal));
		}
		
		// The icon is set from the model on every bind, so a recycled row never shows the previous
		// hour's check state.
		if (h.toBeImported){
			holder.checkButton.setText(context.getResources().getString(R.string.icon_check_sign));
		}else{
			holder.checkButton.setText(context.getResources().getString(R.string.icon_check_empty));
		}
		
		User user = MySQLiteHelper.getInstance(context).getUser(h.createdBy);
		if(user != null){
			holder.initials.setText(user.initials);
		} else {
			holder.initials.setText("");
		}
		
		// The click handler captures this row's Hour and holder, and it is replaced on each bind.
		// It changes the model flag and the icon text in place without refreshing the list.
		holder.checkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(h.toBeImported){
					holder.checkButton.setText(context.getResources().getString(R.string.icon_check_empty));
					h.toBeImported = false;
				}else{
					holder.checkButton.setText(context.getResources().getString(R.string.icon_check_sign));
					h.toBeImported = true;
				}

			}
		});

		// Even positions are white and odd positions are grey, giving alternating stripes.
		if (position % 2 == 0) {
			row.setBackgroundColor(context.getResources().getColor(R.color.white));
		}else{
			row.setBackgroundColor(context.getResources().getColor(R.color.list_grey_background));
		}
		
		return row;
	}

	/**
	 * Caches the row's child views so they are looked up only when a row is first inflated.
	 */
	static class ViewHolder {
		TextView description;
		TextView amount;
		View colorView;
		TextView date;
		TextView project;
		
		TextView checkButton;
		TextView initials;

	}

}
