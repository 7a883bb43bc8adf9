/*
 * Finds items whose name contains a keyword and returns them as JSON hits, each with the plain
 * name and an HTML copy that wraps the matched part in a searchhit span. Names that start with the
 * term come before names that contain it further in, and each item id appears once per pass. When
 * nothing matches, the term loses one trailing character and the search repeats, down to the empty
 * term, which lists names without highlighting.
 */
package app.outline;

import app.config.ConfigReader;
import app.db.DatabaseAccess;
import app.db.model.Position;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClueSearch {
	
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
	
	public static String searchClues(DatabaseAccess db, Connection connection, String keyword, int maxhits) {
		Gson encoder = new Gson();
		JsonObject result = defaultResult();
		JsonArray hits = result.getAsJsonArray("h");
		
		if (keyword != null) {
			String searchchunk = keyword.toLowerCase();
			// shorten the search term by one character until something matches
			do {
				// Each pass starts with fresh shown and partial lists, so deduplication holds only
				// within one pass; the loop ends as soon as a pass adds any hit.
				if (searchchunk.isEmpty()) {
					List<Position> clues = db.findItemsByName(connection,searchchunk,maxhits);
					for (int k=0;k<clues.size();k++) {
						Position pos = clues.get(k);
						String clue = db.getItemName(connection,pos.getItemId()).trim();
						clue = stripHtml(clue);
						String clueOutput = escapeHtml(clue);
						hits.add(hitEntry(pos.getItemId(),clueOutput,clue));
					}
					break;
				}
				int chunklength = searchchunk.length();
				List<JsonObject> partialhits = new ArrayList<JsonObject>();
				Map<Integer,String> shown = new HashMap<Integer,String>();
				// Twice the hit limit is fetched because partial matches only fill what prefix
				// matches leave, e.g. maxhits 5 reads up to 10 positions.
				int columnLimit = maxhits*2;
				int partialcount = 0;
				int hitcount = 0;
				List<Position> clues = db.findItemsByName(connection,searchchunk,columnLimit);
				for (int k=0;k<clues.size();k++) {
					Position pos = clues.get(k);
					String clue = db.getItemName(connection,pos.getItemId()).trim();
					clue = stripHtml(clue);
					int startpos = pos.getStartPos();
					// Start and end are clamped to the stripped name's length so substring never
					// throws; for "Grapes" with start 2 and term "ape" the output is "Gr", a span
					// around "ape", then "s".
					String clueOutput = escapeHtml(clue.substring(0,Math.min(startpos,clue.length())));
					clueOutput += "<span class=\"searchhit\">";
					clueOutput += escapeHtml(clue.substring(Math.min(startpos,clue.length()),Math.min((startpos + chunklength),clue.length())));
					clueOutput += "</span>";
					clueOutput += escapeHtml(clue.substring(Math.min((startpos + chunklength),clue.length())));
					JsonObject entry = hitEntry(pos.getItemId(),clueOutput,clue);
					if (startpos == 0) {
						if (!(shown.containsKey(ConfigReader.readInt(entry,"i",-1)))) {
							shown.put(ConfigReader.readInt(entry,"i",-1),"x");
							hits.add(entry);
							hitcount++;
						}
					} else {
						partialhits.add(entry);
						partialcount++;
					}
					if (hitcount >= maxhits) {
						break;
					}
					if (partialcount >= columnLimit) {
						break;
					}
				}
				// Partial matches fill the remaining slots in the order they were found, skipping
				// ids already shown.
				if (hitcount < maxhits) {
					for (int k=0;k<partialcount;k++) {
						JsonObject entry = partialhits.get(k);
						if (!(shown.containsKey(ConfigReader.readInt(entry,"i",-1)))) {
							shown.put(ConfigReader.readInt(entry,"i",-1),"x");
							hits.add(entry);
							hitcount++;
							if (hitcount >= maxhits) {
								break;
							}
						}
					}
				}
				searchchunk = searchchunk.substring(0,searchchunk.length() - 1);
			} while (hits.size() == 0);
		}
		return encoder.toJson(result);
	}
	
	private static String stripHtml(String original) {
		String result = original;
		String prefix = "<html>";
		if (original.length() >= prefix.length()) {
			// Only values starting with "<html>" in any case are treated as markup; line breaks
			// and list ends become spaces so words stay apart, other tags are dropped, and &amp;
			// is decoded last so "&amp;lt;" becomes "&lt;" and not "<".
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
	
	private static String escapeHtml(String original) {
		String result = original;
		// Ampersands go first so the entities added by the later replacements are not escaped
		// again.
		result = result.replaceAll("\\&","&amp;");
		result = result.replaceAll("\\\"","&quot;");
		result = result.replaceAll("\\\'","&#39;");
		result = result.replaceAll("\\<","&lt;");
		result = result.replaceAll("\\>","&gt;");
		return result;
	}
	
}
