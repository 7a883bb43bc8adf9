package app.jdbc.sqlite;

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

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

// Stores the knowledge base in one SQLite file. Every data table has triggers (see schema.sql)
// that, while an undo step is open, log the SQL reverting each change under that step.
public class SqliteDriver extends TextHelper implements DatabaseAccess {

  private interface Row<T> {
    T read(ResultSet rs) throws SQLException;
  }

  private static final Row<Integer> INT=rs -> rs.getInt(1);
  private static final Row<String> STRING=rs -> rs.getString(1);

  private static final String ITEMS="SELECT id, name, description, url, template_id, properties, guid FROM items";
  private static final String ITEM_TEMPLATES="SELECT id, name, value, label, description, properties FROM item_templates";
  private static final String RELATIONS="SELECT id, from_id, to_id, from_seq, to_seq, template_id, name, back_name, description, url, properties FROM relations";
  private static final String RELATION_TEMPLATES="SELECT id, name, path, label, kind, memo, rank, properties FROM relation_templates";
  private static final String RECORDS="SELECT id, data, thumbnail, plain_text, name, description, mime, file_type, type, internal_params FROM records";

  @Override
  public Connection openConnection(String url, ConnectionProperties properties) throws SQLException {
    Connection conn;
    if(url.indexOf("sqldroid://")==0) {
      try {
        Class.forName("org.sqldroid.SQLDroidDriver");
      } catch(ClassNotFoundException e) {
        throw new SQLException(e);
      }
      conn=DriverManager.getConnection("jdbc:sqldroid:" + new File(properties.getFolder(), url.substring(11)).getAbsolutePath());
    } else if(url.indexOf("sqlite://")==0) {
      // not through DriverManager: SQLDroid claims jdbc:sqlite URLs as well
      conn=new org.sqlite.JDBC().connect("jdbc:sqlite:" + new File(properties.getFolder(), url.substring(9)).getAbsolutePath(), new Properties());
    } else {
      return null;
    }

    if(query(conn, INT, "SELECT count(*) FROM sqlite_master WHERE type='table'").get(0)==0) {
      String schema;
      try(Scanner scanner=new Scanner(SqliteDriver.class.getResourceAsStream("schema.sql"), "UTF-8")) {
        schema=scanner.useDelimiter("\\A").next();
      }
      conn.setAutoCommit(false);
      for(String sql: schema.split("\\n\\s*\\n")) {
        if(!sql.trim().isEmpty()) execute(conn, sql);
      }
      conn.commit();
      conn.setAutoCommit(true);
    }
    return conn;
  }

  @Override
  public boolean beginTransaction(Connection conn) {
    try {
      conn.setAutoCommit(false);
      return true;
    } catch(SQLException e) {
      return false;
    }
  }

  @Override
  public boolean commitTransaction(Connection conn) {
    try {
      update(conn, "UPDATE undo_state SET active=0");
      conn.commit();
      conn.setAutoCommit(true);
      return true;
    } catch(SQLException e) {
      return false;
    }
  }

  @Override
  public boolean shrinkDatabase(Connection conn) {
    try {
      execute(conn, "VACUUM");
      return true;
    } catch(SQLException e) {
      return false;
    }
  }

  // ---- undo steps

  @Override
  public int createUndoStep(Connection conn) {
    try {
      update(conn, "DELETE FROM undo_log WHERE step IN (SELECT id FROM undo_steps WHERE undone=1)");
      update(conn, "DELETE FROM undo_steps WHERE undone=1");
      int step=insert(conn, "INSERT INTO undo_steps (description, properties, undone) VALUES ('', '', 0)");
      update(conn, "UPDATE undo_state SET active=1, step=?", step);
      return step;
    } catch(SQLException e) {
      return -1;
    }
  }

  @Override
  public int getNextUndoStepId(Connection conn) {
    try {
      return query(conn, INT, "SELECT COALESCE(MAX(id), 0)+1 FROM undo_steps WHERE undone=0").get(0);
    } catch(SQLException e) {
      return -1;
    }
  }

  @Override
  public void updateUndoStep(Connection conn, int stepId, String text, String properties) {
    try {
      update(conn, "UPDATE undo_steps SET description=?, properties=? WHERE id=?", text, properties, stepId);
    } catch(SQLException e) {
    }
  }

  @Override
  public void combineUndoSteps(Connection conn, int fromStepId, String text) {
    try {
      update(conn, "UPDATE undo_log SET step=? WHERE step IN (SELECT id FROM undo_steps WHERE id>? AND undone=0)", fromStepId, fromStepId);
      update(conn, "DELETE FROM undo_steps WHERE id>? AND undone=0", fromStepId);
      update(conn, "UPDATE undo_steps SET description=? WHERE id=?", text, fromStepId);
    } catch(SQLException e) {
    }
  }

  @Override
  public boolean undo(Connection conn, String properties, String[] out) {
    return replay(conn, "SELECT id FROM undo_steps WHERE undone=0 ORDER BY id DESC LIMIT 1", 1, out);
  }

  @Override
  public boolean redo(Connection conn, String properties, String[] out) {
    return replay(conn, "SELECT id FROM undo_steps WHERE undone=1 ORDER BY id LIMIT 1", 0, out);
  }

  @Override
  public List<String> listUndoTexts(Connection conn, int count) {
    return texts(conn, "SELECT description FROM undo_steps WHERE undone=0 ORDER BY id DESC LIMIT ?", count);
  }

  @Override
  public List<String> listRedoTexts(Connection conn, int count) {
    return texts(conn, "SELECT description FROM undo_steps WHERE undone=1 ORDER BY id LIMIT ?", count);
  }

  // Runs the logged statements of the step stepQuery finds, newest first, while the triggers
  // log their inverse under the same step; then marks the step undone or not.
  private boolean replay(Connection conn, String stepQuery, int undone, String[] out) {
    try {
      execute(conn, "SAVEPOINT replay");
      try {
        Integer step=first(query(conn, INT, stepQuery));
        if(step==null) return false;

        List<String> statements=query(conn, STRING, "SELECT statement FROM undo_log WHERE step=? ORDER BY id DESC", step);
        update(conn, "DELETE FROM undo_log WHERE step=?", step);
        update(conn, "UPDATE undo_state SET active=1, step=?", step);
        for(String sql: statements) {
          execute(conn, sql);
        }
        update(conn, "UPDATE undo_state SET active=0");
        update(conn, "UPDATE undo_steps SET undone=? WHERE id=?", undone, step);
        out[0]=first(query(conn, STRING, "SELECT properties FROM undo_steps WHERE id=?", step));
        return true;
      } catch(SQLException e) {
        execute(conn, "ROLLBACK TO replay");
        throw e;
      } finally {
        execute(conn, "RELEASE replay");
      }
    } catch(SQLException e) {
      return false;
    }
  }

  private List<String> texts(Connection conn, String sql, int count) {
    try {
      return query(conn, STRING, sql, count);
    } catch(SQLException e) {
      return new ArrayList<String>();
    }
  }

  // ---- items

  @Override
  public int insertItem(Connection conn, BookInfo item) {
    if(item.getGuid().isEmpty()) item.setGuid(newUuid());

    try {
      return insert(conn, "INSERT INTO items (name, description, url, template_id, properties, guid) VALUES (?, ?, ?, ?, ?, ?)",
          item.getName(), item.getDescription(), item.getUrl(), item.getTemplateId(), item.getProperties(), item.getGuid());
    } catch(SQLException e) {
      return -1;
    }
  }

  @Override
  public BookInfo getItem(Connection conn, int id) {
    try {
      return first(query(conn, this::book, ITEMS + " WHERE id=?", id));
    } catch(SQLException e) {
      return null;
    }
  }

  @Override
  public void updateItem(Connection conn, BookInfo item, boolean flag) {
    try {
      update(conn, "UPDATE items SET name=?, description=?, url=?, template_id=?, properties=?, guid=? WHERE id=?",
          item.getName(), item.getDescription(), item.getUrl(), item.getTemplateId(), item.getProperties(), item.getGuid(), item.getId());
    } catch(SQLException e) {
    }
  }

  @Override
  public void deleteItem(Connection conn, int id) {
    try {
      for(int relationId: query(conn, INT, "SELECT id FROM relations WHERE from_id=? OR to_id=?", id, id)) {
        removeRelation(conn, relationId);
      }
      deleteLinks(conn, "item_id", id);
      update(conn, "DELETE FROM items WHERE id=?", id);
    } catch(SQLException e) {
    }
  }

  @Override
  public String getItemName(Connection conn, int id) {
    try {
      String name=first(query(conn, STRING, "SELECT name FROM items WHERE id=?", id));
      return (name!=null ? name : "");
    } catch(SQLException e) {
      return "";
    }
  }

  @Override
  public List<BookInfo> listItems(Connection conn, boolean flag) {
    return books(conn, ITEMS + " ORDER BY id");
  }

  @Override
  public List<BookInfo> listItemsOfTemplate(Connection conn, int templateId, int max) {
    return books(conn, ITEMS + " WHERE template_id=? ORDER BY id LIMIT ?", templateId, max);
  }

  @Override
  public List<Integer> listItemIds(Connection conn, int afterId, int count, boolean flag) {
    try {
      return query(conn, INT, "SELECT id FROM items WHERE id>? ORDER BY id LIMIT ?", afterId, count);
    } catch(SQLException e) {
      return new ArrayList<Integer>();
    }
  }

  @Override
  public List<Position> findItemsByName(Connection conn, String query, int limit) {
    List<Position> result=new ArrayList<Position>();
    try {
      // lower-cased in Java: SQLite's lower() only knows ASCII
      List<String[]> items=query(conn, rs -> new String[] {rs.getString(1), rs.getString(2).toLowerCase()}, "SELECT id, name FROM items ORDER BY id");
      Collections.sort(items, (a, b) -> a[1].compareTo(b[1]));

      for(String[] item: items) {
        // only a match at the start of a word counts
        for(int offset=item[1].indexOf(query); offset>=0; offset=item[1].indexOf(query, offset+1)) {
          if(offset==0 || item[1].charAt(offset-1)==' ') {
            Position position=new Position();
            position.setItemId(Integer.parseInt(item[0]));
            position.setStartPos(offset);
            result.add(position);
            break;
          }
        }
        if(result.size()>=limit) break;
      }
    } catch(SQLException e) {
    }
    return result;
  }

  @Override
  public int findIdByName(Connection conn, String name) {
    return findBestMatchId(this, conn, name);
  }

  @Override
  public int getFirstItemId(Connection conn) {
    try {
      return query(conn, INT, "SELECT COALESCE(MIN(id), -1) FROM items").get(0);
    } catch(SQLException e) {
      return -1;
    }
  }

  private BookInfo book(ResultSet rs) throws SQLException {
    BookInfo book=new BookInfo();
    book.setId(rs.getInt(1));
    book.setName(rs.getString(2));
    book.setDescription(rs.getString(3));
    book.setUrl(rs.getString(4));
    book.setTemplateId(rs.getInt(5));
    book.setProperties(rs.getString(6));
    book.setGuid(rs.getString(7));
    return book;
  }

  private List<BookInfo> books(Connection conn, String sql, Object... args) {
    try {
      return query(conn, this::book, sql, args);
    } catch(SQLException e) {
      return new ArrayList<BookInfo>();
    }
  }

  // ---- item templates

  @Override
  public int insertItemTemplate(Connection conn, TagRecord template) {
    try {
      return insert(conn, "INSERT INTO item_templates (name, value, label, description, properties) VALUES (?, ?, ?, ?, ?)",
          template.getTemplateName(), template.getValue(), template.getLabel(), template.getDescription(), template.getProperties());
    } catch(SQLException e) {
      return -1;
    }
  }

  @Override
  public TagRecord getItemTemplate(Connection conn, int id) {
    try {
      return first(query(conn, this::tag, ITEM_TEMPLATES + " WHERE id=?", id));
    } catch(SQLException e) {
      return null;
    }
  }

  @Override
  public void updateItemTemplate(Connection conn, TagRecord template) {
    try {
      update(conn, "UPDATE item_templates SET name=?, value=?, label=?, description=?, properties=? WHERE id=?",
          template.getTemplateName(), template.getValue(), template.getLabel(), template.getDescription(), template.getProperties(), template.getId());
    } catch(SQLException e) {
    }
  }

  @Override
  public List<TagRecord> listItemTemplates(Connection conn) {
    try {
      return query(conn, this::tag, ITEM_TEMPLATES + " ORDER BY id");
    } catch(SQLException e) {
      return new ArrayList<TagRecord>();
    }
  }

  @Override
  public void deleteItemTemplate(Connection conn, int id) {
    try {
      update(conn, "UPDATE items SET template_id=-1 WHERE template_id=?", id);
      update(conn, "DELETE FROM item_templates WHERE id=?", id);
    } catch(SQLException e) {
    }
  }

  @Override
  public List<Setting> findTemplates(Connection conn, String query, int max, int type) {
    List<Setting> result=new ArrayList<Setting>();
    try {
      String lower=query.toLowerCase();
      for(String[] template: query(conn, rs -> new String[] {rs.getString(1), rs.getString(2)},
          "SELECT id, name FROM " + (type==0 ? "item_templates" : "relation_templates") + " ORDER BY name")) {
        if(result.size()>=max) break;
        if(template[1].toLowerCase().contains(lower)) {
          Setting setting=new Setting();
          setting.setTemplateId(Integer.parseInt(template[0]));
          setting.setTemplateName(template[1]);
          result.add(setting);
        }
      }
    } catch(SQLException e) {
    }
    return result;
  }

  private TagRecord tag(ResultSet rs) throws SQLException {
    TagRecord tag=new TagRecord();
    tag.setId(rs.getInt(1));
    tag.setTemplateName(rs.getString(2));
    tag.setValue(rs.getString(3));
    tag.setLabel(rs.getString(4));
    tag.setDescription(rs.getString(5));
    tag.setProperties(rs.getString(6));
    return tag;
  }

  // ---- relations

  @Override
  public int insertRelation(Connection conn, LanguageEntry relation) {
    try {
      return insert(conn, "INSERT INTO relations (from_id, to_id, from_seq, to_seq, template_id, name, back_name, description, url, properties) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
          relation.getFromId(), relation.getToId(), relation.getFromSequence(), relation.getToSequence(), relation.getTemplateId(), relation.getName(), relation.getBackName(), relation.getDescription(), relation.getUrl(), relation.getProperties());
    } catch(SQLException e) {
      return -1;
    }
  }

  @Override
  public LanguageEntry getRelation(Connection conn, int id) {
    try {
      return first(query(conn, this::relation, RELATIONS + " WHERE id=?", id));
    } catch(SQLException e) {
      return null;
    }
  }

  @Override
  public void updateRelation(Connection conn, LanguageEntry relation) {
    try {
      update(conn, "UPDATE relations SET from_id=?, to_id=?, from_seq=?, to_seq=?, template_id=?, name=?, back_name=?, description=?, url=?, properties=? WHERE id=?",
          relation.getFromId(), relation.getToId(), relation.getFromSequence(), relation.getToSequence(), relation.getTemplateId(), relation.getName(), relation.getBackName(), relation.getDescription(), relation.getUrl(), relation.getProperties(), relation.getId());
    } catch(SQLException e) {
    }
  }

  @Override
  public void deleteRelation(Connection conn, int id) {
    try {
      removeRelation(conn, id);
    } catch(SQLException e) {
    }
  }

  @Override
  public List<LanguageEntry> listRelations(Connection conn, boolean flag) {
    return relations(conn, RELATIONS + " ORDER BY id");
  }

  @Override
  public List<LanguageEntry> listRelationsAtItem(Connection conn, int itemId, int level) {
    return relations(conn, RELATIONS + " WHERE from_id=? OR to_id=? ORDER BY CASE WHEN from_id=? THEN from_seq ELSE to_seq END, id DESC", itemId, itemId, itemId);
  }

  @Override
  public int getNextSequenceNumber(Connection conn, int itemId) {
    try {
      return query(conn, INT, "SELECT COALESCE(MAX(CASE WHEN from_id=? THEN from_seq ELSE to_seq END), -1)+1 FROM relations WHERE from_id=? OR to_id=?", itemId, itemId, itemId).get(0);
    } catch(SQLException e) {
      return -1;
    }
  }

  @Override
  public void renumberSequences(Connection conn, int itemId) {
    List<LanguageEntry> relations=listRelationsAtItem(conn, itemId, 0);
    try {
      for(int i=0;i<relations.size();i++) {
        LanguageEntry relation=relations.get(i);
        boolean from=(relation.getFromId()==itemId);
        if((from ? relation.getFromSequence() : relation.getToSequence())!=i) {
          update(conn, "UPDATE relations SET " + (from ? "from_seq" : "to_seq") + "=? WHERE id=?", i, relation.getId());
        }
      }
    } catch(SQLException e) {
    }
  }

  private LanguageEntry relation(ResultSet rs) throws SQLException {
    LanguageEntry entry=new LanguageEntry();
    entry.setId(rs.getInt(1));
    entry.setFromId(rs.getInt(2));
    entry.setToId(rs.getInt(3));
    entry.setFromSequence(rs.getInt(4));
    entry.setToSequence(rs.getInt(5));
    entry.setTemplateId(rs.getInt(6));
    entry.setName(rs.getString(7));
    entry.setBackName(rs.getString(8));
    entry.setDescription(rs.getString(9));
    entry.setUrl(rs.getString(10));
    entry.setProperties(rs.getString(11));
    return entry;
  }

  private List<LanguageEntry> relations(Connection conn, String sql, Object... args) {
    try {
      return query(conn, this::relation, sql, args);
    } catch(SQLException e) {
      return new ArrayList<LanguageEntry>();
    }
  }

  private void removeRelation(Connection conn, int id) throws SQLException {
    deleteLinks(conn, "relation_id", id);
    update(conn, "DELETE FROM relations WHERE id=?", id);
  }

  // ---- relation templates

  @Override
  public int insertRelationTemplate(Connection conn, Bookmark template) {
    try {
      return insert(conn, "INSERT INTO relation_templates (name, path, label, kind, memo, rank, properties) VALUES (?, ?, ?, ?, ?, ?, ?)",
          template.getTemplateName(), template.getPath(), template.getName(), template.getKind(), template.getMemo(), template.getRank(), template.getProperties());
    } catch(SQLException e) {
      return -1;
    }
  }

  @Override
  public Bookmark getRelationTemplate(Connection conn, int id) {
    try {
      return first(query(conn, this::bookmark, RELATION_TEMPLATES + " WHERE id=?", id));
    } catch(SQLException e) {
      return null;
    }
  }

  @Override
  public void updateRelationTemplate(Connection conn, Bookmark template) {
    try {
      update(conn, "UPDATE relation_templates SET name=?, path=?, label=?, kind=?, memo=?, rank=?, properties=? WHERE id=?",
          template.getTemplateName(), template.getPath(), template.getName(), template.getKind(), template.getMemo(), template.getRank(), template.getProperties(), template.getId());
    } catch(SQLException e) {
    }
  }

  @Override
  public List<Bookmark> listRelationTemplates(Connection conn) {
    try {
      return query(conn, this::bookmark, RELATION_TEMPLATES + " ORDER BY id");
    } catch(SQLException e) {
      return new ArrayList<Bookmark>();
    }
  }

  @Override
  public void deleteRelationTemplate(Connection conn, int id) {
    try {
      update(conn, "UPDATE relations SET template_id=-1 WHERE template_id=?", id);
      update(conn, "DELETE FROM relation_templates WHERE id=?", id);
    } catch(SQLException e) {
    }
  }

  private Bookmark bookmark(ResultSet rs) throws SQLException {
    Bookmark bookmark=new Bookmark();
    bookmark.setId(rs.getInt(1));
    bookmark.setTemplateName(rs.getString(2));
    bookmark.setPath(rs.getString(3));
    bookmark.setName(rs.getString(4));
    bookmark.setKind(rs.getString(5));
    bookmark.setMemo(rs.getString(6));
    bookmark.setRank(rs.getInt(7));
    bookmark.setProperties(rs.getString(8));
    return bookmark;
  }

  // ---- attachment records and links

  @Override
  public int insertAttachment(Connection conn, PageRecord attachment) {
    try {
      return insert(conn, "INSERT INTO records (data, thumbnail, plain_text, name, description, mime, file_type, type, internal_params) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
          attachment.getData(), attachment.getThumbnail(), attachment.getPlainText(), attachment.getName(), (attachment.getDescription()!=null ? attachment.getDescription() : ""),
          attachment.getMimeType(), attachment.getFileType(), attachment.getType(), attachment.getInternalParams());
    } catch(SQLException e) {
      return -1;
    }
  }

  @Override
  public PageRecord getAttachment(Connection conn, int id) {
    try {
      return first(query(conn, rs -> {
        PageRecord page=new PageRecord();
        page.setId(rs.getInt(1));
        page.setData(rs.getBytes(2));
        page.setThumbnail(rs.getBytes(3));
        page.setPlainText(rs.getString(4));
        page.setName(rs.getString(5));
        page.setDescription(rs.getString(6));
        page.setMimeType(rs.getString(7));
        page.setFileType(rs.getString(8));
        page.setType(rs.getString(9));
        page.setInternalParams(rs.getString(10));
        return page;
      }, RECORDS + " WHERE id=?", id));
    } catch(SQLException e) {
      return null;
    }
  }

  @Override
  public void updateAttachment(Connection conn, PageRecord attachment) {
    try {
      update(conn, "UPDATE records SET data=?, thumbnail=?, plain_text=?, name=?, description=?, mime=?, file_type=?, type=?, internal_params=? WHERE id=?",
          attachment.getData(), attachment.getThumbnail(), attachment.getPlainText(), attachment.getName(), (attachment.getDescription()!=null ? attachment.getDescription() : ""),
          attachment.getMimeType(), attachment.getFileType(), attachment.getType(), attachment.getInternalParams(), attachment.getId());
    } catch(SQLException e) {
    }
  }

  @Override
  public int insertAttachmentLink(Connection conn, ItemRecord link) {
    try {
      return insert(conn, "INSERT INTO links (item_id, relation_id, record_id, sort_order) SELECT ?, -1, ?, COALESCE(MAX(sort_order), -1)+1 FROM links WHERE item_id=?",
          link.getItemId(), link.getRecordId(), link.getItemId());
    } catch(SQLException e) {
      return -1;
    }
  }

  @Override
  public List<ItemRecord> listAttachmentLinks(Connection conn, int itemId, int relationId, boolean thumbnails) {
    if(itemId<0 && relationId<0) return new ArrayList<ItemRecord>();

    try {
      return query(conn, rs -> {
        ItemRecord item=new ItemRecord();
        item.setId(rs.getInt(1));
        item.setItemId(rs.getInt(2));
        item.setRecordId(rs.getInt(3));
        item.setSortOrder(rs.getInt(4));
        item.setMimeType(rs.getString(5));
        if(thumbnails) item.setThumbnail(rs.getBytes(6));
        return item;
      }, "SELECT l.id, l.item_id, l.record_id, l.sort_order, r.mime" + (thumbnails ? ", r.thumbnail" : "")
          + " FROM links l JOIN records r ON r.id=l.record_id WHERE l." + (itemId>=0 ? "item_id" : "relation_id") + "=? ORDER BY l.sort_order, l.id",
          (itemId>=0 ? itemId : relationId));
    } catch(SQLException e) {
      return new ArrayList<ItemRecord>();
    }
  }

  @Override
  public void reorderAttachments(Connection conn, List<Integer> linkIds) {
    try {
      for(int i=0;i<linkIds.size();i++) {
        update(conn, "UPDATE links SET sort_order=? WHERE id=?", i, linkIds.get(i));
      }
    } catch(SQLException e) {
    }
  }

  @Override
  public void unlinkAttachment(Connection conn, int linkId) {
    try {
      unlink(conn, linkId);
    } catch(SQLException e) {
    }
  }

  @Override
  public BlobRecord getItemPicture(Connection conn, int itemId) {
    try {
      return first(query(conn, rs -> {
        byte[] image=rs.getBytes(1);
        byte[] thumbnail=rs.getBytes(2);
        BlobRecord blob=new BlobRecord();
        blob.setThumbnail(thumbnail!=null && thumbnail.length>0);
        blob.setData(blob.isThumbnail() ? thumbnail : image);
        blob.setImageStored(image!=null && image.length>0);
        return blob;
      }, "SELECT r.data, r.thumbnail FROM links l JOIN records r ON r.id=l.record_id"
          + " WHERE l.item_id=? AND substr(r.mime, 1, 6)='image/' ORDER BY l.sort_order, l.id LIMIT 1", itemId));
    } catch(SQLException e) {
      return null;
    }
  }

  private void deleteLinks(Connection conn, String column, int id) throws SQLException {
    for(int linkId: query(conn, INT, "SELECT id FROM links WHERE " + column + "=?", id)) {
      unlink(conn, linkId);
    }
  }

  // deletes the link, and its record when this link was the record's last one
  private void unlink(Connection conn, int linkId) throws SQLException {
    update(conn, "DELETE FROM records WHERE id=(SELECT record_id FROM links WHERE id=?) AND (SELECT count(*) FROM links WHERE record_id=records.id)=1", linkId);
    update(conn, "DELETE FROM links WHERE id=?", linkId);
  }

  // ---- settings

  @Override
  public void putSetting(Connection conn, String key, String value, boolean replace) {
    put(conn, "settings", key, value, replace);
  }

  @Override
  public String getSettingByKey(Connection conn, String key) {
    return get(conn, "settings", key);
  }

  @Override
  public void putSettingValue(Connection conn, String key, String value, boolean replace) {
    put(conn, "database_ids", key, value, replace);
  }

  @Override
  public String getSettingValue(Connection conn, String key) {
    return get(conn, "database_ids", key);
  }

  private void put(Connection conn, String table, String key, String value, boolean replace) {
    try {
      if(get(conn, table, key)==null) {
        update(conn, "INSERT INTO " + table + " (key, value) VALUES (?, ?)", key, value);
      } else if(replace) {
        update(conn, "UPDATE " + table + " SET value=? WHERE key=?", value, key);
      }
    } catch(SQLException e) {
    }
  }

  private String get(Connection conn, String table, String key) {
    try {
      return first(query(conn, STRING, "SELECT value FROM " + table + " WHERE key=?", key));
    } catch(SQLException e) {
      return null;
    }
  }

  // ---- plain JDBC, one statement at a time (SQLDroid runs no more)

  private PreparedStatement prepare(Connection conn, String sql, Object... args) throws SQLException {
    PreparedStatement stmt=conn.prepareStatement(sql);
    for(int i=0;i<args.length;i++) {
      if(args[i] instanceof Integer) {
        stmt.setInt(i+1, (Integer)args[i]);
      } else if(args[i] instanceof byte[]) {
        stmt.setBytes(i+1, (byte[])args[i]);
      } else {
        stmt.setString(i+1, (String)args[i]);
      }
    }
    return stmt;
  }

  private <T> List<T> query(Connection conn, Row<T> row, String sql, Object... args) throws SQLException {
    List<T> list=new ArrayList<T>();
    try(PreparedStatement stmt=prepare(conn, sql, args); ResultSet rs=stmt.executeQuery()) {
      while(rs.next()) {
        list.add(row.read(rs));
      }
    }
    return list;
  }

  private void update(Connection conn, String sql, Object... args) throws SQLException {
    try(PreparedStatement stmt=prepare(conn, sql, args)) {
      stmt.executeUpdate();
    }
  }

  // getGeneratedKeys is not there in SQLDroid
  private int insert(Connection conn, String sql, Object... args) throws SQLException {
    update(conn, sql, args);
    return query(conn, INT, "SELECT last_insert_rowid()").get(0);
  }

  private void execute(Connection conn, String sql) throws SQLException {
    try(Statement stmt=conn.createStatement()) {
      stmt.execute(sql);
    }
  }

  private static <T> T first(List<T> list) {
    return (list.isEmpty() ? null : list.get(0));
  }
}
