/*
 * Holds one stored record as a mutable ObjectBox entity with twenty-six fields: an id, several
 * strings, four dates, a counter and five flags. Each field has a getter, and every field except
 * licenseKey and deviceId also has a setter. Objects come from the full constructor or from the
 * no-argument one, which goes through the mask constructor so that every field starts at null,
 * zero or false. Equality, hashing and the text form all cover the same twenty-six fields in
 * declaration order. LarixTunerCursor reads the getters to write a record and then writes the
 * stored id back through setId.
 */
package com.dorsara.streamer.entity;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import io.objectbox.annotation.Entity;

import java.util.Date;

import util.HashHelper;

/**
 * ObjectBox treats this class as a stored entity, and LarixTunerCursor writes each of its
 * properties under a fixed property id.
 */
@Entity
public final class LarixTuner {
    public static final int $stable = 8;
    /**
     * Record id: 0 on a fresh object, then replaced by the id that LarixTunerCursor.put returns,
     * so after the first put it names the stored record.
     */
    private long id;
    /**
     * There is no setter, so only a constructor assigns it. The cursor passes it through
     * EncryptionConverter before storing it, while equals, hashCode and toString use the in-memory
     * value.
     */
    private String licenseKey;
    /**
     * There is no setter, so after construction this class never changes it.
     */
    private String deviceId;
    private String host;
    private String hash;
    private String syncHash;
    /**
     * The four Date fields are nullable. The cursor stores each one as Date.getTime() milliseconds
     * and leaves it out of the record when it is null.
     */
    private Date expireDate;
    private Date lastCheck;
    private Date lastSuccessCheck;
    /**
     * Unlike the Date fields, the cursor always writes the counter under its property id,
     * including when it is zero.
     */
    private long counter;
    private Date lastBackup;
    private String deviceComment;
    /**
     * The boolean fields are stored as 1 or 0: as ints for remoteControlled, ndi and log, and as a
     * long for stopPending.
     */
    private boolean remoteControlled;
    private String encHash;
    private String displayHash;
    private String connHash;
    private String tbHash;
    private String overlayHash;
    private String widgetHash;
    private String actionsHash;
    private String stunHash;
    private String statusHash;
    private boolean ndi;
    private boolean log;
    private String appinfoHost;
    private boolean stopPending;

    /**
     * Mask 67108863 is 2^26 − 1, which sets the low 26 bits matching the 26 fields. The mask
     * constructor therefore discards every placeholder argument and passes 0, null or false for
     * each field.
     */
    public LarixTuner() {
        this(0, (String) null, (String) null, (String) null, (String) null, (String) null, (Date) null, (Date) null, (Date) null, 0, (Date) null, (String) null, false, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, false, false, (String) null, false, 67108863, (DefaultConstructorMarker) null);
    }

    /**
     * Setters and getters are plain field access with no checks. Every reference field accepts
     * null, and the cursor treats null as absent.
     */
    public final void setActionsHash(String actionsHash) {
        this.actionsHash = actionsHash;
    }

    public final void setAppinfoHost(String appinfoHost) {
        this.appinfoHost = appinfoHost;
    }

    public final void setConnHash(String connHash) {
        this.connHash = connHash;
    }

    public final void setCounter(long counter) {
        this.counter = counter;
    }

    public final void setDeviceComment(String deviceComment) {
        this.deviceComment = deviceComment;
    }

    public final void setDisplayHash(String displayHash) {
        this.displayHash = displayHash;
    }

    public final void setEncHash(String encHash) {
        this.encHash = encHash;
    }

    public final void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public final void setHash(String hash) {
        this.hash = hash;
    }

    public final void setHost(String host) {
        this.host = host;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final void setLastBackup(Date lastBackup) {
        this.lastBackup = lastBackup;
    }

    public final void setLastCheck(Date lastCheck) {
        this.lastCheck = lastCheck;
    }

    public final void setLastSuccessCheck(Date lastSuccessCheck) {
        this.lastSuccessCheck = lastSuccessCheck;
    }

    public final void setLog(boolean log) {
        this.log = log;
    }

    public final void setNdi(boolean ndi) {
        this.ndi = ndi;
    }

    public final void setOverlayHash(String overlayHash) {
        this.overlayHash = overlayHash;
    }

    public final void setRemoteControlled(boolean remoteControlled) {
        this.remoteControlled = remoteControlled;
    }

    public final void setStatusHash(String statusHash) {
        this.statusHash = statusHash;
    }

    public final void setStopPending(boolean stopPending) {
        this.stopPending = stopPending;
    }

    public final void setStunHash(String stunHash) {
        this.stunHash = stunHash;
    }

    public final void setSyncHash(String syncHash) {
        this.syncHash = syncHash;
    }

    public final void setTbHash(String tbHash) {
        this.tbHash = tbHash;
    }

    public final void setWidgetHash(String widgetHash) {
        this.widgetHash = widgetHash;
    }

    public final String getActionsHash() {
        return this.actionsHash;
    }

    public final String getAppinfoHost() {
        return this.appinfoHost;
    }

    public final String getConnHash() {
        return this.connHash;
    }

    public final long getCounter() {
        return this.counter;
    }

    public final String getDeviceComment() {
        return this.deviceComment;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final String getDisplayHash() {
        return this.displayHash;
    }

    public final String getEncHash() {
        return this.encHash;
    }

    public final Date getExpireDate() {
        return this.expireDate;
    }

    public final String getHash() {
        return this.hash;
    }

    public final String getHost() {
        return this.host;
    }

    public final long getId() {
        return this.id;
    }

    public final Date getLastBackup() {
        return this.lastBackup;
    }

    public final Date getLastCheck() {
        return this.lastCheck;
    }

    public final Date getLastSuccessCheck() {
        return this.lastSuccessCheck;
    }

    public final boolean getLog() {
        return this.log;
    }

    public final boolean getNdi() {
        return this.ndi;
    }

    public final String getOverlayHash() {
        return this.overlayHash;
    }

    public final boolean getRemoteControlled() {
        return this.remoteControlled;
    }

    public final String getStatusHash() {
        return this.statusHash;
    }

    public final boolean getStopPending() {
        return this.stopPending;
    }

    public final String getStunHash() {
        return this.stunHash;
    }

    public final String getSyncHash() {
        return this.syncHash;
    }

    public final String getTbHash() {
        return this.tbHash;
    }

    public final String getWidgetHash() {
        return this.widgetHash;
    }

    /**
     * Assigns every field as given with no validation. Nulls are kept here and left out of the
     * stored record later by LarixTunerCursor.put.
     */
    public LarixTuner(long id, String licenseKey, String deviceId, String host, String hash, String syncHash, Date expireDate, Date lastCheck, Date lastSuccessCheck, long counter, Date lastBackup, String deviceComment, boolean remoteControlled, String encHash, String displayHash, String connHash, String tbHash, String overlayHash, String widgetHash, String actionsHash, String stunHash, String statusHash, boolean ndi, boolean log, String appinfoHost, boolean stopPending) {
        this.id = id;
        this.licenseKey = licenseKey;
        this.deviceId = deviceId;
        this.host = host;
        this.hash = hash;
        this.syncHash = syncHash;
        this.expireDate = expireDate;
        this.lastCheck = lastCheck;
        this.lastSuccessCheck = lastSuccessCheck;
        this.counter = counter;
        this.lastBackup = lastBackup;
        this.deviceComment = deviceComment;
        this.remoteControlled = remoteControlled;
        this.encHash = encHash;
        this.displayHash = displayHash;
        this.connHash = connHash;
        this.tbHash = tbHash;
        this.overlayHash = overlayHash;
        this.widgetHash = widgetHash;
        this.actionsHash = actionsHash;
        this.stunHash = stunHash;
        this.statusHash = statusHash;
        this.ndi = ndi;
        this.log = log;
        this.appinfoHost = appinfoHost;
        this.stopPending = stopPending;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public LarixTuner(long id, String licenseKey, String deviceId, String host, String hash, String syncHash, Date expireDate, Date lastCheck, Date lastSuccessCheck, long counter, Date lastBackup, String deviceComment, boolean remoteControlled, String encHash, String displayHash, String connHash, String tbHash, String overlayHash, String widgetHash, String actionsHash, String stunHash, String statusHash, boolean ndi, boolean log, String appinfoHost, boolean stopPending, int mask, DefaultConstructorMarker marker) {
        // Bit n, with value 2^n, matches the nth parameter, from id at bit 0 to stopPending at bit
        // 25. For example, mask 513 (1 + 512) resets only id and counter to 0 and keeps every
        // other argument. The marker argument is never read.
        this((mask & 1) != 0 ? 0 : id, (mask & 2) != 0 ? null : licenseKey, (mask & 4) != 0 ? null : deviceId, (mask & 8) != 0 ? null : host, (mask & 16) != 0 ? null : hash, (mask & 32) != 0 ? null : syncHash, (mask & 64) != 0 ? null : expireDate, (mask & 128) != 0 ? null : lastCheck, (mask & 256) != 0 ? null : lastSuccessCheck, (mask & 512) != 0 ? 0 : counter, (mask & 1024) != 0 ? null : lastBackup, (mask & 2048) != 0 ? null : deviceComment, (mask & 4096) != 0 ? false : remoteControlled, (mask & 8192) != 0 ? null : encHash, (mask & 16384) != 0 ? null : displayHash, (mask & 32768) != 0 ? null : connHash, (mask & 65536) != 0 ? null : tbHash, (mask & 131072) != 0 ? null : overlayHash, (mask & 262144) != 0 ? null : widgetHash, (mask & 524288) != 0 ? null : actionsHash, (mask & 1048576) != 0 ? null : stunHash, (mask & 2097152) != 0 ? null : statusHash, (mask & 4194304) != 0 ? false : ndi, (mask & 8388608) != 0 ? false : log, (mask & 16777216) != 0 ? null : appinfoHost, (mask & 33554432) != 0 ? false : stopPending);
    }

    /**
     * Returns the plain in-memory value; only the copy written by the cursor passes through the
     * converter.
     */
    public final String getLicenseKey() {
        return this.licenseKey;
    }

    /**
     * Compares all 26 fields in declaration order and returns at the first mismatch. Reference
     * fields use Intrinsics.areEqual, which treats two nulls as equal and otherwise calls equals,
     * so Dates match by their millisecond value. A null argument fails the instanceof check and
     * gives false.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LarixTuner)) {
            return false;
        }
        LarixTuner larixTuner = (LarixTuner) obj;
        // Because id takes part, an object before its first put (id 0) differs from the same data
        // after put writes the assigned id back.
        if (this.id != larixTuner.id) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.licenseKey, (Object) larixTuner.licenseKey)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.deviceId, (Object) larixTuner.deviceId)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.host, (Object) larixTuner.host)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.hash, (Object) larixTuner.hash)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.syncHash, (Object) larixTuner.syncHash)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.expireDate, (Object) larixTuner.expireDate)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.lastCheck, (Object) larixTuner.lastCheck)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.lastSuccessCheck, (Object) larixTuner.lastSuccessCheck)) {
            return false;
        }
        if (this.counter != larixTuner.counter) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.lastBackup, (Object) larixTuner.lastBackup)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.deviceComment, (Object) larixTuner.deviceComment)) {
            return false;
        }
        if (this.remoteControlled != larixTuner.remoteControlled) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.encHash, (Object) larixTuner.encHash)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.displayHash, (Object) larixTuner.displayHash)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.connHash, (Object) larixTuner.connHash)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.tbHash, (Object) larixTuner.tbHash)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.overlayHash, (Object) larixTuner.overlayHash)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.widgetHash, (Object) larixTuner.widgetHash)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.actionsHash, (Object) larixTuner.actionsHash)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.stunHash, (Object) larixTuner.stunHash)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.statusHash, (Object) larixTuner.statusHash)) {
            return false;
        }
        if (this.ndi != larixTuner.ndi) {
            return false;
        }
        if (this.log != larixTuner.log) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.appinfoHost, (Object) larixTuner.appinfoHost)) {
            return false;
        }
        return this.stopPending == larixTuner.stopPending;
    }

    /**
     * Folds in exactly the fields that equals compares, in the same order. String and Date fields
     * count as 0 when null, while the long counter and the booleans go through HashHelper instead
     * of an inline step.
     */
    @Override
    public final int hashCode() {
        // Each step adds a field's hash and multiplies by 31, and int overflow wraps silently. For
        // id 5, Long.hashCode gives 5, so result is 155 before licenseKey is added.
        int result = Long.hashCode(this.id) * 31;
        result = (result + (this.licenseKey == null ? 0 : this.licenseKey.hashCode())) * 31;
        result = (result + (this.deviceId == null ? 0 : this.deviceId.hashCode())) * 31;
        result = (result + (this.host == null ? 0 : this.host.hashCode())) * 31;
        result = (result + (this.hash == null ? 0 : this.hash.hashCode())) * 31;
        result = (result + (this.syncHash == null ? 0 : this.syncHash.hashCode())) * 31;
        result = (result + (this.expireDate == null ? 0 : this.expireDate.hashCode())) * 31;
        result = (result + (this.lastCheck == null ? 0 : this.lastCheck.hashCode())) * 31;
        result = (result + (this.lastSuccessCheck == null ? 0 : this.lastSuccessCheck.hashCode())) * 31;
        result = HashHelper.combineLong(this.counter, result, 31);
        result = (result + (this.lastBackup == null ? 0 : this.lastBackup.hashCode())) * 31;
        // The deviceComment step is computed first, and its result is handed to combineBoolean
        // with remoteControlled, which keeps the field order used by equals.
        result = HashHelper.combineBoolean((result + (this.deviceComment == null ? 0 : this.deviceComment.hashCode())) * 31, 31, this.remoteControlled);
        result = (result + (this.encHash == null ? 0 : this.encHash.hashCode())) * 31;
        result = (result + (this.displayHash == null ? 0 : this.displayHash.hashCode())) * 31;
        result = (result + (this.connHash == null ? 0 : this.connHash.hashCode())) * 31;
        result = (result + (this.tbHash == null ? 0 : this.tbHash.hashCode())) * 31;
        result = (result + (this.overlayHash == null ? 0 : this.overlayHash.hashCode())) * 31;
        result = (result + (this.widgetHash == null ? 0 : this.widgetHash.hashCode())) * 31;
        result = (result + (this.actionsHash == null ? 0 : this.actionsHash.hashCode())) * 31;
        result = (result + (this.stunHash == null ? 0 : this.stunHash.hashCode())) * 31;
        // statusHash is folded inline, then ndi and log go through two nested combineBoolean
        // calls, innermost first, in field order.
        result = HashHelper.combineBoolean(HashHelper.combineBoolean((result + (this.statusHash == null ? 0 : this.statusHash.hashCode())) * 31, 31, this.ndi), 31, this.log);
        result = (result + (this.appinfoHost != null ? this.appinfoHost.hashCode() : 0)) * 31;
        // stopPending is added after the last multiply instead of being followed by one, so it
        // adds exactly 1231 for true or 1237 for false.
        return Boolean.hashCode(this.stopPending) + result;
    }

    /**
     * Copies each field into a local, then builds "LarixTuner(id=..., ...)" listing every field in
     * declaration order. Null fields print as the text null, and Dates print through
     * Date.toString.
     */
    @Override
    public final String toString() {
        long id = this.id;
        String licenseKey = this.licenseKey;
        String deviceId = this.deviceId;
        String host = this.host;
        String hash = this.hash;
        String syncHash = this.syncHash;
        Date expireDate = this.expireDate;
        Date lastCheck = this.lastCheck;
        Date lastSuccessCheck = this.lastSuccessCheck;
        long counter = this.counter;
        Date lastBackup = this.lastBackup;
        String deviceComment = this.deviceComment;
        boolean remoteControlled = this.remoteControlled;
        String encHash = this.encHash;
        String displayHash = this.displayHash;
        String connHash = this.connHash;
        String tbHash = this.tbHash;
        String overlayHash = this.overlayHash;
        String widgetHash = this.widgetHash;
        String actionsHash = this.actionsHash;
        String stunHash = this.stunHash;
        String statusHash = this.statusHash;
        boolean ndi = this.ndi;
        boolean log = this.log;
        String appinfoHost = this.appinfoHost;
        boolean stopPending = this.stopPending;
        StringBuilder sb = new StringBuilder();
        sb.append("LarixTuner(id=");
        sb.append(id);
        sb.append(", licenseKey=");
        sb.append(licenseKey);
        sb.append(", deviceId=");
        sb.append(deviceId);
        sb.append(", host=");
        sb.append(host);
        sb.append(", hash=");
        sb.append(hash);
        sb.append(", syncHash=");
        sb.append(syncHash);
        sb.append(", expireDate=");
        sb.append(expireDate);
        sb.append(", lastCheck=");
        sb.append(lastCheck);
        sb.append(", lastSuccessCheck=");
        sb.append(lastSuccessCheck);
        sb.append(", counter=");
        sb.append(counter);
        sb.append(", lastBackup=");
        sb.append(lastBackup);
        sb.append(", deviceComment=");
        sb.append(deviceComment);
        sb.append(", remoteControlled=");
        sb.append(remoteControlled);
        sb.append(", encHash=");
        sb.append(encHash);
        sb.append(", displayHash=");
        sb.append(displayHash);
        sb.append(", connHash=");
        sb.append(connHash);
        sb.append(", tbHash=");
        sb.append(tbHash);
        sb.append(", overlayHash=");
        sb.append(overlayHash);
        sb.append(", widgetHash=");
        sb.append(widgetHash);
        sb.append(", actionsHash=");
        sb.append(actionsHash);
        sb.append(", stunHash=");
        sb.append(stunHash);
        sb.append(", statusHash=");
        sb.append(statusHash);
        sb.append(", ndi=");
        sb.append(ndi);
        sb.append(", log=");
        sb.append(log);
        sb.append(", appinfoHost=");
        sb.append(appinfoHost);
        sb.append(", stopPending=");
        sb.append(stopPending);
        sb.append(")");
        return sb.toString();
    }
}
