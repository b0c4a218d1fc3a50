/*
 * Shows one page of a tutorial pager, with a title, text and image chosen by a zero-based
 * position. setPosition stores the position in the fragment arguments, and onCreateView reads it
 * back from there, so a recreated fragment shows its own slide. Positions 0 to 2 map to three
 * slides; any other value leaves the layout's default content.
 */
package com.belrodor.android.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrodor.android.R;

public class TutorialSlidePageFragment extends Fragment {
	/**
	 * Also kept in the arguments, so a recreated fragment shows its own slide.
	 */
	int position;

	/**
	 * Replaces the whole arguments bundle, so any other arguments are dropped.
	 */
	public void setPosition(int position) {
		this.position = position;
		Bundle args = new Bundle();
		args.putInt("position", position);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_tutorial_slide_page, container, false);
		// The arguments take precedence over the field. If the arguments lack the key, getInt
		// returns 0 and the first slide is shown.
		if (getArguments() != null)
			position = getArguments().getInt("position");
		TextView titleTV = rootView.findViewById(R.id.tutorial_text_title);
		ImageView imageIV = rootView.findViewById(R.id.tutorial_image);
		TextView textTV = rootView.findViewById(R.id.tutorial_text);
		if (position == 0) {
			titleTV.setText(R.string.tutorial_slide_1_title);
			textTV.setText(R.string.tutorial_slide_1_text);
			imageIV.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_time_tracking));
		} else if (position == 1) {
			titleTV.setText(R.string.tutorial_slide_2_title);
			textTV.setText(R.string.tutorial_slide_2_text);
			imageIV.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_invoices_send));
		} else if (position == 2) {
			titleTV.setText(R.string.tutorial_slide_3_title);
			textTV.setText(R.string.tutorial_slide_3_text);
			imageIV.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_safe_secure));
		}
		return rootView;
	}

}
