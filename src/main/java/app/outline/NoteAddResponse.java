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
	
	public static String addNote(DatabaseAccess db, Connection connection, int targetId, int id, String imageTitle, String imageType, String imageAuthor, String newTag, int imageTagId, String anyNotes, int zindex, String html, String chapter, String section, String title, String baseScript, String keyword, String href, String bookmarkName, int parentItemId, String markdown, String settingName, String settingValue) {
		Gson encoder = new Gson();
		JsonObject result = defaultResult();
		
		if (db.beginTransaction(connection)) {
			int changeCount = db.createUndoStep(connection);
			
			int sourceId = -1;
			BookInfo book = new BookInfo();
			book.setName(imageTitle);
			book.setDescription(imageType);
			book.setUrl(imageAuthor);
			if (!(newTag.isEmpty())) {
				TagRecord srctag = (imageTagId >= 0) ? db.getItemTemplate(connection,imageTagId) : null;
				if (srctag == null) {
					srctag = new TagRecord();
					srctag.setTemplateName(newTag);
					imageTagId = db.insertItemTemplate(connection,srctag);
				}
				book.setTemplateId(imageTagId);
			}
			book.setProperties(anyNotes);
			int insertedId = -1;
			sourceId = db.insertItem(connection,book);
			
			if (sourceId >= 0) {
				if (targetId >= 0) {
					LanguageEntry language = new LanguageEntry();
					language.setFromId(targetId);
					language.setToId(sourceId);
					language.setFromSequence((id >= 0) ? id : db.getNextSequenceNumber(connection,targetId));
					language.setName(baseScript);
					language.setBackName(keyword);
					language.setDescription(href);
					if (!(bookmarkName.isEmpty())) {
						Bookmark bookmark = (parentItemId >= 0) ? db.getRelationTemplate(connection,parentItemId) : null;
						if (bookmark == null) {
							bookmark = new Bookmark();
							bookmark.setTemplateName(bookmarkName);
							parentItemId = db.insertRelationTemplate(connection,bookmark);
						}
						language.setTemplateId(parentItemId);
					}
					language.setProperties(markdown);
					insertedId = db.insertRelation(connection,language);
					db.renumberSequences(connection,targetId);
					db.renumberSequences(connection,sourceId);
				}
				ItemRecord item = new ItemRecord();
				item.setItemId(sourceId);
				if (!(zindex >= 0)) {
					if (!(html.isEmpty())) {
						PageRecord page = new PageRecord();
						try {
							page.setData(html.getBytes("UTF-8"));
						} catch (UnsupportedEncodingException ignore) {
							// case not possible
						}
						page.setFileType("html");
						page.setMimeType("text/html");
						page.setPlainText(chapter);
						page.setName(section);
						page.setDescription(title);
						int pageCount = db.insertAttachment(connection,page);
						item.setRecordId(pageCount);
						db.insertAttachmentLink(connection,item);
						result.addProperty("a", pageCount);
					}
				} else {
					item.setRecordId(zindex);
					db.insertAttachmentLink(connection,item);
					result.addProperty("a", zindex);
				}
			}
			result.addProperty("i", sourceId);
			result.addProperty("r", insertedId);
			db.updateUndoStep(connection,changeCount,settingName,settingValue);
			db.commitTransaction(connection);
		}
		return encoder.toJson(result);
	}
	
}
