/*
 * Mutable holder with an id and six text fields, passed through insertItemTemplate,
 * getItemTemplate, updateItemTemplate and listItemTemplates. Every field starts with a non-null
 * value (-1 or ""), so getters return null only after a setter stores null.
 */
package app.db.model;

public class TagRecord {
   private int id = -1;
   private String templateName = "";
   private String value = "";
   private String label = "";
   private String description = "";
   private String category = "";
   private String properties = "";

   public String getLabel() {
      return this.label;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public void setId(int id) {
      this.id = id;
   }

   public String getDescription() {
      return this.description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public int getId() {
      return this.id;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public String getValue() {
      return this.value;
   }

   public void setProperties(String properties) {
      this.properties = properties;
   }

   public String getProperties() {
      return this.properties;
   }

   public void setTemplateName(String templateName) {
      this.templateName = templateName;
   }

   public String getTemplateName() {
      return this.templateName;
   }

   public void setCategory(String category) {
      this.category = category;
   }

   public String getCategory() {
      return this.category;
   }
}
