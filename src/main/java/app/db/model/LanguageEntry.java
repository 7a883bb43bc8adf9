/*
 * Mutable holder for a link between two ids, fromId and toId, with a name for each direction. It
 * is read and written by the DatabaseAccess relation methods such as insertRelation, getRelation
 * and listRelationsAtItem. getOtherId, getNameSeenFrom and isFrom answer questions relative to a
 * given id. The last two treat a backName of "" or "T:" as no back name.
 */
package app.db.model;

public class LanguageEntry {
   private int id = -1;
   private int templateId = -1;
   private int fromId = -1;
   private int fromSequence = -1;
   private int toId = -1;
   private int toSequence = -1;
   /**
    * level starts at 999999999, the same starting value as Bookmark.rank; the ids and sequences
    * start at -1.
    */
   private int level = 999999999;
   private String name = "";
   private String backName = "";
   private String description = "";
   private String url = "";
   private String label = "";
   private String properties = "";

   // Returns the other side of the from/to pair.
   public int getOtherId(int itemId) {
      // Example: with fromId 3 and toId 8, getOtherId(3) gives 8. Any other argument, even 5,
      // gives 3.
      return itemId == this.fromId?this.toId:this.fromId;
   }

   public String getBackName() {
      return this.backName;
   }

   public void setBackName(String backName) {
      this.backName = backName;
   }

   public String getDescription() {
      return this.description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   // "T:" alone counts as no back name.
   public String getNameSeenFrom(int itemId) {
      // Example: with name "parent", backName "child" and toId 8, getNameSeenFrom(8) gives "child"
      // and any other id gives "parent". With backName "T:", every id gives "parent".
      return this.backName.isEmpty() || this.backName.equals("T:") || itemId != this.toId?this.name:this.backName;
   }

   public String getUrl() {
      return this.url;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public boolean isFrom(int itemId) {
      // && binds tighter than ||, so the result is true for fromId in all cases, and for toId only
      // when a real back name exists. Example: with backName "" and itemId equal to toId, the
      // result is false.
      return !this.backName.isEmpty() && !this.backName.equals("T:") && itemId == this.toId || itemId == this.fromId;
   }

   public int getFromId() {
      return this.fromId;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setFromId(int fromId) {
      this.fromId = fromId;
   }

   public int getToId() {
      return this.toId;
   }

   public void setProperties(String properties) {
      this.properties = properties;
   }

   public void setToId(int toId) {
      this.toId = toId;
   }

   public String getName() {
      return this.name;
   }

   public void setId(int id) {
      this.id = id;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public String getProperties() {
      return this.properties;
   }

   public void setTemplateId(int templateId) {
      this.templateId = templateId;
   }

   public int getId() {
      return this.id;
   }

   public void setFromSequence(int fromSequence) {
      this.fromSequence = fromSequence;
   }

   public int getTemplateId() {
      return this.templateId;
   }

   public void setToSequence(int toSequence) {
      this.toSequence = toSequence;
   }

   public int getFromSequence() {
      return this.fromSequence;
   }

   public int getToSequence() {
      return this.toSequence;
   }

   public String getLabel() {
      return this.label;
   }

   public int getLevel() {
      return this.level;
   }
}
