/*
 * Finds which existing columns of a SQLite table also appear in a new column list, so a rebuild
 * can copy just those. The schema text is parsed by hand, and table_info supplies the real
 * columns.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class SchemaUtils {

    private SchemaUtils() {
    }

    /**
     * The columns of table that the schema (a CREATE TABLE column list such as "a TEXT, b INTEGER")
     * also names, in the table's order: the columns whose data a rebuild can copy.
     */
    public static List<String> getColumnNames(SQLiteDatabase db, String table, String schema) {
        List<String> wanted = new ArrayList<>();
        for (String column : schema.split(",")) {
            String trimmed = column.trim();
            if (!trimmed.isEmpty()) {
                // The first word of each entry is its name: " b INTEGER NOT NULL" trims to "b
                // INTEGER NOT NULL" and yields "b".
                wanted.add(trimmed.split("\\s+")[0]);
            }
        }
        List<String> columns = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT name FROM pragma_table_info(?)", new String[]{table});
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                // The match is exact and case-sensitive. A missing table gives no rows, so the
                // result is an empty list.
                if (wanted.contains(name)) {
                    columns.add(name);
                }
            }
        } finally {
            cursor.close();
        }
        return columns;
    }
}
