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

    
    private static int findHtmlContentId(Connection conn, DatabaseAccess dbaccess, int bookId) {
        int contentId = -1;
        
        List<ItemRecord> contents = dbaccess.listAttachmentLinks(conn, bookId, -1, false);
        for (int i = 0; i < contents.size(); i++) {
            ItemRecord record = contents.get(i);
            if (record.getMimeType().equals("text/html")) {
                contentId = record.getRecordId();
                break;
            }
        }
        
        return contentId;
    }

    private static JsonObject newTemplate() {
        JsonObject response = new JsonObject();
        
        response.add("i", new JsonArray());
        response.add("r", new JsonArray());
        response.add("it", new JsonArray());
        response.add("rt", new JsonArray());
        response.addProperty("n", Integer.valueOf(0));
        
        return response;
    }
    
    private static JsonObject newCountsEntry(int i, int tr, int f, int t) {
        JsonObject entry = new JsonObject();
        
        entry.addProperty("r", i);
        entry.addProperty("tr", tr);
        entry.addProperty("f", f);
        entry.addProperty("t", t);
        
        return entry;
    }
    
    private static JsonObject newNamedEntry(int i, int ti, String n) {
        JsonObject entry = new JsonObject();
        
        entry.addProperty("i", i);
        entry.addProperty("ti", ti);
        entry.addProperty("n", n);
        
        return entry;
    }
    
    private static JsonObject newTypedEntry(int ti, String tn) {
        JsonObject entry = new JsonObject();
        
        entry.addProperty("ti", ti);
        entry.addProperty("tn", tn);
        
        return entry;
    }

    private static JsonObject newTypeNameEntry(int tr, String tn) {
        JsonObject entry = new JsonObject();
        
        entry.addProperty("tr", tr);
        entry.addProperty("tn", tn);
        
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
        
        JsonObject response = newTemplate();
        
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
        if (!optionJson.isEmpty()) {
            options = converter.fromJson(optionJson, JsonObject.class);
            if (options != null) {
                int idx = ConfigReader.readInt(options, "id", -1);
                incItemDesc = (idx > 0);
                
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
            JsonObject itemJson = newNamedEntry(book.getId(), book.getTemplateId(), book.getName());

            if (incItemDesc) {
                itemJson.addProperty("d", book.getDescription());
            }

            if (incItemText) {
                String text = "";
                int recordId = findHtmlContentId(conn, dbaccess, book.getId());
                if (recordId >= 0) {
                    PageRecord record = dbaccess.getAttachment(conn, recordId);
                    if (record != null) {
                        byte[] record_image = record.getData();
                        String record_title = record.getPlainText();

                        if ((record_image != null) && (record_image.length > 0)) {
                            try {
                                text = new String(record_image, "UTF-8");
                            } catch (UnsupportedEncodingException ex) {                                
                            }
                        } else if ((record_title != null) && (record_title.length() > 0)) {
                            text = record_title;
                            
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
            
            items.add(itemJson); // add to ordered JSON array
        }
        
        List<LanguageEntry> translations = dbaccess.listRelations(conn, true);
        for (int i = 0; i < translations.size(); i++) {
            LanguageEntry translation = translations.get(i);
            
            JsonObject relationJson = newCountsEntry(translation.getId(), translation.getTemplateId(), translation.getFromId(), translation.getToId());
            
            if (incRelName) {
                relationJson.addProperty("n", translation.getName());
            }
            
            if (incRelText) {
                relationJson.addProperty("b", translation.getBackName());     
            }
            if (incRelDesc) {   
                relationJson.addProperty("d", translation.getDescription());
            }
            
            relations.add(relationJson);
        }
        
        List<TagRecord> tags = dbaccess.listItemTemplates(conn);
        for (int i = 0; i < tags.size(); i++) {
            TagRecord tag = tags.get(i);
                        
            JsonObject typeItemJson = newTypedEntry(tag.getId(), tag.getTemplateName());
            itemTypes.add(typeItemJson);            
        }
                
        List<Bookmark> bookmarks = dbaccess.listRelationTemplates(conn);
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bm = bookmarks.get(i);
                                    
            JsonObject typeOfRelationJson = newTypeNameEntry(bm.getId(), bm.getTemplateName());
            relTypes.add(typeOfRelationJson);  
        }
                    
        return converter.toJson(response);
    }
}
