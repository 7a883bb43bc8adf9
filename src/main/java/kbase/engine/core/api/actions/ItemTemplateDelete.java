package kbase.engine.core.api.actions;

import app.db.DatabaseAccess;
import java.sql.Connection;

public class ItemTemplateDelete {
	
	public static String delete(DatabaseAccess db, Connection connection, int id, String undoText, String undoProperties) {
		String result = "0";
		if (db.getTag(connection,id) != null) {
			if (db.hasPages(connection)) {
				int changeCount = db.countBookmarks(connection);
				db.markRead(connection,id);
				db.updateNameAndValue(connection,changeCount,undoText,undoProperties);
				db.isReady(connection);
				result = "1";
			}
		}
		return result;
	}
	
}
