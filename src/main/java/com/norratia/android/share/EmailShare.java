/*
 * Shares a video by email: share() builds a subject from the share title or the SDK default title,
 * and a body from the description with the video link filled in or appended, then offers both
 * through a chooser of mailto: handlers. One instance is created on the first instance() call and
 * reused, and the account methods do nothing because email needs no login.
 */
package com.norratia.android.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import sdk.core.common.app.BaseFragment;
import com.norratia.android.Norratia;
import com.norratia.android.SdkState;
import com.norratia.android.server.model.sdk.ShareModel;

/*
Sends video links through email
*/
public final class EmailShare extends ShareChannel {

    private static EmailShare instance = null;

    static EmailShare instance() {
        if (instance == null) {
            instance = new EmailShare();
        }
        return instance;
    }

    private EmailShare() {
    }

    @Override
    public final String getIdentifier() {
        return "";
    }

    @Override
    public final String getDisplayName() {
        return "Email";
    }

    @Override
    public final ShareModel.Source getSource() {
        return ShareModel.Source.EMAIL;
    }

    @Override
    public final boolean isLoggedIn() {
        // Not needed.
        return false;
    }

    @Override
    public final void login(Context context) {
        // Not needed.
    }

    @Override
    public final void logout() { }

    @Override
    public final void share(BaseFragment fragment, String videoId, final ShareModel share) {
        try {
            // A null title becomes empty so that one equals test can pick the default title; if no
            // default is set, the subject stays empty.
            String title = share.title != null ? share.title : "";
            if (title.equals("") && SdkState.getDefaultTitle() != null) {
                title = SdkState.getDefaultTitle();
            }
            String text = share.description != null && share.description.length() != 0
              ? share.description : "";
            String link = "https://www.norratia.com/v/" + videoId;
            if (text.contains("$(NORRATIA_VIDEO_LINK)")) {
                text = text.replaceAll("\\$\\(NORRATIA_VIDEO_LINK\\)", link);
            } else {
                if (!text.equals("")) {
                    text += "\n\n";
                }
                text += link;
            }

            Intent email = new Intent(Intent.ACTION_SENDTO);
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_SUBJECT, title);
            email.putExtra(Intent.EXTRA_TEXT, text);
            // ACTION_SENDTO with mailto: data limits the handlers to apps that send email.
            email.setData(Uri.parse("mailto:"));
            email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Any result comes back to the fragment under request code 12345.
            fragment.startActivityForResult(Intent.createChooser(email, "Send email..."), 12345);
        } catch (Throwable t) {
            Norratia.Logger.error("Something went wrong when trying to send an email!");
        }
    }

    @Override
    public final boolean isDirectShare() {
        return false;
    }
}
