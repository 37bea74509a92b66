// Stand-in for androidx.recyclerview:recyclerview-selection (not served): SelectionTracker, its Builder and
// SelectionPredicate, the members the SDK calls. A tap on a row toggles its key, within the predicate's limits.
package androidx.recyclerview.selection;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashSet;
import java.util.Set;

public class SelectionTracker<K> {
    private final RecyclerView recyclerView;
    private final ItemKeyProvider<K> keyProvider;
    private final SelectionPredicate<K> predicate;
    private final Set<K> selection = new LinkedHashSet<>();

    SelectionTracker(RecyclerView recyclerView, ItemKeyProvider<K> keyProvider, SelectionPredicate<K> predicate) {
        this.recyclerView = recyclerView;
        this.keyProvider = keyProvider;
        this.predicate = predicate;
    }

    public boolean hasSelection() {
        return !selection.isEmpty();
    }

    public boolean isSelected(K key) {
        return key != null && selection.contains(key);
    }

    public boolean select(K key) {
        if (selection.contains(key)) return false;
        if (!predicate.canSetStateForKey(key, true)) return false;
        if (!predicate.canSelectMultiple()) {
            for (K old : selection.toArray(newArray())) {
                deselect(old);
            }
        }
        selection.add(key);
        changed(key);
        return true;
    }

    public boolean deselect(K key) {
        if (!selection.contains(key) || !predicate.canSetStateForKey(key, false)) return false;
        selection.remove(key);
        changed(key);
        return true;
    }

    public boolean clearSelection() {
        if (selection.isEmpty()) return false;
        selection.clear();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        return true;
    }

    @SuppressWarnings("unchecked")
    private K[] newArray() {
        return (K[]) new Object[0];
    }

    private void changed(K key) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int position = keyProvider.getPosition(key);
        if (adapter != null && position != RecyclerView.NO_POSITION) adapter.notifyItemChanged(position);
    }

    /** Decides which keys may change state and whether more than one may be selected. */
    public abstract static class SelectionPredicate<K> {
        public abstract boolean canSetStateForKey(K key, boolean nextState);

        public abstract boolean canSetStateAtPosition(int position, boolean nextState);

        public abstract boolean canSelectMultiple();
    }

    public static final class Builder<K> {
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private SelectionPredicate<K> predicate = new SelectionPredicate<K>() {
            @Override public boolean canSetStateForKey(K key, boolean nextState) { return true; }
            @Override public boolean canSetStateAtPosition(int position, boolean nextState) { return true; }
            @Override public boolean canSelectMultiple() { return true; }
        };

        /**
         * The selection id and storage strategy are ignored here, whereas the library's Builder
         * requires a non-empty id and uses both to save and restore the selection with instance
         * state.
         */
        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                       ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
        }

        public Builder<K> withSelectionPredicate(SelectionPredicate<K> predicate) {
            this.predicate = predicate;
            return this;
        }

        public SelectionTracker<K> build() {
            final SelectionTracker<K> tracker = new SelectionTracker<>(recyclerView, keyProvider, predicate);
            final GestureDetector taps = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
                    if (details == null || details.getSelectionKey() == null) return false;
                    K key = details.getSelectionKey();
                    // Here any tap toggles, even with nothing selected; in the library a tap while
                    // nothing is selected starts a selection only in the item's selection hotspot.
                    return tracker.isSelected(key) ? tracker.deselect(key) : tracker.select(key);
                }
            });
            recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    taps.onTouchEvent(e);
                    return false;
                }
            });
            return tracker;
        }
    }
}
