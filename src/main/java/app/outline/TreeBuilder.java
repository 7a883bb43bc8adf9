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

	public static String buildTreeJson(DatabaseAccess db, Connection con, int rootItemId, String searchName,
			int maxItems, int maxLevel, int maxChildrenLevel1, int maxChildrenLevel2,
			int maxChildrenLevel3, int maxChildrenLevel4, int crossLinks,
			int tableRelations, boolean hierarchical, boolean bookmarks, int expanded,
			int displayMode, Map<Integer, Integer> imageCache, Map<Integer, Integer> excludedItemIds,
			Map<Integer, Integer> excludedItemTemplateIds, Map<Integer, Integer> excludedRelationIds,
			Map<Integer, Integer> excludedRelationTemplateIds, int textNoteRecordId, boolean updateTextNote) {

		Gson gson = new Gson();
		JsonObject treeData = newRootState();

		JsonArray bookList = treeData.getAsJsonArray("i");
		JsonArray graphList = treeData.getAsJsonArray("r");
		JsonArray tagList = treeData.getAsJsonArray("it");
		JsonArray tagGraphList = treeData.getAsJsonArray("rt");

		int rootBookId = db.findIdByName(con, searchName);
		if (rootBookId < 0) {
			rootBookId = rootItemId;
		}
		if ((rootBookId >= 0) && (db.getItem(con, rootBookId) == null)) {
			rootBookId = -1;
		}
		if (rootBookId < 0) {
			int latestId = db.getFirstItemId(con);
			if (latestId >= 0) {
				rootBookId = latestId;
			}
		}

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

		if (bookmarks) {
			String loadedBookmarks = db.getSettingByKey(con, "bookmarks");
			if (loadedBookmarks != null) {
				treeData.addProperty("bm", loadedBookmarks);
			}
		}

		if (rootBookId >= 0) {
			BookInfo rootBook = db.getItem(con, rootBookId);
			if (rootBook != null) {
				Map<Integer, Integer> bookIndexByBookId = new HashMap<Integer, Integer>();
				Map<Integer, Integer> graphIndexByRelationId = new HashMap<Integer, Integer>();
				Map<Integer, Integer> bookmarkIndexByBookId = new HashMap<Integer, Integer>();
				Map<Integer, Integer> tagGraphByRelationId = new HashMap<Integer, Integer>();
				Map<String, Integer> graphIndexByBookPair = new HashMap<String, Integer>();
				List<JsonObject> newGraphs = new ArrayList<JsonObject>();

				int rootHtmlId = findHtmlPartId(con, db, rootBookId);
				JsonObject rootImg = newNodeEntry(rootBook.getName(), !rootBook.getDescription().isEmpty(),
						(expanded > 0) ? rootBook.getDescription() : "", rootBookId,
						rootBook.getTemplateId(), 0, 0, -1, -1, 0, 0, rootHtmlId, "", 0, 0, rootBook.getUrl(),
						rootBook.getProperties());
				fillPicture(con, db, rootBookId, imageCache, rootImg);

				bookList.add(rootImg);
				bookIndexByBookId.put(rootBookId, 0);
				if (rootBook.getTemplateId() >= 0) {
					bookmarkIndexByBookId.put(rootBook.getTemplateId(), 0);
				}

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
									htmlObj.add("h", null);
								}
							} else if ((text != null) && (text.length() > 0)) {
								text = text.replaceAll("(?i)([\r])", "");
								text = text.replaceAll("(?i)([ ]+[\n])", "\n");
								text = text.replaceAll("(?i)([\n][\n][\n]+)", "\n\n");
								text = text.replaceAll("(?i)([\n])", "<br>");
								htmlObj.addProperty("h", text);
							}
						}
					}
					treeData.add("a", htmlObj);
				}

				List<LanguageEntry> rootRelations = db.listRelationsAtItem(con, rootBookId, 1);
				int addedAtDepth1 = 0;
				for (int ri = 0; ri < rootRelations.size(); ri++) {
					LanguageEntry rel = rootRelations.get(ri);
					int targetId = rel.getOtherId(rootBookId);
					String linkText = rel.getNameSeenFrom(rootBookId);
					// A "T:" label marks a tab entry of the parent
					boolean isTagHeader = "T:".equals(linkText.substring(0,
							Math.min(linkText.length(), "T:".length())));
					if (isTagHeader) {
						linkText = linkText.substring("T:".length());
						rootBook = db.getItem(con, targetId);
						if (rootBook != null) {
							JsonObject tag = newNameValue(linkText, rootBook.getName());
							bookList.get(0).getAsJsonObject().getAsJsonArray("tb").add(tag);
						}
						if (tableRelations == 0) {
							continue;
						}
					}
					if ((addedAtDepth1 >= maxChildrenLevel1) || (bookList.size() >= maxItems)) {
						if (!bookIndexByBookId.containsKey(targetId)) {
							bookList.get(0).getAsJsonObject().addProperty("mr", Integer.valueOf(ConfigReader.readInt(
									bookList.get(0).getAsJsonObject(), "mr", 0) + 1));
						}
						continue;
					}
					if (!isTagHeader) {
						rootBook = db.getItem(con, targetId);
					}
					if (rootBook != null) {
						if (excludedItemIds.containsKey(targetId) || excludedItemTemplateIds.containsKey(rootBook.getTemplateId())
								|| excludedRelationIds.containsKey(rel.getId())
								|| excludedRelationTemplateIds.containsKey(rel.getTemplateId())) {
							bookList.get(0).getAsJsonObject().addProperty("hr", Integer.valueOf(ConfigReader.readInt(
									bookList.get(0).getAsJsonObject(), "hr", 0) + 1));
						} else {
							if (!bookIndexByBookId.containsKey(targetId)) {
								int htmlId = findHtmlPartId(con, db, targetId);
								JsonObject img = newNodeEntry(rootBook.getName(),
										!rootBook.getDescription().isEmpty(),
										(expanded > 0) ? rootBook.getDescription() : "", targetId,
										rootBook.getTemplateId(), 1, 0, 0, rel.getFromSequence(), 0, 0, htmlId, "", 0, 0,
										rootBook.getUrl(), rootBook.getProperties());
								fillPicture(con, db, targetId, imageCache, img);
								bookList.get(0).getAsJsonObject().addProperty("c", Integer.valueOf(ConfigReader
										.readInt(bookList.get(0).getAsJsonObject(), "c", 0) + 1));
								bookList.add(img);
								bookIndexByBookId.put(targetId, bookList.size() - 1);
								if (rootBook.getTemplateId() >= 0) {
									bookmarkIndexByBookId.put(rootBook.getTemplateId(), 0);
								}
								addedAtDepth1++;
							}
							JsonObject link = newRelationEntry(rel.getId(), rel.getTemplateId(),
									rel.isFrom(rootBookId) ? rootBookId : targetId, rel.isFrom(rootBookId) ? targetId
											: rootBookId, "", linkText, rel.getUrl(), rel.getProperties(), 0, 0, 1.0);
							newGraphs.add(link);
							graphIndexByRelationId.put(rel.getId(), 0);
						}
					}
				}

				int cursor = 1;
				for (int depth = 2;; depth++) {
					int rightLimit = bookList.size();
					int levelBudget = (depth == 2) ? maxChildrenLevel2
							: (depth == 3 ? maxChildrenLevel3 : maxChildrenLevel4);
					if (cursor == rightLimit) {
						break;
					}
					if (!hierarchical && (depth > maxLevel)) {
						break;
					}
					for (int parentCursor = cursor; parentCursor < rightLimit; parentCursor++) {
						int parentImgId = ConfigReader.readInt(bookList.get(parentCursor).getAsJsonObject(), "i", 0);
						List<LanguageEntry> relations = db.listRelationsAtItem(con, parentImgId, depth);
						int parentImgIdParent = ConfigReader.readInt(
								bookList.get(ConfigReader.readInt(bookList.get(parentCursor).getAsJsonObject(), "p", 0))
										.getAsJsonObject(), "i", 0);
						// Start the list at the relation leading back to the parent's own parent
						int offset = -1;
						for (int x = 0; x < relations.size(); x++) {
							if (relations.get(x).getOtherId(parentImgId) == parentImgIdParent) {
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
						int addedInLane = 0;
						for (int ri = 0; ri < relations.size(); ri++) {
							LanguageEntry relation = relations.get(ri);
							int childId = relation.getOtherId(parentImgId);
							String relName = relation.getNameSeenFrom(parentImgId);
							boolean childIsTagHeader = "T:".equals(relName.substring(0,
									Math.min(relName.length(), "T:".length())));
							if (childIsTagHeader) {
								relName = relName.substring("T:".length());
								rootBook = db.getItem(con, childId);
								if (rootBook != null) {
									JsonObject tag = newNameValue(relName, rootBook.getName());
									bookList.get(parentCursor).getAsJsonObject().getAsJsonArray("tb").add(tag);
								}
								if (tableRelations == 0) {
									continue;
								}
							}
							if ((addedInLane >= levelBudget) || (bookList.size() >= maxItems)) {
								if (!bookIndexByBookId.containsKey(childId)) {
									bookList.get(parentCursor).getAsJsonObject().addProperty("mr",
											Integer.valueOf(ConfigReader.readInt(
													bookList.get(parentCursor).getAsJsonObject(), "mr", 0) + 1));
								}
								continue;
							}

							boolean addBook = false;
							if (!childIsTagHeader) {
								rootBook = db.getItem(con, childId);
							}
							if (rootBook != null) {
								if (hierarchical && (depth > maxLevel)) {
									if (graphIndexByRelationId.containsKey(relation.getId())) {
										continue;
									}
									if (relation.isFrom(parentImgId) || bookIndexByBookId.containsKey(childId)) {
										bookList.get(parentCursor).getAsJsonObject().addProperty("mr",
												Integer.valueOf(ConfigReader.readInt(
														bookList.get(parentCursor).getAsJsonObject(), "mr", 0) + 1));
										continue;
									}
								}
								if (excludedItemIds.containsKey(childId)
										|| excludedItemTemplateIds.containsKey(rootBook.getTemplateId())
										|| excludedRelationIds.containsKey(relation.getId())
										|| excludedRelationTemplateIds.containsKey(relation.getTemplateId())) {
									bookList.get(parentCursor).getAsJsonObject().addProperty("hr",
											Integer.valueOf(ConfigReader.readInt(
													bookList.get(parentCursor).getAsJsonObject(), "hr", 0) + 1));
								} else {
									double weight;
									if (!bookIndexByBookId.containsKey(childId)) {
										addBook = true;
										int htmlId = findHtmlPartId(con, db, childId);
										JsonObject img = newNodeEntry(rootBook.getName(),
												!rootBook.getDescription().isEmpty(),
												(expanded > 0) ? rootBook.getDescription() : "",
												childId, rootBook.getTemplateId(), depth, 0, parentCursor,
												relation.getFromSequence(), 0, 0, htmlId, "", 0, 0, rootBook.getUrl(),
												rootBook.getProperties());
										fillPicture(con, db, childId, imageCache, img);
										bookList.get(parentCursor).getAsJsonObject().addProperty("c",
												Integer.valueOf(ConfigReader.readInt(
														bookList.get(parentCursor).getAsJsonObject(), "c", 0) + 1));
										bookList.add(img);
										bookIndexByBookId.put(childId, bookList.size() - 1);
										if (rootBook.getTemplateId() >= 0) {
											bookmarkIndexByBookId.put(rootBook.getTemplateId(), 0);
										}
										addedInLane++;
										weight = 1.0;
									} else {
										weight = 0.25;
									}

									if (((crossLinks <= 0) && !addBook)
											|| graphIndexByRelationId.containsKey(relation.getId())) {
										continue;
									}
									JsonObject link = newRelationEntry(relation.getId(), relation.getTemplateId(),
											relation.isFrom(parentImgId) ? parentImgId : childId,
											relation.isFrom(parentImgId) ? childId : parentImgId, "",
											relName, relation.getUrl(), relation.getProperties(), 0, 0, weight);
									newGraphs.add(link);
									graphIndexByRelationId.put(relation.getId(), 0);
									if (!addBook && (ConfigReader.readInt(bookList
											.get(bookIndexByBookId.get(Integer.valueOf(childId)).intValue())
											.getAsJsonObject(), "mr", 0) > 0)) {
										bookList.get(bookIndexByBookId
												.get(Integer.valueOf(childId))
												.intValue()).getAsJsonObject()
												.addProperty("mr",
														Integer.valueOf(
																ConfigReader.readInt(bookList
																		.get(bookIndexByBookId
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
					cursor = rightLimit;
				}

				for (int i = cursor, j = bookList.size(); i < j; i++) {
					int currentId = ConfigReader.readInt(bookList.get(i).getAsJsonObject(), "i", 0);
					List<LanguageEntry> relations = db.listRelationsAtItem(con, currentId,
							ConfigReader.readInt(bookList.get(i).getAsJsonObject(), "l", 0));
					for (int ri = 0; ri < relations.size(); ri++) {
						LanguageEntry relation = relations.get(ri);
						int rid = relation.getOtherId(currentId);
						String relName = relation.getNameSeenFrom(currentId);
						if ("T:".equals(relName.substring(0,
								Math.min(relName.length(), "T:".length())))) {
							relName = relName.substring("T:".length());
							BookInfo tagBook = db.getItem(con, rid);
							if (tagBook != null) {
								JsonObject tag = newNameValue(relName, tagBook.getName());
								bookList.get(i).getAsJsonObject().getAsJsonArray("tb").add(tag);
							}
							if (tableRelations == 0) {
								continue;
							}
						}
						if (graphIndexByRelationId.containsKey(relation.getId())) {
							continue;
						}
						if (!bookIndexByBookId.containsKey(rid) || displayMode == 1) {
							bookList.get(i).getAsJsonObject().addProperty("mr",
									Integer.valueOf(ConfigReader.readInt(bookList.get(i).getAsJsonObject(), "mr",
											0) + 1));
						} else {
							if (excludedRelationIds.containsKey(relation.getId())
									|| excludedRelationTemplateIds.containsKey(relation.getTemplateId())) {
								bookList.get(i).getAsJsonObject().addProperty("hr",
										Integer.valueOf(ConfigReader.readInt(bookList.get(i).getAsJsonObject(), "hr",
												0) + 1));
							} else {
								if (crossLinks > 0) {
									JsonObject link = newRelationEntry(relation.getId(), relation.getTemplateId(),
											relation.isFrom(currentId) ? currentId : rid,
											relation.isFrom(currentId) ? rid : currentId, "", relName,
											relation.getUrl(), relation.getProperties(), 0, 0, 0.25);
									newGraphs.add(link);
									graphIndexByRelationId.put(relation.getId(), 0);

									bookList.get(i).getAsJsonObject().addProperty("c",
											Integer.valueOf(ConfigReader.readInt(bookList.get(i).getAsJsonObject(),
													"c", 0) + 1));
									if (ConfigReader.readInt(bookList
											.get(bookIndexByBookId.get(Integer.valueOf(rid))
													.intValue()).getAsJsonObject(), "mr", 0) > 0) {
										bookList.get(bookIndexByBookId.get(Integer.valueOf(rid))
												.intValue())
												.getAsJsonObject()
												.addProperty("mr", Integer.valueOf(ConfigReader.readInt(
														bookList.get(bookIndexByBookId.get(Integer.valueOf(rid))
																.intValue()).getAsJsonObject(), "mr", 0) - 1));
									}
								}
							}
						}
					}
				}

				int graphListSize = newGraphs.size();
				for (int i = 0; i < graphListSize; i++) {
					JsonObject graph = newGraphs.get(i);
					if (bookIndexByBookId.containsKey(ConfigReader.readInt(graph, "t", -1))) {
						String key = Integer.toString(Math.min(ConfigReader.readInt(graph, "f", -1),
								ConfigReader.readInt(graph, "t", -1)))
								+ "=" + Integer.toString(Math.max(ConfigReader.readInt(graph, "f", -1),
										ConfigReader.readInt(graph, "t", -1)));
						if (graphIndexByBookPair.containsKey(key)) {
							JsonObject graphSeen = graphList
									.get(graphIndexByBookPair.get(key).intValue()).getAsJsonObject();
							graph.addProperty("n", Integer.valueOf(ConfigReader.readInt(graphSeen, "n", 0) + 1));
							graph.addProperty("c", Integer.valueOf(ConfigReader.readInt(graphSeen, "c", 0) + 1));
						} else {
							graph.addProperty("n", Integer.valueOf(0));
							graph.addProperty("c", Integer.valueOf(1));
						}
						graphList.add(graph);
						graphIndexByBookPair.put(key, Integer.valueOf(graphList.size() - 1));
						if (ConfigReader.readInt(graph, "tr", -1) >= 0) {
							tagGraphByRelationId.put(ConfigReader.readInt(graph, "tr", -1), 0);
						}
					}
				}

				int graphCount = graphList.size();
				for (int i = 0; i < graphCount; i++) {
					JsonObject graph = graphList.get(i).getAsJsonObject();
					String key = Integer.toString(Math.min(ConfigReader.readInt(graph, "f", -1),
							ConfigReader.readInt(graph, "t", -1)))
							+ "=" + Integer.toString(Math.max(ConfigReader.readInt(graph, "f", -1),
									ConfigReader.readInt(graph, "t", -1)));
					if (i != graphIndexByBookPair.get(key).intValue()) {
						graph.addProperty("c", Integer.valueOf(ConfigReader.readInt(
								graphList.get(graphIndexByBookPair.get(key).intValue()).getAsJsonObject(), "c", 0)));
					}
				}

				Iterator<Entry<Integer, Integer>> it = bookmarkIndexByBookId.entrySet().iterator();
				while (it.hasNext()) {
					Entry<Integer, Integer> entry = it.next();
					TagRecord tag = db.getItemTemplate(con, entry.getKey().intValue());
					if (tag != null) {
						JsonObject tagValues = newItemTemplateEntry(entry.getKey().intValue(), tag.getTemplateName(),
								tag.getProperties());
						tagList.add(tagValues);
					}
				}
				it = tagGraphByRelationId.entrySet().iterator();
				while (it.hasNext()) {
					Entry<Integer, Integer> entry = it.next();
					Bookmark tag = db.getRelationTemplate(con, entry.getKey().intValue());
					if (tag != null) {
						JsonObject tagValues = newRelationTemplateEntry(entry.getKey().intValue(), tag.getTemplateName(), tag.getProperties());
						tagGraphList.add(tagValues);
					}
				}
			}
		}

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

	private static JsonObject newTextNoteEntry(int recordId) {
		JsonObject treeData = new JsonObject();
		treeData.addProperty("r", Integer.valueOf(recordId));
		treeData.addProperty("h", "");
		return treeData;
	}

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

	private static JsonObject newNameValue(String name, String val) {
		JsonObject treeData = new JsonObject();
		treeData.addProperty("n", name);
		treeData.addProperty("v", val);
		return treeData;
	}

	private static JsonObject newRelationTemplateEntry(int templateId, String name, String properties) {
		JsonObject treeData = new JsonObject();
		treeData.addProperty("tr", Integer.valueOf(templateId));
		treeData.addProperty("tn", name);
		treeData.addProperty("o", properties);
		return treeData;
	}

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
			bookData.addProperty("k", (picture.getData() != null) ? Base64Codec.encode(picture.getData(), 2) : "");
			bookData.addProperty("f", Integer.valueOf(picture.isThumbnail() ? 1 : 0));
			bookData.addProperty("s", Integer.valueOf(picture.isImageStored() ? 1 : 0));
		}
	}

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
