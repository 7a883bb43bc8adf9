/*
 * Lists the items that use a given item template as a JSON object string: an "i" array of id/name
 * pairs in the order listItemsOfTemplate returns them. templateId and maxResults are passed to
 * that query without being checked here.
 */
package app.outline;

import app.db.DatabaseAccess;
import app.db.model.BookInfo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.sql.Connection;
import java.util.List;

public class SectionListJson {

    /*
        {
            i : [
                {
                    i : INT, // item id
                    n : STR, // name
                }
            ],
            n : INT, // always 0
        } 
    */
    private static JsonObject newEmptyList() {
        JsonObject item = new JsonObject();

        // "n" stays 0 and is never updated; it is not a count of the entries in "i".
        item.add("i", new JsonArray());
        item.addProperty("n", Integer.valueOf(0));

        return item;
    }

    private static JsonObject newSectionEntry(int i, String n) {
        JsonObject entry = new JsonObject();

        entry.addProperty("i", Integer.valueOf(i));
        entry.addProperty("n", n);

        return entry;
    }

    public static String buildSectionListJson(DatabaseAccess dbaccess, Connection conn, int templateId, int maxResults) {

        Gson converter = new Gson();

        JsonObject item = newEmptyList();

        JsonArray items = item.getAsJsonArray("i");

        // An empty result still yields a valid object, {"i":[],"n":0}.
        List<BookInfo> contents = dbaccess.listItemsOfTemplate(conn, templateId, maxResults);
        for (int i = 0; i < contents.size(); i++) {
            BookInfo record = contents.get(i);

            JsonObject sectionItemJson = newSectionEntry(record.getId(), record.getName());
            items.add(sectionItemJson);
        }

        return converter.toJson(item);
    }
}
