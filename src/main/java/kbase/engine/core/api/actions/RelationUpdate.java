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
		
		LanguageEntry relation = db.getRelation(connection,id);
		if (relation != null) {
			if (db.beginTransaction(connection)) {
				int undoStep = db.createUndoStep(connection);
				
				if (idFrom >= 0) {
					relation.setFromId(idFrom);
				}
				if (sequenceFrom >= 0) {
					relation.setFromSequence(sequenceFrom);
				}
				if (idTo >= 0) {
					relation.setToId(idTo);
				}
				if (sequenceTo >= 0) {
					relation.setToSequence(sequenceTo);
				}
				if (name != null) {
					relation.setName(name);
				}
				if (backName != null) {
					relation.setBackName(backName);
				}
				if (description != null) {
					relation.setDescription(description);
				}
				if (properties != null) {
					relation.setProperties(properties);
				}
				if ((templateName != null) && !(templateName.isEmpty())) {
					Bookmark bookmark = (templateId >= 0) ? db.getRelationTemplate(connection,templateId) : null;
					if (bookmark == null) {
						bookmark = new Bookmark();
						bookmark.setTemplateName(templateName);
						templateId = db.insertRelationTemplate(connection,bookmark);
					}
					relation.setTemplateId(templateId);
				}
				if (templateProperties != null) {
					Bookmark bookmark = db.getRelationTemplate(connection,relation.getTemplateId());
					if (bookmark != null) {
						bookmark.setProperties(templateProperties);
						db.updateRelationTemplate(connection,bookmark);
					}
				}
				db.updateRelation(connection,relation);
				db.renumberSequences(connection,relation.getFromId());
				db.renumberSequences(connection,relation.getToId());
				result.addProperty("r", id);
				
				db.updateUndoStep(connection,undoStep,undoText,undoProperties);
				db.commitTransaction(connection);
			}
		}
		return encoder.toJson(result);
	}
	
}
