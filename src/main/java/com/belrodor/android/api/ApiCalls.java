/*
 * Declares the Retrofit 1 client for the backend: OAuth token and signup form posts, then JSON
 * routes for companies, costs, invoices, payments, customers, products, projects, hours, bank
 * data, notifications, trips and invites. Methods that take a Callback run asynchronously and hand
 * the parsed body or an error to that callback. refreshAuthToken has a return type, so it blocks
 * the calling thread, which is what lets CustomInterceptor call it inline. Paths are relative to
 * the adapter's endpoint, and each {id} segment is filled from a @Path argument. List routes that
 * take page and page_size return wrapper types rather than plain lists.
 */
package com.belrodor.android.api;

import com.belrodor.android.banks.models.BankAccount;
import com.belrodor.android.banks.models.BankTransaction;
import com.belrodor.android.common.models.Company;
import com.belrodor.android.common.models.CompanyOwners;
import com.belrodor.android.common.models.CompanySettings;
import com.belrodor.android.common.models.Customer;
import com.belrodor.android.common.models.FCMDevice;
import com.belrodor.android.common.models.Notification;
import com.belrodor.android.common.models.NotificationContent;
import com.belrodor.android.common.models.PremiumDialog;
import com.belrodor.android.common.models.Project;
import com.belrodor.android.common.models.TaxRate;
import com.belrodor.android.common.models.User;
import com.belrodor.android.costs.models.Cost;
import com.belrodor.android.costs.models.CostCategory;
import com.belrodor.android.costs.models.LedgerCategory;
import com.belrodor.android.hours.models.Hour;
import com.belrodor.android.hours.models.HoursDayTotal;
import com.belrodor.android.invoices.models.Invoice;
import com.belrodor.android.invoices.models.InvoicePayment;
import com.belrodor.android.invoices.models.Product;
import com.belrodor.android.invoices.models.ProductGroup;
import com.belrodor.android.trips.models.Transport;
import com.belrodor.android.trips.models.Trip;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Implemented at run time by a Retrofit adapter. CustomInterceptor obtains an instance from
 * CustomRestAdapter.createAdapter, and each call goes through that adapter's client and converter.
 */
public interface ApiCalls {
    @FormUrlEncoded
    @POST("/accounts/api/oauth2/access_token/")
    void login(
            @Field("grant_type") String grantType,
            @Field("password") String password,
            @Field("username") String username,
            @Field("client_secret") String clientSecret,
            @Field("client_id") String clientId,
            @Field("scope")String scope,
            Callback<JsonObject> response);

    /**
     * Uses the same token route as login but with the refresh_token grant. Because it returns a
     * value instead of taking a Callback, it blocks and throws RetrofitError on a network failure
     * or non-2xx status. CustomInterceptor catches that error and treats a 400 status as an
     * expired session. That caller then reads access_token and refresh_token straight from the
     * returned object.
     */
    @FormUrlEncoded
    @POST("/accounts/api/oauth2/access_token/")
    JsonObject refreshAuthToken(
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret,
            @Field("grant_type") String grantType,
            @Field("refresh_token") String refreshToken,
            @Field("scope") String scope);

    @GET("/api/v2/users/")
    public void getUsers(@Query("extended") boolean extended,
                         Callback<ArrayList<User>> response);

    /**
     * Signup is form-encoded like login, not JSON. The country field is filled from the parameter
     * named countries.
     */
    @FormUrlEncoded
    @POST("/accounts/api/signup/")
    void register(
            @Field("company_name") String companyName,
            @Field("full_name") String fullName,
            @Field("email") String email,
            @Field("password") String password,
            @Field("preferred_language") String language,
            @Field("country") String countries,
            Callback<JsonObject> response);

    @GET("/api/v2/company-profiles/")
    public void getCompanies(@Query("extended") boolean extended,
                             Callback<ArrayList<Company>> response);

    /**
     * Creates a profile from a JSON Company body. The extended flag is sent as a query parameter,
     * and the created Company is parsed from the reply.
     */
    @POST("/api/v2/company-profiles/")
    public void addCompany(@Query("extended") boolean extended,
                           @Body Company company,
                           Callback<Company> response);

    /**
     * editCompany and addCompanyLogo both PUT to this same company-profile path. This method sends
     * the whole Company as JSON; the other sends multipart parts with a file.
     */
    @PUT("/api/v2/company-profiles/{id}/")
    public void editCompany(@Path("id") String companyId,
                            @Query("extended") boolean extended,
                            @Body Company company,
                            Callback<Company> response);

    /**
     * The body is a free-form JsonObject assembled by the caller, so nothing here checks its
     * shape.
     */
    @POST("/comm/api/suggest_friend/")
    public void recommend(@Body JsonObject recommend, Callback<JsonObject> response);

    /**
     * Paged cost list filtered by owner company and a date range. page and page_size are
     * primitives, so both are always sent. The reply is the Cost.CostsAPI wrapper rather than a
     * bare list.
     */
    @GET("/api/v3/costs/")
    public void getReceipts(@Query("owner_company") String profile,
                            @Query("start_date") String startDate,
                            @Query("end_date") String endDate,
                            @Query("page") int page,
                            @Query("page_size") int pageSize,
                            Callback<Cost.CostsAPI> receiptsAPICallback);

    @GET("/api/v3/costs/{id}/")
    public void getReceipt(@Path("id") String id, Callback<Cost> response);

    /**
     * Creates a cost as a multipart request so the image file travels with the fields. cost_lines
     * is a single String part, so the caller must serialise the tax lines beforehand. amount and
     * the two flags are primitives and always carry a value, while the retention fields are boxed
     * Double and may be null.
     */
    @POST("/api/v3/costs/")
    @Multipart
    public void uploadReceipt(@Part("image") TypedFile image,
                              @Part("owner_company") String companyId,
                              @Part("amount") double amount,
                              @Part("description") String description,
                              @Part("cost_type") String categoryId,
                              @Part("date") String date,
                              @Part("tax_exempt") boolean taxExempt,
                              @Part("btw_reversed_charge") boolean btwReversedCharge,
                              @Part("payment_type") String paymentType,
                              @Part("cost_lines") String taxRates,
                              @Part("customer") String customer,
                              @Part("project") String project,
                              @Part("supplier") String supplier,
                              @Part("number_on_document")String noOfDocument,
                              @Part("retention_tax_amount")Double retentionTaxAmount,
                              @Part("retention_tax_percentage")Double retentionTaxPerc,
                              Callback<Cost> response);

    /**
     * Same part list as uploadReceipt minus the image, for costs created without a file. When a
     * field is added, both signatures must gain it so the two paths stay in step.
     */
    @POST("/api/v3/costs/")
    @Multipart
    public void uploadReceiptNoImage(@Part("owner_company") String companyId,
                                     @Part("amount") double amount,
                                     @Part("description") String description,
                                     @Part("cost_type") String categoryId,
                                     @Part("date") String date,
                                     @Part("tax_exempt") boolean taxExempt,
                                     @Part("btw_reversed_charge") boolean btwReversedCharge,
                                     @Part("payment_type") String paymentType,
                                     @Part("cost_lines") String taxRates,
                                     @Part("customer") String customer,
                                     @Part("project") String project,
                                     @Part("supplier") String supplier,
                                     @Part("number_on_document")String noOfDocument,
                                     @Part("retention_tax_amount")Double retentionTaxAmount,
                                     @Part("retention_tax_percentage")Double retentionTaxPerc,
                                     Callback<Cost> response);

    @DELETE("/api/v3/costs/{id}/")
    public void deleteReceipt(@Path("id") String id, Callback<JsonObject> response);

    /**
     * Updates a cost from a JSON body when no new image is involved. editReceiptWithImage covers
     * the multipart case on the same path.
     */
    @PUT("/api/v3/costs/{id}/")
    public void editReceipt(@Path("id") String id, @Body Cost cost, Callback<Cost> response);

    /**
     * Multipart PUT on the same cost path, used when the image is replaced. Unlike uploadReceipt
     * it also sends a number part. The id goes in the path, not among the parts.
     */
    @PUT("/api/v3/costs/{id}/")
    @Multipart
    public void editReceiptWithImage(@Path("id") String id,
                              @Part("image") TypedFile image,
                              @Part("number") String number,
                              @Part("owner_company") String companyId,
                              @Part("amount") double amount,
                              @Part("description") String description,
                              @Part("cost_type") String categoryId,
                              @Part("date") String date,
                              @Part("tax_exempt") boolean taxExempt,
                              @Part("btw_reversed_charge") boolean btwReversedCharge,
                              @Part("payment_type") String paymentType,
                              @Part("cost_lines") String taxRates,
                              @Part("customer") String customer,
                              @Part("project") String project,
                              @Part("supplier") String supplier,
                              @Part("number_on_document")String noOfDocument,
                              @Part("retention_tax_amount")Double retentionTaxAmount,
                              @Part("retention_tax_percentage")Double retentionTaxPerc,
                              Callback<Cost> response);

    /**
     * Categories are scoped by the company query key, whereas the cost list uses owner_company.
     * The filter names differ per route and must match each route exactly.
     */
    @GET("/api/v2/cost-type/")
    public void getCategories(@Query("company") String companyId, Callback<ArrayList<CostCategory>> categories);

    @POST("/api/v2/cost-type/")
    public void addCategory(@Body CostCategory costCategory, Callback<CostCategory> costCategoryCallback);

    /**
     * Paged like getReceipts, but filtered by sender_company and answered with the
     * Invoice.InvoiceAPI wrapper.
     */
    @GET("/api/v2/invoices/")
    public void getInvoices(@Query("sender_company") String profile,
                                 @Query("start_date") String startDate,
                                 @Query("end_date") String endDate,
                                 @Query("page") int page,
                                 @Query("page_size") int pageSize,
                                 Callback<Invoice.InvoiceAPI> invoiceAPICallback);

    @GET("/api/v2/tax-rates/")
    public void getTaxRates(Callback<ArrayList<TaxRate>> taxRates);

    /**
     * Company-scoped status route answered with untyped JSON. getMolliePaymentsLeft uses the same
     * path shape with a different action.
     */
    @GET("/api/v2/mollie/{id}/connection_status/")
    public void getMollieConnectionStatus(@Path("id") String companyId, Callback<JsonObject> response);

    /**
     * Currency options come back as a raw JsonArray, not a list of models.
     */
    @GET("/api/v2/invoices/get_currency_options/")
    public void getCurrencies(Callback<JsonArray> currencies);

    @GET("/api/v2/invoices/{id}/payment_link/")
    public void getMolliePaymentLink(@Path("id") String invoiceId, Callback<JsonObject> response);

    @GET("/api/v2/invoice-payments/{id}/")
    public void getInvoicePayment(@Path("id") String id, Callback<InvoicePayment> response);

    @PUT("/api/v2/invoice-payments/{id}/")
    public void editInvoicePayment(@Path("id") String id, @Body InvoicePayment invoicePayment, Callback<InvoicePayment> response);

    /**
     * Lists payments without a filter. getInvoicePaymentsforInvoice hits the same route and
     * narrows it with the invoice query key.
     */
    @GET("/api/v2/invoice-payments/")
    public void getInvoicePayments(Callback<ArrayList<InvoicePayment>> response);

    @GET("/api/v2/invoice-payments/")
    public void getInvoicePaymentsforInvoice(@Query("invoice") String invoiceId, Callback<ArrayList<InvoicePayment>> response);

    @GET("/api/v2/mollie/{id}/payments_left/")
    public void getMolliePaymentsLeft(@Path("id") String companyId, Callback<JsonObject> response);

    /**
     * Despite its get name this is a POST with a JsonElement body, and the reply is an untyped
     * JsonElement.
     */
    @POST("/api/v2/company-profiles/{id}/next_invoice_number/")
    public void getNextInvoiceNumber(@Path("id") String profileId, @Body JsonElement data, Callback<JsonElement> response);

    /**
     * Posts the FCMDevice model to the gcm-device route and receives the stored device back.
     */
    @POST("/api/v2/gcm-device/")
    public void refreshGCMDevice(@Body FCMDevice device, Callback<FCMDevice> response);

    @GET("/api/v2/invoices/{id}/")
    public void getInvoice(@Path("id") String id, Callback<Invoice> response);

    @GET("/api/v2/customers/")
    public void getCustomers(@Query("owner_company") String companyId, Callback<ArrayList<Customer>> response);

    @POST("/api/v2/invoice-payments/")
    public void addInvoicePayment(@Body InvoicePayment invoicePayment, Callback<InvoicePayment> invoicePaymentCallback);

    @DELETE("/api/v2/invoice-payments/{id}/")
    public void deleteInvoicePayment(@Path("id") String id, Callback<JsonObject> response);

    @DELETE("/api/v2/customers/{id}/")
    public void deleteCustomer(@Path("id") String id, Callback<JsonObject> response);

    @POST("/api/v2/invoices/")
    public void addInvoice(@Body Invoice invoice, Callback<Invoice> invoiceCallback);

    /**
     * Crediting posts to a sub-route of the invoice being credited. The reply is raw JSON rather
     * than an Invoice.
     */
    @POST("/api/v2/invoices/{id}/create_credit/")
    public void addCreditedInvoice(@Path("id") String id, @Body JsonElement credit, Callback<JsonObject> callback);

    @PUT("/api/v2/invoices/{id}/")
    public void editInvoice(@Path("id") String id, @Body Invoice invoice, Callback<Invoice> editCallback);

    /**
     * Issued as a GET although it targets the mark_as_sent action. The reply is parsed as the
     * updated Invoice.
     */
    @GET("/api/v2/invoices/{id}/mark_as_sent/")
    public void markAsSentInvoice(@Path("id") String id, Callback<Invoice> editCallback);

    /**
     * Recipients travel in the JsonObject body, while the invoice is chosen by the path id.
     */
    @POST("/api/v2/invoices/{id}/send/")
    public void sendInvoice(@Path("id") String id, @Body JsonObject emails, Callback<JsonObject> editCallback);

    @DELETE("/api/v2/invoices/{id}/")
    public void deleteInvoice(@Path("id") String id, Callback<JsonObject> invoiceCallback);

    @POST("/api/v2/customers/")
    public void addCustomer(@Body Customer customer, Callback<Customer> customerCallback);

    @PUT("/api/v2/customers/{id}/")
    public void editCustomer(@Path("id") String id, @Body Customer customer, Callback<Customer> customerCallback);

    /**
     * Takes no filter, so the list covers whatever company-owner records the server returns for
     * the authenticated user.
     */
    @GET("/api/v2/company-owners/")
    public void getUserRights(Callback<ArrayList<CompanyOwners>> userRolesCallback);

    @GET("/api/v2/projects/")
    public void getProjects(@Query("owner_company") String companyId, Callback<ArrayList<Project>> projectsCallback);

    /**
     * Products and product groups filter by company_profile, not owner_company.
     */
    @GET("/api/v2/products/")
    public void getProducts(@Query("company_profile")String companyId, Callback<ArrayList<Product>> productsCallback);

    @GET("/api/v2/product-group/")
    public void getProductsGroups(@Query("company_profile")String companyId, Callback<ArrayList<ProductGroup>> productGroupsCallback);

    @POST("/api/v2/products/")
    public void addProduct(@Body Product product, Callback<Product> productCallback);

    @POST("/api/v2/product-group/")
    public void addProductGroup(@Body ProductGroup productGroup, Callback<ProductGroup> groupCallback);

    /**
     * Transports live under the cars route. getTransports and editTransport use that same path.
     */
    @POST("/api/v2/cars/")
    public void addTransport(@Body Transport transport, Callback<Transport> transportCallback);

    @PUT("/api/v2/products/{id}/")
    public void editProduct(@Path("id") String id, @Body Product product, Callback<Product> productCallback);

    @DELETE("/api/v2/products/{id}/")
    public void deleteProduct(@Path("id") String id, Callback<JsonObject> productCallback);

    @PUT("/api/v2/product-group/{id}/")
    public void editProductGroup(@Path("id") String id, @Body ProductGroup productGroup, Callback<ProductGroup> productGroupCallback);

    @DELETE("/api/v2/product-group/{id}/")
    public void deleteProductGroup(@Path("id") String id, Callback<JsonObject> productGroupCallback);

    @PUT("/api/v2/company-settings/{id}/")
    public void editCompanySettings(@Path("id") String id, @Body CompanySettings companySettings, Callback<CompanySettings> settingsCallback);

    @POST("/api/v2/projects/")
    public void addProject(@Body Project project, Callback<Project> projectCallback);

    @PUT("/api/v2/projects/{id}/")
    public void editProject(@Path("id") String id, @Body Project project, Callback<Project> projectCallback);

    /**
     * Paged v4 hour entries for a company profile, optionally narrowed by project. getHoursByUser
     * is the same request with created_by added.
     */
    @GET("/api/v4/hours/")
    public void getHours(@Query("company_profile") String profile,
                                 @Query("project") String projectId,
                                 @Query("start_date") String startDate,
                                 @Query("end_date") String endDate,
                                 @Query("page") int page,
                                 @Query("page_size") int pageSize,
                                 Callback<Hour.HourAPI> hourAPICallback);

    @GET("/api/v4/hours/")
    public void getHoursByUser(@Query("company_profile") String profile,
                         @Query("project") String projectId,
                         @Query("start_date") String startDate,
                         @Query("end_date") String endDate,
                         @Query("created_by") String userId,
                         @Query("page") int page,
                         @Query("page_size") int pageSize,
                         Callback<Hour.HourAPI> hourAPICallback);

    @PUT("/api/v4/hours/{id}/")
    public void editHour(@Path("id") String id, @Body Hour hour, Callback<Hour> editHourCallback);

    @DELETE("/api/v4/hours/{id}/")
    public void deleteHour(@Path("id") String id,Callback<JsonObject> deleteHourCallback);

    @POST("/api/v4/hours/")
    public void addHour(@Body Hour hour,Callback<Hour> addHourCallback);

    /**
     * Sends a JSON array of Hour objects in one request to the bulk_create action and receives the
     * created list back.
     */
    @POST("/api/v4/hours/bulk_create/")
    public void addHours(@Body ArrayList<Hour> hours, Callback<ArrayList<Hour>> addHoursCallback);

    /**
     * Returns per-day totals instead of individual entries. exclude_archived is a primitive
     * boolean, so it is always sent.
     */
    @GET("/api/v4/hours/list_total_hours_per_day/")
    public void getTotalHours(@Query("company_profile") String profile,
                                                  @Query("project") String projectId,
                                                  @Query("start_date") String startDate,
                                                  @Query("end_date") String endDate,
                                                  @Query("created_by") String userId,
                                                  @Query("exclude_archived") boolean excludeArchived,
                                                  Callback<ArrayList<HoursDayTotal>> totalHoursCallback);

    @GET("/api/v2/tink/status/")
    public void getTinkStatus(Callback<JsonObject> status);

    /**
     * The reply body is delivered to a String callback rather than a JsonObject.
     */
    @POST("/api/v2/tink/get_connect_link/")
    public void getTinkLink(@Body JsonObject requestLink, Callback<String> link);

    @POST("/api/v2/tink/finish_tink_signup/")
    public void finishTinkSignUp(@Body JsonObject data, Callback<JsonObject> finishSignupCallback);

    /**
     * The path variable is named credentialid, and the reply is delivered as a String.
     */
    @GET("/api/v2/tink/{credentialid}/refresh_credentials/")
    public void refreshTinkCredentials(@Path("credentialid") String crendetialId, Callback<String> refreshCredential);

    @POST("/api/v2/tink/finish_refresh_credentials/")
    public void finishTinkCredentialsRefresh(@Body JsonObject data, Callback<JsonObject> finishRefreshCallback);

    /**
     * Bank accounts for one company profile. extended is always sent because it is primitive.
     */
    @GET("/api/v2/bank-accounts/")
    public void getBankAccounts(@Query("extended") boolean extended,
                                @Query("company_profile") String currentCompanyProfile,
                                Callback<ArrayList<BankAccount>> bankAccounts);

    @DELETE("/api/v2/bank-accounts/{id}/")
    public void deleteBankAccount(@Path("id") String id,Callback<JsonObject> deleteAccountCallback);

    /**
     * Paged bank transactions for one account. refresh is a boxed Boolean, unlike the other flags
     * here, so callers can pass null for it.
     */
    @GET("/api/v3/bank-transactions/")
    public void getBankTransactions(@Query("account") String accountId,
                                    @Query("type") String type,
                                    @Query("status") String status,
                                    @Query("page") int page,
                                    @Query("page_size") int pageSize,
                                    @Query("refresh") Boolean refresh,
                                    Callback<BankTransaction.BankTransactionAPI> bankTransactions);

    @PUT("/api/v3/bank-transactions/{id}/")
    public void editBankTransaction(@Path("id") String id, @Body BankTransaction data, Callback<BankTransaction> callback);

    /**
     * Links a bank transaction to a cost: the cost id goes in the path and the transaction id in
     * the JSON body. The reply is the updated Cost, and removeTransaction mirrors this call.
     */
    @POST("/api/v3/costs/{id}/add_transaction/")
    public void addTransaction(@Path("id") String costId, @Body JsonObject transactionId, Callback<Cost> costCallback);

    @POST("/api/v3/costs/{id}/remove_transaction/")
    public void removeTransaction(@Path("id") String costId, @Body JsonObject transactionId, Callback<Cost> costCallback);

    @GET("/api/v3/bank-transactions/{id}/")
    public void getBankTransaction(@Path("id") String txId, Callback<BankTransaction> callback);

    /**
     * Suggestions are keyed by the transaction id. getSuggestedInvoices is the invoice counterpart
     * on the same transaction route.
     */
    @GET("/api/v3/bank-transactions/{id}/suggested_costs/")
    public void getSuggestedCosts(@Path("id") String txId,
                                   Callback<ArrayList<Cost>> suggestedCosts);

    @GET("/api/v3/bank-transactions/{id}/suggested_invoices/")
    public void getSuggestedInvoices(@Path("id") String txId,
                                     Callback<ArrayList<Invoice>> suggestedInvoices);

    /**
     * Popups are selected by the code query key and returned as a list.
     */
    @GET("/api/v2/popup/")
    public void getPremiumDialogs(@Query("code") String dialogCode, Callback<ArrayList<PremiumDialog>> premiumDialogCallback);

    /**
     * Paged timeline entries filtered by status and type. The object-type filter is sent under the
     * key objet_type exactly as written.
     */
    @GET("/api/v2/timeline-entries/")
    public void getNotifications(@Query("company_profile") String companyId,
                                 @Query("status") String status,
                                 @Query("type") String type,
                                 @Query("objet_type") String objectType,
                                 @Query("page") int page,
                                 @Query("page_size") int pageSize,
                                 Callback<Notification.NotificationAPI> notificationCallback);

    /**
     * Same filters as getNotifications without paging. The count arrives as a String, not a
     * number.
     */
    @GET("/api/v2/timeline-entries/count/")
    public void getNotificationsCount(@Query("company_profile") String companyId,
                                 @Query("status") String status,
                                 @Query("type") String type,
                                 @Query("objet_type") String objectType,
                                 Callback<String> notificationCountCallback);

    @GET("/api/v2/gekko-notifications/{id}/")
    public void getNotificationContent(@Path("id") String id,
                                Callback<NotificationContent> callback);

    /**
     * POST with no body; the activity id in the path selects the entry to toggle.
     */
    @POST("/api/v2/gekko-activities/{id}/toggle_seen_unseen/")
    public void setNotificationSeenUnseen(@Path("id") String activityId, Callback<JsonObject> callback);

    /**
     * Unlike costs and invoices, trips are not paged, and the reply is a plain list.
     */
    @GET("/api/v2/trips/")
    public void getTrips(@Query("owner_company") String profile,
                                 @Query("start_date") String startDate,
                                 @Query("end_date") String endDate,
                                 Callback<ArrayList<Trip>> tripAPICallback);

    @GET("/api/v2/trips/{id}/")
    public void getTrip(@Path("id") String id, Callback<Trip> response);

    @GET("/api/v2/cost-type/ledger_options/")
    public void getLedgerCategories(Callback<ArrayList<LedgerCategory>> ledgerCallback);

    @DELETE("/api/v2/trips/{id}/")
    public void deleteTrip(@Path("id") String id, Callback<JsonObject> response);

    @PUT("/api/v2/trips/{id}/")
    public void editTrip(@Path("id") String id, @Body Trip trip, Callback<Trip> response);

    /**
     * Creates a trip from a JSON body; editTrip and deleteTrip address the same resource by id.
     */
    @POST("/api/v2/trips/")
    public void uploadTrip(@Body Trip trip, Callback<Trip> response);

    @GET("/api/v2/cars/")
    public void getTransports(Callback<ArrayList<Transport>> response);

    @PUT("/api/v2/cars/{id}/")
    public void editTransport(@Path("id") String id, @Body Transport transport, Callback<Transport> response);

    /**
     * Removes only the logo through its own action route; the profile itself is left to
     * editCompany.
     */
    @DELETE("/api/v2/company-profiles/{id}/delete_logo/")
    public void deleteCompanyLogo(@Path("id") String id, Callback<JsonObject> response);

    /**
     * Multipart PUT on the company-profile path, with name and country sent alongside the logo
     * file.
     */
    @PUT("/api/v2/company-profiles/{id}/")
    @Multipart
    public void addCompanyLogo(@Path("id") String id,
                               @Part("name") String name,
                               @Part("country") String country,
                               @Part("logo") TypedFile file,
                               Callback<Company> response);

    /**
     * Accountant invites are accepted by a POST whose JsonObject body names the company and
     * rejected by a DELETE on the reject action. Team invites below follow the same pattern, but
     * their accept carries no body.
     */
    @POST("/api/v2/freelancer-invites/{id}/accept/")
    public void acceptAccountantInvite(@Path("id") String id, @Body JsonObject companyId, Callback<JsonObject> response);

    @DELETE("/api/v2/freelancer-invites/{id}/reject/")
    public void rejectAccountantInvite(@Path("id") String id, Callback<JsonObject> response);

    @POST("/api/v2/user-invites/{id}/accept/")
    public void acceptTeamInvite(@Path("id") String id, Callback<JsonObject> response);

    @DELETE("/api/v2/user-invites/{id}/reject/")
    public void rejectTeamInvite(@Path("id") String id, Callback<JsonObject> response);

    /**
     * Form-encoded like login, sending only the email field.
     */
    @FormUrlEncoded
    @POST("/accounts/api/forgot_password/")
    public void rememberPassword(@Field("email") String email, Callback<JsonObject> response);
}
