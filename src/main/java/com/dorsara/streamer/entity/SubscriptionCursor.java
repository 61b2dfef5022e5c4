/*
 * Writes Subscription records into an ObjectBox store using the native collect calls of
 * io.objectbox.Cursor. Each collect call has a fixed number of slots per value type. For that
 * reason put spreads the seven strings over two chained calls: four go in the first, and the other
 * three go in the second along with the numbers and flags. Five of the strings pass through their
 * own EncryptionConverter before storage, while the account and profile id strings are written
 * unchanged. The id the store returns is written back into the entity.
 */
package com.dorsara.streamer.entity;

import entityinfo.SubscriptionInfo;

import idgetter.EntityIdGetter;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class SubscriptionCursor extends Cursor<Subscription> {
    public static final EntityIdGetter PROPERTIES = SubscriptionInfo.ENTITY_INFO;

    /**
     * Property ids that name the stored property each value goes to. A slot id of 0 means the slot
     * is empty.
     */
    public static final int PURCHASE_STATE = 2;
    public static final int QUANTITY = 3;
    public static final int PURCHASE_TIME = 4;
    public static final int OBFUSCATED_ACCOUNT_ID = 5;
    public static final int OBFUSCATED_PROFILE_ID = 6;
    public static final int ORDER_ID = 7;
    public static final int PACKAGE_NAME = 8;
    public static final int PRODUCT_ID = 9;
    public static final int PURCHASE_TOKEN = 10;
    public static final int SIGNATURE = 11;
    public static final int ACKNOWLEDGED = 12;
    public static final int AUTO_RENEWING = 13;
    /**
     * Each converted string property has its own converter. A string with no converter here is
     * stored exactly as read.
     */
    public final EncryptionConverter orderIdConverter = new EncryptionConverter();
    public final EncryptionConverter packageNameConverter = new EncryptionConverter();
    public final EncryptionConverter productIdConverter = new EncryptionConverter();
    public final EncryptionConverter purchaseTokenConverter = new EncryptionConverter();
    public final EncryptionConverter signatureConverter = new EncryptionConverter();

    /**
     * The store builds this for a transaction. The cursor handle is the one every collect call in
     * put receives.
     */
    public SubscriptionCursor(Transaction transaction, long cursor, BoxStore store) {
        super(transaction, cursor, SubscriptionInfo.ENTITY_CLASS, store);
    }

    @Override
    public final long getId(Subscription entity) {
        return entity.getId();
    }

    // Writes the entity in two chunks: flag 1 starts the put, flag 2 completes it.
    @Override
    public final long put(Subscription entity) {
        String obfuscatedAccountId = entity.getObfuscatedAccountId();
        int obfuscatedAccountIdProp;
        // A null value gets property id 0, so the collect call skips that slot and the property
        // ends up unset.
        if (obfuscatedAccountId != null) {
            obfuscatedAccountIdProp = SubscriptionCursor.OBFUSCATED_ACCOUNT_ID;
        } else {
            obfuscatedAccountIdProp = 0;
        }

        String obfuscatedProfileId = entity.getObfuscatedProfileId();
        int obfuscatedProfileIdProp;
        if (obfuscatedProfileId != null) {
            obfuscatedProfileIdProp = SubscriptionCursor.OBFUSCATED_PROFILE_ID;
        } else {
            obfuscatedProfileIdProp = 0;
        }

        String orderId = entity.getOrderId();
        int orderIdProp;
        if (orderId != null) {
            orderIdProp = SubscriptionCursor.ORDER_ID;
        } else {
            orderIdProp = 0;
        }

        String packageName = entity.getPackageName();
        int packageNameProp;
        if (packageName != null) {
            packageNameProp = SubscriptionCursor.PACKAGE_NAME;
        } else {
            packageNameProp = 0;
        }

        // Conversion runs only for non-null values, so the converter is never given null.
        String orderIdValue = null;
        if (orderIdProp != 0) {
            orderIdValue = orderIdConverter.convertToDatabaseValue(orderId);
        }

        String packageNameValue = null;
        if (packageNameProp != 0) {
            packageNameValue = packageNameConverter.convertToDatabaseValue(packageName);
        }

        // This first chunk passes id 0. Only the completing call carries the real id.
        collect400000(cursor, 0L, 1, obfuscatedAccountIdProp, obfuscatedAccountId, obfuscatedProfileIdProp,
                obfuscatedProfileId, orderIdProp, orderIdValue, packageNameProp, packageNameValue);
        String productId = entity.getProductId();
        int productIdProp;
        if (productId != null) {
            productIdProp = SubscriptionCursor.PRODUCT_ID;
        } else {
            productIdProp = 0;
        }

        String purchaseToken = entity.getPurchaseToken();
        int purchaseTokenProp;
        if (purchaseToken != null) {
            purchaseTokenProp = SubscriptionCursor.PURCHASE_TOKEN;
        } else {
            purchaseTokenProp = 0;
        }

        String signature = entity.getSignature();
        int signatureProp;
        if (signature != null) {
            signatureProp = SubscriptionCursor.SIGNATURE;
        } else {
            signatureProp = 0;
        }

        // An id of 0 asks the store to assign a new id, and a non-zero id overwrites the record
        // with that id.
        long id = entity.getId();
        String productIdValue = null;
        if (productIdProp != 0) {
            productIdValue = productIdConverter.convertToDatabaseValue(productId);
        }

        String purchaseTokenValue = null;
        if (purchaseTokenProp != 0) {
            purchaseTokenValue = purchaseTokenConverter.convertToDatabaseValue(purchaseToken);
        }

        String signatureValue = null;
        if (signatureProp != 0) {
            signatureValue = signatureConverter.convertToDatabaseValue(signature);
        }

        long purchaseTime = entity.getPurchaseTime();
        // The int fields are widened because they go into long slots.
        long purchaseState = (long) entity.getPurchaseState();
        long quantity = (long) entity.getQuantity();
        // The booleans are sent as 1 or 0 in int slots.
        int acknowledged;
        if (entity.getAcknowledged()) {
            acknowledged = 1;
        } else {
            acknowledged = 0;
        }

        int autoRenewing;
        if (entity.getAutoRenewing()) {
            autoRenewing = 1;
        } else {
            autoRenewing = 0;
        }

        // Slot layout of this call: three strings, an unused byte-array slot, three longs, and
        // three ints of which the last is unused. The float and double slots are empty. The call
        // returns the id under which the record was stored.
        long newId = collect313311(
                cursor, id, 2, productIdProp, productIdValue, purchaseTokenProp, purchaseTokenValue, signatureProp,
                signatureValue, 0, null, PURCHASE_TIME, purchaseTime, PURCHASE_STATE, purchaseState, QUANTITY,
                quantity, ACKNOWLEDGED, acknowledged, AUTO_RENEWING, autoRenewing, 0, 0, 0, 0.0F, 0, 0.0
        );
        // With the id written back, a later put of the same object updates this record instead of
        // inserting a new one.
        entity.setId(newId);
        return newId;
    }
}
