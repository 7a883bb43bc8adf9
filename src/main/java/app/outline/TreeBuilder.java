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
import com.google.gson.JsonElement;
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

	public static String buildTreeJson(DatabaseAccess db, Connection con, int nullableBookId, String relationType,
			int maxImagesInTree, int maxTreeDepth, int imageCountAtDepth1, int imageCountAtDepth2,
			int imageCountAtDepth3Plus, int imageCountAtDepth4Plus, int includeChildLinks,
			int includeTabRefImages, boolean limitDepth, boolean includeBookmarkInfo, int enableBookmarkTabSplitting,
			int tabViewEnhancement, Map<Integer, Integer> visibility_id, Map<Integer, Integer> visibility_book,
			Map<Integer, Integer> visibility_rel, Map<Integer, Integer> visibility_group,
			Map<Integer, Integer> visibility_type, int htmlExcludeId, boolean encodeHtml) {

		Gson gson = new Gson();
		JsonObject treeData = newRootState();

		JsonArray bookList = treeData.getAsJsonArray("i");
		JsonArray graphList = treeData.getAsJsonArray("r");
		JsonArray tagList = treeData.getAsJsonArray("it");
		JsonArray tagGraphList = treeData.getAsJsonArray("rt");

		int rootBookId = db.findIdByName(con, relationType);
		if (rootBookId < 0) {
			rootBookId = nullableBookId;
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
					maxImagesInTree = (maxImagesInTree < 0) ? ConfigReader.readInt(treeConfig, "mi", 100)
							: maxImagesInTree;
					maxTreeDepth = (maxTreeDepth < 0) ? ConfigReader.readInt(treeConfig, "ml", 100) : maxTreeDepth;
					imageCountAtDepth1 = (imageCountAtDepth1 < 0) ? ConfigReader.readInt(treeConfig, "c1", 100)
							: imageCountAtDepth1;
					imageCountAtDepth2 = (imageCountAtDepth2 < 0) ? ConfigReader.readInt(treeConfig, "c2", 100)
							: imageCountAtDepth2;
					imageCountAtDepth3Plus = (imageCountAtDepth3Plus < 0) ? ConfigReader.readInt(treeConfig, "c3", 100)
							: imageCountAtDepth3Plus;
					imageCountAtDepth4Plus = (imageCountAtDepth4Plus < 0) ? ConfigReader.readInt(treeConfig, "c4", 100)
							: imageCountAtDepth4Plus;
					includeChildLinks = (includeChildLinks < 0) ? ConfigReader.readInt(treeConfig, "wcl", 1)
							: includeChildLinks;
					includeTabRefImages = (includeTabRefImages < 0) ? ConfigReader.readInt(treeConfig, "wtr", 1)
							: includeTabRefImages;
					enableBookmarkTabSplitting = (enableBookmarkTabSplitting < 0)
							? ConfigReader.readInt(treeConfig, "iex", 0)
							: enableBookmarkTabSplitting;
					tabViewEnhancement = (tabViewEnhancement < 0) ? ConfigReader.readInt(treeConfig, "tv", 0)
							: tabViewEnhancement;
				}
			}
		}

		if (maxImagesInTree < 1) {
			maxImagesInTree = 100;
		}
		if (maxTreeDepth < 1) {
			maxTreeDepth = 100;
		}
		if (imageCountAtDepth1 < 1) {
			imageCountAtDepth1 = 100;
		}
		if (imageCountAtDepth2 < 1) {
			imageCountAtDepth2 = 100;
		}
		if (imageCountAtDepth3Plus < 1) {
			imageCountAtDepth3Plus = 100;
		}
		imageCountAtDepth4Plus = (imageCountAtDepth4Plus < 1) ? 100 : imageCountAtDepth4Plus;
		includeChildLinks = (includeChildLinks < 0) ? 1 : includeChildLinks;
		includeTabRefImages = (includeTabRefImages < 0) ? 1 : includeTabRefImages;
		if (tabViewEnhancement == 1) {
			imageCountAtDepth4Plus = 0;
			imageCountAtDepth3Plus = 0;
			limitDepth = false;
			maxImagesInTree = 10000;
			imageCountAtDepth1 = 10000;
			maxTreeDepth = 1;
			imageCountAtDepth2 = 0;
			includeChildLinks = 0;
			enableBookmarkTabSplitting = 1;
		}

		if (includeBookmarkInfo) {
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
						(enableBookmarkTabSplitting > 0) ? rootBook.getDescription() : "", rootBookId,
						rootBook.getTemplateId(), 0, 0, -1, -1, 0, 0, rootHtmlId, "", 0, 0, rootBook.getUrl(),
						rootBook.getProperties());
				fillPageFlags(con, db, rootBookId, visibility_id, rootImg);

				bookList.add(rootImg);
				bookIndexByBookId.put(rootBookId, 0);
				if (rootBook.getTemplateId() >= 0) {
					bookmarkIndexByBookId.put(rootBook.getTemplateId(), 0);
				}

				if (encodeHtml && (rootHtmlId >= 0)) {
					JsonObject htmlObj = newRefState(rootHtmlId);
					if (rootHtmlId != htmlExcludeId) {
						PageRecord page = db.getAttachment(con, rootHtmlId);
						if (page != null) {
							byte[] htmlRaw = page.getData();
							String text = page.getPlainText();
							if ((htmlRaw != null) && (htmlRaw.length > 0)) {
								try {
									htmlObj.addProperty("h", new String(htmlRaw, "UTF-8"));
								} catch (UnsupportedEncodingException e) {
									htmlObj.add("h", (JsonElement) null);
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
						if (includeTabRefImages == 0) {
							continue;
						}
					}
					if ((addedAtDepth1 >= imageCountAtDepth1) || (bookList.size() >= maxImagesInTree)) {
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
						if (visibility_book.containsKey(targetId) || visibility_rel.containsKey(rootBook.getTemplateId())
								|| visibility_group.containsKey(rel.getId())
								|| visibility_type.containsKey(rel.getTemplateId())) {
							bookList.get(0).getAsJsonObject().addProperty("hr", Integer.valueOf(ConfigReader.readInt(
									bookList.get(0).getAsJsonObject(), "hr", 0) + 1));
						} else {
							if (!bookIndexByBookId.containsKey(targetId)) {
								int htmlId = findHtmlPartId(con, db, targetId);
								JsonObject img = newNodeEntry(rootBook.getName(),
										!rootBook.getDescription().isEmpty(),
										(enableBookmarkTabSplitting > 0) ? rootBook.getDescription() : "", targetId,
										rootBook.getTemplateId(), 1, 0, 0, rel.getFromSequence(), 0, 0, htmlId, "", 0, 0,
										rootBook.getUrl(), rootBook.getProperties());
								fillPageFlags(con, db, targetId, visibility_id, img);
								bookList.get(0).getAsJsonObject().addProperty("c", Integer.valueOf(ConfigReader
										.readInt(bookList.get(0).getAsJsonObject(), "c", 0) + 1));
								bookList.add(img);
								bookIndexByBookId.put(targetId, bookList.size() - 1);
								if (rootBook.getTemplateId() >= 0) {
									bookmarkIndexByBookId.put(rootBook.getTemplateId(), 0);
								}
								addedAtDepth1++;
							}
							JsonObject link = newPageEntry(rel.getId(), rel.getTemplateId(),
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
					int levelBudget = (depth == 2) ? imageCountAtDepth2
							: (depth == 3 ? imageCountAtDepth3Plus : imageCountAtDepth4Plus);
					if (cursor == rightLimit) {
						break;
					}
					if (!limitDepth && (depth > maxTreeDepth)) {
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
								if (includeTabRefImages == 0) {
									continue;
								}
							}
							if ((addedInLane >= levelBudget) || (bookList.size() >= maxImagesInTree)) {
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
								if (limitDepth && (depth > maxTreeDepth)) {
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
								if (visibility_book.containsKey(childId)
										|| visibility_rel.containsKey(rootBook.getTemplateId())
										|| visibility_group.containsKey(relation.getId())
										|| visibility_type.containsKey(relation.getTemplateId())) {
									bookList.get(parentCursor).getAsJsonObject().addProperty("hr",
											Integer.valueOf(ConfigReader.readInt(
													bookList.get(parentCursor).getAsJsonObject(), "hr", 0) + 1));
								} else {
									double side;
									if (!bookIndexByBookId.containsKey(childId)) {
										addBook = true;
										int htmlId = findHtmlPartId(con, db, childId);
										JsonObject img = newNodeEntry(rootBook.getName(),
												!rootBook.getDescription().isEmpty(),
												(enableBookmarkTabSplitting > 0) ? rootBook.getDescription() : "",
												childId, rootBook.getTemplateId(), depth, 0, parentCursor,
												relation.getFromSequence(), 0, 0, htmlId, "", 0, 0, rootBook.getUrl(),
												rootBook.getProperties());
										fillPageFlags(con, db, childId, visibility_id, img);
										bookList.get(parentCursor).getAsJsonObject().addProperty("c",
												Integer.valueOf(ConfigReader.readInt(
														bookList.get(parentCursor).getAsJsonObject(), "c", 0) + 1));
										bookList.add(img);
										bookIndexByBookId.put(childId, bookList.size() - 1);
										if (rootBook.getTemplateId() >= 0) {
											bookmarkIndexByBookId.put(rootBook.getTemplateId(), 0);
										}
										addedInLane++;
										side = 1.0;
									} else {
										side = 0.25;
									}

									if (((includeChildLinks <= 0) && !addBook)
											|| graphIndexByRelationId.containsKey(relation.getId())) {
										continue;
									}
									JsonObject link = newPageEntry(relation.getId(), relation.getTemplateId(),
											relation.isFrom(parentImgId) ? parentImgId : childId,
											relation.isFrom(parentImgId) ? childId : parentImgId, "",
											relName, relation.getUrl(), relation.getProperties(), 0, 0, side);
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
							if (includeTabRefImages == 0) {
								continue;
							}
						}
						if (graphIndexByRelationId.containsKey(relation.getId())) {
							continue;
						}
						if (!bookIndexByBookId.containsKey(rid) || tabViewEnhancement == 1) {
							bookList.get(i).getAsJsonObject().addProperty("mr",
									Integer.valueOf(ConfigReader.readInt(bookList.get(i).getAsJsonObject(), "mr",
											0) + 1));
						} else {
							if (visibility_group.containsKey(relation.getId())
									|| visibility_type.containsKey(relation.getTemplateId())) {
								bookList.get(i).getAsJsonObject().addProperty("hr",
										Integer.valueOf(ConfigReader.readInt(bookList.get(i).getAsJsonObject(), "hr",
												0) + 1));
							} else {
								if (includeChildLinks > 0) {
									JsonObject link = newPageEntry(relation.getId(), relation.getTemplateId(),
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
						JsonObject tagValues = newTitleEntry(entry.getKey().intValue(), tag.getTemplateName(),
								tag.getProperties());
						tagList.add(tagValues);
					}
				}
				it = tagGraphByRelationId.entrySet().iterator();
				while (it.hasNext()) {
					Entry<Integer, Integer> entry = it.next();
					Bookmark tag = db.getRelationTemplate(con, entry.getKey().intValue());
					if (tag != null) {
						JsonObject tagValues = newTabRef(entry.getKey().intValue(), tag.getTemplateName(), tag.getProperties());
						tagGraphList.add(tagValues);
					}
				}
			}
		}

		JsonArray uiHighlightsList = treeData.getAsJsonArray("ui");
		List<String> uiHighlights = db.listUndoTexts(con, 10);
		for (int i = 0, j = uiHighlights.size(); i < j; i++) {
			uiHighlightsList.add(new JsonPrimitive(uiHighlights.get(i)));
		}
		JsonArray recentImagesList = treeData.getAsJsonArray("ri");
		List<String> recentImages = db.listRedoTexts(con, 10);
		for (int i = 0, j = recentImages.size(); i < j; i++) {
			recentImagesList.add(new JsonPrimitive(recentImages.get(i)));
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

	private static JsonObject newRefState(int refId) {
		JsonObject treeData = new JsonObject();
		treeData.addProperty("r", Integer.valueOf(refId));
		treeData.addProperty("h", "");
		return treeData;
	}

	private static JsonObject newNodeEntry(String path, boolean dimensionOrigin, String collection, int bookId,
			int bookmarkId, int level, int pathCount, int parentBookId, int tabReferenceId, int tabCount,
			int previousSortIndex, int width, String origin, int left, int top, String uri, String thumb) {
		JsonObject treeData = new JsonObject();
		treeData.addProperty("n", path);
		treeData.addProperty("d", Integer.valueOf(dimensionOrigin ? 1 : 0));
		treeData.addProperty("dt", collection);
		treeData.addProperty("i", Integer.valueOf(bookId));
		treeData.addProperty("ti", Integer.valueOf(bookmarkId));
		treeData.addProperty("l", Integer.valueOf(level));
		treeData.addProperty("c", Integer.valueOf(pathCount));
		treeData.addProperty("p", Integer.valueOf(parentBookId));
		treeData.addProperty("sn", Integer.valueOf(tabReferenceId));
		treeData.addProperty("mr", Integer.valueOf(tabCount));
		treeData.addProperty("hr", Integer.valueOf(previousSortIndex));
		treeData.addProperty("a", Integer.valueOf(width));
		treeData.addProperty("k", origin);
		treeData.addProperty("f", Integer.valueOf(left));
		treeData.addProperty("s", Integer.valueOf(top));
		treeData.addProperty("u", uri);
		treeData.addProperty("o", thumb);
		treeData.add("tb", new JsonArray());
		return treeData;
	}

	private static JsonObject newPageEntry(int linkId, int groupImgId, int val1_parent, int val1_link,
			String poster, String distro, String target, String parentKeys, int markerCount,
			int countValue, double side) {
		JsonObject treeData = new JsonObject();
		treeData.addProperty("r", Integer.valueOf(linkId));
		treeData.addProperty("tr", Integer.valueOf(groupImgId));
		treeData.addProperty("f", Integer.valueOf(val1_parent));
		treeData.addProperty("t", Integer.valueOf(val1_link));
		treeData.addProperty("s", poster);
		treeData.addProperty("l", distro);
		treeData.addProperty("u", target);
		treeData.addProperty("o", parentKeys);
		treeData.addProperty("n", Integer.valueOf(markerCount));
		treeData.addProperty("c", Integer.valueOf(countValue));
		treeData.addProperty("w", Double.valueOf(side));
		return treeData;
	}

	private static JsonObject newTitleEntry(int tabId, String tabName, String parentBookId) {
		JsonObject treeData = new JsonObject();
		treeData.addProperty("ti", Integer.valueOf(tabId));
		treeData.addProperty("tn", tabName);
		treeData.addProperty("o", parentBookId);
		return treeData;
	}

	private static JsonObject newNameValue(String name, String val) {
		JsonObject treeData = new JsonObject();
		treeData.addProperty("n", name);
		treeData.addProperty("v", val);
		return treeData;
	}

	private static JsonObject newTabRef(int tagId, String tagName, String parentBookId) {
		JsonObject treeData = new JsonObject();
		treeData.addProperty("tr", Integer.valueOf(tagId));
		treeData.addProperty("tn", tagName);
		treeData.addProperty("o", parentBookId);
		return treeData;
	}

	private static void fillPageFlags(Connection con, DatabaseAccess db, int bookId, Map<Integer, Integer> visibility_id,
			JsonObject bookData) {
		bookData.addProperty("k", "");
		bookData.addProperty("f", Integer.valueOf(0));
		bookData.addProperty("s", Integer.valueOf(0));
		if (visibility_id.containsKey(bookId)) {
			return;
		}
		BlobRecord dBlob = db.getItemPicture(con, bookId);
		if (dBlob != null) {
			bookData.addProperty("k", (dBlob.getData() != null) ? Base64Codec.encode(dBlob.getData(), 2) : "");
			bookData.addProperty("f", Integer.valueOf(dBlob.isThumbnail() ? 1 : 0));
			bookData.addProperty("s", Integer.valueOf(dBlob.isImageStored() ? 1 : 0));
		}
	}

	private static int findHtmlPartId(Connection con, DatabaseAccess db, int bookId) {
		List<ItemRecord> bookParts = db.listAttachmentLinks(con, bookId, -1, false);
		int htmlId = -1;
		for (int i = 0, j = bookParts.size(); i < j; i++) {
			if ((bookParts.get(i).getMimeType()).equals("text/html")) {
				htmlId = bookParts.get(i).getRecordId();
				break;
			}
		}
		return htmlId;
	}

}
