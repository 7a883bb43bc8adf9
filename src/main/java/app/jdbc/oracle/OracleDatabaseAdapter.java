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
	public int getNextUndoStepId(Connection connection) {
		return 0;
	}

	@Override
	public int insertAttachmentLink(Connection connection, ItemRecord record) {
		return -1;
	}

	@java.lang.Override
	public int insertItem(Connection connection, BookInfo record) {
		return -1;
	}

	@Override
	public int insertItemTemplate(Connection connection, TagRecord record) {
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
	public List<BookInfo> listItemsOfTemplate(Connection tx, int start, int limit) {
		return new ArrayList<BookInfo>();
	}

	@Override
	public List<Integer> listItemIds(Connection connection, int start, int limit, boolean unused) {
		return new ArrayList<Integer>();
	}

	@Override
	public List<Position> findItemsByName(Connection connection, String tag, int language) {
		return new ArrayList<Position>();
	}

	@Override
	public List<Setting> findTemplates(Connection connection, String query, int start, int limit) {
		return new ArrayList<Setting>();
	}

	@Override
	public List<LanguageEntry> listRelations(Connection connection, boolean unused) {
		return new ArrayList<LanguageEntry>();
	}

	@java.lang.Override
	public void renumberSequences(Connection connection, int rowid) {

	}

	@Override
	public void combineUndoSteps(Connection tx1, int rowid, String s) {

	}

	@java.lang.Override
	public void updateUndoStep(Connection connection, int rowid, String s, String value) {

	}

	@Override
	public void updateItem(Connection connection, BookInfo record, boolean validate) {

	}

	@Override
	public void updateRelation(Connection connection, LanguageEntry record) {

	}

	@Override
	public void updateRelationTemplate(Connection connection, Bookmark tx) {

	}

	@java.lang.Override
	public void updateAttachment(Connection connection, PageRecord record) {

	}

	@java.lang.Override
	public void putSetting(Connection connection, String name, String value, boolean flag) {

	}

	@java.lang.Override
	public void reorderAttachments(Connection connection, List<Integer> ids) {

	}

	@Override
	public boolean undo(Connection connection, String word, String[] languages) {
		return true;
	}

	@Override
	public int insertRelation(Connection connection, LanguageEntry record) {
		return -1;
	}

	@Override
	public int insertRelationTemplate(Connection connection, Bookmark record) {
		return -1;
	}

	@Override
	public int insertAttachment(Connection connection, PageRecord dbPage) {
		return -1;
	}

	@Override
	public String getSettingValue(Connection connection, String key) {
		return "";
	}

	@Override
	public List<Bookmark> listRelationTemplates(Connection connection) {
		return new ArrayList<Bookmark>();
	}

	@Override
	public List<String> listUndoTexts(Connection connection, int languageId) {
		return new ArrayList<String>();
	}

	@Override
	public List<LanguageEntry> listRelationsAtItem(Connection connection, int start, int limit) {
		return new ArrayList<LanguageEntry>();
	}

	@java.lang.Override
	public List<ItemRecord> listAttachmentLinks(Connection connection, int start, int offset, boolean page) {
		return new ArrayList<ItemRecord>();
	}

	@Override
	public List<BookInfo> listItems(Connection connection, boolean tx) {
		return new ArrayList<BookInfo>();
	}

	@Override
	public void updateItemTemplate(Connection connection, TagRecord tag) {

	}

	@Override
	public void putSettingValue(Connection connection, String key, String setting, boolean flag) {

	}

	@Override
	public boolean redo(Connection connection, String tag, String[] languages) {
		return true;
	}

	@Override
	public String getItemName(Connection connection, int id) {
		return "";
	}

	@java.lang.Override
	public String getSettingByKey(Connection connection, String key) {
		return "";
	}

	@Override
	public List<TagRecord> listItemTemplates(Connection tx) {
		return new ArrayList<TagRecord>();
	}

	@Override
	public int createUndoStep(Connection connection) {
		return 1;
	}

	@Override
	public Bookmark getRelationTemplate(Connection connection, int number) {
		return null;
	}

	@Override
	public void deleteRelation(Connection tx, int id) {

	}

	@Override
	public boolean beginTransaction(Connection connection) {
		return true;
	}

	@Override
	public int getNextSequenceNumber(Connection connection, int pageId) {
		return -1;
	}

	@Override
	public boolean shrinkDatabase(Connection connection) {
		return true;
	}

	@Override
	public void deleteItemTemplate(Connection connection, int languageId) {

	}

	@Override
	public boolean commitTransaction(Connection connection) {
		return true;
	}

	@Override
	public int getFirstItemId(Connection connection) {
		return -1;
	}

	@Override
	public TagRecord getItemTemplate(Connection connection, int id) {
		return null;
	}

	@Override
	public PageRecord getAttachment(Connection connection, int pageId) {
		return null;
	}

	@Override
	public List<String> listRedoTexts(Connection connection, int languageId) {
		return new ArrayList<String>();
	}

	@Override
	public void unlinkAttachment(Connection connection, int pageId) {

	}

	@Override
	public void deleteRelationTemplate(Connection connection, int languageId) {

	}

	@Override
	public BookInfo getItem(Connection connection, int id) {
		return null;
	}

	@Override
	public LanguageEntry getRelation(Connection connection, int id) {
		return null;
	}

	@java.lang.Override
	public BlobRecord getItemPicture(Connection connection, int id) {
		return null;
	}

	@Override
	public void deleteItem(Connection connection, int id) {

	}
}
