package app.db.model;

public class PageRecord {
   public int pageId = -1;
   private String chapter = "";
   private String section = "";
   private String heading = "";
   private String summary = "";
   private String source = "";
   private byte[] image = null;
   private byte[] thumbnail = null;
   private byte[] preview = null;
   private String title = null;
   private String url = "";
   private String language = "";
   private String author = "";
   private String encoding = "";
   private String resolution = "";
   private String pageType = "";
   private String internalParams = "";

   public String getTitle() {
      return this.title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public void setImage(byte[] image) {
      this.image = image;
   }

   public void setSource(String source) {
      this.source = source;
   }

   public void setThumbnail(byte[] thumbnail) {
      this.thumbnail = thumbnail;
   }

   public byte[] getImage() {
      return this.image;
   }

   public String getSource() {
      return this.source;
   }

   public void setSection(String section) {
      this.section = section;
   }

   public void setPreview(byte[] preview) {
      this.preview = preview;
   }

   public String getSection() {
      return this.section;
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

   public void setChapter(String chapter) {
      this.chapter = chapter;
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

   public String getChapter() {
      return this.chapter;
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

   public int getPageId() {
      return this.pageId;
   }

   public String getUrl() {
      return this.url;
   }

   public String getAuthor() {
      return this.author;
   }

   public void setPageId(int pageId) {
      this.pageId = pageId;
   }

   public String getEncoding() {
      return this.encoding;
   }

   public void setEncoding(String encoding) {
      this.encoding = encoding;
   }

   public String getResolution() {
      return this.resolution;
   }

   public void setResolution(String resolution) {
      this.resolution = resolution;
   }

   public String getPageType() {
      return this.pageType;
   }

   public void setPageType(String pageType) {
      this.pageType = pageType;
   }

   public String getInternalParams() {
      return this.internalParams;
   }

   public void setInternalParams(String internalParams) {
      this.internalParams = internalParams;
   }
}
