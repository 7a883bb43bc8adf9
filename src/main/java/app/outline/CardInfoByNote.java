package app.outline;

import app.config.Base64Codec;
import app.db.DatabaseAccess;
import app.db.model.BookInfo;
import app.db.model.ItemRecord;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.sql.Connection;
import java.util.List;

public class CardInfoByNote {
	
	private static JsonObject defaultResult() {
		JsonObject result = new JsonObject();
		result.addProperty("i", Integer.valueOf(-1));
		result.addProperty("n", "");
		result.addProperty("t", "");
		result.addProperty("u", "");
		result.add("a", new JsonArray());
		result.addProperty("r", Integer.valueOf(0));
		return result;
	}
	
	private static JsonObject cardEntry(int pageid, String previewImage, boolean isimage, boolean audiotts) {
		JsonObject entry = new JsonObject();
		entry.addProperty("r", Integer.valueOf(pageid));
		entry.addProperty("i", previewImage);
		entry.addProperty("f", Integer.valueOf(isimage ? 1 : 0));
		entry.addProperty("c", Integer.valueOf(audiotts ? 1 : 0));
		return entry;
	}
	
	public static String cardInfo(DatabaseAccess db, Connection connection, int refid) {
		Gson encoder = new Gson();
		JsonObject result = defaultResult();
		JsonArray hits = result.getAsJsonArray("a");
		
		if (refid >= 0) {
			result.addProperty("i", refid);
			int bookId = refid;
			BookInfo book = db.getItem(connection,bookId);
			if (book != null) {
				result.addProperty("n", book.getName());
				result.addProperty("t", book.getDescription());
				result.addProperty("u", book.getUrl());
			}
			List<ItemRecord> itemlist = db.listAttachmentLinks(connection,refid,-1,true);
			for (int k=0;k<itemlist.size();k++) {
				ItemRecord item = itemlist.get(k);
				if (item.getThumbnail() != null) {
					if (item.getThumbnail().length > 0) {
						hits.add(cardEntry(item.getRecordId(),Base64Codec.encodeToString(item.getThumbnail(),2),item.isImage(),item.isAudioTts()));
					}
				}
			}
		}
		return encoder.toJson(result);
	}
	
}
