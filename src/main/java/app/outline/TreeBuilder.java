/*
 * Builds one JSON document describing the item graph around a root item, expanding relations
 * breadth-first level by level under per-level child budgets and a total item cap. Nodes are
 * appended to the "i" array, and each node points to its parent by array index ("p");
 * itemIndexById maps item ids back to those indexes so an item is added once. Relations are first
 * collected in pendingRelations, then moved into "r" with per-pair counters. The templates used,
 * the stored settings, optional bookmarks, an optional text note and the undo/redo texts are
 * attached before the whole object is serialized with Gson.
 */
package app.outline;

import app.config.Base64Codec;
import app.config.ConfigReader;
import app.db.DatabaseAccess;
import app.db.model.BlobRecord;
import app.db.model.BookInfo;
import app.db.model.Bookmark;
import app.db.model.ItemRecord;
import app.db.model.LanguageEntry;
import app.db.model.PageRecord;
import app.db.model.TagRecord;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Builds the breadth-first tree JSON.
 */
public class TreeBuilder {

	/**
	 * Any numeric limit passed as negative is taken from the stored "dp" settings, and values
	 * still out of range then fall back to defaults. The result is a JSON string. If no root item
	 * can be resolved, the arrays stay empty and only settings, bookmarks and undo/redo texts are
	 * filled.
	 */
	public static String buildTreeJson(DatabaseAccess db, Connection con, int rootItemId, String searchName,
			int maxItems, int maxLevel, int maxChildrenLevel1, int maxChildrenLevel2,
			int maxChildrenLevel3, int maxChildrenLevel4, int crossLinks,
			int tableRelations, boolean hierarchical, boolean bookmarks, int expanded,
			int displayMode, Map<Integer, Integer> imageCache, Map<Integer, Integer> excludedItemIds,
			Map<Integer, Integer> excludedItemTemplateIds, Map<Integer, Integer> excludedRelationIds,
			Map<Integer, Integer> excludedRelationTemplateIds, int textNoteRecordId, boolean updateTextNote) {

		Gson gson = new Gson();
		// newRootState pre-creates every array and object read below, so the getAsJsonArray calls
		// never return null.
		JsonObject treeData = newRootState();

		JsonArray itemsJson = treeData.getAsJsonArray("i");
		JsonArray relationsJson = treeData.getAsJsonArray("r");
		JsonArray itemTemplatesJson = treeData.getAsJsonArray("it");
		JsonArray relationTemplatesJson = treeData.getAsJsonArray("rt");

		// Root resolution order: a name match first, then rootItemId, then the first item id. For
		// example, if no name matches and rootItemId 7 has no item, rootId becomes -1 and
		// getFirstItemId is tried.
		int rootId = db.findIdByName(con, searchName);
		if (rootId < 0) {
			rootId = rootItemId;
		}
		if ((rootId >= 0) && (db.getItem(con, rootId) == null)) {
			rootId = -1;
		}
		if (rootId < 0) {
			int latestId = db.getFirstItemId(con);
			if (latestId >= 0) {
				rootId = latestId;
			}
		}

		// The stored settings string is copied into "p" as-is, even when empty, and is parsed only
		// when non-empty. A non-negative argument always overrides the stored value.
		String loadedTreeConfig = db.getSettingByKey(con, "dp");
		if (loadedTreeConfig != null) {
			treeData.addProperty("p", loadedTreeConfig);
			if (!loadedTreeConfig.isEmpty()) {
				JsonObject treeConfig = gson.fromJson(loadedTreeConfig, JsonObject.class);
				if (treeConfig != null) {
					maxItems = (maxItems < 0) ? ConfigReader.readInt(treeConfig, "mi", 100)
							: maxItems;
					maxLevel = (maxLevel < 0) ? ConfigReader.readInt(treeConfig, "ml", 100) : maxLevel;
					maxChildrenLevel1 = (maxChildrenLevel1 < 0) ? ConfigReader.readInt(treeConfig, "c1", 100)
							: maxChildrenLevel1;
					maxChildrenLevel2 = (maxChildrenLevel2 < 0) ? ConfigReader.readInt(treeConfig, "c2", 100)
							: maxChildrenLevel2;
					maxChildrenLevel3 = (maxChildrenLevel3 < 0) ? ConfigReader.readInt(treeConfig, "c3", 100)
							: maxChildrenLevel3;
					maxChildrenLevel4 = (maxChildrenLevel4 < 0) ? ConfigReader.readInt(treeConfig, "c4", 100)
							: maxChildrenLevel4;
					crossLinks = (crossLinks < 0) ? ConfigReader.readInt(treeConfig, "wcl", 1)
							: crossLinks;
					tableRelations = (tableRelations < 0) ? ConfigReader.readInt(treeConfig, "wtr", 1)
							: tableRelations;
					expanded = (expanded < 0)
							? ConfigReader.readInt(treeConfig, "iex", 0)
							: expanded;
					displayMode = (displayMode < 0) ? ConfigReader.readInt(treeConfig, "tv", 0)
							: displayMode;
				}
			}
		}

		// Item, level and child limits below 1 reset to 100, while crossLinks and tableRelations
		// reset only when negative, so 0 switches those features off. If expanded and displayMode
		// stay negative, they act as 0 below.
		if (maxItems < 1) {
			maxItems = 100;
		}
		if (maxLevel < 1) {
			maxLevel = 100;
		}
		if (maxChildrenLevel1 < 1) {
			maxChildrenLevel1 = 100;
		}
		if (maxChildrenLevel2 < 1) {
			maxChildrenLevel2 = 100;
		}
		if (maxChildrenLevel3 < 1) {
			maxChildrenLevel3 = 100;
		}
		maxChildrenLevel4 = (maxChildrenLevel4 < 1) ? 100 : maxChildrenLevel4;
		crossLinks = (crossLinks < 0) ? 1 : crossLinks;
		tableRelations = (tableRelations < 0) ? 1 : tableRelations;
		// Display mode 1 forces a flat listing of the root's direct neighbours: maxLevel 1 with
		// hierarchical off makes the level loop stop before depth 2, and up to 10000 children are
		// shown with descriptions and no cross-links.
		if (displayMode == 1) {
			maxChildrenLevel4 = 0;
			maxChildrenLevel3 = 0;
			hierarchical = false;
			maxItems = 10000;
			maxChildrenLevel1 = 10000;
			maxLevel = 1;
			maxChildrenLevel2 = 0;
			crossLinks = 0;
			expanded = 1;
		}

		// Bookmarks are copied only on request; otherwise "bm" keeps its empty default.
		if (bookmarks) {
			String loadedBookmarks = db.getSettingByKey(con, "bookmarks");
			if (loadedBookmarks != null) {
				treeData.addProperty("bm", loadedBookmarks);
			}
		}

		if (rootId >= 0) {
			BookInfo book = db.getItem(con, rootId);
			if (book != null) {
				// Apart from itemIndexById (item id to index in "i") and relationIndexByItemPair
				// (pair key to index in "r"), these maps are used as sets, and their values are
				// always 0.
				Map<Integer, Integer> itemIndexById = new HashMap<Integer, Integer>();
				Map<Integer, Integer> addedRelationIds = new HashMap<Integer, Integer>();
				Map<Integer, Integer> usedItemTemplateIds = new HashMap<Integer, Integer>();
				Map<Integer, Integer> usedRelationTemplateIds = new HashMap<Integer, Integer>();
				Map<String, Integer> relationIndexByItemPair = new HashMap<String, Integer>();
				List<JsonObject> pendingRelations = new ArrayList<JsonObject>();

				// The root always sits at index 0 with level 0 and parent index -1; depth-1
				// children store parent index 0.
				int rootHtmlId = findHtmlPartId(con, db, rootId);
				JsonObject rootNode = newNodeEntry(book.getName(), !book.getDescription().isEmpty(),
						(expanded > 0) ? book.getDescription() : "", rootId,
						book.getTemplateId(), 0, 0, -1, -1, 0, 0, rootHtmlId, "", 0, 0, book.getUrl(),
						book.getProperties());
				fillPicture(con, db, rootId, imageCache, rootNode);

				itemsJson.add(rootNode);
				itemIndexById.put(rootId, 0);
				if (book.getTemplateId() >= 0) {
					usedItemTemplateIds.put(book.getTemplateId(), 0);
				}

				// The text note is sent only when requested and the root has an HTML attachment.
				// When that attachment is the one named by textNoteRecordId, its content is not
				// loaded and "h" stays empty.
				if (updateTextNote && (rootHtmlId >= 0)) {
					JsonObject htmlObj = newTextNoteEntry(rootHtmlId);
					if (rootHtmlId != textNoteRecordId) {
						PageRecord page = db.getAttachment(con, rootHtmlId);
						if (page != null) {
							byte[] htmlRaw = page.getData();
							String text = page.getPlainText();
							if ((htmlRaw != null) && (htmlRaw.length > 0)) {
								try {
									htmlObj.addProperty("h", new String(htmlRaw, "UTF-8"));
								} catch (UnsupportedEncodingException e) {
									// Java guarantees UTF-8 support, so this branch exists only to
									// satisfy the checked exception.
									htmlObj.add("h", null);
								}
							} else if ((text != null) && (text.length() > 0)) {
								// Plain text becomes simple HTML. For example, "a  \r\n\r\n\r\nb"
								// loses its CRs, then the spaces before the newline, then has
								// three newlines collapsed to two, and ends as "a<br><br>b".
								text = text.replaceAll("(?i)([\r])", "");
								text = text.replaceAll("(?i)([ ]+[\n])", "\n");
								text = text.replaceAll("(?i)([\n][\n][\n]+)", "\n\n");
								text = text.replaceAll("(?i)([\n])", "<br>");
								htmlObj.addProperty("h", text);
							}
						}
					}
					// Replaces the empty placeholder "a" object from newRootState.
					treeData.add("a", htmlObj);
				}

				// Depth-1 pass: the root's relations are walked directly, and maxChildrenLevel1
				// caps how many new nodes the root receives.
				List<LanguageEntry> rootRelations = db.listRelationsAtItem(con, rootId, 1);
				int addedAtDepth1 = 0;
				for (int ri = 0; ri < rootRelations.size(); ri++) {
					LanguageEntry rel = rootRelations.get(ri);
					int targetId = rel.getOtherId(rootId);
					String linkText = rel.getNameSeenFrom(rootId);
					// A "T:" label marks a tab entry of the parent
					boolean isTabEntry = "T:".equals(linkText.substring(0,
							Math.min(linkText.length(), "T:".length())));
					if (isTabEntry) {
						linkText = linkText.substring("T:".length());
						// book is shared with the code below: for tab entries it is loaded here
						// and reused at the null check, while other relations load it after the
						// budget test.
						book = db.getItem(con, targetId);
						if (book != null) {
							JsonObject tabEntry = newNameValue(linkText, book.getName());
							itemsJson.get(0).getAsJsonObject().getAsJsonArray("tb").add(tabEntry);
						}
						if (tableRelations == 0) {
							continue;
						}
					}
					// The budget is tested before exclusions. An over-budget relation counts
					// toward the root's "mr" only when its target is not already in the tree.
					if ((addedAtDepth1 >= maxChildrenLevel1) || (itemsJson.size() >= maxItems)) {
						if (!itemIndexById.containsKey(targetId)) {
							itemsJson.get(0).getAsJsonObject().addProperty("mr", Integer.valueOf(ConfigReader.readInt(
									itemsJson.get(0).getAsJsonObject(), "mr", 0) + 1));
						}
						continue;
					}
					if (!isTabEntry) {
						book = db.getItem(con, targetId);
					}
					if (book != null) {
						// Excluded items, item templates, relations or relation templates produce
						// no node and no relation, only a "hr" count on the parent.
						if (excludedItemIds.containsKey(targetId) || excludedItemTemplateIds.containsKey(book.getTemplateId())
								|| excludedRelationIds.containsKey(rel.getId())
								|| excludedRelationTemplateIds.containsKey(rel.getTemplateId())) {
							itemsJson.get(0).getAsJsonObject().addProperty("hr", Integer.valueOf(ConfigReader.readInt(
									itemsJson.get(0).getAsJsonObject(), "hr", 0) + 1));
						} else {
							// A target already in the tree, such as one reached by a second
							// relation, gets no new node, but the relation is still queued.
							// addedAtDepth1 counts new nodes only.
							if (!itemIndexById.containsKey(targetId)) {
								int htmlId = findHtmlPartId(con, db, targetId);
								JsonObject childNode = newNodeEntry(book.getName(),
										!book.getDescription().isEmpty(),
										(expanded > 0) ? book.getDescription() : "", targetId,
										book.getTemplateId(), 1, 0, 0, rel.getFromSequence(), 0, 0, htmlId, "", 0, 0,
										book.getUrl(), book.getProperties());
								fillPicture(con, db, targetId, imageCache, childNode);
								itemsJson.get(0).getAsJsonObject().addProperty("c", Integer.valueOf(ConfigReader
										.readInt(itemsJson.get(0).getAsJsonObject(), "c", 0) + 1));
								itemsJson.add(childNode);
								itemIndexById.put(targetId, itemsJson.size() - 1);
								if (book.getTemplateId() >= 0) {
									usedItemTemplateIds.put(book.getTemplateId(), 0);
								}
								addedAtDepth1++;
							}
							// The relation keeps its stored direction: "f" is whichever end isFrom
							// reports, so it may be the child. Tree edges get weight 1.0.
							JsonObject link = newRelationEntry(rel.getId(), rel.getTemplateId(),
									rel.isFrom(rootId) ? rootId : targetId, rel.isFrom(rootId) ? targetId
											: rootId, "", linkText, rel.getUrl(), rel.getProperties(), 0, 0, 1.0);
							pendingRelations.add(link);
							addedRelationIds.put(rel.getId(), 0);
						}
					}
				}

				// Items cursor to rightLimit form the previous level. rightLimit is frozen before
				// the pass, so children appended during the pass are handled in the next one. For
				// example, a root plus 3 children gives cursor 1 and rightLimit 4, and depth 2
				// processes indexes 1 to 3. Depths 2 and 3 use their own budgets; depth 4 and
				// deeper share maxChildrenLevel4.
				int cursor = 1;
				for (int depth = 2;; depth++) {
					int rightLimit = itemsJson.size();
					int levelBudget = (depth == 2) ? maxChildrenLevel2
							: (depth == 3 ? maxChildrenLevel3 : maxChildrenLevel4);
					// A pass that added nothing leaves cursor equal to the size, which ends
					// expansion.
					if (cursor == rightLimit) {
						break;
					}
					// In hierarchical mode expansion continues past maxLevel, but the check
					// further down restricts what may be added there.
					if (!hierarchical && (depth > maxLevel)) {
						break;
					}
					for (int parentCursor = cursor; parentCursor < rightLimit; parentCursor++) {
						int parentId = ConfigReader.readInt(itemsJson.get(parentCursor).getAsJsonObject(), "i", 0);
						List<LanguageEntry> relations = db.listRelationsAtItem(con, parentId, depth);
						// The grandparent is found through the parent's "p" index, which always
						// refers to an earlier entry of "i".
						int grandparentId = ConfigReader.readInt(
								itemsJson.get(ConfigReader.readInt(itemsJson.get(parentCursor).getAsJsonObject(), "p", 0))
										.getAsJsonObject(), "i", 0);
						// Start the list at the relation leading back to the parent's own parent
						int offset = -1;
						for (int x = 0; x < relations.size(); x++) {
							if (relations.get(x).getOtherId(parentId) == grandparentId) {
								offset = x;
								break;
							}
						}
						if (offset > 0) {
							List<LanguageEntry> rotated = new ArrayList<LanguageEntry>();
							for (int y = offset; y < relations.size(); y++) {
								rotated.add(relations.get(y));
							}
							for (int y = 0; y < offset; y++) {
								rotated.add(relations.get(y));
							}
							relations = rotated;
						}
						// addedInLane is reset for each parent, so levelBudget caps children per
						// parent, not per whole level.
						int addedInLane = 0;
						for (int ri = 0; ri < relations.size(); ri++) {
							LanguageEntry relation = relations.get(ri);
							int childId = relation.getOtherId(parentId);
							String relName = relation.getNameSeenFrom(parentId);
							boolean childIsTabEntry = "T:".equals(relName.substring(0,
									Math.min(relName.length(), "T:".length())));
							if (childIsTabEntry) {
								relName = relName.substring("T:".length());
								book = db.getItem(con, childId);
								if (book != null) {
									JsonObject tabEntry = newNameValue(relName, book.getName());
									itemsJson.get(parentCursor).getAsJsonObject().getAsJsonArray("tb").add(tabEntry);
								}
								if (tableRelations == 0) {
									continue;
								}
							}
							if ((addedInLane >= levelBudget) || (itemsJson.size() >= maxItems)) {
								if (!itemIndexById.containsKey(childId)) {
									itemsJson.get(parentCursor).getAsJsonObject().addProperty("mr",
											Integer.valueOf(ConfigReader.readInt(
													itemsJson.get(parentCursor).getAsJsonObject(), "mr", 0) + 1));
								}
								continue;
							}

							boolean addItem = false;
							if (!childIsTabEntry) {
								book = db.getItem(con, childId);
							}
							if (book != null) {
								// Past maxLevel in hierarchical mode, relations already emitted
								// are skipped, and relations the parent originates or that reach
								// existing items only raise "mr". Only incoming relations from new
								// items add nodes there.
								if (hierarchical && (depth > maxLevel)) {
									if (addedRelationIds.containsKey(relation.getId())) {
										continue;
									}
									if (relation.isFrom(parentId) || itemIndexById.containsKey(childId)) {
										itemsJson.get(parentCursor).getAsJsonObject().addProperty("mr",
												Integer.valueOf(ConfigReader.readInt(
														itemsJson.get(parentCursor).getAsJsonObject(), "mr", 0) + 1));
										continue;
									}
								}
								if (excludedItemIds.containsKey(childId)
										|| excludedItemTemplateIds.containsKey(book.getTemplateId())
										|| excludedRelationIds.containsKey(relation.getId())
										|| excludedRelationTemplateIds.containsKey(relation.getTemplateId())) {
									itemsJson.get(parentCursor).getAsJsonObject().addProperty("hr",
											Integer.valueOf(ConfigReader.readInt(
													itemsJson.get(parentCursor).getAsJsonObject(), "hr", 0) + 1));
								} else {
									double weight;
									if (!itemIndexById.containsKey(childId)) {
										addItem = true;
										int htmlId = findHtmlPartId(con, db, childId);
										JsonObject childNode = newNodeEntry(book.getName(),
												!book.getDescription().isEmpty(),
												(expanded > 0) ? book.getDescription() : "",
												childId, book.getTemplateId(), depth, 0, parentCursor,
												relation.getFromSequence(), 0, 0, htmlId, "", 0, 0, book.getUrl(),
												book.getProperties());
										fillPicture(con, db, childId, imageCache, childNode);
										itemsJson.get(parentCursor).getAsJsonObject().addProperty("c",
												Integer.valueOf(ConfigReader.readInt(
														itemsJson.get(parentCursor).getAsJsonObject(), "c", 0) + 1));
										itemsJson.add(childNode);
										itemIndexById.put(childId, itemsJson.size() - 1);
										if (book.getTemplateId() >= 0) {
											usedItemTemplateIds.put(book.getTemplateId(), 0);
										}
										addedInLane++;
										// Weight 1.0 marks an edge that introduced a new node, and
										// 0.25 marks a link to an item already placed.
										weight = 1.0;
									} else {
										weight = 0.25;
									}

									// With crossLinks off, links to existing items are dropped.
									// Each relation id is emitted at most once, whichever side
									// reaches it first.
									if (((crossLinks <= 0) && !addItem)
											|| addedRelationIds.containsKey(relation.getId())) {
										continue;
									}
									JsonObject link = newRelationEntry(relation.getId(), relation.getTemplateId(),
											relation.isFrom(parentId) ? parentId : childId,
											relation.isFrom(parentId) ? childId : parentId, "",
											relName, relation.getUrl(), relation.getProperties(), 0, 0, weight);
									pendingRelations.add(link);
									addedRelationIds.put(relation.getId(), 0);
									// When a cross-link reaches an existing item with a positive
									// "mr", that count drops by one, so it never goes below zero.
									if (!addItem && (ConfigReader.readInt(itemsJson
											.get(itemIndexById.get(Integer.valueOf(childId)).intValue())
											.getAsJsonObject(), "mr", 0) > 0)) {
										itemsJson.get(itemIndexById
												.get(Integer.valueOf(childId))
												.intValue()).getAsJsonObject()
												.addProperty("mr",
														Integer.valueOf(
																ConfigReader.readInt(itemsJson
																		.get(itemIndexById
																				.get(Integer.valueOf(
																						childId))
																				.intValue())
																		.getAsJsonObject(), "mr", 0)
																		- 1));
									}
								}
							}
						}
					}
					// The next pass starts at the first item appended in this pass.
					cursor = rightLimit;
				}

				// This pass does work only when the loop above stopped on maxLevel: cursor then
				// marks the last level, whose relations were never walked. Otherwise cursor equals
				// the size and the loop body never runs. Each item is queried with its own stored
				// level "l".
				for (int i = cursor, j = itemsJson.size(); i < j; i++) {
					int currentId = ConfigReader.readInt(itemsJson.get(i).getAsJsonObject(), "i", 0);
					List<LanguageEntry> relations = db.listRelationsAtItem(con, currentId,
							ConfigReader.readInt(itemsJson.get(i).getAsJsonObject(), "l", 0));
					for (int ri = 0; ri < relations.size(); ri++) {
						LanguageEntry relation = relations.get(ri);
						int rid = relation.getOtherId(currentId);
						String relName = relation.getNameSeenFrom(currentId);
						if ("T:".equals(relName.substring(0,
								Math.min(relName.length(), "T:".length())))) {
							relName = relName.substring("T:".length());
							BookInfo tabTarget = db.getItem(con, rid);
							if (tabTarget != null) {
								JsonObject tabEntry = newNameValue(relName, tabTarget.getName());
								itemsJson.get(i).getAsJsonObject().getAsJsonArray("tb").add(tabEntry);
							}
							if (tableRelations == 0) {
								continue;
							}
						}
						// Relations already emitted during expansion are ignored, so none is
						// counted twice.
						if (addedRelationIds.containsKey(relation.getId())) {
							continue;
						}
						// Relations to items outside the tree, and every remaining relation in
						// display mode 1, only raise "mr", because this pass never adds nodes.
						if (!itemIndexById.containsKey(rid) || displayMode == 1) {
							itemsJson.get(i).getAsJsonObject().addProperty("mr",
									Integer.valueOf(ConfigReader.readInt(itemsJson.get(i).getAsJsonObject(), "mr",
											0) + 1));
						} else {
							if (excludedRelationIds.containsKey(relation.getId())
									|| excludedRelationTemplateIds.containsKey(relation.getTemplateId())) {
								itemsJson.get(i).getAsJsonObject().addProperty("hr",
										Integer.valueOf(ConfigReader.readInt(itemsJson.get(i).getAsJsonObject(), "hr",
												0) + 1));
							} else {
								// With cross-links on, a link between two placed items gets weight
								// 0.25 and raises "c" on the current item, and the other end's
								// positive "mr" is decremented as in the level loop.
								if (crossLinks > 0) {
									JsonObject link = newRelationEntry(relation.getId(), relation.getTemplateId(),
											relation.isFrom(currentId) ? currentId : rid,
											relation.isFrom(currentId) ? rid : currentId, "", relName,
											relation.getUrl(), relation.getProperties(), 0, 0, 0.25);
									pendingRelations.add(link);
									addedRelationIds.put(relation.getId(), 0);

									itemsJson.get(i).getAsJsonObject().addProperty("c",
											Integer.valueOf(ConfigReader.readInt(itemsJson.get(i).getAsJsonObject(),
													"c", 0) + 1));
									if (ConfigReader.readInt(itemsJson
											.get(itemIndexById.get(Integer.valueOf(rid))
													.intValue()).getAsJsonObject(), "mr", 0) > 0) {
										itemsJson.get(itemIndexById.get(Integer.valueOf(rid))
												.intValue())
												.getAsJsonObject()
												.addProperty("mr", Integer.valueOf(ConfigReader.readInt(
														itemsJson.get(itemIndexById.get(Integer.valueOf(rid))
																.intValue()).getAsJsonObject(), "mr", 0) - 1));
									}
								}
							}
						}
					}
				}

				// Only pending entries whose "t" end is in the tree move into "r". The pair key
				// ignores direction: f=9, t=4 and f=4, t=9 both give "4=9". Within a pair, "n"
				// numbers the entries 0, 1, 2 and "c" is a running count, and the map always
				// points at the latest entry.
				int pendingCount = pendingRelations.size();
				for (int i = 0; i < pendingCount; i++) {
					JsonObject relationEntry = pendingRelations.get(i);
					if (itemIndexById.containsKey(ConfigReader.readInt(relationEntry, "t", -1))) {
						String key = Integer.toString(Math.min(ConfigReader.readInt(relationEntry, "f", -1),
								ConfigReader.readInt(relationEntry, "t", -1)))
								+ "=" + Integer.toString(Math.max(ConfigReader.readInt(relationEntry, "f", -1),
										ConfigReader.readInt(relationEntry, "t", -1)));
						if (relationIndexByItemPair.containsKey(key)) {
							JsonObject seenEntry = relationsJson
									.get(relationIndexByItemPair.get(key).intValue()).getAsJsonObject();
							relationEntry.addProperty("n", Integer.valueOf(ConfigReader.readInt(seenEntry, "n", 0) + 1));
							relationEntry.addProperty("c", Integer.valueOf(ConfigReader.readInt(seenEntry, "c", 0) + 1));
						} else {
							relationEntry.addProperty("n", Integer.valueOf(0));
							relationEntry.addProperty("c", Integer.valueOf(1));
						}
						relationsJson.add(relationEntry);
						relationIndexByItemPair.put(key, Integer.valueOf(relationsJson.size() - 1));
						if (ConfigReader.readInt(relationEntry, "tr", -1) >= 0) {
							usedRelationTemplateIds.put(ConfigReader.readInt(relationEntry, "tr", -1), 0);
						}
					}
				}

				// Copies the final count from each pair's latest entry to its earlier ones. For
				// example, three relations between items 4 and 9 end with "n" values 0, 1, 2 and
				// "c" 3 on all of them.
				int relationCount = relationsJson.size();
				for (int i = 0; i < relationCount; i++) {
					JsonObject relationEntry = relationsJson.get(i).getAsJsonObject();
					String key = Integer.toString(Math.min(ConfigReader.readInt(relationEntry, "f", -1),
							ConfigReader.readInt(relationEntry, "t", -1)))
							+ "=" + Integer.toString(Math.max(ConfigReader.readInt(relationEntry, "f", -1),
									ConfigReader.readInt(relationEntry, "t", -1)));
					if (i != relationIndexByItemPair.get(key).intValue()) {
						relationEntry.addProperty("c", Integer.valueOf(ConfigReader.readInt(
								relationsJson.get(relationIndexByItemPair.get(key).intValue()).getAsJsonObject(), "c", 0)));
					}
				}

				// Only templates referenced by emitted nodes or relations are looked up, and ids
				// with no stored template are skipped. HashMap iteration gives no fixed order for
				// "it" or "rt".
				Iterator<Entry<Integer, Integer>> it = usedItemTemplateIds.entrySet().iterator();
				while (it.hasNext()) {
					Entry<Integer, Integer> entry = it.next();
					TagRecord tag = db.getItemTemplate(con, entry.getKey().intValue());
					if (tag != null) {
						JsonObject tagValues = newItemTemplateEntry(entry.getKey().intValue(), tag.getTemplateName(),
								tag.getProperties());
						itemTemplatesJson.add(tagValues);
					}
				}
				it = usedRelationTemplateIds.entrySet().iterator();
				while (it.hasNext()) {
					Entry<Integer, Integer> entry = it.next();
					Bookmark bookmark = db.getRelationTemplate(con, entry.getKey().intValue());
					if (bookmark != null) {
						JsonObject tagValues = newRelationTemplateEntry(entry.getKey().intValue(), bookmark.getTemplateName(), bookmark.getProperties());
						relationTemplatesJson.add(tagValues);
					}
				}
			}
		}

		// Undo and redo texts are added whether or not a root was found, at most the number
		// requested here.
		JsonArray undoTextsJson = treeData.getAsJsonArray("ui");
		List<String> undoTexts = db.listUndoTexts(con, 10);
		for (int i = 0, j = undoTexts.size(); i < j; i++) {
			undoTextsJson.add(new JsonPrimitive(undoTexts.get(i)));
		}
		JsonArray redoTextsJson = treeData.getAsJsonArray("ri");
		List<String> redoTexts = db.listRedoTexts(con, 10);
		for (int i = 0, j = redoTexts.size(); i < j; i++) {
			redoTextsJson.add(new JsonPrimitive(redoTexts.get(i)));
		}

		return gson.toJson(treeData);
	}

	/**
	 * Creates the top-level object with every key the output may hold. "d", "n" and "l" keep these
	 * defaults, since buildTreeJson never changes them.
	 */
	private static JsonObject newRootState() {
		JsonObject treeData = new JsonObject();
		treeData.add("i", new JsonArray());
		treeData.add("r", new JsonArray());
		treeData.add("it", new JsonArray());
		treeData.add("rt", new JsonArray());
		treeData.add("a", new JsonObject());
		treeData.add("ui", new JsonArray());
		treeData.add("ri", new JsonArray());
		treeData.addProperty("p", "");
		treeData.addProperty("bm", "");
		treeData.addProperty("d", Integer.valueOf(-1));
		treeData.addProperty("n", Integer.valueOf(0));
		treeData.addProperty("l", Integer.valueOf(0));
		return treeData;
	}

	/**
	 * "h" stays empty unless buildTreeJson loads the note content.
	 */
	private static JsonObject newTextNoteEntry(int recordId) {
		JsonObject treeData = new JsonObject();
		treeData.addProperty("r", Integer.valueOf(recordId));
		treeData.addProperty("h", "");
		return treeData;
	}

	/**
	 * Callers pass zeros for the counters "c", "mr" and "hr", which are incremented in place
	 * later. The picture fields are overwritten by fillPicture, and "tb" starts empty to collect
	 * tab entries.
	 */
	private static JsonObject newNodeEntry(String name, boolean hasDescription, String descriptionText, int itemId,
			int templateId, int level, int childCount, int parentIndex, int sequence, int moreCount,
			int hiddenCount, int textNoteRecordId, String picture, int thumbnail, int imageStored, String url, String properties) {
		JsonObject treeData = new JsonObject();
		treeData.addProperty("n", name);
		treeData.addProperty("d", Integer.valueOf(hasDescription ? 1 : 0));
		treeData.addProperty("dt", descriptionText);
		treeData.addProperty("i", Integer.valueOf(itemId));
		treeData.addProperty("ti", Integer.valueOf(templateId));
		treeData.addProperty("l", Integer.valueOf(level));
		treeData.addProperty("c", Integer.valueOf(childCount));
		treeData.addProperty("p", Integer.valueOf(parentIndex));
		treeData.addProperty("sn", Integer.valueOf(sequence));
		treeData.addProperty("mr", Integer.valueOf(moreCount));
		treeData.addProperty("hr", Integer.valueOf(hiddenCount));
		treeData.addProperty("a", Integer.valueOf(textNoteRecordId));
		treeData.addProperty("k", picture);
		treeData.addProperty("f", Integer.valueOf(thumbnail));
		treeData.addProperty("s", Integer.valueOf(imageStored));
		treeData.addProperty("u", url);
		treeData.addProperty("o", properties);
		treeData.add("tb", new JsonArray());
		return treeData;
	}

	/**
	 * "n" and "c" are placeholders here; the pair pass in buildTreeJson sets them before the entry
	 * goes into "r".
	 */
	private static JsonObject newRelationEntry(int relationId, int templateId, int fromId, int toId,
			String poster, String label, String url, String properties, int pairIndex,
			int pairCount, double weight) {
		JsonObject treeData = new JsonObject();
		treeData.addProperty("r", Integer.valueOf(relationId));
		treeData.addProperty("tr", Integer.valueOf(templateId));
		treeData.addProperty("f", Integer.valueOf(fromId));
		treeData.addProperty("t", Integer.valueOf(toId));
		treeData.addProperty("s", poster);
		treeData.addProperty("l", label);
		treeData.addProperty("u", url);
		treeData.addProperty("o", properties);
		treeData.addProperty("n", Integer.valueOf(pairIndex));
		treeData.addProperty("c", Integer.valueOf(pairCount));
		treeData.addProperty("w", Double.valueOf(weight));
		return treeData;
	}

	private static JsonObject newItemTemplateEntry(int templateId, String name, String properties) {
		JsonObject treeData = new JsonObject();
		treeData.addProperty("ti", Integer.valueOf(templateId));
		treeData.addProperty("tn", name);
		treeData.addProperty("o", properties);
		return treeData;
	}

	/**
	 * Holds one tab entry: the relation label without its prefix and the target item's name.
	 */
	private static JsonObject newNameValue(String name, String val) {
		JsonObject treeData = new JsonObject();
		treeData.addProperty("n", name);
		treeData.addProperty("v", val);
		return treeData;
	}

	/**
	 * Mirrors newItemTemplateEntry but keys the id as "tr", matching the field relation entries
	 * use.
	 */
	private static JsonObject newRelationTemplateEntry(int templateId, String name, String properties) {
		JsonObject treeData = new JsonObject();
		treeData.addProperty("tr", Integer.valueOf(templateId));
		treeData.addProperty("tn", name);
		treeData.addProperty("o", properties);
		return treeData;
	}

	/**
	 * Always resets the picture fields first, so a node without a picture, or one whose id is in
	 * imageCache, still has "k", "f" and "s" set. For cached ids no picture is loaded and
	 * imageCache is not modified.
	 */
	private static void fillPicture(Connection con, DatabaseAccess db, int itemId, Map<Integer, Integer> imageCache,
			JsonObject bookData) {
		bookData.addProperty("k", "");
		bookData.addProperty("f", Integer.valueOf(0));
		bookData.addProperty("s", Integer.valueOf(0));
		if (imageCache.containsKey(itemId)) {
			return;
		}
		BlobRecord picture = db.getItemPicture(con, itemId);
		if (picture != null) {
			// A picture record without data still sets the thumbnail and stored flags but leaves
			// "k" empty.
			bookData.addProperty("k", (picture.getData() != null) ? Base64Codec.encode(picture.getData(), 2) : "");
			bookData.addProperty("f", Integer.valueOf(picture.isThumbnail() ? 1 : 0));
			bookData.addProperty("s", Integer.valueOf(picture.isImageStored() ? 1 : 0));
		}
	}

	/**
	 * Returns the record id of the first attachment link whose MIME type equals "text/html"
	 * exactly (case-sensitive), or -1 if there is none.
	 */
	private static int findHtmlPartId(Connection con, DatabaseAccess db, int bookId) {
		List<ItemRecord> links = db.listAttachmentLinks(con, bookId, -1, false);
		int htmlId = -1;
		for (int i = 0, j = links.size(); i < j; i++) {
			if ((links.get(i).getMimeType()).equals("text/html")) {
				htmlId = links.get(i).getRecordId();
				break;
			}
		}
		return htmlId;
	}

}
