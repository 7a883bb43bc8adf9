package app.outline;

import app.config.Base64Codec;
import app.db.DatabaseAccess;
import app.db.model.BookInfo;
import app.db.model.ItemRecord;
import java.sql.Connection;
import java.util.List;

public class CardInfoByNote {
	
	private static b.a.b.k defaultResult() {
		b.a.b.k result = new b.a.b.k();
		result.a("i", Integer.valueOf(-1));
		result.a("n", "");
		result.a("t", "");
		result.a("u", "");
		result.a("a", new b.a.b.g());
		result.a("r", Integer.valueOf(0));
		return result;
	}
	
	private static b.a.b.k cardEntry(int pageid, String previewImage, boolean isimage, boolean audiotts) {
		b.a.b.k entry = new b.a.b.k();
		entry.a("r", Integer.valueOf(pageid));
		entry.a("i", previewImage);
		entry.a("f", Integer.valueOf(isimage ? 1 : 0));
		entry.a("c", Integer.valueOf(audiotts ? 1 : 0));
		return entry;
	}
	
	public static String cardInfo(DatabaseAccess db, Connection connection, int refid) {
		b.a.b.e encoder = new b.a.b.e();
		b.a.b.k result = defaultResult();
		b.a.b.g hits = result.b("a");
		
		if (refid >= 0) {
			result.a("i", refid);
			int bookId = refid;
			BookInfo book = db.getBook(connection,bookId);
			if (book != null) {
				result.a("n", book.getTitle());
				result.a("t", book.getAuthor());
				result.a("u", book.getPublisher());
			}
			List<ItemRecord> itemlist = db.listItemsFiltered(connection,refid,-1,true);
			for (int k=0;k<itemlist.size();k++) {
				ItemRecord item = itemlist.get(k);
				if (item.getThumbnail() != null) {
					if (item.getThumbnail().length > 0) {
						hits.a(cardEntry(item.getPageId(),Base64Codec.encodeToString(item.getThumbnail(),2),item.isImage(),item.isAudioTts()));
					}
				}
			}
		}
		return encoder.a(result);
	}
	
}
