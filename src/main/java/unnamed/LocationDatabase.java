package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for maintaining a simple database.
 * Stores latitude and longitude of the last known user location
 * and whether the user is in China.
 */

public class LocationDatabase extends SQLiteOpenHelper {

    /**
     * Set by the constructor, so getInstance hands back that first object on later calls.
     */
    private static LocationDatabase instance;
    //Column Names
    private final String isInChinaColumn = "isInChina";
    private final String latColumn = "lat";
    private final String lngColumn = "lng";
    /**
     * Entries are split on ", " in getColumnNames, so the separators here decide which column
     * names that method finds.
     */
    private String tableSchema = isInChinaColumn + " TEXT, "+ latColumn + " DOUBLE, " + lngColumn + " DOUBLE";

    private LocationDatabase(Context context) {
        // Raising this version number makes onUpgrade run on existing installs.
        super(context, "location.db", null, 1);
        instance = this;
    }

    /**
     * Synchronized so two threads cannot both construct an instance.
     */
    public static synchronized LocationDatabase getInstance(Context context) {
        if (instance == null) return new LocationDatabase(context);
        return instance;
    }

    /**
     * If the database does not yet exist, create it.
     *
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE_QUERY = "CREATE TABLE location(" +
                tableSchema + ")";
        db.execSQL(CREATE_TABLE_QUERY);
    }

    /**
     * Database upgrade callback method. If the database is upgraded, ensure that any unchanged
     * columns keep their values.
     *
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        //Backup Original Values
        String columns = TextUtils.join(", ", getColumnNames(db, "location"));
        // The table is renamed first so its rows survive recreating it with the current schema.
        db.execSQL("ALTER TABLE location RENAME TO location_backup");
        //Create Db And Insert Values
        db.execSQL("CREATE TABLE location(" + tableSchema + ")");
        // Only columns found by getColumnNames are copied; any other new column starts as NULL.
        db.execSQL("INSERT INTO location(" + columns + ") SELECT " + columns + " FROM location_backup");
        //Drop Unused Tables
        db.execSQL("DROP TABLE location_backup");
    }


    /**
     * Get a list of columns currently in the database. DB schema can then be compared and only
     * columns already found in the existing version of db can be restored.
     *
     * @param db
     * @param table
     * @return
     */
    private List<String> getColumnNames(SQLiteDatabase db, String table) {
        List<String> list = new ArrayList<>();
        // Matches each existing column against the first word of every ", "-separated entry of
        // tableSchema.
        Cursor cursor = db.rawQuery("pragma table_info(" + table + ");", null);
        String[] columns = tableSchema.split(", ");
        while (cursor.moveToNext()) {
            String colName = cursor.getString(cursor.getColumnIndex("name"));
            for (String column : columns) {
                String columnName = column.split(" ")[0];
                if (colName.equals(columnName)) {
                    list.add(colName);
                    break;
                }
            }
        }
        cursor.close();
        return list;
    }

    public void addLastKnowLocation(Location location) {
        SQLiteDatabase db = this.getWritableDatabase();
        //Location will only be updated with the latest information,
        //This table therefore only has one row
        ContentValues values = new ContentValues();
        values.put(latColumn, location.getLatitude());
        values.put(lngColumn, location.getLongitude());
        // Updates every row and inserts only when none exist, so these writers keep the table at
        // one row.
        int rowAffected = db.update("location", values, null, null);
        if (rowAffected == 0) {
            // A freshly inserted row has isInChina NULL until setIsInChina runs.
            db.insert("location", null, values);
        }
    }

    public Location getLastKnowLocation() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select lat,lng from location", null);
        // && binds tighter than ||. Null is returned when there is no row, or when latitude and
        // longitude are both 0; (0, 0) counts as no location.
        if (!cursor.moveToFirst() || cursor.getDouble(0) == 0 && cursor.getDouble(1) == 0) {
            cursor.close();
            return null;
        }
        Location location = new Location("");
        location.setLatitude(cursor.getDouble(0));
        location.setLongitude(cursor.getDouble(1));
        cursor.close();
        return location;
    }

    public void setIsInChina(boolean isInChina) {
        SQLiteDatabase db = this.getWritableDatabase();
        //Location will only be updated with the latest information,
        //This table therefore only has one row
        ContentValues values = new ContentValues();
        // Stored as 1 or -1. isInChina() tests > 0, so -1, NULL and a missing row all read as
        // false.
        values.put(isInChinaColumn, isInChina ? 1 : -1);
        int rowAffected = db.update("location", values, null, null);
        if (rowAffected == 0) {
            db.insert("location", null, values);
        }
    }

    /**
     * Any database error also yields false.
     */
    public boolean isInChina() {
        boolean isInChina = false;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("select isInChina from location", null);
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) isInChina = true;
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isInChina;
    }

}
