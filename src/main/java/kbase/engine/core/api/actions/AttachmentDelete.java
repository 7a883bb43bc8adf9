package kbase.engine.core.api.actions;

import app.db.DatabaseAccess;
import app.db.model.BookInfo;
import app.db.model.ItemRecord;
import app.db.model.LanguageEntry;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class AttachmentDelete {
	
	// The links of every item and every relation: a link is found only through its owner.
	private static boolean linkExists(DatabaseAccess db, Connection connection, int linkId) {
		List<ItemRecord> links = new ArrayList<ItemRecord>();
		for (BookInfo book : db.listItems(connection,false)) {
			links.addAll(db.listAttachmentLinks(connection,book.getId(),-1,false));
		}
		for (LanguageEntry language : db.listRelations(connection,false)) {
			links.addAll(db.listAttachmentLinks(connection,-1,language.getId(),false));
		}
		for (ItemRecord link : links) {
			if (link.getId() == linkId) {
				return true;
			}
		}
		return false;
	}
	
	public static String delete(DatabaseAccess db, Connection connection, int linkId, String undoText, String undoProperties) {
		String result = "0";
		if (linkExists(db,connection,linkId)) {
			if (db.beginTransaction(connection)) {
				int undoStep = db.createUndoStep(connection);
				db.unlinkAttachment(connection,linkId);
				db.updateUndoStep(connection,undoStep,undoText,undoProperties);
				db.commitTransaction(connection);
				result = "1";
			}
		}
		return result;
	}
	
}
