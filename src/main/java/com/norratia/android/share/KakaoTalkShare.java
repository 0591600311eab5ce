/*
 * Shares a video link through KakaoTalk with the KakaoLink API and keeps no account state. share()
 * runs on the host activity's UI thread, builds a message from the title and a video link, and
 * sends it. isAppInstalled() asks KakaoLink whether the app is available, and attachActivity()
 * opens its store page. One instance is created on the first instance() call.
 */
package com.norratia.android.share;

import android.app.Activity;
import android.content.Context;

import sdk.core.common.app.BaseFragment;
import com.b.KakaoLink;
import com.b.KakaoParameterException;
import com.b.KakaoTalkLinkMessageBuilder;
import com.norratia.android.SdkState;
import com.norratia.android.server.model.sdk.ShareModel;

public final class KakaoTalkShare extends ShareChannel {

    private static KakaoTalkShare instance = null;

    static KakaoTalkShare instance() {
        if (instance == null) {
            instance = new KakaoTalkShare();
        }
        return instance;
    }

    private KakaoTalkShare() {
    }

    @Override
    public final boolean isLoggedIn() {
        return false;
    }

    @Override
    public final void login(Context context) {
        // Not needed.
    }

    @Override
    public final void logout() { }

    @Override
    public final void share(final BaseFragment fragment, final String videoId, final ShareModel share) {
        // The message is built and sent on the UI thread of the fragment's host activity, whatever
        // thread share() was called on.
        fragment.getHostActivity().runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                try {
                    // A null or empty title falls back to the SDK fallback title, and then to an
                    // empty string, so addText never gets null.
                    String title = share.title != null && !share.title.isEmpty() ? share.title : SdkState.getFallbackTitle();
                    if (title == null) {
                        title = "";
                    }
                    KakaoLink link = KakaoLink.getKakaoLink(fragment.getHostActivity().getApplicationContext());
                    KakaoTalkLinkMessageBuilder builder = link.createKakaoTalkLinkMessageBuilder();
                    builder.addText(title);
                    // The web link has no scheme while the app link uses https; both lead to the
                    // same video path.
                    String webUrl = "www.norratia.com/v/" + videoId;
                    String appUrl = "https://www.norratia.com/v/" + videoId;
                    builder.addLink(webUrl, appUrl);
                    link.sendMessage(builder.build(), fragment.getHostActivity());
                } catch (KakaoParameterException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public final boolean isAppInstalled(Context context) {
        try {
            KakaoLink link = KakaoLink.getKakaoLink(context);
            return link.isAppAvailable(context);
        } catch (KakaoParameterException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final void attachActivity(Activity activity) {
        try {
            KakaoLink link = KakaoLink.getKakaoLink(activity.getApplicationContext());
            link.openStorePage(activity);
        } catch (KakaoParameterException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String getDisplayName() {
        return "KakaoTalk";
    }

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final boolean isDirectShare() {
        return false;
    }

    @Override
    public final ShareModel.Source getSource() {
        return ShareModel.Source.KAKAOTALK;
    }
}
