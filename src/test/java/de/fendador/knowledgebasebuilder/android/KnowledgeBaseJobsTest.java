package de.fendador.knowledgebasebuilder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import org.junit.Test;

// One test per processAction job, each on data made through the jobs themselves.
public class KnowledgeBaseJobsTest extends BridgeTestBase {

   private static final String HIT = "<span class=\\'searchhit\\'>";

   private static JsonElement json(String text) {
      return JsonParser.parseString(text.replace('\'', '"'));
   }

   // a single-quoted JSON text as a string value
   private static String nested(String text) {
      return "'" + text.replace("'", "\\'") + "'";
   }

   private JsonObject obj(String action) {
      return call(action).getAsJsonObject();
   }

   private int item(String name, String more) {
      return obj("{'action':'newitem','itemname':'" + name + "'" + more + "}").get("i").getAsInt();
   }

   private JsonObject importData(String data) {
      return obj("{'action':'importdata','undotext':'Import','jsondata':" + nested(data) + "}");
   }

   private JsonElement getItem(int id) {
      return obj("{'action':'getitem','id':" + id + "}").get("r");
   }

   private JsonElement undo(int undo, int steps) {
      return call("{'action':'undoredo','undo':" + undo + ",'steps':" + steps + ",'undoproperties':'x'}");
   }

   private static JsonObject pick(JsonElement from, String... keys) {
      JsonObject picked = new JsonObject();
      for (String key : keys) picked.add(key, from.getAsJsonObject().get(key));
      return picked;
   }

   // nodes as name/level/parent, then links as from>to:label
   private static String tree(JsonObject map) {
      String s = "";
      for (JsonElement e : map.getAsJsonArray("i")) {
         JsonObject n = e.getAsJsonObject();
         s += n.get("n").getAsString() + "/" + n.get("l") + "/" + n.get("p") + " ";
      }
      for (JsonElement e : map.getAsJsonArray("r")) {
         JsonObject r = e.getAsJsonObject();
         s += r.get("f") + ">" + r.get("t") + ":" + r.get("l").getAsString() + " ";
      }
      return s.trim();
   }

   @Test
   public void newitem() {
      assertEquals(json("{'i':1,'r':-1,'a':1}"), call("{'action':'newitem','itemname':'A','itemtemplatename':'Topic','textnotehtml':'<p>a</p>'}"));
      assertEquals(json("{'i':2,'r':1,'a':-1}"), call("{'action':'newitem','id':1,'itemname':'B','relationname':'needs'}"));
      assertEquals(json("{'i':3,'r':2,'a':1}"), call("{'action':'newitem','id':1,'itemname':'C','relationname':'has','textnoterecordid':1}"));
   }

   @Test
   public void getitem() {
      int id = item("A", ",'itemdescription':'desc','itemdirectlinkurl':'http://a','itemtemplatename':'Topic','itemproperties':'p'");
      assertEquals(json("{'n':'A','t':'desc','u':'http://a','ti':1,'tn':'Topic','o':'p','r':1}"), call("{'action':'getitem','id':" + id + "}"));
      assertEquals(json("{'n':'','t':'','u':'','ti':-1,'tn':'','o':'','r':0}"), call("{'action':'getitem','id':99}"));
   }

   @Test
   public void getitemtemplate() {
      importData("{'it':[{'ti':-2,'tn':'Topic','tp':'blue'}]}");
      assertEquals(json("{'tn':'Topic','n':'','t':'','u':'','o':'blue','r':1}"), call("{'action':'getitemtemplate','id':1}"));
      assertEquals(json("{'tn':'','n':'','t':'','u':'','o':'','r':0}"), call("{'action':'getitemtemplate','id':99}"));
   }

   @Test
   public void getrelation() {
      item("B", ",'id':" + item("A", "") + ",'relationname':'T:tab','relationbackrelname':'part of','relationdescription':'d','relationtemplatename':'Step','relationproperties':'p'");
      assertEquals(json("{'fr':1,'to':2,'n':'tab','nt':1,'b':'part of','bt':0,'t':'d','ti':1,'tn':'Step','o':'p','r':1}"), call("{'action':'getrelation','id':1}"));
      assertEquals(json("{'fr':-1,'to':-1,'n':'','nt':0,'b':'','bt':0,'t':'','ti':-1,'tn':'','o':'','r':0}"), call("{'action':'getrelation','id':99}"));
   }

   @Test
   public void getrelationtemplate() {
      item("B", ",'id':" + item("A", "") + ",'relationname':'needs','relationtemplatename':'Step'");
      assertEquals(json("{'tn':'Step','n':'','b':'','t':'','u':'','o':'','v':999999999,'r':1}"), call("{'action':'getrelationtemplate','id':1}"));
      assertEquals(json("{'tn':'','n':'','b':'','t':'','u':'','o':'','v':999999999,'r':0}"), call("{'action':'getrelationtemplate','id':99}"));
   }

   @Test
   public void newrelation() {
      item("Alpha", "");
      item("Beta", "");
      assertEquals(json("{'i':2,'r':1}"), call("{'action':'newrelation','idfrom':1,'nameto':'bet','relationname':'knows','relationtemplatename':'Link'}"));
      assertEquals(json("{'fr':1,'to':2,'n':'knows','tn':'Link'}"), pick(call("{'action':'getrelation','id':1}"), "fr", "to", "n", "tn"));
      assertEquals(json("{'i':-1,'r':-1}"), call("{'action':'newrelation','idfrom':1,'idto':1,'relationname':'self'}"));
   }

   @Test
   public void map() {
      item("A", ",'itemtemplatename':'Topic','textnotehtml':'<p>a</p>','undotext':'a'");
      item("B", ",'id':1,'relationname':'needs','relationtemplatename':'Step','undotext':'b'");
      item("C", ",'id':2,'relationname':'has','undotext':'c'");
      JsonObject m = obj("{'action':'map','id':99}");
      assertEquals("A/0/-1 B/1/0 C/2/1 1>2:needs 2>3:has", tree(m));
      assertEquals(json("{'r':1,'h':'<p>a</p>'}"), m.get("a"));
      assertEquals(json("[{'ti':1,'tn':'Topic','o':''}]"), m.get("it"));
      assertEquals(json("[{'tr':1,'tn':'Step','o':''}]"), m.get("rt"));
      assertEquals(json("['c','b','a']"), m.get("ui"));
      assertEquals("B/0/-1 A/1/0 C/1/0 1>2:needs 2>3:has", tree(obj("{'action':'map','id':2}")));
   }

   @Test
   public void setdiagramproperty() {
      assertEquals(json("1"), call("{'action':'setdiagramproperty','name':'dp','value':'{}','undotext':'Layout'}"));
      call("{'action':'setdiagramproperty','name':'dp','value':" + nested("{'mi':5}") + "}");
      JsonObject m = obj("{'action':'map'}");
      assertEquals("{\"mi\":5}", m.get("p").getAsString());
      assertEquals(json("['','Layout']"), m.get("ui"));
   }

   @Test
   public void getalldata() {
      importData("{'it':[{'ti':-2,'tn':'Topic'}],'rt':[{'tr':-2,'tn':'Step'}],'i':[{'i':-2,'n':'A','d':'desc','u':'url','ti':-2,'a':'<p>html</p>'},{'i':-3,'n':'B'}],'r':[{'r':-1,'f':-2,'t':-3,'n':'name','b':'back','d':'rd','tr':-2}]}");
      assertEquals(json("{'i':[{'i':1,'ti':1,'n':'A','d':'desc','a':'<p>html</p>','u':'url'},{'i':2,'ti':-1,'n':'B','d':'','a':'','u':''}],"
            + "'r':[{'r':1,'tr':1,'f':1,'t':2,'n':'name','b':'back','d':'rd'}],'it':[{'ti':1,'tn':'Topic'}],'rt':[{'tr':1,'tn':'Step'}],'n':0}"),
            call("{'action':'getalldata','jsonfilter':" + nested("{'id':1,'in':1,'iu':1,'rn':1,'rb':1,'rd':1}") + "}"));
      assertEquals(json("[{'i':1,'ti':1,'n':'A'},{'i':2,'ti':-1,'n':'B'}]"), obj("{'action':'getalldata'}").get("i"));
   }

   @Test
   public void importdata() {
      JsonObject answer = importData("{'it':[{'ti':-2,'tn':'Topic'}],'rt':[{'tr':-2,'tn':'Step'}],'i':[{'i':-2,'n':'A','ti':-2},{'i':-3,'n':'B'}],'r':[{'r':-1,'f':-2,'t':-3,'n':'x','tr':-2},{'r':-1,'f':-9,'t':-3}]}");
      assertEquals(json("{'i':1,'u':1,'tit':{'-2':1},'trt':{'-2':1},'ti':{'-2':1,'-3':2}}"), answer);
      assertEquals(json("{'i':2,'u':2,'tit':{},'trt':{},'ti':{}}"), importData("{'i':[{'i':2,'n':'B2'}],'r':[{'r':1,'n':'y'}]}"));
      assertEquals(json("{'i':[{'i':1,'ti':1,'n':'A'},{'i':2,'ti':-1,'n':'B2'}],'r':[{'r':1,'tr':1,'f':1,'t':2,'n':'y'}],'it':[{'ti':1,'tn':'Topic'}],'rt':[{'tr':1,'tn':'Step'}],'n':0}"),
            call("{'action':'getalldata','jsonfilter':" + nested("{'rn':1}") + "}"));
   }

   private static final String DATA = "iVBORw0KGgo=", THUMB = "AAEC";

   private JsonElement importImage(int id) {
      return call("{'action':'importimage','undotext':'Image','jsonimagedata':"
            + nested("{'i':" + id + ",'id':'" + DATA + "','sid':'" + THUMB + "','mt':'image/png','n':'pic','d':'a picture','dt':''}") + "}");
   }

   @Test
   public void importimage() {
      int a = item("A", "");
      assertEquals(call("{'action':'getnextundopos'}"), importImage(a));
      JsonObject m = obj("{'action':'map','id':" + a + "}");
      assertEquals(json("{'k':'" + THUMB + "','f':1,'s':1}"), pick(m.getAsJsonArray("i").get(0), "k", "f", "s"));
      assertEquals(json("['Image','']"), m.get("ui"));
   }

   @Test
   public void tooltip() {
      int a = item("A", ",'itemdescription':'desc','itemdirectlinkurl':'http://a','textnotehtml':'<p>a</p>'");
      importImage(a);
      assertEquals(json("{'i':1,'n':'A','t':'desc','u':'http://a','a':[{'r':2,'i':'" + THUMB + "','f':1,'c':0}],'r':0}"), call("{'action':'tooltip','id':" + a + "}"));
      assertEquals(json("{'i':99,'n':'','t':'','u':'','a':[],'r':0}"), call("{'action':'tooltip','id':99}"));
   }

   @Test
   public void reltip() {
      item("B", ",'id':" + item("A", "") + ",'relationname':'T:needs','relationbackrelname':'needed by','relationdescription':'d'");
      assertEquals(json("{'ri':1,'nf':'A','nt':'B','nr':'needs','t':'d','u':'','a':[],'r':0}"), call("{'action':'reltip','id':1,'idfrom':1,'idto':2}"));
      assertEquals("needed by", obj("{'action':'reltip','id':1,'idfrom':2,'idto':1}").get("nr").getAsString());
      assertEquals(json("{'ri':-1,'nf':'','nt':'','nr':'','t':'','u':'','a':[],'r':0}"), call("{'action':'reltip','id':1,'idfrom':1}"));
   }

   @Test
   public void search() {
      item("Practice", "");
      item("Deep practice", "");
      item("Research", "");
      assertEquals(json("{'h':[{'i':1,'n':'" + HIT + "Pr</span>actice','v':'Practice'},{'i':2,'n':'Deep " + HIT + "pr</span>actice','v':'Deep practice'}],'n':0}"),
            call("{'action':'search','search':'PRx'}"));
      assertEquals(json("{'h':[{'i':2,'n':'Deep practice','v':'Deep practice'},{'i':1,'n':'Practice','v':'Practice'}],'n':0}"),
            call("{'action':'search','search':'','maxsearchresults':2}"));
   }

   @Test
   public void searchtemplate() {
      importData("{'it':[{'ti':-2,'tn':'Topic'},{'ti':-3,'tn':'Subtopic'}],'rt':[{'tr':-2,'tn':'Step'}]}");
      assertEquals(json("{'h':[{'i':2,'n':'Sub" + HIT + "top</span>ic','v':'Subtopic'},{'i':1,'n':'" + HIT + "Top</span>ic','v':'Topic'}],'n':0}"),
            call("{'action':'searchtemplate','search':'TOP'}"));
      assertEquals(json("{'h':[{'i':1,'n':'Step','v':'Step'}],'n':0}"), call("{'action':'searchtemplate','search':'','templatetype':1}"));
   }

   @Test
   public void getitemsincategory() {
      importData("{'it':[{'ti':-2,'tn':'Topic'}],'i':[{'i':-2,'n':'A','ti':-2},{'i':-3,'n':'B'},{'i':-4,'n':'C','ti':-2}]}");
      assertEquals(json("{'i':[{'i':1,'n':'A'},{'i':3,'n':'C'}],'n':0}"), call("{'action':'getitemsincategory','id':1}"));
      assertEquals(json("{'i':[{'i':1,'n':'A'}],'n':0}"), call("{'action':'getitemsincategory','id':1,'maxresults':1}"));
      assertEquals(json("{'i':[],'n':0}"), call("{'action':'getitemsincategory','id':99}"));
   }

   @Test
   public void searchdata() {
      item("Alpha one", ",'itemdescription':'x'");
      item("Two", ",'itemdescription':'has alpha'");
      item("Three", ",'textnotehtml':'<p>alpha inside</p>','textnotetext':'Alpha inside'");
      item("Four", "");
      assertEquals(json("{'i':[{'i':1,'n':'Alpha one','t':'','a':[]},{'i':2,'n':'Two','t':'has alpha','a':[]},{'i':3,'n':'Three','t':'','a':[{'c':'Alpha inside'}]}],'li':4,'n':0}"),
            call("{'action':'searchdata','searchterms':['ALPHA']}"));
      assertEquals(json("{'i':[{'i':3,'n':'Three','t':'','a':[{'c':'Alpha inside'}]}],'li':4,'n':1}"),
            call("{'action':'searchdata','startitemid':2,'itemcount':2,'searchterms':['alpha','inside']}"));
   }

   @Test
   public void getdatabaseid() {
      String id = call("{'action':'getdatabaseid'}").getAsString();
      assertTrue(id.matches("[0-9a-f-]{36}"));
      assertEquals(id, call("{'action':'getdatabaseid'}").getAsString());
      String reset = call("{'action':'getdatabaseid','resetdatabaseid':1}").getAsString();
      assertNotEquals(id, reset);
      assertEquals(reset, call("{'action':'getdatabaseid'}").getAsString());
   }

   @Test
   public void undoredo() {
      item("A", ",'undotext':'a','undoproperties':'pa'");
      item("B", ",'undotext':'b','undoproperties':'pb'");
      assertEquals(json("'pb'"), undo(1, 1));
      assertEquals(0, getItem(2).getAsInt());
      JsonObject m = obj("{'action':'map'}");
      assertEquals(json("['a']"), m.get("ui"));
      assertEquals(json("['b']"), m.get("ri"));
      assertEquals(json("'pb'"), undo(0, 1));
      assertEquals(1, getItem(2).getAsInt());
      assertEquals(json("'pa'"), undo(1, 5));
      assertEquals(0, getItem(1).getAsInt());
      assertEquals(json("'x'"), undo(1, 1));
   }

   @Test
   public void getnextundopos() {
      assertEquals(json("1"), call("{'action':'getnextundopos'}"));
      item("A", "");
      assertEquals(json("2"), call("{'action':'getnextundopos'}"));
      undo(1, 1);
      assertEquals(json("1"), call("{'action':'getnextundopos'}"));
   }

   @Test
   public void combineundoactionsupto() {
      item("A", ",'undotext':'a'");
      item("B", ",'undotext':'b'");
      item("C", ",'undotext':'c'");
      assertEquals(json("1"), call("{'action':'combineundoactionsupto','undostepid':2,'description':'b+c'}"));
      assertEquals(json("['b+c','a']"), obj("{'action':'map'}").get("ui"));
      assertEquals(json("3"), call("{'action':'getnextundopos'}"));
      undo(1, 1);
      assertEquals("1 0 0", getItem(1) + " " + getItem(2) + " " + getItem(3));
   }

   // SQLite's file change counter (header bytes 24-27): Android's SQLite runs with auto_vacuum,
   // so the file size would not show whether VACUUM ran
   private int changeCounter() throws Exception {
      return ByteBuffer.wrap(Files.readAllBytes(new File(activity.getFilesDir(), "knowledgebase.kdbx").toPath()), 24, 4).getInt();
   }

   @Test
   public void shrinkdatabase() throws Exception {
      item("A", "");
      int before = changeCounter();
      assertEquals(json("1"), call("{'action':'shrinkdatabase'}"));
      assertTrue(changeCounter() > before);
      assertEquals("A", obj("{'action':'getitem','id':1}").get("n").getAsString());
      assertEquals(2, item("B", ""));
   }
}
