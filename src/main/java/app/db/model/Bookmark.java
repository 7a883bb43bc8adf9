/*
 * Mutable holder carried through the DatabaseAccess calls for relation templates, such as
 * insertRelationTemplate, getRelationTemplate, updateRelationTemplate and listRelationTemplates.
 * It has an id, a rank and seven text fields.
 */
package app.db.model;

public class Bookmark {
   private int id = -1;
   /**
    * rank starts at 999999999, unlike id, which starts at -1; only setRank changes it. Every
    * string starts as "", so getters return null only after a setter stores null.
    */
   private int rank = 999999999;
   private String templateName = "";
   private String path = "";
   private String name = "";
   private String kind = "";
   private String memo = "";
   private String url = "";
   private String properties = "";

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setId(int id) {
      this.id = id;
   }

   public String getKind() {
      return this.kind;
   }

   public void setKind(String kind) {
      this.kind = kind;
   }

   public void setRank(int rank) {
      this.rank = rank;
   }

   public String getMemo() {
      return this.memo;
   }

   public void setMemo(String memo) {
      this.memo = memo;
   }

   public String getPath() {
      return this.path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public String getProperties() {
      return this.properties;
   }

   public void setProperties(String properties) {
      this.properties = properties;
   }

   public int getId() {
      return this.id;
   }

   public void setTemplateName(String templateName) {
      this.templateName = templateName;
   }

   public String getTemplateName() {
      return this.templateName;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public String getUrl() {
      return this.url;
   }

   public int getRank() {
      return this.rank;
   }
}
