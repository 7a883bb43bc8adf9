/*
 * Builds a JSON card for one item: its name, description and url, plus the record id and Base64
 * thumbnail of each linked attachment that has a thumbnail. cardInfo starts from defaultResult,
 * fills that object in place from the database and serializes it with Gson.
 */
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
	
	/**
	 * Placeholder card returned unchanged when the id is negative, so "i" stays -1 and "r" stays
	 * 0.
	 */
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
	
	private static JsonObject cardEntry(int recordId, String thumbnail, boolean isImage, boolean isAudio) {
		JsonObject entry = new JsonObject();
		entry.addProperty("r", Integer.valueOf(recordId));
		entry.addProperty("i", thumbnail);
		entry.addProperty("f", Integer.valueOf(isImage ? 1 : 0));
		entry.addProperty("c", Integer.valueOf(isAudio ? 1 : 0));
		return entry;
	}
	
	public static String cardInfo(DatabaseAccess db, Connection connection, int itemId) {
		Gson encoder = new Gson();
		JsonObject result = defaultResult();
		JsonArray attachments = result.getAsJsonArray("a");
		
		if (itemId >= 0) {
			// The id is echoed even when getItem finds nothing, so an unknown item yields its id
			// with empty text fields.
			result.addProperty("i", itemId);
			BookInfo book = db.getItem(connection,itemId);
			if (book != null) {
				result.addProperty("n", book.getName());
				result.addProperty("t", book.getDescription());
				result.addProperty("u", book.getUrl());
			}
			List<ItemRecord> links = db.listAttachmentLinks(connection,itemId,-1,true);
			for (int k=0;k<links.size();k++) {
				ItemRecord link = links.get(k);
				// Attachments whose thumbnail is null or zero bytes are left out of "a".
				if (link.getThumbnail() != null) {
					if (link.getThumbnail().length > 0) {
						attachments.add(cardEntry(link.getRecordId(),Base64Codec.encodeToString(link.getThumbnail(),2),link.isImage(),link.isAudioTts()));
					}
				}
			}
		}
		return encoder.toJson(result);
	}
	
}
