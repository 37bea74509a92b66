// Stand-in for androidx.recyclerview:recyclerview-selection (not served): ItemDetailsLookup, the members the SDK calls.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

/** Maps a touch event to the details (position and key) of the row under it. */
public abstract class ItemDetailsLookup<K> {

    public abstract ItemDetails<K> getItemDetails(MotionEvent e);

    public abstract static class ItemDetails<K> {
        public abstract int getPosition();

        public abstract K getSelectionKey();
    }
}
