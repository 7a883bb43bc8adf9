/*
 * Lists templates of one type that match a term, as JSON hits holding the template id, its plain
 * name and an HTML copy with the first case-insensitive occurrence of the term wrapped in a
 * searchhit span.
 */
package app.outline;

import app.db.DatabaseAccess;
import app.db.model.Setting;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.sql.Connection;
import java.util.List;

public class SearchHighlight {
	
	private static JsonObject defaultResult() {
		JsonObject result = new JsonObject();
		result.add("h", new JsonArray());
		result.addProperty("n", Integer.valueOf(0));
		return result;
	}
	
	private static JsonObject hitEntry(int refid, String key_in_html, String key_in_plain) {
		JsonObject entry = new JsonObject();
		entry.addProperty("i", Integer.valueOf(refid));
		entry.addProperty("n", key_in_html);
		entry.addProperty("v", key_in_plain);
		return entry;
	}
	
	public static String searchHighlight(DatabaseAccess db, Connection connection, String keyword, int maxHits, int templateType) {
		Gson encoder = new Gson();
		JsonObject result = defaultResult();
		JsonArray hits = result.getAsJsonArray("h");
		
		if (keyword != null) {
			String searchterm = keyword;
			int keywordlen = keyword.length();
			keyword = keyword.toLowerCase();
			// The term in its original case goes to findTemplates; only the local highlighting
			// uses the lowercased copy.
			List<Setting> allSettings = db.findTemplates(connection,searchterm,maxHits,templateType);
			for (int k=0;k<allSettings.size();k++) {
				Setting item = allSettings.get(k);
				JsonObject entry = null;
				// An empty term yields each name escaped whole, with no span.
				if (searchterm.isEmpty()) {
					String clean_setting = item.getTemplateName();
					String clean_setting_output = escapeHtml(clean_setting);
					entry = hitEntry(item.getTemplateId(),clean_setting_output,clean_setting);
				} else {
					int cutstart = item.getTemplateName().toLowerCase().indexOf(keyword);
					// When the name does not contain the term, the highlight falls back to the
					// first keywordlen characters.
					if (cutstart < 0) {
						cutstart = 0;
					}
					String clean_setting = item.getTemplateName();
					// Clamping keeps substring in range; for "Person" and "son", cutstart is 3,
					// giving "Per" and then a span around "son".
					String clean_setting_output = escapeHtml(clean_setting.substring(0,Math.min(cutstart,clean_setting.length())));
					clean_setting_output += "<span class=\"searchhit\">";
					clean_setting_output += escapeHtml(clean_setting.substring(Math.min(cutstart,clean_setting.length()),Math.min((cutstart + keywordlen),clean_setting.length())));
					clean_setting_output += "</span>";
					clean_setting_output += escapeHtml(clean_setting.substring(Math.min((cutstart + keywordlen),clean_setting.length())));
					entry = hitEntry(item.getTemplateId(),clean_setting_output,clean_setting);
				}
				hits.add(entry);
			}
		}
		return encoder.toJson(result);
	}
	
	private static String escapeHtml(String original) {
		String result = original;
		// Ampersands are escaped before the others so the entities they add are not escaped twice.
		result = result.replaceAll("\\&","&amp;");
		result = result.replaceAll("\\\"","&quot;");
		result = result.replaceAll("\\\'","&#39;");
		result = result.replaceAll("\\<","&lt;");
		result = result.replaceAll("\\>","&gt;");
		return result;
	}
	
}
