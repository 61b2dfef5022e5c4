/*
 * Holds one purchase record as an ObjectBox entity: a long id, a numeric state, quantity and time,
 * seven string fields and two flags. SubscriptionCursor reads every field through the getters when
 * it stores the record. After the write it puts the id the store assigned back in through setId.
 * equals, hashCode and toString cover every field, including the id, so two records with the same
 * purchase data but different ids are not equal.
 */
package com.dorsara.streamer.entity;

import kotlin.jvm.internal.Intrinsics;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public final class Subscription {
    /**
     * Primary key. It is 0 in a record that has not been saved yet, and SubscriptionCursor.put
     * replaces it with the id the store returns.
     */
    @Id
    private long id;

    private int purchaseState;

    private int quantity;

    private long purchaseTime;

    /**
     * This string and the next two may be null. The no-arg constructor leaves them null, hashCode
     * counts null as 0, and the cursor leaves a null value out of the write.
     */
    private String obfuscatedAccountId;

    private String obfuscatedProfileId;

    private String orderId;

    /**
     * This string and the next three start as empty strings in the no-arg constructor rather than
     * null.
     */
    private String packageName;

    private String productId;

    private String purchaseToken;

    private String signature;

    private boolean acknowledged;

    private boolean autoRenewing;

    /**
     * The store needs a no-argument constructor to build the records it reads back. Id 0 marks the
     * new record as unsaved.
     */
    public Subscription() {
        this(0, 0, 0, 0, null, null, null, "", "", "", "", false, false);
    }

    /**
     * Assigns every field exactly as given, with no checks on any argument.
     */
    public Subscription(long id, int purchaseState, int quantity, long purchaseTime, String obfuscatedAccountId,
                        String obfuscatedProfileId, String orderId, String packageName, String productId,
                        String purchaseToken, String signature, boolean acknowledged, boolean autoRenewing) {
        this.id = id;
        this.purchaseState = purchaseState;
        this.quantity = quantity;
        this.purchaseTime = purchaseTime;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        this.orderId = orderId;
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
        this.acknowledged = acknowledged;
        this.autoRenewing = autoRenewing;
    }

    public final boolean getAcknowledged() {
        return this.acknowledged;
    }

    public final boolean getAutoRenewing() {
        return this.autoRenewing;
    }

    public final long getId() {
        return this.id;
    }

    public final String getObfuscatedAccountId() {
        return this.obfuscatedAccountId;
    }

    public final String getObfuscatedProfileId() {
        return this.obfuscatedProfileId;
    }

    public final String getOrderId() {
        return this.orderId;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final String getProductId() {
        return this.productId;
    }

    public final int getPurchaseState() {
        return this.purchaseState;
    }

    public final long getPurchaseTime() {
        return this.purchaseTime;
    }

    public final String getPurchaseToken() {
        return this.purchaseToken;
    }

    public final int getQuantity() {
        return this.quantity;
    }

    public final String getSignature() {
        return this.signature;
    }

    public final void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public final void setAutoRenewing(boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final void setObfuscatedAccountId(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public final void setObfuscatedProfileId(String obfuscatedProfileId) {
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public final void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public final void setProductId(String productId) {
        this.productId = productId;
    }

    public final void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public final void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public final void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public final void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public final void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Compares the fields in declaration order and returns false at the first difference. Strings
     * go through Intrinsics.areEqual, which treats two nulls as equal and otherwise calls
     * String.equals.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Subscription)) {
            return false;
        } else {
            Subscription subscription = (Subscription) other;
            if (this.id != subscription.id) {
                return false;
            } else if (this.purchaseState != subscription.purchaseState) {
                return false;
            } else if (this.quantity != subscription.quantity) {
                return false;
            } else if (this.purchaseTime != subscription.purchaseTime) {
                return false;
            } else if (!Intrinsics.areEqual(this.obfuscatedAccountId, subscription.obfuscatedAccountId)) {
                return false;
            } else if (!Intrinsics.areEqual(this.obfuscatedProfileId, subscription.obfuscatedProfileId)) {
                return false;
            } else if (!Intrinsics.areEqual(this.orderId, subscription.orderId)) {
                return false;
            } else if (!Intrinsics.areEqual(this.packageName, subscription.packageName)) {
                return false;
            } else if (!Intrinsics.areEqual(this.productId, subscription.productId)) {
                return false;
            } else if (!Intrinsics.areEqual(this.purchaseToken, subscription.purchaseToken)) {
                return false;
            } else if (!Intrinsics.areEqual(this.signature, subscription.signature)) {
                return false;
            } else if (this.acknowledged != subscription.acknowledged) {
                return false;
            } else {
                return this.autoRenewing == subscription.autoRenewing;
            }
        }
    }

    /**
     * Combines the fields in the same order as equals, multiplying the running total by 31 at each
     * step, so records that are equal also hash alike. Example: id 5 gives Long.hashCode 5 (the
     * value xor its upper 32 bits), and a purchaseState of 1 then makes 5*31+1 = 156. Overflow
     * simply wraps around within int.
     */
    @Override
    public final int hashCode() {
        int result = Long.hashCode(this.id);
        result = result * 31 + Integer.hashCode(this.purchaseState);
        result = result * 31 + Integer.hashCode(this.quantity);
        result = result * 31 + Long.hashCode(this.purchaseTime);
        result = result * 31;
        // The first three strings are nullable, so a null adds 0 instead of being dereferenced.
        int fieldHash;
        if (this.obfuscatedAccountId == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.obfuscatedAccountId.hashCode();
        }

        result = result + fieldHash;
        result *= 31;
        if (this.obfuscatedProfileId == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.obfuscatedProfileId.hashCode();
        }

        result = result + fieldHash;
        result *= 31;
        if (this.orderId == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.orderId.hashCode();
        }

        // From packageName on, the strings are dereferenced without a null check, so these four
        // must be non-null whenever a record is hashed.
        result = (result + fieldHash) * 31 + this.packageName.hashCode();
        result = result * 31 + this.productId.hashCode();
        result = result * 31 + this.purchaseToken.hashCode();
        result = result * 31 + this.signature.hashCode();
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        result = result * 31 + Boolean.hashCode(this.acknowledged);
        return result * 31 + Boolean.hashCode(this.autoRenewing);
    }

    /**
     * Prints every field in declaration order, including purchaseToken and signature.
     */
    @Override
    public final String toString() {
        return "Subscription(id=" + this.id + ", purchaseState=" + this.purchaseState + ", quantity=" + this.quantity
                + ", purchaseTime=" + this.purchaseTime + ", obfuscatedAccountId=" + this.obfuscatedAccountId
                + ", obfuscatedProfileId=" + this.obfuscatedProfileId + ", orderId=" + this.orderId + ", packageName="
                + this.packageName + ", productId=" + this.productId + ", purchaseToken=" + this.purchaseToken
                + ", signature=" + this.signature + ", acknowledged=" + this.acknowledged + ", autoRenewing="
                + this.autoRenewing + ")";
    }
}
