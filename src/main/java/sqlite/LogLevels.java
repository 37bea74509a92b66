/*
 * Reads the "logLevel" call argument and treats level 1 or above as debug and 2 or above as
 * verbose.
 */
package sqlite;

import io.flutter.plugin.common.MethodCall;

public class LogLevels {
    static Integer readLogLevel(MethodCall opts) {
        return (Integer) opts.argument("logLevel");
    }

    static boolean isDebugLevel(int level) {
        return (level >= 1);
    }

    static boolean isVerboseLevel(int level) {
        return (level >= 2);
    }
}
