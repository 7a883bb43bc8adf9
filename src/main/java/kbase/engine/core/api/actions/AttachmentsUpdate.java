package kbase.engine.core.api.actions;

import app.db.DatabaseAccess;
import java.sql.Connection;
import java.util.List;

public class AttachmentsUpdate {
	
	public static String update(DatabaseAccess db, Connection connection, List<Integer> sortedIds, String undoText, String undoProperties) {
		if (db.hasPages(connection)) {
			int changeCount = db.countBookmarks(connection);
			db.deleteIds(connection,sortedIds);
			db.updateNameAndValue(connection,changeCount,undoText,undoProperties);
			db.isReady(connection);
		}
		return "1";
	}
	
}
