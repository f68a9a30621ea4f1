/*
 * Runs the Lua cache migration before Unity starts, and exposes the current Unity activity's
 * assets statically.
 */
package com.velberel.mu;

import android.content.res.AssetManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.velberel.mu.bridge.BridgeManager;

public final class GameActivity extends UnityPlayerActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Any migration failure throws IllegalStateException and stops activity creation.
    BridgeManager.migrateLuaCache(this);
    super.onCreate(savedInstanceState);
  }

  public static AssetManager getAssetManager() {
    return UnityPlayer.currentActivity.getAssets();
  }
}
