/*
 * Creates a new item and, in the same transaction, optionally a relation from an existing item to
 * it and a linked HTML text note, recording one undo step. The JSON result holds the new item id,
 * the relation id and the attachment record id, each -1 when not created; if the transaction
 * cannot begin, all three stay -1.
 */
package app.outline;

import app.db.DatabaseAccess;
import app.db.model.BookInfo;
import app.db.model.Bookmark;
import app.db.model.ItemRecord;
import app.db.model.LanguageEntry;
import app.db.model.PageRecord;
import app.db.model.TagRecord;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;

public class NoteAddResponse {
	
	private static JsonObject defaultResult() {
		JsonObject result = new JsonObject();
		result.addProperty("i", Integer.valueOf(-1));
		result.addProperty("r", Integer.valueOf(-1));
		result.addProperty("a", Integer.valueOf(-1));
		return result;
	}
	
	public static String addNote(DatabaseAccess db, Connection connection, int fromId, int sequenceFrom, String itemName, String itemDescription, String itemUrl, String itemTemplateName, int itemTemplateId, String itemProperties, int textNoteRecordId, String textNoteHtml, String textNoteText, String textNoteName, String textNoteDescription, String relationName, String relationBackName, String relationDescription, String relationTemplateName, int relationTemplateId, String relationProperties, String undoText, String undoProperties) {
		Gson encoder = new Gson();
		JsonObject result = defaultResult();
		
		if (db.beginTransaction(connection)) {
			// The undo step is created first and filled with its text and properties only after
			// all writes, just before the commit.
			int undoStep = db.createUndoStep(connection);
			
			int itemId = -1;
			BookInfo book = new BookInfo();
			book.setName(itemName);
			book.setDescription(itemDescription);
			book.setUrl(itemUrl);
			// An empty template name means no template; a template id that is negative or not
			// found makes a new template with that name and uses its id.
			if (!(itemTemplateName.isEmpty())) {
				TagRecord srctag = (itemTemplateId >= 0) ? db.getItemTemplate(connection,itemTemplateId) : null;
				if (srctag == null) {
					srctag = new TagRecord();
					srctag.setTemplateName(itemTemplateName);
					itemTemplateId = db.insertItemTemplate(connection,srctag);
				}
				book.setTemplateId(itemTemplateId);
			}
			book.setProperties(itemProperties);
			int relationId = -1;
			itemId = db.insertItem(connection,book);
			
			// A negative id from insertItem skips the relation and the note, but that id is still
			// returned in "i".
			if (itemId >= 0) {
				if (fromId >= 0) {
					LanguageEntry relation = new LanguageEntry();
					relation.setFromId(fromId);
					relation.setToId(itemId);
					// A negative sequenceFrom puts the new child after the existing ones via
					// getNextSequenceNumber; both items are renumbered after the insert.
					relation.setFromSequence((sequenceFrom >= 0) ? sequenceFrom : db.getNextSequenceNumber(connection,fromId));
					relation.setName(relationName);
					relation.setBackName(relationBackName);
					relation.setDescription(relationDescription);
					if (!(relationTemplateName.isEmpty())) {
						Bookmark bookmark = (relationTemplateId >= 0) ? db.getRelationTemplate(connection,relationTemplateId) : null;
						if (bookmark == null) {
							bookmark = new Bookmark();
							bookmark.setTemplateName(relationTemplateName);
							relationTemplateId = db.insertRelationTemplate(connection,bookmark);
						}
						relation.setTemplateId(relationTemplateId);
					}
					relation.setProperties(relationProperties);
					relationId = db.insertRelation(connection,relation);
					db.renumberSequences(connection,fromId);
					db.renumberSequences(connection,itemId);
				}
				ItemRecord link = new ItemRecord();
				link.setItemId(itemId);
				// A negative textNoteRecordId creates a new html record from textNoteHtml, skipped
				// when that is empty; otherwise the existing record is linked to the new item as
				// it is.
				if (textNoteRecordId < 0) {
					if (!(textNoteHtml.isEmpty())) {
						PageRecord page = new PageRecord();
						try {
							page.setData(textNoteHtml.getBytes("UTF-8"));
						} catch (UnsupportedEncodingException ignore) {
							// case not possible
						}
						page.setFileType("html");
						page.setMimeType("text/html");
						page.setPlainText(textNoteText);
						page.setName(textNoteName);
						page.setDescription(textNoteDescription);
						int recordId = db.insertAttachment(connection,page);
						link.setRecordId(recordId);
						db.insertAttachmentLink(connection,link);
						result.addProperty("a", recordId);
					}
				} else {
					link.setRecordId(textNoteRecordId);
					db.insertAttachmentLink(connection,link);
					result.addProperty("a", textNoteRecordId);
				}
			}
			result.addProperty("i", itemId);
			result.addProperty("r", relationId);
			db.updateUndoStep(connection,undoStep,undoText,undoProperties);
			db.commitTransaction(connection);
		}
		return encoder.toJson(result);
	}
	
}
