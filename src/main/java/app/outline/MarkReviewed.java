/*
 * Stores one setting inside a transaction and records an undo step for it; returns "1" whether or
 * not the transaction could begin.
 */
package app.outline;

import app.db.DatabaseAccess;
import java.sql.Connection;

public class MarkReviewed {
	
	public static String markReviewed(DatabaseAccess db, Connection connection, String key, String value, String undoText, String undoProperties) {
		int undoStep = 0;
		if (db.beginTransaction(connection)) {
			undoStep = db.createUndoStep(connection);
			db.putSetting(connection,key,value,true);
			db.updateUndoStep(connection,undoStep,undoText,undoProperties);
			db.commitTransaction(connection);
		}
		return "1";
	}
	
}
