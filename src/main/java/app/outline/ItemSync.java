package app.outline;

import app.config.Base64Codec;
import app.config.ConfigReader;
import app.db.DatabaseAccess;
import app.db.model.ItemRecord;
import app.db.model.PageRecord;
import java.sql.Connection;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Processing of the item sync request
 */
public class ItemSync {
  
  public static String sync(DatabaseAccess db, Connection connection, String request, String log, String ip) {
  
    // Default result data
    Gson gson = new Gson();
    int recId = -1;
    
    // JSON root node
    JsonObject root = null;
    
    // Parse the data entries
    if (!request.isEmpty()) {
      root = gson.fromJson(request, JsonObject.class);
    }
    
    if (root != null) {
      recId = ConfigReader.readInt(root, "u", -1);
      
      boolean flush = (ConfigReader.readInt(root, "f", 1) != 0);
      boolean needsLog = (ConfigReader.readInt(root, "l", 1) != 0);
      
      if (db.beginTransaction(connection)) {
        // Forcefully create a new record if needed
        if (flush) {
          recId = db.createUndoStep(connection);
        }
        
        // Data type
        String contentType = ConfigReader.readString(root, "dt", "");
        
        //'Content' field parameters
        PageRecord page = new PageRecord();
        
        if (contentType.isEmpty()) {
          page.setData(Base64Codec.decode(ConfigReader.readString(root, "id", ""), 0));   // Binary data
        } else {
          page.setData(Base64Codec.decode(ConfigReader.readString(root, "id", ""), 0));    // Text data
        }
        
        page.setThumbnail(Base64Codec.decode(ConfigReader.readString(root, "sid", ""), 0)); // Summary
        page.setFileType(contentType);                                                // Content type
        page.setMimeType(ConfigReader.readString(root, "mt", ""));                       // Mime type
        page.setType("");                                                            // Page type
        page.setName(ConfigReader.readString(root, "n", ""));                            // Name
        page.setDescription(ConfigReader.readString(root, "d", ""));                     // Description
        page.setInternalParams(ConfigReader.readString(root, "ip", ""));                 // Internal parameters
        int pageId = db.insertAttachment(connection, page);
        
        //  Create base item record
        ItemRecord item = new ItemRecord();
        item.setItemId(ConfigReader.readInt(root, "i", -1));        // Book ID
        item.setRecordId(pageId);                                     // Page ID
        db.insertAttachmentLink(connection, item);
        
        // Create log
        if (needsLog) {
          db.updateUndoStep(connection, recId, log, ip);
        }
        
        db.commitTransaction(connection);
      }
    }
   
    // Form a JSON string
    return gson.toJson(Integer.valueOf(recId));
  }

}
