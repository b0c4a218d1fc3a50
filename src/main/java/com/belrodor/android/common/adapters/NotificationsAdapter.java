/*
 * Turns Notification items into list rows for two displays chosen by isWidget: a full list and a
 * compact widget list. getView reuses a row when one is passed in and keeps that row's child views
 * in a ViewHolder stored as the row's tag. It then builds the title from a placeholder template
 * and reformats the event time. Last, it picks the dot, badge and icon text from status, type,
 * objectType and grammarType. getCount, getItem and getView all read the public data list, which
 * setData can replace.
 */
package com.belrodor.android.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrodor.android.R;
import com.belrodor.android.common.models.Notification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NotificationsAdapter extends ArrayAdapter<Notification> {

    /**
     * Layout inflated for each new row; it has to contain every view id looked up in getView,
     * since the setters below run on whatever findViewById returns.
     */
    int layoutResourceId;
    Context context;
    public ArrayList<Notification> data;
    /**
     * Chooses the render mode in getView. True gives the widget look: a stroked dot, a badge per
     * object type and no striping. False gives the full-list look: a filled dot, seen and invite
     * colouring, and alternating row backgrounds.
     */
    Boolean isWidget;

    public NotificationsAdapter(Context context, int layoutResourceId, ArrayList<Notification> data, Boolean isWidget) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.isWidget = isWidget;
    }

    /**
     * Replaces only the reference read by getCount, getItem and getView; nothing here notifies
     * observers, so the caller has to trigger the redraw.
     */
    public void setData(ArrayList<Notification> notifications){
        data = notifications;
    }

    @Override
    public int getCount() {
        // Counts data, so a list installed by setData decides how many rows are shown.
        return data.size();
    }

    @Override
    public Notification getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A non-null convertView is a row built earlier by this method, so its tag already holds a
        // ViewHolder. Every view state set below is written on each call, because a recycled row
        // still shows the previous item's values.
        View row = convertView;
        ViewHolder holder = null;

        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();

            holder.notificationTitle = (TextView)row.findViewById(R.id.notification_title);
            holder.notificationDate = (TextView)row.findViewById(R.id.notification_date);
            holder.notificationImage = (ImageView)row.findViewById(R.id.notification_image);
            holder.notificationImageBackground = row.findViewById(R.id.notification_image_background);
            holder.notificationIcon = (TextView)row.findViewById(R.id.notification_image_icon);
            holder.notificationDot = row.findViewById(R.id.icon_seen_unseen);
            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }

        Notification notification = data.get(position);

        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm");
        // Fills the template by plain text substitution; for example, grammar "%user updated
        // %object_name" with userName "Ann" and objectName "Fuel" gives "Ann updated Fuel".
        // Placeholders missing from the template change nothing. Each replacement value must be
        // non-null, because String.replace throws on null.
        holder.notificationTitle.setText(notification.grammar
                .replace("%object_type_name", notification.objectTypeName)
                .replace("%user", notification.userName)
                .replace("%object_name", notification.objectName));

        // In the full list, a seen notification gets the disabled dot and the bell. An unseen
        // invite gets orange and brown with the user icon; any other unseen one gets green with
        // the bell. This mode never touches the badge and icon again further down.
        if(!isWidget) {
            if (notification.status.equals("seen")) {
                holder.notificationDot.setBackground(context.getResources().getDrawable(R.drawable.button_circle_green_disabled));
                holder.notificationImageBackground.setBackground(context.getResources().getDrawable(R.drawable.button_circle_green_transparent));
                holder.notificationIcon.setText(context.getResources().getText(R.string.icon_bell));
            } else {
                // An invite counts only when objectType and grammarType name the same invite kind.
                // objectType "team_invite" with grammarType "team_invite" matches, while
                // objectType "team_invite" with any other grammarType falls to the green branch.
                if ((notification.objectType.equals("accountant_invite") && notification.grammarType.equals("accountant_invite")) || (notification.objectType.equals("team_invite") && notification.grammarType.equals("team_invite"))) {
                    holder.notificationDot.setBackground(context.getResources().getDrawable(R.drawable.circle_orange));
                    holder.notificationImageBackground.setBackground(context.getResources().getDrawable(R.drawable.button_circle_brown));
                    holder.notificationIcon.setText(context.getResources().getText(R.string.icon_user));
                }else {
                    holder.notificationDot.setBackground(context.getResources().getDrawable(R.drawable.circle_green));
                    holder.notificationImageBackground.setBackground(context.getResources().getDrawable(R.drawable.button_circle_green_transparent));
                    holder.notificationIcon.setText(context.getResources().getText(R.string.icon_bell));
                }
            }
        }else{
            // The widget shows the dot only for entries whose type is "notification". The explicit
            // VISIBLE is needed because a recycled row may have been set to GONE for an earlier
            // item.
            if(notification.type.equals("notification")){
                holder.notificationDot.setVisibility(View.VISIBLE);
                if (notification.status.equals("seen")) {
                    holder.notificationDot.setBackground(context.getResources().getDrawable(R.drawable.circle_grey_stroke));
                } else {
                    if ((notification.objectType.equals("accountant_invite") && notification.grammarType.equals("accountant_invite")) || (notification.objectType.equals("team_invite") && notification.grammarType.equals("team_invite"))) {
                        holder.notificationDot.setBackground(context.getResources().getDrawable(R.drawable.circle_orange_stroke));
                    } else {
                        holder.notificationDot.setBackground(context.getResources().getDrawable(R.drawable.circle_green_stroke));
                    }
                }
            }else{
                holder.notificationDot.setVisibility(View.GONE);
            }
        }

        // eventTime is read as a timestamp with seconds and no zone, and shown as abbreviated
        // month, day, year, hours and minutes. Both formats use the default time zone and locale,
        // so the clock time carries over unchanged. parse(String) reads from the start, so
        // trailing text such as fractional seconds is ignored.
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat targetFormat = new SimpleDateFormat("MMM dd yyyy HH:mm");

        Date date = null;
        try {
            date = originalFormat.parse(notification.eventTime);
            String formattedDate = targetFormat.format(date);
            holder.notificationDate.setText(formattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
            // When the text does not fit the pattern, the raw eventTime is shown, so the row never
            // keeps a previous item's date.
            holder.notificationDate.setText(notification.eventTime);
        }

        // Widget badges are picked by objectType in the order tested, and the first matching
        // branch wins. Any objectType not listed, including an invite type whose grammarType
        // differs, gets the green bell.
        if(isWidget) {
            if (notification.objectType.equals("cost")) {
                holder.notificationImageBackground.setBackground(context.getResources().getDrawable(R.drawable.circle_green));
                holder.notificationIcon.setText(context.getResources().getText(R.string.icon_shopping_cart));
            } else if (notification.objectType.equals("hour")) {
                holder.notificationImageBackground.setBackground(context.getResources().getDrawable(R.drawable.circle_yellow));
                holder.notificationIcon.setText(context.getResources().getText(R.string.icon_time));
            } else if (notification.objectType.equals("trip")) {
                holder.notificationImageBackground.setBackground(context.getResources().getDrawable(R.drawable.circle_orange_trips));
                holder.notificationIcon.setText(context.getResources().getText(R.string.icon_car));
            } else if (notification.objectType.equals("invoice") || notification.objectType.equals("correction") || notification.objectType.equals("quotation")) {
                holder.notificationImageBackground.setBackground(context.getResources().getDrawable(R.drawable.circle_blue));
                holder.notificationIcon.setText(context.getResources().getText(R.string.icon_file));
            } else if (notification.objectType.equals("invoice_payment")) {
                holder.notificationImageBackground.setBackground(context.getResources().getDrawable(R.drawable.circle_blue));
                holder.notificationIcon.setText(context.getResources().getText(R.string.icon_credit_card_alt));
            }else if ((notification.objectType.equals("accountant_invite") && notification.grammarType.equals("accountant_invite")) || (notification.objectType.equals("team_invite") && notification.grammarType.equals("team_invite"))) {
                holder.notificationImageBackground.setBackground(context.getResources().getDrawable(R.drawable.button_circle_brown));
                holder.notificationIcon.setText(context.getResources().getText(R.string.icon_user));
            } else if (notification.objectType.equals("contact")) {
                holder.notificationImageBackground.setBackground(context.getResources().getDrawable(R.drawable.button_circle_brown));
                holder.notificationIcon.setText(context.getResources().getText(R.string.icon_heart));
            } else if (notification.objectType.equals("document")) {
                holder.notificationImageBackground.setBackground(context.getResources().getDrawable(R.drawable.button_circle_brown));
                holder.notificationIcon.setText(context.getResources().getText(R.string.icon_suitcase));
            }else {
                holder.notificationImageBackground.setBackground(context.getResources().getDrawable(R.drawable.circle_green));
                holder.notificationIcon.setText(context.getResources().getText(R.string.icon_bell));
            }
        }

        // Stripes the full list by position parity: row 0 is white, row 1 grey, row 2 white again.
        // The colour is set on every call because a recycled row keeps its old background; widget
        // rows are never recoloured here.
        if(!isWidget) {
            if (position % 2 == 0) {
                row.setBackgroundColor(context.getResources().getColor(R.color.white));
            } else {
                row.setBackgroundColor(context.getResources().getColor(R.color.list_grey_background));
            }
        }

        return row;
    }

    /**
     * Holds one row's child views so getView can refill a recycled row without searching its view
     * tree again.
     */
    static class ViewHolder {
        TextView notificationTitle;
        TextView notificationDate;
        ImageView notificationImage;
        View notificationImageBackground;
        TextView notificationIcon;
        View notificationDot;
    }
}
