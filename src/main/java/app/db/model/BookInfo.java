package app.db.model;

public class BookInfo {
   private int bookId = -1;
   private int pageCount = -1;
   private String title = "";
   private String author = "";
   private String publisher = "";
   private String filePath = "";
   private String language = "";

   public String getAuthor() {
      return this.author;
   }

   public void setAuthor(String author) {
      this.author = author;
   }

   public void setBookId(int bookId) {
      this.bookId = bookId;
   }

   public String getPublisher() {
      return this.publisher;
   }

   public void setPageCount(int pageCount) {
      this.pageCount = pageCount;
   }

   public void setPublisher(String publisher) {
      this.publisher = publisher;
   }

   public int getBookId() {
      return this.bookId;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public int getPageCount() {
      return this.pageCount;
   }

   public void setLanguage(String language) {
      this.language = language;
   }

   public String getTitle() {
      return this.title;
   }

   public void setFilePath(String filePath) {
      this.filePath = filePath;
   }

   public String getLanguage() {
      return this.language;
   }

   public String getFilePath() {
      return this.filePath;
   }
}
