package app.outline;

import app.db.DatabaseAccess;
import app.db.model.Bookmark;
import app.db.model.LanguageEntry;
import java.sql.Connection;

public class NoteUpdateResponse {
	
	private static b.a.b.k defaultResult() {
		b.a.b.k result = new b.a.b.k();
		result.a("i", Integer.valueOf(-1));
		result.a("r", Integer.valueOf(-1));
		return result;
	}
	
	public static String updateNote(DatabaseAccess db, Connection connection, int targetId, int id, int zindex, String tag, String baseScript, String keyword, String href, String bookmarkName, int parentItemId, String markdown, String settingName, String settingValue) {
		b.a.b.e encoder = new b.a.b.e();
		b.a.b.k result = defaultResult();
		
		if (!(tag.isEmpty())) {
			int tagId = db.findIdByName(connection,tag);
			if (tagId >= 0) {
				zindex = tagId;
			}
		}
		
		if (targetId >= 0) {
			if (zindex >= 0) {
				if (targetId != zindex) {
					if (db.hasPages(connection)) {
						int changeCount = db.countBookmarks(connection);
						
						LanguageEntry language = new LanguageEntry();
						language.setRefId(targetId);
						language.setBookId(zindex);
						language.setPageId((id >= 0) ? id : db.getPageCount(connection,targetId));
						language.setBookPageId(db.getPageCount(connection,zindex));
						language.setOriginal(baseScript);
						language.setTranslation(keyword);
						language.setUsage(href);
						if (!(bookmarkName.isEmpty())) {
							Bookmark bookmark = (parentItemId >= 0) ? db.getBookmark(connection,parentItemId) : null;
							if (bookmark == null) {
								bookmark = new Bookmark();
								bookmark.setStartRef(bookmarkName);
								parentItemId = db.insertBookmark(connection,bookmark);
							}
							language.setBookmarkId(parentItemId);
						}
						language.setMarkdown(markdown);
						int insertedId = -1;
						insertedId = db.insertTranslation(connection,language);
						db.deleteById(connection,targetId);
						db.deleteById(connection,zindex);
						result.a("i", zindex);
						result.a("r", insertedId);
						
						db.updateNameAndValue(connection,changeCount,settingName,settingValue);
						db.isReady(connection);
					}
				}
			}
		}
		return encoder.a(result);
	}
	
}
