package app.db.model;

public class BlobRecord {
   private byte[] data = null;
   private boolean compressed = false;
   private boolean cached = false;

   public void setCached(boolean cached) {
      this.cached = cached;
   }

   public void setData(byte[] data) {
      this.data = data;
   }

   public byte[] getData() {
      return this.data;
   }

   public void setCompressed(boolean compressed) {
      this.compressed = compressed;
   }

   public boolean isCached() {
      return this.cached;
   }

   public boolean isCompressed() {
      return this.compressed;
   }
}
