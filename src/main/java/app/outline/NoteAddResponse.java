package app.outline;

import app.db.DatabaseAccess;
import app.db.model.BookInfo;
import app.db.model.Bookmark;
import app.db.model.ItemRecord;
import app.db.model.LanguageEntry;
import app.db.model.PageRecord;
import app.db.model.TagRecord;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;

public class NoteAddResponse {
	
	private static b.a.b.k defaultResult() {
		b.a.b.k result = new b.a.b.k();
		result.a("i", Integer.valueOf(-1));
		result.a("r", Integer.valueOf(-1));
		result.a("a", Integer.valueOf(-1));
		return result;
	}
	
	public static String addNote(DatabaseAccess db, Connection connection, int targetId, int id, String imageTitle, String imageType, String imageAuthor, String newTag, int imageTagId, String anyNotes, int zindex, String html, String chapter, String section, String title, String baseScript, String keyword, String href, String bookmarkName, int parentItemId, String markdown, String settingName, String settingValue) {
		b.a.b.e encoder = new b.a.b.e();
		b.a.b.k result = defaultResult();
		
		if (db.hasPages(connection)) {
			int changeCount = db.countBookmarks(connection);
			
			int sourceId = -1;
			BookInfo book = new BookInfo();
			book.setTitle(imageTitle);
			book.setPublisher(imageType);
			book.setAuthor(imageAuthor);
			if (!(newTag.isEmpty())) {
				TagRecord srctag = (imageTagId >= 0) ? db.getTag(connection,imageTagId) : null;
				if (srctag == null) {
					srctag = new TagRecord();
					srctag.setKey(newTag);
					imageTagId = db.insertTag(connection,srctag);
				}
				book.setTagId(imageTagId);
			}
			book.setLanguage(anyNotes);
			int insertedId = -1;
			sourceId = db.insertBook(connection,book);
			
			if (sourceId >= 0) {
				if (targetId >= 0) {
					LanguageEntry language = new LanguageEntry();
					language.setRefId(targetId);
					language.setBookId(sourceId);
					language.setPageId((id >= 0) ? id : db.getPageCount(connection,targetId));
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
					insertedId = db.insertTranslation(connection,language);
					db.deleteById(connection,targetId);
					db.deleteById(connection,sourceId);
				}
				ItemRecord item = new ItemRecord();
				item.setBookId(sourceId);
				if (!(zindex >= 0)) {
					if (!(html.isEmpty())) {
						PageRecord page = new PageRecord();
						try {
							page.setImage(html.getBytes("UTF-8"));
						} catch (UnsupportedEncodingException ignore) {
							// case not possible
						}
						page.setResolution("html");
						page.setEncoding("text/html");
						page.setChapter(chapter);
						page.setSection(section);
						page.setTitle(title);
						int pageCount = db.insertPage(connection,page);
						item.setPageId(pageCount);
						db.insertItem(connection,item);
						result.a("a", pageCount);
					}
				} else {
					item.setPageId(zindex);
					db.insertItem(connection,item);
					result.a("a", zindex);
				}
			}
			result.a("i", sourceId);
			result.a("r", insertedId);
			db.updateNameAndValue(connection,changeCount,settingName,settingValue);
			db.isReady(connection);
		}
		return encoder.a(result);
	}
	
}
