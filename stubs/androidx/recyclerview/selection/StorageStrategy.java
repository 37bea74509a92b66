// Stand-in for androidx.recyclerview:recyclerview-selection (not served): StorageStrategy, the members the SDK calls.
package androidx.recyclerview.selection;

/** Names the key type of a selection; only Long keys are used. */
public final class StorageStrategy<K> {
    private final Class<K> type;

    private StorageStrategy(Class<K> type) {
        this.type = type;
    }

    public Class<K> getType() {
        return type;
    }

    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<>(Long.class);
    }
}
