/*
 * Keeps metering data in a local SQLite database: a one-row total distance, a one-row metering
 * state, and a table of path segments. Each segment holds start and end coordinates, a
 * displacement, flags, and readings such as accuracy, speed and battery level. getInstance shares
 * one TDatabaseMM and builds a new one once its database has been closed. Segments are inserted
 * unacknowledged, read back in query order with each google-path row followed by its child rows,
 * and marked acknowledged by id. They are cleared once the unacknowledged backlog is empty or has
 * reached 800 items, and reading stops at the first row whose section-incomplete flag is nonzero.
 */
package obvalin.tookantrack.metering;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import obvalin.tookantrack.metering.datastructure.TCurrentPathItem;
import obvalin.tookantrack.utils.TLog;

public class TDatabaseMM {
    // Database
    public static final String ON = "t_on";
    public static final String OFF = "t_off";
    private static final String DATABASE_NAME = "t_metermap_database";
    /**
     * An upgrade only runs createAllTables, and its IF NOT EXISTS leaves existing tables and their
     * columns as they are.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String TABLE_TOTAL_DISTANCE = "t_table_total_distance";
    private static final String TOTAL_DISTANCE = "t_total_distance";
    private static final String TABLE_METERING_STATE = "t_table_metering_state";
    private static final String METERING_STATE = "t_metering_state";
    private static final String TABLE_CURRENT_PATH = "t_table_current_path";
    // parentId is -1 for top-level items; items under a google path carry that path item's id
    private static final String ID = "t_id";
    private static final String PARENT_ID = "t_parent_id";
    private static final String SLAT = "t_slat";
    private static final String SLNG = "t_slng";
    private static final String DLAT = "t_dlat";
    private static final String DLNG = "t_dlng";
    private static final String DISP = "t_disp";
    private static final String SECTION_INCOMPLETE = "t_section_incomplete";
    private static final String GOOGLE_PATH = "t_google_path";
    private static final String ACKNOWLEDGED = "t_acknowledged";
    private static final String COL_TIMESTAMP = "t_timestamp";
    private static final String COL_IS_MOCK = "t_is_mock";
    private static final String COL_ACCURACY = "t_accuracy";
    private static final String COL_IS_HIGH_ACCURACY = "t_is_high_accuracy";
    private static final String COL_SPEED = "t_speed";
    private static final String COL_ALTITUDE = "t_altitude";
    private static final String COL_INTERNET_AVAILABLE = "t_is_internet_available";
    private static final String COL_BATTERY_LEVEL = "t_battery_level";
    /**
     * Shared instance; getInstance replaces it when its database is no longer open.
     */
    private static TDatabaseMM dbInstance;
    private DbHelper dbHelper;
    private SQLiteDatabase database;

    private TDatabaseMM(Context context) {
        dbHelper = new DbHelper(context);
        // Tables are created on every construction as well as in the helper's onCreate; IF NOT
        // EXISTS turns the repeat into a no-op.
        database = dbHelper.getWritableDatabase();
        createAllTables(database);
    }

    private static void createAllTables(SQLiteDatabase database) {
        database.execSQL(" CREATE TABLE IF NOT EXISTS "
                + TABLE_TOTAL_DISTANCE
                + " ("
                + TOTAL_DISTANCE
                + " TEXT);");

        database.execSQL(" CREATE TABLE IF NOT EXISTS "
                + TABLE_METERING_STATE
                + " ("
                + METERING_STATE
                + " TEXT);");

        // AUTOINCREMENT keeps ids growing across deleted rows, so an id that a parentId points to
        // is not handed to a later row while the table exists.
        database.execSQL(" CREATE TABLE IF NOT EXISTS "
                + TABLE_CURRENT_PATH
                + " ("
                + ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PARENT_ID
                + " INTEGER, "
                + SLAT
                + " REAL, "
                + SLNG
                + " REAL, "
                + DLAT
                + " REAL, "
                + DLNG
                + " REAL, "
                + DISP
                + " REAL, "
                + SECTION_INCOMPLETE
                + " INTEGER, "
                + GOOGLE_PATH
                + " INTEGER, "
                + ACKNOWLEDGED
                + " INTEGER, "
                + COL_TIMESTAMP
                + " INT8, "
                + COL_IS_MOCK
                + " INTEGER, "
                + COL_ACCURACY
                + " REAL,"
                + COL_IS_HIGH_ACCURACY
                + " INTEGER,"
                + COL_SPEED
                + " REAL,"
                + COL_ALTITUDE
                + " REAL,"
                + COL_INTERNET_AVAILABLE
                + " INTEGER,"
                + COL_BATTERY_LEVEL
                + " INTEGER);");
    }

    /**
     * Not synchronized; after close() the old instance reports a closed database and is swapped
     * for a newly opened one.
     */
    public static TDatabaseMM getInstance(Context context) {
        if (dbInstance == null) {
            dbInstance = new TDatabaseMM(context);
        } else {
            if (!dbInstance.database.isOpen()) {
                dbInstance = null;
                dbInstance = new TDatabaseMM(context);
            }
        }
        return dbInstance;
    }

    /**
     * Closes the shared connection; the next getInstance call then opens a fresh instance.
     */
    public void close() {
        database.close();
        dbHelper.close();
        System.gc();
    }

    /**
     * Returns 0 when no row exists or when reading or parsing fails.
     */
    public double getTotalDistance() {
        double totaldistance = 0;
        try {
            String[] columns = {TOTAL_DISTANCE};

            Cursor cursor = database.query(TABLE_TOTAL_DISTANCE, columns, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The value was inserted as a double into a TEXT column and comes back as text,
                // e.g. 12.5 as "12.5", hence the parse.
                totaldistance = Double.parseDouble(cursor.getString(cursor.getColumnIndex(TOTAL_DISTANCE)));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totaldistance;
    }

    /**
     * Deleting and then inserting keeps at most one row; the two steps are not in a transaction,
     * so a failed insert leaves no row and getTotalDistance then returns 0.
     */
    public void updateTotalDistance(double totalDistance) {
        try {
            deleteTotalDistance();
            ContentValues contentValues = new ContentValues();
            contentValues.put(TOTAL_DISTANCE, totalDistance);
            database.insert(TABLE_TOTAL_DISTANCE, null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int deleteTotalDistance() {
        int no = 0;
        try {
            no = database.delete(TABLE_TOTAL_DISTANCE, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return no;
    }

    /**
     * Unlike the other readers this method has no catch, so a query error reaches the caller.
     */
    public String getMetringState() {
        String[] columns = {METERING_STATE};

        Cursor cursor = database.query(TABLE_METERING_STATE, columns, null, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String choice = cursor.getString(cursor.getColumnIndex(METERING_STATE));
            cursor.close();
            return choice;
        } else {
            cursor.close();
            return OFF;
        }
    }

    /**
     * The update has no where clause and changes every row; an insert happens only when the table
     * is empty, which keeps it at one row. 1 is returned after the insert without checking the
     * insert's result.
     */
    public int updateMetringState(String choice) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(METERING_STATE, choice);
            int rowsAffected = database.update(TABLE_METERING_STATE, contentValues, null, null);
            if (rowsAffected == 0) {
                database.insert(TABLE_METERING_STATE, null, contentValues);
                rowsAffected = 1;
            }
            return rowsAffected;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Stores one segment with acknowledged set to 0 and returns its new row id, or -1 if the
     * insert fails.
     */
    public long insertCurrentPathItem(long parentId, double slat, double slng, double dlat, double dlng, double disp, int sectionIncomplete, int googlePath, long timeStamp, int isMock, double accuracy, int isHighAccuracy, double speed, double altitude, int isInternet, int batteryLevel) {
        long id = -1;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(PARENT_ID, parentId);
            contentValues.put(SLAT, slat);
            contentValues.put(SLNG, slng);
            contentValues.put(DLAT, dlat);
            contentValues.put(DLNG, dlng);
            contentValues.put(DISP, disp);
            contentValues.put(SECTION_INCOMPLETE, sectionIncomplete);
            contentValues.put(GOOGLE_PATH, googlePath);
            contentValues.put(ACKNOWLEDGED, 0);
            contentValues.put(COL_TIMESTAMP, timeStamp);
            contentValues.put(COL_IS_MOCK, isMock);
            contentValues.put(COL_ACCURACY, accuracy);
            contentValues.put(COL_IS_HIGH_ACCURACY, isHighAccuracy);
            contentValues.put(COL_SPEED, speed);
            contentValues.put(COL_ALTITUDE, altitude);
            contentValues.put(COL_INTERNET_AVAILABLE, isInternet);
            contentValues.put(COL_BATTERY_LEVEL, batteryLevel);
            id = database.insert(TABLE_CURRENT_PATH, null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public int updateCurrentPathItemSectionIncomplete(long rowId, int sectionIncomplete) {
        int rowsAffected = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(SECTION_INCOMPLETE, sectionIncomplete);
            // The id is concatenated into the where clause; 0 is returned when no row has that id
            // or the update fails.
            rowsAffected = database.update(TABLE_CURRENT_PATH, contentValues, ID + "=" + rowId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected;
    }

    public int updateCurrentPathItemSectionIncompleteAndGooglePath(long rowId, int sectionIncomplete, int googlePath) {
        int rowsAffected = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(SECTION_INCOMPLETE, sectionIncomplete);
            contentValues.put(GOOGLE_PATH, googlePath);
            // Both flags change in a single update, so a row never shows one of them changed
            // without the other.
            rowsAffected = database.update(TABLE_CURRENT_PATH, contentValues, ID + "=" + rowId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected;
    }

    public int updateCurrentPathItemAcknowledged(long rowId, int acknowledged) {
        int rowsAffected = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(ACKNOWLEDGED, acknowledged);
            // Rows set to nonzero here drop out of getCurrentPathItemsToUpload, which reads only
            // rows with acknowledged 0.
            rowsAffected = database.update(TABLE_CURRENT_PATH, contentValues, ID + "=" + rowId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected;
    }

    /**
     * Turns the list's toString, like "[1, 2, 3]", into "1, 2, 3" for an IN clause. An empty list
     * gives "in()", which SQLite accepts: no row is updated and 0 is returned.
     */
    public int updateCurrentPathItemAcknowledgedForArray(ArrayList<Long> rowId, int acknowledged) {
        int rowsAffected = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(ACKNOWLEDGED, acknowledged);
            rowsAffected = database.update(TABLE_CURRENT_PATH, contentValues, ID + " in(" + rowId.toString().substring(1, rowId.toString().length() - 1) + ")", null);
            TLog.e("rowsAffected", "=" + rowsAffected);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected;
    }

    /**
     * Reads every row regardless of acknowledgement, then groups and cuts off the result as
     * getCurrentPathItemsFromCursor does.
     */
    public ArrayList<TCurrentPathItem> getCurrentPathItemsSaved() {
        ArrayList<TCurrentPathItem> currentPathItems = new ArrayList<>();
        try {
            String[] columns = {ID, PARENT_ID, SLAT, SLNG, DLAT, DLNG, DISP, SECTION_INCOMPLETE, GOOGLE_PATH, ACKNOWLEDGED, COL_TIMESTAMP, COL_IS_MOCK, COL_ACCURACY, COL_IS_HIGH_ACCURACY, COL_SPEED, COL_ALTITUDE, COL_INTERNET_AVAILABLE, COL_BATTERY_LEVEL};
            Cursor cursor = database.query(TABLE_CURRENT_PATH, columns, null, null, null, null, null);
            currentPathItems.addAll(getCurrentPathItemsFromCursor(cursor));
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentPathItems;
    }

    /**
     * Only unacknowledged rows are read, and at most 900 items are returned per call.
     */
    public ArrayList<TCurrentPathItem> getCurrentPathItemsToUpload() {
        ArrayList<TCurrentPathItem> currentPathItems = new ArrayList<>();
        try {
            String[] columns = {ID, PARENT_ID, SLAT, SLNG, DLAT, DLNG, DISP, SECTION_INCOMPLETE, GOOGLE_PATH, ACKNOWLEDGED, COL_TIMESTAMP, COL_IS_MOCK, COL_ACCURACY, COL_IS_HIGH_ACCURACY, COL_SPEED, COL_ALTITUDE, COL_INTERNET_AVAILABLE, COL_BATTERY_LEVEL};
            Cursor cursor = database.query(TABLE_CURRENT_PATH, columns, ACKNOWLEDGED + "=0", null, null, null, null);
            currentPathItems.addAll(getCurrentPathItemsFromCursor(cursor));
            // Over the cap, the cursor is walked again from its first row and only the first 900
            // items of that list are kept; 1000 unacknowledged items yield items 1 to 900.
            if (currentPathItems.size() > 900) {
                currentPathItems.clear();
                currentPathItems.addAll(getCurrentPathItemsFromCursor(cursor).subList(0, 900));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentPathItems;
    }

    /**
     * Walks the cursor from its first row and returns top-level rows in order, each google-path
     * row directly followed by its child rows that come after it. Rows with any other parentId are
     * left out. Example: rows 1 (top-level, google path), 2 and 3 (parent 1), and 4 (top-level)
     * give 1, 2, 3, 4. A row that fails to read is skipped and the walk goes on.
     */
    public ArrayList<TCurrentPathItem> getCurrentPathItemsFromCursor(Cursor cursor) {
        ArrayList<TCurrentPathItem> currentPathItems = new ArrayList<>();
        try {
            if (cursor.getCount() > 0) {

                int colId;
                int colParentId;
                int colSlat;
                int colSlng;
                int colDlat;
                int colDlng;
                int colSectionIncomplete;
                int colGooglePath;
                int colAcknowledged;
                int colDisp;
                int colTimestamp;
                int colIsMock;
                int colAccuracy;
                int colIsHighAccuracy;
                int colSpeed;
                int colAltitude;
                int colIsInternet;
                int colBatteryLevel;

                colId = cursor.getColumnIndex(ID);
                colParentId = cursor.getColumnIndex(PARENT_ID);
                colSlat = cursor.getColumnIndex(SLAT);
                colSlng = cursor.getColumnIndex(SLNG);
                colDlat = cursor.getColumnIndex(DLAT);
                colDlng = cursor.getColumnIndex(DLNG);
                colSectionIncomplete = cursor.getColumnIndex(SECTION_INCOMPLETE);
                colGooglePath = cursor.getColumnIndex(GOOGLE_PATH);
                colAcknowledged = cursor.getColumnIndex(ACKNOWLEDGED);
                colDisp = cursor.getColumnIndex(DISP);
                colTimestamp = cursor.getColumnIndex(COL_TIMESTAMP);
                colIsMock = cursor.getColumnIndex(COL_IS_MOCK);
                colAccuracy = cursor.getColumnIndex(COL_ACCURACY);
                colIsHighAccuracy = cursor.getColumnIndex(COL_IS_HIGH_ACCURACY);
                colSpeed = cursor.getColumnIndex(COL_SPEED);
                colAltitude = cursor.getColumnIndex(COL_ALTITUDE);
                colIsInternet = cursor.getColumnIndex(COL_INTERNET_AVAILABLE);
                colBatteryLevel = cursor.getColumnIndex(COL_BATTERY_LEVEL);

                // Remembers the google-path row's position so the outer walk can resume from it
                // after the inner scan.
                int currentCursorPosition = -1;
                long parentId = 0;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    try {
                        // A nonzero flag ends the whole outer walk, so no row after it is
                        // returned, even a complete one.
                        if (0 != cursor.getInt(colSectionIncomplete)) {
                            break;
                        }
                        TCurrentPathItem currentPathItem = new TCurrentPathItem(cursor.getLong(colId), cursor.getLong(colParentId), cursor.getDouble(colSlat), cursor.getDouble(colSlng), cursor.getDouble(colDlat), cursor.getDouble(colDlng), cursor.getDouble(colDisp), cursor.getInt(colSectionIncomplete), cursor.getInt(colGooglePath), cursor.getInt(colAcknowledged), cursor.getLong(colTimestamp), cursor.getInt(colIsMock), cursor.getDouble(colAccuracy), cursor.getInt(colIsHighAccuracy), cursor.getDouble(colSpeed), cursor.getDouble(colAltitude), cursor.getInt(colIsInternet), cursor.getInt(colBatteryLevel));
                        if (-1 == currentPathItem.parentId) {
                            currentPathItems.add(currentPathItem);
                        }
                        // Only rows flagged exactly 1 start a child scan; other values are handled
                        // as plain rows.
                        if (1 == currentPathItem.googlePath) {
                            parentId = currentPathItem.id;
                            currentCursorPosition = cursor.getPosition();
                            // Moving to the current position changes nothing, so the inner scan
                            // starts at the google-path row itself; that row is added again only
                            // if its parentId equals its own id.
                            cursor.moveToPosition(currentCursorPosition);
                            while (!cursor.isAfterLast()) {
                                try {
                                    // An incomplete row ends only this inner scan; the outer walk
                                    // reaches the same row later and stops there.
                                    if (0 != cursor.getInt(colSectionIncomplete)) {
                                        break;
                                    }
                                    TCurrentPathItem currentPathItemChild = new TCurrentPathItem(cursor.getLong(colId), cursor.getLong(colParentId), cursor.getDouble(colSlat), cursor.getDouble(colSlng), cursor.getDouble(colDlat), cursor.getDouble(colDlng), cursor.getDouble(colDisp), cursor.getInt(colSectionIncomplete), cursor.getInt(colGooglePath), cursor.getInt(colAcknowledged), cursor.getLong(colTimestamp), cursor.getInt(colIsMock), cursor.getDouble(colAccuracy), cursor.getInt(colIsHighAccuracy), cursor.getDouble(colSpeed), cursor.getDouble(colAltitude), cursor.getInt(colIsInternet), cursor.getInt(colBatteryLevel));
                                    if (parentId == currentPathItemChild.parentId) {
                                        currentPathItems.add(currentPathItemChild);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                cursor.moveToNext();
                            }
                            // Returning to the google-path row lets the outer moveToNext continue
                            // with the next row; the outer walk then visits the children again but
                            // skips them, because their parentId is not -1.
                            cursor.moveToPosition(currentCursorPosition);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentPathItems;
    }

    /**
     * Keeps everything while 1 to 799 items wait for upload; otherwise it removes all rows,
     * unacknowledged ones included, then drops and recreates the table with the current columns.
     * Counts come from getCurrentPathItemsToUpload, so they are capped at 900 and stop at an
     * incomplete row. Example: 0 or 850 waiting items clear the table, while 500 keep it.
     */
    public void deleteCurrentPathTable() {
        try {
            if (getCurrentPathItemsToUpload().size() < 800 && !(getCurrentPathItemsToUpload().isEmpty())) {
            } else {
                database.delete(TABLE_CURRENT_PATH, null, null);
                // Dropping the table also discards its AUTOINCREMENT counter, so ids restart in
                // the recreated table.
                database.execSQL("DROP TABLE " + TABLE_CURRENT_PATH);
                createAllTables(database);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same keep-or-clear rule as deleteCurrentPathTable, but only the rows are deleted, so the
     * table, its columns and its id counter remain.
     */
    public void deleteAllCurrentPathItems() {
        try {
            if (getCurrentPathItemsToUpload().size() < 800 && !(getCurrentPathItemsToUpload().isEmpty())) {
            } else {
                database.delete(TABLE_CURRENT_PATH, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the database file; both onCreate and onUpgrade only create missing tables.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            createAllTables(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            onCreate(database);
        }
    }
}
