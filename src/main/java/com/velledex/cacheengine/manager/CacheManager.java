package com.velledex.cacheengine.manager;

/**
 * Notifications, toasts and overlays shown on behalf of the engine. Implemented by
 * util/NotificationOverlayManager.
 */
public interface CacheManager {
    void showVpnDisabledNotification();

    void showNotification(int id, String title, String text);

    void showNotificationWithUri(int id, String title, String text, boolean skipIfPresent, String uri);

    void showNotificationWithFlags(int id, String title, String text, int icon, int flags, boolean playSound);

    /**
     * Takes the id given to one of the show methods.
     */
    void cancelNotification(int id);

    void requestOverlayPermission(Object target);

    boolean isDevOverlayShown();

    void showDevOverlay();

    void hideDevOverlay();

    void setDevOverlayText(String text);

    void showBandwidthOverlay();

    void hideBandwidthOverlay();

    void setBandwidthOverlayText(String text);

    /**
     * Tells whether the screen is on, so callers can skip overlay updates while it is off.
     */
    boolean isScreenOn();

    void showToast(CharSequence message, int duration);
}
