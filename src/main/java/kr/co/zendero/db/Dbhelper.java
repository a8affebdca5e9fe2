/*
 * Creates and migrates the on-device SQLite database "shop.db" holding two tables: SHOPINFO, keyed
 * by TID, and POSSEQ, mapping each TID to a SEQNO. Fresh installs get the full current schema from
 * onCreate, and older versions are brought forward step by step in onUpgrade.
 */
package kr.co.zendero.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Dbhelper extends SQLiteOpenHelper {
    private Context context;
    private SQLiteDatabase db;
    static final int DB_VERSION = 3;
    static final String DB_NAME = "shop.db";

    public Dbhelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        // Opening a writable database here forces SQLiteOpenHelper to run onCreate or onUpgrade
        // while the constructor is still running.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Already includes ASTEL, so a new install at version 3 never goes through the upgrade
        // steps.
        String query = "CREATE TABLE IF NOT EXISTS SHOPINFO (TID TEXT PRIMARY KEY, SHOPNAME TEXT, BIZNO TEXT, ADDRESS TEXT, TEL TEXT, OWNER TEXT, ASTEL TEXT);";
        db.execSQL(query);
        query = "CREATE TABLE IF NOT EXISTS POSSEQ (TID TEXT PRIMARY KEY, SEQNO TEXT);";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version-1 database had no POSSEQ table yet.
        if (oldVersion < 2) {
            String query = "CREATE TABLE POSSEQ (TID TEXT PRIMARY KEY, SEQNO TEXT);";
            db.execSQL(query);
        }
        // The steps are cumulative: a version-1 database gets both POSSEQ and the new ASTEL
        // column, which defaults to an empty string for existing rows.
        if (oldVersion < 3) {
            String query = "ALTER TABLE SHOPINFO ADD ASTEL TEXT default '';";
            db.execSQL(query);
        }

    }
}
