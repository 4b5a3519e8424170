package com.velledex.resources;

/**
 * Resource ids used by services and plain activities: layouts, view ids and the notification and network strings.
 * Every field reads the value of the generated {@link R} of this package; no id is numbered here.
 */
public final class ResourceIds {

    /**
     * Private constructors here and in each nested class stop instantiation; only the static
     * fields are meant to be read.
     */
    private ResourceIds() {
    }

    public static final class Layout {
        private Layout() {
        }

        public static final int permission_request_dialog = R.layout.permission_request_dialog;
    }

    /**
     * Layout and layout are separate classes because Java names are case-sensitive; each id is
     * reachable only through the class that declares it.
     */
    public static final class layout {
        private layout() {
        }

        public static final int boku_webview_activity = R.layout.boku_webview_activity;
    }

    public static final class id {
        private id() {
        }

        public static final int webView = R.id.webView;
    }

    /**
     * Ids of the strings used by the cellular, cache and wifi privacy notifications.
     */
    public static final class CellularStrings {
        private CellularStrings() {
        }

        public static final int cellular = R.string.cellular;
        public static final int notification_cache_content = R.string.notification_cache_content;
        public static final int notification_cache_header = R.string.notification_cache_header;
        public static final int wifi_privacy_notification_content_dcp_accessible = R.string.wifi_privacy_notification_content_dcp_accessible;
        public static final int wifi_privacy_notification_content_dcp_not_accessible = R.string.wifi_privacy_notification_content_dcp_not_accessible;
        public static final int wifi_privacy_notification_content_with_ssid = R.string.wifi_privacy_notification_content_with_ssid;
        public static final int wifi_privacy_notification_header = R.string.wifi_privacy_notification_header;
    }
}
