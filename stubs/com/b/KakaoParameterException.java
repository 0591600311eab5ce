/*
 * Stand-in for the KakaoTalk link SDK (not served by Maven Central): a bad or missing argument.
 */
package com.b;

public class KakaoParameterException extends Exception {

    public KakaoParameterException(String message) {
        super(message);
    }
}
