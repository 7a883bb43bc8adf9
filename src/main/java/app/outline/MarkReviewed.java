package app.outline;

import app.db.DatabaseAccess;
import java.sql.Connection;

public class MarkReviewed {
	
	public static String markReviewed(DatabaseAccess db, Connection connection, String now, String nextNameKey, String tutorialName, String tutorialValue) {
		int changeCount = 0;
		if (db.beginTransaction(connection)) {
			changeCount = db.createUndoStep(connection);
			db.putSetting(connection,now,nextNameKey,true);
			db.updateUndoStep(connection,changeCount,tutorialName,tutorialValue);
			db.commitTransaction(connection);
		}
		return "1";
	}
	
}
