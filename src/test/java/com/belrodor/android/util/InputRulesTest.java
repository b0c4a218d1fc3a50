/*
 * Checks FormValidator's decimal test and its customer/project label, the money, hours and minutes
 * input filters, and GekkoArrayAdapter's skip flag, all on real widgets of a Robolectric activity.
 * type feeds keys one at a time, so each filter sees every keystroke against the text already
 * there. The spinner test idles the main looper so that layout and the selection callbacks run
 * before the asserts.
 */
package com.belrodor.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.belrodor.android.common.adapters.GekkoArrayAdapter;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The form rules: decimal check, customer/project labels, the input filters, the spinner skip. */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Types the keys one by one into a field with the filter, as a keyboard does. */
    private String type(InputFilter filter, String keys) {
        EditText field = new EditText(activity);
        field.setFilters(new InputFilter[]{filter});
        for (char key : keys.toCharArray()) {
            // append runs the filter with only the new key as source and the current text as dest,
            // so a key that would break the rule is dropped on its own.
            field.append(String.valueOf(key));
        }
        return field.getText().toString();
    }

    @Test
    public void decimalsAndLabels() {
        // Accepted forms are an optional minus, digits, and a dot with or without digits on either
        // side, so "7." and ".5" both pass.
        for (String ok : new String[]{"45", "45.5", ".5", "-3.25", "7."}) {
            assertTrue(ok, FormValidator.validateDecimal(ok));
        }
        for (String bad : new String[]{"", "4,5", "1e3", "abc", "1.2.3", "NaN", "-"}) {
            assertFalse(bad, FormValidator.validateDecimal(bad));
        }

        Customer customer = new Customer();
        customer.name = "Johnson Consulting";
        Project project = new Project();
        project.name = "Website";
        // With a project the customer is cut, so "Johnson Consulting" becomes "Johnson Co..."
        // followed by " | " and the project; without a project the name stays whole, and a null
        // customer gives an empty string.
        assertEquals("Johnson Co... | Website", FormValidator.trimCustomerProject(customer, project));
        assertEquals("Johnson Consulting", FormValidator.trimCustomerProject(customer, null));
        assertEquals("Acme | Website", FormValidator.trimCustomerProject("Acme", "Website"));
        assertEquals("", FormValidator.trimCustomerProject(null, project));
    }

    @Test
    public void moneyFilterKeepsAmounts() {
        // Each keystroke is checked: a third decimal is dropped (-12.345 to -12.34), a second dot
        // is dropped (1.2.3 to 1.23), and a letter or a minus after the first place is dropped
        // (1a-5 to 15).
        assertEquals("-12.34", type(new MoneyValueFilter(), "-12.345"));
        assertEquals("1.23", type(new MoneyValueFilter(), "1.2.3"));
        assertEquals("15", type(new MoneyValueFilter(), "1a-5"));
        assertEquals(".", type(new MoneyValueFilter(), "."));

        // Text set by the adapters: US-formatted amounts stay, longer decimals are cut to two
        EditText field = new EditText(activity);
        field.setFilters(new InputFilter[]{new MoneyValueFilter()});
        // setText sends the whole string through the filter at once: the comma grouping stays,
        // while 12.3456 is cut, not rounded, to 12.34.
        field.setText("1,234.50");
        assertEquals("1,234.50", field.getText().toString());
        field.setText(Double.toString(12.3456));
        assertEquals("12.34", field.getText().toString());
    }

    @Test
    public void hoursAndMinutesFiltersKeepTheirRange() {
        assertEquals("24", type(new HoursInputFilter(), "24"));
        // Each key is checked against the value it would make: 2 then 5 would give 25, which is
        // over 24, so the 5 is lost; in 9x1 the letter is dropped and 91 is too big.
        assertEquals("2", type(new HoursInputFilter(), "25"));
        assertEquals("9", type(new HoursInputFilter(), "9x1"));
        assertEquals("59", type(new MinutesInputFilter(), "59"));
        // Minutes stop at 59, so the 0 of 60 is lost, while a leading zero as in 05 is kept.
        assertEquals("6", type(new MinutesInputFilter(), "60"));
        assertEquals("05", type(new MinutesInputFilter(), "05"));
    }

    @Test
    public void spinnerSkipsItsFirstAutomaticSelection() {
        Spinner spinner = new Spinner(activity);
        final GekkoArrayAdapter<String> adapter = new GekkoArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new ArrayList<>(Arrays.asList("all", "invoiced")));
        final ArrayList<Integer> picked = new ArrayList<>();
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // As CustomCalendarView does: a skipped call only clears the flag
                if (!adapter.getSkipSelect()) {
                    picked.add(position);
                } else {
                    adapter.setSkipSelect(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        activity.setContentView(spinner);
        // Idling lets the spinner lay out and make its automatic selection of position 0; the
        // listener is expected to take that as the skipped call, leaving the flag cleared and
        // nothing picked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.getSkipSelect());
        assertTrue(picked.isEmpty());

        spinner.setSelection(1);
        // A selection after that first one reaches the list, and position 0 is never recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picked.isEmpty());
        assertFalse(picked.contains(0));
    }
}
