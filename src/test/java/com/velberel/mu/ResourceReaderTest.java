/*
 * Tests readProtectedAsset on the test assets. An archive that starts with MURSC001 comes back
 * whole, while a missing, short or differently headed asset gives null.
 */
package com.velberel.mu;

import static org.junit.Assert.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceReaderTest {
  @Before
  public void launch() {
    Robolectric.buildActivity(GameActivity.class).setup();
  }

  @Test
  public void readsWholeArchive() throws IOException {
    // The expected bytes include the MURSC001 header, so the reader returns the asset unchanged
    // and does not strip the header.
    assertArrayEquals("MURSC001payload".getBytes(StandardCharsets.US_ASCII),
        ResourceReader.readProtectedAsset("archive.mursc"));
  }

  @Test
  public void missingShortOrForeignAssetGivesNull() throws IOException {
    for (var path : new String[] {"missing.mursc", "short.bin", "other.bin"})
      assertNull(path, ResourceReader.readProtectedAsset(path));
  }
}
