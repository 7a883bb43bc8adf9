/*
 * Scans one page of items and returns those where every search term appears, case-insensitively,
 * in the name, the description or the plain text of a text or application attachment. The JSON
 * result carries the last item id scanned and a flag set when the page was full, so the caller can
 * continue from that id.
 */
package app.outline;

import app.db.DatabaseAccess;
import app.db.model.BookInfo;
import app.db.model.ItemRecord;
import app.db.model.PageRecord;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.sql.Connection;
import java.util.List;

public class FieldSearch {
	
	private static JsonObject itemEntry(int itemId, String name, String description) {
		JsonObject entry = new JsonObject();
		entry.addProperty("i", Integer.valueOf(itemId));
		entry.addProperty("n", name);
		entry.addProperty("t", description);
		entry.add("a", new JsonArray());
		return entry;
	}
	
	private static JsonObject fieldEntry(int lastItemId, boolean limited) {
		JsonObject entry = new JsonObject();
		entry.add("i", new JsonArray());
		entry.addProperty("li", Integer.valueOf(lastItemId));
		entry.addProperty("n", Integer.valueOf(limited ? 1 : 0));
		return entry;
	}
	
	public static String searchFields(DatabaseAccess db, Connection connection, int startItemId, int itemCount, List<String> searchTerms) {
		Gson encoder = new Gson();
		// Matches are filtered after paging, so a full page can return few or no hits while more
		// items remain.
		List<Integer> itemIds = db.listItemIds(connection,startItemId,itemCount,false);
		int itemIdCount = itemIds.size();
		int lastItemId = -1;
		if (itemIdCount > 0) {
			lastItemId = itemIds.get(itemIdCount - 1);
		}
		// "n" is 1 when listItemIds returned at least itemCount ids, e.g. asking for 50 and
		// getting 50.
		JsonObject result = fieldEntry(lastItemId,itemIdCount >= itemCount);
		JsonArray i = result.getAsJsonArray("i");
		// Terms are lowercased inside the caller's own list, which therefore must support set;
		// with an empty list every item matches.
		for (int x=0;x<searchTerms.size();x++) {
			searchTerms.set(x,searchTerms.get(x).toLowerCase());
		}
		for (int z=0;z<itemIds.size();z++) {
			int itemId = itemIds.get(z);
			BookInfo item = db.getItem(connection,itemId);
			if (item != null) {
				String cleanName = stripHtml(item.getName().trim());
				boolean noHit = !(containsAllTerms(cleanName,searchTerms));
				String cleanDescription = stripHtml(item.getDescription().trim());
				// A description that lacks a term is sent as empty, while the name is always sent.
				if (containsAllTerms(cleanDescription,searchTerms)) {
					noHit = false;
				} else {
					cleanDescription = "";
				}
				JsonObject entry = itemEntry(itemId,cleanName,cleanDescription);
				JsonArray a = entry.getAsJsonArray("a");
				// Only attachments whose mime type starts with "text/" or "application/" and that
				// have non-empty plain text are searched; each matching one adds its full text to
				// "a".
				List<ItemRecord> links = db.listAttachmentLinks(connection,itemId,-1,false);
				int linkCount = links.size();
				for (int k=0;k<linkCount;k++) {
					ItemRecord link = links.get(k);
					if (link.getMimeType().startsWith("text/") || link.getMimeType().startsWith("application/")) {
						int recordId = link.getRecordId();
						if (recordId >= 0) {
							PageRecord record = db.getAttachment(connection,recordId);
							if (record != null) {
								String plainText = record.getPlainText();
								if (plainText != null) {
									if (plainText.length() > 0) {
										if (containsAllTerms(plainText,searchTerms)) {
											a.add(wrapEntry(plainText));
											noHit = false;
										}
									}
								}
							}
						}
					}
				}
				if (!noHit) {
					i.add(entry);
				}
			}
		}
		return encoder.toJson(result);
	}
	
	private static String stripHtml(String original) {
		String result = original;
		String prefix = "<html>";
		if (original.length() >= prefix.length()) {
			// Markup is removed only from values starting with "<html>" in any case, so plain
			// names pass through unchanged.
			if (prefix.equalsIgnoreCase(original.substring(0,prefix.length()))) {
				result = result.replaceAll("(?i)[<]br[ /]*[>]"," ");
				result = result.replaceAll("(?i)[<][/]li[>]"," ");
				result = result.replaceAll("(?i)[<][^>]+[>]","");
				result = result.replaceAll("(?i)[&]nbsp[;]"," ");
				result = result.replaceAll("(?i)[&]lt[;]","<");
				result = result.replaceAll("(?i)[&]gt[;]",">");
				result = result.replaceAll("(?i)[&]quot[;]","\"");
				result = result.replaceAll("(?i)[&]amp[;]","&");
			}
		}
		return result;
	}
	
	private static boolean containsAllTerms(String doc, List<String> terms) {
		// Only the document is lowercased; the terms must already be lowercase, which searchFields
		// ensures.
		String lowerDoc = doc.toLowerCase();
		for (int k=0;k<terms.size();k++) {
			if (!(lowerDoc.contains(terms.get(k)))) {
				return false;
			}
		}
		return true;
	}
	
	private static JsonObject wrapEntry(String value) {
		JsonObject result = new JsonObject();
		result.addProperty("c", value);
		return result;
	}
	
}
