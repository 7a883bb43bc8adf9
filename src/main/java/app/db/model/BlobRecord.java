/*
 * Holds a byte array and two flags, one marking a thumbnail and one recording whether an image is
 * stored; all are set and read through plain accessors with no checks, and data stays null until
 * setData runs.
 */
package app.db.model;

public class BlobRecord {
   private byte[] data = null;
   private boolean thumbnail = false;
   private boolean imageStored = false;

   public void setImageStored(boolean imageStored) {
      this.imageStored = imageStored;
   }

   public void setData(byte[] data) {
      this.data = data;
   }

   public byte[] getData() {
      return this.data;
   }

   public void setThumbnail(boolean thumbnail) {
      this.thumbnail = thumbnail;
   }

   public boolean isImageStored() {
      return this.imageStored;
   }

   public boolean isThumbnail() {
      return this.thumbnail;
   }
}
