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
   int countItems(Connection connection);

   int insertItem(Connection connection, ItemRecord item);

   int insertBook(Connection connection, BookInfo book);

   int insertTag(Connection connection, TagRecord tag);

   int findIdByName(Connection connection, String name);

   String newUuid();

   Connection openConnection(String location, ConnectionProperties properties) throws SQLException;

   List<BookInfo> listBooks(Connection connection, int start, int count);

   List<Integer> listBookIds(Connection connection, int start, int count, boolean flag);

   List<Position> findPositions(Connection connection, String query, int limit);

   List<Setting> findSettings(Connection connection, String query, int start, int count);

   List<LanguageEntry> listTranslations(Connection connection, boolean flag);

   void deleteById(Connection connection, int id);

   void updateName(Connection connection, int id, String name);

   void updateNameAndValue(Connection connection, int id, String name, String value);

   void updateBook(Connection connection, BookInfo book, boolean flag);

   void saveTranslation(Connection connection, LanguageEntry entry);

   void saveBookmark(Connection connection, Bookmark bookmark);

   void savePage(Connection connection, PageRecord page);

   void putSetting(Connection connection, String key, String value, boolean flag);

   void deleteIds(Connection connection, List<Integer> ids);

   boolean hasTag(Connection connection, String key, String[] values);

   int insertTranslation(Connection connection, LanguageEntry entry);

   int insertBookmark(Connection connection, Bookmark bookmark);

   int insertPage(Connection connection, PageRecord page);

   String getSettingValue(Connection connection, String key);

   List<Bookmark> listBookmarks(Connection connection);

   List<String> listNames(Connection connection, int id);

   List<LanguageEntry> listTranslationsPaged(Connection connection, int start, int count);

   List<ItemRecord> listItemsFiltered(Connection connection, int start, int count, boolean flag);

   List<BookInfo> listBooksFiltered(Connection connection, boolean flag);

   void updateTag(Connection connection, TagRecord tag);

   void putSettingValue(Connection connection, String key, String value, boolean flag);

   boolean existsAnyTag(Connection connection, String key, String[] values);

   String getNameById(Connection connection, int id);

   String getSettingByKey(Connection connection, String key);

   List<TagRecord> listTags(Connection connection);

   int countBookmarks(Connection connection);

   Bookmark getBookmark(Connection connection, int id);

   void deleteBookmark(Connection connection, int id);

   boolean hasPages(Connection connection);

   int getPageCount(Connection connection, int id);

   boolean hasSettings(Connection connection);

   void markRead(Connection connection, int id);

   boolean isReady(Connection connection);

   int getLastId(Connection connection);

   TagRecord getTag(Connection connection, int id);

   PageRecord getPage(Connection connection, int id);

   List<String> listPageNames(Connection connection, int id);

   void unlinkPage(Connection connection, int id);

   void resetProgress(Connection connection, int id);

   BookInfo getBook(Connection connection, int id);

   LanguageEntry getTranslation(Connection connection, int id);

   BlobRecord getBlob(Connection connection, int id);

   void removeBlob(Connection connection, int id);
}
