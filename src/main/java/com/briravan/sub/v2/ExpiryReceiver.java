/*
 * Broadcast receiver that passes the receiving context to ExpiryReminder.INSTANCE.fire and ignores
 * the intent's contents.
 */
package com.briravan.sub.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ExpiryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ExpiryReminder.INSTANCE.fire(context);
    }
}
