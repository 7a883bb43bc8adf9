package app.outline;

import app.db.DatabaseAccess;
import java.sql.Connection;

public class MarkReviewed {
	
	public static String markReviewed(DatabaseAccess db, Connection connection, String now, String nextNameKey, String tutorialName, String tutorialValue) {
		int changeCount = 0;
		if (db.hasPages(connection)) {
			changeCount = db.countBookmarks(connection);
			db.putSetting(connection,now,nextNameKey,true);
			db.updateNameAndValue(connection,changeCount,tutorialName,tutorialValue);
			db.isReady(connection);
		}
		return "1";
	}
	
}
