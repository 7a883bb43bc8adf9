package kbase.engine.core.api.actions;

import app.db.DatabaseAccess;
import java.sql.Connection;

public class RelationTemplateDelete {
	
	public static String delete(DatabaseAccess db, Connection connection, int id, String undoText, String undoProperties) {
		String result = "0";
		if (db.getRelationTemplate(connection,id) != null) {
			if (db.beginTransaction(connection)) {
				int undoStep = db.createUndoStep(connection);
				db.deleteRelationTemplate(connection,id);
				db.updateUndoStep(connection,undoStep,undoText,undoProperties);
				db.commitTransaction(connection);
				result = "1";
			}
		}
		return result;
	}
	
}
