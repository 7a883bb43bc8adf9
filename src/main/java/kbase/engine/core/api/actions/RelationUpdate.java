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
					language.setFromId(idFrom);
				}
				if (sequenceFrom >= 0) {
					language.setFromSequence(sequenceFrom);
				}
				if (idTo >= 0) {
					language.setToId(idTo);
				}
				if (sequenceTo >= 0) {
					language.setToSequence(sequenceTo);
				}
				if (name != null) {
					language.setName(name);
				}
				if (backName != null) {
					language.setBackName(backName);
				}
				if (description != null) {
					language.setDescription(description);
				}
				if (properties != null) {
					language.setProperties(properties);
				}
				if ((templateName != null) && !(templateName.isEmpty())) {
					Bookmark bookmark = (templateId >= 0) ? db.getRelationTemplate(connection,templateId) : null;
					if (bookmark == null) {
						bookmark = new Bookmark();
						bookmark.setTemplateName(templateName);
						templateId = db.insertRelationTemplate(connection,bookmark);
					}
					language.setTemplateId(templateId);
				}
				if (templateProperties != null) {
					Bookmark bookmark = db.getRelationTemplate(connection,language.getTemplateId());
					if (bookmark != null) {
						bookmark.setProperties(templateProperties);
						db.updateRelationTemplate(connection,bookmark);
					}
				}
				db.updateRelation(connection,language);
				db.renumberSequences(connection,language.getFromId());
				db.renumberSequences(connection,language.getToId());
				result.addProperty("r", id);
				
				db.updateUndoStep(connection,changeCount,undoText,undoProperties);
				db.commitTransaction(connection);
			}
		}
		return encoder.toJson(result);
	}
	
}
