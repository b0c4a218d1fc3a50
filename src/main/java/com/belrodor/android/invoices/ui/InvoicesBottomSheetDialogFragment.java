/*
 * Shows a bottom sheet of four invoice actions (copy, delete, credited and share) and passes each
 * tap to the hosting Activity. The host must implement BottomSheetListener, because onAttach casts
 * the context to it. newInstance stores whether the credited action applies, and onCreateView
 * reads that flag to hide the credited row. Each tap calls the matching callback and then
 * dismisses the sheet.
 */
package com.belrodor.android.invoices.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belrodor.android.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class InvoicesBottomSheetDialogFragment extends BottomSheetDialogFragment {

    /**
     * Callbacks the hosting Activity implements, one for each row in the sheet, so the Activity
     * rather than the sheet performs the action.
     */
    public interface BottomSheetListener {
        void onBSCopyClicked();
        void onBSDeleteClicked();
        void onBSCreditedClicked();
        void onBSShareClicked();
    }

    /**
     * Set in onAttach before any view exists, so the click handlers built in onCreateView can call
     * it without a null check.
     */
    private BottomSheetListener mListener;

    /**
     * The flag is kept in the fragment arguments, so a sheet restored by the system keeps the
     * value it was created with.
     */
    public static InvoicesBottomSheetDialogFragment newInstance(Boolean isCredited) {
        InvoicesBottomSheetDialogFragment fragment = new InvoicesBottomSheetDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("creditedInvoice", isCredited);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain all four button ids. A missing id would leave its view null and
        // fail when its listener is set.
        View v = inflater.inflate(R.layout.bottom_sheet_invoices, container, false);

        RelativeLayout copyButton = v.findViewById(R.id.button_bs_copy);
        RelativeLayout deleteButton = v.findViewById(R.id.button_bs_delete);
        RelativeLayout creditedButton = v.findViewById(R.id.button_bs_credited);
        RelativeLayout shareButton = v.findViewById(R.id.button_bs_share);

        // The credited action is shown only when newInstance was called with true.
        if (!getArguments().getBoolean("creditedInvoice")) {
            creditedButton.setVisibility(View.GONE);
        }

        // The callback runs before dismiss(), so the host acts on the choice while the sheet is
        // still attached.
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onBSCopyClicked();
                dismiss();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onBSDeleteClicked();
                dismiss();
            }
        });

        creditedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onBSCreditedClicked();
                dismiss();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onBSShareClicked();
                dismiss();
            }
        });

        return v;
    }

    /**
     * Precondition: the hosting context must implement BottomSheetListener. Otherwise the cast
     * fails and the exception is rethrown with a message naming the host.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try{
            mListener = (BottomSheetListener) context;
        } catch (ClassCastException e){
            throw new ClassCastException(context.toString()
                    + " must implement BottomSheetListener");
        }
    }
}
