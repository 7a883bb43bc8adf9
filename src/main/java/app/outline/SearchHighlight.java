package app.outline;

import app.db.DatabaseAccess;
import app.db.model.Setting;
import java.sql.Connection;
import java.util.List;

public class SearchHighlight {
	
	private static b.a.b.k defaultResult() {
		b.a.b.k result = new b.a.b.k();
		result.a("h", new b.a.b.g());
		result.a("n", Integer.valueOf(0));
		return result;
	}
	
	private static b.a.b.k hitEntry(int refid, String key_in_html, String key_in_plain) {
		b.a.b.k entry = new b.a.b.k();
		entry.a("i", Integer.valueOf(refid));
		entry.a("n", key_in_html);
		entry.a("v", key_in_plain);
		return entry;
	}
	
	public static String searchHighlight(DatabaseAccess db, Connection connection, String keyword, int num_req_hits, int page_ref) {
		b.a.b.e encoder = new b.a.b.e();
		b.a.b.k result = defaultResult();
		b.a.b.g hits = result.b("h");
		
		if (keyword != null) {
			String searchterm = keyword;
			int keywordlen = keyword.length();
			keyword = keyword.toLowerCase();
			List<Setting> allSettings = db.findSettings(connection,searchterm,num_req_hits,page_ref);
			for (int k=0;k<allSettings.size();k++) {
				Setting item = allSettings.get(k);
				b.a.b.k entry = null;
				if (searchterm.isEmpty()) {
					String clean_setting = item.getValue();
					String clean_setting_output = escapeHtml(clean_setting);
					entry = hitEntry(item.getRefId(),clean_setting_output,clean_setting);
				} else {
					int cutstart = item.getValue().toLowerCase().indexOf(keyword);
					if (cutstart < 0) {
						cutstart = 0;
					}
					String clean_setting = item.getValue();
					String clean_setting_output = escapeHtml(clean_setting.substring(0,Math.min(cutstart,clean_setting.length())));
					clean_setting_output += "<span class=\"searchhit\">";
					clean_setting_output += escapeHtml(clean_setting.substring(Math.min(cutstart,clean_setting.length()),Math.min((cutstart + keywordlen),clean_setting.length())));
					clean_setting_output += "</span>";
					clean_setting_output += escapeHtml(clean_setting.substring(Math.min((cutstart + keywordlen),clean_setting.length())));
					entry = hitEntry(item.getRefId(),clean_setting_output,clean_setting);
				}
				hits.a(entry);
			}
		}
		return encoder.a(result);
	}
	
	private static String escapeHtml(String original) {
		String result = original;
		result = result.replaceAll("\\&","&amp;");
		result = result.replaceAll("\\\"","&quot;");
		result = result.replaceAll("\\\'","&#39;");
		result = result.replaceAll("\\<","&lt;");
		result = result.replaceAll("\\>","&gt;");
		return result;
	}
	
}
