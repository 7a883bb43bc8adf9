package app.outline;

import app.db.DatabaseAccess;
import com.google.gson.Gson;
import java.sql.Connection;

public class NextNoteLookup {
	
	public static String nextNotes(DatabaseAccess db, Connection connection, boolean platform_after, int max_tags, String tag_key) {
		Gson encoder = new Gson();
		String[] tags_notes = new String[1];
		if (db.beginTransaction(connection)) {
			for (int k=0;k<max_tags;k++) {
				if (platform_after) {
					if (db.undo(connection,tag_key,tags_notes)) {
						tag_key = tags_notes[0];
					} else {
						break;
					}
				} else {
					if (db.redo(connection,tag_key,tags_notes)) {
						tag_key = tags_notes[0];
					} else {
						break;
					}
				}
			}
			db.commitTransaction(connection);
		}
		return encoder.toJson(tag_key);
	}
	
}
