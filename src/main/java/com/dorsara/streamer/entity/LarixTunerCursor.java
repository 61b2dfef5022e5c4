/*
 * Writes a LarixTuner into an ObjectBox store by flattening its fields into property-id and value
 * pairs across five native collect calls that together make up one put. Property ids come from
 * constants set in the static block. A null string or date is sent with id 0 so that it is left
 * out of the record. Only the license key passes through an EncryptionConverter before storage.
 * The final call returns the record id, which put writes back into the entity with setId.
 */
package com.dorsara.streamer.entity;

import F4.f_2;

import R3.e_2;

import meta.LarixTuner_;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import java.util.Date;

/**
 * Each instance is bound to the Transaction and native cursor handle given to its constructor.
 */
public final class LarixTunerCursor extends Cursor<LarixTuner> {
    public static final e_2 ID_GETTER = LarixTuner_.idGetter;
    /**
     * These property ids are used in put. They do not follow field order (ID_HOST is 12 while
     * ID_HASH is 8), so each value must be paired with its own constant.
     */
    public static final int ID_LICENSE_KEY;
    public static final int ID_DEVICE_ID;
    public static final int ID_HOST;
    public static final int ID_HASH;
    public static final int ID_SYNC_HASH;
    public static final int ID_EXPIRE_DATE;
    public static final int ID_LAST_CHECK;
    public static final int ID_LAST_SUCCESS_CHECK;
    public static final int ID_COUNTER;
    public static final int ID_LAST_BACKUP;
    public static final int ID_DEVICE_COMMENT;
    public static final int ID_REMOTE_CONTROLLED;
    public static final int ID_ENC_HASH;
    public static final int ID_DISPLAY_HASH;
    public static final int ID_CONN_HASH;
    public static final int ID_TB_HASH;
    public static final int ID_OVERLAY_HASH;
    public static final int ID_WIDGET_HASH;
    public static final int ID_ACTIONS_HASH;
    public static final int ID_STUN_HASH;
    public static final int ID_STATUS_HASH;
    public static final int ID_NDI;
    public static final int ID_LOG;
    public static final int ID_APPINFO_HOST;
    public static final int ID_STOP_PENDING;
    /**
     * Created once per cursor instance, and put uses it only for the license key.
     */
    public final EncryptionConverter encryptionConverter = new EncryptionConverter();

    @Override
    public final long getId(LarixTuner larixTuner) {
        return larixTuner.getId();
    }

    @Override
    public final long put(LarixTuner larixTuner) {
        String licenseKey = larixTuner.getLicenseKey();
        int licenseKeyProp;
        if (licenseKey != null) {
            licenseKeyProp = ID_LICENSE_KEY;
        } else {
            licenseKeyProp = 0;
        }
        String deviceId = larixTuner.getDeviceId();
        int deviceIdProp = deviceId != null ? ID_DEVICE_ID : 0;
        String host = larixTuner.getHost();
        int hostProp = host != null ? ID_HOST : 0;
        String hash = larixTuner.getHash();
        int hashProp = hash != null ? ID_HASH : 0;
        // the license key is written through the encryption converter
        String storedLicenseKey = licenseKeyProp != 0 ? encryptionConverter.convertToDatabaseValue(licenseKey) : null;
        // Each call carries four string slots. A prop of 0 makes the slot be skipped, so a null
        // licenseKey is neither converted nor stored.
        Cursor.collect400000(this.cursor, 0L, 1, licenseKeyProp, storedLicenseKey, deviceIdProp, deviceId, hostProp, host, hashProp, hash);
        String syncHash = larixTuner.getSyncHash();
        int syncHashProp = syncHash != null ? ID_SYNC_HASH : 0;
        String deviceComment = larixTuner.getDeviceComment();
        int deviceCommentProp = deviceComment != null ? ID_DEVICE_COMMENT : 0;
        String encHash = larixTuner.getEncHash();
        int encHashProp = encHash != null ? ID_ENC_HASH : 0;
        String displayHash = larixTuner.getDisplayHash();
        int displayHashProp = displayHash != null ? ID_DISPLAY_HASH : 0;
        // The middle calls pass flag 0 and continue the same record; these strings are stored
        // exactly as the getters return them.
        Cursor.collect400000(this.cursor, 0L, 0, syncHashProp, syncHash, deviceCommentProp, deviceComment, encHashProp, encHash, displayHashProp, displayHash);
        String connHash = larixTuner.getConnHash();
        int connHashProp = connHash != null ? ID_CONN_HASH : 0;
        String tbHash = larixTuner.getTbHash();
        int tbHashProp = tbHash != null ? ID_TB_HASH : 0;
        String overlayHash = larixTuner.getOverlayHash();
        int overlayHashProp = overlayHash != null ? ID_OVERLAY_HASH : 0;
        String widgetHash = larixTuner.getWidgetHash();
        int widgetHashProp = widgetHash != null ? ID_WIDGET_HASH : 0;
        Cursor.collect400000(this.cursor, 0L, 0, connHashProp, connHash, tbHashProp, tbHash, overlayHashProp, overlayHash, widgetHashProp, widgetHash);
        String actionsHash = larixTuner.getActionsHash();
        int actionsHashProp = actionsHash != null ? ID_ACTIONS_HASH : 0;
        String stunHash = larixTuner.getStunHash();
        int stunHashProp = stunHash != null ? ID_STUN_HASH : 0;
        String statusHash = larixTuner.getStatusHash();
        int statusHashProp = statusHash != null ? ID_STATUS_HASH : 0;
        String appinfoHost = larixTuner.getAppinfoHost();
        int appinfoHostProp = appinfoHost != null ? ID_APPINFO_HOST : 0;
        Cursor.collect400000(this.cursor, 0L, 0, actionsHashProp, actionsHash, stunHashProp, stunHash, statusHashProp, statusHash, appinfoHostProp, appinfoHost);
        Date expireDate = larixTuner.getExpireDate();
        int expireDateProp;
        if (expireDate != null) {
            expireDateProp = ID_EXPIRE_DATE;
        } else {
            expireDateProp = 0;
        }
        Date lastCheck = larixTuner.getLastCheck();
        int lastCheckProp;
        if (lastCheck != null) {
            lastCheckProp = ID_LAST_CHECK;
        } else {
            lastCheckProp = 0;
        }
        long counter = larixTuner.getCounter();
        // Dates become epoch milliseconds. The 0L used for a missing date goes out with prop 0, so
        // it is ignored instead of being stored as the epoch.
        long expireDateValue = expireDateProp != 0 ? expireDate.getTime() : 0L;
        long lastCheckValue = lastCheckProp != 0 ? lastCheck.getTime() : 0L;
        int remoteControlled = larixTuner.getRemoteControlled() ? 1 : 0;
        int ndi = larixTuner.getNdi() ? 1 : 0;
        int log = larixTuner.getLog() ? 1 : 0;
        // This call carries only the long and int slots. The four string slots and the float and
        // double slots get prop 0. Counter and the three flags always use real ids, so they are
        // written even when they are 0 or false.
        Cursor.collect313311(this.cursor, 0L, 0, 0, null, 0, null, 0, null, 0, null, ID_COUNTER, counter, expireDateProp, expireDateValue, lastCheckProp, lastCheckValue, ID_REMOTE_CONTROLLED, remoteControlled, ID_NDI, ndi, ID_LOG, log, 0,
                0.0F, 0, 0.0);
        Date lastSuccessCheck = larixTuner.getLastSuccessCheck();
        int lastSuccessCheckProp;
        if (lastSuccessCheck != null) {
            lastSuccessCheckProp = ID_LAST_SUCCESS_CHECK;
        } else {
            lastSuccessCheckProp = 0;
        }
        Date lastBackup = larixTuner.getLastBackup();
        int lastBackupProp = lastBackup != null ? ID_LAST_BACKUP : 0;
        long id = larixTuner.getId();
        long lastSuccessCheckValue = lastSuccessCheckProp != 0 ? lastSuccessCheck.getTime() : 0L;
        long lastBackupValue = lastBackupProp != 0 ? lastBackup.getTime() : 0L;
        // stopPending goes into a long slot of the final call, so it is passed as 1L or 0L.
        long stopPending = larixTuner.getStopPending() ? 1L : 0L;
        // Flag 2 completes the record. The store assigns a new id when id is 0, otherwise it
        // overwrites the record with that id, and in both cases it returns the id.
        long collect004000 = Cursor.collect004000(this.cursor, id, 2, lastSuccessCheckProp, lastSuccessCheckValue, lastBackupProp, lastBackupValue, ID_STOP_PENDING, stopPending, 0, 0L);
        // Writing the id back makes a later put of the same object update its record instead of
        // adding another one.
        larixTuner.setId(collect004000);
        return collect004000;
    }

    /**
     * Passes the transaction, the native handle and the store to the base Cursor, with
     * LarixTuner_.entityInfo as the entity description.
     */
    public LarixTunerCursor(Transaction transaction, long cursorHandle, BoxStore boxStore) {
        super(transaction, cursorHandle, LarixTuner_.entityInfo, boxStore);
    }

    static {
        // Assigns the fixed property ids that put pairs with each value. Changing one would make
        // put write that value under a different property.
        f_2 property = LarixTuner_.property;
        ID_LICENSE_KEY = 2;
        f_2 property2 = LarixTuner_.property;
        ID_DEVICE_ID = 3;
        f_2 property3 = LarixTuner_.property;
        ID_HOST = 12;
        f_2 property4 = LarixTuner_.property;
        ID_HASH = 8;
        f_2 property5 = LarixTuner_.property;
        ID_SYNC_HASH = 9;
        f_2 property6 = LarixTuner_.property;
        ID_EXPIRE_DATE = 5;
        f_2 property7 = LarixTuner_.property;
        ID_LAST_CHECK = 6;
        f_2 property8 = LarixTuner_.property;
        ID_LAST_SUCCESS_CHECK = 7;
        f_2 property9 = LarixTuner_.property;
        ID_COUNTER = 11;
        f_2 property10 = LarixTuner_.property;
        ID_LAST_BACKUP = 10;
        f_2 property11 = LarixTuner_.property;
        ID_DEVICE_COMMENT = 13;
        f_2 property12 = LarixTuner_.property;
        ID_REMOTE_CONTROLLED = 14;
        f_2 property13 = LarixTuner_.property;
        ID_ENC_HASH = 15;
        f_2 property14 = LarixTuner_.property;
        ID_DISPLAY_HASH = 16;
        f_2 property15 = LarixTuner_.property;
        ID_CONN_HASH = 17;
        f_2 property16 = LarixTuner_.property;
        ID_TB_HASH = 18;
        f_2 property17 = LarixTuner_.property;
        ID_OVERLAY_HASH = 19;
        f_2 property18 = LarixTuner_.property;
        ID_WIDGET_HASH = 20;
        f_2 property19 = LarixTuner_.property;
        ID_ACTIONS_HASH = 21;
        f_2 property20 = LarixTuner_.property;
        ID_STUN_HASH = 22;
        f_2 property21 = LarixTuner_.property;
        ID_STATUS_HASH = 23;
        f_2 property22 = LarixTuner_.property;
        ID_NDI = 24;
        f_2 property23 = LarixTuner_.property;
        ID_LOG = 25;
        f_2 property24 = LarixTuner_.property;
        ID_APPINFO_HOST = 26;
        f_2 property25 = LarixTuner_.property;
        ID_STOP_PENDING = 27;
    }
}
