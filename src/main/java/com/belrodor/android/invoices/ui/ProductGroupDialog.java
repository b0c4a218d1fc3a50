/*
 * Shows a dialog that edits the ProductGroup it is given and acts as the delegate for
 * ProductController's edit and delete callbacks. Save checks the name, writes it into the given
 * object and sends the edit. Delete is sent straight away, without asking for confirmation. Each
 * success callback dismisses the dialog, while a failure keeps it open and shows no message.
 */
package com.belrodor.android.invoices.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.belrodor.android.R;
import com.belrodor.android.invoices.api.ProductController;
import com.belrodor.android.invoices.models.ProductGroup;

/**
 * Dialog to rename or delete a product group. It closes once the server has taken the change; the
 * products screen reloads its list when it closes.
 */
public class ProductGroupDialog extends Dialog implements ProductController.EditProductGroup, ProductController.DeleteProductGroup {

    private ProductGroup mProductGroup;
    private EditText name;

    public ProductGroupDialog(Context context, ProductGroup productGroup) {
        super(context, R.style.MyAlertDialogTheme);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_product_group);

        mProductGroup = productGroup;
        name = (EditText) findViewById(R.id.product_group_name);
        // productGroup must not be null, because its name is read here.
        name.setText(mProductGroup.name);

        findViewById(R.id.save_group_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a completely empty text is refused: a name of spaces passes. The red
                // background stays in place after the user starts typing.
                if (name.getText().toString().isEmpty()) {
                    name.setBackgroundColor(getContext().getResources().getColor(R.color.red_alpha));
                } else {
                    // The caller's group object is changed here, before the server answers.
                    mProductGroup.name = name.getText().toString();
                    ProductController.getInstance().editProductGroup(ProductGroupDialog.this, mProductGroup);
                }
            }
        });

        findViewById(R.id.delete_group_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductController.getInstance().deleteProductGroup(ProductGroupDialog.this, mProductGroup);
            }
        });

        findViewById(R.id.cancel_group_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void editProductGroupSuccess() {
        dismiss();
    }

    /**
     * The dialog stays open with the typed name, so the user can save again or cancel.
     */
    @Override
    public void editProductGroupFailure() {
    }

    @Override
    public void deleteProductGroupSuccess() {
        dismiss();
    }

    @Override
    public void deleteProductGroupFailure() {
    }
}
