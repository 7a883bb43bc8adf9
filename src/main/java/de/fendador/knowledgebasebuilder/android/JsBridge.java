/*
 * Bridges the WebView page and the Android side of a diagram editor: the page calls the
 * @JavascriptInterface methods, and Java answers with JSON strings or by posting javascript: calls
 * back into the WebView. All editing works on one working copy, knowledgebase.kdbx in the app's
 * files directory, held open through the shared connection and dataSource fields. Opening copies a
 * chosen uri or a bundled asset over that copy, and saving copies it out; each copy closes the
 * connection first and reopens it afterwards. processAction routes page requests by their "action"
 * key to helper classes and sets a persisted "modified" preference after each change. A busy
 * counter, raised while dialogs are up, makes the public entry points ignore calls, and several
 * operations park their arguments in fields while storage permission is requested.
 */
package de.fendador.knowledgebasebuilder.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import kbase.engine.core.api.actions.AttachmentDelete;
import kbase.engine.core.api.actions.AttachmentsList;
import kbase.engine.core.api.actions.AttachmentsUpdate;
import app.outline.BookTreeJson;
import app.outline.CardInfoByNote;
import app.outline.CardInfoResponse;
import app.outline.ClueSearch;
import app.outline.DatabaseIdentity;
import app.outline.FieldSearch;
import app.outline.HighlightJson;
import kbase.engine.core.api.actions.ItemDelete;
import app.outline.ItemSync;
import kbase.engine.core.api.actions.ItemTemplateDelete;
import kbase.engine.core.api.actions.ItemTemplateUpdate;
import kbase.engine.core.api.actions.ItemUpdate;
import app.outline.MarkReviewed;
import app.outline.MediaExporter;
import app.outline.NextNoteLookup;
import app.outline.AnnotationJson;
import app.outline.NoteAddResponse;
import app.outline.NoteJson;
import app.outline.NoteUpdateResponse;
import kbase.engine.core.api.actions.RelationDelete;
import kbase.engine.core.api.actions.RelationTemplateDelete;
import kbase.engine.core.api.actions.RelationTemplateUpdate;
import kbase.engine.core.api.actions.RelationUpdate;
import app.outline.SearchHighlight;
import app.outline.SectionJson;
import app.outline.SectionListJson;
import app.outline.SiteSync;
import app.outline.TreeBuilder;
import app.payload.Payload;
import app.config.Base64Codec;
import app.config.ConnectionProperties;
import app.db.DatabaseAccess;
import app.driver.DriverFactory;

import static app.config.ConfigReader.readDouble;
import static app.config.ConfigReader.readInt;
import static app.config.ConfigReader.readIntList;
import static app.config.ConfigReader.readIntMap;
import static app.config.ConfigReader.readString;
import static app.config.ConfigReader.readStringList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lower-casing in this class uses the default locale; addToRecentFiles calls toLowerCase() without
 * a Locale argument, so the default-locale lint warning is suppressed for the whole class.
 */
@SuppressLint("DefaultLocale")
public class JsBridge {

   /**
    * Result hook for confirmation flows; isCancel is true only when the user picked Cancel, and
    * false both for "save first" and for "discard".
    */
   private interface DecisionCallback {
      void onResult(boolean isCancel);
   }


   /**
    * Owning activity; supplies preferences, the WebView, storage permission checks and the
    * recent-file and shared-content data used throughout.
    */
   private MainActivity activity = null;

   /**
    * Open JDBC connection to the working copy, or null when no database is open; processAction
    * returns "0" for every request while this is null.
    */
   private Connection connection = null;

   /**
    * Driver object returned by DriverFactory for the working copy; it is reset to null together
    * with the connection in closeDatabase.
    */
   private DatabaseAccess dataSource = null;

   /**
    * Nesting count of pending dialogs and operations; isIdle is true only at zero, and each
    * incrementBusy needs a matching decrementBusy (often in a dialog's dismiss listener) or the
    * public entry points stay blocked.
    */
   private int busyCount = 0;

   /**
    * Uri chosen from the recent-files list, kept here so openMruFileConfirmed can still use it
    * after the storage-permission request.
    */
   private Uri pendingUri;

   /**
    * Base64 image data, file extension and share-or-view mode from exportImage, held until
    * sendImageFile runs.
    */
   private String imageBase64Data;

   private String imageExtension;

   private boolean imageSendMode;

   /**
    * Base64 payload, format ("csv" selects CSV naming, anything else HTML) and MIME type from a
    * "savefile" request, held until exportFile runs.
    */
   private String saveBase64Data;

   private String saveFormat;

   private String saveMimeType;

   /**
    * Base64 payload, extension and MIME type from a "sendfile" request, held until
    * shareExportedFile runs.
    */
   private String downloadBase64Data;

   private String downloadExtension;

   private String downloadMimeType;

   /**
    * Picker tag (such as "takepicture", "openkdb" or "openimage") and comma-separated extension
    * filter from a "loadfile" request, read by startPicker.
    */
   private String pickerAction;

   private String pickerExtensions;


   /**
    * Exposes the tag of the last picker request so a result handler can tell which kind of file
    * was asked for.
    */
   public String getPickerAction()
   {
      return(pickerAction);
   }


   /**
    * Starts with no open database and an idle busy count; storageDir stays empty until
    * initStorageDir runs.
    */
   public JsBridge(MainActivity activity)
   {
      this.activity = activity;
      this.connection = null;
      this.dataSource = null;
      this.busyCount = 0;
   }


   /**
    * Copies until the stream is exhausted using a 64 KiB buffer; neither stream is closed here, so
    * callers own both.
    */
   public static void copyStream(InputStream is, OutputStream os) throws IOException
   {
      byte buffer[] = new byte[65536];
      while (true) {
         int n = is.read(buffer);
         // read returns -1 at end of stream; a zero-length read also ends the loop.
         if (n <= 0)
            break;
         os.write(buffer, 0, n);
      }
   }


   /**
    * Both streams are closed by try-with-resources, even when the copy throws; the destination is
    * created or truncated.
    */
   public static void copyFile(String sourcePath, String destinationPath) throws IOException
   {
      try (InputStream is = new FileInputStream(sourcePath); OutputStream os = new FileOutputStream(destinationPath)) {
         copyStream(is, os);
         os.flush();
      }
   }


   /**
    * Backslashes are escaped first so the backslashes added by the later quote and newline
    * replacements are not doubled again; for example the text a"b becomes a\"b, ready to sit
    * inside a double-quoted JavaScript string literal.
    */
   public String escapeJs(String s)
   {
      return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
   }


   /**
    * Only when close succeeds are both fields cleared; if close throws, the exception is swallowed
    * and the fields keep their old values.
    */
   public void closeDatabase()
   {
      try {
         if (connection != null) {
            connection.close();
            connection = null;
            dataSource = null;
         }
      }
      catch (SQLException e) {
         // nothing to do
      }
   }


   /**
    * Stores the recent-file list as a JSON array of maps with "u" (uri text) and "n" (display
    * name), oldest first and newest last, and records the uri as the last file.
    */
   public void addToRecentFiles(Uri uri)
   {
      SharedPreferences sharedPrefs = activity.getAppPreferences();
      String lastMRUFilesConcatenated = sharedPrefs.getString("mrufileuris", "");
      java.util.Stack<Map<String, String>> lastMRUFiles = new java.util.Stack<Map<String, String>>();
      Gson gson = new Gson();
      String uriText = uri.toString();
      activity.getFileName(uri);
      // An empty preference means no list yet; otherwise the stored JSON is parsed back into the
      // stack.
      if (!lastMRUFilesConcatenated.isEmpty()) {
         Type listType = new TypeToken<List<Map<String, String>>>() {}.getType();
         lastMRUFiles.addAll(gson.fromJson(lastMRUFilesConcatenated, listType));
      }
      // Drops any entry for the same uri, so reopening a file moves it to the end instead of
      // duplicating it, and drops entries whose file is gone or whose name does not end in .kdb.
      for (Iterator<Map<String, String>> iterator = lastMRUFiles.iterator(); iterator.hasNext(); ) {
         Map<String, String> entry = iterator.next();
         boolean remove = false;
         // Exact, case-sensitive comparison of uri strings.
         if (uriText.compareTo(entry.get("u")) == 0)
            remove = true;
         else {
            Uri existingUri = Uri.parse(entry.get("u"));
               if (!(activity.fileExists(existingUri) && activity.getFileName(existingUri).toLowerCase().endsWith(".kdb")))
                  remove = true;
         }
         if (remove)
            iterator.remove();
      }
      // Index 0 is the oldest entry; trimming to 20 happens before the push, so the saved list
      // holds at most 21 entries.
      while (lastMRUFiles.size() > 20)
         lastMRUFiles.remove(0);
      Map<String, String> entry = new HashMap<String, String>();
      entry.put("u", uri.toString());
      entry.put("n", activity.getFileName(uri));
      // Stack.push appends at the end of the underlying vector, so the newest file is the last
      // element of the saved JSON array.
      lastMRUFiles.push(entry);
      // Serialized as an ArrayList so Gson writes a plain JSON array that the TypeToken above can
      // read back.
      String newLastOpenedFilesConcatenated = gson.toJson(new ArrayList<Map<String, String>>(lastMRUFiles));
      SharedPreferences.Editor editor = sharedPrefs.edit();
      editor.putString("mrufileuris", newLastOpenedFilesConcatenated);
      // commit writes synchronously, so the preferences are stored before
      // updateLastOpenedFilesSection reads them.
      editor.putString("lastfileuri", uriText);
      editor.commit();
   }


   /**
    * Used to replace the working copy with the contents of a chosen document uri; the target file
    * is truncated first, so a failing copy leaves it incomplete.
    */
   public void copyUriToFile(Uri uri, String filePath) throws IOException
   {
      try (InputStream is = activity.getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(filePath)) {
         copyStream(is, os);
         os.flush();
      }
   }


   /**
    * Writes the local file out through the content resolver; both streams are closed by
    * try-with-resources.
    */
   public void copyFileToUri(String filePath, Uri uri) throws IOException
   {
      try (InputStream is = new FileInputStream(filePath); OutputStream os = activity.getContentResolver().openOutputStream(uri)) {
         copyStream(is, os);
         os.flush();
      }
   }


   /**
    * Asset paths are relative to the APK assets folder, for example "db/empty.kdb".
    */
   private void copyAssetToFile(String srcAssetPath, String filePath) throws IOException
   {
      try (InputStream is = activity.getApplicationContext().getAssets().open(srcAssetPath); OutputStream os = new FileOutputStream(filePath)) {
         copyStream(is, os);
         os.flush();
      }
   }


   /**
    * Forwards a save-dialog outcome to the callback stored by showSaveDialog; does nothing when
    * that call passed null.
    */
   public void notifyCallback(boolean isCancel)
   {
      if (pendingCallback != null) {
         pendingCallback.onResult(isCancel);
      }
   }


   /**
    * Decoded export bytes and their MIME type, held between exportFile and writeExportToUri;
    * cleared only after a successful write.
    */
   private byte[] pendingExportBytes = null;

   private String pendingExportMime = "";

   /**
    * Saves the callback in pendingCallback for notifyCallback and shows either the free-version
    * notice dialog or a .kdb file saver rooted at storageDir; it returns true in every case.
    */
   public boolean showSaveDialog(final DecisionCallback callback)
   {
      incrementBusy();
      pendingCallback = callback;
      activity.getApplicationContext();
      DialogFragment saveDialog;
      // The free variant offers a fixed file name with yes/no buttons instead of a full file
      // saver.
      if (MainActivity.freeVersion)
         saveDialog = SaveFileNoticeDialog.newInstance(storageDir, "knowledgebase.kdb", R.string.yes, R.string.no, R.string.savefiledialogtitle, R.string.freesavedialogmessage, R.mipmap.ic_launcher);
      else {
         FileSaverDialog fileSaverDialog = FileSaverDialog.newInstance(FileChooserDialog.SelectionMode.FileSelector, ".kdb", storageDir, R.string.ok, R.string.cloud, R.string.cancel, R.string.savefiledialogtitle, R.string.filenamehint, R.mipmap.ic_launcher, R.drawable.ic_folder, R.drawable.ic_file, "application/*", 6);
         saveDialog = fileSaverDialog;
         ArrayList<String> filterExtensions = new ArrayList<String>();
         filterExtensions.add(".kdb");
         fileSaverDialog.setFilter(FileChooserDialog.toFilter(filterExtensions));
      }
      // Shown under the tag "savekdb"; the busy count raised above is not lowered here.
      saveDialog.show(activity.getFragmentManager(), "savekdb");
		return(true);
   }


   public boolean openDatabaseFile(final String folder, final String fileName, boolean unmodified)
   {
      closeDatabase();
      ConnectionProperties connectionProperties = new ConnectionProperties(folder);
      boolean result = false;
	      // A null driver leaves result false and the connection null.
	      dataSource = DriverFactory.driverFor("sqldroid://" + fileName);
	      if (dataSource != null) {
	         try {
	            connection = dataSource.openConnection("sqldroid://" + fileName, connectionProperties);
	            if (connection != null)
	               result = true;
          }
          catch (SQLException e) {
	            connection = null;
	            result = false;
	         }
	      }
      // Clearing the modified flag is done only for a successful open that the caller marks as
      // unmodified, such as after a fresh load or a save.
      if (result && unmodified)
         setModifiedFlag(false);
      return(result);
   }


   /**
    * Opens the working copy if it exists and then asks the page to redraw through
    * androidLoadDiagram, passing centerMap as a JavaScript boolean; it returns false without
    * touching the page when the file is missing or fails to open.
    */
   public boolean loadLocalDatabase(boolean unmodified, final boolean centerMap) {
      boolean result = false;
      final Context applicationContext = activity.getApplicationContext();
      String filePath = applicationContext.getFilesDir().getPath();
      // Fixed working-copy name shared with every open, save, send and reopen path in this class.
      File file = new File(filePath + File.separator + "knowledgebase.kdbx");
      if (file.exists()) {
         result = openDatabaseFile(filePath, "knowledgebase.kdbx", unmodified);
         if (result)
            activity.getWebView().post(new Runnable() {
               @Override
               public void run()
               {
                  activity.getWebView().loadUrl("javascript:androidLoadDiagram (" + (centerMap ? "true" : "false") + ");");
               }
            });
      }
      return(result);
   }


   /**
    * Default "repository" answer: an empty file path and r = -1, which stays as is unless a file
    * or value is produced.
    */
   private static JsonObject createRepositoryResult()
   {
      JsonObject result = new JsonObject();
      result.addProperty("f", "");
      result.addProperty("r", Integer.valueOf(-1));
      return(result);
   }


   /**
    * Raises the busy count and shows either the free-version open notice or a .kdb file chooser
    * rooted at storageDir under the tag "openkdb".
    */
   public void showOpenDialog()
   {
      incrementBusy();
      activity.getApplicationContext();
      DialogFragment openDialog;
      if (MainActivity.freeVersion)
         openDialog = OpenResultDialog.newInstance(storageDir, "knowledgebase.kdb", R.string.yes, R.string.no, R.string.openfiledialogtitle, R.string.freeopendialogmessage, R.mipmap.ic_launcher);
      else {
         FileChooserDialog fileChooserDialog = FileChooserDialog.newInstance(FileChooserDialog.SelectionMode.FileSelector, storageDir, R.string.ok, R.string.cloud, R.string.cancel, R.string.openfiledialogtitle, R.mipmap.ic_launcher, R.drawable.ic_folder, R.drawable.ic_file, "application/*", 2);
         openDialog = fileChooserDialog;
         ArrayList<String> filterExtensions = new ArrayList<String>();
         filterExtensions.add(".kdb");
         fileChooserDialog.setFilter(FileChooserDialog.toFilter(filterExtensions));
      }
      openDialog.show(activity.getFragmentManager(), "openkdb");
   }


   /**
    * If the permission request returns false, the picker is not started here.
    */
   private void requestFileSelection()
   {
      if (activity.requestStoragePermission(10))
         requestLocalFile();
   }


   /**
    * The tag and extensions are stored first so startPicker can read them even when it runs only
    * after a later permission grant.
    */
   private void setPendingPicker(String tag, String extensions)
   {
      pickerAction = tag;
      pickerExtensions = extensions;
      if (activity.requestStoragePermission(9))
         startPicker();
   }


   /**
    * An empty base64 string ends the request silently; otherwise the values are kept so
    * shareExportedFile can run without arguments.
    */
   private void setPendingDownload(String base64data, String extension, String mimeType)
   {
      if (!base64data.isEmpty()) {
         downloadBase64Data = base64data;
         downloadExtension = extension;
         downloadMimeType = mimeType;
         if (activity.requestStoragePermission(8))
            shareExportedFile();
      }
   }


   /**
    * Same pattern as the download case: empty data is ignored, and the stored fields feed
    * exportFile now or after a later grant.
    */
   private void setPendingSave(String base64data, String format, String mimeType)
   {
      if (!base64data.isEmpty()) {
         saveBase64Data = base64data;
         saveFormat = format;
         saveMimeType = mimeType;
         if (activity.requestStoragePermission(7))
            exportFile();
      }
   }


   /**
    * Returns false without writing when no last file is recorded, for example after a bundled
    * database was opened; callers then fall back to a save dialog.
    */
   public boolean saveToLastFile()
   {
      SharedPreferences sharedPrefs = activity.getAppPreferences();
      String lastFileUri = sharedPrefs.getString("lastfileuri", "");
      return(!lastFileUri.isEmpty() ? saveDatabaseToUri(Uri.parse(lastFileUri), false) : false);
   }


   /**
    * Shows the save dialog and, because showSaveDialog returns true in every case, always requests
    * a save-button refresh afterwards.
    */
   public void saveFileAsConfirmed()
   {
      incrementBusy();
		if (showSaveDialog(null))
         updateSaveBtn();
      decrementBusy();
   }


   /**
    * Builds the camera target in the public Pictures folder, named "KBB_" plus a timestamp with
    * random digits added by createTempFile, and records name and folder on the activity so the
    * capture result can be found.
    */
   private File createImageFile() throws IOException {
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());
     String imageFileName = "KBB_" + timeStamp;
     File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
     // createTempFile creates the file on disk immediately, so a cancelled capture can leave an
     // empty .jpg behind.
     File image = File.createTempFile(imageFileName /* prefix */, ".jpg" /* suffix */, picturesDir /* directory */);
				activity.setFileName(image.getName());
				activity.setDirectory(picturesDir.getAbsolutePath());
     return(image);
  }


   /**
    * Reads the whole document into memory; any failure shows an error naming the uri path and
    * returns null, so callers must check for null.
    */
   public byte[] readUriBytes(Uri uri)
   {
      byte[] contents = null;
      try {
         InputStream is = activity.getApplicationContext().getContentResolver().openInputStream(uri);
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         copyStream(is, buffer);
         contents = buffer.toByteArray();
         is.close();
      }
      catch (Throwable t) {
         showMessage(new MessageFormat(activity.getString(R.string.errorOpeningFile)).format(new Object[]{uri.getPath()}));
      }
      return(contents);
   }


   /**
    * Decodes the stored payload, keeps it for writeExportToUri and asks the system to create a
    * document, with a suggested name built from the last file name and the export format.
    */
   public void exportFile()
   {
      byte[] bytes = Base64Codec.decode(saveBase64Data, 0);
      // Empty or undecodable data returns before the busy count is raised.
      if (bytes == null || bytes.length <= 0)
         return;
      incrementBusy();
      pendingExportBytes = bytes;
      pendingExportMime = saveMimeType;
      SharedPreferences sharedPrefs = activity.getAppPreferences();
      String baseName = "";
      String lastFileUri = sharedPrefs.getString("lastfileuri", "");
      // The base name comes from the last opened file with its extension removed; for example
      // "Notes.kdb" with format "csv" gives "Notes.csv".
      if (!lastFileUri.isEmpty()) {
         baseName = activity.getFileName(Uri.parse(lastFileUri));
         if (!baseName.isEmpty()) {
            // lastIndexOf keeps inner dots: "my.notes.kdb" becomes "my.notes".
            int dot = baseName.lastIndexOf('.');
            if (dot != -1)
               baseName = baseName.substring(0, dot);
         }
      }
      // No last file, or a name that is empty, falls back to "KnowledgeBase".
      if (baseName.isEmpty())
         baseName = "KnowledgeBase";
      String suggestedName;
      int titleResId;
      // Only "csv" is tested; every other format is named and titled as HTML.
      if (saveFormat.equals("csv")) {
         suggestedName = baseName + ".csv";
         titleResId = R.string.savecsvfiledialogtitle;
      }
      else {
         suggestedName = baseName + ".html";
         titleResId = R.string.savehtmlfiledialogtitle;
      }
      // CATEGORY_OPENABLE limits results to documents that can be opened as streams, which
      // writeExportToUri needs.
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.setType(pendingExportMime);
      intent.putExtra(Intent.EXTRA_TITLE, suggestedName);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      try {
         // Request code 5 marks this result as an export target.
         activity.startActivityForResult(Intent.createChooser(intent, activity.getString(titleResId)), 5);
      }
      catch (ActivityNotFoundException ex) {
         // Without a document-creating activity, the in-app file saver is used instead, starting
         // in the public Downloads folder.
         String startFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
         FileSaverDialog fileSaverDialog = FileSaverDialog.newInstance(FileChooserDialog.SelectionMode.FileSelector, "." + saveFormat, startFolder, R.string.ok, -1, R.string.cancel, titleResId, R.string.filenamehint, R.mipmap.ic_launcher, R.drawable.ic_folder, R.drawable.ic_csv, "", -1);
         ArrayList<String> filterExtensions = new ArrayList<String>();
         filterExtensions.add("." + saveFormat);
         // Extra accepted extensions: .txt for CSV and .htm for HTML exports.
         if (saveFormat.equals("csv"))
            filterExtensions.add(".txt");
         else if (saveFormat.equals("html"))
            filterExtensions.add(".htm");
         fileSaverDialog.setFilter(FileChooserDialog.toFilter(filterExtensions));
         fileSaverDialog.show(activity.getFragmentManager(), "savecsv");
      }
   }


   /**
    * Writes the bytes kept by exportFile to the chosen uri and offers to open the result; returns
    * false when nothing is pending or the write fails.
    */
   public boolean writeExportToUri(Uri uri)
   {
      // Nothing pending, for example a second call after a successful write, returns false with no
      // message.
      if (pendingExportBytes == null || pendingExportBytes.length <= 0)
         return(false);
      try {
         OutputStream os = activity.getContentResolver().openOutputStream(uri);
         os.write(pendingExportBytes);
         os.close();
         // NEW_TASK is needed because the chooser is started from the application context rather
         // than from an activity.
         Intent viewIntent = new Intent(Intent.ACTION_VIEW);
         viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
         viewIntent.setDataAndType(uri, pendingExportMime);
         Intent openIntent = Intent.createChooser(viewIntent, activity.getString(R.string.openfilewith));
         openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         activity.getApplication().startActivity(openIntent);
         // Pending data is cleared only on success, so a failed write can be retried with another
         // uri.
         pendingExportBytes = null;
         pendingExportMime = "";
         return(true);
      }
      catch (Throwable t) {
         // The error text is filled in with the full uri string through MessageFormat.
         showMessage(new MessageFormat(activity.getString(R.string.errorSavingFile)).format(new Object[]{uri.toString()}));
         return(false);
      }
   }


   /**
    * Writes the decoded download payload to a timestamped file in the public Downloads folder and
    * offers it to other apps through a share chooser.
    */
   public void shareExportedFile()
   {
      byte[] bytes = Base64Codec.decode(downloadBase64Data, 0);
      if (bytes == null || bytes.length <= 0)
         return;
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmmss");
      // Named "KnowledgeBase-" plus a yyMMdd-HHmmss timestamp and the requested extension, so two
      // exports in the same second overwrite each other.
      String exportFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "KnowledgeBase-" + dateFormat.format(new java.util.Date()) + "." + downloadExtension;
      final Context applicationContext = activity.getApplicationContext();
      try {
         FileOutputStream os = new FileOutputStream(exportFilePath);
         os.write(bytes);
         os.close();
         File exportFile = new File(exportFilePath);
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
         // The file is handed out as a content uri from the app's FileProvider, with read
         // permission granted by the flag above.
         shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(applicationContext, "de.fendador.knowledgebasebuilder.android.fileprovider", exportFile));
         shareIntent.setType(downloadMimeType);
         Intent openIntent = Intent.createChooser(shareIntent, activity.getString(R.string.sendfilewith));
         openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         activity.getApplication().startActivity(openIntent);
      }
      catch (Exception ex) {
         showMessage(new MessageFormat(activity.getString(R.string.errorSavingFile)).format(new Object[]{exportFilePath}));
      }
   }


   /**
    * The "takepicture" tag (compared case-insensitively) starts the camera; every other tag opens
    * a content picker whose MIME type and request code depend on the tag.
    */
   public void startPicker()
   {
      // Only this tag is compared case-insensitively; the tags below use exact equals.
      if (pickerAction.compareToIgnoreCase("takepicture") == 0) {
         Context applicationContext = activity.getApplicationContext();
         // On devices without a camera, or with no activity that handles the capture intent,
         // nothing happens and no message is shown.
         boolean isCameraPresent = applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
         if (isCameraPresent) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(applicationContext.getPackageManager()) != null) {
               // Create the File where the photo should go
               try {
                  File photoFile = createImageFile();
                  // The camera app writes into the FileProvider uri set as EXTRA_OUTPUT; request
                  // code 1 marks a photo result.
                  takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  Uri photoURI = FileProvider.getUriForFile(applicationContext, "de.fendador.knowledgebasebuilder.android.fileprovider", photoFile);
                  takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                  activity.startActivityForResult(takePictureIntent, 1);
               }
               catch (Exception e) {
               }
            }
         }
      }
      else {
         int requestCode = 2;
         String mimeType = "*/*";
         if (pickerAction.equals("openkdb")) {
            mimeType = "application/*";
         }
         else if (pickerAction.equals("openxml") || pickerAction.equals("opencsv") || pickerAction.equals("openpseudocode") || pickerAction.equals("openoutlinedtext") || pickerAction.equals("openanalyzetext")) {
            requestCode = 4;
            mimeType = "text/*";
         }
         else if (pickerAction.equals("openimage")) {
            requestCode = 3;
            mimeType = "image/*";
         }
         // ACTION_GET_CONTENT with CATEGORY_OPENABLE returns a uri that can be read with
         // openInputStream.
         Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
         intent.setType(mimeType);
         intent.addCategory(Intent.CATEGORY_OPENABLE);
         try {
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.selectfiledialogtitle)), requestCode);
         }
         catch (ActivityNotFoundException ex) {
            // Fallback when no picker activity exists: the in-app chooser in Downloads, titled and
            // iconed by tag and shown under the tag itself.
            incrementBusy();
            String startFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            FileChooserDialog fileDialog = FileChooserDialog.newInstance(FileChooserDialog.SelectionMode.FileSelector, startFolder, R.string.ok, -1, R.string.cancel, pickerAction.equals("openimage") ? R.string.openimagefiledialogtitle : pickerAction.equals("opencsv") ? R.string.opencsvfiledialogtitle : pickerAction.equals("openxml") ? R.string.openxmlfiledialogtitle : pickerAction.equals("openpseudocode") ? R.string.openpseudocodefiledialogtitle : pickerAction.equals("openoutlinedtext") ? R.string.openoutlinedtextfiledialogtitle : pickerAction.equals("openanalyzetext") ? R.string.openanalyzetextfiledialogtitle : R.string.openfiledialogtitle, R.mipmap.ic_launcher, R.drawable.ic_folder, pickerAction.equals("openimage") ? R.drawable.ic_image : (pickerAction.equals("opencsv") || pickerAction.equals("openxml") || pickerAction.equals("openpseudocode") || pickerAction.equals("openoutlinedtext") || pickerAction.equals("openanalyzetext")) ? R.drawable.ic_csv : R.drawable.ic_file, "", -1);
            ArrayList<String> filterExtensions = new ArrayList<String>();
            // pickerExtensions is split on commas with no trimming; for example ".csv,.txt" gives
            // the filters ".csv" and ".txt".
            String[] extensions = pickerExtensions.split(",");
            for (int i = 0; i < extensions.length; i++)
               filterExtensions.add(extensions[i]);
            fileDialog.setFilter(FileChooserDialog.toFilter(filterExtensions));
            fileDialog.show(activity.getFragmentManager(), pickerAction);
         }
      }
   }


   /**
    * Persisted in preferences, so the unsaved-changes state survives restarts; every editing
    * action in processAction sets it to true.
    */
   public void setModifiedFlag(boolean modified)
   {
      SharedPreferences sharedPrefs = activity.getAppPreferences();
      SharedPreferences.Editor editor = sharedPrefs.edit();
      editor.putBoolean("modified", modified);
      editor.commit();
   }


   /**
    * Chooses where save and open dialogs start: an external "KnowledgeBaseBuilder" folder when it
    * exists or can be created, otherwise the internal files directory.
    */
   public void initStorageDir()
   {
      final Context applicationContext = activity.getApplicationContext();
      // Internal default, kept if the external folder cannot be made or exists as a plain file.
      storageDir = applicationContext.getFilesDir().getPath();
      File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "KnowledgeBaseBuilder");
      // Only on first creation are existing .kdb files copied from internal storage into the new
      // folder; an existing folder is used as is.
      if (!dir.exists()) {
         if (dir.mkdirs()) {
            storageDir = dir.getPath();
            File fileSources[] = applicationContext.getFilesDir().listFiles();
            if (fileSources != null)
               for (File fileSource : fileSources) {
                  // Folders and hidden files are skipped, and only names ending in .kdb (any case)
                  // are copied.
                  if (fileSource.isDirectory() || fileSource.isHidden())
                     continue;
                  String name = fileSource.getName();
                  if (!name.toLowerCase(Locale.getDefault()).endsWith(".kdb"))
                     continue;
                  try {
                     JsBridge.copyFile(fileSource.getPath(), dir.getPath() + File.separator + name);
                  }
                  catch (Throwable t) {
                  }
               }
         }
      }
      else if (dir.isDirectory())
         storageDir = dir.getPath();
   }


   /**
    * Shows a one-button alert; the busy count stays raised until the dialog is dismissed by the
    * button or by back.
    */
   public void showMessage(String messageText)
   {
      incrementBusy();
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage(messageText).setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int id)
         {
         }
      });
      AlertDialog alert = builder.create();
      // Dismissal covers both the OK button and cancelling, so the count is always lowered once.
      alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
         @Override
         public void onDismiss(DialogInterface dialog)
         {
            decrementBusy();
         }
      });
      alert.show();
   }


   /**
    * No lower bound; an extra call drives the count negative and isIdle then stays false.
    */
   public void decrementBusy()
   {
      busyCount--;
   }


   /**
    * Gate used by the public entry points; any pending dialog or operation makes them return
    * early.
    */
   public boolean isIdle()
   {
      return(busyCount == 0);
   }


   /**
    * Paired with decrementBusy, usually in a dialog's dismiss listener.
    */
   public void incrementBusy()
   {
      busyCount++;
   }


   /**
    * Runs callback right away with isCancel false when there are no unsaved changes; otherwise
    * asks Yes/No/Cancel and reports the choice after any saving.
    */
   public void confirmUnsavedChanges(final DecisionCallback callback)
   {
		// Modified state comes from the persisted preference, not from the open connection.
		if (isModified()) {
         incrementBusy();
         AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
         alertDialogBuilder.setMessage(R.string.savemodifieddiagram);
         alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				    @Override
            public void onClick(DialogInterface dialog, int id)
            {
               // Yes saves to the last file when one exists; otherwise the save dialog takes the
               // callback and reports through notifyCallback later.
               if (saveToLastFile())
                  callback.onResult(false);
               else
                  showSaveDialog(callback);
            }
         });
         // No discards the changes: the caller proceeds as if the user was not cancelling.
         alertDialogBuilder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
               callback.onResult(false);
            }
         });
         // Cancel is the only choice that passes true.
         alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
               callback.onResult(true);
            }
         });
         AlertDialog alertDialog = alertDialogBuilder.create();
         // Lowers the busy count raised above whichever button closed the dialog.
         alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
               decrementBusy();
            }
         });
         alertDialog.show();
		}
		else
      	callback.onResult(false);
   }


   /**
    * Start folder for the save and open dialogs; empty until initStorageDir runs.
    */
   private String storageDir = "";

   /**
    * Callback waiting for a save-dialog result; set only by showSaveDialog and read by
    * notifyCallback.
    */
   private DecisionCallback pendingCallback = null;


   /**
    * Recovery path after a failed copy: reopens the existing working copy without clearing the
    * modified flag.
    */
   public boolean reopenLocalDatabase()
   {
      String filePath = activity.getApplicationContext().getFilesDir().getPath();
      File file = new File(filePath + File.separator + "knowledgebase.kdbx");
      return(file.exists() && openDatabaseFile(filePath, "knowledgebase.kdbx", false));
   }


   /**
    * Maps a path inside the internal files directory to the same relative path under storageDir,
    * but only if that mapped file exists; other paths return unchanged.
    */
   public String resolveStoragePath(String filePath)
   {
      String newFilePath = filePath;
      String filesPath = activity.getApplicationContext().getFilesDir().getPath();
      // When storageDir is the internal folder itself, no mapping is needed.
      if (!filesPath.equals(storageDir)) {
         if (filePath.startsWith(filesPath)) {
            newFilePath = storageDir + filePath.substring(filesPath.length());
            File file = new File(newFilePath);
            // For example, with files dir F and storageDir S, "F/a.kdb" becomes "S/a.kdb" only
            // when S/a.kdb exists; otherwise the original path is kept.
            if (!file.exists())
               newFilePath = filePath;
         }
      }
      return(newFilePath);
   }


   /**
    * Converts the old path-based keys "lastfilename" and "mrufiles" into the uri-based
    * "lastfileuri" and "mrufileuris", each only when the new key is still empty.
    */
   public void migrateLegacyPreferences()
   {
      SharedPreferences sharedPrefs = activity.getAppPreferences();
      String legacyMruFiles = sharedPrefs.getString("mrufiles", "");
      String mruFileUris = sharedPrefs.getString("mrufileuris", "");
      String legacyLastFileName = sharedPrefs.getString("lastfilename", "");
      String lastFileUri = sharedPrefs.getString("lastfileuri", "");
      Gson gson = new Gson();
      // If the old file no longer exists, lastfileuri is written as the existing empty value while
      // the old key is still removed.
      if (!legacyLastFileName.isEmpty() && lastFileUri.isEmpty()) {
         String filePath = resolveStoragePath(legacyLastFileName);
         File file = new File(filePath);
         String newLastFileUri = lastFileUri;
         if (file.exists())
            newLastFileUri = Uri.fromFile(file).toString();
         SharedPreferences.Editor editor = sharedPrefs.edit();
         editor.remove("lastfilename");
         editor.putString("lastfileuri", newLastFileUri);
         editor.commit();
      }
      // The old list is a JSON array of path strings; each becomes a {"u","n"} map, and missing
      // files are dropped.
      if (!legacyMruFiles.isEmpty() && mruFileUris.isEmpty()) {
         Type listType = new TypeToken<List<String>>() {}.getType();
         List<String> fileList = gson.fromJson(legacyMruFiles, listType);
         List<Map<String, String>> uriEntries = new ArrayList<Map<String, String>>();
         for (String filePath: fileList) {
            String newFilePath = resolveStoragePath(filePath);
            File file = new File(newFilePath);
            // Only files found on disk after resolveStoragePath are carried over.
            if (file.exists()) {
               Uri uri = Uri.fromFile(file);
               Map<String, String> entry = new HashMap<String, String>();
               entry.put("u", uri.toString());
               entry.put("n", activity.getFileName(uri));
               uriEntries.add(entry);
            }
         }
         String newMruFileUris = gson.toJson(uriEntries);
         SharedPreferences.Editor editor = sharedPrefs.edit();
         editor.remove("mrufiles");
         editor.putString("mrufileuris", newMruFileUris);
         editor.commit();
      }
   }


   /**
    * After the unsaved-changes check, the free version shows its open notice while the full
    * version loads the uri and adds it to recent files.
    */
   public void confirmThenOpen(final Uri uri)
   {
      confirmUnsavedChanges(new DecisionCallback() {
         @Override
         public void onResult(boolean isCancel)
         {
            if (!isCancel) {
               // The free branch ignores uri and goes through the open dialog.
               if (MainActivity.freeVersion)
                  showOpenDialog();
               else
                  loadUriIntoStorage(uri, true, false);
            }
         }
      });
   }


   /**
    * Asks for any local document with request code 10; without a picker activity, the in-app
    * chooser opens in Downloads under the tag "selectfile".
    */
   public void requestLocalFile()
   {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("*/*");
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      // EXTRA_LOCAL_ONLY limits results to data already on the device.
      intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
      try {
         activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.selectfiledialogtitle)), 10);
      }
      catch (ActivityNotFoundException ex) {
         // The busy count raised here is not lowered in this method.
         incrementBusy();
         String startFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
         FileChooserDialog fileDialog = FileChooserDialog.newInstance(FileChooserDialog.SelectionMode.FileSelector, startFolder, R.string.ok, -1, R.string.cancel, R.string.selectfiledialogtitle, R.mipmap.ic_launcher, R.drawable.ic_folder, R.drawable.ic_csv, "", -1);
         fileDialog.show(activity.getFragmentManager(), "selectfile");
      }
   }


   /**
    * Page entry for loading a bundled database after the unsaved-changes check; ignored while
    * busy.
    */
   @JavascriptInterface
   public void doOpenAppDatabase(final String fileName)
   {
      if (!isIdle())
         return;
      // The count is raised around confirmUnsavedChanges, so when nothing is modified and the
      // callback runs synchronously, any dialog it opens is counted on top of this one.
      incrementBusy();
      confirmUnsavedChanges(new DecisionCallback() {
         @Override
         public void onResult(boolean isCancel)
         {
            if (!isCancel && !openAppDatabase(fileName)) {
               showMessage(new MessageFormat(activity.getString(R.string.errorOpeningFile)).format(new Object []{ fileName }));
            }
         }
      });
      // Lowered after the call returns; a confirmation dialog keeps its own count until dismissed.
      decrementBusy();
   }


   /**
    * Copies the asset db/<fileName> over the working copy and loads it as unmodified; on success
    * the last-file uri is cleared so the next save asks for a location.
    */
   @JavascriptInterface
   public boolean openAppDatabase(String fileName)
   {
      boolean result = false;
      closeDatabase();
      String filePath = activity.getApplicationContext().getFilesDir().getPath();
      try {
         // The working copy is overwritten before loading, so the previous contents are gone once
         // the copy starts.
         copyAssetToFile("db" + File.separator + fileName, filePath + File.separator + "knowledgebase.kdbx");
         result = loadLocalDatabase(true, true);
         if (result) {
            SharedPreferences sharedPrefs = activity.getAppPreferences();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // Empty lastfileuri makes saveToLastFile return false, sending saves to the save
            // dialog.
            editor.putString("lastfileuri", "");
            editor.commit();
            updateLastOpenedFilesSection();
         }
      }
      catch (Throwable t) {
         // On any failure, tries to reopen whatever working copy is now on disk; the method still
         // returns false.
         reopenLocalDatabase();
      }
      return(result);
   }


   /**
    * Path of the temp file from the previous "repository" request, deleted when the next one is
    * written.
    */
   private String lastRepositoryFile = "";


   /**
    * Parses the JSON request, dispatches on its "action" string and returns the helper's answer as
    * a string; with no open connection, invalid JSON or an unknown action it returns "0".
    */
   @JavascriptInterface
   public String processAction(String json)
   {
      String returnValue = "0";
      Gson gson = new Gson();
      JsonObject jsonMap = gson.fromJson(json, JsonObject.class);
      // gson.fromJson returns null for empty input, so an empty string also yields "0".
      if (connection != null && jsonMap != null) {
         String action = readString(jsonMap, "action", "");
         switch (action) {
            case "map": {
               // Missing keys fall back to the defaults shown: -1 for ids, 100 for size limits, 0
               // for the on/off flags, and 1 for "updatetextnote" so text notes update unless the
               // page sends 0.
               returnValue = TreeBuilder.buildTreeJson(dataSource, connection, readInt(jsonMap, "id", -1), readString(jsonMap, "search", ""), readInt(jsonMap, "maxitems", 100), readInt(jsonMap, "maxlevel", 100), readInt(jsonMap, "maxchildslevel1", 100), readInt(jsonMap, "maxchildslevel2", 100), readInt(jsonMap, "maxchildslevel3", 100), readInt(jsonMap, "maxchildslevel4", 100), readInt(jsonMap, "crosslinks", 0), readInt(jsonMap, "tablerelations", 0), readInt(jsonMap, "hierarchical", 0) != 0, readInt(jsonMap, "bookmarks", 0) != 0, readInt(jsonMap, "expanded", 0), readInt(jsonMap, "displaymode", 0), readIntMap(jsonMap, "imagecache"), readIntMap(jsonMap, "excludeitemids"), readIntMap(jsonMap, "excludeitemtemplateids"), readIntMap(jsonMap, "excluderelationids"), readIntMap(jsonMap, "excluderelationtemplateids"), readInt(jsonMap, "textnoterecordid", -1), readInt(jsonMap, "updatetextnote", 1) != 0);
               break;
            }
            case "getalldata": {
               returnValue = BookTreeJson.buildBookJson(dataSource, connection, readString(jsonMap, "jsonfilter", ""));
               break;
            }
            case "searchdata": {
               returnValue = FieldSearch.searchFields(dataSource, connection, readInt(jsonMap, "startitemid", -1), readInt(jsonMap, "itemcount", 100), readStringList(jsonMap, "searchterms"));
               break;
            }
            case "importdata": {
               // Import, edit and delete actions all mark the database modified after the helper
               // runs, whatever the helper returned.
               returnValue = SiteSync.sync(dataSource, connection, readString(jsonMap, "jsondata", ""), readString(jsonMap, "undotext", ""), readString(jsonMap, "undoproperties", ""));
               setModifiedFlag(true);
               break;
            }
            case "importimage": {
               returnValue = ItemSync.sync(dataSource, connection, readString(jsonMap, "jsonimagedata", ""), readString(jsonMap, "undotext", ""), readString(jsonMap, "undoproperties", ""));
               setModifiedFlag(true);
               break;
            }
            case "tooltip": {
               returnValue = CardInfoByNote.cardInfo(dataSource, connection, readInt(jsonMap, "id", -1));
               break;
            }
            case "reltip": {
               returnValue = CardInfoResponse.cardInfo(dataSource, connection, readInt(jsonMap, "id", -1), readInt(jsonMap, "idfrom", -1), readInt(jsonMap, "idto", -1));
               break;
            }
            case "search": {
               returnValue = ClueSearch.searchClues(dataSource, connection, readString(jsonMap, "search", ""), readInt(jsonMap, "maxsearchresults", 1000));
               break;
            }
            case "searchtemplate": {
               returnValue = SearchHighlight.searchHighlight(dataSource, connection, readString(jsonMap, "search", ""), readInt(jsonMap, "maxsearchresults", 1000), readInt(jsonMap, "templatetype", 0));
               break;
            }
            case "getitemsincategory": {
               returnValue = SectionListJson.buildSectionListJson(dataSource, connection, readInt(jsonMap, "id", -1), readInt(jsonMap, "maxresults", 1000));
               break;
            }
            case "attachments": {
               returnValue = AttachmentsList.list(dataSource, connection, readInt(jsonMap, "id", -1), readInt(jsonMap, "isrelation", 0) != 0);
               break;
            }
            case "deleteattachment": {
               returnValue = AttachmentDelete.delete(dataSource, connection, readInt(jsonMap, "id", -1), readString(jsonMap, "undotext", ""), readString(jsonMap, "undoproperties", ""));
               setModifiedFlag(true);
               break;
            }
            case "updateattachments": {
               returnValue = AttachmentsUpdate.update(dataSource, connection, readIntList(jsonMap, "sortedids"), readString(jsonMap, "undotext", ""), readString(jsonMap, "undoproperties", ""));
               setModifiedFlag(true);
               break;
            }
            case "repository": {
               // Answers {"f": path, "r": 0} on success; any exception leaves the default "" and
               // -1 because the catch is empty.
               JsonObject repositoryResult = createRepositoryResult();
               try {
                  Payload payload = new Payload();
                  MediaExporter.exportMedia(dataSource, connection, readInt(jsonMap, "id", -1), readInt(jsonMap, "preview", 0) != 0, payload);
                  if (payload.getData() != null && payload.getData().length > 0) {
                     final Context applicationContext = activity.getApplicationContext();
                     File dir = applicationContext.getCacheDir();
                     String baseName = FileSaverDialog.getBaseName(payload.getName());
                     String extension = FileSaverDialog.getExtension(payload.getName());
                     // createTempFile requires a prefix of at least three characters, so shorter
                     // base names get "repositorydata" in front; an empty extension becomes
                     // ".tmp".
                     File file = File.createTempFile(baseName.length() < 3 ? "repositorydata" + baseName : baseName, "." + (extension.isEmpty() ? "tmp" : extension), dir);
                     FileOutputStream out = new FileOutputStream(file);
                     out.write(payload.getData());
                     out.close();
                     repositoryResult.addProperty("f", file.getCanonicalPath());
                     repositoryResult.addProperty("r", Integer.valueOf(0));
                     // Only the newest repository file is kept in the cache directory; the
                     // previous one is deleted once the new one is written.
                     if (!lastRepositoryFile.isEmpty())
                        new File(lastRepositoryFile).delete();
                     lastRepositoryFile = readString(repositoryResult, "f", "");
                  }
                  else if (!payload.getValue().isEmpty()) {
                     repositoryResult.addProperty("f", payload.getValue());
                     repositoryResult.addProperty("r", Integer.valueOf(0));
                  }
               }
               catch (Throwable t) {
               }
               returnValue = gson.toJson(repositoryResult);
               break;
            }
            case "getitem": {
               returnValue = SectionJson.buildSectionJson(dataSource, connection, readInt(jsonMap, "id", -1));
               break;
            }
            case "getitemtemplate": {
               returnValue = NoteJson.buildNoteJson(dataSource, connection, readInt(jsonMap, "id", -1));
               break;
            }
            case "newitem": {
               returnValue = NoteAddResponse.addNote(dataSource, connection, readInt(jsonMap, "id", -1), readInt(jsonMap, "sequencefrom", -1), readString(jsonMap, "itemname", ""), readString(jsonMap, "itemdescription", ""), readString(jsonMap, "itemdirectlinkurl", ""), readString(jsonMap, "itemtemplatename", ""), readInt(jsonMap, "itemtemplateid", -1), readString(jsonMap, "itemproperties", ""), readInt(jsonMap, "textnoterecordid", -1), readString(jsonMap, "textnotehtml", ""), readString(jsonMap, "textnotetext", ""), readString(jsonMap, "textnotename", ""), readString(jsonMap, "textnotedescription", ""), readString(jsonMap, "relationname", ""), readString(jsonMap, "relationbackrelname", ""), readString(jsonMap, "relationdescription", ""), readString(jsonMap, "relationtemplatename", ""), readInt(jsonMap, "relationtemplateid", -1), readString(jsonMap, "relationproperties", ""), readString(jsonMap, "undotext", ""), readString(jsonMap, "undoproperties", ""));
               setModifiedFlag(true);
               break;
            }
            case "updateitem": {
               // Update actions pass null as the default for name, description and property
               // fields, unlike newitem, so a missing key reaches the updater as null instead of
               // as empty text.
               returnValue = ItemUpdate.update(dataSource, connection, readInt(jsonMap, "id", -1), readString(jsonMap, "itemname", null), readString(jsonMap, "itemdescription", null), readString(jsonMap, "itemdirectlinkurl", null), readString(jsonMap, "itemtemplatename", null), readInt(jsonMap, "itemtemplateid", -1), readString(jsonMap, "itemproperties", null), readString(jsonMap, "itemtemplateproperties", null), readInt(jsonMap, "textnoterecordid", -1), readString(jsonMap, "textnotehtml", ""), readString(jsonMap, "textnotetext", ""), readString(jsonMap, "textnotename", ""), readString(jsonMap, "textnotedescription", ""), readString(jsonMap, "undotext", ""), readString(jsonMap, "undoproperties", ""));
               setModifiedFlag(true);
               break;
            }
            case "updaterelation": {
               returnValue = RelationUpdate.update(dataSource, connection, readInt(jsonMap, "id", -1), readInt(jsonMap, "idfrom", -1), readInt(jsonMap, "sequencefrom", -1), readInt(jsonMap, "idto", -1), readInt(jsonMap, "sequenceto", -1), readString(jsonMap, "relationname", null), readString(jsonMap, "relationbackrelname", null), readString(jsonMap, "relationdescription", null), readString(jsonMap, "relationtemplatename", null), readInt(jsonMap, "relationtemplateid", -1), readString(jsonMap, "relationproperties", null), readString(jsonMap, "relationtemplateproperties", null), readString(jsonMap, "undotext", ""), readString(jsonMap, "undoproperties", ""));
               setModifiedFlag(true);
               break;
            }
            case "updateitemtemplate": {
               returnValue = ItemTemplateUpdate.update(dataSource, connection, readInt(jsonMap, "id", -1), readString(jsonMap, "itemtemplatename", null), readString(jsonMap, "undotext", ""), readString(jsonMap, "undoproperties", ""));
               setModifiedFlag(true);
               break;
            }
            case "updaterelationtemplate": {
               returnValue = RelationTemplateUpdate.update(dataSource, connection, readInt(jsonMap, "id", -1), readString(jsonMap, "relationtemplatename", null), readString(jsonMap, "undotext", ""), readString(jsonMap, "undoproperties", ""));
               setModifiedFlag(true);
               break;
            }
            case "getrelation": {
               returnValue = HighlightJson.buildHighlightJson(dataSource, connection, readInt(jsonMap, "id", -1));
               break;
            }
            case "getrelationtemplate": {
               returnValue = AnnotationJson.buildAnnotationJson(dataSource, connection, readInt(jsonMap, "id", -1));
               break;
            }
            case "newrelation": {
               returnValue = NoteUpdateResponse.updateNote(dataSource, connection, readInt(jsonMap, "idfrom", -1), readInt(jsonMap, "sequencefrom", -1), readInt(jsonMap, "idto", -1), readString(jsonMap, "nameto", ""), readString(jsonMap, "relationname", ""), readString(jsonMap, "relationbackrelname", ""), readString(jsonMap, "relationdescription", ""), readString(jsonMap, "relationtemplatename", ""), readInt(jsonMap, "relationtemplateid", -1), readString(jsonMap, "relationproperties", ""), readString(jsonMap, "undotext", ""), readString(jsonMap, "undoproperties", ""));
               setModifiedFlag(true);
               break;
            }
            case "deleteitem": {
               returnValue = ItemDelete.delete(dataSource, connection, readInt(jsonMap, "id", -1), readString(jsonMap, "undotext", ""), readString(jsonMap, "undoproperties", ""));
               setModifiedFlag(true);
               break;
            }
            case "deleterelation": {
               returnValue = RelationDelete.delete(dataSource, connection, readInt(jsonMap, "id", -1), readString(jsonMap, "undotext", ""), readString(jsonMap, "undoproperties", ""));
               setModifiedFlag(true);
               break;
            }
            case "deleteitemtemplate": {
               returnValue = ItemTemplateDelete.delete(dataSource, connection, readInt(jsonMap, "id", -1), readString(jsonMap, "undotext", ""), readString(jsonMap, "undoproperties", ""));
               setModifiedFlag(true);
               break;
            }
            case "deleterelationtemplate": {
               returnValue = RelationTemplateDelete.delete(dataSource, connection, readInt(jsonMap, "id", -1), readString(jsonMap, "undotext", ""), readString(jsonMap, "undoproperties", ""));
               setModifiedFlag(true);
               break;
            }
            case "setdiagramproperty": {
               returnValue = MarkReviewed.markReviewed(dataSource, connection, readString(jsonMap, "name", ""), readString(jsonMap, "value", ""), readString(jsonMap, "undotext", ""), readString(jsonMap, "undoproperties", ""));
               setModifiedFlag(true);
               break;
            }
            case "getdatabaseid": {
               // The modified flag is set only when the helper reports that it created an id, not
               // on a plain read.
               DatabaseIdentity.DatabaseIdResult result = DatabaseIdentity.loadDatabaseId(dataSource, connection, readInt(jsonMap, "resetdatabaseid", 0) != 0);
               returnValue = result.json;
               if (result.created)
                  setModifiedFlag(true);
               break;
            }
            case "launchfile": {
               boolean launched = false;
               String fileToOpen = readString(jsonMap, "file", "");
               if (!fileToOpen.isEmpty()) {
                  if (fileToOpen.length() >= 7 && fileToOpen.substring(0, 7).equalsIgnoreCase("file://"))
                     fileToOpen = fileToOpen.substring(7);
                  File fileToOpenAsFile = new File(fileToOpen);
                  if (fileToOpenAsFile.exists()) {
                     try {
                        String extension = FileSaverDialog.getExtension(fileToOpen).toLowerCase();
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The MIME type comes from the lower-cased extension; the file is exposed
                        // as a FileProvider uri with read and write grants.
                        viewIntent.setDataAndType(FileProvider.getUriForFile(activity.getApplicationContext(), "de.fendador.knowledgebasebuilder.android.fileprovider", fileToOpenAsFile), MimeTypes.lookup(extension));
                        Intent openIntent = Intent.createChooser(viewIntent, activity.getString(R.string.openfilewith));
                        openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.getApplication().startActivity(openIntent);
                        launched = true;
                     }
                     catch (Exception ex) {
                     }
                  }
                  else
                     Toast.makeText(activity.getApplicationContext(), R.string.file_doesnt_exist, Toast.LENGTH_SHORT).show();
               }
               // "1" only when the chooser was started; a missing file shows a toast and returns
               // "0".
               returnValue = launched ? "1" : "0";
               break;
            }
            case "undoredo": {
               // Missing keys mean one undo step; undo 0 performs redo.
               returnValue = NextNoteLookup.nextNotes(dataSource, connection, readInt(jsonMap, "undo", 1) != 0, readInt(jsonMap, "steps", 1), readString(jsonMap, "undoproperties", ""));
               setModifiedFlag(true);
               break;
            }
            case "getnextundopos": {
               // Returned as a JSON number.
               returnValue = gson.toJson(Integer.valueOf(dataSource.getNextUndoStepId(connection)));
               break;
            }
            case "combineundoactionsupto": {
               // Always answers "1" once the call returns; an exception from the driver propagates
               // to the caller.
               dataSource.combineUndoSteps(connection, readInt(jsonMap, "undostepid", -1), readString(jsonMap, "description", ""));
               returnValue = "1";
               break;
            }
            case "shrinkdatabase": {
					   dataSource.shrinkDatabase(connection);
					   SharedPreferences sharedPrefs = activity.getAppPreferences();
					   String lastFileUri = sharedPrefs.getString("lastfileuri", "");
					   // With no last file, the shrunken database is just marked modified;
					   // otherwise it is saved, which also refreshes the save button.
					   if (lastFileUri.isEmpty()) {
					      setModifiedFlag(true);
					      returnValue = "1";
					   }
					   else {
	            	// saveFile repeats the license, idle and permission checks, so the save may be
	            	// skipped.
	            	saveFile();
						   returnValue = "1";
					   }
					   break;
				   }
            case "savefile": {
               String extension = readString(jsonMap, "extension", "");
               // The payload is kept by setPendingSave; the actual save happens in exportFile, and
               // "0" is returned at once.
               setPendingSave(readString(jsonMap, "base64data", ""), extension, readString(jsonMap, "mimetype", ""));
               returnValue = "0";
               break;
				   }
            case "sendfile": {
               String extension = readString(jsonMap, "extension", "");
               String mimeType = readString(jsonMap, "mimetype", "");
               setPendingDownload(readString(jsonMap, "base64data", ""), extension, mimeType);
               returnValue = "0";
               break;
				   }
            case "loadfile": {
               setPendingPicker(readString(jsonMap, "tag", ""), readString(jsonMap, "extensions", ""));
               returnValue = "0";
               break;
				   }
            case "selectfile": {
               requestFileSelection();
               returnValue = "0";
               break;
				   }
            case "onbackbtnpressedcallback": {
               // When the page did not consume the back press, the activity handles it with its
               // double-back exit.
               boolean backBtnHandled = readInt(jsonMap, "backbtnhandled", 0) != 0;
               if (!backBtnHandled)
                  activity.exitOnDoubleBack();
               returnValue = "0";
               break;
			   }
            case "diagramready": {
               // Once the page reports it is ready, any content shared into the app is sent to it.
               sendImportImages();
               returnValue = "0";
               break;
			   }
            case "setuserinterfacescalefact": {
					   double userInterfaceScaleFact = readDouble(jsonMap, "scalefact", 1.0);
					   SharedPreferences sharedPrefs = activity.getAppPreferences();
					   SharedPreferences.Editor editor = sharedPrefs.edit();
					   // Stored as a float and applied by setUserInterfaceScaleFact on its next
					   // call.
					   editor.putFloat("userinterfacescalefact", (float)userInterfaceScaleFact);
					   editor.commit();
	            returnValue = "0";
					   break;
				   }
            // Unknown actions are ignored and answer "0".
            default: {
               returnValue = "0";
               break;
            }
         }
      }
      return(returnValue);
   }


   /**
    * Looks up a string resource by name; an unknown name gives id 0, and getString then throws
    * Resources.NotFoundException.
    */
   @JavascriptInterface
   public String getResourceString(String tag)
   {
      return(activity.getResources().getString(activity.getResources().getIdentifier(tag, "string", activity.getPackageName())));
   }


   /**
    * Stores the image data and mode, then writes and offers the image once storage permission is
    * granted; unlicensed installs only get an error message.
    */
   @JavascriptInterface
   public void exportImage(String data, boolean share, String extension)
   {
      if (!MainActivity.licensed) {
         showMessage(activity.getString(R.string.errorNotLicensed));
         return;
      }
      imageBase64Data = data;
      imageSendMode = share;
      imageExtension = extension;
      if (activity.requestStoragePermission(1))
         sendImageFile();
   }


   /**
    * Writes the decoded image to a timestamped file in the public Pictures folder and either
    * shares it or opens it in a viewer, depending on imageSendMode.
    */
   @SuppressLint("SimpleDateFormat")
   public void sendImageFile()
   {
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmmss");
      String imageFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "KnowledgeBaseImage-" + dateFormat.format(new java.util.Date()) + "." + imageExtension;
      final Context applicationContext = activity.getApplicationContext();
      try {
         byte[] bytes = Base64Codec.decode(imageBase64Data, 0);
         FileOutputStream os = new FileOutputStream(imageFilePath);
         os.write(bytes);
         os.close();
         File imageFile = new File(imageFilePath);
         // ACTION_SEND attaches the file as EXTRA_STREAM, while ACTION_VIEW sets it as the intent
         // data.
         Intent shareIntent = new Intent(imageSendMode ? Intent.ACTION_SEND : Intent.ACTION_VIEW);
         shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
         if (imageSendMode) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(applicationContext, "de.fendador.knowledgebasebuilder.android.fileprovider", imageFile));
            // The MIME type is built from the extension, for example "png" gives "image/png".
            shareIntent.setType("image/" + imageExtension);
         }
         else
            shareIntent.setDataAndType(FileProvider.getUriForFile(applicationContext, "de.fendador.knowledgebasebuilder.android.fileprovider", imageFile), "image/" + imageExtension);
         Intent openIntent = Intent.createChooser(shareIntent, activity.getString(imageSendMode ? R.string.sendfilewith : R.string.openimagewith));
         openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         activity.getApplication().startActivity(openIntent);
      }
      catch (Exception ex) {
         showMessage(new MessageFormat(activity.getString(R.string.errorSavingFile)).format(new Object[]{imageFilePath}));
      }
   }


   /**
    * Counts the operation as busy while the unsaved-changes check runs; only a non-cancelled
    * choice leads on to the open dialog.
    */
   public void openFileConfirmed()
   {
      // A file needs to be chosen
      incrementBusy();
      confirmUnsavedChanges(new DecisionCallback() {
         @Override
         public void onResult(boolean isCancel)
         {
            if (!isCancel) {
               showOpenDialog();
            }
         }
      });
      decrementBusy();
   }


   /**
    * Called by the page at startup: with no pending uri it loads the working copy or falls back to
    * the bundled empty database; with a uri it asks about unsaved changes first.
    */
   @JavascriptInterface
   public void openDatabaseAtStartup()
   {
      final Uri uri = activity.getPendingUri();
      // If there is no working copy or it fails to open, the bundled "empty.kdb" asset is used.
      if (uri == null) {
         if (!loadLocalDatabase(false, false))
            openAppDatabase("empty.kdb");
      }
      else {
         confirmUnsavedChanges(new DecisionCallback() {
            @Override
            public void onResult(boolean isCancel)
            {
               // Cancel keeps the current working copy instead of loading the incoming uri.
               if (isCancel) {
                  if (!loadLocalDatabase(false, false))
                     openAppDatabase("empty.kdb");
               }
               else {
                  if (MainActivity.freeVersion)
                     showOpenDialog();
                  else
                     loadUriIntoStorage(uri, true, false);
               }
            }
         });
      }
   }


   /**
    * License check first, then idle check, then storage permission with code 6; only with
    * permission granted now does the open flow start here.
    */
   @JavascriptInterface
   public void openFile()
   {
      if (!MainActivity.licensed) {
         showMessage(activity.getString(R.string.errorNotLicensed));
         return;
      }
      if (!isIdle())
         return;
      if (activity.requestStoragePermission(6))
         openFileConfirmed();
   }


   /**
    * Opens the recent-file entry at index after the license and idle checks; an empty list or
    * out-of-range index does nothing.
    */
   @JavascriptInterface
   public void openMRUFile(int index)
   {
      if (!MainActivity.licensed) {
         showMessage(activity.getString(R.string.errorNotLicensed));
         return;
      }
      if (!isIdle())
         return;
      SharedPreferences sharedPrefs = activity.getAppPreferences();
      String lastMRUFilesConcatenated = sharedPrefs.getString("mrufileuris", "");
      Gson gson = new Gson();
      if (lastMRUFilesConcatenated.isEmpty())
         return;
      Type listType = new TypeToken<List<Map<String, String>>>() {}
				.getType();
      List<Map<String, String>> lastMRUFiles = gson.fromJson(lastMRUFilesConcatenated, listType);
      // Indexes follow the stored order, oldest first.
      if (index >= 0 && index < lastMRUFiles.size()) {
         pendingUri = Uri.parse(lastMRUFiles.get(index).get("u"));
         if (activity.requestStoragePermission(5))
            openMruFileConfirmed();
      }
   }


   /**
    * Loads pendingUri after the unsaved-changes check and adds it to the recent list again, moving
    * it to the end.
    */
   public void openMruFileConfirmed()
   {
      incrementBusy();
      confirmUnsavedChanges(new DecisionCallback() {
         @Override
         public void onResult(boolean isCancel)
         {
            if (!isCancel) {
               loadUriIntoStorage(pendingUri, true, false);
            }
         }
      });
      decrementBusy();
   }


   /**
    * License, idle and permission (code 2) checks guard the database share.
    */
   @JavascriptInterface
   public void sendFile()
   {
      if (!MainActivity.licensed) {
         showMessage(activity.getString(R.string.errorNotLicensed));
         return;
      }
      if (!isIdle())
         return;
      if (activity.requestStoragePermission(2))
         sendDatabaseFile();
   }


   /**
    * Shares a copy of the working database from the Downloads folder as application/octet-stream,
    * then reopens it.
    */
   public void sendDatabaseFile()
   {
      incrementBusy();
      // Closing first makes all database writes reach the file before it is copied.
      closeDatabase();
      final Context applicationContext = activity.getApplicationContext();
      String filePath = applicationContext.getFilesDir().getPath();
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmmss");
      // Timestamped .kdb name; a same-second repeat overwrites the earlier copy.
      String exportFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "KnowledgeBase-" + dateFormat.format(new java.util.Date()) + ".kdb";
      try {
         copyFile(filePath + File.separator + "knowledgebase.kdbx", exportFilePath);
         File exportFile = new File(exportFilePath);
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
         shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(applicationContext, "de.fendador.knowledgebasebuilder.android.fileprovider", exportFile));
         shareIntent.setType("application/octet-stream");
         Intent openIntent = Intent.createChooser(shareIntent, activity.getString(R.string.sendfilewith));
         openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         activity.getApplication().startActivity(openIntent);
      }
      catch (Exception ex) {
         showMessage(new MessageFormat(activity.getString(R.string.errorSavingFile)).format(new Object[]{exportFilePath}));
      }
      // Reopened whether or not the share worked, without clearing the modified flag.
      openDatabaseFile(filePath, "knowledgebase.kdbx", false);
      decrementBusy();
   }


   /**
    * License, idle and permission (code 4) checks guard the save.
    */
   @JavascriptInterface
   public void saveFile()
   {
      if (!MainActivity.licensed) {
         showMessage(activity.getString(R.string.errorNotLicensed));
         return;
      }
      if (!isIdle())
         return;
      if (activity.requestStoragePermission(4))
         saveFileConfirmed();
   }


   /**
    * Same checks as saveFile with permission code 3, but always lets the user choose a new
    * location.
    */
   @JavascriptInterface
   public void saveFileAs()
   {
      if (!MainActivity.licensed) {
         showMessage(activity.getString(R.string.errorNotLicensed));
         return;
      }
      if (!isIdle())
         return;
      if (activity.requestStoragePermission(3))
         saveFileAsConfirmed();
   }


   /**
    * Saves to the last file when one is recorded; otherwise shows the save dialog without a
    * callback.
    */
   public void saveFileConfirmed()
   {
      incrementBusy();
      if (saveToLastFile())
         updateSaveBtn();
      else
         showSaveDialog(null);
      decrementBusy();
   }


   /**
    * Sends the stored scale to the page and sets the WebView's initial zoom from that scale and
    * the display density, limited by the screen size.
    */
   @JavascriptInterface
   public void setUserInterfaceScaleFact()
   {
      activity.getWebView().post(new Runnable() {
         @Override
         public void run()
         {
            // Read inside the posted runnable so the latest stored value is used.
            double userInterfaceScaleFact = activity.getAppPreferences().getFloat("userinterfacescalefact", 1.0F);
            activity.getWebView().loadUrl("javascript:setUserInterfaceScaleFact (" + Double.toString(userInterfaceScaleFact) + ");");
            Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            defaultDisplay.getSize(size);
            double density = activity.getResources().getDisplayMetrics().density;
            // Limit the scale so that at least 510 pixels fit along each screen axis
            double maxScale = Math.min(size.x / 510.0, size.y / 510.0);
            double scale;
            // For a 1080x1920 screen, maxScale is min(2.12, 3.76) = 2.12; with density 3.0 and
            // factor 1.0, scale becomes 2.12 and the percent 212.
            if (density > maxScale)
               scale = userInterfaceScaleFact * maxScale;
            else
               scale = userInterfaceScaleFact * density;
            long scalePercent = Math.round(scale * 100.0);
            // When the result equals the density percent (density 2.0 and factor 1.0 give 200 =
            // 200), 0 is passed so the WebView keeps its default zoom.
            if (scalePercent != Math.round(density * 100.0))
               activity.getWebView().setInitialScale((int)scalePercent);
            else
               activity.getWebView().setInitialScale(0);
         }
      });
   }


   /**
    * Does nothing unless content was shared into the app; otherwise opens the page's import dialog
    * and streams each shared item to it as a data URL.
    */
   public void sendImportImages()
   {
      final List<Uri> imageUris = activity.getSharedUris();
      // The shared list is read before posting, but the shared text, subject and url are read
      // inside the runnable.
      if (imageUris != null && !imageUris.isEmpty())
         activity.getWebView().post(new Runnable() {
            @Override
            public void run()
            {
               // Escaped so quotes and newlines cannot end the double-quoted arguments of the
               // JavaScript call early.
               String sharedText = escapeJs(activity.getSharedText());
               String sharedSubject = escapeJs(activity.getSharedSubject());
               String sharedUrl = escapeJs(activity.getSharedUrl());
               activity.getWebView().loadUrl("javascript:showimportimagedialog (\"" + sharedText + "\", \"" + sharedSubject + "\", \"" + sharedUrl + "\");");
                  for (Uri uri : imageUris) {
                     String importImageId = "";
                     try {
                        final Context applicationContext = activity.getApplicationContext();
                        ContentResolver contentResolver = applicationContext.getContentResolver();
                        String mimeType = contentResolver.getType(uri);
                        InputStream is = contentResolver.openInputStream(uri);
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        copyStream(is, buffer);
                        byte[] bytes = buffer.toByteArray();
                        is.close();
                        if (bytes.length > 0) {
                           // The data URL uses the resolver's MIME type; empty items are skipped,
                           // and unreadable ones are skipped by the empty catch.
                           String data = "data:" + mimeType + ";base64," + Base64Codec.encode(bytes, 2);
                           sendDataToPage(importImageId, data, sharedUrl);
                        }
                     }
                     catch (Throwable ex) {
                     }
	                }
                  // Cleared after the loop so the same items are not sent again on the next
                  // "diagramready".
                  activity.clearSharedUris();
				   }
         });
   }


   // Hands data to the page's loadimagecallback in chunks
   public void sendDataToPage(String importImageId, String data, String sharedUrl)
   {
      // lastPartIndex is the end of the current chunk; for 120000 characters the calls cover
      // 0–50000 (first), 50000–100000 and 100000–120000 (last). Empty data makes no call at all.
      int lastPartIndex = 0;
      int firstPartIndex;
      boolean firstPart = true;
      // The image data is passed to the web view in chunks of 50000 characters
      while (lastPartIndex < data.length()) {
         firstPartIndex = lastPartIndex;
         lastPartIndex += 50000;
         String base64Part = data.substring(firstPartIndex, Math.min(lastPartIndex, data.length()));
         // Computed from the new end, so a chunk ending exactly at the data length is already
         // marked last.
         boolean lastPart = lastPartIndex >= data.length();
         activity.getWebView().loadUrl("javascript:loadimagecallback (\"" + importImageId + "\",\"" + base64Part + "\",\"" + sharedUrl + "\"," + (firstPart ? "true" : "false") + "," + (lastPart ? "true" : "false") + ");");
         firstPart = false;
      }
   }


   /**
    * Replaces the working copy with the uri's contents and loads it as unmodified; on success it
    * can add the uri to the recent list and refresh the page's recent-files section.
    */
   public boolean loadUriIntoStorage(Uri uri, boolean addToRecent, boolean centerMap)
   {
      closeDatabase();
      String filePath = activity.getApplicationContext().getFilesDir().getPath();
      boolean result = false;
      try {
         // The connection was closed just above, so the working file can be overwritten.
         copyUriToFile(uri, filePath + File.separator + "knowledgebase.kdbx");
         result = loadLocalDatabase(true, centerMap);
         // A failed open returns false without an error message and without reopening the old
         // copy.
         if (result && addToRecent) {
            addToRecentFiles(uri);
            updateLastOpenedFilesSection();
         }
      }
      catch (Throwable t) {
         // On any copy or load failure, reports the uri and reopens whatever working copy is on
         // disk.
         showMessage(new MessageFormat(activity.getString(R.string.errorOpeningFile)).format(new Object[]{uri.toString()}));
         reopenLocalDatabase();
      }
      return(result);
   }


   // Writes the local working database to the given uri and reopens the local database
   public boolean saveDatabaseToUri(Uri uri, boolean addToRecent)
   {
      // Closed first so all pending writes are in the file being copied out.
      closeDatabase();
      String filePath = activity.getApplicationContext().getFilesDir().getPath();
      boolean result = false;
      try {
         copyFileToUri(filePath + File.separator + "knowledgebase.kdbx", uri);
         // Reopened as unmodified, which clears the modified flag only when the reopen succeeds.
         result = openDatabaseFile(filePath, "knowledgebase.kdbx", true);
         if (result && addToRecent) {
            addToRecentFiles(uri);
            updateLastOpenedFilesSection();
         }
      }
      catch (Throwable t) {
         showMessage(new MessageFormat(activity.getString(R.string.errorSavingFile)).format(new Object[]{uri.toString()}));
         reopenLocalDatabase();
      }
      return(result);
   }


   /**
    * Reads the modified flag on the calling thread and then posts androidUpdateSaveBtn with it to
    * the WebView's thread.
    */
   @JavascriptInterface
   public void updateSaveBtn()
   {
      // Captured in a final local so the runnable sends the state as it was at call time.
      final boolean modified = isModified();
      activity.getWebView().post(new Runnable() {
         @Override
         public void run()
         {
            activity.getWebView().loadUrl("javascript:androidUpdateSaveBtn (" + (modified ? "true" : "false") + ");");
         }
      });
   }


   /**
    * Defaults to false when the preference was never written.
    */
   public boolean isModified()
   {
      SharedPreferences sharedPrefs = activity.getAppPreferences();
      return(sharedPrefs.getBoolean("modified", false));
   }


   /**
    * Sends the recent-file JSON and the last-file uri to the page's
    * androidUpdateLastOpenedFilesSection on the WebView thread.
    */
   @JavascriptInterface
   public void updateLastOpenedFilesSection()
   {
      activity.getWebView().post(new Runnable() {
         @Override
         public void run()
         {
            try {
               SharedPreferences sharedPrefs = activity.getAppPreferences();
               String newLastOpenedFilesConcatenated = sharedPrefs.getString("mrufileuris", "");
               String lastFileUri = sharedPrefs.getString("lastfileuri", "");
               // Base64 text contains no quotes or backslashes, so both values can be placed in
               // double-quoted JavaScript arguments without escaping.
               String newLastOpenedFilesConcatenatedEncoded = Base64Codec.encode(newLastOpenedFilesConcatenated.getBytes("UTF-8"), 2);
               String lastFileUriEncoded = Base64Codec.encode(lastFileUri.getBytes("UTF-8"), 2);
               activity.getWebView().loadUrl("javascript:androidUpdateLastOpenedFilesSection (\"" + newLastOpenedFilesConcatenatedEncoded + "\",\"" + lastFileUriEncoded + "\");");
            }
            catch (UnsupportedEncodingException ex) {
            }
         }
      });
   }
}
