/*
 * Decides whether a pairing workaround is needed on this phone by checking Build.MODEL against two
 * fixed model sets, falling back to a flag in the default shared preferences. recordPairingDone
 * sets that flag and sends an analytics event carrying the model. After that, isWorkaroundNeeded
 * returns true only for models in the bad set and not in the good set. reset and isInitialized
 * forward to these two methods.
 */
package app.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.belrivio.core.shared.platform.Platform;

import java.util.HashSet;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

/**
 * Decides from known device models, and otherwise from a stored flag, whether the pairing
 * workaround is needed.
 */
public final class PairingQuirks {
    public static final Companion Companion = new Companion();
    private final SharedPreferences preferences;
    private final HashSet<String> knownGoodModels;
    private final HashSet<String> knownBadModels;

    public PairingQuirks(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        knownGoodModels = SetsKt.hashSetOf(new String[]{"", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", ""});
        knownBadModels = SetsKt.hashSetOf(new String[]{"", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", ""});
    }

    public final void recordPairingDone() {
        // apply writes to disk in the background, but the in-memory value is visible to getBoolean
        // at once.
        preferences.edit().putBoolean("", true).apply();
        Platform.INSTANCE.getAnalytics().trackEvent("", MapsKt.mapOf(TuplesKt.to("", Build.MODEL)));
    }

    /** The file store's reset: records that pairing was done on this phone. */
    public final void reset() {
        recordPairingDone();
    }

    /** Whether the workaround (high connection priority) is needed on this phone. */
    public final boolean isInitialized() {
        return isWorkaroundNeeded();
    }

    public final boolean isWorkaroundNeeded() {
        String model = Build.MODEL;
        // A model listed in both sets fails this check and is then treated as good by the next
        // one.
        if (knownBadModels.contains(model) && !knownGoodModels.contains(model)) {
            return true;
        }
        if (knownGoodModels.contains(model)) {
            return false;
        }
        // Any model in neither set needs the workaround until pairing has been recorded, since the
        // flag defaults to false.
        return !preferences.getBoolean("", false);
    }

    public static final class Companion {
        private Companion() {}
    }
}
