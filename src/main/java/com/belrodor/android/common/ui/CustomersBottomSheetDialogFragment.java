/*
 * Bottom sheet that shows a customer's phone number and email as two buttons, reports a tap on
 * either to the host activity through BottomSheetListener, and then closes. The customer data
 * travel in the fragment arguments, which showBS writes and onCreateView reads. The listener is
 * taken from the context in onAttach, so the host must implement the interface.
 */
package com.belrodor.android.common.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.belrodor.android.R;
import com.belrodor.android.common.models.Customer;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class CustomersBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private BottomSheetListener mListener;
    private Customer customer;

    /**
     * Returns a sheet without arguments; it must still be shown through showBS so that
     * onCreateView finds the phone and email.
     */
    public static CustomersBottomSheetDialogFragment newInstance() {
        return new CustomersBottomSheetDialogFragment();
    }

    public CustomersBottomSheetDialogFragment() { }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The customer's phone and email come from the arguments that showBS sets, so they are
        // there again when the sheet is recreated.
        customer = new Customer();
        customer.phoneNumber = getArguments().getString("phoneNumber");
        customer.email = getArguments().getString("email");
        View rootView = inflater.inflate(R.layout.bottom_sheet_customers, container, false);

        RelativeLayout phoneButton = rootView.findViewById(R.id.button_bs_phone);
        RelativeLayout emailButton = rootView.findViewById(R.id.button_bs_email);

        TextView phoneText =  rootView.findViewById(R.id.button_bs_phone_text);
        TextView emailText =  rootView.findViewById(R.id.button_bs_email_text);

        phoneText.setText(customer.phoneNumber);
        emailText.setText(customer.email);

        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on an empty phone number does nothing and leaves the sheet open; otherwise
                // the host gets the number and the sheet closes.
                if(!customer.phoneNumber.isEmpty()) {
                    mListener.onBSPhoneClicked(customer.phoneNumber);
                    dismiss();
                }
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same rule applies to the email: an empty address is ignored.
                if(!customer.email.isEmpty()) {
                    mListener.onBSEmailClicked(customer.email);
                    dismiss();
                }
            }
        });

        return rootView;
    }

    /**
     * Use this instead of show() so the customer's phone and email are set before onCreateView runs.
     */
    public void showBS(FragmentManager ft,String tag, Customer c) {
        Bundle args = new Bundle();
        args.putString("phoneNumber", c.phoneNumber);
        args.putString("email", c.email);
        setArguments(args);
        show(ft,tag);
    }

    /**
     * Implemented by the host activity. Each method receives the non-empty value shown on the
     * tapped button.
     */
    public interface BottomSheetListener {
        void onBSPhoneClicked(String phone);
        void onBSEmailClicked(String email);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // The host context is cast directly, so a host that does not implement the listener
            // fails here with a message naming it.
            mListener = (BottomSheetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement BottomSheetListener");
        }
    }
}
