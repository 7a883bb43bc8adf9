package de.fendador.knowledgebasebuilder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

// The actions that change or delete items, relations, templates and attachments, through processAction.
public class ActionJobsTest extends BridgeTestBase {

   // Item 1 "Alpha" (item template 1 "Topic") -> relation 1 "needs" (relation template 1 "Step") -> item 2 "Beta";
   // item 1 holds link 1 (record 1, "Photo", with thumbnail) and link 2 (record 2, "Scan", without).
   @Before
   public void makeTwoItemsARelationAndTwoImages() {
      call("{'action':'newitem','itemname':'Alpha','itemdescription':'first','itemdirectlinkurl':'https://a.org','itemproperties':'pa','itemtemplatename':'Topic','undotext':'New item'}");
      call("{'action':'newitem','itemname':'Beta','undotext':'New item'}");
      call("{'action':'newrelation','idfrom':1,'idto':2,'relationname':'needs','relationbackrelname':'is needed by','relationdescription':'why','relationtemplatename':'Step','relationproperties':'pr','undotext':'New relation'}");
      image("BAU=", "image/png", "Photo", "a photo");
      image("", "image/jpeg", "Scan", "");
   }

   private void image(String thumbnail, String mime, String name, String description) {
      String data = ("{'i':1,'id':'AQID','sid':'" + thumbnail + "','mt':'" + mime + "','n':'" + name + "','d':'" + description + "','dt':''}").replace("'", "\\'");
      call("{'action':'importimage','jsonimagedata':'" + data + "','undotext':'Image'}");
   }

   private static JsonElement json(String text) {
      return JsonParser.parseString(text.replace('\'', '"'));
   }

   private static final String PHOTO = "{'i':1,'r':1,'n':'Photo','d':'a photo','t':'image/png','p':'BAU='}";

   private static final String SCAN = "{'i':2,'r':2,'n':'Scan','d':'','t':'image/jpeg','p':''}";

   private static final String ALPHA = "{'n':'Alpha','t':'first','u':'https://a.org','ti':1,'tn':'Topic','o':'pa','r':1}";

   private static final String NEEDS = "{'fr':1,'to':2,'n':'needs','nt':0,'b':'is needed by','bt':0,'t':'why','ti':1,'tn':'Step','o':'pr','r':1}";

   private JsonElement attachmentsOfAlpha() {
      return call("{'action':'attachments','id':1}");
   }

   // Reads the state, makes the change (which must change it), undoes one step (its properties come back): the state is back.
   private void assertUndoRestores(String change, String... reads) {
      List<JsonElement> before = new ArrayList<>();
      for (String read : reads)
         before.add(call(read));
      call(change.substring(0, change.length() - 1) + ",'undoproperties':'step'}");
      List<JsonElement> changed = new ArrayList<>();
      for (String read : reads)
         changed.add(call(read));
      assertNotEquals(change, before, changed);
      assertEquals("step", call("{'action':'undoredo','undo':1,'steps':1}").getAsString());
      for (int i = 0; i < reads.length; i++)
         assertEquals(change + " undone: " + reads[i], before.get(i), call(reads[i]));
   }

   @Test
   public void attachmentsListsTheLinksOfAnItemInOrderAndNoneOfARelationOrUnknownId() {
      assertEquals(json("{'a':[" + PHOTO + "," + SCAN + "]}"), attachmentsOfAlpha());
      assertEquals(json("{'a':[]}"), call("{'action':'attachments','id':1,'isrelation':1}"));
      assertEquals(json("{'a':[]}"), call("{'action':'attachments','id':99}"));
   }

   @Test
   public void deleteAttachmentRemovesTheLinkOnceAndAnswersZeroAfterwards() {
      assertEquals("1", call("{'action':'deleteattachment','id':1}").getAsString());
      assertEquals(json("{'a':[" + SCAN + "]}"), attachmentsOfAlpha());
      assertEquals("0", call("{'action':'deleteattachment','id':1}").getAsString());
   }

   @Test
   public void updateAttachmentsStoresTheNewOrder() {
      assertEquals("1", call("{'action':'updateattachments','sortedids':[2,1]}").getAsString());
      assertEquals(json("{'a':[" + SCAN + "," + PHOTO + "]}"), attachmentsOfAlpha());
   }

   @Test
   public void updateItemReplacesTheGivenFieldsAndAnswersMinusOneForAnUnknownItem() {
      assertEquals(json("{'i':1,'a':-1}"), call("{'action':'updateitem','id':1,'itemname':'Alpha 2','itemdescription':'changed','itemdirectlinkurl':'https://b.org','itemproperties':'pb'}"));
      assertEquals(json("{'n':'Alpha 2','t':'changed','u':'https://b.org','ti':1,'tn':'Topic','o':'pb','r':1}"), call("{'action':'getitem','id':1}"));
      assertEquals(json("{'i':-1,'a':-1}"), call("{'action':'updateitem','id':99,'itemname':'Nobody'}"));
   }

   @Test
   public void updateItemAddsATextNoteAndThenUpdatesThatRecord() {
      assertEquals(json("{'i':2,'a':3}"), call("{'action':'updateitem','id':2,'textnotehtml':'<p>x</p>','textnotename':'Note','textnotedescription':'about'}"));
      String note = "{'i':3,'r':3,'n':'%s','d':'%s','t':'text/html','p':''}";
      assertEquals(json("{'a':[" + String.format(note, "Note", "about") + "]}"), call("{'action':'attachments','id':2}"));
      assertEquals(json("{'i':2,'a':3}"), call("{'action':'updateitem','id':2,'textnoterecordid':3,'textnotehtml':'<p>y</p>','textnotename':'Note 2'}"));
      assertEquals(json("{'a':[" + String.format(note, "Note 2", "") + "]}"), call("{'action':'attachments','id':2}"));
   }

   @Test
   public void updateRelationReplacesTheGivenFieldsAndAnswersMinusOneForAnUnknownRelation() {
      call("{'action':'newitem','itemname':'Gamma'}");
      assertEquals(json("{'r':1}"), call("{'action':'updaterelation','id':1,'idto':3,'relationname':'T:wants','relationbackrelname':'is wanted by','relationdescription':'because','relationproperties':'ps'}"));
      assertEquals(json("{'fr':1,'to':3,'n':'wants','nt':1,'b':'is wanted by','bt':0,'t':'because','ti':1,'tn':'Step','o':'ps','r':1}"), call("{'action':'getrelation','id':1}"));
      assertEquals(json("{'r':-1}"), call("{'action':'updaterelation','id':99,'relationname':'none'}"));
   }

   @Test
   public void updateItemTemplateRenamesAnExistingTemplateOnly() {
      assertEquals("1", call("{'action':'updateitemtemplate','id':1,'itemtemplatename':'Subject'}").getAsString());
      assertEquals("Subject", call("{'action':'getitemtemplate','id':1}").getAsJsonObject().get("tn").getAsString());
      assertEquals("Subject", call("{'action':'getitem','id':1}").getAsJsonObject().get("tn").getAsString());
      assertEquals("0", call("{'action':'updateitemtemplate','id':99,'itemtemplatename':'None'}").getAsString());
   }

   @Test
   public void updateRelationTemplateRenamesAnExistingTemplateOnly() {
      assertEquals("1", call("{'action':'updaterelationtemplate','id':1,'relationtemplatename':'Phase'}").getAsString());
      assertEquals("Phase", call("{'action':'getrelationtemplate','id':1}").getAsJsonObject().get("tn").getAsString());
      assertEquals("Phase", call("{'action':'getrelation','id':1}").getAsJsonObject().get("tn").getAsString());
      assertEquals("0", call("{'action':'updaterelationtemplate','id':99,'relationtemplatename':'None'}").getAsString());
   }

   @Test
   public void deleteItemTakesItsRelationsAndAttachmentsWithIt() {
      assertEquals("1", call("{'action':'deleteitem','id':1}").getAsString());
      assertEquals(0, call("{'action':'getitem','id':1}").getAsJsonObject().get("r").getAsInt());
      assertEquals(0, call("{'action':'getrelation','id':1}").getAsJsonObject().get("r").getAsInt());
      assertEquals(json("{'a':[]}"), attachmentsOfAlpha());
      assertEquals(1, call("{'action':'getitem','id':2}").getAsJsonObject().get("r").getAsInt());
      assertEquals("0", call("{'action':'deleteitem','id':1}").getAsString());
   }

   @Test
   public void deleteRelationLeavesItsItems() {
      assertEquals("1", call("{'action':'deleterelation','id':1}").getAsString());
      assertEquals(0, call("{'action':'getrelation','id':1}").getAsJsonObject().get("r").getAsInt());
      assertEquals(json(ALPHA), call("{'action':'getitem','id':1}"));
      assertEquals("0", call("{'action':'deleterelation','id':1}").getAsString());
   }

   @Test
   public void deleteItemTemplateLeavesItsItemsWithoutTemplate() {
      assertEquals("1", call("{'action':'deleteitemtemplate','id':1}").getAsString());
      assertEquals(0, call("{'action':'getitemtemplate','id':1}").getAsJsonObject().get("r").getAsInt());
      assertEquals(json(ALPHA.replace("'ti':1,'tn':'Topic'", "'ti':-1,'tn':''")), call("{'action':'getitem','id':1}"));
      assertEquals("0", call("{'action':'deleteitemtemplate','id':1}").getAsString());
   }

   @Test
   public void deleteRelationTemplateLeavesItsRelationsWithoutTemplate() {
      assertEquals("1", call("{'action':'deleterelationtemplate','id':1}").getAsString());
      assertEquals(0, call("{'action':'getrelationtemplate','id':1}").getAsJsonObject().get("r").getAsInt());
      assertEquals(json(NEEDS.replace("'ti':1,'tn':'Step'", "'ti':-1,'tn':''")), call("{'action':'getrelation','id':1}"));
      assertEquals("0", call("{'action':'deleterelationtemplate','id':1}").getAsString());
   }

   @Test
   public void absentFieldsAreLeftAsTheyWere() {
      call("{'action':'updateitem','id':1,'itemname':'Alpha 2'}");
      assertEquals(json(ALPHA.replace("'Alpha'", "'Alpha 2'")), call("{'action':'getitem','id':1}"));
      call("{'action':'updaterelation','id':1,'relationdescription':'because'}");
      assertEquals(json(NEEDS.replace("'why'", "'because'")), call("{'action':'getrelation','id':1}"));
      assertEquals("1", call("{'action':'updateitemtemplate','id':1}").getAsString());
      assertEquals("Topic", call("{'action':'getitemtemplate','id':1}").getAsJsonObject().get("tn").getAsString());
   }

   @Test
   public void templatesAreTakenByIdOrMadeByNameAndGetTheTemplateProperties() {
      call("{'action':'updateitem','id':2,'itemtemplatename':'Person','itemtemplateproperties':'tp'}");
      assertEquals(json("{'n':'Beta','t':'','u':'','ti':2,'tn':'Person','o':'','r':1}"), call("{'action':'getitem','id':2}"));
      assertEquals("tp", call("{'action':'getitemtemplate','id':2}").getAsJsonObject().get("o").getAsString());
      call("{'action':'updateitem','id':2,'itemtemplatename':'Topic','itemtemplateid':1}");
      assertEquals(1, call("{'action':'getitem','id':2}").getAsJsonObject().get("ti").getAsInt());
      call("{'action':'updaterelation','id':1,'relationtemplatename':'Link','relationtemplateproperties':'rp'}");
      assertEquals(json(NEEDS.replace("'ti':1,'tn':'Step'", "'ti':2,'tn':'Link'")), call("{'action':'getrelation','id':1}"));
      assertEquals("rp", call("{'action':'getrelationtemplate','id':2}").getAsJsonObject().get("o").getAsString());
   }

   @Test
   public void undoOfAnUpdateRestoresThePreviousStateInOneStep() {
      assertUndoRestores("{'action':'updateitem','id':1,'itemname':'Alpha 2','itemtemplatename':'New','itemtemplateproperties':'tp','textnotehtml':'<p>x</p>'}",
            "{'action':'getitem','id':1}", "{'action':'getitemtemplate','id':2}", "{'action':'attachments','id':1}");
      assertUndoRestores("{'action':'updaterelation','id':1,'idfrom':2,'idto':1,'relationname':'x','relationtemplatename':'New'}",
            "{'action':'getrelation','id':1}", "{'action':'getrelationtemplate','id':2}");
      assertUndoRestores("{'action':'updateattachments','sortedids':[2,1]}", "{'action':'attachments','id':1}");
      assertUndoRestores("{'action':'updateitemtemplate','id':1,'itemtemplatename':'x'}", "{'action':'getitemtemplate','id':1}");
      assertUndoRestores("{'action':'updaterelationtemplate','id':1,'relationtemplatename':'x'}", "{'action':'getrelationtemplate','id':1}");
   }

   @Test
   public void undoOfADeleteRestoresThePreviousState() {
      assertUndoRestores("{'action':'deleteitem','id':1}", "{'action':'getitem','id':1}", "{'action':'getrelation','id':1}", "{'action':'attachments','id':1}");
      assertUndoRestores("{'action':'deleterelation','id':1}", "{'action':'getrelation','id':1}");
      assertUndoRestores("{'action':'deleteattachment','id':1}", "{'action':'attachments','id':1}");
      assertUndoRestores("{'action':'deleteitemtemplate','id':1}", "{'action':'getitemtemplate','id':1}", "{'action':'getitem','id':1}");
      assertUndoRestores("{'action':'deleterelationtemplate','id':1}", "{'action':'getrelationtemplate','id':1}", "{'action':'getrelation','id':1}");
   }
}
