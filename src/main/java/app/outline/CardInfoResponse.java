/*
 * Builds a JSON card for one relation as seen from a given pair of endpoint items: both item
 * names, the label that fits the direction, the description, the url and the thumbnails of
 * attachments linked to the relation. The placeholder from defaultResult is returned when any of
 * the three ids is negative.
 */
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
	
	private static JsonObject cardEntry(int recordId, String thumbnail, boolean isImage, boolean isAudio) {
		JsonObject entry = new JsonObject();
		entry.addProperty("r", Integer.valueOf(recordId));
		entry.addProperty("i", thumbnail);
		entry.addProperty("f", Integer.valueOf(isImage ? 1 : 0));
		entry.addProperty("c", Integer.valueOf(isAudio ? 1 : 0));
		return entry;
	}
	
	public static String cardInfo(DatabaseAccess db, Connection connection, int relationId, int fromId, int toId) {
		Gson encoder = new Gson();
		JsonObject result = defaultResult();
		JsonArray attachments = result.getAsJsonArray("a");
		
		// A negative value in any of the three ids skips every lookup, leaving "ri" at -1 and
		// every text field empty.
		if (relationId >= 0) {
			if (fromId >= 0) {
				if (toId >= 0) {
					result.addProperty("ri", relationId);
					LanguageEntry relation = db.getRelation(connection,relationId);
					if (relation != null) {
						String fromName = db.getItemName(connection,fromId);
						String toName = db.getItemName(connection,toId);
						result.addProperty("nf", fromName);
						result.addProperty("nt", toName);
						String label = "";
						// The forward name applies only when both from and to match the stored
						// direction; any other pairing, such as viewing the relation from its
						// target item, gets the back name.
						if (fromId == relation.getFromId()) {
							if (toId == relation.getToId()) {
								label = relation.getName();
							} else {
								label = relation.getBackName();
							}
						} else {
							label = relation.getBackName();
						}
						// A leading "T:" is cut off, so "T:causes" shows as "causes", and a label
						// that ends up empty shows as ">>".
						String prefix = "T:";
						if (prefix.equals(label.substring(0,Math.min(label.length(),prefix.length())))) {
							label = label.substring(prefix.length());
						}
						result.addProperty("nr", (!(label.isEmpty())) ? label : ">>");
						result.addProperty("t", relation.getDescription());
						result.addProperty("u", relation.getUrl());
					}
					// Attachments are listed even when getRelation returns null, looked up by
					// relation id with -1 for the item.
					List<ItemRecord> links = db.listAttachmentLinks(connection,-1,relationId,true);
					for (int k=0;k<links.size();k++) {
						ItemRecord link = links.get(k);
						if (link.getThumbnail() != null) {
							if (link.getThumbnail().length > 0) {
								attachments.add(cardEntry(link.getRecordId(),Base64Codec.encodeToString(link.getThumbnail(),2),link.isImage(),link.isAudioTts()));
							}
						}
					}
				}
			}
		}
		return encoder.toJson(result);
	}
	
}
