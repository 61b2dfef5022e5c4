/*
 * Holds one logged event as an ObjectBox entity: an id, a license key, a timestamp, an int type
 * and a message. The constructor sets the fields, and only the id changes afterwards. It changes
 * when TunerEventCursor.put writes back the id the store assigned. equals and hashCode compare all
 * five fields and handle nulls.
 */
package com.dorsara.streamer.entity;

import kotlin.jvm.internal.Intrinsics;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.util.Date;

@Entity
public final class TunerEvent {
    @Id
    private long id;

    private String licenseKey;

    private Date date;

    private int type;

    private String message;

    /**
     * No-argument constructor the store uses to build the records it reads back. The id starts at
     * 0 and the references start null.
     */
    public TunerEvent() {
        this(0, null, null, 0, null);
    }

    public TunerEvent(long id, String licenseKey, Date date, int type, String message) {
        this.id = id;
        this.licenseKey = licenseKey;
        this.date = date;
        this.type = type;
        this.message = message;
    }

    public final Date getDate() {
        return this.date;
    }

    public final long getId() {
        return this.id;
    }

    public final String getLicenseKey() {
        return this.licenseKey;
    }

    public final String getMessage() {
        return this.message;
    }

    public final int getType() {
        return this.type;
    }

    /**
     * The only setter. The cursor calls it after a put.
     */
    public final void setId(long id) {
        this.id = id;
    }

    /**
     * Dates are compared with Date.equals, so two dates are equal when they hold the same
     * millisecond.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof TunerEvent)) {
            return false;
        } else {
            TunerEvent event = (TunerEvent) other;
            if (this.id != event.id) {
                return false;
            } else if (!Intrinsics.areEqual(this.licenseKey, event.licenseKey)) {
                return false;
            } else if (!Intrinsics.areEqual(this.date, event.date)) {
                return false;
            } else if (this.type != event.type) {
                return false;
            } else {
                return Intrinsics.areEqual(this.message, event.message);
            }
        }
    }

    /**
     * Example: id 1, a null key and date, type 2 and a null message give 1, then 31, then 961,
     * then (961*31+2)*31 = 923583, and 0 is added for the message.
     */
    @Override
    public final int hashCode() {
        int result = Long.hashCode(this.id);
        result *= 31;
        result += (licenseKey == null) ? 0 : licenseKey.hashCode();

        result *= 31;
        result += (this.date == null) ? 0 : this.date.hashCode();

        result = (result * 31 + Integer.hashCode(this.type)) * 31;
        return result + (message == null ? 0 : message.hashCode());
    }

    @Override
    public final String toString() {
        return "TunerEvent(id=" + this.id + ", licenseKey=" + this.licenseKey + ", date=" + this.date + ", type="
                + this.type + ", message=" + this.message + ")";
    }
}
