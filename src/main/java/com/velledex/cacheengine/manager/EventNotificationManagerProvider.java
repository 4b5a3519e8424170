package com.velledex.cacheengine.manager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;

import javax.inject.Inject;

/**
 * Lets other apps register the broadcast action by which they are told of engine events (blocked
 * traffic, restricted SIM, needed permissions): insert adds the "action" value to
 * EVENT_NOTIFICATION_LISTENERS, delete removes it, query lists them.
 */
public class EventNotificationManagerProvider extends ContentProvider {
    static final String ACTION = "action";

    @Inject Preferences preferences;

    @Override
    public boolean onCreate() {
        // Content providers are created before Application.onCreate, so injection waits until the
        // first call.
        return true;
    }

    /**
     * Injects lazily on first use; later calls reuse the filled field.
     */
    private Preferences preferences() {
        if (preferences == null) {
            ((InjectionComponent) CacheHolder.INSTANCE.getCache(getContext().getApplicationContext()).load())
                    .injectEventNotificationProvider(this);
        }
        return preferences;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // One column, "action", with one row per registered action. Projection, selection and sort
        // order are ignored.
        final MatrixCursor cursor = new MatrixCursor(new String[]{ACTION});
        for (String action : preferences().getStringSet(PreferenceKey.EVENT_NOTIFICATION_LISTENERS)) {
            cursor.addRow(new Object[]{action});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Null values, a missing action or an empty action are rejected by returning null.
        final String action = values == null ? null : values.getAsString(ACTION);
        if (action == null || action.isEmpty()) {
            return null;
        }
        preferences().addToStringSet(PreferenceKey.EVENT_NOTIFICATION_LISTENERS, action);
        // The returned URI is the request URI with the action appended.
        return Uri.withAppendedPath(uri, action);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Actions to remove come only from selectionArgs; the selection string is ignored. Returns
        // how many were present and removed.
        int removed = 0;
        if (selectionArgs != null) {
            for (String action : selectionArgs) {
                if (preferences().removeFromStringSet(PreferenceKey.EVENT_NOTIFICATION_LISTENERS, action)) {
                    removed++;
                }
            }
        }
        return removed;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates are not supported; always reports zero rows changed.
        return 0;
    }
}
