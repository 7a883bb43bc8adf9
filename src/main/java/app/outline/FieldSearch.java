package app.outline;

import app.db.DatabaseAccess;
import app.db.model.BookInfo;
import app.db.model.ItemRecord;
import app.db.model.PageRecord;
import java.sql.Connection;
import java.util.List;

public class FieldSearch {
	
	private static b.a.b.k tagEntry(int tagid, String name_or_key, String author) {
		b.a.b.k entry = new b.a.b.k();
		entry.a("i", Integer.valueOf(tagid));
		entry.a("n", name_or_key);
		entry.a("t", author);
		entry.a("a", new b.a.b.g());
		return entry;
	}
	
	private static b.a.b.k fieldEntry(int pagecount, boolean limited) {
		b.a.b.k entry = new b.a.b.k();
		entry.a("i", new b.a.b.g());
		entry.a("li", Integer.valueOf(pagecount));
		entry.a("n", Integer.valueOf(limited ? 0x01 : 0x00));
		return entry;
	}
	
	public static String searchFields(DatabaseAccess db, Connection connection, int taglist_pageid, int num_req_hits, List<String> search_terms) {
		b.a.b.e encoder = new b.a.b.e();
		List<Integer> book_id_list = db.listBookIds(connection,taglist_pageid,num_req_hits,false);
		int book_id_listtotalcount = book_id_list.size();
		int next_book_id = -1;
		if (book_id_listtotalcount > 0) {
			next_book_id = book_id_list.get(book_id_listtotalcount - 1);
		}
		b.a.b.k result = fieldEntry(next_book_id,book_id_listtotalcount >= num_req_hits);
		b.a.b.g i = result.b("i");
		for (int x=0;x<search_terms.size();x++) {
			search_terms.set(x,search_terms.get(x).toLowerCase());
		}
		for (int z=0;z<book_id_list.size();z++) {
			int i2 = book_id_list.get(z);
			BookInfo bookItem = db.getBook(connection,i2);
			if (bookItem != null) {
				String cleanPageTitle = stripHtml(bookItem.getTitle().trim());
				boolean tag_is_hit = !(containsAllTerms(cleanPageTitle,search_terms));
				String cleanAuthor = stripHtml(bookItem.getAuthor().trim());
				if (containsAllTerms(cleanAuthor,search_terms)) {
					tag_is_hit = false;
				} else {
					cleanAuthor = "";
				}
				b.a.b.k entry = tagEntry(i2,cleanPageTitle,cleanAuthor);
				b.a.b.g a = entry.b("a");
				int refid = i2;
				List<ItemRecord> itemList = db.listItemsFiltered(connection,refid,-1,false);
				int itemListCount = itemList.size();
				for (int k=0;k<itemListCount;k++) {
					ItemRecord item = itemList.get(k);
					if (item.getEncoding().startsWith("text/") || item.getEncoding().startsWith("application/")) {
						int itemRefid = item.getPageId();
						if (itemRefid >= 0) {
							PageRecord itemRef = db.getPage(connection,itemRefid);
							if (itemRef != null) {
								String pageTitle = itemRef.getText();
								if (pageTitle != null) {
									if (pageTitle.length() > 0) {
										if (containsAllTerms(pageTitle,search_terms)) {
											a.a(wrapEntry(pageTitle));
											tag_is_hit = false;
										}
									}
								}
							}
						}
					}
				}
				if (!tag_is_hit) {
					i.a(entry);
				}
			}
		}
		return encoder.a(result);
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
	
	private static b.a.b.k wrapEntry(String value) {
		b.a.b.k result = new b.a.b.k();
		result.a("c", value);
		return result;
	}
	
}
