/*
 * Links two existing items with a new relation, recording an undo step, and returns the target id
 * and the new relation id as JSON. Nothing is written, and both stay -1, unless both ids are
 * non-negative and differ.
 */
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
	
	public static String updateNote(DatabaseAccess db, Connection connection, int fromId, int sequenceFrom, int toId, String toName, String relationName, String relationBackName, String relationDescription, String relationTemplateName, int relationTemplateId, String relationProperties, String undoText, String undoProperties) {
		Gson encoder = new Gson();
		JsonObject result = defaultResult();
		
		// A non-empty name that resolves to an item overrides toId; an unknown name leaves toId as
		// passed.
		if (!(toName.isEmpty())) {
			int namedItemId = db.findIdByName(connection,toName);
			if (namedItemId >= 0) {
				toId = namedItemId;
			}
		}
		
		if (fromId >= 0) {
			if (toId >= 0) {
				// An item is never related to itself.
				if (fromId != toId) {
					if (db.beginTransaction(connection)) {
						int undoStep = db.createUndoStep(connection);
						
						LanguageEntry relation = new LanguageEntry();
						relation.setFromId(fromId);
						relation.setToId(toId);
						// Both ends get a sequence: the from side uses sequenceFrom when it is
						// non-negative, the to side always takes the next free number, and both
						// items are renumbered after the insert.
						relation.setFromSequence((sequenceFrom >= 0) ? sequenceFrom : db.getNextSequenceNumber(connection,fromId));
						relation.setToSequence(db.getNextSequenceNumber(connection,toId));
						relation.setName(relationName);
						relation.setBackName(relationBackName);
						relation.setDescription(relationDescription);
						// A template is reused by id when found; otherwise a new one is made from
						// the name.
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
						int relationId = db.insertRelation(connection,relation);
						db.renumberSequences(connection,fromId);
						db.renumberSequences(connection,toId);
						result.addProperty("i", toId);
						result.addProperty("r", relationId);
						
						db.updateUndoStep(connection,undoStep,undoText,undoProperties);
						db.commitTransaction(connection);
					}
				}
			}
		}
		return encoder.toJson(result);
	}
	
}
