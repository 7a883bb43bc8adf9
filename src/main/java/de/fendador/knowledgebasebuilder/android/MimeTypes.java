package de.fendador.knowledgebasebuilder.android;

import android.webkit.MimeTypeMap;

public class MimeTypes {

   // The mime type of a lower-case file extension; "*/*" when it is not known.
   public static String lookup(String extension) {
      String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      return(mimeType != null ? mimeType : "*/*");
   }
}
