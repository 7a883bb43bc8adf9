package kbase.engine.core.api.actions;

import app.db.DatabaseAccess;
import java.sql.Connection;

public class ItemDelete {
	
	public static String delete(DatabaseAccess db, Connection connection, int id, String undoText, String undoProperties) {
		String result = "0";
		if (db.getItem(connection,id) != null) {
			if (db.beginTransaction(connection)) {
				int undoStep = db.createUndoStep(connection);
				db.deleteItem(connection,id);
				db.updateUndoStep(connection,undoStep,undoText,undoProperties);
				db.commitTransaction(connection);
				result = "1";
			}
		}
		return result;
	}
	
}
