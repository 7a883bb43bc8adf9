package app.outline;

import app.db.DatabaseAccess;
import app.db.model.Bookmark;
import app.db.model.LanguageEntry;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.sql.Connection;

public class HighlightJson {

    /*
        {
            fr : INT,
            to : INT,
            n : STR, // name without a leading "T:"
            nt : INT, // 1 if the name started with "T:"
            b : STR, // back name without a leading "T:"
            bt : INT, // 1 if the back name started with "T:"
            t : STR, // description
            ti : INT, // relation template id, -1 if none
            tn : STR, // relation template name
            o : STR,
            r : INT, // 1 if the record exists
        }        
    */
    private static JsonObject newEmptyHighlight() {
        JsonObject item = new JsonObject();

        item.addProperty("fr", Integer.valueOf(-1));
        item.addProperty("to", Integer.valueOf(-1));

        item.addProperty("n", "");
        item.addProperty("nt", Integer.valueOf(0));

        item.addProperty("b", "");
        item.addProperty("bt", Integer.valueOf(0));

        item.addProperty("t", "");
        item.addProperty("ti", Integer.valueOf(-1));
        item.addProperty("tn", "");

        item.addProperty("o", "");
        item.addProperty("r", Integer.valueOf(0));

        return item;
    }

    /**
     * A negative relationId skips the lookup. It and an unknown id both return the defaults with r
     * = 0, and fr and to stay -1.
     */
    public static String buildHighlightJson(DatabaseAccess dbaccess, Connection conn, int relationId) {
        Gson converter = new Gson();

        JsonObject item = newEmptyHighlight();

        if (relationId >= 0) {
            LanguageEntry record = dbaccess.getRelation(conn, relationId);
            if (record != null) {

                String n = record.getName();
                // Clamping the substring end to the length avoids an exception for names shorter
                // than two characters. Example: "T:Foo" gives name "Foo" with nt 1; "T" stays "T"
                // with nt 0.
                boolean nt = "T:".equals(n.substring(0, Math.min(n.length(), 2)));
                String name = nt ? n.substring(2) : n;

                String b = record.getBackName();
                // Same prefix rule as the name, applied to the back name.
                boolean bt = "T:".equals(b.substring(0, Math.min(b.length(), 2)));
                String base = bt ? b.substring(2) : b;

                item.addProperty("fr", Integer.valueOf(record.getFromId()));
                item.addProperty("to", Integer.valueOf(record.getToId()));

                item.addProperty("n", name);
                item.addProperty("nt", Integer.valueOf(nt ? 1 : 0));

                item.addProperty("b", base);
                item.addProperty("bt", Integer.valueOf(bt ? 1 : 0));

                item.addProperty("t", record.getDescription());

                // ti always echoes the stored template id. tn stays "" when that id is negative,
                // which skips the lookup, or when no template is found.
                int templateId = record.getTemplateId();
                item.addProperty("ti", Integer.valueOf(templateId));
                Bookmark bookmark = (templateId >= 0) ? dbaccess.getRelationTemplate(conn, templateId) : null;
                if (bookmark != null) {
                    item.addProperty("tn", bookmark.getTemplateName());
                }

                item.addProperty("o", record.getProperties());
                item.addProperty("r", Integer.valueOf(1)); // valid record                    
            }
        }

        return converter.toJson(item);
    }
}
