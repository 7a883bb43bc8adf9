package kbase.engine.core.api.actions;

import app.db.DatabaseAccess;
import app.db.model.BookInfo;
import app.db.model.ItemRecord;
import app.db.model.PageRecord;
import app.db.model.TagRecord;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;

public class ItemUpdate {
	
	private static JsonObject defaultResult() {
		JsonObject result = new JsonObject();
		result.addProperty("i", Integer.valueOf(-1));
		result.addProperty("a", Integer.valueOf(-1));
		return result;
	}
	
	public static String update(DatabaseAccess db, Connection connection, int id, String name, String description, String url, String templateName, int templateId, String properties, String templateProperties, int textNoteRecordId, String textNoteHtml, String textNoteText, String textNoteName, String textNoteDescription, String undoText, String undoProperties) {
		Gson encoder = new Gson();
		JsonObject result = defaultResult();
		
		BookInfo book = db.getItem(connection,id);
		if (book != null) {
			if (db.beginTransaction(connection)) {
				int undoStep = db.createUndoStep(connection);
				
				if (name != null) {
					book.setName(name);
				}
				if (description != null) {
					book.setDescription(description);
				}
				if (url != null) {
					book.setUrl(url);
				}
				if (properties != null) {
					book.setProperties(properties);
				}
				if ((templateName != null) && !(templateName.isEmpty())) {
					TagRecord srctag = (templateId >= 0) ? db.getItemTemplate(connection,templateId) : null;
					if (srctag == null) {
						srctag = new TagRecord();
						srctag.setTemplateName(templateName);
						templateId = db.insertItemTemplate(connection,srctag);
					}
					book.setTemplateId(templateId);
				}
				if (templateProperties != null) {
					TagRecord tag = db.getItemTemplate(connection,book.getTemplateId());
					if (tag != null) {
						tag.setProperties(templateProperties);
						db.updateItemTemplate(connection,tag);
					}
				}
				if (!(textNoteHtml.isEmpty())) {
					PageRecord page = (textNoteRecordId >= 0) ? db.getAttachment(connection,textNoteRecordId) : null;
					boolean isNew = (page == null);
					if (isNew) {
						page = new PageRecord();
						page.setFileType("html");
						page.setMimeType("text/html");
					}
					try {
						page.setData(textNoteHtml.getBytes("UTF-8"));
					} catch (UnsupportedEncodingException ignore) {
						// case not possible
					}
					page.setPlainText(textNoteText);
					page.setName(textNoteName);
					page.setDescription(textNoteDescription);
					if (isNew) {
						textNoteRecordId = db.insertAttachment(connection,page);
						ItemRecord link = new ItemRecord();
						link.setItemId(id);
						link.setRecordId(textNoteRecordId);
						db.insertAttachmentLink(connection,link);
					} else {
						db.updateAttachment(connection,page);
					}
					result.addProperty("a", textNoteRecordId);
				}
				db.updateItem(connection,book,false);
				result.addProperty("i", id);
				
				db.updateUndoStep(connection,undoStep,undoText,undoProperties);
				db.commitTransaction(connection);
			}
		}
		return encoder.toJson(result);
	}
	
}
