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
  public int insertAttachmentLink(Connection conn, ItemRecord item) {
    return -1;
  }

  @Override
  public int insertItem(Connection conn, BookInfo book) {
    if(book.getGuid().isEmpty()) book.setGuid(newUuid());
    
    HelpPage page=new HelpPage(HelpPage.nextId(), book.getName(), book.getDescription(), book.getUrl(), book.getProperties());
    HelpPage.getPages().put(page.getId(), page);
    return page.getId();
  }

  @Override
  public int insertItemTemplate(Connection conn, TagRecord tag) {
    return -1;
  }

  @Override
  public int findIdByName(Connection conn, String text) {
    return findBestMatchId(this, conn, text);
  }

  @Override
  public Connection openConnection(String url, ConnectionProperties props) {
    if(url.indexOf("memobject://")!=0) return null;
        
    String dbName=url.substring(12);
    return null;
  }

  @Override
  public List<BookInfo> listItemsOfTemplate(Connection conn, int skipFirst, int maxLimit) {
    return new ArrayList<BookInfo>();
  }

  @Override
  public List<Integer> listItemIds(Connection conn, int skipFirst, int maxLimit, boolean includeRead) {
    return new ArrayList<Integer>();
  } 

  @Override
  public List<Position> findItemsByName(Connection conn, String text, int maxLimit) {
    class SearchHit implements Comparable<SearchHit> {
      public int pageId=-1;
      public String text="";
      public int position=-1;
      
      public SearchHit(int pageId, String text, int position) {
        this.pageId=pageId;
        this.text=text;
        this.position=position;
      }
      
      public int compareTo(SearchHit other) {
        return this.text.compareTo(other.text);
      }
    }
    
    List<SearchHit> positions=new ArrayList<SearchHit>();
    
    for(Map.Entry<Integer, HelpPage> entry: HelpPage.getPages().entrySet()) {
      HelpPage page=entry.getValue();
      // only a match at the start of a word counts
      for(int offset=-1;;) {
        offset=page.getLowerTitle().indexOf(text, offset+1);        
        if(offset>=0 && (offset==0 || page.getLowerTitle().charAt(offset-1)==' ')) {
          positions.add(new SearchHit(page.getId(), page.getLowerTitle(), offset));
          break;
        } else if(offset<0) {
          break;
        }        
      }
    }
    
    Collections.sort(positions);
    
    List<Position> result=new ArrayList<Position>();
    
    for(SearchHit hit: positions) {
      Position position=new Position();
      position.setItemId(hit.pageId);
      position.setStartPos(text.isEmpty() ? 0 : hit.position);
      result.add(position);
      if(result.size()>=maxLimit) break;
    }
    
    return result;
  }

  @Override
  public List<Setting> findTemplates(Connection conn, String name, int skip, int limit) {
    return new ArrayList<Setting>();
  }

  @Override
  public List<LanguageEntry> listRelations(Connection conn, boolean includeSpeech) {
    return new ArrayList<LanguageEntry>();
  } 

  @Override
  public void renumberSequences(Connection conn, int id) {
  }

  @Override
  public void combineUndoSteps(Connection conn, int id, String text) {
  }

  @Override
  public void updateUndoStep(Connection conn, int id, String text, String text2) {
  }

  @Override
  public void updateItem(Connection conn, BookInfo book, boolean includeFile) {
    HelpPage page=HelpPage.getPages().get(book.getId());
    if(page!=null) {
      page.setId(book.getTemplateId());
      page.setTitle(book.getName());
      page.setContent(book.getDescription());
      page.setNotes(book.getUrl());
      page.setExtra(book.getProperties());
    }
  }

  @Override
  public void updateRelation(Connection conn, LanguageEntry translation) {
    TopicNode node=TopicNode.getTopicsById().get(translation.getId());
    if(node!=null) {
      node.setId(translation.getTemplateId());
      node.setName(translation.getName());
      node.setDescription(translation.getBackName());
      node.setSummary(translation.getDescription());
      node.setNote(translation.getUrl());
      node.setExtraText(translation.getProperties());
    }
  }

  @Override
  public void updateRelationTemplate(Connection conn, Bookmark bookmark) {
  }

  @Override
  public void updateAttachment(Connection conn, PageRecord page) {
  }

  @Override
  public void putSetting(Connection conn, String name, String value, boolean replace) {
    if(this.getSettingByKey(conn, name)==null || replace) {
      SettingsStore.getSettings().put(name, value);
    }
  }

  @Override
  public void reorderAttachments(Connection conn, List<Integer> list) {
  }

  @Override
  public boolean undo(Connection conn, String tagName, String[] values) {
    return true;
  }

  @Override
  public int insertRelation(Connection conn, LanguageEntry entry) {
    TopicNode node=new TopicNode(TopicNode.nextId(), entry.getFromId(), entry.getToId(), entry.getName(), entry.getBackName(), entry.getDescription(), entry.getUrl(), entry.getLevel(), 0, entry.getProperties());
    TopicNode.getTopicsById().put(node.getId(), node);
    
    List<TopicNode> list=TopicNode.getTopicsByParent().get(node.getParentId());
    if(list==null) {
      list=new ArrayList<TopicNode>();
      TopicNode.getTopicsByParent().put(node.getParentId(), list);
    }
    list.add(node);    
    
    list=TopicNode.getTopicsByRoot().get(node.getRootId());
    if(list==null) {
      list=new ArrayList<TopicNode>();
      TopicNode.getTopicsByRoot().put(node.getRootId(), list);
    }
    list.add(node);
    
    return node.getId();
  } 

  @Override
  public int insertRelationTemplate(Connection conn, Bookmark bookmark) {
    return -1;
  }

  @Override
  public int insertAttachment(Connection conn, PageRecord pageRecord) {
    return -1;
  }

  @Override
  public String getSettingValue(Connection conn, String key) {
    return SettingsStore.getDatabaseIds().get(key);
  }

  @Override
  public List<Bookmark> listRelationTemplates(Connection conn) {
    return new ArrayList<Bookmark>();
  } 

  @Override
  public List<String> listUndoTexts(Connection conn, int limit) {
    return new ArrayList<String>();
  }

  @Override
  public List<LanguageEntry> listRelationsAtItem(Connection conn, int parentId, int maxLimit) {
    List<LanguageEntry> list=new ArrayList<LanguageEntry>();

    List<TopicNode> nodes1=TopicNode.getTopicsByParent().get(parentId);
    if(nodes1==null) nodes1=new ArrayList<TopicNode>();
    
    List<TopicNode> nodes2=TopicNode.getTopicsByRoot().get(parentId);
    if(nodes2==null) nodes2=new ArrayList<TopicNode>();
    
    List<TopicNode> nodes=new ArrayList<TopicNode>(nodes1);
    nodes.removeAll(nodes2);
    nodes.addAll(nodes2);
    
    Collections.sort(nodes);
    
    for(TopicNode node: nodes) {
      if(node.getLevel()>=maxLimit) {
        LanguageEntry translation=new LanguageEntry();
        translation.setId(node.getId());
        translation.setFromId(node.getParentId());
        translation.setToId(node.getRootId());
        translation.setName(node.getName());
        translation.setBackName(node.getDescription());
        translation.setUrl(node.getNote());
        translation.setProperties(node.getExtraText());
        list.add(translation);
      }
    }
    
    return list;
  }

  @Override
  public List<ItemRecord> listAttachmentLinks(Connection conn, int skip, int limit, boolean includeRead) {
    return new ArrayList<ItemRecord>();
  } 

  @Override
  public List<BookInfo> listItems(Connection conn, boolean includeContent) {
    return new ArrayList<BookInfo>();
  } 

  @Override
  public void updateItemTemplate(Connection conn, TagRecord tag) {
  }

  @Override
  public void putSettingValue(Connection conn, String key, String value, boolean saveAlways) {
    if(this.getSettingValue(conn, key)==null || saveAlways) {
      SettingsStore.getDatabaseIds().put(key, value);
    }
  }

  @Override
  public boolean redo(Connection conn, String name, String[] values) {
    return true;
  }

  @Override
  public String getItemName(Connection conn, int itemId) {
    HelpPage page=HelpPage.getPages().get(itemId);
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
    TopicNode node=TopicNode.getTopicsById().get(id);
    if(node!=null) {
      List<TopicNode> list=TopicNode.getTopicsByParent().get(node.getParentId());
      if(list!=null) {
        list.removeAll(Collections.singleton(node));
      }

      list=TopicNode.getTopicsByRoot().get(node.getRootId());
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
  public int getNextSequenceNumber(Connection conn, int bookId) {
    return -1;
  }

  @Override
  public boolean shrinkDatabase(Connection conn) {
    return true;
  }

  @Override
  public void deleteItemTemplate(Connection conn, int itemId) {
  }

  @Override
  public boolean commitTransaction(Connection conn) {
    return true;
  } 

  @Override
  public int getFirstItemId(Connection conn) {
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
  public List<String> listRedoTexts(Connection conn, int maxLimit) {
    return new ArrayList<String>();
  }

  @Override
  public void unlinkAttachment(Connection conn, int id) {
  }

  @Override
  public void deleteRelationTemplate(Connection conn, int skipFirst) {
  }

  @Override
  public BookInfo getItem(Connection conn, int id) {
    HelpPage page=HelpPage.getPages().get(id);
    BookInfo book=null;
    if(page!=null) {
      book=new BookInfo();
      book.setId(id);
      book.setName(page.getTitle());
      book.setDescription(page.getContent());
      book.setUrl(page.getNotes());
      book.setProperties(page.getExtra());
    }
    return book;
  }

  @Override
  public LanguageEntry getRelation(Connection conn, int id) {
    TopicNode node=TopicNode.getTopicsById().get(id);
    LanguageEntry translation=null;
    if(node!=null) {
      translation=new LanguageEntry();
      translation.setId(id);
      translation.setFromId(node.getParentId());
      translation.setToId(node.getRootId());
      translation.setName(node.getName());
      translation.setBackName(node.getDescription());
      translation.setDescription(node.getSummary());
      translation.setUrl(node.getNote());
    }
    return translation;
  }

  @Override
  public BlobRecord getItemPicture(Connection conn, int idx) {
    return null;
  }

  @Override
  public void deleteItem(Connection conn, int idx) {
    HelpPage.getPages().remove(idx);
    
  }
  
}
