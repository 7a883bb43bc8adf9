/*
 * Builds a JSON object string for one item: its name, description, URL, properties and template
 * id. A second lookup adds the name of that template. Every key starts with a default, so callers
 * always receive the same shape and read "r" to learn whether the item was found.
 */
package app.outline;

import app.db.DatabaseAccess;
import app.db.model.BookInfo;
import app.db.model.TagRecord;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.sql.Connection;

public class SectionJson {

    /*
        n : STR, // name
        t : STR,
        u : STR,
        ti : INT, // item template id, -1 if none
        tn : STR, // item template name
        o : STR,
        r : INT, // 1 if the record exists
    */
    private static JsonObject newEmptyItem() {
        JsonObject item = new JsonObject();

        item.addProperty("n", "");
        item.addProperty("t", "");
        item.addProperty("u", "");
        item.addProperty("ti", Integer.valueOf(-1));
        item.addProperty("tn", "");
        item.addProperty("o", "");
        item.addProperty("r", Integer.valueOf(0));

        return item;
    }

    public static String buildSectionJson(DatabaseAccess dbaccess, Connection conn, int id) {

        Gson converter = new Gson();

        JsonObject item = newEmptyItem();

        if (id >= 0) {
            BookInfo section = dbaccess.getItem(conn, id);
            if (section != null) {
                int templateId = section.getTemplateId();

                item.addProperty("n", section.getName());
                item.addProperty("t", section.getDescription());
                item.addProperty("u", section.getUrl());
                // "ti" is copied from the item even when it is negative or the template lookup
                // fails; in those cases "tn" keeps its empty default.
                item.addProperty("ti", Integer.valueOf(templateId));

                // The template is queried only for a non-negative id, so templateId -1 leaves "tn"
                // as "" without a second query.
                TagRecord tag = (templateId >= 0) ? dbaccess.getItemTemplate(conn, templateId) : null;
                if (tag != null) {
                    item.addProperty("tn", tag.getTemplateName());
                }

                item.addProperty("o", section.getProperties());
                item.addProperty("r", Integer.valueOf(1)); // valid record                    
            }
        }

        return converter.toJson(item);
    }
}
