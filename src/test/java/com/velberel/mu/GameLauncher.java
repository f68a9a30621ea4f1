/*
 * Reads the file named by the calls system property one line at a time. Fields in each line are
 * split on tabs. A line starting with tap presses a button on the latest dialog; any other line is
 * run as a static method found by reflection. After each step it prints a transcript of the step,
 * its result, any new toast text, and any newly shown dialog with its title, message and visible
 * buttons.
 */
package com.velberel.mu;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.velberel.mu.bridge.BridgeManager;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: launches GameActivity as Android does, then plays the engine scripts' part
 * with the calls in the file named by -Dcalls, and a person's taps on the dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
  @Test
  public void run() throws Exception {
    // Sends android.util.Log output to stdout, so the stub's Unity lines appear in the transcript
    // next to the steps that caused them.
    ShadowLog.stream = System.out;
    Robolectric.buildActivity(GameActivity.class).setup();
    for (var line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
      if (line.isBlank()) continue;
      var fields = line.split("\t");
      // Taken before the step so that only toasts and dialogs the step itself produces get
      // printed.
      int toasts = ShadowToast.shownToastCount();
      var dialog = ShadowAlertDialog.getLatestAlertDialog();
      System.out.println("> " + String.join(" ", fields));
      if (fields[0].equals("tap")) tap(dialog, fields[1]);
      else System.out.println("= " + call(fields));
      // Runs work the step posted to the main looper, such as showing a dialog or a toast or
      // running a click handler, before the checks below.
      shadowOf(Looper.getMainLooper()).idle();
      if (ShadowToast.shownToastCount() != toasts)
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
      var shown = ShadowAlertDialog.getLatestAlertDialog();
      // A dialog counts as new only if a different instance is now the latest and is still
      // showing. When no dialog was ever made, both values are null and nothing is printed.
      if (shown != dialog && shown.isShowing()) {
        System.out.println("dialog: " + shadowOf(shown).getTitle() + " | " + shadowOf(shown).getMessage());
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE})
          if (shown.getButton(button).getVisibility() == View.VISIBLE)
            System.out.println("  [" + shown.getButton(button).getText() + "]");
      }
    }
  }

  /**
   * Takes the first public static method, searching BridgeManager, then ResourceReader, then
   * GameActivity, whose name matches and whose parameter count is one less than the field count.
   * int and boolean parameters are parsed from their text and every other parameter gets the raw
   * string. For example, "log\tHi\t2" becomes log("Hi", 2). A void method reports "done", and a
   * byte[] result is shown by its length, such as "15 bytes".
   */
  private static Object call(String[] fields) throws Exception {
    for (var type : new Class<?>[] {BridgeManager.class, ResourceReader.class, GameActivity.class})
      for (var method : type.getMethods()) {
        var parameters = method.getParameterTypes();
        if (!method.getName().equals(fields[0]) || !Modifier.isStatic(method.getModifiers())
            || parameters.length != fields.length - 1) continue;
        var arguments = new Object[parameters.length];
        for (int index = 0; index < arguments.length; ++index) {
          var text = fields[index + 1];
          arguments[index] = parameters[index] == int.class ? Integer.valueOf(text)
              : parameters[index] == boolean.class ? Boolean.valueOf(text) : text;
        }
        var result = method.invoke(null, arguments);
        return method.getReturnType() == void.class ? "done"
            : result instanceof byte[] ? ((byte[]) result).length + " bytes" : result;
      }
    throw new IllegalArgumentException("No such call: " + fields[0]);
  }

  /**
   * Needs a dialog to have been shown. "back" presses Back, "ok" clicks the positive button, and
   * any other word clicks the negative one.
   */
  private static void tap(AlertDialog dialog, String button) {
    if (button.equals("back")) dialog.onBackPressed();
    else dialog.getButton(button.equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
  }
}
