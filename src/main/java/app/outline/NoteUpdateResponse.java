package app.outline;

import app.db.DatabaseAccess;
import app.db.model.Bookmark;
import app.db.model.LanguageEntry;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.sql.Connection;

public class NoteUpdateResponse {
	
	private static JsonObject defaultResult() {
		JsonObject result = new JsonObject();
		result.addProperty("i", Integer.valueOf(-1));
		result.addProperty("r", Integer.valueOf(-1));
		return result;
	}
	
	public static String updateNote(DatabaseAccess db, Connection connection, int targetId, int id, int zindex, String tag, String baseScript, String keyword, String href, String bookmarkName, int parentItemId, String markdown, String settingName, String settingValue) {
		Gson encoder = new Gson();
		JsonObject result = defaultResult();
		
		if (!(tag.isEmpty())) {
			int tagId = db.findIdByName(connection,tag);
			if (tagId >= 0) {
				zindex = tagId;
			}
		}
		
		if (targetId >= 0) {
			if (zindex >= 0) {
				if (targetId != zindex) {
					if (db.beginTransaction(connection)) {
						int changeCount = db.createUndoStep(connection);
						
						LanguageEntry language = new LanguageEntry();
						language.setFromId(targetId);
						language.setToId(zindex);
						language.setFromSequence((id >= 0) ? id : db.getNextSequenceNumber(connection,targetId));
						language.setToSequence(db.getNextSequenceNumber(connection,zindex));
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
						int insertedId = -1;
						insertedId = db.insertRelation(connection,language);
						db.renumberSequences(connection,targetId);
						db.renumberSequences(connection,zindex);
						result.addProperty("i", zindex);
						result.addProperty("r", insertedId);
						
						db.updateUndoStep(connection,changeCount,settingName,settingValue);
						db.commitTransaction(connection);
					}
				}
			}
		}
		return encoder.toJson(result);
	}
	
}
