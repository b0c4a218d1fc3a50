/*
 * Shows a paged list of notifications and handles taps on its entries. onCreateView builds an
 * empty list, hands it to a NotificationsAdapter and sets a LazyLoader on the list as its scroll
 * listener. While isLastPage is false, the loader asks NotificationsController for the current
 * page, and getNotificationsSuccess appends each result and advances the page counter. Tapping an
 * entry opens an accept/reject/later dialog for accountant or team invites, or a content dialog
 * for plain notifications that marks them seen when it closes. refreshWidget resets paging and
 * reloads from page 1, and it uses the adapter, list and loader that onCreateView creates.
 */
package com.belrodor.android.common.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.belrodor.android.R;
import com.belrodor.android.common.adapters.NotificationsAdapter;
import com.belrodor.android.common.api.NotificationsController;
import com.belrodor.android.common.application.GekkoApplication;
import com.belrodor.android.common.dialogs.NotificationsContentDialog;
import com.belrodor.android.common.models.Notification;
import com.belrodor.android.util.LazyLoader;

import java.util.ArrayList;

public class TimelineWidget extends Fragment implements NotificationsController.GetNotifications {
	//VARIABLES
	// Screen Default Variables
	private Bundle fragmentBundle;
	private Context context;
	private Activity parentActivity;
	// Screen Specific Variables
	private ArrayList<Notification> notificationsList;
	/**
	 * One-based number of the next page to request. It advances only when a response says more
	 * pages follow: if page 1 comes back not last, the next request asks for page 2.
	 */
	private Integer currentNotificationsPage;
	private LazyLoader lazyLoader;
	/**
	 * Copied from each response. Once it is true, loadMore sends no further requests until
	 * refreshWidget or a new view resets it.
	 */
	private Boolean isLastPage;
	// List View
	private NotificationsAdapter adapter;
	private ListView listView;

	// GETTERS AND SETTERS
	@Override
	public View getView() {
		return super.getView();
	}

	//CONSTRUCTOR
	public static TimelineWidget newInstance() {
		return new TimelineWidget();
	}

	@Override
	// The onCreate is called only once when the Fragment is created.
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	//The onCreateView is called when the Fragment has to show the GUI for the first time.
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Screen Default Variables
		context = GekkoApplication.getAppContext();
		fragmentBundle = getArguments();
		parentActivity = getActivity();
		View view = inflater.inflate(R.layout.widget_timeline, container, false);
		// Screen Specific Variables
		RelativeLayout widgetContainer = view.findViewById(R.id.widget_container);
		widgetContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		// List View
		notificationsList = new ArrayList<>();
		// Paging restarts at page 1 each time the view is built, because the list it fills is new.
		currentNotificationsPage = 1;
		isLastPage = false;
		adapter = new NotificationsAdapter(context, R.layout.adapter_notification_item_widget, notificationsList, true);
		listView = view.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		// Each loadMore call requests the current page for the company stored under
		// "selected_company", using an empty string if none is stored. The three middle arguments
		// are passed as empty strings.
		lazyLoader = new LazyLoader() {
			@Override
			public void loadMore(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (!isLastPage) {
					NotificationsController.getInstance().getNotifications(
							TimelineWidget.this,
							context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", ""),
							"",
							"",
							"",
							currentNotificationsPage);
				}
			}
		};
		listView.setOnScrollListener(lazyLoader);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// An invite dialog is chosen only when objectType and grammarType both carry the
				// same invite name. An entry that matches neither invite falls through to the
				// check on type.
				if (adapter.data.get(position).objectType.equals("accountant_invite") && adapter.data.get(position).grammarType.equals("accountant_invite")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
					// Non-cancelable, so only a button closes it. Accept and reject send true or
					// false to the controller, and later just dismisses without any request.
					builder.setMessage(getResources().getString(R.string.notifications_accountant_invite))
							.setCancelable(false)
							.setPositiveButton(getResources().getString(R.string.notifications_accept), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// The hosting activity is cast to the callback interface, so
									// it must implement AcceptRejectAccountantInvite or the cast
									// throws ClassCastException when the button is pressed.
									NotificationsController.getInstance().acceptRejectAccountantInvite(
											(NotificationsController.AcceptRejectAccountantInvite) parentActivity,
											adapter.data.get(position).accountantInvite,
											context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", ""),
											true);
								}
							})
							.setNegativeButton(getResources().getString(R.string.notifications_reject), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									NotificationsController.getInstance().acceptRejectAccountantInvite(
											(NotificationsController.AcceptRejectAccountantInvite) parentActivity,
											adapter.data.get(position).accountantInvite,
											context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", ""),
											false);
								}
							})
							.setNeutralButton(getResources().getString(R.string.notifications_later), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else if (adapter.data.get(position).objectType.equals("team_invite") && adapter.data.get(position).grammarType.equals("team_invite")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
					builder.setMessage(getResources().getString(R.string.notifications_team_invite))
							.setCancelable(false)
							.setPositiveButton(getResources().getString(R.string.notifications_accept), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// As with accountant invites, the activity must implement
									// AcceptRejectTeamInvite for this cast to succeed. No company
									// ID is sent for team invites.
									NotificationsController.getInstance().acceptRejectTeamInvite(
											(NotificationsController.AcceptRejectTeamInvite) parentActivity,
											adapter.data.get(position).teamInvite,
											true);
								}
							})
							.setNegativeButton(getResources().getString(R.string.notifications_reject), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									NotificationsController.getInstance().acceptRejectTeamInvite(
											(NotificationsController.AcceptRejectTeamInvite) parentActivity,
											adapter.data.get(position).teamInvite,
											false);
								}
							})
							.setNeutralButton(getResources().getString(R.string.notifications_later), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else if (adapter.data.get(position).type.equals("notification")) {
					// The window background is made transparent so that only the dialog's own
					// layout is visible.
					final Dialog dialog = new NotificationsContentDialog(parentActivity, adapter.data.get(position).gekkoNotification);
					dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							// When status is "unseen", the server is told and the local entry is
							// set to "seen" so the row redraws without a reload. Any other status,
							// including null, only triggers a redraw. The activity must implement
							// SetNotificationSeenUnseen.
							Notification item = adapter.data.get(position);
							if ("unseen".equals(item.status)) {
								NotificationsController.getInstance().setNotificationSeenUnseen(
										(NotificationsController.SetNotificationSeenUnseen) parentActivity,
										item.id
								);
								adapter.data.get(position).status = "seen";
							}
							adapter.notifyDataSetChanged();
							listView.refreshDrawableState();
						}
					});
					dialog.show();
				}
			}
		});
		return view;
	}

	@Override
	public void getNotificationsSuccess(ArrayList<Notification> mNotifications, Boolean isLastPage) {
		// The counter moves only when more pages remain. For example, page 3 returned as last
		// leaves the counter at 3 and stops further loads.
		this.isLastPage = isLastPage;
		if (!isLastPage) {
			currentNotificationsPage += 1;
		}
		// Results are appended, so the list grows page by page in the order the responses arrive.
		notificationsList.addAll(mNotifications);
		adapter.setData(notificationsList);
		adapter.notifyDataSetChanged();
		listView.refreshDrawableState();
	}

	@Override
	public void getNotificationsFailure() {

	}

	/**
	 * Resets paging, scrolls to the top if there were rows, and empties the list. It then resets
	 * the loader's item count to match the empty list and requests page 1 directly rather than
	 * waiting for a scroll. The bundle is stored but not read here.
	 */
	public void refreshWidget(Bundle bundle) {
		this.fragmentBundle = bundle;
		currentNotificationsPage = 1;
		isLastPage = false;
		if (adapter.data.size() > 0) {
			listView.setSelection(0);
		}
		notificationsList.clear();
		adapter.notifyDataSetChanged();
		lazyLoader.resetItemsCount();
		NotificationsController.getInstance().getNotifications(
				this,
				context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("selected_company", ""),
				"",
				"",
				"",
				currentNotificationsPage);
	}


}
