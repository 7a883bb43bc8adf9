package kbase.engine.core.api.actions;

import app.db.DatabaseAccess;
import app.db.model.TagRecord;
import java.sql.Connection;

public class ItemTemplateUpdate {
	
	public static String update(DatabaseAccess db, Connection connection, int id, String name, String undoText, String undoProperties) {
		String result = "0";
		TagRecord tag = db.getItemTemplate(connection,id);
		if (tag != null) {
			if (db.beginTransaction(connection)) {
				int undoStep = db.createUndoStep(connection);
				if (name != null) {
					tag.setTemplateName(name);
					db.updateItemTemplate(connection,tag);
				}
				db.updateUndoStep(connection,undoStep,undoText,undoProperties);
				db.commitTransaction(connection);
				result = "1";
			}
		}
		return result;
	}
	
}
