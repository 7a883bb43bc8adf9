package app.config;

public class ConnectionProperties {
   private String folder = "";

   public ConnectionProperties(String folder) {
      this.folder = folder;
   }

   public String getFolder() {
      return this.folder;
   }
}
