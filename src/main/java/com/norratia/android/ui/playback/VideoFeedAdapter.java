/*
 * Turns a list of VideoModel entries into feed rows, one inflated layout per row, with view
 * lookups cached in a ViewHolder kept as the row's tag so that recycled rows skip findViewById. A
 * single flag fixed at construction switches every row between two modes: showing the author, or
 * showing a private label and an edit button that opens a VideoActionPopup wired to the two
 * listeners. Counts and item lookups read the same list reference that is handed to ArrayAdapter.
 * Thumbnails load through Picasso, tagged with the video id.
 */
package com.norratia.android.ui.playback;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.norratia.android.fonts.FontLoader;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.format.DisplayFormat;
import com.norratia.android.ui.popup.VideoActionPopup;
import com.norratia.android.ui.task.VideoRequestTask;
import com.norratia.android.ui.task.VideoVisibilityTask;
import com.norratia.android.ui.util.CountFormatter;
import com.norratia.android.ui.views.LikeUnlikeButton;

import java.util.List;

import sdk.shared.res.util.ResourceLookup;

public final class VideoFeedAdapter extends ArrayAdapter<VideoModel> {

	/**
	 * Same list object passed to super; getCount and getView read this reference directly.
	 */
	private List<VideoModel> videos;
	Context context;
	/**
	 * When true, rows drop the author line and show the private label and edit controls instead.
	 */
	private boolean hideAuthor = false;

	// listeners handed to the edit popup
	private VideoVisibilityTask.ActionCallback actionCallback;
	private VideoRequestTask.VideoRequestListener actionListener;


	public VideoFeedAdapter(Context context, int textViewResourceId,
			List<VideoModel> videos, boolean has_edit_participation, VideoVisibilityTask.ActionCallback actionCallback, VideoRequestTask.VideoRequestListener actionListener) {

		super(context, 0, videos);
		this.videos = videos;
		this.context = context;
		this.hideAuthor = has_edit_participation;
		this.actionCallback = actionCallback;
		this.actionListener = actionListener;

	}

	@Override
	public int getCount() {
		// Follows the current size of the shared list, so changes made to it show up after
		// notifyDataSetChanged.
		return videos.size();
	}

	@Override
	public VideoModel getItem(int position) {
		// Goes through getVideo, so an out-of-range position yields null instead of an exception.
		return getVideo(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows with equal video_id strings get equal ids; distinct ids can still share a hash
		// value.
		return videos.get(position).video_id.hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated with no parent, and its child views are looked up once and stored
		// in the tag; a recycled row reuses that holder.
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(ResourceLookup.getIdentifier("layout","z_norratia_feed_video_item"), null);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(ResourceLookup.getIdentifier("id","title"));
			holder.authorView = (TextView) convertView.findViewById(ResourceLookup.getIdentifier("id","author"));
			holder.uploadedView = (TextView) convertView.findViewById(ResourceLookup.getIdentifier("id","uploaded"));
			holder.privateView = (TextView) convertView.findViewById(ResourceLookup.getIdentifier("id","privateText"));
			holder.voiceOverlayView = convertView.findViewById(ResourceLookup.getIdentifier("id","voiceOverlay"));
			holder.durationView = (TextView) convertView.findViewById(ResourceLookup.getIdentifier("id","duration"));
			holder.viewsView = (TextView) convertView.findViewById(ResourceLookup.getIdentifier("id","views"));
			holder.likesButton = (LikeUnlikeButton) convertView.findViewById(ResourceLookup.getIdentifier("id","likes"));
			holder.commentsView = (TextView) convertView.findViewById(ResourceLookup.getIdentifier("id","comments"));
			holder.editButton = (ImageView) convertView.findViewById(ResourceLookup.getIdentifier("id","editVideo"));
			holder.editTouchBox = convertView.findViewById(ResourceLookup.getIdentifier("id","editVideoTouchBox"));
			holder.thumbnailView = (ImageView) convertView
					.findViewById(ResourceLookup.getIdentifier("id","thumbnail"));
			holder.featuredBadgeView = (TextView) convertView
					.findViewById(ResourceLookup.getIdentifier("id","featuredBadge"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every branch below sets both the shown and the hidden case, because a recycled row still
		// carries the previous video's text and visibility.
		final VideoModel video = videos.get(position);

		TextView titleView = holder.titleView;
		titleView.setText(video.title);
		Typeface robotoRegular = FontLoader.getTypeface(FontLoader.FontWeight.REGULAR);
		// The title keeps the layout's default typeface if the font could not be loaded, and then
		// the marquee selection is skipped too.
		if (robotoRegular != null) {
			titleView.setTypeface(robotoRegular);

			// selected so the marquee effect runs without holding down on the TextView
			titleView.setSelected(true);
		}
		TextView authorView = holder.authorView;
		// For example, with username "sam" and hideAuthor false, the format string fills in "sam";
		// a missing user or name clears the text.
		if (video.user != null && video.user.username != null && !hideAuthor) {
			authorView.setText(String.format(ResourceLookup.getString("norratiaAuthoredBy"), video.user.username));
		} else {
			authorView.setText(null);
		}
		TextView uploadedView = holder.uploadedView;
		String contextual_time = CountFormatter.formatAge(video.upload_time);
		uploadedView.setText(contextual_time);

		TextView privateView = holder.privateView;
		// Only private videos in edit mode get the label; every other row clears it.
		if (hideAuthor && video.user_private) {
			privateView.setText(ResourceLookup.getString("norratiaPrivate"));
		} else {
			privateView.setText(null);
		}

		// Only edit mode changes the weights. Since hideAuthor never changes, every row of one
		// adapter gets the same layout.
		if (hideAuthor) {
			// give the spare width to the private label instead of the author
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) authorView
					.getLayoutParams();
			params.weight = 0f;
			authorView.setLayoutParams(params);
			LinearLayout.LayoutParams privateViewParams = (LinearLayout.LayoutParams) privateView
					.getLayoutParams();
			privateViewParams.weight = 1f;
			privateViewParams.width = 0;
			privateView.setLayoutParams(privateViewParams);
		}

		View voiceOverlayView = holder.voiceOverlayView;
		if (video.voice_overlay) {
			voiceOverlayView.setVisibility(View.VISIBLE);
		} else {
			voiceOverlayView.setVisibility(View.GONE);
		}

		View featuredBadgeView = holder.featuredBadgeView;
		if (video.featured) {
			featuredBadgeView.setVisibility(View.VISIBLE);
		} else {
			featuredBadgeView.setVisibility(View.GONE);
		}

		TextView durationView = holder.durationView;
		durationView.setText(DisplayFormat.formatTime(video.duration));
		TextView viewsView = holder.viewsView;
		// The two leading spaces pad the count away from its icon; the comment count below uses
		// the same spacing.
		viewsView.setText("  " + CountFormatter.formatCount(video.view_count));

		final LikeUnlikeButton likesButton = holder.likesButton;
		likesButton.setVideo(video);
		TextView commentsView = holder.commentsView;
		commentsView.setText("  " + CountFormatter.formatCount(video.comment_count));
		final ImageView editButton = holder.editButton;
		final View editTouchBox = holder.editTouchBox;
		if (hideAuthor) {
			editButton.setVisibility(View.VISIBLE);
			editTouchBox.setVisibility(View.VISIBLE);
			// A fresh listener is set on each bind so that it captures this row's video; the popup
			// opens as a drop-down anchored to the edit icon.
			editTouchBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					PopupWindow graphicsWindow = new VideoActionPopup(context,
							video, actionCallback, actionListener);
					graphicsWindow.showAsDropDown(editButton);
				}
			});
		} else {
			editButton.setVisibility(View.GONE);
			editTouchBox.setVisibility(View.GONE);
		}

		ImageView thumbnailView = holder.thumbnailView;
		// The placeholder shows until the image arrives. Tagging with video_id lets Picasso
		// requests for this video be grouped.
		Picasso.with(context).load(video.thumbnails.regular).tag(video.video_id)
				.placeholder(ResourceLookup.getIdentifier("drawable","norratia_thumbnail_placeholder"))
				.into(thumbnailView);

		return convertView;
	}

	public VideoModel getVideo(int position) {
		// Bounds are checked here, so callers get null for any position outside 0 to size minus 1.
		if (position >= 0 && position < videos.size()) {
			return videos.get(position);
		}
		return null;
	}

	/**
	 * Holds one row's child views, filled once when the row is inflated.
	 */
	static final class ViewHolder {
		TextView titleView;
		TextView authorView;
		TextView uploadedView;
		TextView privateView;
		View voiceOverlayView;
		TextView featuredBadgeView;
		TextView durationView;
		TextView viewsView;
		LikeUnlikeButton likesButton;
		TextView commentsView;
		ImageView editButton;
		View editTouchBox;
		ImageView thumbnailView;
	}
}
