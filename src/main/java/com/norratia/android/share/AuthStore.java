/*
 * Maps each share source to its channel singleton, either by enum value or by the source's ordinal
 * used as an integer id. Callers that store or send ids go through channelFor, which turns an
 * out-of-range id into the channel that does nothing.
 */
package com.norratia.android.share;

/*
The registry of share channels. Share target and network ids are the ordinals of AuthSource.
*/
public final class AuthStore {

    /**
     * The order of these constants is the id scheme, so inserting or reordering one changes which
     * channel a stored or sent id selects.
     */
    public enum AuthSource {
        NORRATIA, FACEBOOK, TWITTER, YOUTUBE, NICONICO, EMAIL, LINE, KAKAOTALK
    }

    private AuthStore() {
    }

    /**
     * The Norratia account.
     */
    public static NorratiaAccount getInstance() {
        return NorratiaAccount.instance();
    }

    /**
     * Each case returns that network's lazily created singleton. The default branch is taken only
     * by a constant added to AuthSource without a case here.
     */
    public static ShareChannel getChannel(AuthSource source) {
        switch (source) {
            case NORRATIA:
                return NorratiaAccount.instance();
            case FACEBOOK:
                return FacebookShare.instance();
            case TWITTER:
                return TwitterShare.instance();
            case YOUTUBE:
                return YouTubeShare.instance();
            case NICONICO:
                return NicoNicoShare.instance();
            case EMAIL:
                return EmailShare.instance();
            case LINE:
                return LineShare.instance();
            case KAKAOTALK:
                return KakaoTalkShare.instance();
            default:
                return NoOpShare.instance();
        }
    }

    /**
     * An id that names no source gives the channel that does nothing.
     */
    public static ShareChannel channelFor(int id) {
        // With eight sources, ids 0 to 7 are valid; for example 2 gives TWITTER's channel, and -1
        // or 8 gives the no-op channel without indexing the array.
        if (id < 0 || id >= AuthSource.values().length) {
            return NoOpShare.instance();
        }
        return getChannel(AuthSource.values()[id]);
    }
}
