/*
 * Connects Android to Unity: it migrates an old on-disk Lua cache at startup, logs by level,
 * reports connectivity, sends messages to a Unity game object, and shows toasts and dialogs whose
 * answers go back to that object. The receiver name is shared static state: configure sets it, and
 * unityCall and answer read it. Every method except migrateLuaCache and log goes through
 * UnityPlayer.currentActivity, directly or through netStatus, so those methods need a live Unity
 * activity.
 */
package com.velberel.mu.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public final class BridgeManager {

  /**
   * Names the game object that UnitySendMessage targets, and calls after configure use the new
   * name.
   */
  private static String receiver = "UIRoot";

  private BridgeManager() {}

  public static void configure(String gameObject) {
    receiver = gameObject;
  }

  public static void migrateLuaCache(Activity activity) {
    File externalDir = activity.getExternalFilesDir(null);
    if (externalDir == null) externalDir = activity.getFilesDir();
    long apkVersion;
    try (InputStream input = activity.getAssets().open("version.ver")) {
      apkVersion = 0;
      // Builds a little-endian long from the first eight bytes, so bytes 0F 00 00 00 00 00 00 00
      // give 15; a missing or short asset aborts startup.
      for (int index = 0; index < 8; ++index) {
        int value = input.read();
        if (value < 0) throw new IOException("Truncated APK resource version");
        apkVersion |= (long) value << (index * 8);
      }
    } catch (IOException exception) {
      throw new IllegalStateException("Cannot read APK resource version", exception);
    }
    var sentinel = new File(externalDir, "apk-code-cache-v2-" + apkVersion);
    var legacyVersion = new File(externalDir, "cache/bundle.ver");
    var cacheVersion = new File(externalDir, "cache/version.ver");
    // -1 means unknown, which covers an absent file, a short file or a read error.
    long cachedVersion = -1;
    if (cacheVersion.exists()) {
      try (InputStream input = new FileInputStream(cacheVersion)) {
        cachedVersion = 0;
        for (int index = 0; index < 8; ++index) {
          int value = input.read();
          if (value < 0) {
            cachedVersion = -1;
            break;
          }
          cachedVersion |= (long) value << (index * 8);
        }
      } catch (IOException ignored) {
        // Unreadable cache state counts as an unknown version.
        cachedVersion = -1;
      }
    }
    // Skips migration when this APK version's sentinel exists and either bundle.ver is gone or the
    // cached version is at least the APK version; with a sentinel, bundle.ver, cached 14 and APK
    // 15, migration runs again.
    if (sentinel.exists() && (!legacyVersion.exists() || cachedVersion >= apkVersion)) return;

    // The timestamp gives each backup a distinct directory, so repeated migrations for one APK
    // version do not clash.
    var backup = new File(externalDir, "compat/apk-code-" + apkVersion + "-" + System.currentTimeMillis());
    try {
      // mkdirs returns false for an existing directory, hence the isDirectory check.
      if (!backup.mkdirs() && !backup.isDirectory())
        throw new IOException("Cannot create Lua cache backup");
      for (var name : new String[] {
        "lua", "asm", "bundle.ver", "version.ver",
        "assembly_record.ver", "assembly_version.ver"
      }) {
        var source = new File(externalDir, "cache/" + name);
        // Files are moved, not deleted, and a failed rename throws before the sentinel is written,
        // so the next launch tries again.
        if (source.exists() && !source.renameTo(new File(backup, name)))
          throw new IOException("Cannot migrate cache/" + name);
      }
      var cache = new File(externalDir, "cache").listFiles();
      if (cache != null) {
        for (var entry : cache) {
          // Only directories named as three digit groups joined by underscores, such as 1_0_13,
          // are moved.
          if (!entry.isDirectory() || !entry.getName().matches("[0-9]+_[0-9]+_[0-9]+")) continue;
          if (!entry.renameTo(new File(backup, entry.getName())))
            throw new IOException("Cannot migrate cached resource snapshot " + entry.getName());
        }
      }
      // Written last, so the sentinel exists only after every move succeeded.
      try (var output = new FileOutputStream(sentinel)) {
        output.write(1);
      }
    } catch (IOException exception) {
      throw new IllegalStateException("Lua 5.3 cache migration failed", exception);
    }
    Log.i("MU", "Migrated legacy Lua cache; original files preserved in " + backup);
  }

  public static void log(String message, int level) {
    // Levels 0, 1 and 4 log as errors, 2 as a warning, and any other value as info.
    if (level == 0 || level == 1 || level == 4) Log.e("MU", message);
    else if (level == 2) Log.w("MU", message);
    else Log.i("MU", message);
  }

  public static int netStatus() {
    var manager = (ConnectivityManager) UnityPlayer.currentActivity
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing ConnectivityManager counts as offline.
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    if (info == null || !info.isConnected()) return 0;
    // Gives 0 when not connected, 1 for mobile data and 3 for any other connected type.
    return info.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 3;
  }

  public static void unityCall(String payload) {
    UnityPlayer.UnitySendMessage(receiver, "OnAndroidCall", payload);
  }

  public static Object unityInvoke(String payload) {
    try {
      var command = new JSONObject(payload);
      var method = command.optString("method");
      // Only these two method names are handled, and unknown names and unparsable JSON both return
      // null.
      if ("networkStatus".equals(method) || "netStatus".equals(method)) return netStatus();
      Log.w("MU", "Unsupported synchronous platform command: " + method);
      return null;
    } catch (Exception exception) {
      Log.e("MU", "Invalid platform command", exception);
      return null;
    }
  }

  public static void toast(String message) {
    var activity = UnityPlayer.currentActivity;
    activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
  }

  public static void dialog(String payload, boolean needResult) {
    var activity = UnityPlayer.currentActivity;
    activity.runOnUiThread(() -> {
      try {
        // Parsing happens on the UI thread, so a bad payload is only logged and never reaches the
        // caller.
        var command = new JSONObject(payload);
        var builder = new AlertDialog.Builder(activity)
                          .setTitle(command.optString("title", "MU Mobile"))
                          .setMessage(command.optString("content", command.optString("message")))
                          .setPositiveButton(android.R.string.ok, (d, w) -> answer(command, true, needResult));
        if (needResult) {
          builder.setNegativeButton(android.R.string.cancel, (d, w) -> answer(command, false, true));
        }
        // Dismissing by back or outside touch reports false, and answer drops every outcome unless
        // needResult is set.
        builder.setOnCancelListener(d -> answer(command, false, needResult)).show();
      } catch (Exception exception) {
        Log.e("MU", "Cannot show platform dialog", exception);
      }
    });
  }

  private static void answer(JSONObject command, boolean accepted, boolean needResult) {
    if (!needResult) return;
    try {
      // Echoes the original command back with a boolean result added, sent to the receiver's Call
      // method.
      command.put("result", accepted);
      UnityPlayer.UnitySendMessage(receiver, "Call", command.toString());
    } catch (Exception exception) {
      Log.e("MU", "Cannot return dialog result", exception);
    }
  }
}
