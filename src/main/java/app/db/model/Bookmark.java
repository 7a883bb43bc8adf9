package app.db.model;

public class Bookmark {
   private int bookmarkId = -1;
   private int rank = 999999999;
   private String pageName = "";
   private String path = "";
   private String name = "";
   private String kind = "";
   private String memo = "";
   private String url = "";
   private String color = "";

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setBookmarkId(int bookmarkId) {
      this.bookmarkId = bookmarkId;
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

   public String getColor() {
      return this.color;
   }

   public void setColor(String color) {
      this.color = color;
   }

   public int getBookmarkId() {
      return this.bookmarkId;
   }

   public void setPageName(String pageName) {
      this.pageName = pageName;
   }

   public String getPageName() {
      return this.pageName;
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
