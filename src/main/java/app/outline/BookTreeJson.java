/*
 * Serialises the whole book graph into one JSON string: every item, every relation, and the lists
 * of item templates and relation templates. buildBookJson parses an optional options JSON to
 * decide which extra per-item and per-relation fields to add. It then fills four arrays that
 * newEmptyResponse creates up front. An item's HTML text is found through findHtmlContentId, which
 * picks the first attachment with an HTML MIME type, and is then loaded by its record id. All
 * reads use the DatabaseAccess and Connection the caller passes in.
 */
package app.outline;

import app.config.ConfigReader;
import app.db.DatabaseAccess;
import app.db.model.BookInfo;
import app.db.model.Bookmark;
import app.db.model.ItemRecord;
import app.db.model.LanguageEntry;
import app.db.model.PageRecord;
import app.db.model.TagRecord;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.util.List;

public class BookTreeJson {

    
    /**
     * Returns the record id of the first linked attachment whose MIME type equals "text/html"
     * exactly, or -1 when none matches; the match is case-sensitive, so "text/HTML" is not found.
     */
    private static int findHtmlContentId(Connection conn, DatabaseAccess dbaccess, int bookId) {
        int contentId = -1;
        
        List<ItemRecord> links = dbaccess.listAttachmentLinks(conn, bookId, -1, false);
        for (int i = 0; i < links.size(); i++) {
            ItemRecord link = links.get(i);
            if (link.getMimeType().equals("text/html")) {
                contentId = link.getRecordId();
                break;
            }
        }
        
        return contentId;
    }

    /**
     * Response skeleton: "i" holds items, "r" relations, "it" item templates and "rt" relation
     * templates, all empty, plus "n" fixed at 0; buildBookJson fetches these arrays back by the
     * same keys, so the keys must stay in step.
     */
    private static JsonObject newEmptyResponse() {
        JsonObject response = new JsonObject();
        
        response.add("i", new JsonArray());
        response.add("r", new JsonArray());
        response.add("it", new JsonArray());
        response.add("rt", new JsonArray());
        response.addProperty("n", Integer.valueOf(0));
        
        return response;
    }
    
    /**
     * A relation entry carries only ids: the relation "r", its template "tr", and its endpoints
     * "f" (from) and "t" (to).
     */
    private static JsonObject newRelationEntry(int relationId, int templateId, int fromId, int toId) {
        JsonObject entry = new JsonObject();
        
        entry.addProperty("r", relationId);
        entry.addProperty("tr", templateId);
        entry.addProperty("f", fromId);
        entry.addProperty("t", toId);
        
        return entry;
    }
    
    private static JsonObject newItemEntry(int itemId, int templateId, String name) {
        JsonObject entry = new JsonObject();
        
        entry.addProperty("i", itemId);
        entry.addProperty("ti", templateId);
        entry.addProperty("n", name);
        
        return entry;
    }
    
    private static JsonObject newItemTemplateEntry(int templateId, String name) {
        JsonObject entry = new JsonObject();
        
        entry.addProperty("ti", templateId);
        entry.addProperty("tn", name);
        
        return entry;
    }

    private static JsonObject newRelationTemplateEntry(int templateId, String name) {
        JsonObject entry = new JsonObject();
        
        entry.addProperty("tr", templateId);
        entry.addProperty("tn", name);
        
        return entry;
    }
    
    /*
        Option flags (enabled when > 0):
            id : add "d" to each item
            in : add "a" (HTML text) to each item
            iu : add "u" to each item
            rn : add "n" to each relation
            rb : add "b" to each relation
            rd : add "d" to each relation
    */
    
    public static String buildBookJson(DatabaseAccess dbaccess, Connection conn, String optionJson) {
        Gson converter = new Gson();
        
        JsonObject response = newEmptyResponse();
        
        JsonArray items = response.getAsJsonArray("i");
        JsonArray relations = response.getAsJsonArray("r");
        JsonArray itemTypes = response.getAsJsonArray("it");
        JsonArray relTypes = response.getAsJsonArray("rt");

        boolean incRelName = false;
        boolean incItemDesc = false;
        boolean incItemText = false;
        boolean incItemLink = false;
        boolean incRelText = false;
        boolean incRelDesc = false;
        
        JsonObject options = null;
        // optionJson must be non-null; an empty string leaves every flag false, so only ids,
        // template ids and names are written. A JSON "null" parses to null and is treated the same
        // way.
        if (!optionJson.isEmpty()) {
            options = converter.fromJson(optionJson, JsonObject.class);
            if (options != null) {
                // A flag is on only when its key reads as an integer above 0; a missing key falls
                // back to -1 and stays off, so {"id":1,"in":0} enables descriptions but not HTML
                // text.
                incItemDesc = (ConfigReader.readInt(options, "id", -1) > 0);
                
                incItemText = ConfigReader.readInt(options, "in", -1) > 0;
                incItemLink = ConfigReader.readInt(options, "iu", -1) > 0;
                incRelName = ConfigReader.readInt(options, "rn", -1) > 0;
                incRelText = ConfigReader.readInt(options, "rb", -1) > 0;
                incRelDesc = ConfigReader.readInt(options, "rd", -1) > 0;
            }
        }
        
        List<BookInfo> books = dbaccess.listItems(conn, true);
        for (int i = 0; i < books.size(); i++) {
            BookInfo book = books.get(i);
            JsonObject itemJson = newItemEntry(book.getId(), book.getTemplateId(), book.getName());

            if (incItemDesc) {
                itemJson.addProperty("d", book.getDescription());
            }

            // HTML text prefers the attachment's raw bytes decoded as UTF-8; when there are none,
            // the plain-text field is converted to simple HTML; otherwise "a" stays empty. The "a"
            // key is still added whenever this flag is set.
            if (incItemText) {
                String text = "";
                int recordId = findHtmlContentId(conn, dbaccess, book.getId());
                if (recordId >= 0) {
                    PageRecord record = dbaccess.getAttachment(conn, recordId);
                    if (record != null) {
                        byte[] record_image = record.getData();
                        String record_title = record.getPlainText();

                        if ((record_image != null) && (record_image.length > 0)) {
                            // Every JVM supports UTF-8, so the catch is not expected to run; if it
                            // did, text would stay empty.
                            try {
                                text = new String(record_image, "UTF-8");
                            } catch (UnsupportedEncodingException ex) {                                
                            }
                        } else if ((record_title != null) && (record_title.length() > 0)) {
                            text = record_title;
                            
                            // Normalises line breaks before turning them into <br>. Removing
                            // carriage returns first makes "\r\n" count as a single newline in the
                            // later steps. For example "a  \r\n\n\n\nb" becomes "a  \n\n\n\nb",
                            // then "a\n\n\n\nb", then "a\n\nb", and finally "a<br><br>b".
                            text = text.replaceAll("(?i)([\r])", ""); //  '\r' => '',
                            text = text.replaceAll("(?i)([ ]+[\n])", "\n"); // ' [\\n]' => '\\n',
                            text = text.replaceAll("(?i)([\n][\n][\n]+)", "\n\n"); //[\\n]{3,} => '\\n\\n'
                            text = text.replaceAll("(?i)([\n])", "<br>"); // '[\\n]' => '<br>',   
                        }    
                    }
                }
                
                itemJson.addProperty("a", text);
            }

            if (incItemLink) {
                itemJson.addProperty("u", book.getUrl());
            }
            
            // Items keep the order listItems returns, since JsonArray preserves insertion order.
            items.add(itemJson); // add to ordered JSON array
        }
        
        // Relations are added in listRelations order; the rn, rb and rd flags add the name "n",
        // the back name "b" and the description "d".
        List<LanguageEntry> relationRecords = dbaccess.listRelations(conn, true);
        for (int i = 0; i < relationRecords.size(); i++) {
            LanguageEntry relation = relationRecords.get(i);
            
            JsonObject relationJson = newRelationEntry(relation.getId(), relation.getTemplateId(), relation.getFromId(), relation.getToId());
            
            if (incRelName) {
                relationJson.addProperty("n", relation.getName());
            }
            
            if (incRelText) {
                relationJson.addProperty("b", relation.getBackName());     
            }
            if (incRelDesc) {   
                relationJson.addProperty("d", relation.getDescription());
            }
            
            relations.add(relationJson);
        }
        
        // The two template lists are always filled, whatever the options say.
        List<TagRecord> tags = dbaccess.listItemTemplates(conn);
        for (int i = 0; i < tags.size(); i++) {
            TagRecord tag = tags.get(i);
                        
            JsonObject typeItemJson = newItemTemplateEntry(tag.getId(), tag.getTemplateName());
            itemTypes.add(typeItemJson);            
        }
                
        List<Bookmark> bookmarks = dbaccess.listRelationTemplates(conn);
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bm = bookmarks.get(i);
                                    
            JsonObject typeOfRelationJson = newRelationTemplateEntry(bm.getId(), bm.getTemplateName());
            relTypes.add(typeOfRelationJson);  
        }
                    
        return converter.toJson(response);
    }
}
