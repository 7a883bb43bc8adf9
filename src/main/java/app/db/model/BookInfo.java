/*
 * Mutable holder for one row with two ids and five text fields, moved through DatabaseAccess calls
 * such as insertItem, getItem, updateItem and listItems.
 */
package app.db.model;

public class BookInfo {
   /**
    * Both ids start at -1 and every string starts as "", so a new object has no null fields until
    * a setter stores one.
    */
   private int id = -1;
   private int templateId = -1;
   private String name = "";
   private String description = "";
   private String url = "";
   private String guid = "";
   private String properties = "";

   public String getDescription() {
      return this.description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public void setId(int id) {
      this.id = id;
   }

   public String getUrl() {
      return this.url;
   }

   public void setTemplateId(int templateId) {
      this.templateId = templateId;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public int getId() {
      return this.id;
   }

   public void setName(String name) {
      this.name = name;
   }

   public int getTemplateId() {
      return this.templateId;
   }

   public void setProperties(String properties) {
      this.properties = properties;
   }

   public String getName() {
      return this.name;
   }

   public void setGuid(String guid) {
      this.guid = guid;
   }

   public String getProperties() {
      return this.properties;
   }

   public String getGuid() {
      return this.guid;
   }
}
