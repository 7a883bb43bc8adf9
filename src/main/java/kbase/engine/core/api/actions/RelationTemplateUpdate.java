package kbase.engine.core.api.actions;

import app.db.DatabaseAccess;
import app.db.model.Bookmark;
import java.sql.Connection;

public class RelationTemplateUpdate {
	
	public static String update(DatabaseAccess db, Connection connection, int id, String name, String undoText, String undoProperties) {
		String result = "0";
		Bookmark bookmark = db.getBookmark(connection,id);
		if (bookmark != null) {
			if (db.hasPages(connection)) {
				int changeCount = db.countBookmarks(connection);
				if (name != null) {
					bookmark.setPageName(name);
					db.saveBookmark(connection,bookmark);
				}
				db.updateNameAndValue(connection,changeCount,undoText,undoProperties);
				db.isReady(connection);
				result = "1";
			}
		}
		return result;
	}
	
}
