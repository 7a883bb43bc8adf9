package kbase.engine.core.api.actions;

import app.config.Base64Codec;
import app.db.DatabaseAccess;
import app.db.model.ItemRecord;
import app.db.model.PageRecord;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.sql.Connection;
import java.util.List;

public class AttachmentsList {
	
	private static JsonObject defaultResult() {
		JsonObject result = new JsonObject();
		result.add("a", new JsonArray());
		return result;
	}
	
	public static String list(DatabaseAccess db, Connection connection, int id, boolean isRelation) {
		Gson encoder = new Gson();
		JsonObject result = defaultResult();
		JsonArray hits = result.getAsJsonArray("a");
		
		if (id >= 0) {
			List<ItemRecord> itemlist = isRelation ? db.listAttachmentLinks(connection,-1,id,true) : db.listAttachmentLinks(connection,id,-1,true);
			for (int k=0;k<itemlist.size();k++) {
				ItemRecord item = itemlist.get(k);
				PageRecord page = db.getAttachment(connection,item.getRecordId());
				JsonObject entry = new JsonObject();
				entry.addProperty("i", item.getId());
				entry.addProperty("r", item.getRecordId());
				entry.addProperty("n", page.getName());
				entry.addProperty("d", (page.getDescription() != null) ? page.getDescription() : "");
				entry.addProperty("t", item.getMimeType());
				entry.addProperty("p", (item.getThumbnail() != null) ? Base64Codec.encodeToString(item.getThumbnail(),2) : "");
				hits.add(entry);
			}
		}
		return encoder.toJson(result);
	}
	
}
