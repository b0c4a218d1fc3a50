/*
 * Loads, creates and edits customers and projects through the API and mirrors each result in the
 * local SQLite cache. getCustomerAndProjects chains two requests for one company: customers first,
 * then projects, each replacing that company's cached rows. It reports success only after both
 * finish, and a projects failure is reported after the customers have already been replaced.
 * Create and edit calls cache the server's reply, track an event whose flag says whether the
 * submitted object had an hourly rate, and hand the caller the returned id.
 */
package com.belrodor.android.common.api;

import android.content.Context;

import com.belrodor.android.api.ApiCalls;
import com.belrodor.android.api.CustomRestAdapter;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.db.MySQLiteHelper;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CustomerController {
	/**
	 * Created lazily by getInstance without locking; the public constructor allows other
	 * instances, and the class holds no other state.
	 */
	public static CustomerController instance;

	public static CustomerController getInstance() {
		if (instance == null)
			instance = new CustomerController();
		return instance;
	}

	public CustomerController() {
	}

	/**
	 * The customer list is replaced only when the request succeeds, so a failed request leaves the
	 * old cache and reports getCustomersFailure without fetching projects.
	 */
	public void getCustomerAndProjects(final GetCustomer caller, final String companyId) {
		ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true);
		apiCalls.getCustomers(companyId, new Callback<ArrayList<Customer>>() {

			@Override
			public void success(ArrayList<Customer> customers, Response response) {
				// Clearing the company's rows before inserting drops customers the server no
				// longer returns, instead of leaving them cached.
				MySQLiteHelper.getInstance(caller.getContext()).deleteCustomersForCompanyId(companyId);
				MySQLiteHelper.getInstance(caller.getContext()).addCustomer(customers);
				ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), false, true);
				apiCalls.getProjects(companyId, new Callback<ArrayList<Project>>() {

					@Override
					public void success(ArrayList<Project> projects, Response response) {
						MySQLiteHelper.getInstance(caller.getContext()).deleteProjectsForCompanyId(companyId);
						MySQLiteHelper.getInstance(caller.getContext()).addProject(projects);
						caller.getCustomersSuccess();
					}

					@Override
					public void failure(RetrofitError error) {
						caller.getCustomersFailure();
					}
				});
			}

			@Override
			public void failure(RetrofitError error) {
				caller.getCustomersFailure();
			}
		});
	}

	/**
	 * The analytics flag reads p, the project as submitted, while the cache and the returned id
	 * come from the server's reply.
	 */
	public void addProject(final AddProject caller, Project project) {
		ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true);
		final Project p = project;
		apiCalls.addProject(project, new Callback<Project>() {

			@Override
			public void success(Project project, Response response) {
				ArrayList<Project> projects = new ArrayList<Project>();
				projects.add(project);
				MySQLiteHelper.getInstance(caller.getContext()).addProject(projects);
				MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
				JSONObject props = new JSONObject();
				try {
					// -562345.0 marks an unset hourly rate
					props.put("has hourly rate", (p.hourlyRate == -562345.0) ? false : true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mixpanel.track("Projects: create", props);
				caller.addProjectSuccess(project.id);
			}

			@Override
			public void failure(RetrofitError error) {
				caller.addProjectFailure();
			}
		});
	}

	/**
	 * An edit reuses the AddProject callbacks, so the caller hears addProjectSuccess or
	 * addProjectFailure for edits as well as creates.
	 */
	public void editProject(final AddProject caller, Project project) {
		ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true);
		final Project p = project;
		apiCalls.editProject(project.id, project, new Callback<Project>() {

			@Override
			public void success(Project project, Response response) {
				ArrayList<Project> projects = new ArrayList<Project>();
				projects.add(project);
				MySQLiteHelper.getInstance(caller.getContext()).addProject(projects);
				MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
				JSONObject props = new JSONObject();
				try {
					props.put("has hourly rate", (p.hourlyRate == -562345.0) ? false : true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mixpanel.track("Projects: edit", props);
				caller.addProjectSuccess(project.id);
			}

			@Override
			public void failure(RetrofitError error) {
				caller.addProjectFailure();
			}
		});
	}

	/**
	 * Like addProject, the flag checks the submitted customer c, and the server's reply is what
	 * gets cached.
	 */
	public void addCustomer(final AddCustomer caller, Customer customer) {
		ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true);
		final Customer c = customer;
		apiCalls.addCustomer(customer, new Callback<Customer>() {

			@Override
			public void success(Customer customer, Response response) {
				ArrayList<Customer> customers = new ArrayList<Customer>();
				customers.add(customer);
				MySQLiteHelper.getInstance(caller.getContext()).addCustomer(customers);
				MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
				JSONObject props = new JSONObject();
				try {
					props.put("has hourly rate", (c.hourlyRate == -562345.0) ? false : true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mixpanel.track("Customers: create", props);
				caller.addCustomerSuccess(customer.id);
			}

			@Override
			public void failure(RetrofitError error) {
				caller.addCustomerFailure();
			}

		});
	}

	/**
	 * The customer is captured as c because the success parameter reuses the name customer for the
	 * JSON reply; the cached row is deleted by id only after the server confirms.
	 */
	public void deleteCustomer(final DeleteCustomer caller, Customer customer) {
		final Customer c = customer;
		ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true);
		apiCalls.deleteCustomer(customer.id, new Callback<JsonObject>() {

			@Override
			public void success(JsonObject customer, Response response) {
				MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
				mixpanel.track("Customers: delete");
				MySQLiteHelper.getInstance(caller.getContext()).deleteCustomer(c.id);
				caller.deleteCustomerSuccess();
			}

			@Override
			public void failure(RetrofitError error) {
				caller.deleteCustomerFailure();
			}

		});
	}

	/**
	 * Reuses the AddCustomer callbacks, so an edit also completes through addCustomerSuccess with
	 * the id the server returns.
	 */
	public void editCustomer(final AddCustomer caller, Customer customer) {
		ApiCalls apiCalls = CustomRestAdapter.createAdapter(ApiCalls.class, caller.getContext(), true, true);
		final Customer c = customer;
		apiCalls.editCustomer(customer.id, customer, new Callback<Customer>() {

			@Override
			public void success(Customer customer, Response response) {
				ArrayList<Customer> customers = new ArrayList<Customer>();
				customers.add(customer);
				MySQLiteHelper.getInstance(caller.getContext()).addCustomer(customers);
				MixpanelAPI mixpanel = MixpanelAPI.getInstance(caller.getContext(), "YOUR_MIXPANEL_TOKEN");
				JSONObject props = new JSONObject();
				try {
					props.put("has hourly rate", (c.hourlyRate == -562345.0) ? false : true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mixpanel.track("Customers: edit", props);
				caller.addCustomerSuccess(customer.id);
			}

			@Override
			public void failure(RetrofitError error) {
				caller.addCustomerFailure();
			}

		});
	}

	public interface GetCustomer {
		void getCustomersSuccess();

		void getCustomersFailure();

		public Context getContext();

	}

	public interface AddProject {
		void addProjectSuccess(String projectId);

		void addProjectFailure();

		public Context getContext();

	}

	public interface AddCustomer {
		void addCustomerSuccess(String customerId);

		void addCustomerFailure();

		public Context getContext();

	}

	public interface DeleteCustomer {
		void deleteCustomerSuccess();

		void deleteCustomerFailure();

		public Context getContext();

	}
}
