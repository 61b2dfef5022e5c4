/*
 * An IOException that can carry a named property with its actual and expected float values; the
 * four-argument constructor also writes those three values into the message.
 */
package com.dorsara.libcommon.sntp;

import java.io.IOException;
import java.util.Locale;

/**
 * This exception is thrown when NTP server response doesn't meet the limits passed to SntpClient
 */
public class InvalidNtpServerResponseException extends IOException {

    public final String property;
    public final float actualValue;
    public final float expectedValue;

    InvalidNtpServerResponseException(String message) {
        super(message);
        // The one-argument form stores "na" and zero values, so readers of these fields get fixed
        // defaults when no property applies.
        this.property = "na";
        this.actualValue = 0f;
        this.expectedValue = 0f;
    }

    InvalidNtpServerResponseException(String message, String property, float actualValue, float expectedValue) {
        // The message is a format pattern filled with property, actualValue and expectedValue in
        // that order, and the default locale decides the decimal separator.
        super(String.format(Locale.getDefault(), message, property, actualValue, expectedValue));
        this.property = property;
        this.actualValue = actualValue;
        this.expectedValue = expectedValue;
    }

}
