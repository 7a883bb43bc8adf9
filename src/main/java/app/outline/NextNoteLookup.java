/*
 * Applies up to the given number of undo or redo steps in one transaction and returns, as a JSON
 * string, the properties left by the last step that succeeded.
 */
package app.outline;

import app.db.DatabaseAccess;
import com.google.gson.Gson;
import java.sql.Connection;

public class NextNoteLookup {
	
	public static String nextNotes(DatabaseAccess db, Connection connection, boolean undo, int steps, String undoProperties) {
		Gson encoder = new Gson();
		String[] stepProperties = new String[1];
		if (db.beginTransaction(connection)) {
			// Stops at the first step that fails; with steps of zero or less the input properties
			// come back unchanged.
			for (int k=0;k<steps;k++) {
				if (undo) {
					if (db.undo(connection,undoProperties,stepProperties)) {
						undoProperties = stepProperties[0];
					} else {
						break;
					}
				} else {
					if (db.redo(connection,undoProperties,stepProperties)) {
						undoProperties = stepProperties[0];
					} else {
						break;
					}
				}
			}
			db.commitTransaction(connection);
		}
		return encoder.toJson(undoProperties);
	}
	
}
