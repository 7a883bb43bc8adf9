package app.jdbc.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.config.ConnectionProperties;
import app.db.model.BlobRecord;
import app.db.model.BookInfo;
import app.db.model.Bookmark;
import app.db.model.ItemRecord;
import app.db.model.LanguageEntry;
import app.db.model.PageRecord;
import app.db.model.Position;
import app.db.model.TagRecord;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SqliteDriverTest {

  @Rule
  public TemporaryFolder folder=new TemporaryFolder();

  private final SqliteDriver db=new SqliteDriver();
  private Connection conn;

  @Before
  public void open() throws Exception {
    conn=db.openConnection("sqlite://kb.db", new ConnectionProperties(folder.getRoot().getPath()));
  }

  @After
  public void close() throws Exception {
    conn.close();
  }

  @Test
  public void undoAndRedoRestoreEveryTableExactly() throws Exception {
    String empty=dump();
    db.beginTransaction(conn);
    int first=db.createUndoStep(conn);
    int tag=db.insertItemTemplate(conn, tag("Person"));
    int a=db.insertItem(conn, book("A", tag));
    int b=db.insertItem(conn, book("B", -1));
    link(b, page("image/png", new byte[] {1, 2}, null));
    db.putSetting(conn, "dp", "1", true);
    db.updateUndoStep(conn, first, "create", "p1");
    db.commitTransaction(conn);
    String before=dump();

    db.beginTransaction(conn);
    int second=db.createUndoStep(conn);
    int c=db.insertItem(conn, book("C", -1));
    BookInfo changed=db.getItem(conn, a);
    changed.setName("A2");
    db.updateItem(conn, changed, false);
    db.insertRelation(conn, relation(a, c, 0));
    db.deleteItem(conn, b);
    db.deleteItemTemplate(conn, tag);
    db.putSetting(conn, "dp", "2", true);
    db.putSettingValue(conn, "_database_id", "x", true);
    db.updateUndoStep(conn, second, "edit", "p2");
    db.commitTransaction(conn);
    String after=dump();
    assertNotEquals(before, after);

    String[] out=new String[1];
    assertTrue(db.undo(conn, "", out));
    assertEquals("p2", out[0]);
    assertEquals(before, dump());
    assertTrue(db.redo(conn, "", out));
    assertEquals("p2", out[0]);
    assertEquals(after, dump());
    assertFalse(db.redo(conn, "", out));

    assertTrue(db.undo(conn, "", out));
    assertTrue(db.undo(conn, "", out));
    assertEquals("p1", out[0]);
    assertEquals(empty, dump());
    assertFalse(db.undo(conn, "", out));
  }

  @Test
  public void mergedStepsUndoAsOneAndNewStepDropsRedo() {
    step("a");
    int next=db.getNextUndoStepId(conn);
    assertEquals(next, step("b"));
    step("c");
    assertEquals(Arrays.asList("c", "b"), db.listUndoTexts(conn, 2));

    db.combineUndoSteps(conn, next, "bc");
    assertEquals(Arrays.asList("bc", "a"), db.listUndoTexts(conn, 10));
    assertTrue(db.undo(conn, "", new String[1]));
    assertEquals(Arrays.asList("a"), db.listUndoTexts(conn, 10));
    assertEquals(1, db.listItems(conn, false).size());
    assertEquals(Arrays.asList("bc"), db.listRedoTexts(conn, 10));
    assertEquals(next, db.getNextUndoStepId(conn));

    assertEquals(next, step("d"));
    assertTrue(db.listRedoTexts(conn, 10).isEmpty());
    assertFalse(db.redo(conn, "", new String[1]));
  }

  @Test
  public void sequencesAreRenumberedWithNewerFirstOnTies() {
    int x=db.insertItem(conn, book("X", -1));
    int y=db.insertItem(conn, book("Y", -1));
    assertEquals(0, db.getNextSequenceNumber(conn, x));
    int r1=db.insertRelation(conn, relation(x, y, 5));
    LanguageEntry incoming=relation(y, x, 0);
    incoming.setToSequence(2);
    int r2=db.insertRelation(conn, incoming);
    int r3=db.insertRelation(conn, relation(x, y, 2));
    assertEquals(6, db.getNextSequenceNumber(conn, x));

    db.renumberSequences(conn, x);
    List<Integer> ids=new ArrayList<Integer>();
    for(LanguageEntry entry: db.listRelationsAtItem(conn, x, 0)) ids.add(entry.getId());
    assertEquals(Arrays.asList(r3, r2, r1), ids);
    assertEquals(0, db.getRelation(conn, r3).getFromSequence());
    assertEquals(1, db.getRelation(conn, r2).getToSequence());
    assertEquals(2, db.getRelation(conn, r1).getFromSequence());
    assertEquals(3, db.getNextSequenceNumber(conn, x));
  }

  @Test
  public void deletingTakesDependentsAlong() throws Exception {
    int tag=db.insertItemTemplate(conn, tag("T"));
    int a=db.insertItem(conn, book("A", tag));
    int b=db.insertItem(conn, book("B", -1));
    int template=db.insertRelationTemplate(conn, new Bookmark());
    LanguageEntry entry=relation(a, b, 0);
    entry.setTemplateId(template);
    int rel=db.insertRelation(conn, entry);
    int other=db.insertRelation(conn, entry);
    int own=link(a, page("text/html", null, null));
    int shared=link(a, page("text/html", null, null));
    link(b, shared);
    int relRecord=page("text/html", null, null);
    try(Statement stmt=conn.createStatement()) {
      stmt.execute("INSERT INTO links (item_id, relation_id, record_id, sort_order) VALUES (-1, " + rel + ", " + relRecord + ", 0)");
    }
    assertEquals(1, db.listAttachmentLinks(conn, -1, rel, false).size());

    db.deleteRelationTemplate(conn, template);
    assertNull(db.getRelationTemplate(conn, template));
    assertEquals(-1, db.getRelation(conn, rel).getTemplateId());
    db.deleteItemTemplate(conn, tag);
    assertNull(db.getItemTemplate(conn, tag));
    assertEquals(-1, db.getItem(conn, a).getTemplateId());

    db.deleteItem(conn, a);
    assertNull(db.getItem(conn, a));
    assertNull(db.getRelation(conn, rel));
    assertNull(db.getRelation(conn, other));
    assertNull(db.getAttachment(conn, own));
    assertNull(db.getAttachment(conn, relRecord));
    assertTrue(db.listAttachmentLinks(conn, -1, rel, false).isEmpty());
    List<ItemRecord> links=db.listAttachmentLinks(conn, b, -1, false);
    assertEquals(1, links.size());
    assertNotNull(db.getAttachment(conn, shared));

    db.unlinkAttachment(conn, links.get(0).getId());
    assertNull(db.getAttachment(conn, shared));
  }

  @Test
  public void namesMatchAtWordStartsSortedByName() {
    for(String name: new String[] {"Pineapple Applet", "Pineapple", "Big apple", "Apricot", "Apple pie"}) {
      db.insertItem(conn, book(name, -1));
    }
    assertEquals(Arrays.asList(5, 0, 3, 4, 1, 10), flatten(db.findItemsByName(conn, "app", 10)));
    assertEquals(Arrays.asList(5, 0, 4, 0, 3, 0, 2, 0, 1, 0), flatten(db.findItemsByName(conn, "", 10)));
    assertEquals(2, db.findItemsByName(conn, "", 2).size());

    db.insertItemTemplate(conn, tag("Person"));
    assertEquals("Person", db.findTemplates(conn, "PER", 10, 0).get(0).getTemplateName());
    assertTrue(db.findTemplates(conn, "PER", 10, 1).isEmpty());
  }

  @Test
  public void pictureComesFromFirstImageAttachment() {
    int item=db.insertItem(conn, book("I", -1));
    assertNull(db.getItemPicture(conn, item));
    link(item, page("text/html", new byte[] {9}, null));
    int full=link(item, page("image/png", new byte[] {1}, null));
    int thumbed=link(item, page("image/jpeg", new byte[] {2}, new byte[] {3}));

    BlobRecord blob=db.getItemPicture(conn, item);
    assertArrayEquals(new byte[] {1}, blob.getData());
    assertFalse(blob.isThumbnail());
    assertTrue(blob.isImageStored());

    List<Integer> order=new ArrayList<Integer>();
    for(ItemRecord link: db.listAttachmentLinks(conn, item, -1, true)) order.add(0, link.getId());
    db.reorderAttachments(conn, order);
    List<ItemRecord> links=db.listAttachmentLinks(conn, item, -1, true);
    assertEquals(thumbed, links.get(0).getRecordId());
    assertEquals("image/jpeg", links.get(0).getMimeType());
    assertArrayEquals(new byte[] {3}, links.get(0).getThumbnail());
    assertEquals(full, links.get(1).getRecordId());

    blob=db.getItemPicture(conn, item);
    assertArrayEquals(new byte[] {3}, blob.getData());
    assertTrue(blob.isThumbnail());
    assertTrue(blob.isImageStored());
  }

  @Test
  public void settingsAreReplacedOnlyWhenAsked() {
    assertNull(db.getSettingByKey(conn, "dp"));
    db.putSetting(conn, "dp", "1", false);
    db.putSetting(conn, "dp", "2", false);
    assertEquals("1", db.getSettingByKey(conn, "dp"));
    db.putSetting(conn, "dp", "3", true);
    assertEquals("3", db.getSettingByKey(conn, "dp"));
    assertNull(db.getSettingValue(conn, "dp"));
  }

  @Test
  public void zeroByteFileGetsSchemaOnceAndKeepsData() throws Exception {
    folder.newFile("empty.db");
    ConnectionProperties props=new ConnectionProperties(folder.getRoot().getPath());
    Connection empty=db.openConnection("sqlite://empty.db", props);
    int id=db.insertItem(empty, book("kept", -1));
    empty.close();
    empty=db.openConnection("sqlite://empty.db", props);
    assertEquals("kept", db.getItemName(empty, id));
    assertEquals(id, db.getFirstItemId(empty));
    empty.close();
    assertNull(db.openConnection("other://empty.db", props));
  }

  private int step(String text) {
    db.beginTransaction(conn);
    int step=db.createUndoStep(conn);
    db.insertItem(conn, book(text, -1));
    db.updateUndoStep(conn, step, text, "");
    db.commitTransaction(conn);
    return step;
  }

  private String dump() throws Exception {
    StringBuilder text=new StringBuilder();
    for(String table: new String[] {"items", "item_templates", "relations", "relation_templates", "records", "links", "settings", "database_ids"}) {
      try(Statement stmt=conn.createStatement(); ResultSet rs=stmt.executeQuery("SELECT * FROM " + table + " ORDER BY 1")) {
        while(rs.next()) {
          for(int i=1;i<=rs.getMetaData().getColumnCount();i++) {
            Object value=rs.getObject(i);
            text.append(value instanceof byte[] ? Arrays.toString((byte[])value) : value).append('|');
          }
          text.append('\n');
        }
      }
    }
    return text.toString();
  }

  private static List<Integer> flatten(List<Position> positions) {
    List<Integer> list=new ArrayList<Integer>();
    for(Position position: positions) list.addAll(Arrays.asList(position.getItemId(), position.getStartPos()));
    return list;
  }

  private static BookInfo book(String name, int template) {
    BookInfo book=new BookInfo();
    book.setName(name);
    book.setTemplateId(template);
    return book;
  }

  private static TagRecord tag(String name) {
    TagRecord tag=new TagRecord();
    tag.setTemplateName(name);
    return tag;
  }

  private static LanguageEntry relation(int from, int to, int sequence) {
    LanguageEntry entry=new LanguageEntry();
    entry.setFromId(from);
    entry.setToId(to);
    entry.setFromSequence(sequence);
    return entry;
  }

  private int page(String mime, byte[] data, byte[] thumbnail) {
    PageRecord page=new PageRecord();
    page.setMimeType(mime);
    page.setData(data);
    page.setThumbnail(thumbnail);
    return db.insertAttachment(conn, page);
  }

  private int link(int item, int record) {
    ItemRecord link=new ItemRecord();
    link.setItemId(item);
    link.setRecordId(record);
    db.insertAttachmentLink(conn, link);
    return record;
  }
}
