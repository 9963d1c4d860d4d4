/*
 * Receives the REFRESH_WIDGETS action and calls RadarWidgetUtil.requestImmediateRefresh with true;
 * any other intent, including a null one, is ignored.
 */
package com.pelbenia.hookscan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class HookScanWidgetRefreshReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null && "com.pelbenia.hookscan.REFRESH_WIDGETS".equals(intent.getAction())) {
      RadarWidgetUtil.requestImmediateRefresh(context, true);
    }
  }
}
