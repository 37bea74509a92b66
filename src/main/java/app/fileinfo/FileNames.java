package app.fileinfo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Get file names.
 */
public final class FileNames {

    public static final FileNames INSTANCE = new FileNames();

    private FileNames() {
    }

    /**
     * Get the display name of the file, or the last path segment of the uri if none is found.
     *
     * @param context The context used to query the content resolver.
     * @param uri     The uri to query for the actual file.
     */
    @Nullable
    public final String getDisplayName(@NotNull Context context, @NotNull Uri uri) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uri, "uri");
        // Only DISPLAY_NAME is read below, and its index is looked up by name, so the order and
        // repeats of this projection do not matter.
        String[] columns = {
                OpenableColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA,
                OpenableColumns.DISPLAY_NAME
        };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, columns, null, null, null);
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // Only the first row is used. An empty cursor or a null name falls through to the
                // last path segment of the uri.
                if (cursor.moveToFirst()) {
                    String string = cursor.getString(nameIndex);
                    if (string != null) {
                        // There is no finally block, so every exit closes the cursor itself: the
                        // early return, the fallback and the rethrow.
                        cursor.close();
                        return string;
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // This is null when the uri has no path segments.
            return uri.getLastPathSegment();
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            // Query failures reach the caller after the cursor is closed.
            throw th;
        }
    }
}
