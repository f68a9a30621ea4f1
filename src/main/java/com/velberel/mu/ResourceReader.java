/*
 * Reads an asset fully into memory only when it begins with the eight-byte MURSC001 header, and
 * returns null for a missing asset or a wrong header.
 */
package com.velberel.mu;

import android.content.res.AssetManager;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
  private ResourceReader() {}

  public static byte[] readProtectedAsset(String path) throws IOException {
    InputStream input;
    try {
      // A missing asset yields null instead of throwing, while other I/O errors propagate to the
      // caller.
      input = UnityPlayer.currentActivity.getAssets().open(path, AssetManager.ACCESS_STREAMING);
    } catch (FileNotFoundException ignored) {
      return null;
    }
    try (InputStream archive = input) {
      byte[] magic = new byte[8];
      int read = 0;
      // Loops because one read may return fewer than eight bytes, and a stream shorter than the
      // header leaves read below 8.
      while (read < magic.length) {
        int count = archive.read(magic, read, magic.length - read);
        if (count <= 0) break;
        read += count;
      }
      byte[] expected = new byte[] {'M', 'U', 'R', 'S', 'C', '0', '0', '1'};
      if (read != magic.length) return null;
      for (int index = 0; index < magic.length; ++index)
        if (magic[index] != expected[index]) return null;
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // The header stays at the front of the result, so callers get the whole asset.
      output.write(magic);
      byte[] buffer = new byte[65536];
      int count;
      while ((count = archive.read(buffer)) != -1) output.write(buffer, 0, count);
      return output.toByteArray();
    } catch (FileNotFoundException ignored) {
      return null;
    }
  }
}
