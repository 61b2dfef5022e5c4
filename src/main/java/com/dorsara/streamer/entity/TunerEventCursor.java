/*
 * Writes TunerEvent records to an ObjectBox store in a single native collect call. The license key
 * passes through an EncryptionConverter first, and the message is stored as given. The date goes
 * in as milliseconds since the epoch. The id the store returns is written back into the entity.
 */
package com.dorsara.streamer.entity;

import entityinfo.TunerEventInfo;

import idgetter.EntityIdGetter;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import java.util.Date;

public final class TunerEventCursor extends Cursor<TunerEvent> {
    public static final EntityIdGetter PROPERTIES = TunerEventInfo.ENTITY_INFO;

    /**
     * Property ids that name the stored slot for each value. A slot with id 0 writes nothing.
     */
    public static final int LICENSE_KEY = 2;
    public static final int DATE = 3;
    public static final int TYPE = 4;
    public static final int MESSAGE = 5;

    public final EncryptionConverter licenseKeyConverter = new EncryptionConverter();

    public TunerEventCursor(Transaction transaction, long cursor, BoxStore store) {
        super(transaction, cursor, TunerEventInfo.ENTITY_CLASS, store);
    }

    @Override
    public final long getId(TunerEvent entity) {
        return entity.getId();
    }

    // Writes the whole entity in one call (flags 3 = first and complete).
    @Override
    public final long put(TunerEvent entity) {
        String licenseKey = entity.getLicenseKey();
        int licenseKeyProp;
        if (licenseKey != null) {
            licenseKeyProp = LICENSE_KEY;
        } else {
            licenseKeyProp = 0;
        }

        String message = entity.getMessage();
        int messageProp;
        if (message != null) {
            messageProp = MESSAGE;
        } else {
            messageProp = 0;
        }

        Date date = entity.getDate();
        int dateProp;
        if (date != null) {
            dateProp = DATE;
        } else {
            dateProp = 0;
        }

        // An id of 0 makes the store assign a new id, and a non-zero id overwrites the record with
        // that id.
        long id = entity.getId();
        String licenseKeyValue = null;
        if (licenseKeyProp != 0) {
            licenseKeyValue = licenseKeyConverter.convertToDatabaseValue(licenseKey);
        }
        // A null date stores nothing, because its property id is 0 and the placeholder 0L time is
        // ignored.
        long time;
        if (dateProp != 0) {
            time = date.getTime();
        } else {
            time = 0L;
        }

        // Slots used here: two strings, then DATE and TYPE among the longs. The third long slot
        // and all int, float and double slots are empty.
        long type = (long) entity.getType();
        long newId = Cursor.collect313311(cursor, id, 3, licenseKeyProp, licenseKeyValue, messageProp, message,
                0, null, 0, null, dateProp, time, TYPE, type, 0,
                0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        entity.setId(newId);
        return newId;
    }
}
