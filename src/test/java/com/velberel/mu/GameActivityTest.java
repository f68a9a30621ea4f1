/*
 * Robolectric tests of what GameActivity does on launch with an older cache folder under the app's
 * external files directory. Each test seeds small files, launches the activity and checks which
 * paths were moved into a numbered backup folder under compat, which paths stayed, and that the
 * apk-code-cache-v2-1 marker stops a second move.
 */
package com.velberel.mu;

import static org.junit.Assert.*;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
  private final File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);

  private static Activity launch() {
    return Robolectric.buildActivity(GameActivity.class).setup().get();
  }

  /**
   * Creates parent folders so nested paths such as cache/lua/main.lua can be seeded. Writes eight
   * bytes with the version in the first byte, so seed(path, 1) writes 01 and then seven zero
   * bytes.
   */
  private File seed(String path, int version) throws IOException {
    var file = new File(dir, path);
    file.getParentFile().mkdirs();
    try (var output = new FileOutputStream(file)) {
      output.write(new byte[] {(byte) version, 0, 0, 0, 0, 0, 0, 0});
    }
    return file;
  }

  @Test
  public void launchMovesLegacyCacheIntoBackupOnce() throws IOException {
    String[] moved = {"lua/main.lua", "asm/a.dll", "bundle.ver", "version.ver",
        "assembly_record.ver", "assembly_version.ver", "12_3_456/x"};
    for (var name : moved) seed("cache/" + name, 0);
    // These must stay in place: a two-part numbered folder like 12_3 is left alone, while the
    // three-part 12_3_456 moves.
    var kept = new File[] {seed("cache/keep.ver", 0), seed("cache/12_3/x", 0)};
    launch();
    assertTrue(new File(dir, "apk-code-cache-v2-1").exists());
    var backups = new File(dir, "compat").listFiles();
    assertEquals(1, backups.length);
    assertTrue(backups[0].getName().matches("apk-code-1-[0-9]+"));
    for (var name : moved) assertTrue(name, new File(backups[0], name).exists());
    for (var file : kept) assertTrue(file.exists());

    // Once the marker exists, a newly seeded legacy file stays where it is and no second backup
    // appears.
    var lua = seed("cache/lua/main.lua", 0);
    launch();
    assertTrue(lua.exists());
    assertEquals(1, new File(dir, "compat").list().length);
  }

  @Test
  public void launchMigratesAgainWhenBundleVerReturnsWithOlderCache() throws IOException {
    // The marker is seeded at version 1, and the launch with version.ver at 1 leaves bundle.ver in
    // place; lowering version.ver to 0 makes the next launch migrate. Compat ends up with one
    // entry because the first launch made no backup.
    seed("apk-code-cache-v2-1", 1);
    var bundle = seed("cache/bundle.ver", 0);
    seed("cache/version.ver", 1);
    launch();
    assertTrue(bundle.exists());
    seed("cache/version.ver", 0);
    launch();
    assertFalse(bundle.exists());
    assertEquals(1, new File(dir, "compat").list().length);
  }

  @Test
  public void launchAbortsWhenBackupCannotBeMade() throws IOException {
    // A plain file named compat blocks the backup folder, and the launch is expected to fail
    // instead of moving anything.
    seed("compat", 0);
    assertThrows(IllegalStateException.class, GameActivityTest::launch);
  }

  @Test
  public void getAssetManagerReturnsRunningActivityAssets() {
    assertSame(launch().getAssets(), GameActivity.getAssetManager());
  }
}
