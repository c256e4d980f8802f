package com.brivarix.dwlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The items the user owns, one row each, with the product id in _id.
 */
public class PurchaseDatabase {
    private static final String PURCHASED_ITEMS_TABLE = "purchased";
    private final SQLiteOpenHelper mHelper;

    public PurchaseDatabase(Context context) {
        // Version 1 with an empty onUpgrade: raising the version keeps the old table unchanged.
        mHelper = new SQLiteOpenHelper(context, "purchase.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The primary key on _id keeps one row per product.
                db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE
                        + " (_id TEXT PRIMARY KEY, quantity INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The caller must close the cursor.
     */
    public Cursor queryAllPurchasedItems() {
        return mHelper.getReadableDatabase().query(PURCHASED_ITEMS_TABLE, null, null, null, null,
                null, null);
    }

    /**
     * A purchase keeps the item's one row, bought or restored again; any other state removes it.
     * Returns the quantity now owned.
     */
    int updatePurchase(String productId, Consts.PurchaseState purchaseState) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (purchaseState != Consts.PurchaseState.PURCHASED) {
            // Deleting a product that has no row changes nothing and still returns 0.
            db.delete(PURCHASED_ITEMS_TABLE, "_id=?", new String[] { productId });
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("_id", productId);
        values.put("quantity", 1);
        // replace overwrites the row, so buying or restoring again leaves quantity at 1 and never
        // adds to it.
        db.replace(PURCHASED_ITEMS_TABLE, null, values);
        return 1;
    }

    public void close() {
        mHelper.close();
    }
}
