/*
 * Shows a full-screen dialog that lists contacts as groups with their projects as children, lets
 * the user filter the list by typing, and reports the choice to the hosting activity through
 * IContactsDialog. Arguments read in onCreate set the mode flags, and onViewCreated uses them to
 * pick the title texts and to build the list adapter. Tapping a group reports a contact without a
 * project, and tapping a child reports a contact and a project. The add-contact button and the
 * last child of a group instead open an editor activity, whose result comes back in
 * onActivityResult and is reported the same way. onAttach requires the host to implement
 * IContactsDialog.
 */
package com.belrodor.android.common.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.common.activities.CustomerEditActivity;
import com.belrodor.android.common.activities.NewProjectActivity;
import com.belrodor.android.common.adapters.ProjectExpandableListAdapter;
import com.belrodor.android.ui.CustomFontTextView;

public class ContactsDialog extends DialogFragment
{
    private ExpandableListView contactsProjectsList;
    private ProjectExpandableListAdapter contactsProjectsAdapter;

    /**
     * Request codes that onActivityResult uses to tell a new-contact result from a new-project
     * result.
     */
    public static final int REQUEST_CODE_NEW_CONTACT = 1;
    public static final int REQUEST_CODE_NEW_PROJECT = 2;

    /**
     * The contact whose add-project row was tapped. It is kept so that the new project's result
     * can be reported together with its contact.
     */
    private String selectedContactId;

    /**
     * These defaults apply when the arguments omit a key. If both onlySuppliers and onlyCustomers
     * are true, onViewCreated follows onlySuppliers because it checks that flag first.
     */
    private Boolean onlySuppliers = false;
    private Boolean onlyCustomers = false;
    private Boolean ownContact = true;
    private Boolean showProjects = true;

    public interface IContactsDialog
    {
        /**
         * newSupplier always carries the onlySuppliers flag, so the host can tell supplier picks
         * from customer picks. Either id may be null.
         */
        public abstract void onContactProjectSelected(String customerId, String projectId, Boolean newSupplier);
    }

    private IContactsDialog contactsDialogInterface;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Each flag is overwritten only when its key is present, so any missing key keeps the
        // field's default.
        if(args != null)
        {
            if(args.containsKey("onlySuppliers"))
            {
                this.onlySuppliers = args.getBoolean("onlySuppliers");
            }
            if(args.containsKey("onlyCustomers"))
            {
                this.onlyCustomers = args.getBoolean("onlyCustomers");
            }
            if(args.containsKey("ownContact"))
            {
                this.ownContact = args.getBoolean("ownContact");
            }
            if(args.containsKey("showProjects"))
            {
                this.showProjects = args.getBoolean("showProjects");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView sets only the width. Here both dimensions are set each time the dialog
        // resumes, so the dialog fills the screen.
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);

        LayoutInflater activityInflater = getActivity().getLayoutInflater();
        return activityInflater.inflate(R.layout.project_selector, container);
    }

    @Override
    public void onViewCreated(final View currentView, Bundle savedInstanceState)
    {
        super.onViewCreated(currentView, savedInstanceState);
        final CustomFontTextView titleText = (CustomFontTextView)currentView.findViewById(R.id.project_selector_title);
        final RelativeLayout addContactButton = (RelativeLayout)currentView.findViewById(R.id.add_customer_button);

        final TextView cancelTextView = (TextView)currentView.findViewById(R.id.project_selector_cancel);

        TextView addContactTextView = (TextView)currentView.findViewById(R.id.add_customer_text);

        // Supplier mode uses the supplier strings for the title and the add button. Project-less
        // mode changes only the title. Every other case sets the generic new-customer text on the
        // add button.
        if(onlySuppliers)
        {
            titleText.setText(R.string.cost_supplier_hint);
            addContactTextView.setText(R.string.customer_new_supplier);
        }
        else if(showProjects == false)
        {
            titleText.setText("Select customer");
        }
        else
        {
            addContactTextView.setText(R.string.customer_new);
        }

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the editor it was opened from this dialog, and in supplier mode that it
                // should create a supplier. The result returns to onActivityResult under
                // REQUEST_CODE_NEW_CONTACT.
                Intent intent = new Intent(getActivity().getApplicationContext(), CustomerEditActivity.class);
                intent.putExtra("contact_dialog", true);
                if(onlySuppliers)
                {
                    intent.putExtra("new_supplier", true);
                }
                startActivityForResult(intent, REQUEST_CODE_NEW_CONTACT);
                getActivity().overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
            }
        });

        contactsProjectsList = (ExpandableListView)currentView.findViewById(R.id.project_listview);
        // The two booleans after ownContact follow the mode: true,false for suppliers only,
        // false,true for customers only, and false,false otherwise.
        if(onlySuppliers)
        {
            contactsProjectsAdapter = new ProjectExpandableListAdapter(getActivity().getApplicationContext(), contactsProjectsList, this.ownContact, true, false, this.showProjects);
        }
        else if(onlyCustomers)
        {
            contactsProjectsAdapter = new ProjectExpandableListAdapter(getActivity().getApplicationContext(), contactsProjectsList, this.ownContact, false, true, this.showProjects);
        }
        else
        {
            contactsProjectsAdapter = new ProjectExpandableListAdapter(getActivity().getApplicationContext(), contactsProjectsList, this.ownContact, false, false, this.showProjects);
        }
        contactsProjectsList.setAdapter(contactsProjectsAdapter);

        EditText searchEditText = (EditText)currentView.findViewById(R.id.search_edit_text);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                System.out.println("Text [" + s + "]");

                // Each keystroke filters the adapter again with the full current text. Android's
                // Filter delivers its result asynchronously, so the list can briefly lag the typed
                // text.
                contactsProjectsAdapter.getFilter().filter(s.toString());

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        contactsProjectsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {


                // The last child of each group is taken as the add-project row. For example, in a
                // group with 3 children the projects sit at positions 0 and 1 and the add row at
                // position 2.
                if(childPosition == contactsProjectsAdapter.getChildrenCount(groupPosition)-1)
                {
                    //+ ADD PROJECT was pressed, open project new dialog
                    Intent intent = new Intent(getActivity().getApplicationContext(), NewProjectActivity.class);
                    intent.putExtra("contact_dialog", true);
                    intent.putExtra("customerId", contactsProjectsAdapter.getGroup(groupPosition).id);

                    startActivityForResult(intent, REQUEST_CODE_NEW_PROJECT);
                    getActivity().overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);

                    // Recorded here so that onActivityResult can pair the new project with this
                    // contact when REQUEST_CODE_NEW_PROJECT returns.
                    selectedContactId = contactsProjectsAdapter.getGroup(groupPosition).id;
                }
                else
                {
                    // Any other child reports its group's contact id together with the child's
                    // project id, then closes the dialog.
                    if(onlySuppliers)
                    {
                        contactsDialogInterface.onContactProjectSelected(contactsProjectsAdapter.getGroup(groupPosition).id,
                                contactsProjectsAdapter.getChild(groupPosition, childPosition).id,
                                true);
                    }
                    else
                    {
                        contactsDialogInterface.onContactProjectSelected(contactsProjectsAdapter.getGroup(groupPosition).id,
                                contactsProjectsAdapter.getChild(groupPosition, childPosition).id,
                                false);
                    }


                    dismiss();
                }

                return true;
            }
        });

        contactsProjectsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // Group 0 reports null for both ids, while any other group reports its contact id
                // with no project. Both cases close the dialog.
                if(groupPosition == 0)
                {
                    if(onlySuppliers)
                    {
                        contactsDialogInterface.onContactProjectSelected(null, null, true);
                    }
                    else
                    {
                        contactsDialogInterface.onContactProjectSelected(null, null, false);
                    }
                }
                else
                {
                    if(onlySuppliers)
                    {
                        contactsDialogInterface.onContactProjectSelected(contactsProjectsAdapter.getGroup(groupPosition).id, null, true);
                    }
                    else
                    {
                        contactsDialogInterface.onContactProjectSelected(contactsProjectsAdapter.getGroup(groupPosition).id, null, false);
                    }
                }
                dismiss();
                // Returning true consumes the click, so the group does not expand or collapse.
                return true;
            }
        });
        // Groups start expanded because a tap on a group selects it instead of toggling it;
        // otherwise the project rows could not be reached.
        contactsProjectsAdapter.expandAll();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode)
        {
            case REQUEST_CODE_NEW_CONTACT:
            {
                // A canceled result falls through both branches and leaves the dialog open.
                if(resultCode == Activity.RESULT_OK)
                {
                    // Outside customers-only mode the new contact is reported at once, with the
                    // editor's result extra passed as the contact argument. In customers-only mode
                    // the list is refreshed instead, and the user picks the new entry from it.
                    if(onlyCustomers == false)
                    {
                        String name = data.getStringExtra("result");
                        contactsDialogInterface.onContactProjectSelected(name, null, onlySuppliers);
                        dismiss();
                    }
                    //Update list with customers
                    else
                    {
                        contactsProjectsAdapter.refresh();
                    }
                }
                break;
            }
            case REQUEST_CODE_NEW_PROJECT:
            {
                if(resultCode == Activity.RESULT_OK)
                {
                    // The project editor's result extra is paired with selectedContactId, which
                    // was saved when the add-project row was tapped.
                    String name = data.getStringExtra("result");
                    contactsDialogInterface.onContactProjectSelected(selectedContactId, name, onlySuppliers);
                    dismiss();
                }
                break;
            }
        }
    }

    @Override
    public void onAttach(Context activity)
    {
        // Takes the host as the listener. A host that does not implement IContactsDialog fails
        // here with a ClassCastException naming the host, before any click can report.
        super.onAttach(activity);
        try {
            contactsDialogInterface = (IContactsDialog) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ContactDialogFragment");
        }
    }
}
