package sqlite;

import i.a.c.a.i_2;

public class LogLevels {
    static Integer readLogLevel(i_2 opts) {
        return (Integer) opts.a("logLevel");
    }

    static boolean isDebugLevel(int level) {
        // Levels are cumulative: any verbose level also counts as debug.
        return (level >= 1);
    }

    static boolean isVerboseLevel(int level) {
        return (level >= 2);
    }
}
