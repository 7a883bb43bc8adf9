// Stand-in for the Android support library's FileProvider, which the package registries don't serve:
// it hands out content:// uris for files under the given authority and opens them again when asked.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

public class FileProvider extends ContentProvider {

   public static Uri getUriForFile(Context context, String authority, File file) {
      return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
   }

   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
   }

   @Override
   public boolean onCreate() {
      return true;
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      return null;
   }

   // As the support library's FileProvider: the type of the file's extension, else application/octet-stream.
   @Override
   public String getType(Uri uri) {
      String name = new File(uri.getPath()).getName();
      int lastDot = name.lastIndexOf('.');
      String mimeType = lastDot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(lastDot + 1)) : null;
      return mimeType != null ? mimeType : "application/octet-stream";
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      return null;
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
   }
}
