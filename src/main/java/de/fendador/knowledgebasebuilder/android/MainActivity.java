package de.fendador.knowledgebasebuilder.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.Patterns;
import android.webkit.WebView;
import android.widget.Toast;

import app.config.Base64Codec;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class MainActivity extends Activity implements FileChooserDialog.FileChooserListener, FileSelectDialog.SaveResultListener {

   // The store purchase of the full edition answers unpaid: this is the free edition.
   public static boolean freeVersion = true;

   // No licence server can be reached here: the licence check never passes.
   public static final boolean licensed = false;

   private WebView webView;

   private JsBridge bridge;

   private String fileName = "";

   private String directory = "";

   private Uri pendingUri = null;

   private List<Uri> sharedUris = new ArrayList<Uri>();

   private String sharedText = "";

   private String sharedSubject = "";

   private String sharedUrl = "";

   private long lastBackPress = -1;


   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      webView = new WebView(this);
      webView.getSettings().setJavaScriptEnabled(true);
      bridge = new JsBridge(this);
      webView.addJavascriptInterface(bridge, "Android");
      setContentView(webView);
      bridge.initStorageDir();
      bridge.migrateLegacyPreferences();
      Intent intent = getIntent();
      if (Intent.ACTION_VIEW.equals(intent.getAction()))
         pendingUri = intent.getData();
      else if (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
         if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null)
               sharedUris.add(uri);
         }
         else if (intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null)
            sharedUris.addAll(intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
         sharedText = intent.getStringExtra(Intent.EXTRA_TEXT) != null ? intent.getStringExtra(Intent.EXTRA_TEXT) : "";
         sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT) != null ? intent.getStringExtra(Intent.EXTRA_SUBJECT) : "";
         Matcher matcher = Patterns.WEB_URL.matcher(sharedText);
         sharedUrl = matcher.find() ? matcher.group() : "";
      }
      webView.loadUrl("file:///android_asset/index.html");
   }


   public SharedPreferences getAppPreferences()
   {
      return(getSharedPreferences("settings", MODE_PRIVATE));
   }


   public WebView getWebView()
   {
      return(webView);
   }


   public String getFileName(Uri uri)
   {
      String name = null;
      if ("content".equals(uri.getScheme())) {
         Cursor cursor = getContentResolver().query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null);
         if (cursor != null) {
            if (cursor.moveToFirst())
               name = cursor.getString(0);
            cursor.close();
         }
      }
      if (name == null)
         name = uri.getLastPathSegment();
      return(name != null ? name : "");
   }


   public boolean fileExists(Uri uri)
   {
      if ("file".equals(uri.getScheme()))
         return(new File(uri.getPath()).exists());
      try {
         InputStream is = getContentResolver().openInputStream(uri);
         is.close();
         return(true);
      }
      catch (Exception ex) {
         return(false);
      }
   }


   // True when storage may be used; else asks, and onRequestPermissionsResult runs the job of that request code.
   public boolean requestStoragePermission(int requestCode)
   {
      if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
         return(true);
      requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return(false);
   }


   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
         return;
      switch (requestCode) {
         case 1: bridge.sendImageFile(); break;
         case 2: bridge.sendDatabaseFile(); break;
         case 3: bridge.saveFileAsConfirmed(); break;
         case 4: bridge.saveFileConfirmed(); break;
         case 5: bridge.openMruFileConfirmed(); break;
         case 6: bridge.openFileConfirmed(); break;
         case 7: bridge.exportFile(); break;
         case 8: bridge.shareExportedFile(); break;
         case 9: bridge.startPicker(); break;
         case 10: bridge.requestLocalFile(); break;
      }
   }


   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      if (requestCode == 5)
         bridge.decrementBusy();
      Uri uri = requestCode == 1 ? Uri.fromFile(new File(directory, fileName)) : data != null ? data.getData() : null;
      if (resultCode != RESULT_OK || uri == null)
         return;
      switch (requestCode) {
         case 1: case 3: case 4: sendFileToPage(bridge.getPickerAction(), uri); break;
         case 2: bridge.confirmThenOpen(uri); break;
         case 5: bridge.writeExportToUri(uri); break;
         case 6: if (bridge.saveDatabaseToUri(uri, true)) bridge.notifyCallback(false); break;
         case 10: sendFileToPage("selectfile", uri); break;
      }
   }


   // Hands a picked file to the page the way shared images are handed to it.
   private void sendFileToPage(String tag, Uri uri)
   {
      byte[] bytes = bridge.readUriBytes(uri);
      if (bytes != null && bytes.length > 0) {
         String name = getFileName(uri);
         String mimeType = getContentResolver().getType(uri);
         if (mimeType == null)
            mimeType = MimeTypes.lookup(FileSaverDialog.getExtension(name).toLowerCase());
         bridge.sendDataToPage(tag, "data:" + mimeType + ";base64," + Base64Codec.encode(bytes, 2), bridge.escapeJs(name));
      }
   }


   @Override
   public void onFileChosen(String tag, String parentDir, String fileName, boolean cancelled)
   {
      if (cancelled)
         onFileSelected(tag, null, null);
      else if (!parentDir.isEmpty())
         onFileSelected(tag, parentDir, fileName);
   }


   @Override
   public void onFileSelected(String tag, String dir, String name)
   {
      if (dir == null) {
         if (tag.equals("savekdb"))
            bridge.notifyCallback(true);
         else if (tag.equals("openkdb") && !bridge.loadLocalDatabase(false, false))
            bridge.openAppDatabase("empty.kdb");
         return;
      }
      Uri uri = Uri.fromFile(new File(dir, name));
      if (tag.equals("savekdb")) {
         if (bridge.saveDatabaseToUri(uri, true))
            bridge.notifyCallback(false);
      }
      else if (tag.equals("openkdb"))
         bridge.loadUriIntoStorage(uri, true, true);
      else if (tag.equals("savecsv"))
         bridge.writeExportToUri(uri);
      else
         sendFileToPage(tag, uri);
   }


   // The free edition's fixed file can only be opened once it has been saved.
   @Override
   public boolean confirmSelection(String tag, String dir, String name)
   {
      if (tag.equals("openkdb") && !new File(dir, name).exists()) {
         Toast.makeText(this, R.string.file_doesnt_exist, Toast.LENGTH_SHORT).show();
         return(false);
      }
      return(true);
   }


   @Override
   public void onDialogDismissed(String tag)
   {
      bridge.decrementBusy();
   }


   // The page is asked first; it answers with onbackbtnpressedcallback.
   @Override
   public void onBackPressed()
   {
      webView.loadUrl("javascript:androidBackBtnPressed ();");
   }


   public void exitOnDoubleBack()
   {
      runOnUiThread(new Runnable() {
         @Override
         public void run()
         {
            long now = SystemClock.uptimeMillis();
            if (lastBackPress >= 0 && now - lastBackPress < 2000)
               finish();
            else {
               lastBackPress = now;
               Toast.makeText(MainActivity.this, R.string.pressbackagain, Toast.LENGTH_SHORT).show();
            }
         }
      });
   }


   public void setFileName(String fileName)
   {
      this.fileName = fileName;
   }


   public void setDirectory(String directory)
   {
      this.directory = directory;
   }


   public Uri getPendingUri()
   {
      return(pendingUri);
   }


   public List<Uri> getSharedUris()
   {
      return(sharedUris);
   }


   public String getSharedText()
   {
      return(sharedText);
   }


   public String getSharedSubject()
   {
      return(sharedSubject);
   }


   public String getSharedUrl()
   {
      return(sharedUrl);
   }


   public void clearSharedUris()
   {
      sharedUris.clear();
   }
}
