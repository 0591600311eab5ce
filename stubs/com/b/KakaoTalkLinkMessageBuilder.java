/*
 * Stand-in for the KakaoTalk link SDK (not served by Maven Central): builds the text of a link
 * message, the text followed by the link that opens in the app.
 */
package com.b;

public class KakaoTalkLinkMessageBuilder {
    private String text;
    private String webUrl;
    private String appUrl;

    KakaoTalkLinkMessageBuilder() {
    }

    /** Sets the message text. */
    public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
        if (text == null) {
            throw new KakaoParameterException("text is null");
        }
        this.text = text;
        return this;
    }

    /** Adds the link: the web address shown, and the address the app opens. */
    public KakaoTalkLinkMessageBuilder addLink(String webUrl, String appUrl) throws KakaoParameterException {
        if (webUrl == null && appUrl == null) {
            throw new KakaoParameterException("link is null");
        }
        this.webUrl = webUrl;
        this.appUrl = appUrl;
        return this;
    }

    public String build() throws KakaoParameterException {
        if (text == null && webUrl == null && appUrl == null) {
            throw new KakaoParameterException("message is empty");
        }
        String link = appUrl != null ? appUrl : webUrl;
        if (text == null || text.length() == 0) {
            return link != null ? link : "";
        }
        return link != null ? text + "\n" + link : text;
    }
}
