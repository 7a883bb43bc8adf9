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

/**
 * Processing of the site sync request
 *
 */
public class SiteSync {
  
  private static int findHtmlResourceId(Connection connection, DatabaseAccess db, int itemId) {
    int id = -1;
    
    List<ItemRecord> links = db.listAttachmentLinks(connection, itemId, -1, false);
    for (ItemRecord link : links) {
      if (link.getMimeType().equals("text/html")) {
        id = link.getRecordId();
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

  public static String sync(DatabaseAccess db, Connection connection, String request, String undoText, String undoProperties) {
  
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
      
      boolean newUndoStep = (ConfigReader.readInt(root, "f", 1) != 0);
      boolean storeUndoText = (ConfigReader.readInt(root, "l", 1) != 0);

      boolean updateExistingItems = (ConfigReader.readInt(root, "uei", 1) != 0);
      boolean updateExistingRelations = (ConfigReader.readInt(root, "uer", 1) != 0);
      
      if (db.beginTransaction(connection)) {

        JsonObject itemIdMap = result.getAsJsonObject("ti");
        JsonObject itemTemplateIdMap = result.getAsJsonObject("tit");
        JsonObject relationTemplateIdMap = result.getAsJsonObject("trt");
        
        // Start a new undo step if asked
        if (newUndoStep) {
          result.addProperty("u", Integer.valueOf(db.createUndoStep(connection)));
        }
        
        // Item templates
        if (root.has("it")) {
          JsonArray nodes = root.getAsJsonArray("it");
          
          if (nodes.size() > 0) {
            for (int i = 0; i < nodes.size(); i++) {
              JsonObject node = nodes.get(i).getAsJsonObject();
              
              if (node != null) {
                if (node.has("ti")) {
                  TagRecord tag = new TagRecord();
                  tag.setTemplateName(ConfigReader.readString(node, "tn", ""));     // Template name
                  tag.setProperties(ConfigReader.readString(node, "tp", ""));      // Template properties
                  
                  int id = db.insertItemTemplate(connection, tag);
                  itemTemplateIdMap.addProperty(Integer.toString(ConfigReader.readInt(node, "ti", -1)), Integer.valueOf(id));
                }
              }
            }
          }
        }
        
        // Relation templates
        if (root.has("rt")) {
          JsonArray nodes = root.getAsJsonArray("rt");
          
          if (nodes.size() > 0) {
            for (int i = 0; i < nodes.size(); i++) {
              JsonObject node = nodes.get(i).getAsJsonObject();
              
              if (node != null) {
                if (node.has("tr")) {
                  Bookmark bookmark = new Bookmark();
                  bookmark.setTemplateName(ConfigReader.readString(node, "tn", ""));   // Template name
                  
                  int id = db.insertRelationTemplate(connection, bookmark);
                  relationTemplateIdMap.addProperty(Integer.toString(ConfigReader.readInt(node, "tr", -1)), Integer.valueOf(id));
                }
              }
            }
          }
        }
        
        // Items
        int firstItemId = -1;
       
        if (root != null) {
          if (root.has("i")) {
            JsonArray nodes = root.getAsJsonArray("i");

            if (nodes.size() > 0) {
              for (int i = 0; i < nodes.size(); i++) {
                JsonObject node = nodes.get(i).getAsJsonObject();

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
                            if (!text.equals(book.getDescription()) && (updateExistingItems || book.getDescription().isEmpty())) {
                              book.setDescription(text);
                              bookChanged = true;
                            }
                          }
                        }
                        
                        if (node.has("u")) {
                          String text = ConfigReader.readString(node, "u", "");

                          if (!text.isEmpty()) {
                            if (!text.equals(book.getUrl()) && (updateExistingItems || book.getUrl().isEmpty())) {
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
                            if (!text.equals(pageData) && (updateExistingItems || pageData.isEmpty())) {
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

                                ItemRecord link = new ItemRecord();
                                link.setItemId(id);
                                link.setRecordId(pageId);

                                db.insertAttachmentLink(connection, link);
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
                      // New item, create it
                      BookInfo book = new BookInfo();

                      // Set name, description and URL
                      book.setName(ConfigReader.readString(node, "n", ""));
                      book.setDescription(ConfigReader.readString(node, "d", ""));
                      book.setUrl(ConfigReader.readString(node, "u", ""));

                      // Translate the item template ID
                      if (node.has("ti")) {
                        int tagId = ConfigReader.readInt(node, "ti", -1);

                        // IDs below -1 refer to item templates created by this request
                        if (tagId < -1) {
                          if (itemTemplateIdMap.has(Integer.toString(tagId))) {
                            book.setTemplateId(ConfigReader.readInt(itemTemplateIdMap, Integer.toString(tagId), -1));
                          }
                        } else {
                          book.setTemplateId(tagId);
                        }
                      }

                      // Insert
                      int newItemId = db.insertItem(connection, book);

                      // Attach the text note
                      if (newItemId >= 0) {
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

                            // Save the record
                            int pageId = db.insertAttachment(connection, page);

                            ItemRecord link = new ItemRecord();
                            link.setItemId(newItemId);
                            link.setRecordId(pageId);

                            db.insertAttachmentLink(connection, link);
                          }
                        }
                      }

                      itemIdMap.addProperty(Integer.toString(id), Integer.valueOf(newItemId));
                      id = newItemId;
                    }

                    if (firstItemId < 0) {
                      firstItemId = id;
                    }
                  }
                }
              }
            }
          }
        }
        
        result.addProperty("i", Integer.valueOf(firstItemId));
        
        // Relations
        if (root.has("r")) {
          JsonArray nodes = root.getAsJsonArray("r");
          
          if (nodes.size() > 0) {
            for (int i = 0; i < nodes.size(); i++) {
              JsonObject node = nodes.get(i).getAsJsonObject();
              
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
                          if (!text.equals(reference.getName()) && (updateExistingRelations || reference.getName().isEmpty())) {
                            reference.setName(text);
                            refChanged = true;
                          }
                        }
                      }
                      
                      if (node.has("b")) {
                        String text = ConfigReader.readString(node, "b", "");

                        if (!text.isEmpty()) {
                          if (!text.equals(reference.getBackName()) && (updateExistingRelations || reference.getBackName().isEmpty())) {
                            reference.setBackName(text);
                            refChanged = true;
                          }
                        }
                      }
                      
                      if (node.has("d")) {
                        String text = ConfigReader.readString(node, "d", "");

                        if (!text.isEmpty()) {
                          if (!text.equals(reference.getDescription()) && (updateExistingRelations || reference.getDescription().isEmpty())) {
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
                      if (itemIdMap.has(Integer.toString(fromId))) {
                        fromId = ConfigReader.readInt(itemIdMap, Integer.toString(fromId), -1);
                        reference.setFromId(fromId);
                      }
                    } else {
                      reference.setFromId(fromId);
                    }
                    
                    if (toId < -1) {
                      if (itemIdMap.has(Integer.toString(toId))) {
                        toId = ConfigReader.readInt(itemIdMap, Integer.toString(toId), -1);
                        reference.setToId(toId);
                      }
                    } else {
                      reference.setToId(toId);
                    }
                    
                    if ((reference.getFromId() >= 0) && (reference.getToId() >= 0)) {
                      reference.setName(ConfigReader.readString(node, "n", ""));
                      reference.setBackName(ConfigReader.readString(node, "b", ""));
                      reference.setDescription(ConfigReader.readString(node, "d", ""));
                      
                      // Translate the relation template ID
                      if (node.has("tr")) {
                        int relationId = ConfigReader.readInt(node, "tr", -1);

                        if (relationId < -1) {
                          if (relationTemplateIdMap.has(Integer.toString(relationId))) {
                            relationId = ConfigReader.readInt(relationTemplateIdMap, Integer.toString(relationId), -1);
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
      
        // Store the undo step text if asked
        if (storeUndoText) {
          db.updateUndoStep(connection, ConfigReader.readInt(result, "u", -1), undoText, undoProperties);
        }
        
        db.commitTransaction(connection);
      }
    }
   
    // Form a JSON string
    return gson.toJson(result);
  }

}
