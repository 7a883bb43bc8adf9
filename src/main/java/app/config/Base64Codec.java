package app.config;

import java.util.Base64;

// Base64 with android.util.Base64's flags: 0 = default (lines of 76 characters), 2 = no wrap.
public class Base64Codec {

   public static String encode(byte[] data, int flags) {
      return encodeToString(data, flags);
   }

   public static String encodeToString(byte[] data, int flags) {
      Base64.Encoder encoder = (flags & 2) != 0 ? Base64.getEncoder() : Base64.getMimeEncoder(76, new byte[] {'\n'});
      return encoder.encodeToString(data);
   }

   public static byte[] decode(String text, int flags) {
      return Base64.getMimeDecoder().decode(text);
   }
}
