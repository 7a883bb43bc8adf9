package kbase.engine.core.api.actions;

import app.db.DatabaseAccess;
import java.sql.Connection;
import java.util.List;

public class AttachmentsUpdate {
	
	public static String update(DatabaseAccess db, Connection connection, List<Integer> sortedIds, String undoText, String undoProperties) {
		if (db.beginTransaction(connection)) {
			int undoStep = db.createUndoStep(connection);
			db.reorderAttachments(connection,sortedIds);
			db.updateUndoStep(connection,undoStep,undoText,undoProperties);
			db.commitTransaction(connection);
		}
		return "1";
	}
	
}
