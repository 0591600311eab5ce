/*
 * Renders notification rows, keeping a view holder in each row's tag so recycled rows skip the
 * view lookups. A row's background shows whether it is read, taken from the model's flag or from
 * ids passed to markAsRead. Each row also shows the icon user's tinted initial, the text with the
 * listed ranges in semibold, and a fixed-width age. For video actions it also shows a Picasso
 * thumbnail tagged with the video id. The timestamp width is measured once in the constructor, so
 * every row's age column lines up.
 */
package com.norratia.android.ui.playback;

import sdk.shared.res.util.ResourceLookup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.norratia.android.Norratia;
import com.norratia.android.fonts.FontLoader;
import com.norratia.android.server.model.sdk.NotificationModel;
import com.norratia.android.ui.util.CountFormatter;
import com.norratia.android.ui.util.TypefaceSpan;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Adapter rendering a list of notifications
 */
public final class NotificationAdapter extends ArrayAdapter<NotificationModel> {

    private class ViewHolder {
        TextView profileLetter;
        TextView text;
        TextView timestamp;
        ImageView thumbnail;
    }

    private Context context;
    private List<NotificationModel> notifications;
    /**
     * Ids marked read on this device. They change a row's shade the next time it is bound; the
     * models' read flags stay unchanged.
     */
    private HashSet<String> readIds = new HashSet<String>();
    private int timestampWidth;

    public NotificationAdapter(Context context,
                               int resource,
                               List<NotificationModel> notifications)
    {
        super(context, 0, notifications);
        this.notifications = notifications;
        this.context = context;

        // make timestamp column as wide as a two-digit months timestamp
        Paint timestampPaint = new Paint();
        timestampPaint.setTypeface(FontLoader.getTypeface(FontLoader.FontWeight.REGULAR));
        timestampPaint.setTextSize(ResourceLookup.spToPx(14, context));
        String format = ResourceLookup.getString("norratiaAgeMonthsShort");
        // The pattern is filled with 10 and measured in pixels at 14sp in the regular typeface.
        // Every row's timestamp is set to that width.
        String maxTimestamp = String.format(format, 10);
        timestampWidth = (int) timestampPaint.measureText(maxTimestamp);
    }

    public void markAsRead(String idStr) {
        readIds.add(idStr);
    }

    @Override
    public NotificationModel getItem(int i) {
        return this.notifications.get(i);
    }

    @Override
    public final int getCount() {
        return this.notifications.size();
    }

    @Override
    public final long getItemId(int i) {
        String idStr = this.notifications.get(i).id;
        // The row id is the hash code of the string id; a null id throws here.
        return idStr.hashCode();
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if(view == null) {
            LayoutInflater inflater =
                    (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(ResourceLookup.getIdentifier("layout", "z_norratia_feed_notif_item"), null);

            viewHolder = new ViewHolder();
            viewHolder.profileLetter = (TextView) view.findViewById(ResourceLookup.getIdentifier("id", "profileLetter"));
            viewHolder.timestamp = (TextView) view.findViewById(ResourceLookup.getIdentifier("id", "notifTimestamp"));
            viewHolder.text = (TextView) view.findViewById(ResourceLookup.getIdentifier("id", "notifText"));
            viewHolder.thumbnail = (ImageView) view.findViewById(ResourceLookup.getIdentifier("id", "notifThumbnail"));
            view.setTag(viewHolder);
        } else {
            // A recycled row must have been inflated by this adapter, or the cast to ViewHolder
            // fails.
            viewHolder = (ViewHolder) view.getTag();
        }

        NotificationModel notification = this.notifications.get(position);

        // Either source marks a row read, so a row passed to markAsRead shows as read even while
        // its model flag is still false.
        if (notification.read || readIds.contains(notification.id)) {
            // darker if read
            view.setBackgroundColor(Color.parseColor("#dddddd"));
        } else {
            // lighter if not read
            view.setBackgroundColor(Color.parseColor("#f3f3f3"));
        }

        TextView profileLetterTextView = viewHolder.profileLetter;
        // With no icon user or username, the letter and its tint are cleared, so a recycled row
        // does not keep another user's.
        if (notification.icon_user == null ||
                notification.icon_user.username == null ||
                notification.icon_user.username.isEmpty())
        {
            profileLetterTextView.setText("");
            profileLetterTextView.getBackground().mutate().clearColorFilter();
        } else {
            // Example: icon user "maya" shows "M"; the gray fallback applies when profile_color
            // fails to parse.
            profileLetterTextView.setText(notification.icon_user.username.substring(0, 1).toUpperCase(Locale.ENGLISH));
            int profileColor = Color.parseColor("#bbbbbb");
            try {
                profileColor = Color.parseColor(notification.icon_user.profile_color);
            } catch (Exception e) {
                Norratia.Logger.warn("Couldn't parse profile color " + notification.icon_user.profile_color + ", using the default profile color.");
            }
            profileLetterTextView.getBackground().mutate().setColorFilter(profileColor, PorterDuff.Mode.MULTIPLY);
        }

        Typeface typefaceSemiBold = FontLoader.getTypeface(FontLoader.FontWeight.SEMIBOLD);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(notification.text);
        // Example: start 0, count 4 bolds the first four characters. A range past the end of the
        // text makes setSpan throw, and only that range is skipped, with a warning.
        for (NotificationModel.TextRange range : notification.bolding_text_indexes) {
            try {
                spannableString.setSpan(new TypefaceSpan(typefaceSemiBold), range.start, range.start+range.count,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                Norratia.Logger.warn("Couldn't bold range " + range.start + ", " + range.count + ", skipping.");
            }
        }
        TextView text = viewHolder.text;
        text.setText(spannableString);

        TextView timestamp = viewHolder.timestamp;
        timestamp.setText(CountFormatter.formatAge(notification.timestamp));
        timestamp.setWidth(this.timestampWidth);

        ImageView thumbnail = viewHolder.thumbnail;
        // The thumbnail shows only for a URL plus a video action with an id; otherwise it is
        // hidden, so a recycled row does not keep an old image.
        if (notification.thumbnail_url != null &&
                notification.action != null &&
                notification.action.action_type == NotificationModel.Action.Type.VIDEO &&
                notification.action.video_id != null)
        {
            thumbnail.setVisibility(View.VISIBLE);
            // Tagging by video id groups these loads so Picasso can pause or cancel them by that
            // tag.
            Picasso
                    .with(this.context)
                    .load(notification.thumbnail_url)
                    .tag(notification.action.video_id)
                    .placeholder(ResourceLookup.getIdentifier("drawable", "norratia_thumbnail_placeholder"))
                    .into(thumbnail);
        } else {
            thumbnail.setVisibility(View.GONE);
        }

        return view;
    }

}
