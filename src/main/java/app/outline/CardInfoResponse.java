package app.outline;

import app.config.Base64Codec;
import app.db.DatabaseAccess;
import app.db.model.ItemRecord;
import app.db.model.LanguageEntry;
import java.sql.Connection;
import java.util.List;

public class CardInfoResponse {
	
	private static b.a.b.k defaultResult() {
		b.a.b.k result = new b.a.b.k();
		result.a("ri", Integer.valueOf(-1));
		result.a("nf", "");
		result.a("nt", "");
		result.a("nr", "");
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
	
	public static String cardInfo(DatabaseAccess db, Connection connection, int refid, int pageid, int pagecount) {
		b.a.b.e encoder = new b.a.b.e();
		b.a.b.k result = defaultResult();
		b.a.b.g hits = result.b("a");
		
		if (refid >= 0) {
			if (pageid >= 0) {
				if (pagecount >= 0) {
					result.a("ri", refid);
					LanguageEntry language = db.getTranslation(connection,refid);
					if (language != null) {
						String page_name = db.getNameById(connection,pageid);
						String translation_name = db.getNameById(connection,pagecount);
						result.a("nf", page_name);
						result.a("nt", translation_name);
						String original = "";
						if (pageid == language.getRefId()) {
							if (pagecount == language.getBookId()) {
								original = language.getOriginal();
							} else {
								original = language.getTranslation();
							}
						} else {
							original = language.getTranslation();
						}
						String prefix = "T:";
						if (prefix.equals(original.substring(0,Math.min(original.length(),prefix.length())))) {
							original = original.substring(prefix.length());
						}
						result.a("nr", (!(original.isEmpty())) ? original : ">>");
						result.a("t", language.getUsage());
						result.a("u", language.getTtsUrl());
					}
					List<ItemRecord> itemlist = db.listItemsFiltered(connection,-1,refid,true);
					for (int k=0;k<itemlist.size();k++) {
						ItemRecord item = itemlist.get(k);
						if (item.getThumbnail() != null) {
							if (item.getThumbnail().length > 0) {
								hits.a(cardEntry(item.getPageId(),Base64Codec.encodeToString(item.getThumbnail(),2),item.isImage(),item.isAudioTts()));
							}
						}
					}
				}
			}
		}
		return encoder.a(result);
	}
	
}
