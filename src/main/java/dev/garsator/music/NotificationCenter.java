/*
 * Holds one process-wide map from event id to its observers, guarded by synchronizing on that map.
 * Registering the same observer twice under one id keeps a single entry. A post copies the list
 * under the lock and then calls each delegate outside it, checking under the lock before each call
 * that the observer is still registered. An observer added during a post does not receive that
 * post.
 */
package dev.garsator.music;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's event bus. Observers register per id; a post reaches them synchronously on the posting
 * thread, in the order they were added.
 */
public class NotificationCenter {

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, Object... args);
    }

    /**
     * Ids are plain ints; poster and observers must use the same constant, and each value must be
     * unique for events to stay apart.
     */
    public static final int musicPlayerUpdate = 1;
    public static final int showAds = 2;
    public static final int updateAllList = 3;
    public static final int audiosLoadet = 4;
    public static final int postLoadet = 5;
    public static final int albumsLoadet = 6;
    public static final int pagesLoadet = 7;
    public static final int reInitFragments = 8;
    public static final int musicDownloadProgress = 9;
    public static final int countDownload = 10;
    public static final int errorVK = 11;
    public static final int showPlayer = 12;
    public static final int removeAudio = 13;
    public static final int updatePlayList = 14;
    public static final int finishPlayer = 15;
    // 16 is the frequent one: MainFragment leaves it out of its log.
    public static final int updateDuration = 16;
    public static final int requestPermission = 17;
    public static final int showMenu = 18;
    public static final int errorLoad = 19;
    public static final int updateFolder = 20;
    public static final int sizes = 21;
    public static final int selectFolder = 22;
    public static final int openFragment = 23;
    public static final int open_rate = 24;
    public static final int musicCoverLoadet = 25;
    public static final int iGet = 26;
    public static final int downloadNew = 27;
    public static final int START_ACTIVITY = 28;
    public static final int LOGOUT = 29;
    public static final int hiddenKeyboard = 30;

    private static final NotificationCenter Instance = new NotificationCenter();

    public static NotificationCenter getInstance() {
        return Instance;
    }

    /**
     * Once created, a list stays in the map even when emptied, which postNotificationName relies
     * on.
     */
    private final HashMap<Integer, ArrayList<Object>> observers = new HashMap<>();

    public void addObserver(Object observer, int id) {
        synchronized (observers) {
            ArrayList<Object> list = observers.get(id);
            if (list == null)
                observers.put(id, list = new ArrayList<>());
            // Duplicates are detected with equals, so a second add changes nothing and one
            // removeObserver fully unregisters.
            if (!list.contains(observer))
                list.add(observer);
        }
    }

    /**
     * Unknown observers and ids are ignored.
     */
    public void removeObserver(Object observer, int id) {
        synchronized (observers) {
            ArrayList<Object> list = observers.get(id);
            if (list != null)
                list.remove(observer);
        }
    }

    /**
     * Dispatches over a copy, so observers may add or remove during a dispatch; one removed
     * meanwhile is skipped.
     */
    public void postNotificationName(int id, Object... args) {
        Object[] copy;
        synchronized (observers) {
            ArrayList<Object> list = observers.get(id);
            // With no observers the post returns before copying anything.
            if (list == null || list.isEmpty())
                return;
            copy = list.toArray();
        }
        // Delegates run outside the lock, so other threads can register, remove or post while a
        // callback runs.
        for (Object observer : copy) {
            synchronized (observers) {
                // get(id) cannot be null here because lists are never removed from the map.
                if (!observers.get(id).contains(observer))
                    continue;
            }
            ((NotificationCenterDelegate) observer).didReceivedNotification(id, args);
        }
    }
}
