package app.jdbc.oracle;

import app.db.model.BlobRecord;
import app.db.model.BookInfo;
import app.db.model.Bookmark;
import app.db.model.ItemRecord;
import app.db.model.LanguageEntry;
import app.db.model.PageRecord;
import app.db.model.Position;
import app.db.model.Setting;
import app.db.model.TagRecord;
import app.config.ConnectionProperties;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class OracleDatabaseAdapter
		extends app.db.TextHelper
		implements app.db.DatabaseAccess {


	@Override
	public int countItems(Connection connection) {
		return 0;
	}

	@Override
	public int insertItem(Connection connection, ItemRecord record) {
		return -1;
	}

	@java.lang.Override
	public int insertBook(Connection connection, BookInfo record) {
		return -1;
	}

	@Override
	public int insertTag(Connection connection, TagRecord record) {
		return -1;
	}

	@Override
	public int findIdByName(Connection connection, String tag) {
		return findBestMatchId(this, connection, tag);
	}

	// Only accepts "oracle://" URLs, but never actually opens a connection.
	@Override
	public Connection openConnection(String url,
	                                 ConnectionProperties connectionProperties) {
		if (url.indexOf("oracle://") != 0)
			return null;

		url.substring(9);
		return null;
	}

	@Override
	public List<BookInfo> listBooks(Connection tx, int start, int limit) {
		return new ArrayList<BookInfo>();
	}

	@Override
	public List<Integer> listBookIds(Connection connection, int start, int limit, boolean unused) {
		return new ArrayList<Integer>();
	}

	@Override
	public List<Position> findPositions(Connection connection, String tag, int language) {
		return new ArrayList<Position>();
	}

	@Override
	public List<Setting> findSettings(Connection connection, String query, int start, int limit) {
		return new ArrayList<Setting>();
	}

	@Override
	public List<LanguageEntry> listTranslations(Connection connection, boolean unused) {
		return new ArrayList<LanguageEntry>();
	}

	@java.lang.Override
	public void deleteById(Connection connection, int rowid) {

	}

	@Override
	public void updateName(Connection tx1, int rowid, String s) {

	}

	@java.lang.Override
	public void updateNameAndValue(Connection connection, int rowid, String s, String value) {

	}

	@Override
	public void updateBook(Connection connection, BookInfo record, boolean validate) {

	}

	@Override
	public void saveTranslation(Connection connection, LanguageEntry record) {

	}

	@Override
	public void saveBookmark(Connection connection, Bookmark tx) {

	}

	@java.lang.Override
	public void savePage(Connection connection, PageRecord record) {

	}

	@java.lang.Override
	public void putSetting(Connection connection, String name, String value, boolean flag) {

	}

	@java.lang.Override
	public void deleteIds(Connection connection, List<Integer> ids) {

	}

	@Override
	public boolean hasTag(Connection connection, String word, String[] languages) {
		return true;
	}

	@Override
	public int insertTranslation(Connection connection, LanguageEntry record) {
		return -1;
	}

	@Override
	public int insertBookmark(Connection connection, Bookmark record) {
		return -1;
	}

	@Override
	public int insertPage(Connection connection, PageRecord dbPage) {
		return -1;
	}

	@Override
	public String getSettingValue(Connection connection, String key) {
		return "";
	}

	@Override
	public List<Bookmark> listBookmarks(Connection connection) {
		return new ArrayList<Bookmark>();
	}

	@Override
	public List<String> listNames(Connection connection, int languageId) {
		return new ArrayList<String>();
	}

	@Override
	public List<LanguageEntry> listTranslationsPaged(Connection connection, int start, int limit) {
		return new ArrayList<LanguageEntry>();
	}

	@java.lang.Override
	public List<ItemRecord> listItemsFiltered(Connection connection, int start, int offset, boolean page) {
		return new ArrayList<ItemRecord>();
	}

	@Override
	public List<BookInfo> listBooksFiltered(Connection connection, boolean tx) {
		return new ArrayList<BookInfo>();
	}

	@Override
	public void updateTag(Connection connection, TagRecord tag) {

	}

	@Override
	public void putSettingValue(Connection connection, String key, String setting, boolean flag) {

	}

	@Override
	public boolean existsAnyTag(Connection connection, String tag, String[] languages) {
		return true;
	}

	@Override
	public String getNameById(Connection connection, int id) {
		return "";
	}

	@java.lang.Override
	public String getSettingByKey(Connection connection, String key) {
		return "";
	}

	@Override
	public List<TagRecord> listTags(Connection tx) {
		return new ArrayList<TagRecord>();
	}

	@Override
	public int countBookmarks(Connection connection) {
		return 1;
	}

	@Override
	public Bookmark getBookmark(Connection connection, int number) {
		return null;
	}

	@Override
	public void deleteBookmark(Connection tx, int id) {

	}

	@Override
	public boolean hasPages(Connection connection) {
		return true;
	}

	@Override
	public int getPageCount(Connection connection, int pageId) {
		return -1;
	}

	@Override
	public boolean hasSettings(Connection connection) {
		return true;
	}

	@Override
	public void markRead(Connection connection, int languageId) {

	}

	@Override
	public boolean isReady(Connection connection) {
		return true;
	}

	@Override
	public int getLastId(Connection connection) {
		return -1;
	}

	@Override
	public TagRecord getTag(Connection connection, int id) {
		return null;
	}

	@Override
	public PageRecord getPage(Connection connection, int pageId) {
		return null;
	}

	@Override
	public List<String> listPageNames(Connection connection, int languageId) {
		return new ArrayList<String>();
	}

	@Override
	public void unlinkPage(Connection connection, int pageId) {

	}

	@Override
	public void resetProgress(Connection connection, int languageId) {

	}

	@Override
	public BookInfo getBook(Connection connection, int id) {
		return null;
	}

	@Override
	public LanguageEntry getTranslation(Connection connection, int id) {
		return null;
	}

	@java.lang.Override
	public BlobRecord getBlob(Connection connection, int id) {
		return null;
	}

	@Override
	public void removeBlob(Connection connection, int id) {

	}
}
