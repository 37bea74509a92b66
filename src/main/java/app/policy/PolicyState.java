/*
 * Lists the states a policy can be in, each with an allowed flag and an enabled flag fixed at
 * construction.
 */
package app.policy;

/**
 * State of a policy, each with two flags.
 */
public enum PolicyState {
    /**
     * Flags are read in the order (allowed, enabled), so this state is not allowed but enabled.
     */
    ACTIVE_WHITELIST(false, true),

    ACTIVATED(true, true),

    DISABLED(true, false),

    DISABLED_BLACKLIST(false, false),

    UNSUPPORTED(false, false);


    private final boolean allowed;
    private final boolean enabled;

    PolicyState(boolean allowed, boolean enabled) {
        this.allowed = allowed;
        this.enabled = enabled;
    }
}
