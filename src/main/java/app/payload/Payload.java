/*
 * Holds a name, a value string and a byte array, each set and read directly, with data starting
 * null. acceptText takes a mime type but leaves all three fields unchanged.
 */
package app.payload;

public class Payload {
   private String name = "";
   private String value = "";
   private byte[] data = null;

   public void acceptText(String mimeType) {
      // the mime type is ignored
   }

   public void setData(byte[] data) {
      this.data = data;
   }

   public byte[] getData() {
      return this.data;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getValue() {
      return this.value;
   }

   public void setValue(String value) {
      this.value = value;
   }
}
