/*
 * Mutable holder for the rows passed through insertAttachment, getAttachment and updateAttachment.
 * It carries text metadata and three byte arrays: the data, a thumbnail and a preview. Every
 * accessor stores or returns its field directly, with no checks or conversion.
 */
package app.db.model;

public class PageRecord {
   /**
    * id is public as well as reachable through getId and setId, so code can write it directly and
    * bypass the setter.
    */
   public int id = -1;
   private String plainText = "";
   private String name = "";
   private String heading = "";
   private String summary = "";
   private String source = "";
   /**
    * data, thumbnail and preview start null. Their setters keep the caller's array itself, so
    * later changes to that array show through here.
    */
   private byte[] data = null;
   private byte[] thumbnail = null;
   private byte[] preview = null;
   /**
    * description is the only String field that starts null; every other one starts as "".
    * getDescription can therefore return null on a new object, and callers must check for it.
    */
   private String description = null;
   private String url = "";
   private String language = "";
   private String author = "";
   private String mimeType = "";
   private String fileType = "";
   private String type = "";
   private String internalParams = "";

   public String getDescription() {
      return this.description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public void setData(byte[] data) {
      this.data = data;
   }

   public void setSource(String source) {
      this.source = source;
   }

   public void setThumbnail(byte[] thumbnail) {
      this.thumbnail = thumbnail;
   }

   public byte[] getData() {
      return this.data;
   }

   public String getSource() {
      return this.source;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setPreview(byte[] preview) {
      this.preview = preview;
   }

   public String getName() {
      return this.name;
   }

   public void setHeading(String heading) {
      this.heading = heading;
   }

   public String getHeading() {
      return this.heading;
   }

   public void setSummary(String summary) {
      this.summary = summary;
   }

   public void setPlainText(String plainText) {
      this.plainText = plainText;
   }

   public byte[] getThumbnail() {
      return this.thumbnail;
   }

   public String getSummary() {
      return this.summary;
   }

   public void setLanguage(String language) {
      this.language = language;
   }

   public String getPlainText() {
      return this.plainText;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public void setAuthor(String author) {
      this.author = author;
   }

   public byte[] getPreview() {
      return this.preview;
   }

   public String getLanguage() {
      return this.language;
   }

   public int getId() {
      return this.id;
   }

   public String getUrl() {
      return this.url;
   }

   public String getAuthor() {
      return this.author;
   }

   public void setId(int id) {
      this.id = id;
   }

   public String getMimeType() {
      return this.mimeType;
   }

   public void setMimeType(String mimeType) {
      this.mimeType = mimeType;
   }

   public String getFileType() {
      return this.fileType;
   }

   public void setFileType(String fileType) {
      this.fileType = fileType;
   }

   public String getType() {
      return this.type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getInternalParams() {
      return this.internalParams;
   }

   public void setInternalParams(String internalParams) {
      this.internalParams = internalParams;
   }
}
