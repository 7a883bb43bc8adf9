package app.db.model;

public class LanguageEntry {
   private int rowId = -1;
   private int groupId = -1;
   private int index = -1;
   private int count = -1;
   private int slot = -1;
   private int order = -1;
   private int limit = 999999999;
   private String fallback = "";
   private String text = "";
   private String note = "";
   private String hint = "";
   private String label = "";
   private String extra = "";

   // Returns the other side of the index/slot pair.
   public int mapIndex(int value) {
      return value == this.index?this.slot:this.index;
   }

   public String getText() {
      return this.text;
   }

   public void setText(String text) {
      this.text = text;
   }

   public String getNote() {
      return this.note;
   }

   public void setNote(String note) {
      this.note = note;
   }

   // "T:" alone counts as no text.
   public String textForSlot(int value) {
      return this.text.isEmpty() || this.text.equals("T:") || value != this.slot?this.fallback:this.text;
   }

   public String getHint() {
      return this.hint;
   }

   public void setHint(String hint) {
      this.hint = hint;
   }

   public boolean matchesSlot(int value) {
      return !this.text.isEmpty() && !this.text.equals("T:") && value == this.slot || value == this.index;
   }

   public int getIndex() {
      return this.index;
   }

   public void setFallback(String fallback) {
      this.fallback = fallback;
   }

   public void setIndex(int index) {
      this.index = index;
   }

   public int getSlot() {
      return this.slot;
   }

   public void setExtra(String extra) {
      this.extra = extra;
   }

   public void setSlot(int slot) {
      this.slot = slot;
   }

   public String getFallback() {
      return this.fallback;
   }

   public void setRowId(int rowId) {
      this.rowId = rowId;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public String getExtra() {
      return this.extra;
   }

   public void setGroupId(int groupId) {
      this.groupId = groupId;
   }

   public int getRowId() {
      return this.rowId;
   }

   public void setCount(int count) {
      this.count = count;
   }

   public int getGroupId() {
      return this.groupId;
   }

   public void setOrder(int order) {
      this.order = order;
   }

   public int getCount() {
      return this.count;
   }

   public int getOrder() {
      return this.order;
   }

   public String getLabel() {
      return this.label;
   }

   public int getLimit() {
      return this.limit;
   }
}
