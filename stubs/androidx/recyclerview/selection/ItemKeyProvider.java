// Stand-in for androidx.recyclerview:recyclerview-selection (not served): ItemKeyProvider, the members the SDK calls.
package androidx.recyclerview.selection;

/** Gives the selection key of an adapter position and the position of a key. */
public abstract class ItemKeyProvider<K> {

    public abstract K getKey(int position);

    public abstract int getPosition(K key);
}
