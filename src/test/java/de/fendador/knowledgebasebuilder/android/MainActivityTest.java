package de.fendador.knowledgebasebuilder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

   @Test
   public void startsWithTheBridgeOnItsPageAndOpensTheEmptyKnowledgeBase() {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      ShadowWebView webView = shadowOf(activity.getWebView());
      assertEquals("file:///android_asset/index.html", webView.getLastLoadedUrl());
      JsBridge bridge = (JsBridge) webView.getJavascriptInterface("Android");
      assertEquals("0", bridge.processAction("{\"action\":\"getdatabaseid\"}"));
      bridge.openDatabaseAtStartup();
      assertTrue(bridge.processAction("{\"action\":\"getdatabaseid\"}").matches("\"[0-9a-f-]{36}\""));
   }
}
