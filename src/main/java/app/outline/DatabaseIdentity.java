/*
 * Reads or creates the database's persistent id, stored under the setting key "_database_id", and
 * returns it as a JSON string. The result also reports whether a new id was made because none
 * existed. With resetId a fresh UUID is always written; otherwise an existing value is reused, and
 * a new one is stored only if none is found.
 */
package app.outline;

import app.db.DatabaseAccess;
import com.google.gson.Gson;
import java.sql.Connection;

public class DatabaseIdentity {

    public static final class DatabaseIdResult {

        public String json = "";
        public boolean created = false;

        public DatabaseIdResult(String json, boolean created) {
            this.json = json;
            this.created = created;
        }
    }

    public static DatabaseIdResult loadDatabaseId(DatabaseAccess dbaccess, Connection conn, boolean resetId) {

        boolean created = false;
        
        String databaseId = "";

        Gson converter = new Gson();

        // A reset replaces any stored id yet reports created as false; created is true only when
        // no id existed and no reset was asked for.
        if (resetId) {
            created = false;
            databaseId = dbaccess.newUuid();
            dbaccess.putSettingValue(conn, "_database_id", databaseId, true);
        } else {
            created = true;
            databaseId = dbaccess.getSettingValue(conn, "_database_id");
            if (databaseId == null) {
                databaseId = dbaccess.newUuid();
                dbaccess.putSettingValue(conn, "_database_id", databaseId, true);
            } else {
                created = false;
            }
        }
        
        // Gson writes the String as a quoted JSON literal, so abc becomes "abc" with the quotes
        // included.
        String response = converter.toJson(databaseId);
        return new DatabaseIdResult(response, created);
    }
}
