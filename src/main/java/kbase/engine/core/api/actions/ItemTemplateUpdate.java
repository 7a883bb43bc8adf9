package kbase.engine.core.api.actions;

import app.db.DatabaseAccess;
import app.db.model.TagRecord;
import java.sql.Connection;

public class ItemTemplateUpdate {
	
	public static String update(DatabaseAccess db, Connection connection, int id, String name, String undoText, String undoProperties) {
		String result = "0";
		TagRecord tag = db.getTag(connection,id);
		if (tag != null) {
			if (db.hasPages(connection)) {
				int changeCount = db.countBookmarks(connection);
				if (name != null) {
					tag.setKey(name);
					db.updateTag(connection,tag);
				}
				db.updateNameAndValue(connection,changeCount,undoText,undoProperties);
				db.isReady(connection);
				result = "1";
			}
		}
		return result;
	}
	
}
