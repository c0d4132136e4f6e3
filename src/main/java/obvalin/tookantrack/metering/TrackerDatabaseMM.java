/*
 * Keeps the meter state on the device in one SQLite database, reached through one shared instance,
 * with three tables: a single total-distance row, a single meter on/off row, and a log of path
 * segments. Segments are written with their acknowledged flag at 0, read back grouped as parent
 * rows followed by their child legs, and flagged once the server has taken them. Every call works
 * on the one open handle made when the instance is built, so after close() callers must call
 * getInstance() again before any further use. Most methods catch and print exceptions and return a
 * default instead of throwing.
 */
package obvalin.tookantrack.metering;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import obvalin.tookantrack.metering.datastructure.TrackerCurrentPathItem;
import obvalin.tookantrack.utils.TrackerLog;

public class TrackerDatabaseMM {

    // METER MAP TABLE
    public static final String ON = "t_on", OFF = "t_off";// METER MAP Meter on Meter off
    private static final String DATABASE_NAME = "t_metermap_database", TABLE_TOTAL_DISTANCE = "t_table_total_distance", TOTAL_DISTANCE = "t_total_distance", TABLE_METERING_STATE = "t_table_metering_state", METERING_STATE = "t_metering_state", TABLE_CURRENT_PATH = "t_table_current_path", ID = "t_id", PARENT_ID = "t_parent_id", SLAT = "t_slat", SLNG = "t_slng", DLAT = "t_dlat", DLNG = "t_dlng", DISP = "t_disp", SECTION_INCOMPLETE = "t_section_incomplete", GOOGLE_PATH = "t_google_path", ACKNOWLEDGED = "t_acknowledged";//status for current path
    private static final String COL_TIMESTAMP = "t_timestamp";
    private static final String COL_IS_MOCK = "t_is_mock";
    private static final String COL_ACCURACY = "t_accuracy";
    private static final String COL_IS_HIGH_ACCURACY = "t_is_high_accuracy";
    private static final String COL_SPEED = "t_speed";
    private static final String COL_ALTITUDE = "t_altitude";
    private static final String COL_INTERNET_AVAILABLE = "t_is_internet_available";
    private static final String COL_BATTERY_LEVEL = "t_battery_level";
    private static final int DATABASE_VERSION = 2;
    // TABLE_METERING_STATE // meter on(T_ON) or meter off(T_OFF)
    private static TrackerDatabaseMM dbInstance;
    private DbHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * The tables are created here as well as in the helper's onCreate, so they exist on every
     * open, whatever version callback the helper ran.
     */
    private TrackerDatabaseMM(Context context) {
        dbHelper = new DbHelper(context);
        database = dbHelper.getWritableDatabase();
        createAllTables(database);
    }

    private static void createAllTables(SQLiteDatabase database) {
        database.execSQL(" CREATE TABLE IF NOT EXISTS " + TABLE_TOTAL_DISTANCE + " (" + TOTAL_DISTANCE + " TEXT" + ");");
        database.execSQL(" CREATE TABLE IF NOT EXISTS " + TABLE_METERING_STATE + " (" + METERING_STATE + " TEXT" + ");");
        // Every current-path column is created in this one statement; readers fetch columns by
        // name, so a column added here also has to be added to the column lists in the two read
        // methods.
        database.execSQL(" CREATE TABLE IF NOT EXISTS " + TABLE_CURRENT_PATH + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", " + PARENT_ID + " INTEGER" + ", " + SLAT + " REAL" + ", " + SLNG + " REAL" + ", " + DLAT + " REAL" + ", " + DLNG + " REAL" + ", " + DISP + " REAL" + ", " + SECTION_INCOMPLETE + " INTEGER" + ", " + GOOGLE_PATH + " INTEGER" + ", " + ACKNOWLEDGED + " INTEGER" + ", " + COL_TIMESTAMP + " INT8" + ", " + COL_IS_MOCK + " INTEGER" + ", " + COL_ACCURACY + " REAL" + "," + COL_IS_HIGH_ACCURACY + " INTEGER" + "," + COL_SPEED + " REAL" + "," + COL_ALTITUDE + " REAL" + "," + COL_INTERNET_AVAILABLE + " INTEGER" + "," + COL_BATTERY_LEVEL + " INTEGER" + ");");
    }

    /**
     * A cached instance whose handle was closed, for example by close(), is replaced by a new one,
     * so callers get an open database as long as they call this again after closing.
     */
    public static TrackerDatabaseMM getInstance(Context context) {
        if (dbInstance == null) {
            dbInstance = new TrackerDatabaseMM(context);
        } else if (!dbInstance.database.isOpen()) {
            dbInstance = null;
            dbInstance = new TrackerDatabaseMM(context);
        }
        return dbInstance;
    }

    /**
     * Closing the handle makes isOpen() false, which is the test getInstance() uses to rebuild the
     * instance on its next call.
     */
    public void close() {
        database.close();
        dbHelper.close();
        System.gc();
    }

    /**
     * TOTAL DISTANCE
     */
    public double getTotalDistance() {
        // The column is TEXT while a double is written into it, so the stored value is read back
        // as a string and parsed; a parse failure falls into the catch and 0 is returned, the same
        // as when the table is empty.
        double totaldistance = 0;
        try {
            String[] columns = {TOTAL_DISTANCE};
            Cursor cursor = database.query(TABLE_TOTAL_DISTANCE, columns, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                totaldistance = Double.parseDouble(cursor.getString(cursor.getColumnIndex(TOTAL_DISTANCE)));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totaldistance;
    }

    /**
     * Deleting before inserting keeps at most one row, which is why the read only looks at the
     * first row.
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
        int rowsAffected = 0;
        try {
            rowsAffected = database.delete(TABLE_TOTAL_DISTANCE, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected;
    }

    /**
     * METERING STATE
     */
    public String getMetringState() {
        // No state row gives OFF, so a fresh install starts with the meter off; this method has no
        // try block, so database errors reach the caller.
        String choice;
        String[] columns = {METERING_STATE};
        Cursor cursor = database.query(TABLE_METERING_STATE, columns, null, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            choice = cursor.getString(cursor.getColumnIndex(METERING_STATE));
        } else {
            choice = OFF;
        }
        cursor.close();
        return choice;
    }

    public int updateMetringState(String choice) {
        int rowsAffected = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(METERING_STATE, choice);
            // The update has no where clause and so rewrites every row; only when nothing was
            // updated is a row inserted, which keeps the table at one row.
            rowsAffected = database.update(TABLE_METERING_STATE, contentValues, null, null);
            if (rowsAffected == 0) {
                database.insert(TABLE_METERING_STATE, null, contentValues);
                rowsAffected = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected;
    }

    /**
     * CURRENT PATH
     */
    public long insertCurrentPathItem(long parentId, double slat, double slng, double dlat, double dlng, double displacement, int sectionIncomplete, int googlePath, long timeStamp, int isMock, double accuracy, int isHighAccuracy, double speed, double altitude, int isInternet, int batteryLevel) {
        // Stays -1 when the insert fails, either through the -1 the insert itself returns or
        // through the catch below, so callers can test for -1.
        long id = -1;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(PARENT_ID, parentId);//to track through which id this point belongs to
            contentValues.put(SLAT, slat);//start latitude
            contentValues.put(SLNG, slng);//start longitude
            contentValues.put(DLAT, dlat);//drop latitude
            contentValues.put(DLNG, dlng);//drop longitude
            contentValues.put(DISP, displacement);//displacement between 2 points
            contentValues.put(SECTION_INCOMPLETE, sectionIncomplete);//current segment/section is incomplete or complete
            contentValues.put(GOOGLE_PATH, googlePath);//states if the path is taken using HERE api or google api
            contentValues.put(ACKNOWLEDGED, 0);//if data has been uploaded/synced to server
            contentValues.put(COL_TIMESTAMP, timeStamp);
            contentValues.put(COL_IS_MOCK, isMock);
            contentValues.put(COL_ACCURACY, accuracy);
            contentValues.put(COL_IS_HIGH_ACCURACY, isHighAccuracy);
            contentValues.put(COL_SPEED, speed);
            contentValues.put(COL_ALTITUDE, altitude);
            contentValues.put(COL_INTERNET_AVAILABLE, isInternet);
            contentValues.put(COL_BATTERY_LEVEL, batteryLevel);
            // Each new row starts with ACKNOWLEDGED at 0, which is the value the upload query
            // selects on.
            id = database.insert(TABLE_CURRENT_PATH, null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public int updateCurrentPathItemSectionIncomplete(long id, int sectionIncomplete) {
        int rowsAffected = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(SECTION_INCOMPLETE, sectionIncomplete);
            // The id is the primary key, so this matches at most one row and returns 0 or 1.
            rowsAffected = database.update(TABLE_CURRENT_PATH, contentValues, ID + "=" + id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected;
    }

    public int updateCurrentPathItemSectionIncompleteAndGooglePath(long id, int sectionIncomplete, int googlePath) {
        int rowsAffected = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(SECTION_INCOMPLETE, sectionIncomplete);
            contentValues.put(GOOGLE_PATH, googlePath);
            rowsAffected = database.update(TABLE_CURRENT_PATH, contentValues, ID + "=" + id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected;
    }

    public int updateCurrentPathItemAcknowledged(long id, int acknowledged) {
        int rowsAffected = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(ACKNOWLEDGED, acknowledged);
            rowsAffected = database.update(TABLE_CURRENT_PATH, contentValues, ID + "=" + id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected;
    }

    /**
     * Sets one acknowledged value on a whole batch of ids in a single update, for example after a
     * batch from getCurrentPathItemsToUpload has been sent.
     */
    public int updateCurrentPathItemAcknowledgedForArray(ArrayList<Long> itemIds, int acknowledged) {
        int rowsAffected = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(ACKNOWLEDGED, acknowledged);
            // The id list is turned into SQL text by dropping the brackets from
            // ArrayList.toString(). For example, [3, 7] becomes "3, 7", giving "t_id in(3, 7)". An
            // empty list gives "in()", which SQLite accepts: no row is updated and 0 is returned.
            rowsAffected = database.update(TABLE_CURRENT_PATH, contentValues, ID + " in(" + itemIds.toString().substring(1, itemIds.toString().length() - 1) + ")", null);
            TrackerLog.e("rowsAffected", "=" + rowsAffected);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected;
    }

    public ArrayList<TrackerCurrentPathItem> getCurrentPathItemsSaved() {
        ArrayList<TrackerCurrentPathItem> trackerCurrentPathItems = new ArrayList<>();
        try {
            String[] columns = {ID, PARENT_ID, SLAT, SLNG, DLAT, DLNG, DISP, SECTION_INCOMPLETE, GOOGLE_PATH, ACKNOWLEDGED, COL_TIMESTAMP, COL_IS_MOCK, COL_ACCURACY, COL_IS_HIGH_ACCURACY, COL_SPEED, COL_ALTITUDE, COL_INTERNET_AVAILABLE, COL_BATTERY_LEVEL};
            Cursor cursor = database.query(TABLE_CURRENT_PATH, columns, null, null, null, null, null);
            trackerCurrentPathItems.addAll(getCurrentPathItemsFromCursor(cursor));
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return trackerCurrentPathItems;
    }

    //this will be used for getting data to upload to server
    public ArrayList<TrackerCurrentPathItem> getCurrentPathItemsToUpload() {
        ArrayList<TrackerCurrentPathItem> trackerCurrentPathItems = new ArrayList<>();
        try {
            String[] columns = {ID, PARENT_ID, SLAT, SLNG, DLAT, DLNG, DISP, SECTION_INCOMPLETE, GOOGLE_PATH, ACKNOWLEDGED, COL_TIMESTAMP, COL_IS_MOCK, COL_ACCURACY, COL_IS_HIGH_ACCURACY, COL_SPEED, COL_ALTITUDE, COL_INTERNET_AVAILABLE, COL_BATTERY_LEVEL};
            // Only rows whose acknowledged flag is still 0 are read, and they go through the same
            // parent and child grouping as getCurrentPathItemsSaved.
            Cursor cursor = database.query(TABLE_CURRENT_PATH, columns, ACKNOWLEDGED + "=" + 0, null, null, null, null);
            trackerCurrentPathItems.addAll(getCurrentPathItemsFromCursor(cursor));

            // When more than 900 items come back, the list is built again from a second pass over
            // the same cursor and cut to its first 900 entries, so one batch never holds more than
            // 900.
            if( trackerCurrentPathItems.size()>900){
                trackerCurrentPathItems.clear();
                trackerCurrentPathItems.addAll(getCurrentPathItemsFromCursor(cursor).subList(0,900));
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return trackerCurrentPathItems;
    }

    /**
     * Walks the cursor once in row order, adding each parent row (parentId -1) and, for each row
     * with googlePath 1, the rows after it whose parentId is that row's id. Example: rows 1
     * (parent -1, googlePath 1), 2 (parent 1), 3 (parent 1), 4 (parent -1, googlePath 0) give 1,
     * 2, 3, 4; rows 2 and 3 come from the scan started at row 1. Rows that match neither case are
     * never added on their own.
     */
    public ArrayList<TrackerCurrentPathItem> getCurrentPathItemsFromCursor(Cursor cursor) {
        ArrayList<TrackerCurrentPathItem> trackerCurrentPathItems = new ArrayList<>();

        try {
            if (cursor.getCount() > 0) {

                int idIndex = cursor.getColumnIndex(ID);
                int parentIDIndex = cursor.getColumnIndex(PARENT_ID);
                int slatIndex = cursor.getColumnIndex(SLAT);
                int slngIndex = cursor.getColumnIndex(SLNG);
                int dlatIndex = cursor.getColumnIndex(DLAT);
                int dlngIndex = cursor.getColumnIndex(DLNG);
                int section_incompleteindex = cursor.getColumnIndex(SECTION_INCOMPLETE);
                int google_pathIndex = cursor.getColumnIndex(GOOGLE_PATH);
                int acknowledgedIndex = cursor.getColumnIndex(ACKNOWLEDGED);
                int dispIndex = cursor.getColumnIndex(DISP);

                int isMockIndex = cursor.getColumnIndex(COL_IS_MOCK);
                int timeStampIndex = cursor.getColumnIndex(COL_TIMESTAMP);
                int accuracyIndex = cursor.getColumnIndex(COL_ACCURACY);
                int isHighAccuracyIndex = cursor.getColumnIndex(COL_IS_HIGH_ACCURACY);
                int speedIndex = cursor.getColumnIndex(COL_SPEED);
                int altitudeIndex = cursor.getColumnIndex(COL_ALTITUDE);
                int internetIndex = cursor.getColumnIndex(COL_INTERNET_AVAILABLE);
                int batteryIndex = cursor.getColumnIndex(COL_BATTERY_LEVEL);
                int currentCursorPosition = -1;
                long parentID = 0;
                // getCount() above does not move the cursor, so it is placed on the first row here
                // before the loop steps through it.
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    try {

                        // The first row whose section is marked incomplete ends the whole walk,
                        // and what has been gathered up to that row is returned; rows after it are
                        // not read, even if they are complete.
                        if (0 != cursor.getInt(section_incompleteindex)) {
                            return trackerCurrentPathItems;
                        }
                        TrackerCurrentPathItem trackerCurrentPathItem = new TrackerCurrentPathItem(cursor.getLong(idIndex), cursor.getLong(parentIDIndex), cursor.getDouble(slatIndex), cursor.getDouble(slngIndex), cursor.getDouble(dlatIndex), cursor.getDouble(dlngIndex), cursor.getDouble(dispIndex), cursor.getInt(section_incompleteindex), cursor.getInt(google_pathIndex), cursor.getInt(acknowledgedIndex),
                                cursor.getLong(timeStampIndex), cursor.getInt(isMockIndex), cursor.getDouble(accuracyIndex), cursor.getInt(isHighAccuracyIndex), cursor.getDouble(speedIndex), cursor.getDouble(altitudeIndex), cursor.getInt(internetIndex), cursor.getInt(batteryIndex));

                        // A row can be added here as a parent and also start the child scan below,
                        // since the two tests are separate.
                        if (-1 == trackerCurrentPathItem.parentId) {
                            //it is the parent
                            trackerCurrentPathItems.add(trackerCurrentPathItem);
                        }
                        if (1 == trackerCurrentPathItem.googlePath) {
                            //this parent has child rows, collect them
                            parentID = trackerCurrentPathItem.id;
                            //scan forward from here and pick up all records whose parent_id is the id of this row
                            currentCursorPosition = cursor.getPosition();
                            cursor.moveToPosition(currentCursorPosition);
                            // The scan starts on the parent row itself; that row is only added
                            // again if its parentId equals its own id.
                            do {
                                try {
                                    // An incomplete row ends only this child scan; the outer loop
                                    // returns when it reaches the same row.
                                    if (0 != cursor.getInt(section_incompleteindex)) {
                                        break;
                                    }
                                    TrackerCurrentPathItem trackerCurrentPathItemGoogleLegs = new TrackerCurrentPathItem(cursor.getLong(idIndex), cursor.getLong(parentIDIndex), cursor.getDouble(slatIndex), cursor.getDouble(slngIndex), cursor.getDouble(dlatIndex), cursor.getDouble(dlngIndex), cursor.getDouble(dispIndex), cursor.getInt(section_incompleteindex), cursor.getInt(google_pathIndex), cursor.getInt(acknowledgedIndex),
                                            cursor.getLong(timeStampIndex), cursor.getInt(isMockIndex), cursor.getDouble(accuracyIndex), cursor.getInt(isHighAccuracyIndex), cursor.getDouble(speedIndex), cursor.getDouble(altitudeIndex), cursor.getInt(internetIndex), cursor.getInt(batteryIndex));
                                    if (parentID == trackerCurrentPathItemGoogleLegs.parentId) {
                                        trackerCurrentPathItems.add(trackerCurrentPathItemGoogleLegs);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (cursor.moveToNext());
                            // Going back to the saved row means the moveToNext below goes on from
                            // the row after the parent, so the child rows are visited again by the
                            // outer loop but only added there if they are parents themselves.
                            cursor.moveToPosition(currentCursorPosition);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The move is made even when building the item failed, so one bad row does not
                    // stop the loop.
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return trackerCurrentPathItems;
    }

    /**
     * Returns early when the upload query finds between 1 and 799 unacknowledged items; with none,
     * or with 800 or more, every row is deleted, the table is dropped and then created again
     * through createAllTables. Each check calls the query again, so the table is read twice.
     */
    public void deleteCurrentPathTable() {
        try {
            if (getCurrentPathItemsToUpload().size() < 800 && !(getCurrentPathItemsToUpload().isEmpty())) {
                return;
            }
            // After the delete the table is dropped, and createAllTables has to run straight after
            // so later inserts and queries still find the table.
            database.delete(TABLE_CURRENT_PATH, null, null);
            database.execSQL("DROP TABLE " + TABLE_CURRENT_PATH);
            createAllTables(database);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same guard as deleteCurrentPathTable but only deletes the rows, and the table is
     * kept.
     */
    public void deleteAllCurrentPathItems() {
        try {
            if (getCurrentPathItemsToUpload().size() < 800 && !(getCurrentPathItemsToUpload().isEmpty())) {
                return;
            }
            database.delete(TABLE_CURRENT_PATH, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the file named by DATABASE_NAME at DATABASE_VERSION and runs createAllTables when the
     * file is first created.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase database) {
            createAllTables(database);
        }

        /**
         * An upgrade reruns the CREATE TABLE IF NOT EXISTS statements, so a missing table is
         * created and existing tables and their rows are left as they are.
         */
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            onCreate(database);
        }
    }
}
