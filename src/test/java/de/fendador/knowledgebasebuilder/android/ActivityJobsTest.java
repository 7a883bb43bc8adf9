package de.fendador.knowledgebasebuilder.android;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.*;
import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

// MainActivity's jobs, each started from the bridge the way the page starts it.
@Config(shadows = ActivityJobsTest.RecordingWebView.class)
public class ActivityJobsTest extends BridgeTestBase {

   // The page's side: every URL loaded, not only the last.
   @Implements(WebView.class)
   public static class RecordingWebView extends ShadowWebView {
      final List<String> urls = new ArrayList<>();

      @Implementation
      @Override
      protected void loadUrl(String url) {
         urls.add(url);
         super.loadUrl(url);
      }
   }

   private static final Pattern CHUNK = Pattern.compile("javascript:loadimagecallback \\(\"(.*?)\",\"(.*?)\",\"(.*?)\",(true|false),(true|false)\\);");
   private static final String PROVIDER = "de.fendador.knowledgebasebuilder.android.fileprovider";

   @Before
   public void startupPostsRun() {
      idle();
   }

   @After
   public void freeEditionAgain() {
      MainActivity.freeVersion = true;
   }

   private void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   private List<String> urls() {
      idle();
      return ((RecordingWebView) Shadow.extract(activity.getWebView())).urls;
   }

   private String lastUrl() {
      return urls().get(urls().size() - 1);
   }

   // The loadimagecallback chunks since `from`, put together: {id, data, url}.
   private String[] pageData(int from) {
      String[] got = { null, "", null, "false" };
      for (String url : urls().subList(from, urls().size())) {
         Matcher m = CHUNK.matcher(url);
         if (m.matches()) {
            assertEquals((got[0] == null) + " false", m.group(4) + " " + got[3]);
            got = new String[] { m.group(1), got[1] + m.group(2), m.group(3), m.group(5) };
         }
      }
      assertEquals("true", got[3]);
      return Arrays.copyOf(got, 3);
   }

   // The activity the manifest starts for the intent.
   private void start(Intent intent) {
      ResolveInfo target = activity.getPackageManager().resolveActivity(intent, 0);
      assertEquals(MainActivity.class.getName(), target == null ? null : target.activityInfo.name);
      activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
      bridge = (JsBridge) shadowOf(activity.getWebView()).getJavascriptInterface("Android");
      bridge.openDatabaseAtStartup();
      idle();
   }

   private void grant() {
      shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
   }

   // Answers the storage permission request; gives its code.
   private int answer(boolean granted) {
      PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
      return request.requestCode;
   }

   // The next activity started for a result, permission requests left out.
   private IntentForResult nextForResult() {
      IntentForResult next;
      do
         next = shadowOf(activity).getNextStartedActivityForResult();
      while (next != null && next.intent.getAction().endsWith("REQUEST_PERMISSIONS"));
      return next;
   }

   private IntentForResult startedForResult(int requestCode) {
      IntentForResult started = nextForResult();
      assertEquals(requestCode, started.requestCode);
      return started;
   }

   private static Intent inner(Intent chooser) {
      return chooser.getParcelableExtra(EXTRA_INTENT);
   }

   // The intent in the chooser started last.
   private Intent chosen() {
      return inner(shadowOf(activity.getApplication()).getNextStartedActivity());
   }

   private void result(IntentForResult started, int resultCode, Uri uri) {
      shadowOf(activity).receiveResult(started.intent, resultCode, uri == null ? null : new Intent().setData(uri));
   }

   private File file(File dir, String name, byte[] bytes) throws IOException {
      dir.mkdirs();
      return Files.write(new File(dir, name).toPath(), bytes).toFile();
   }

   private static String read(File file) throws IOException {
      return new String(Files.readAllBytes(file.toPath()));
   }

   private byte[] workingCopy() throws IOException {
      return Files.readAllBytes(new File(activity.getFilesDir(), "knowledgebase.kdbx").toPath());
   }

   private static byte[] bytes(int n) {
      byte[] b = new byte[n];
      for (int i = 0; i < n; i++)
         b[i] = (byte) (i * 7);
      return b;
   }

   private static String b64(byte[] b) {
      return Base64.getEncoder().encodeToString(b);
   }

   private File cache() {
      return activity.getCacheDir();
   }

   private File downloads() {
      return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
   }

   private String recent() {
      return activity.getAppPreferences().getString("mrufileuris", "");
   }

   private DialogFragment fragment(String tag) {
      idle();
      return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
   }

   private void click(DialogFragment fragment, int button) {
      click((AlertDialog) fragment.getDialog(), button);
   }

   private void click(AlertDialog dialog, int button) {
      dialog.getButton(button).performClick();
      idle();
   }

   private static ListView listIn(View view) {
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
         if (listIn(((ViewGroup) view).getChildAt(i)) != null)
            return listIn(((ViewGroup) view).getChildAt(i));
      return view instanceof ListView ? (ListView) view : null;
   }

   private void pick(DialogFragment fragment, String name) {
      ListView list = listIn(fragment.getDialog().getWindow().getDecorView());
      for (int i = 0; i < list.getAdapter().getCount(); i++)
         if (((File) list.getAdapter().getItem(i)).getName().equals(name))
            list.performItemClick(null, i, i);
   }

   private void item(String name) {
      call("{'action':'newitem','itemname':'" + name + "'}");
   }

   private boolean found(String text) {
      return call("{'action':'search','search':'" + text + "'}").toString().contains(text);
   }

   private void job(String action, String data, String extension, String mimeType) {
      call("{'action':'" + action + "','base64data':'" + data + "','extension':'" + extension + "','mimetype':'" + mimeType + "'}");
   }

   private void loadfile(String tag, String extensions) {
      call("{'action':'loadfile','tag':'" + tag + "','extensions':'" + extensions + "'}");
   }

   private void back(int handled) {
      call("{'action':'onbackbtnpressedcallback','backbtnhandled':" + handled + "}");
   }

   // doOpenAppDatabase's unsaved-changes question answered Yes: the save dialog follows.
   private DialogFragment saveDialogBeforeReopening() {
      item("Unsaved");
      bridge.doOpenAppDatabase("empty.kdb");
      click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
      return fragment("savekdb");
   }

   @Test
   public void savefileCsvGoesWhereThePickerSays() throws Exception {
      job("savefile", b64("a;b".getBytes()), "csv", "text/csv");
      assertEquals(7, answer(true));
      IntentForResult picker = startedForResult(5);
      assertEquals("KnowledgeBase.csv", inner(picker.intent).getStringExtra(EXTRA_TITLE));
      assertFalse(bridge.isIdle());
      File target = new File(cache(), "export.csv");
      result(picker, RESULT_OK, Uri.fromFile(target));
      assertEquals("a;b", read(target));
      assertEquals(Uri.fromFile(target), chosen().getData());
      assertTrue(bridge.isIdle());
   }

   @Test
   public void savefileHtmlWithoutPickerAsksInSaverDialog() throws Exception {
      grant();
      File target = new File(downloads(), "KnowledgeBase.html");
      shadowOf(activity.getApplication()).checkActivities(true);
      job("savefile", b64("<p/>".getBytes()), "html", "text/html");
      shadowOf(activity.getApplication()).checkActivities(false);
      click(fragment("savecsv"), BUTTON_POSITIVE);
      assertEquals("<p/>", read(target));
      assertEquals("text/html", chosen().getType());
      assertTrue(bridge.isIdle());
   }

   @Test
   public void sendfileSharesFromDownloads() throws Exception {
      downloads().mkdirs();
      job("sendfile", b64("x;y".getBytes()), "csv", "text/csv");
      assertEquals(8, answer(true));
      Intent send = chosen();
      assertEquals("text/csv", send.getType());
      File shared = new File(((Uri) send.getParcelableExtra(EXTRA_STREAM)).getPath());
      assertEquals(downloads(), shared.getParentFile());
      assertEquals("x;y", read(shared));
   }

   @Test
   public void loadfileImageGoesToThePageInChunks() throws Exception {
      File image = file(cache(), "photo.png", bytes(60000));
      loadfile("openimage", ".png");
      assertEquals(9, answer(true));
      IntentForResult picker = startedForResult(3);
      assertEquals("image/*", inner(picker.intent).getType());
      int from = urls().size();
      result(picker, RESULT_OK, Uri.fromFile(image));
      assertEquals(2, urls().size() - from);
      assertArrayEquals(new String[] { "openimage", "data:image/png;base64," + b64(bytes(60000)), "photo.png" }, pageData(from));
   }

   @Test
   public void loadfileTextGoesToThePage() throws Exception {
      grant();
      File text = file(cache(), "list.txt", "a".getBytes());
      loadfile("opencsv", ".csv,.txt");
      IntentForResult picker = startedForResult(4);
      assertEquals("text/*", inner(picker.intent).getType());
      int from = urls().size();
      result(picker, RESULT_OK, Uri.fromFile(text));
      assertArrayEquals(new String[] { "opencsv", "data:text/plain;base64,YQ==", "list.txt" }, pageData(from));
   }

   @Test
   public void loadfileCameraPictureGoesToThePage() throws Exception {
      grant();
      Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
      ShadowPackageManager packages = shadowOf(activity.getPackageManager());
      packages.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
      ResolveInfo camera = new ResolveInfo();
      camera.activityInfo = packages.addActivityIfNotPresent(new ComponentName("camera", "camera.Shoot"));
      packages.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
      loadfile("takepicture", "");
      IntentForResult shot = startedForResult(1);
      File photo = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
      file(photo.getParentFile(), photo.getName(), bytes(9));
      int from = urls().size();
      result(shot, RESULT_OK, null);
      assertArrayEquals(new String[] { "takepicture", "data:image/jpeg;base64," + b64(bytes(9)), photo.getName() }, pageData(from));
   }

   // A .kdb picked for code 2 while the working copy has an unsaved change, the question answered No.
   private File pickKdbWithUnsavedChange() throws Exception {
      grant();
      item("Kept");
      File kdb = file(cache(), "copy.kdb", workingCopy());
      bridge.openAppDatabase("empty.kdb");
      item("Unsaved");
      loadfile("openkdb", ".kdb");
      result(startedForResult(2), RESULT_OK, Uri.fromFile(kdb));
      AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(activity.getString(R.string.savemodifieddiagram), shadowOf(question).getMessage().toString());
      click(question, BUTTON_NEUTRAL);
      return kdb;
   }

   @Test
   public void loadfileOpenkdbInFreeEditionShowsOpenNotice() throws Exception {
      pickKdbWithUnsavedChange();
      assertTrue(fragment("openkdb") instanceof OpenResultDialog);
      assertFalse(found("Kept"));
   }

   @Test
   public void loadfileOpenkdbInFullEditionOpensItAfterTheQuestion() throws Exception {
      MainActivity.freeVersion = false;
      File kdb = pickKdbWithUnsavedChange();
      assertTrue(found("Kept"));
      assertFalse(found("Unsaved"));
      assertTrue(recent().contains(Uri.fromFile(kdb).toString()));
      assertNull(fragment("openkdb"));
   }

   @Test
   public void loadfileWithoutPickerChoosesInChooserDialog() throws Exception {
      grant();
      file(downloads(), "tree.xml", "<a/>".getBytes());
      shadowOf(activity.getApplication()).checkActivities(true);
      loadfile("openxml", ".xml");
      DialogFragment chooser = fragment("openxml");
      assertTrue(chooser instanceof FileChooserDialog);
      pick(chooser, "tree.xml");
      int from = urls().size();
      click(chooser, BUTTON_POSITIVE);
      assertArrayEquals(new String[] { "openxml", "data:text/xml;base64," + b64("<a/>".getBytes()), "tree.xml" }, pageData(from));
      assertTrue(bridge.isIdle());
   }

   @Test
   public void selectfileGoesToThePage() throws Exception {
      File doc = file(cache(), "notes.txt", "n".getBytes());
      call("{'action':'selectfile'}");
      assertEquals(10, answer(true));
      int from = urls().size();
      result(startedForResult(10), RESULT_OK, Uri.fromFile(doc));
      assertArrayEquals(new String[] { "selectfile", "data:text/plain;base64,bg==", "notes.txt" }, pageData(from));
   }

   @Test
   public void launchfileOpensOrToastsMissing() throws Exception {
      File pic = file(cache(), "pic.png", bytes(9));
      assertEquals(1, call("{'action':'launchfile','file':'file://" + pic.getPath() + "'}").getAsInt());
      Intent view = chosen();
      assertEquals("image/png", view.getType());
      assertEquals(FileProvider.getUriForFile(activity, PROVIDER, pic), view.getData());
      assertEquals(0, call("{'action':'launchfile','file':'" + pic.getPath() + ".gone'}").getAsInt());
      assertEquals(activity.getString(R.string.file_doesnt_exist), ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void repositoryWritesACacheFile() throws Exception {
      item("A");
      call("{'action':'importimage','jsonimagedata':'{\\'i\\':1,\\'id\\':\\'" + b64(bytes(30)) + "\\',\\'mt\\':\\'image/png\\',\\'n\\':\\'pic\\',\\'dt\\':\\'png\\'}'}");
      com.google.gson.JsonObject answer = call("{'action':'repository','id':1}").getAsJsonObject();
      assertEquals(0, answer.get("r").getAsInt());
      File written = new File(answer.get("f").getAsString());
      assertEquals(cache().getCanonicalFile(), written.getParentFile());
      assertArrayEquals(bytes(30), Files.readAllBytes(written.toPath()));
      call("{'action':'importimage','jsonimagedata':'{\\'i\\':1,\\'id\\':\\'" + b64(bytes(3)) + "\\',\\'mt\\':\\'image/png\\',\\'n\\':\\'ab\\',\\'dt\\':\\'png\\'}'}");
      answer = call("{'action':'repository','id':2}").getAsJsonObject();
      assertEquals(0, answer.get("r").getAsInt());
      assertArrayEquals(bytes(3), Files.readAllBytes(new File(answer.get("f").getAsString()).toPath()));
   }

   @Test
   public void diagramreadySendsTheSharedImage() throws Exception {
      Uri image = FileProvider.getUriForFile(activity, PROVIDER, new File(cache(), "shared.png"));
      shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(bytes(40)));
      start(new Intent(ACTION_SEND).setType("image/png").putExtra(EXTRA_STREAM, image)
            .putExtra(EXTRA_TEXT, "See https://example.org/cat").putExtra(EXTRA_SUBJECT, "Cat"));
      int from = urls().size();
      call("{'action':'diagramready'}");
      assertEquals("javascript:showimportimagedialog (\"See https://example.org/cat\", \"Cat\", \"https://example.org/cat\");", urls().get(from));
      assertArrayEquals(new String[] { "", "data:image/png;base64," + b64(bytes(40)), "https://example.org/cat" }, pageData(from));
      from = urls().size();
      call("{'action':'diagramready'}");
      assertEquals(from, urls().size());
      shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(bytes(40)));
      start(new Intent(ACTION_SEND).setType("image/png").putExtra(EXTRA_STREAM, image).putExtra(EXTRA_TEXT, "Two\nlines, 100%22").putExtra(EXTRA_SUBJECT, "Cat"));
      from = urls().size();
      call("{'action':'diagramready'}");
      assertEquals("javascript:showimportimagedialog (\"Two\\nlines, 100%2522\", \"Cat\", \"\");", urls().get(from));
   }

   @Test
   public void backAsksThePageThenExitsOnDoubleBack() {
      activity.onBackPressed();
      assertEquals("javascript:androidBackBtnPressed ();", lastUrl());
      back(1);
      assertEquals(0, ShadowToast.shownToastCount());
      back(0);
      assertEquals(activity.getString(R.string.pressbackagain), ShadowToast.getTextOfLatestToast());
      shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
      back(0);
      assertFalse(activity.isFinishing());
      back(0);
      assertTrue(activity.isFinishing());
      assertEquals(2, ShadowToast.shownToastCount());
   }

   @Test
   public void userInterfaceScaleIsStoredAndSent() {
      call("{'action':'setuserinterfacescalefact','scalefact':1.5}");
      bridge.setUserInterfaceScaleFact();
      assertEquals("javascript:setUserInterfaceScaleFact (1.5);", lastUrl());
   }

   @Test
   public void updateSaveBtnSendsModified() {
      bridge.updateSaveBtn();
      assertEquals("javascript:androidUpdateSaveBtn (false);", lastUrl());
      item("A");
      bridge.updateSaveBtn();
      assertEquals("javascript:androidUpdateSaveBtn (true);", lastUrl());
   }

   @Test
   public void updateLastOpenedFilesSectionSendsThem() {
      String files = "[{\"u\":\"file:///a.kdb\",\"n\":\"a.kdb\"}]";
      activity.getAppPreferences().edit().putString("mrufileuris", files).putString("lastfileuri", "file:///a.kdb").commit();
      bridge.updateLastOpenedFilesSection();
      assertEquals("javascript:androidUpdateLastOpenedFilesSection (\"" + b64(files.getBytes()) + "\",\"" + b64("file:///a.kdb".getBytes()) + "\");", lastUrl());
   }

   @Test
   public void getResourceStringAnswers() {
      assertEquals("The file does not exist.", bridge.getResourceString("file_doesnt_exist"));
   }

   @Test
   public void doOpenAppDatabaseOpensOrSaysItCannot() {
      item("Gone");
      bridge.doOpenAppDatabase("empty.kdb");
      click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEUTRAL);
      assertFalse(found("Gone"));
      bridge.doOpenAppDatabase("missing.kdb");
      assertEquals("Error opening the file missing.kdb.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
   }

   @Test
   public void startupWithoutPendingFileReopensWorkingCopy() {
      item("Kept");
      bridge.openDatabaseAtStartup();
      assertEquals("javascript:androidLoadDiagram (false);", lastUrl());
      assertTrue(found("Kept"));
   }

   @Test
   public void startupInFullEditionOpensPendingKdb() throws Exception {
      item("Viewed");
      File kdb = file(cache(), "viewed.kdb", workingCopy());
      bridge.openAppDatabase("empty.kdb");
      MainActivity.freeVersion = false;
      start(new Intent(ACTION_VIEW, Uri.fromFile(kdb)));
      assertTrue(found("Viewed"));
   }

   @Test
   public void licenceCheckedJobsAnswerNotLicensed() {
      grant();
      Runnable[] jobs = { () -> bridge.exportImage(b64(bytes(5)), true, "png"), bridge::openFile, () -> bridge.openMRUFile(0), bridge::sendFile, bridge::saveFile, bridge::saveFileAs };
      for (Runnable job : jobs) {
         job.run();
         AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
         assertEquals("This app is not licensed.", shadowOf(message).getMessage().toString());
         click(message, BUTTON_POSITIVE);
      }
      assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
      assertNull(fragment("savekdb"));
      assertNull(fragment("openkdb"));
      assertTrue(bridge.isIdle());
   }

   @Test
   public void freeSaveNoticeSavesToFixedFile() throws Exception {
      DialogFragment notice = saveDialogBeforeReopening();
      assertTrue(notice instanceof SaveFileNoticeDialog);
      File fixed = new File(notice.getArguments().getString("fileDir"), "knowledgebase.kdb");
      byte[] unsaved = workingCopy();
      click(notice, BUTTON_POSITIVE);
      assertArrayEquals(unsaved, Files.readAllBytes(fixed.toPath()));
      assertTrue(recent().contains(Uri.fromFile(fixed).toString()));
      assertFalse(found("Unsaved"));
      assertTrue(bridge.isIdle());
   }

   @Test
   public void freeSaveNoticeAsksBeforeOverwritingFixedFile() throws Exception {
      DialogFragment notice = saveDialogBeforeReopening();
      File fixed = file(new File(notice.getArguments().getString("fileDir")), "knowledgebase.kdb", bytes(3));
      byte[] unsaved = workingCopy();
      click(notice, BUTTON_POSITIVE);
      click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
      assertArrayEquals(bytes(3), Files.readAllBytes(fixed.toPath()));
      assertTrue(notice.isAdded());
      click(notice, BUTTON_POSITIVE);
      click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
      assertArrayEquals(unsaved, Files.readAllBytes(fixed.toPath()));
      assertFalse(found("Unsaved"));
      assertTrue(bridge.isIdle());
   }

   @Test
   public void freeOpenNoticeOpensFixedFileOnceItExists() throws Exception {
      item("Fixed");
      byte[] saved = workingCopy();
      bridge.openAppDatabase("empty.kdb");
      start(new Intent(ACTION_VIEW).setDataAndType(Uri.parse("content://docs/document/12"), "application/octet-stream"));
      DialogFragment notice = fragment("openkdb");
      assertTrue(notice instanceof OpenResultDialog);
      click(notice, BUTTON_POSITIVE);
      assertEquals(activity.getString(R.string.file_doesnt_exist), ShadowToast.getTextOfLatestToast());
      assertTrue(notice.isAdded());
      file(new File(notice.getArguments().getString("fileDir")), "knowledgebase.kdb", saved);
      click(notice, BUTTON_POSITIVE);
      assertTrue(found("Fixed"));
      assertTrue(bridge.isIdle());
   }

   @Test
   public void refusedFreeOpenNoticeGoesOnWithTheWorkingCopy() {
      item("Kept");
      start(new Intent(ACTION_VIEW, Uri.parse("file:///sdcard/other.kdb")));
      click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEUTRAL);
      click(fragment("openkdb"), BUTTON_NEGATIVE);
      assertTrue(found("Kept"));
   }

   @Test
   public void fullEditionSaverDialogSavesToNamedFile() throws Exception {
      MainActivity.freeVersion = false;
      DialogFragment saver = saveDialogBeforeReopening();
      assertTrue(saver instanceof FileSaverDialog);
      File named = new File(saver.getArguments().getString("initialDir"), "KnowledgeBase.kdb");
      click(saver, BUTTON_POSITIVE);
      assertTrue(named.length() > 0);
      assertTrue(recent().contains(Uri.fromFile(named).toString()));
      assertFalse(found("Unsaved"));
      assertTrue(bridge.isIdle());
   }

   @Test
   public void fullEditionCloudButtonSavesWherePickerSays() throws Exception {
      MainActivity.freeVersion = false;
      click(saveDialogBeforeReopening(), BUTTON_NEUTRAL);
      File target = new File(cache(), "cloud.kdb");
      result(startedForResult(6), RESULT_OK, Uri.fromFile(target));
      assertTrue(target.length() > 0);
      assertTrue(recent().contains("cloud.kdb"));
      assertFalse(found("Unsaved"));
      assertTrue(bridge.isIdle());
   }

   @Test
   public void cancelledSaveAtStartupGoesOnWithTheWorkingCopy() {
      for (boolean free : new boolean[] { true, false }) {
         MainActivity.freeVersion = free;
         item("Unsaved");
         start(new Intent(ACTION_VIEW, Uri.parse("file:///sdcard/other.kdb")));
         click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
         click(fragment("savekdb"), BUTTON_NEGATIVE);
         assertEquals("javascript:androidLoadDiagram (false);", lastUrl());
         assertTrue(found("Unsaved"));
         assertTrue(bridge.isIdle());
      }
   }

   @Test
   public void refusedPermissionStartsNothing() {
      job("savefile", b64(bytes(5)), "csv", "text/csv");
      assertEquals(7, answer(false));
      activity.onRequestPermissionsResult(7, new String[0], new int[0]);
      assertNull(nextForResult());
   }

   @Test
   public void resultWithoutDataOrCancelledDoesNothing() {
      grant();
      loadfile("openimage", ".png");
      IntentForResult picker = startedForResult(3);
      int from = urls().size();
      result(picker, RESULT_OK, null);
      assertEquals(from, urls().size());
      job("savefile", b64(bytes(5)), "csv", "text/csv");
      File target = new File(cache(), "never.csv");
      result(startedForResult(5), RESULT_CANCELED, Uri.fromFile(target));
      assertFalse(target.exists());
      assertTrue(bridge.isIdle());
   }
}
