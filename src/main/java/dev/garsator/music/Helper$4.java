package dev.garsator.music;

import android.widget.Toast;

final class Helper$4 implements Runnable {
    Helper$4() {
    }

    /**
     * Confirms an import and tells every list to reload.
     */
    public void run() {
        Toast.makeText(Application.applicationContext, "Импортировано", Toast.LENGTH_SHORT).show();
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateAllList, new Object[]{Integer.valueOf(0)});
    }
}
