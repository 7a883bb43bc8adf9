package app.db.model;

public class TagRecord {
   private int tagId = -1;
   private String key = "";
   private String value = "";
   private String label = "";
   private String description = "";
   private String category = "";
   private String color = "";

   public String getLabel() {
      return this.label;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public void setTagId(int tagId) {
      this.tagId = tagId;
   }

   public String getDescription() {
      return this.description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public int getTagId() {
      return this.tagId;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public String getValue() {
      return this.value;
   }

   public void setColor(String color) {
      this.color = color;
   }

   public String getColor() {
      return this.color;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String getKey() {
      return this.key;
   }

   public void setCategory(String category) {
      this.category = category;
   }

   public String getCategory() {
      return this.category;
   }
}
