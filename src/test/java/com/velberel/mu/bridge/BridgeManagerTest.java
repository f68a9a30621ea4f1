/*
 * Robolectric tests of BridgeManager's static calls while a GameActivity is running. They cover
 * log priorities, network status codes, JSON dispatch through unityInvoke, messages to the
 * receiver object, toasts and dialogs. Messages meant for the engine are read back from the lines
 * the UnityPlayer stub logs under the Unity tag.
 */
package com.velberel.mu.bridge;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.velberel.mu.GameActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeManagerTest {
  /**
   * Kept so tests can reach its system services, such as the connectivity shadow.
   */
  private GameActivity activity;

  @Before
  public void launch() {
    activity = Robolectric.buildActivity(GameActivity.class).setup().get();
  }

  @After
  public void resetReceiver() {
    // The receiver name is static and outlives a test, so it is put back to UIRoot, the name the
    // other tests expect by default.
    BridgeManager.configure("UIRoot");
  }

  /** What the Unity stand-in logged as handed to the engine. */
  private static List<String> sent() {
    // Each entry reads "receiver.method: message", which is how the stub formats it.
    return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
  }

  @Test
  public void logMapsLevelsToPriorities() {
    // Levels 0 and 1 are expected to log as ERROR, 2 as WARN, 3 as INFO, and 4, which is out of
    // that range, as ERROR again. The filter ignores other lines logged under MU.
    for (int level = 0; level <= 4; ++level) BridgeManager.log("level " + level, level);
    var priorities = ShadowLog.getLogsForTag("MU").stream()
        .filter(log -> log.msg.startsWith("level ")).map(log -> log.type).collect(Collectors.toList());
    assertEquals(List.of(Log.ERROR, Log.ERROR, Log.WARN, Log.INFO, Log.ERROR), priorities);
  }

  @Test
  public void netStatusAndUnityInvokeFollowActiveNetwork() {
    var connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
    // The expected codes are 1 for connected mobile, 3 for connected Wi-Fi, and 0 for a
    // disconnected or missing network. unityInvoke accepts both netStatus and networkStatus as the
    // method name.
    connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, TYPE_MOBILE, 0, true, true));
    assertEquals(1, BridgeManager.netStatus());
    assertEquals(1, BridgeManager.unityInvoke("{\"method\":\"netStatus\"}"));
    connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, TYPE_WIFI, 0, true, true));
    assertEquals(3, BridgeManager.unityInvoke("{\"method\":\"networkStatus\"}"));
    connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, TYPE_WIFI, 0, true, false));
    assertEquals(0, BridgeManager.netStatus());
    connectivity.setActiveNetworkInfo(null);
    assertEquals(0, BridgeManager.netStatus());
  }

  @Test
  public void unityInvokeAnswersNullToOtherMethodsAndBadJson() {
    // An unknown method name and text that is not JSON both give null instead of an exception.
    assertNull(BridgeManager.unityInvoke("{\"method\":\"vibrate\"}"));
    assertNull(BridgeManager.unityInvoke("not json"));
  }

  @Test
  public void unityCallGoesToConfiguredReceiver() {
    // The receiver is read at each call, so a later configure changes only the messages that
    // follow it.
    BridgeManager.unityCall("first");
    BridgeManager.configure("Hud");
    BridgeManager.unityCall("second");
    assertEquals(List.of("UIRoot.OnAndroidCall: first", "Hud.OnAndroidCall: second"), sent());
  }

  @Test
  public void toastShowsLongText() {
    BridgeManager.toast("Saved");
    assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
  }

  private static AlertDialog show(String payload, boolean needResult) {
    BridgeManager.dialog(payload, needResult);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void press(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    // Clicks run their handlers through the main looper, so it is idled before the results are
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void dialogWithoutResultHasDefaultTitleOkOnlyAndSendsNothing() {
    // When content and message are both present, content is expected to win. With no title given,
    // the dialog falls back to "MU Mobile".
    var dialog = show("{\"title\":\"Notice\",\"content\":\"Body\",\"message\":\"Other\"}", false);
    assertEquals("Notice", shadowOf(dialog).getTitle());
    assertEquals("Body", shadowOf(dialog).getMessage());
    dialog = show("{\"message\":\"Text\"}", false);
    assertEquals("MU Mobile", shadowOf(dialog).getTitle());
    assertEquals("Text", shadowOf(dialog).getMessage());
    // Without a result, only the OK button is visible.
    assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    assertFalse(dialog.isShowing());
    assertEquals(List.of(), sent());
  }

  @Test
  public void dialogWithResultSendsChoiceToReceiverCall() {
    // The payload is sent back to the receiver's Call method with result added: true for the
    // positive button, false for the negative one, and false for Back. For example, {"id":1}
    // becomes {"id":1,"result":true}.
    press(show("{\"id\":1}", true), AlertDialog.BUTTON_POSITIVE);
    press(show("{\"id\":2}", true), AlertDialog.BUTTON_NEGATIVE);
    show("{\"id\":3}", true).onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("UIRoot.Call: {\"id\":1,\"result\":true}", "UIRoot.Call: {\"id\":2,\"result\":false}",
        "UIRoot.Call: {\"id\":3,\"result\":false}"), sent());
  }
}
