/*
 * Backs an expandable picker of contacts and their projects for the company id stored in
 * preferences. Group 0 is a fixed header row, and each later group maps to customerList one
 * position lower. When projects are shown, a customer's children are its projects followed by one
 * trailing row for creating a new project. loadContactData runs from the constructor and from
 * refresh; it picks the query from the supplier and customer flags, attaches projects and may drop
 * the company's own contact. The filter swaps customerList for the name matches from
 * customerListNotFiltered, and expandAll then opens every customer group.
 */
package com.belrodor.android.common.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.db.MySQLiteHelper;

import java.util.ArrayList;
import java.util.List;

public class ProjectExpandableListAdapter extends BaseExpandableListAdapter
        implements Filterable {

    public Boolean onlySuppliers;
    private Boolean showOwnCustomerBoolean;
    private Boolean onlyCustomers;
    private Boolean showProjects;

    private Context context;
    private List<Customer> customerList;
    /**
     * The full loaded list that filtering always searches. After loading, customerList points at
     * this same list object, so removing the own contact affects both.
     */
    private List<Customer> customerListNotFiltered;
    private ExpandableListView listView;


    public ProjectExpandableListAdapter(Context context, ExpandableListView listView, Boolean showOwnCustomerBoolean, Boolean onlySuppliers, Boolean onlyCustomers, Boolean showProjects) {
        this.context = context;
        this.listView = listView;
        this.showOwnCustomerBoolean = showOwnCustomerBoolean;
        this.onlySuppliers = onlySuppliers;
        this.onlyCustomers = onlyCustomers;
        this.showProjects = showProjects;
        loadContactData();
    }

    private void loadContactData() {

        // Both the queries and the own-contact check key on the selected company id read from the
        // "gekko" preferences.
        SharedPreferences settings = context.getSharedPreferences("gekko", Context.MODE_PRIVATE);

        Integer ownContactIndex = null;
        Integer index = 0;

        // Supplier mode takes precedence over onlyCustomers; when neither flag is set, all
        // contacts of the company are loaded.
        if(onlySuppliers){
            customerListNotFiltered = MySQLiteHelper.getInstance(context).getCustomersForCompanyId(settings.getString("selected_company", ""), null, true, false);
        }else{
            if(onlyCustomers){
                customerListNotFiltered = MySQLiteHelper.getInstance(context).getCustomersForCompanyId(settings.getString("selected_company", ""), true, false, false);
            }else{
                customerListNotFiltered = MySQLiteHelper.getInstance(context).getCustomersForCompanyId(settings.getString("selected_company", ""));
            }
        }

        customerList = customerListNotFiltered;

        // Projects are loaded and the own contact located only outside supplier mode and when
        // projects are shown. Otherwise ownContactIndex stays null and nothing is removed below.
        if(!onlySuppliers) {
            if(showProjects) {
                if (customerList.size() > 0) {
                    for (Customer customer : customerList) {
                        customer.projects = MySQLiteHelper.getInstance(context).getProjectsForCustomer(customer);
                        // Remember the position of the company's own contact
                        if (customer.id.equals(settings.getString("selected_company", ""))) {
                            // index counts the customers passed before the match. With the own contact
                            // third, index is 2 and ownContactIndex becomes 2.
                            ownContactIndex = index;
                        }else {
                            index++;
                        }
                    }
                }
            }
        }

        if(!showOwnCustomerBoolean){
            if(customerList.size() > 0 && ownContactIndex != null) {
                // The cast selects List.remove(int); passing the Integer would call remove(Object)
                // and search for an equal element instead.
                customerList.remove((int) ownContactIndex);
            }
        }
    }

    @Override
    public int getGroupCount() {
        // One extra group stands for the header at position 0, so three customers give four
        // groups.
        return customerList.size()+1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The header group, supplier mode and project-less mode have no children, so getChild is
        // never reached for them.
        if(groupPosition == 0 || onlySuppliers) return 0;
        if(!showProjects){
            return 0;
        }
        // The extra child is the new-project row. A customer with two projects has three children,
        // and child 2 is drawn by getChildView with the new-project layout.
        return customerList.get(groupPosition-1).projects.size()+1;
    }

    @Override
    public Customer getGroup(int groupPosition) {
        // groupPosition must be at least 1; getGroupView never calls this for the header.
        return customerList.get(groupPosition-1);
    }

    @Override
    public Project getChild(int groupPosition, int childPosition) {
        // childPosition must be below the project count, which getChildView ensures by handling
        // the last child separately.
        return customerList.get(groupPosition-1).projects.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View row;
        TextView groupText;

        // The header row shows the no-supplier text in supplier mode and the not-assigned text
        // when projects are shown, and hides its text otherwise.
        if(groupPosition == 0){
            // A new row is inflated on every call; convertView is not reused.
            row = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.project_selector_group_item, parent, false);
            groupText = (TextView) row.findViewById(R.id.group_text);
            groupText.setTextColor(context.getResources().getColor(R.color.black_alpha));

            if(onlySuppliers){
                groupText.setText(R.string.no_supplier);
            }else {
                if(!showProjects){
                    groupText.setVisibility(View.GONE);
                }else {
                    groupText.setText(R.string.not_assigned);
                }
            }
        }else{
            Customer customer = getGroup(groupPosition);
            row = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.project_selector_group_item, parent, false);
            groupText = (TextView) row.findViewById(R.id.group_text);
            groupText.setText(customer.name);
        }

        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View row;

        // The last child of a customer is the new-project row.
        if(isLastChild && !onlySuppliers){
            row = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.project_selector_new_project, parent, false);
        }else {
            Project project = getChild(groupPosition, childPosition);
            row = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.project_selector_child_item, parent, false);
            TextView childText = (TextView) row.findViewById(R.id.child_text);
            childText.setText(project.name);
        }
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // An empty constraint restores the full list. Otherwise a contact is kept when its
                // name contains the text, ignoring case, so "acm" keeps "Acme Ltd".
                String charString = constraint.toString();
                List<Customer> result;
                if (charString.isEmpty()) {
                    result = customerListNotFiltered;
                } else {
                    List<Customer> filteredList = new ArrayList<>();
                    for (Customer customer : customerListNotFiltered) {
                        // si la lista contiene la frases
                        if (customer.name.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(customer);
                        }
                    }
                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter runs performFiltering off the main thread and this method on it, so the
                // list swap and redraw happen on the UI thread. Groups are then expanded so
                // matched customers show their projects.
                customerList = (ArrayList<Customer>) results.values;
                notifyDataSetChanged();
                expandAll();
            }
        };
    }

    /**
     * Reloads from the database, which also drops any active filter and removes the own contact
     * again.
     */
    public void refresh(){
        loadContactData();
        notifyDataSetChanged();
    }

    public void expandAll() {
        int count = getGroupCount();
        // Starts at 1 because the header group has no children.
        for (int i = 1; i < count; i++) {
            listView.expandGroup(i);
        }
    }

}
