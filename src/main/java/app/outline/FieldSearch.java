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
	
	private static JsonObject tagEntry(int tagid, String name_or_key, String author) {
		JsonObject entry = new JsonObject();
		entry.addProperty("i", Integer.valueOf(tagid));
		entry.addProperty("n", name_or_key);
		entry.addProperty("t", author);
		entry.add("a", new JsonArray());
		return entry;
	}
	
	private static JsonObject fieldEntry(int pagecount, boolean limited) {
		JsonObject entry = new JsonObject();
		entry.add("i", new JsonArray());
		entry.addProperty("li", Integer.valueOf(pagecount));
		entry.addProperty("n", Integer.valueOf(limited ? 0x01 : 0x00));
		return entry;
	}
	
	public static String searchFields(DatabaseAccess db, Connection connection, int taglist_pageid, int num_req_hits, List<String> search_terms) {
		Gson encoder = new Gson();
		List<Integer> book_id_list = db.listItemIds(connection,taglist_pageid,num_req_hits,false);
		int book_id_listtotalcount = book_id_list.size();
		int next_book_id = -1;
		if (book_id_listtotalcount > 0) {
			next_book_id = book_id_list.get(book_id_listtotalcount - 1);
		}
		JsonObject result = fieldEntry(next_book_id,book_id_listtotalcount >= num_req_hits);
		JsonArray i = result.getAsJsonArray("i");
		for (int x=0;x<search_terms.size();x++) {
			search_terms.set(x,search_terms.get(x).toLowerCase());
		}
		for (int z=0;z<book_id_list.size();z++) {
			int i2 = book_id_list.get(z);
			BookInfo bookItem = db.getItem(connection,i2);
			if (bookItem != null) {
				String cleanPageTitle = stripHtml(bookItem.getName().trim());
				boolean tag_is_hit = !(containsAllTerms(cleanPageTitle,search_terms));
				String cleanAuthor = stripHtml(bookItem.getDescription().trim());
				if (containsAllTerms(cleanAuthor,search_terms)) {
					tag_is_hit = false;
				} else {
					cleanAuthor = "";
				}
				JsonObject entry = tagEntry(i2,cleanPageTitle,cleanAuthor);
				JsonArray a = entry.getAsJsonArray("a");
				int refid = i2;
				List<ItemRecord> itemList = db.listAttachmentLinks(connection,refid,-1,false);
				int itemListCount = itemList.size();
				for (int k=0;k<itemListCount;k++) {
					ItemRecord item = itemList.get(k);
					if (item.getMimeType().startsWith("text/") || item.getMimeType().startsWith("application/")) {
						int itemRefid = item.getRecordId();
						if (itemRefid >= 0) {
							PageRecord itemRef = db.getAttachment(connection,itemRefid);
							if (itemRef != null) {
								String pageTitle = itemRef.getPlainText();
								if (pageTitle != null) {
									if (pageTitle.length() > 0) {
										if (containsAllTerms(pageTitle,search_terms)) {
											a.add(wrapEntry(pageTitle));
											tag_is_hit = false;
										}
									}
								}
							}
						}
					}
				}
				if (!tag_is_hit) {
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
		String lowerDoc = doc.toLowerCase();
		boolean result = false;
		for (int k=0;k<terms.size();k++) {
			if (!(lowerDoc.contains(terms.get(k)))) {
				return result;
			}
		}
		result = true;
		return result;
	}
	
	private static JsonObject wrapEntry(String value) {
		JsonObject result = new JsonObject();
		result.addProperty("c", value);
		return result;
	}
	
}
