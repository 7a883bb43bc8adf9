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
		JsonArray attachments = result.getAsJsonArray("a");
		
		if (id >= 0) {
			List<ItemRecord> links = isRelation ? db.listAttachmentLinks(connection,-1,id,true) : db.listAttachmentLinks(connection,id,-1,true);
			for (int k=0;k<links.size();k++) {
				ItemRecord link = links.get(k);
				PageRecord page = db.getAttachment(connection,link.getRecordId());
				JsonObject entry = new JsonObject();
				entry.addProperty("i", link.getId());
				entry.addProperty("r", link.getRecordId());
				entry.addProperty("n", page.getName());
				entry.addProperty("d", (page.getDescription() != null) ? page.getDescription() : "");
				entry.addProperty("t", link.getMimeType());
				entry.addProperty("p", (link.getThumbnail() != null) ? Base64Codec.encodeToString(link.getThumbnail(),2) : "");
				attachments.add(entry);
			}
		}
		return encoder.toJson(result);
	}
	
}
