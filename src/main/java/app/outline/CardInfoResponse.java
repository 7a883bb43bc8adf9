package app.outline;

import app.config.Base64Codec;
import app.db.DatabaseAccess;
import app.db.model.ItemRecord;
import app.db.model.LanguageEntry;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.sql.Connection;
import java.util.List;

public class CardInfoResponse {
	
	private static JsonObject defaultResult() {
		JsonObject result = new JsonObject();
		result.addProperty("ri", Integer.valueOf(-1));
		result.addProperty("nf", "");
		result.addProperty("nt", "");
		result.addProperty("nr", "");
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
	
	public static String cardInfo(DatabaseAccess db, Connection connection, int refid, int pageid, int pagecount) {
		Gson encoder = new Gson();
		JsonObject result = defaultResult();
		JsonArray hits = result.getAsJsonArray("a");
		
		if (refid >= 0) {
			if (pageid >= 0) {
				if (pagecount >= 0) {
					result.addProperty("ri", refid);
					LanguageEntry language = db.getRelation(connection,refid);
					if (language != null) {
						String page_name = db.getItemName(connection,pageid);
						String translation_name = db.getItemName(connection,pagecount);
						result.addProperty("nf", page_name);
						result.addProperty("nt", translation_name);
						String original = "";
						if (pageid == language.getFromId()) {
							if (pagecount == language.getToId()) {
								original = language.getName();
							} else {
								original = language.getBackName();
							}
						} else {
							original = language.getBackName();
						}
						String prefix = "T:";
						if (prefix.equals(original.substring(0,Math.min(original.length(),prefix.length())))) {
							original = original.substring(prefix.length());
						}
						result.addProperty("nr", (!(original.isEmpty())) ? original : ">>");
						result.addProperty("t", language.getDescription());
						result.addProperty("u", language.getUrl());
					}
					List<ItemRecord> itemlist = db.listAttachmentLinks(connection,-1,refid,true);
					for (int k=0;k<itemlist.size();k++) {
						ItemRecord item = itemlist.get(k);
						if (item.getThumbnail() != null) {
							if (item.getThumbnail().length > 0) {
								hits.add(cardEntry(item.getRecordId(),Base64Codec.encodeToString(item.getThumbnail(),2),item.isImage(),item.isAudioTts()));
							}
						}
					}
				}
			}
		}
		return encoder.toJson(result);
	}
	
}
