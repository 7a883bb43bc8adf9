package app.outline;

import app.config.ConfigReader;
import app.db.DatabaseAccess;
import app.db.model.BookInfo;
import app.db.model.ItemRecord;
import app.db.model.LanguageEntry;
import app.db.model.PageRecord;
import app.db.model.TagRecord;
import app.db.model.Bookmark;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.util.List;
import com.google.gson.JsonArray;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;

/**
 * Processing of the site sync request
 *
 */
public class SiteSync {
  
  private static int findHtmlResourceId(Connection connection, DatabaseAccess db, int itemId) {
    int id = -1;
    
    List<ItemRecord> items = db.listAttachmentLinks(connection, itemId, -1, false);
    for (ItemRecord item : items) {
      if (item.getMimeType().equals("text/html")) {
        id = item.getRecordId();
        break;
      }
    }
    
    return id;
  }
  
  private static JsonObject createDefaults() {
    JsonObject result = new JsonObject();
    result.addProperty("i", Integer.valueOf(-1));
    result.addProperty("u", Integer.valueOf(-1));
    result.add("tit", new JsonObject());
    result.add("trt", new JsonObject());
    result.add("ti", new JsonObject());
    return result;
  }

  public static String sync(DatabaseAccess db, Connection connection, String request, String log, String ip) {
  
    // Default result data
    Gson gson = new Gson();
    JsonObject result = createDefaults();
    
    // JSON root node
    JsonObject root = null;
    
    // Parse the data entries
    if (!request.isEmpty()) {
      root = gson.fromJson(request, JsonObject.class);
    }
    
    // Translation tables map the synced temporary IDs to the actual database IDs.
    if (root != null) {
      result.addProperty("u", Integer.valueOf(ConfigReader.readInt(root, "u", -1)));
      
      boolean flush = (ConfigReader.readInt(root, "f", 1) != 0);
      boolean needsLog = (ConfigReader.readInt(root, "l", 1) != 0);

      boolean createEntryIfNotPresent = (ConfigReader.readInt(root, "uei", 1) != 0);
      boolean createRelationIfNotPresent = (ConfigReader.readInt(root, "uer", 1) != 0);
      
      if (db.beginTransaction(connection)) {

        JsonObject ti = result.getAsJsonObject("ti");
        JsonObject tr = result.getAsJsonObject("tit");
        JsonObject trt = result.getAsJsonObject("trt");
        
        // Forcefully create a new record if needed
        if (flush) {
          result.addProperty("u", Integer.valueOf(db.createUndoStep(connection)));
        }
        
        // Tag list
        if (root.has("it")) {
          JsonArray nodes = root.getAsJsonArray("it");
          
          if (nodes.size() > 0) {
            for (int i = 0; i < nodes.size(); i++) {
              JsonElement nodeGroup = nodes.get(i);
              JsonObject node = nodeGroup.getAsJsonObject();
              
              if (node != null) {
                if (node.has("ti")) {
                  TagRecord tag = new TagRecord();
                  tag.setTemplateName(ConfigReader.readString(node, "tn", ""));     // Tag name
                  tag.setProperties(ConfigReader.readString(node, "tp", ""));      // Tag param
                  
                  int id = db.insertItemTemplate(connection, tag);
                  tr.addProperty(Integer.toString(ConfigReader.readInt(node, "ti", -1)), Integer.valueOf(id));
                }
              }
            }
          }
        }
        
        // Bookmark list
        if (root.has("rt")) {
          JsonArray nodes = root.getAsJsonArray("rt");
          
          if (nodes.size() > 0) {
            for (int i = 0; i < nodes.size(); i++) {
              JsonElement nodeGroup = nodes.get(i);
              JsonObject node = nodeGroup.getAsJsonObject();
              
              if (node != null) {
                if (node.has("tr")) {
                  Bookmark life = new Bookmark();
                  life.setTemplateName(ConfigReader.readString(node, "tn", ""));   // Bookmark name
                  
                  int id = db.insertRelationTemplate(connection, life);
                  trt.addProperty(Integer.toString(ConfigReader.readInt(node, "tr", -1)), Integer.valueOf(id));
                }
              }
            }
          }
        }
        
        // Book list
        int rtf = -1;
       
        if (root != null) {
          if (root.has("i")) {
            JsonArray nodes = root.getAsJsonArray("i");

            if (nodes.size() > 0) {
              for (int i = 0; i < nodes.size(); i++) {
                JsonElement nodeGroup = nodes.get(i);
                JsonObject node = nodeGroup.getAsJsonObject();

                if (node != null) {
                  if (node.has("i")) {
                    int id = ConfigReader.readInt(node, "i", -1);

                    if (id >= 0) {
                      BookInfo book = db.getItem(connection, id);
                      
                      if (book != null) {
                        boolean bookChanged = false;
                        
                        if (node.has("n")) {
                          String text = ConfigReader.readString(node, "n", "");

                          if (!text.isEmpty()) {
                            if (!text.equals(book.getName())) {
                              book.setName(text);
                              bookChanged = true;
                            }
                          }
                        }
  
                        if (node.has("d")) {
                          String text = ConfigReader.readString(node, "d", "");

                          if (!text.isEmpty()) {
                            if (!text.equals(book.getDescription()) && (createEntryIfNotPresent || book.getDescription().isEmpty())) {
                              book.setDescription(text);
                              bookChanged = true;
                            }
                          }
                        }
                        
                        if (node.has("u")) {
                          String text = ConfigReader.readString(node, "u", "");

                          if (!text.isEmpty()) {
                            if (!text.equals(book.getUrl()) && (createEntryIfNotPresent || book.getUrl().isEmpty())) {
                              book.setUrl(text);
                              bookChanged = true;
                            }
                          }
                        }
                        
                        if (node.has("a")) {
                          String text = ConfigReader.readString(node, "a", "");

                          if (!text.isEmpty()) {
                            PageRecord page = null;
                            String pageData = "";
                            int pageId = findHtmlResourceId(connection, db, id);

                            if (pageId >= 0) {
                              page = db.getAttachment(connection, pageId);
                              
                              if (page != null) {
                                byte[] raw = page.getData();

                                if (raw != null && raw.length > 0) {
                                  try {
                                    pageData = new String(raw, "UTF-8");
                                  } catch (UnsupportedEncodingException e) {
                                    pageData = "";
                                  }
                                }
                              }
                            }

                            // Compare data
                            if (!text.equals(pageData) && (createEntryIfNotPresent || pageData.isEmpty())) {
                              page = new PageRecord();

                              try {
                                page.setData(text.getBytes("UTF-8"));
                              } catch (UnsupportedEncodingException e) { }
                              
                              page.setFileType("html");
                              page.setMimeType("text/html");
                              page.setType(ConfigReader.readString(node, "at", ""));
                              page.setName(ConfigReader.readString(node, "an", ""));
                              page.setDescription(ConfigReader.readString(node, "ad", ""));

                              if (pageId < 0) {
                                pageId = db.insertAttachment(connection, page);

                                ItemRecord itemPage = new ItemRecord();
                                itemPage.setItemId(id);
                                itemPage.setRecordId(pageId);

                                db.insertAttachmentLink(connection, itemPage);
                              } else {
                                page.setId(pageId);
                                db.updateAttachment(connection, page);
                              }
                            }
                          }
                        }
                        
                        // Update the record
                        if (bookChanged) {
                          db.updateItem(connection, book, false);
                        }
                      }
                    } else {
                      // New book, create it
                      BookInfo book = new BookInfo();

                      // Set title, description and URL
                      book.setName(ConfigReader.readString(node, "n", ""));
                      book.setDescription(ConfigReader.readString(node, "d", ""));
                      book.setUrl(ConfigReader.readString(node, "u", ""));

                      // Translate book tag ID
                      if (node.has("ti")) {
                        int tagId = ConfigReader.readInt(node, "ti", -1);

                        // IDs below -1 refer to tags created by this request
                        if (tagId < -1) {
                          if (tr.has(Integer.toString(tagId))) {
                            book.setTemplateId(ConfigReader.readInt(tr, Integer.toString(tagId), -1));
                          }
                        } else {
                          book.setTemplateId(tagId);
                        }
                      }

                      // Insert
                      int dbi = db.insertItem(connection, book);

                      // Attach page
                      if (dbi >= 0) {
                        if (node.has("a")) {
                          String text = ConfigReader.readString(node, "a", "");

                          if (!text.isEmpty()) {
                            PageRecord page = new PageRecord();

                            try {
                              page.setData(text.getBytes("UTF-8"));
                            } catch (UnsupportedEncodingException e) { }

                            page.setFileType("html");
                            page.setMimeType("text/html");
                            page.setType(ConfigReader.readString(node, "at", ""));
                            page.setName(ConfigReader.readString(node, "an", ""));
                            page.setDescription(ConfigReader.readString(node, "ad", ""));

                            // Save page 
                            int pageId = db.insertAttachment(connection, page);

                            ItemRecord itemPage = new ItemRecord();
                            itemPage.setItemId(dbi);
                            itemPage.setRecordId(pageId);

                            db.insertAttachmentLink(connection, itemPage);
                          }
                        }
                      }

                      ti.addProperty(Integer.toString(id), Integer.valueOf(dbi));
                      id = dbi;
                    }

                    if (rtf < 0) {
                      rtf = id;
                    }
                  }
                }
              }
            }
          }
        }
        
        result.addProperty("i", Integer.valueOf(rtf));
        
        // Reference list
        if (root.has("r")) {
          JsonArray nodes = root.getAsJsonArray("r");
          
          if (nodes.size() > 0) {
            for (int i = 0; i < nodes.size(); i++) {
              JsonElement nodeGroup = nodes.get(i);
              JsonObject node = nodeGroup.getAsJsonObject();
              
              if (node != null) {
                if (node.has("r")) {
                  int id = ConfigReader.readInt(node, "r", -1);
                  
                  if (id >= 0) {
                    LanguageEntry reference = db.getRelation(connection, id);
                    
                    if (reference != null) {
                      boolean refChanged = false;
                      
                      if (node.has("n")) {
                        String text = ConfigReader.readString(node, "n", "");

                        if (!text.isEmpty()) {
                          if (!text.equals(reference.getName()) && (createRelationIfNotPresent || reference.getName().isEmpty())) {
                            reference.setName(text);
                            refChanged = true;
                          }
                        }
                      }
                      
                      if (node.has("b")) {
                        String text = ConfigReader.readString(node, "b", "");

                        if (!text.isEmpty()) {
                          if (!text.equals(reference.getBackName()) && (createRelationIfNotPresent || reference.getBackName().isEmpty())) {
                            reference.setBackName(text);
                            refChanged = true;
                          }
                        }
                      }
                      
                      if (node.has("d")) {
                        String text = ConfigReader.readString(node, "d", "");

                        if (!text.isEmpty()) {
                          if (!text.equals(reference.getDescription()) && (createRelationIfNotPresent || reference.getDescription().isEmpty())) {
                            reference.setDescription(text);
                            refChanged = true;
                          }
                        }
                      }
                      
                      if (refChanged) {
                        db.updateRelation(connection, reference);
                      }
                    }
                  } else {
                    LanguageEntry reference = new LanguageEntry();
                    
                    // Set "from" and "to" IDs
                    int fromId = ConfigReader.readInt(node, "f", -1);
                    int toId = ConfigReader.readInt(node, "t", -1);
                    
                    // Translate IDs if needed
                    if (fromId < -1) {
                      if (ti.has(Integer.toString(fromId))) {
                        fromId = ConfigReader.readInt(ti, Integer.toString(fromId), -1);
                        reference.setFromId(fromId);
                      }
                    } else {
                      reference.setFromId(fromId);
                    }
                    
                    if (toId < -1) {
                      if (ti.has(Integer.toString(toId))) {
                        toId = ConfigReader.readInt(ti, Integer.toString(toId), -1);
                        reference.setToId(toId);
                      }
                    } else {
                      reference.setToId(toId);
                    }
                    
                    if ((reference.getFromId() >= 0) && (reference.getToId() >= 0)) {
                      reference.setName(ConfigReader.readString(node, "n", ""));
                      reference.setBackName(ConfigReader.readString(node, "b", ""));
                      reference.setDescription(ConfigReader.readString(node, "d", ""));
                      
                      // Translate relation life ID
                      if (node.has("tr")) {
                        int relationId = ConfigReader.readInt(node, "tr", -1);

                        if (relationId < -1) {
                          if (trt.has(Integer.toString(relationId))) {
                            relationId = ConfigReader.readInt(trt, Integer.toString(relationId), -1);
                            reference.setTemplateId(relationId);
                          }
                        } else {
                          reference.setTemplateId(relationId);
                        }
                      }
                      
                      db.insertRelation(connection, reference);
                    }
                  }
                }
              }
            }
          }
        }
      
        // Create log entry in the database if needed
        if (needsLog) {
          db.updateUndoStep(connection, ConfigReader.readInt(result, "u", -1), log, ip);
        }
        
        db.commitTransaction(connection);
      }
    }
   
    // Form a JSON string
    return gson.toJson(result);
  }

}
