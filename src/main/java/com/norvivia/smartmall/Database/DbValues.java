/*
 * SQL statements that create the SQLite tables for products, categories, the product-category
 * links, transaction sync status, transaction lines, customer transactions and inventory, plus a
 * helper that names one database per shop. Every column apart from the autoincrement id and the
 * time_added DATETIME columns is TEXT, so values such as price, quantity and balance must be
 * converted by whoever reads them.
 */
package com.norvivia.smartmall.Database;

import com.norvivia.smartmall.ManagedActivity;

public class DbValues {
    /**
     * Stock figures such as threshold, totalsales and balance are kept as text alongside price,
     * and visible is a text flag rather than a boolean column.
     */
    public static final String CREATE_PRODUCT_TABLE="CREATE TABLE products (id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "name TEXT," +
            "productid TEXT," +
            "price TEXT," +
            "threshold TEXT," +
            "totalsales TEXT," +
            "balance TEXT," +
            "visible TEXT," +
            "barcode TEXT" +
            ")";

    public static final String CREATE_CATEGORY_TABLE="CREATE TABLE categories (id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "categoryid TEXT," +
            "name TEXT" +
            ")";

    /**
     * Links categories to products through their text categoryid and productid values rather than
     * through the integer row ids.
     */
    public static final String CREATE_PRODUCT_CATEGORY_TABLE="CREATE TABLE category_product (id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "categoryid TEXT," +
            "productid TEXT" +
            ")";

    /**
     * Holds one status string per transactionid.
     */
    public static final String CREATE_TRANSACTION_SYNC_TABLE="CREATE TABLE transaction_sync (id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "transactionid TEXT," +
            "status TEXT" +
            ")";

    /**
     * Each row carries a productid with its quantity and price, plus a customertransactionid
     * alongside the transactionid.
     */
    public static final String CREATE_TRANSACTION_TABLE="CREATE TABLE transactions (id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "transactionid TEXT," +
            "customertransactionid TEXT," +
            "productid TEXT," +
            "quantity TEXT," +
            "price TEXT," +
            "time_added DATETIME" +
            ")";

    public static final String CREATE_CUSTOMER_TRANSACTION_TABLE="CREATE TABLE customer_transactions (id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "transactionid TEXT," +
            "total TEXT," +
            "type TEXT," +
            "name TEXT," +
            "time_added DATETIME" +
            ")";

    /**
     * For a current shop whose id is 7 this returns "myshop_7_db", so each shop gets its own
     * database file; it needs the activity to have a current shop.
     */
    public static String getShopDBName(ManagedActivity activity){
        return "myshop_"+activity.getCurrentShop().getId()+"_db";
    }

    public static final String CREATE_INVENTORY_TABLE="CREATE TABLE inventory (id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "productid TEXT," +
            "inventoryid TEXT," +
            "quantity TEXT," +
            "costprice TEXT," +
            "time_added DATETIME" +
            ")";
}
