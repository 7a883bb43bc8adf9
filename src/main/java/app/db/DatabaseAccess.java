/*
 * Declares the data operations the rest of the code calls, built around the types in app.db.model:
 * BookInfo, TagRecord, LanguageEntry, Bookmark, PageRecord and ItemRecord rows, plus settings,
 * undo and redo steps, transactions and a shrink call. Every method except newUuid and
 * openConnection takes a java.sql.Connection as its first argument, so one Connection, such as the
 * one openConnection returns, can be passed through a sequence of calls. TextHelper is one caller:
 * it drives findItemsByName and reads the Position results.
 */
package app.db;

import app.config.ConnectionProperties;
import app.db.model.BlobRecord;
import app.db.model.BookInfo;
import app.db.model.Bookmark;
import app.db.model.ItemRecord;
import app.db.model.LanguageEntry;
import app.db.model.PageRecord;
import app.db.model.Position;
import app.db.model.Setting;
import app.db.model.TagRecord;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface DatabaseAccess {
   int getNextUndoStepId(Connection connection);

   int insertAttachmentLink(Connection connection, ItemRecord link);

   int insertItem(Connection connection, BookInfo item);

   int insertItemTemplate(Connection connection, TagRecord template);

   int findIdByName(Connection connection, String name);

   /**
    * Needs no Connection; TextHelper has a method of the same name that returns a random UUID
    * string.
    */
   String newUuid();

   /**
    * The only method here that declares a checked exception, SQLException; none of the other
    * methods do.
    */
   Connection openConnection(String url, ConnectionProperties properties) throws SQLException;

   List<BookInfo> listItemsOfTemplate(Connection connection, int templateId, int max);

   List<Integer> listItemIds(Connection connection, int afterId, int count, boolean flag);

   /**
    * TextHelper passes a limit of 200 and prefers any returned Position whose start offset is 0.
    */
   List<Position> findItemsByName(Connection connection, String query, int limit);

   List<Setting> findTemplates(Connection connection, String query, int max, int type);

   List<LanguageEntry> listRelations(Connection connection, boolean flag);

   void renumberSequences(Connection connection, int itemId);

   void combineUndoSteps(Connection connection, int fromStepId, String text);

   void updateUndoStep(Connection connection, int stepId, String text, String properties);

   void updateItem(Connection connection, BookInfo item, boolean flag);

   void updateRelation(Connection connection, LanguageEntry relation);

   void updateRelationTemplate(Connection connection, Bookmark template);

   void updateAttachment(Connection connection, PageRecord attachment);

   void putSetting(Connection connection, String key, String value, boolean replace);

   void reorderAttachments(Connection connection, List<Integer> linkIds);

   /**
    * undo and redo take the same parameters, a properties string and a String array, and both
    * report their outcome as a boolean.
    */
   boolean undo(Connection connection, String properties, String[] out);

   int insertRelation(Connection connection, LanguageEntry relation);

   int insertRelationTemplate(Connection connection, Bookmark template);

   int insertAttachment(Connection connection, PageRecord attachment);

   String getSettingValue(Connection connection, String key);

   List<Bookmark> listRelationTemplates(Connection connection);

   List<String> listUndoTexts(Connection connection, int count);

   List<LanguageEntry> listRelationsAtItem(Connection connection, int itemId, int level);

   List<ItemRecord> listAttachmentLinks(Connection connection, int itemId, int relationId, boolean thumbnails);

   List<BookInfo> listItems(Connection connection, boolean flag);

   void updateItemTemplate(Connection connection, TagRecord template);

   void putSettingValue(Connection connection, String key, String value, boolean replace);

   boolean redo(Connection connection, String properties, String[] out);

   String getItemName(Connection connection, int id);

   String getSettingByKey(Connection connection, String key);

   List<TagRecord> listItemTemplates(Connection connection);

   int createUndoStep(Connection connection);

   Bookmark getRelationTemplate(Connection connection, int id);

   void deleteRelation(Connection connection, int id);

   /**
    * beginTransaction and commitTransaction declare no SQLException, so their outcome reaches
    * callers as the boolean result or as an unchecked exception.
    */
   boolean beginTransaction(Connection connection);

   int getNextSequenceNumber(Connection connection, int itemId);

   boolean shrinkDatabase(Connection connection);

   void deleteItemTemplate(Connection connection, int id);

   boolean commitTransaction(Connection connection);

   int getFirstItemId(Connection connection);

   TagRecord getItemTemplate(Connection connection, int id);

   PageRecord getAttachment(Connection connection, int id);

   List<String> listRedoTexts(Connection connection, int count);

   void unlinkAttachment(Connection connection, int linkId);

   void deleteRelationTemplate(Connection connection, int id);

   BookInfo getItem(Connection connection, int id);

   LanguageEntry getRelation(Connection connection, int id);

   BlobRecord getItemPicture(Connection connection, int itemId);

   void deleteItem(Connection connection, int id);
}
