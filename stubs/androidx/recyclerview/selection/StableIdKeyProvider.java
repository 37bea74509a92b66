// Stand-in for androidx.recyclerview:recyclerview-selection (not served): StableIdKeyProvider, the members the SDK calls.
package androidx.recyclerview.selection;

import androidx.recyclerview.widget.RecyclerView;

/** Uses the adapter's stable item ids as selection keys. */
public final class StableIdKeyProvider extends ItemKeyProvider<Long> {
    private final RecyclerView recyclerView;

    public StableIdKeyProvider(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public Long getKey(int position) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        // Here any adapter position gets a key, whereas the library's provider knows only
        // positions whose views are attached.
        return adapter == null || position < 0 || position >= adapter.getItemCount() ? null : adapter.getItemId(position);
    }

    @Override
    public int getPosition(Long key) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null && key != null) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.getItemId(i) == key) return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
