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
  
  public static String sync(DatabaseAccess db, Connection connection, String request, String undoText, String undoProperties) {
  
    // Default result data
    Gson gson = new Gson();
    int undoStep = -1;
    
    // JSON root node
    JsonObject root = null;
    
    // Parse the data entries
    if (!request.isEmpty()) {
      root = gson.fromJson(request, JsonObject.class);
    }
    
    if (root != null) {
      undoStep = ConfigReader.readInt(root, "u", -1);
      
      boolean newUndoStep = (ConfigReader.readInt(root, "f", 1) != 0);
      boolean storeUndoText = (ConfigReader.readInt(root, "l", 1) != 0);
      
      if (db.beginTransaction(connection)) {
        // Start a new undo step if asked
        if (newUndoStep) {
          undoStep = db.createUndoStep(connection);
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
        
        page.setThumbnail(Base64Codec.decode(ConfigReader.readString(root, "sid", ""), 0)); // Thumbnail
        page.setFileType(contentType);                                                // Content type
        page.setMimeType(ConfigReader.readString(root, "mt", ""));                       // Mime type
        page.setType("");                                                            // Attachment type
        page.setName(ConfigReader.readString(root, "n", ""));                            // Name
        page.setDescription(ConfigReader.readString(root, "d", ""));                     // Description
        page.setInternalParams(ConfigReader.readString(root, "ip", ""));                 // Internal parameters
        int recordId = db.insertAttachment(connection, page);
        
        // Link the record to the item
        ItemRecord link = new ItemRecord();
        link.setItemId(ConfigReader.readInt(root, "i", -1));        // Item ID
        link.setRecordId(recordId);                                     // Record ID
        db.insertAttachmentLink(connection, link);
        
        // Store the undo step text
        if (storeUndoText) {
          db.updateUndoStep(connection, undoStep, undoText, undoProperties);
        }
        
        db.commitTransaction(connection);
      }
    }
   
    // Form a JSON string
    return gson.toJson(Integer.valueOf(undoStep));
  }

}
