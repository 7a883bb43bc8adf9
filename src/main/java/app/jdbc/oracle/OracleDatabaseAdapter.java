package app.jdbc.oracle;

import app.db.DatabaseAccess;
import app.db.TextHelper;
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

/**
 * Extends TextHelper to reach the inherited findBestMatchId used by findIdByName.
 */
public class OracleDatabaseAdapter
		extends TextHelper
		implements DatabaseAccess {


	@Override
	public int getNextUndoStepId(Connection connection) {
		// Returns 0, while createUndoStep returns 1 and the insert methods return -1.
		return 0;
	}

	@Override
	public int insertAttachmentLink(Connection connection, ItemRecord link) {
		return -1;
	}

	@Override
	public int insertItem(Connection connection, BookInfo item) {
		return -1;
	}

	@Override
	public int insertItemTemplate(Connection connection, TagRecord template) {
		return -1;
	}

	@Override
	public int findIdByName(Connection connection, String name) {
		// Passes this adapter itself to the inherited findBestMatchId, so any queries that helper
		// makes through its first argument are answered by the fixed returns of this class.
		return findBestMatchId(this, connection, name);
	}

	// Only accepts "oracle://" URLs, but never actually opens a connection.
	@Override
	public Connection openConnection(String url,
	                                 ConnectionProperties properties) {
		if (url.indexOf("oracle://") != 0)
			return null;

		return null;
	}

	@Override
	public List<BookInfo> listItemsOfTemplate(Connection connection, int templateId, int max) {
		// Each list query builds a new list per call, so a caller that adds to one result does not
		// change later results.
		return new ArrayList<BookInfo>();
	}

	@Override
	public List<Integer> listItemIds(Connection connection, int afterId, int count, boolean flag) {
		return new ArrayList<Integer>();
	}

	@Override
	public List<Position> findItemsByName(Connection connection, String query, int limit) {
		return new ArrayList<Position>();
	}

	@Override
	public List<Setting> findTemplates(Connection connection, String query, int max, int type) {
		return new ArrayList<Setting>();
	}

	@Override
	public List<LanguageEntry> listRelations(Connection connection, boolean flag) {
		return new ArrayList<LanguageEntry>();
	}

	/**
	 * Returns without effect, like every other void method of this class.
	 */
	@Override
	public void renumberSequences(Connection connection, int itemId) {

	}

	@Override
	public void combineUndoSteps(Connection connection, int fromStepId, String text) {

	}

	@Override
	public void updateUndoStep(Connection connection, int stepId, String text, String properties) {

	}

	@Override
	public void updateItem(Connection connection, BookInfo item, boolean flag) {

	}

	@Override
	public void updateRelation(Connection connection, LanguageEntry relation) {

	}

	@Override
	public void updateRelationTemplate(Connection connection, Bookmark template) {

	}

	@Override
	public void updateAttachment(Connection connection, PageRecord attachment) {

	}

	@Override
	public void putSetting(Connection connection, String key, String value, boolean replace) {

	}

	@Override
	public void reorderAttachments(Connection connection, List<Integer> linkIds) {

	}

	@Override
	public boolean undo(Connection connection, String properties, String[] out) {
		// Reports success without writing into out, so the array keeps whatever the caller put
		// there; redo behaves the same way.
		return true;
	}

	@Override
	public int insertRelation(Connection connection, LanguageEntry relation) {
		return -1;
	}

	@Override
	public int insertRelationTemplate(Connection connection, Bookmark template) {
		return -1;
	}

	@Override
	public int insertAttachment(Connection connection, PageRecord attachment) {
		return -1;
	}

	@Override
	public String getSettingValue(Connection connection, String key) {
		// Gives an empty string rather than null for any key, as do getItemName and
		// getSettingByKey.
		return "";
	}

	@Override
	public List<Bookmark> listRelationTemplates(Connection connection) {
		return new ArrayList<Bookmark>();
	}

	@Override
	public List<String> listUndoTexts(Connection connection, int count) {
		return new ArrayList<String>();
	}

	@Override
	public List<LanguageEntry> listRelationsAtItem(Connection connection, int itemId, int level) {
		return new ArrayList<LanguageEntry>();
	}

	@Override
	public List<ItemRecord> listAttachmentLinks(Connection connection, int itemId, int relationId, boolean thumbnails) {
		return new ArrayList<ItemRecord>();
	}

	@Override
	public List<BookInfo> listItems(Connection connection, boolean flag) {
		return new ArrayList<BookInfo>();
	}

	@Override
	public void updateItemTemplate(Connection connection, TagRecord template) {

	}

	@Override
	public void putSettingValue(Connection connection, String key, String value, boolean replace) {

	}

	@Override
	public boolean redo(Connection connection, String properties, String[] out) {
		return true;
	}

	@Override
	public String getItemName(Connection connection, int id) {
		return "";
	}

	@Override
	public String getSettingByKey(Connection connection, String key) {
		return "";
	}

	@Override
	public List<TagRecord> listItemTemplates(Connection connection) {
		return new ArrayList<TagRecord>();
	}

	@Override
	public int createUndoStep(Connection connection) {
		// Gives 1 for every call, so successive undo steps share the same id.
		return 1;
	}

	@Override
	public Bookmark getRelationTemplate(Connection connection, int id) {
		// Object lookups give null for any id, so callers must handle null even for ids they just
		// inserted.
		return null;
	}

	@Override
	public void deleteRelation(Connection connection, int id) {

	}

	@Override
	public boolean beginTransaction(Connection connection) {
		// Reports true without touching the connection; commitTransaction does the same, so a
		// caller's check on either always passes.
		return true;
	}

	@Override
	public int getNextSequenceNumber(Connection connection, int itemId) {
		// Gives -1 for any item, the same value the inserts return.
		return -1;
	}

	@Override
	public boolean shrinkDatabase(Connection connection) {
		// Reports true without doing any work on the database.
		return true;
	}

	@Override
	public void deleteItemTemplate(Connection connection, int id) {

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
	public PageRecord getAttachment(Connection connection, int id) {
		return null;
	}

	@Override
	public List<String> listRedoTexts(Connection connection, int count) {
		return new ArrayList<String>();
	}

	@Override
	public void unlinkAttachment(Connection connection, int linkId) {

	}

	@Override
	public void deleteRelationTemplate(Connection connection, int id) {

	}

	@Override
	public BookInfo getItem(Connection connection, int id) {
		return null;
	}

	@Override
	public LanguageEntry getRelation(Connection connection, int id) {
		return null;
	}

	@Override
	public BlobRecord getItemPicture(Connection connection, int itemId) {
		// Gives null for any item, as getItem and getAttachment do.
		return null;
	}

	@Override
	public void deleteItem(Connection connection, int id) {

	}
}
