/*
 * Mutable holder for the rows that listAttachmentLinks returns and insertAttachmentLink takes. It
 * carries ids, display text, a thumbnail byte array and two visibility flags. isImage and
 * isAudioTts work out the media kind from the prefix of mimeType.
 */
package app.db.model;

public class ItemRecord {
   private int id = -1;
   private int itemId = -1;
   private int recordId = -1;
   private int flags = 0;
   private String title = "";
   /**
    * sortOrder starts at -1, the same as the three ids.
    */
   private int sortOrder = -1;
   private String mimeType = "";
   private String description = "";
   private String summary = "";
   private String label = "";
   /**
    * thumbnail starts null, unlike the strings, so callers must check it before use; setThumbnail
    * keeps the caller's array itself, so later changes to that array show through.
    */
   private byte[] thumbnail = null;
   private boolean visible = false;
   private boolean hidden = false;
   private String note = "";

   public int getId() {
      return this.id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public void setHidden(boolean hidden) {
      this.hidden = hidden;
   }

   public void setThumbnail(byte[] thumbnail) {
      this.thumbnail = thumbnail;
   }

   public int getSortOrder() {
      return this.sortOrder;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   public void setSortOrder(int sortOrder) {
      this.sortOrder = sortOrder;
   }

   public String getDescription() {
      return this.description;
   }

   public void setItemId(int itemId) {
      this.itemId = itemId;
   }

   public void setMimeType(String mimeType) {
      this.mimeType = mimeType;
   }

   public String getLabel() {
      return this.label;
   }

   public void setRecordId(int recordId) {
      this.recordId = recordId;
   }

   public void setSummary(String summary) {
      this.summary = summary;
   }

   public void setNote(String note) {
      this.note = note;
   }

   public byte[] getThumbnail() {
      return this.thumbnail;
   }

   public int getItemId() {
      return this.itemId;
   }

   public String getMimeType() {
      return this.mimeType;
   }

   public String getSummary() {
      return this.summary;
   }

   public String getTitle() {
      return this.title;
   }

   public int getRecordId() {
      return this.recordId;
   }

   public int getFlags() {
      return this.flags;
   }

   public String getNote() {
      return this.note;
   }

   public boolean isHidden() {
      return this.hidden;
   }

   public boolean isVisible() {
      return this.visible;
   }

   /**
    * A case-sensitive prefix test: "image/png" counts, "Image/PNG" does not, and an empty mimeType
    * is neither an image nor audio. mimeType must not be null here, since startsWith is called on
    * it.
    */
   public boolean isImage() {
      return this.mimeType.startsWith("image/");
   }

   /**
    * The same prefix test with "audio/", so any audio subtype, such as "audio/mpeg", returns true.
    */
   public boolean isAudioTts() {
      return this.mimeType.startsWith("audio/");
   }
}
