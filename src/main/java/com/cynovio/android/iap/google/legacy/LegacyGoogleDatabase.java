/*
 * Keeps a local SQLite log of purchases in one purchaseLog table, with each row tied to a payment
 * sequence string, and reads the rows back as billing-library Purchase objects. The helper's
 * onCreate and onUpgrade only log, so the table exists only after createTable has run.
 * insertPurchase and deletePurchase each write inside their own transaction. queryPurchaseLog
 * reads only when the database file is already on disk, and dropDatabase removes the table and
 * then the whole file. Errors are caught and returned as false, -1 or null instead of being
 * thrown.
 */
package com.cynovio.android.iap.google.legacy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Legacy Google database.
 */
public class LegacyGoogleDatabase extends SQLiteOpenHelper {
    /**
     * Tag info.
     */
    private static final String TAG = "LegacyGoogleDatabase";

    // region columns

    private static final String DATABASE_NAME = "mobill.db";
    /**
     * This must match the table name written literally in createTable's statement, because
     * inserts, deletes, drops and queries use this constant but creation does not.
     */
    private static final String TABLE_PURCHASE_LOG = "purchaseLog";

    /**
     * SQLiteOpenHelper calls onUpgrade when this number is raised, and onUpgrade here only logs,
     * so the schema never changes.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String COLUMN_PRIMARY_KEY = "primarykey";
    private static final String COLUMN_PAYMENT_SEQ = "paymentseq";
    private static final String COLUMN_RECEIPT = "receipt";
    private static final String COLUMN_SIGNATURE = "signature";
    private static final String COLUMN_MARKET_ITEM_ID = "marketitemid";
    private static final String COLUMN_USER_IDENTIFIER = "useridentifier";
    private static final String COLUMN_MARKET_TYPE = "markettype";
    private static final String COLUMN_STATUS = "status";
    /**
     * The column is declared INTEGER, but insertPurchase stores a String in it. SQLite's integer
     * affinity turns numeric text such as "12345" into an integer and keeps any other text as
     * text.
     */
    private static final String COLUMN_PURCHASE_TIME = "purchasetime";

    // endregion

    private final Context context;

    /**
     * Constructor.
     *
     * @param context context
     */
    public LegacyGoogleDatabase(Context context) {
        // Opening is lazy, so no file is created or opened until getWritableDatabase or
        // getReadableDatabase is first called.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.context = context;
    }

    @Override
    public void onCreate(android.database.sqlite.SQLiteDatabase db) {
        // No table is created here, so a new database file stays empty until createTable is
        // called.
        logInfo("[LegacyGoogleDatabase] onCreate");
    }

    @Override
    public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
        logInfo("[LegacyGoogleDatabase] onUpgrade(" + oldVersion + ", " + newVersion + ")");
    }

    /**
     * Create table.
     *
     * @return True if created, otherwise false.
     */
    public boolean createTable() {
        // Because of "if not exists", a repeat call keeps the existing table and its rows and
        // still returns true.
        String query = "create table if not exists purchaseLog ( "
                + COLUMN_PRIMARY_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_PAYMENT_SEQ + " varchar, "
                + COLUMN_RECEIPT + " varchar, "
                + COLUMN_SIGNATURE + " varchar, "
                + COLUMN_MARKET_ITEM_ID + " varchar, "
                + COLUMN_USER_IDENTIFIER + " varchar, "
                + COLUMN_MARKET_TYPE + " varchar, "
                + COLUMN_STATUS + " varchar, "
                + COLUMN_PURCHASE_TIME + " INTEGER);";

        logDebug(String.format("QUERY=%s", query));

        try {
            // Opening can create the database file. A failure to open throws SQLiteException,
            // which is a subclass of SQLException, so the catch below turns it into false.
            SQLiteDatabase db = getWritableDatabase();
            if (db == null) {
                return false;
            }
            db.execSQL(query);
        } catch (SQLException e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Insert purchase.
     *
     * @param paymentSeq          payment sequence
     * @param receipt             receipt
     * @param signature           signature
     * @param marketItemId        market item id
     * @param userIdentifier      user identifier
     * @param marketType          market type
     * @param status              status
     * @param purchaseTimeMillies purchase time
     * @return Row ID, or -1 if failed.
     */
    public long insertPurchase(String paymentSeq, String receipt, String signature,
                               String marketItemId, String userIdentifier,
                               String marketType, String status, String purchaseTimeMillies) {
        // This stays -1 unless insertOrThrow returns, so a null database, a missing table or any
        // other exception all give -1.
        long rowId = -1;
        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PAYMENT_SEQ, paymentSeq);
            values.put(COLUMN_RECEIPT, receipt);
            values.put(COLUMN_SIGNATURE, signature);
            values.put(COLUMN_MARKET_ITEM_ID, marketItemId);
            values.put(COLUMN_USER_IDENTIFIER, userIdentifier);
            values.put(COLUMN_MARKET_TYPE, marketType);
            values.put(COLUMN_STATUS, status);
            values.put(COLUMN_PURCHASE_TIME, purchaseTimeMillies);

            db = getWritableDatabase();
            if (db == null) {
                return rowId;
            }

            // The transaction holds only this one insert. Together with endTransaction in the
            // finally block, it commits only if setTransactionSuccessful was reached and rolls
            // back otherwise.
            db.beginTransaction();

            // A failed insert throws here instead of returning -1, for example when createTable
            // has not run yet. The catch then leaves rowId at -1.
            rowId = db.insertOrThrow(TABLE_PURCHASE_LOG, null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }

        return rowId;
    }

    /**
     * Delete purchase.
     *
     * @param paymentSeq payment sequence
     * @return True if deleted, otherwise false.
     */
    public boolean deletePurchase(String paymentSeq) {
        // The statement removes every row with this payment sequence, because paymentseq has no
        // unique constraint.
        String query = "DELETE FROM " + TABLE_PURCHASE_LOG + " WHERE " + COLUMN_PAYMENT_SEQ + "=?";
        logDebug(String.format("QUERY=%s", query));

        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            if (db == null) {
                return false;
            }

            db.beginTransaction();

            // execSQL reports no row count, so the method returns true even when no row matched,
            // as with an unknown payment sequence.
            db.execSQL(query, new Object[]{paymentSeq});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * Drop this database.
     *
     * @param context context
     * @return True if dropped, otherwise false.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean dropDatabase(Context context) {
        String query = "DROP TABLE IF EXISTS " + TABLE_PURCHASE_LOG;
        logDebug(String.format("QUERY=%s", query));

        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db == null) {
                return false;
            }

            db.execSQL(query);

            // The table is dropped through the open helper first. The file is then removed through
            // the context passed in, not the one held in the field.
            context.deleteDatabase(DATABASE_NAME);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Query logged purchases.
     *
     * @return Purchases, or null.
     */
    public List<PurchaseRecord> queryPurchaseLog() {
        // Checking for the file first keeps a read from creating an empty database, which
        // getReadableDatabase would otherwise do. When there is no file, the method returns null,
        // not an empty list.
        File file = context.getDatabasePath(DATABASE_NAME);
        if (file != null && file.exists()) {
            String sql = "SELECT * FROM " + TABLE_PURCHASE_LOG;
            logDebug(String.format("QUERY=%s", sql));

            // This list is returned even when a SQLiteException stops the loop early, such as when
            // the file exists but the table does not, so callers can get an empty or partial list.
            List<PurchaseRecord> purchases = new ArrayList<>();
            Cursor cursor = null;
            try {
                SQLiteDatabase db = getReadableDatabase();
                if (db == null) {
                    return null;
                }
                cursor = db.rawQuery(sql, null);
                if (cursor == null) {
                    return null;
                }

                while (cursor.moveToNext()) {
                    try {
                        // Column indexes are looked up by name on each row. A missing column gives
                        // -1, and that row is skipped.
                        int receiptColumn = cursor.getColumnIndex(COLUMN_RECEIPT);
                        int paymentSeqColumn = cursor.getColumnIndex(COLUMN_PAYMENT_SEQ);
                        int signatureColumn = cursor.getColumnIndex(COLUMN_SIGNATURE);

                        if (receiptColumn != -1 && paymentSeqColumn != -1 && signatureColumn != -1) {
                            String paymentSeq = cursor.getString(paymentSeqColumn);
                            String receipt = cursor.getString(receiptColumn);
                            String signature = cursor.getString(signatureColumn);

                            // Rows with any null or empty field are dropped without a log entry.
                            if (!TextUtils.isEmpty(paymentSeq) && !TextUtils.isEmpty(receipt) && !TextUtils.isEmpty(signature)) {
                                // The billing library parses the receipt as JSON here. A
                                // JSONException skips only this row, and the loop goes on to the
                                // next one.
                                Purchase purchase = new Purchase(receipt, signature);
                                purchases.add(new PurchaseRecord(paymentSeq, purchase));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return purchases;
        }

        Log.d(TAG, "Database file not exists.");

        return null;
    }

    // region log

    private void logDebug(String message) {
        Log.d(TAG, message);
    }

    private void logInfo(String message) {
        Log.i(TAG, message);
    }

    // endregion

    /**
     * A pair of purchase and its payment sequence.
     */
    public static class PurchaseRecord {
        private final String paymentSeq;
        private final Purchase purchase;

        /**
         * Constructor
         *
         * @param paymentSeq payment sequence
         * @param purchase   purchase
         */
        PurchaseRecord(String paymentSeq, Purchase purchase) {
            this.paymentSeq = paymentSeq;
            this.purchase = purchase;
        }

        /**
         * Get payment sequence.
         *
         * @return payment sequence
         */
        public String getPaymentSeq() {
            return paymentSeq;
        }

        /**
         * Get purchase.
         *
         * @return purchase
         */
        public Purchase getPurchase() {
            return purchase;
        }
    }
}
