package kbase.engine.core.api.actions;

import app.db.DatabaseAccess;
import app.db.model.Bookmark;
import java.sql.Connection;

public class RelationTemplateUpdate {
	
	public static String update(DatabaseAccess db, Connection connection, int id, String name, String undoText, String undoProperties) {
		String result = "0";
		Bookmark bookmark = db.getRelationTemplate(connection,id);
		if (bookmark != null) {
			if (db.beginTransaction(connection)) {
				int undoStep = db.createUndoStep(connection);
				if (name != null) {
					bookmark.setTemplateName(name);
					db.updateRelationTemplate(connection,bookmark);
				}
				db.updateUndoStep(connection,undoStep,undoText,undoProperties);
				db.commitTransaction(connection);
				result = "1";
			}
		}
		return result;
	}
	
}
