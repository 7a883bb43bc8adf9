/*
 * Implements DatabaseAccess entirely in memory. Items are stored as HelpPage entries, relations as
 * TopicNode entries, and settings in SettingsStore. All of that state is static, so every instance
 * of this driver shares the same data. Apart from handing it to findBestMatchId, no method uses
 * the Connection. Templates, attachments, pictures, undo and transactions are stubs that return
 * empty lists, null, -1, 0, 1 or true.
 */
package app.memcache;

import app.config.ConnectionProperties;
import app.db.DatabaseAccess;
import app.db.TextHelper;
import app.db.model.BlobRecord;
import app.db.model.BookInfo;
import app.db.model.Bookmark;
import app.db.model.ItemRecord;
import app.db.model.LanguageEntry;
import app.db.model.PageRecord;
import app.db.model.Position;
import app.db.model.Setting;
import app.db.model.TagRecord;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MemObjectDriver extends TextHelper implements DatabaseAccess {

  @Override
  public int getNextUndoStepId(Connection conn) {
    return 0;
  }

  @Override
  public int insertAttachmentLink(Connection conn, ItemRecord link) {
    return -1;
  }

  @Override
  public int insertItem(Connection conn, BookInfo item) {
    // A blank guid is replaced with a value from newUuid, and that value is written back into the
    // caller's item.
    if(item.getGuid().isEmpty()) item.setGuid(newUuid());
    
    // The id is drawn before getPages runs. If the map has not been built yet, this page takes the
    // current counter value and the seeded pages are numbered after it, so ids still don't
    // collide.
    HelpPage page=new HelpPage(HelpPage.nextId(), item.getName(), item.getDescription(), item.getUrl(), item.getProperties());
    HelpPage.getPages().put(page.getId(), page);
    return page.getId();
  }

  @Override
  public int insertItemTemplate(Connection conn, TagRecord template) {
    return -1;
  }

  @Override
  public int findIdByName(Connection conn, String name) {
    // Name lookup is handed to the inherited findBestMatchId, which receives this driver as its
    // DatabaseAccess.
    return findBestMatchId(this, conn, name);
  }

  @Override
  public Connection openConnection(String url, ConnectionProperties properties) {
    if(url.indexOf("memobject://")!=0) return null;

    return null;
  }

  @Override
  public List<BookInfo> listItemsOfTemplate(Connection conn, int templateId, int max) {
    return new ArrayList<BookInfo>();
  }

  @Override
  public List<Integer> listItemIds(Connection conn, int afterId, int count, boolean flag) {
    return new ArrayList<Integer>();
  } 

  @Override
  public List<Position> findItemsByName(Connection conn, String query, int limit) {
    // One match per page. Hits sort by lowercase title, so the results come back in alphabetical
    // order.
    class SearchHit implements Comparable<SearchHit> {
      public int itemId=-1;
      public String lowerName="";
      public int offset=-1;
      
      public SearchHit(int itemId, String lowerName, int offset) {
        this.itemId=itemId;
        this.lowerName=lowerName;
        this.offset=offset;
      }
      
      public int compareTo(SearchHit other) {
        return this.lowerName.compareTo(other.lowerName);
      }
    }
    
    List<SearchHit> hits=new ArrayList<SearchHit>();
    
    for(Map.Entry<Integer, HelpPage> entry: HelpPage.getPages().entrySet()) {
      HelpPage page=entry.getValue();
      // only a match at the start of a word counts
      for(int offset=-1;;) {
        // The search restarts one character past the previous match, and the offset starts at -1
        // so the first search begins at 0. The query is compared as given against the lowercase
        // title, so it matches only when it is already lowercase. For example, "pre" in "mind maps
        // for presentations" is found at 14 after a space and counts. "ice" occurs only inside
        // "voice", after an 'o', so that page gives no hit. An empty query matches at offset 0 on
        // every page.
        offset=page.getLowerTitle().indexOf(query, offset+1);        
        if(offset>=0 && (offset==0 || page.getLowerTitle().charAt(offset-1)==' ')) {
          hits.add(new SearchHit(page.getId(), page.getLowerTitle(), offset));
          // Only the first match that starts a word is kept for each page.
          break;
        } else if(offset<0) {
          break;
        }        
      }
    }
    
    // Collections.sort is stable, so pages with equal lowercase titles keep the order in which the
    // HashMap iterated them.
    Collections.sort(hits);
    
    List<Position> result=new ArrayList<Position>();
    
    for(SearchHit hit: hits) {
      Position position=new Position();
      position.setItemId(hit.itemId);
      // The start position is the offset in the lowercase title where the match begins.
      position.setStartPos(query.isEmpty() ? 0 : hit.offset);
      result.add(position);
      // The size is checked after each add, so a limit of 0 or less still returns one result when
      // there is any hit.
      if(result.size()>=limit) break;
    }
    
    return result;
  }

  @Override
  public List<Setting> findTemplates(Connection conn, String query, int max, int type) {
    return new ArrayList<Setting>();
  }

  @Override
  public List<LanguageEntry> listRelations(Connection conn, boolean flag) {
    return new ArrayList<LanguageEntry>();
  } 

  @Override
  public void renumberSequences(Connection conn, int itemId) {
  }

  @Override
  public void combineUndoSteps(Connection conn, int fromStepId, String text) {
  }

  @Override
  public void updateUndoStep(Connection conn, int stepId, String text, String properties) {
  }

  @Override
  public void updateItem(Connection conn, BookInfo item, boolean flag) {
    // An unknown id is silently ignored. setTitle also refreshes the lowercase title, so
    // findItemsByName sees the new name.
    HelpPage page=HelpPage.getPages().get(item.getId());
    if(page!=null) {
      page.setId(item.getTemplateId());
      page.setTitle(item.getName());
      page.setDescription(item.getDescription());
      page.setUrl(item.getUrl());
      page.setProperties(item.getProperties());
    }
  }

  @Override
  public void updateRelation(Connection conn, LanguageEntry relation) {
    // fromId, toId and level are not changed here, so the node stays in the right lists of the
    // fromId and toId indexes.
    TopicNode node=TopicNode.getTopicsById().get(relation.getId());
    if(node!=null) {
      node.setId(relation.getTemplateId());
      node.setName(relation.getName());
      node.setBackName(relation.getBackName());
      node.setDescription(relation.getDescription());
      node.setUrl(relation.getUrl());
      node.setProperties(relation.getProperties());
    }
  }

  @Override
  public void updateRelationTemplate(Connection conn, Bookmark template) {
  }

  @Override
  public void updateAttachment(Connection conn, PageRecord attachment) {
  }

  @Override
  public void putSetting(Connection conn, String key, String value, boolean replace) {
    // The value is written only when the key is absent from the settings map or replace is true. A
    // key mapped to null counts as absent.
    if(this.getSettingByKey(conn, key)==null || replace) {
      SettingsStore.getSettings().put(key, value);
    }
  }

  @Override
  public void reorderAttachments(Connection conn, List<Integer> linkIds) {
  }

  @Override
  public boolean undo(Connection conn, String properties, String[] out) {
    return true;
  }

  @Override
  public int insertRelation(Connection conn, LanguageEntry relation) {
    // A new relation always gets rank 0, so in listRelationsAtItem it sorts ahead of seeded
    // siblings with higher ranks.
    TopicNode node=new TopicNode(TopicNode.nextId(), relation.getFromId(), relation.getToId(), relation.getName(), relation.getBackName(), relation.getDescription(), relation.getUrl(), relation.getLevel(), 0, relation.getProperties());
    TopicNode.getTopicsById().put(node.getId(), node);
    
    // The node has to be entered in all three indexes (by id, by fromId, by toId), because
    // deleteRelation and listRelationsAtItem rely on them matching. A missing list is created on
    // first use.
    List<TopicNode> list=TopicNode.getTopicsByFromId().get(node.getFromId());
    if(list==null) {
      list=new ArrayList<TopicNode>();
      TopicNode.getTopicsByFromId().put(node.getFromId(), list);
    }
    list.add(node);    
    
    list=TopicNode.getTopicsByToId().get(node.getToId());
    if(list==null) {
      list=new ArrayList<TopicNode>();
      TopicNode.getTopicsByToId().put(node.getToId(), list);
    }
    list.add(node);
    
    return node.getId();
  } 

  @Override
  public int insertRelationTemplate(Connection conn, Bookmark template) {
    return -1;
  }

  @Override
  public int insertAttachment(Connection conn, PageRecord attachment) {
    return -1;
  }

  @Override
  public String getSettingValue(Connection conn, String key) {
    // Reads the database-id map, which is separate from the settings map that getSettingByKey
    // uses.
    return SettingsStore.getDatabaseIds().get(key);
  }

  @Override
  public List<Bookmark> listRelationTemplates(Connection conn) {
    return new ArrayList<Bookmark>();
  } 

  @Override
  public List<String> listUndoTexts(Connection conn, int count) {
    return new ArrayList<String>();
  }

  @Override
  public List<LanguageEntry> listRelationsAtItem(Connection conn, int itemId, int level) {
    List<LanguageEntry> list=new ArrayList<LanguageEntry>();

    // A missing list is treated as empty, so an item with no relations returns an empty list.
    List<TopicNode> fromNodes=TopicNode.getTopicsByFromId().get(itemId);
    if(fromNodes==null) fromNodes=new ArrayList<TopicNode>();
    
    List<TopicNode> toNodes=TopicNode.getTopicsByToId().get(itemId);
    if(toNodes==null) toNodes=new ArrayList<TopicNode>();
    
    List<TopicNode> nodes=new ArrayList<TopicNode>(fromNodes);
    // TopicNode does not override equals, so removeAll drops nodes by identity. A node whose
    // fromId and toId are both itemId therefore appears only once after the addAll.
    nodes.removeAll(toNodes);
    nodes.addAll(toNodes);
    
    // Ascending rank. The sort is stable, so nodes with equal rank keep the order from-list first,
    // then to-list.
    Collections.sort(nodes);
    
    for(TopicNode node: nodes) {
      // Only nodes whose level is at least the requested level are returned. Seeded nodes have
      // level 99.
      if(node.getLevel()>=level) {
        LanguageEntry relation=new LanguageEntry();
        relation.setId(node.getId());
        relation.setFromId(node.getFromId());
        relation.setToId(node.getToId());
        relation.setName(node.getName());
        relation.setBackName(node.getBackName());
        relation.setUrl(node.getUrl());
        relation.setProperties(node.getProperties());
        list.add(relation);
      }
    }
    
    return list;
  }

  @Override
  public List<ItemRecord> listAttachmentLinks(Connection conn, int itemId, int relationId, boolean thumbnails) {
    return new ArrayList<ItemRecord>();
  } 

  @Override
  public List<BookInfo> listItems(Connection conn, boolean flag) {
    return new ArrayList<BookInfo>();
  } 

  @Override
  public void updateItemTemplate(Connection conn, TagRecord template) {
  }

  @Override
  public void putSettingValue(Connection conn, String key, String value, boolean replace) {
    // Same write rule as putSetting, but applied to the database-id map.
    if(this.getSettingValue(conn, key)==null || replace) {
      SettingsStore.getDatabaseIds().put(key, value);
    }
  }

  @Override
  public boolean redo(Connection conn, String properties, String[] out) {
    return true;
  }

  @Override
  public String getItemName(Connection conn, int id) {
    HelpPage page=HelpPage.getPages().get(id);
    // An unknown id gives an empty string rather than null.
    return (page!=null ? page.getTitle() : "");
  }
  
  @Override
  public String getSettingByKey(Connection conn, String key) {
    return SettingsStore.getSettings().get(key);
  }

  @Override
  public List<TagRecord> listItemTemplates(Connection conn) {
    return new ArrayList<TagRecord>();
  }

  @Override
  public int createUndoStep(Connection conn) {
    return 1;
  }

  @Override
  public Bookmark getRelationTemplate(Connection conn, int id) {
    return null;
  }

  @Override
  public void deleteRelation(Connection conn, int id) {
    // An unknown id does nothing. Otherwise the node is removed from both index lists and then
    // from the id map, and any emptied lists stay in their maps.
    TopicNode node=TopicNode.getTopicsById().get(id);
    if(node!=null) {
      List<TopicNode> list=TopicNode.getTopicsByFromId().get(node.getFromId());
      if(list!=null) {
        // Removing through a singleton set drops every occurrence of the node from the list, not
        // just the first.
        list.removeAll(Collections.singleton(node));
      }

      list=TopicNode.getTopicsByToId().get(node.getToId());
      if(list!=null) {
        list.removeAll(Collections.singleton(node));
      }
      
      TopicNode.getTopicsById().remove(id);
    }
  }

  @Override
  public boolean beginTransaction(Connection conn) {
    return true;
  }

  @Override
  public int getNextSequenceNumber(Connection conn, int itemId) {
    return -1;
  }

  @Override
  public boolean shrinkDatabase(Connection conn) {
    return true;
  }

  @Override
  public void deleteItemTemplate(Connection conn, int id) {
  }

  @Override
  public boolean commitTransaction(Connection conn) {
    return true;
  } 

  @Override
  public int getFirstItemId(Connection conn) {
    // Returns the first id in the HashMap's iteration order, which HashMap does not tie to
    // insertion order. An empty map gives -1.
    if(!HelpPage.getPages().isEmpty()) {
      HelpPage page=HelpPage.getPages().entrySet().iterator().next().getValue();
      if(page!=null) return page.getId();
    }
    return -1;
  }

  @Override
  public TagRecord getItemTemplate(Connection conn, int id) {
    return null;
  }

  @Override
  public PageRecord getAttachment(Connection conn, int id) {    
    return null;
  }

  @Override
  public List<String> listRedoTexts(Connection conn, int count) {
    return new ArrayList<String>();
  }

  @Override
  public void unlinkAttachment(Connection conn, int linkId) {
  }

  @Override
  public void deleteRelationTemplate(Connection conn, int id) {
  }

  @Override
  public BookInfo getItem(Connection conn, int id) {
    // Builds a fresh BookInfo from the page, so changes to the returned object do not reach the
    // store until updateItem is called. An unknown id returns null.
    HelpPage page=HelpPage.getPages().get(id);
    BookInfo book=null;
    if(page!=null) {
      book=new BookInfo();
      book.setId(id);
      book.setName(page.getTitle());
      book.setDescription(page.getDescription());
      book.setUrl(page.getUrl());
      book.setProperties(page.getProperties());
    }
    return book;
  }

  @Override
  public LanguageEntry getRelation(Connection conn, int id) {
    TopicNode node=TopicNode.getTopicsById().get(id);
    LanguageEntry relation=null;
    if(node!=null) {
      relation=new LanguageEntry();
      relation.setId(id);
      relation.setFromId(node.getFromId());
      relation.setToId(node.getToId());
      relation.setName(node.getName());
      relation.setBackName(node.getBackName());
      relation.setDescription(node.getDescription());
      relation.setUrl(node.getUrl());
    }
    return relation;
  }

  @Override
  public BlobRecord getItemPicture(Connection conn, int itemId) {
    return null;
  }

  @Override
  public void deleteItem(Connection conn, int id) {
    // Only the page is removed. TopicNode entries whose fromId or toId name this id stay in place.
    HelpPage.getPages().remove(id);
    
  }
  
}
