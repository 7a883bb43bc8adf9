package kbase.engine.core.api.actions;

import app.db.DatabaseAccess;
import app.db.model.Bookmark;
import app.db.model.LanguageEntry;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.sql.Connection;

public class RelationUpdate {
	
	private static JsonObject defaultResult() {
		JsonObject result = new JsonObject();
		result.addProperty("r", Integer.valueOf(-1));
		return result;
	}
	
	public static String update(DatabaseAccess db, Connection connection, int id, int idFrom, int sequenceFrom, int idTo, int sequenceTo, String name, String backName, String description, String templateName, int templateId, String properties, String templateProperties, String undoText, String undoProperties) {
		Gson encoder = new Gson();
		JsonObject result = defaultResult();
		
		LanguageEntry language = db.getRelation(connection,id);
		if (language != null) {
			if (db.beginTransaction(connection)) {
				int changeCount = db.createUndoStep(connection);
				
				if (idFrom >= 0) {
					language.setIndex(idFrom);
				}
				if (sequenceFrom >= 0) {
					language.setCount(sequenceFrom);
				}
				if (idTo >= 0) {
					language.setSlot(idTo);
				}
				if (sequenceTo >= 0) {
					language.setOrder(sequenceTo);
				}
				if (name != null) {
					language.setFallback(name);
				}
				if (backName != null) {
					language.setText(backName);
				}
				if (description != null) {
					language.setNote(description);
				}
				if (properties != null) {
					language.setExtra(properties);
				}
				if ((templateName != null) && !(templateName.isEmpty())) {
					Bookmark bookmark = (templateId >= 0) ? db.getRelationTemplate(connection,templateId) : null;
					if (bookmark == null) {
						bookmark = new Bookmark();
						bookmark.setPageName(templateName);
						templateId = db.insertRelationTemplate(connection,bookmark);
					}
					language.setGroupId(templateId);
				}
				if (templateProperties != null) {
					Bookmark bookmark = db.getRelationTemplate(connection,language.getGroupId());
					if (bookmark != null) {
						bookmark.setColor(templateProperties);
						db.updateRelationTemplate(connection,bookmark);
					}
				}
				db.updateRelation(connection,language);
				db.renumberSequences(connection,language.getIndex());
				db.renumberSequences(connection,language.getSlot());
				result.addProperty("r", id);
				
				db.updateUndoStep(connection,changeCount,undoText,undoProperties);
				db.commitTransaction(connection);
			}
		}
		return encoder.toJson(result);
	}
	
}
