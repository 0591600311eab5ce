/*
 * Stand-in for the KakaoTalk link SDK (not served by Maven Central): sends a link message by
 * starting the KakaoTalk app with a plain send intent, and says whether an app resolves it.
 */
package com.b;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class KakaoLink {
    /** The KakaoTalk app's package. */
    public static final String PACKAGE = "com.kakao.talk";

    private KakaoLink() {
    }

    public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
        if (context == null) {
            throw new KakaoParameterException("context is null");
        }
        return new KakaoLink();
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder();
    }

    /** Starts the KakaoTalk app with the message. */
    public void sendMessage(String message, Context context) {
        context.startActivity(buildIntent(message));
    }

    /** True when an installed app handles the message intent. */
    public boolean isAppAvailable(Context context) {
        return context.getPackageManager().resolveActivity(buildIntent("test"),
                PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    /** The app is missing: opens its store page, if a store app is there. */
    public void openStorePage(Activity activity) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
        try {
            activity.startActivity(market);
        } catch (ActivityNotFoundException e) {
            // nothing to open it with
        }
    }

    private static Intent buildIntent(String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(PACKAGE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }
}
