/*
 * Base for services that can move into and out of the foreground on both old and new platforms.
 * onCreate looks up startForeground and stopForeground by reflection and, when they are absent,
 * setForeground instead. The *Compat methods then call whichever was found, posting or cancelling
 * the notification themselves on the older path. Start intents with the foreground or background
 * action switch the mode, onDestroy leaves the foreground using the last notification id, and the
 * service asks to be restarted after being killed.
 */
package com.torvivio.lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import com.torvivio.lib.logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ForegroundService extends Service {

    private static final String TAG = ForegroundService.class.getSimpleName();

    //The *Signature arrays are all for reflection
    private static final Class[] setForegroundSignature = new Class[]{
            boolean.class};
    private static final Class[] startForegroundSignature = new Class[]{
            int.class, Notification.class};
    private static final Class[] stopForegroundSignature = new Class[]{
            boolean.class};

    private NotificationManager notificationManager;

    /**
     * Set in onCreate: either the start/stop pair or setForegroundMethod is non-null, and that
     * choice picks the path taken in the *Compat methods.
     */
    private Method setForegroundMethod;
    private Method startForegroundMethod;
    private Method stopForegroundMethod;

    //Up-to-date list of the arguments used when invoking set/start/stopForeground()
    private Object[] setForegroundArgs = new Object[1];
    private Object[] startForegroundArgs = new Object[2];
    private Object[] stopForegroundArgs = new Object[1];

    /**
     * Last id used to enter the foreground; onDestroy uses it to stop.
     */
    protected int notificationId = 0;

    /**
     * getMethod finds public methods, inherited ones included, on the runtime subclass. Finding
     * both new methods returns early and leaves setForegroundMethod null; if either is missing,
     * both are cleared and setForeground is tried. If setForeground is missing too,
     * IllegalStateException makes onCreate fail.
     */
    private void resolveForegroundMethods() {
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        try {
            startForegroundMethod =
                    getClass().getMethod("startForeground",
                            startForegroundSignature);
            stopForegroundMethod =
                    getClass().getMethod("stopForeground",
                            stopForegroundSignature);
            return;
        } catch (NoSuchMethodException e) {
            //Running on an older platform.
            startForegroundMethod = stopForegroundMethod = null;
        }
        try {
            setForegroundMethod =
                    getClass().getMethod("setForeground",
                            setForegroundSignature);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(
                    "OS doesn't have Service.startForeground OR Service.setForeground!");
        }
    }

    /**
     * A foreground intent stores its id extra (0 when absent) and shows its notification extra,
     * which may be null. A background intent stops with its own id extra and leaves notificationId
     * unchanged. Null intents, which a sticky restart can deliver, and other actions are ignored.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            if ("com.torvivio.action.FOREGROUND".equals(intent.getAction())) {
                notificationId = intent.getIntExtra("com.torvivio.action.EXTRA_NOTIFICATION_ID", 0);
                Notification notification = intent.getParcelableExtra("com.torvivio.action.EXTRA_NOTIFICATION");
                startForegroundCompat(notificationId, notification);
            } else if ("com.torvivio.action.BACKGROUND".equals(intent.getAction())) {
                int id = intent.getIntExtra("com.torvivio.action.EXTRA_NOTIFICATION_ID", 0);
                stopForegroundCompat(id);
            }
        }
    }

    /**
     * Invokes the given method on this service, logging any failure.
     */
    private void invokeMethod(Method method, Object[] args) {
        // Only reflective invocation errors are caught and logged; other runtime exceptions from
        // invoke still propagate.
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            Logger.error(TAG, "Unable to invoke method", e);
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "Unable to invoke method", e);
        }
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    protected void stopForegroundCompat(int id) {
        Logger.debug(TAG, "stopForegroundCompat");

        if (stopForegroundMethod != null) {
            // TRUE asks stopForeground to remove the notification as well.
            stopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(stopForegroundMethod, stopForegroundArgs);
        } else {
            //Fall back on the old API.
            notificationManager.cancel(id);
            setForegroundArgs[0] = Boolean.FALSE;
            invokeMethod(setForegroundMethod, setForegroundArgs);
        }
    }

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    protected void startForegroundCompat(int id, Notification notification) {
        Logger.debug(TAG, "startForegroundCompat");

        if (startForegroundMethod != null) {
            // The argument arrays are reused fields refilled on each call; the id is boxed to
            // Integer for the reflective call.
            startForegroundArgs[0] = id;
            startForegroundArgs[1] = notification;
            invokeMethod(startForegroundMethod, startForegroundArgs);
        } else {
            //Fall back on the old API.
            setForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(setForegroundMethod, setForegroundArgs);
            notificationManager.notify(id, notification);
        }
    }

    public void stopForegroundNotification(int id) {
        stopForegroundCompat(id);
    }

    /**
     * Records id so that onDestroy can stop with it; stopForegroundNotification does not reset it.
     */
    public void startForegroundNotification(int id, Notification notification) {
        notificationId = id;

        startForegroundCompat(id, notification);
    }

    /**
     * Overriding the onCreate() method to resolve the startForeground()
     * and stopForeground() methods
     */
    @Override
    public void onCreate() {
        super.onCreate();
        resolveForegroundMethods();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaves the foreground after super.onDestroy, using the last recorded id.
        stopForegroundCompat(notificationId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Older platforms deliver starts here; both entry points share handleIntent.
        handleIntent(intent);
    }

    /**
     * Overriding the onStartCommand() method to handle new intents received by
     * the Service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);

        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent.
        return START_STICKY;
    }
}
