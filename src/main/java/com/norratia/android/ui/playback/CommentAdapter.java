/*
 * Supplies comment rows to a list view from the list given at construction. Each row shows the
 * author, a formatted date prefixed with a middle dot, and the comment text. A delete button
 * appears only for comments whose id is in deletableCommentIds. Tapping it runs a
 * CommentDeleteTask with the listener given at construction.
 */
package com.norratia.android.ui.playback;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import sdk.shared.res.util.ResourceLookup;

import com.norratia.android.fonts.FontLoader;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.ui.util.CountFormatter;
import com.norratia.android.ui.task.CommentDeleteTask;
import com.norratia.android.ui.task.CommentDeleteTask.CommentDeleteListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter displaying individual comments
 */
public final class CommentAdapter extends ArrayAdapter<CommentModel> {

    private Context context;
    private List<CommentModel> comments;
    private CommentDeleteListener deleteListener;

    /**
     * Ids whose rows show a delete button. Callers fill this set, and getView checks it each time
     * a row is bound.
     */
    public Set<String> deletableCommentIds = new HashSet<String>();

    public CommentAdapter(Context context,
                          int resource,
                          List<CommentModel> comments,
                          CommentDeleteListener commentDeleteListener)
    {
        // Passes 0 as the resource because getView inflates rows itself.
        super(context, 0, comments);
        this.comments = comments;
        this.context = context;
        this.deleteListener = commentDeleteListener;
    }

    @Override
    public final CommentModel getItem(int i) {
        CommentModel comment = null;
        // An out-of-range index returns null instead of throwing; for example, with 3 comments,
        // getItem(3) and getItem(-1) both return null.
        if (i >= 0 && i < comments.size()) {
            comment = comments.get(i);
        }
        return comment;
    }

    @Override
    public final int getCount() {
        return comments.size();
    }

    @Override
    public final long getItemId(int i) {
        // The row id is the hash code of the comment's string id.
        return comments.get(i).id.hashCode();
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {

        View rowView = view;
        // A recycled row keeps its old contents, so every view below is set again, including the
        // delete button's visibility.
        if(view == null) {
            LayoutInflater inflater =
                    (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(ResourceLookup.getIdentifier("layout", "z_norratia_feed_comment_item"), null);
        }

        final CommentModel comment = comments.get(position);

        TextView author = ((TextView) rowView.findViewById(ResourceLookup.getIdentifier("id", "author")));
        author.setText(comment.username);

        Typeface typeface = FontLoader.getTypeface(FontLoader.FontWeight.REGULAR);
        if (null != typeface) {
            author.setTypeface(typeface);
            author.setSelected(true);
        }

        TextView postTimeTextView  = ((TextView) rowView.findViewById(ResourceLookup.getIdentifier("id", "postTime")));
        postTimeTextView.setText(" \u00b7 " + CountFormatter.formatDate(comment.added_at));

        ((TextView) rowView.findViewById(ResourceLookup.getIdentifier("id", "commentText"))).setText(comment.text);

        Button deleteButton = (Button)rowView.findViewById(ResourceLookup.getIdentifier("id", "deleteComment"));

        // Both branches set visibility, so a recycled row never keeps a delete button from a
        // comment that may not be deleted.
        if (deletableCommentIds.contains(comment.id)) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new CommentDeleteTask(deleteListener, comment).execute();
                }
            });
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        return rowView;
    }
}
