/*
 * Turns one relation template, looked up by id, into a compact JSON object string.
 * buildAnnotationJson starts from a default object with every key already present and overwrites
 * those keys only when the template is found. Callers therefore always get the same key set, and
 * they read "r" to tell a real record from the defaults.
 */
package app.outline;

import app.db.DatabaseAccess;
import app.db.model.Bookmark;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.sql.Connection;

public class AnnotationJson {

    /*
        tn : STR, // relation template name
        n : STR, // path
        b : STR, // name
        t : STR,
        u : STR,
        o : STR,
        v : INT, // rank
        r : INT, // 1 if the record exists
    */
    private static JsonObject newEmptyAnnotation() {
        JsonObject item = new JsonObject();

        item.addProperty("tn", "");
        item.addProperty("n", "");
        item.addProperty("b", "");
        item.addProperty("t", "");
        item.addProperty("u", "");
        item.addProperty("o", "");
        // Default rank used when no template is loaded; a found record replaces it with its own
        // rank.
        item.addProperty("v", Integer.valueOf(999999999));
        item.addProperty("r", Integer.valueOf(0));

        return item;
    }

    public static String buildAnnotationJson(DatabaseAccess dbaccess, Connection conn, int templateId) {

        Gson converter = new Gson();

        JsonObject item = newEmptyAnnotation();

        // A negative id skips the lookup entirely, so -1 returns the default object with "r" 0 and
        // never touches the database.
        if (templateId >= 0) {
            Bookmark record = dbaccess.getRelationTemplate(conn, templateId);
            if (record != null) {
                item.addProperty("tn", record.getTemplateName());
                item.addProperty("n", record.getPath());
                item.addProperty("b", record.getName());
                item.addProperty("t", record.getKind());
                item.addProperty("u", record.getMemo());
                item.addProperty("o", record.getProperties());

                item.addProperty("v", Integer.valueOf(record.getRank()));

                item.addProperty("r", Integer.valueOf(1)); // valid record                    
            }
        }

        return converter.toJson(item);
    }
}
