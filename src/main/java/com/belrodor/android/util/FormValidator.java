package com.belrodor.android.util;

import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;

/**
 * Checks of form input and the short labels of the lists.
 */
public class FormValidator {

    /**
     * True for a plain decimal number such as "45", "45.5", ".5" or "-3.25", which
     * Double.parseDouble reads. Empty text, commas, exponents and words are refused.
     */
    public static boolean validateDecimal(String value) {
        return value != null && value.matches("-?(\\d+\\.?\\d*|\\.\\d+)");
    }

    /**
     * "Customer | Project", the customer shortened as Timer.getCustomerProjectName does. Without a
     * project the customer's name alone, without a customer "".
     */
    public static String trimCustomerProject(Customer customer, Project project) {
        if (customer == null) {
            return "";
        }
        if (project == null) {
            return customer.name;
        }
        return trimCustomerProject(customer.name, project.name);
    }

    /**
     * A customer name longer than 13 characters is cut to 10 and "...", for example
     * "Johnson Consulting" and "Website" give "Johnson Co... | Website".
     */
    public static String trimCustomerProject(String customerName, String projectName) {
        if (customerName.length() > 13) {
            customerName = customerName.substring(0, 10) + "...";
        }
        return customerName + " | " + projectName;
    }
}
