/*
 * Builds a JSON object string for one item template looked up by id, mapping its template name,
 * value, label, description and properties to short keys. Every key is filled with a default
 * first, so a missing or negative id still yields the full key set with "r" 0.
 */
package app.outline;

import app.db.DatabaseAccess;
import app.db.model.TagRecord;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.sql.Connection;

public class NoteJson {

    /*
            tn : STR, // item template name
            n : STR,
            t : STR,
            u : STR,
            o : STR,
            r : INT, // 1 if the record exists
    */
    private static JsonObject newEmptyNote() {
        JsonObject item = new JsonObject();

        item.addProperty("tn", "");
        item.addProperty("n", "");
        item.addProperty("t", "");
        item.addProperty("u", "");
        item.addProperty("o", "");
        item.addProperty("r", Integer.valueOf(0));

        return item;
    }

    public static String buildNoteJson(DatabaseAccess dbaccess, Connection conn, int templateId) {

        Gson converter = new Gson();

        JsonObject item = newEmptyNote();

        // Negative ids never reach the database; "r" becomes 1 only when getItemTemplate returns a
        // record.
        if (templateId >= 0) {
            TagRecord tag = dbaccess.getItemTemplate(conn, templateId);
            if (tag != null) {
                item.addProperty("tn", tag.getTemplateName());
                item.addProperty("n", tag.getValue());
                item.addProperty("t", tag.getLabel());
                item.addProperty("u", tag.getDescription());
                item.addProperty("o", tag.getProperties());
                item.addProperty("r", Integer.valueOf(1)); // valid record                    
            }
        }

        return converter.toJson(item);
    }

}
