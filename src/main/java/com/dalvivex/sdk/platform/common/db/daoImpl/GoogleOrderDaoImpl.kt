/*
 * Stores pending Google orders in one SQLite table of the app's database, keyed by the pay
 * server's order number. replaceOrder writes a whole row from a GoogleOrder and overwrites any row
 * with the same order number. deleteOrderByProductId removes rows by product instead. Both go
 * through one helper that creates the table on first open, and each call closes the database when
 * it is done.
 */
package com.dalvivex.sdk.platform.common.db.daoImpl

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.torvinor.openapi.ComboApplication

/**
 * The local store of Google orders paid at the store and not yet finished with the pay server,
 * one row per order number, kept in the app's database.
 */
class GoogleOrderDaoImpl {

    /**
     * Made once per DAO; its version is fixed at 1, so onCreate builds the table and onUpgrade is
     * never reached.
     */
    private val helper: SQLiteOpenHelper = Helper()

    fun replaceOrder(order: GoogleOrder) {
        val values = ContentValues().apply {
            put(ORDER_NO, order.orderNo)
            put(PRODUCT_ID, order.productId)
            put(PRODUCT_TYPE, order.productType)
            put(CURRENCY, order.currency)
            put(GOOGLE_ORDER_NO, order.googleOrderNo)
            put(PURCHASE_TOKEN, order.purchaseToken)
            put(PURCHASE_DATA, order.purchaseData)
            put(SIGNATURE, order.signature)
        }
        // CONFLICT_REPLACE makes a second write of the same order number replace the earlier row
        // instead of failing. For example, the row for the created order is overwritten once the
        // store's part has been copied in.
        helper.writableDatabase.use { it.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) }
    }

    fun deleteOrderByProductId(productId: String?) {
        // This matches by product, not by order, so it deletes every row of that product whatever
        // its order number. A null id is matched as "", which finds only rows stored with an empty
        // product id.
        helper.writableDatabase.use { it.delete(TABLE, "$PRODUCT_ID = ?", arrayOf(productId ?: "")) }
    }

    private class Helper : SQLiteOpenHelper(ComboApplication.getContext(), DATABASE, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE ($ORDER_NO TEXT PRIMARY KEY, $PRODUCT_ID TEXT, $PRODUCT_TYPE TEXT, " +
                    "$CURRENCY TEXT, $GOOGLE_ORDER_NO TEXT, $PURCHASE_TOKEN TEXT, $PURCHASE_DATA TEXT, $SIGNATURE TEXT)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private companion object {
        const val DATABASE = "combo_pay.db"
        const val TABLE = "google_order"
        const val ORDER_NO = "order_no"
        const val PRODUCT_ID = "product_id"
        const val PRODUCT_TYPE = "product_type"
        const val CURRENCY = "currency"
        const val GOOGLE_ORDER_NO = "google_order_no"
        const val PURCHASE_TOKEN = "purchase_token"
        const val PURCHASE_DATA = "purchase_data"
        const val SIGNATURE = "signature"
    }
}
