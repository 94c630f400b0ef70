/*
 * Broadcast receiver that starts bar_Service with an explicit intent whenever any broadcast
 * reaches it, without checking the intent's action.
 */
package ru.zenrevia.barometr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootStartServise extends BroadcastReceiver {
    public BootStartServise() {    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentService = new Intent(context,bar_Service.class);
        context.startService(intentService);

    }

}
