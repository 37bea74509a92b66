package com.belrivio.core.shared.platform;

import com.belrivio.core.shared.util.Version;

import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Holds the components that are reported as analytics properties. The shared library registers
 * itself as the first component on construction.
 */
public final class ComponentRegistry
{
    private final e.m.c.b.b.c_2<Component> components = new e.m.c.b.b.c_2<>();
    private final e.m.c.b.b.c_2<Component> additionalComponents = new e.m.c.b.b.c_2<>();
    
    public ComponentRegistry()
    {
        unnamed.BuildInfo buildInfo = unnamed.BuildInfo.INSTANCE;
        // A version code of zero marks a debug build. Both the build type and the debug flag are
        // derived from that one check.
        Component component = new Component("BELRIVIO Core Library Shared", "com.belrivio.core.shared",
                buildInfo.getVersionCode() != 0 ? "release" : "debug", buildInfo.getVersionCode() == 0,
                buildInfo.getVersionName(), Integer.valueOf(buildInfo.getVersionCode()),
                e.n.b.c_2.i(buildInfo.getBuildTime()), null);
        e.m.c.b.b.g_2.k(this.components, component, false, 2, null);
    }
    
    public final e.m.c.b.b.c_2<Component> getComponents()
    {
        return this.components;
    }
    
    /**
     * Sends every registered component again. A component created before the platform was
     * initialized is reported only through this method.
     */
    public final void reportAll()
    {
        Iterator<Component> iterator = this.components.iterator();
        while(iterator.hasNext())
        {
            iterator.next().report();
        }
    }

    public static final class Component
    {
        private final String name;
        private final String packageName;
        private final String buildType;
        private final boolean debug;
        private final String versionName;
        private final Integer versionCode;
        private final e.n.b.c_2 buildDate;

        private Component(String name, String packageName, String buildType, boolean debug, String versionName,
                Integer versionCode, e.n.b.c_2 buildDate)
        {
            this.name = name;
            this.packageName = packageName;
            this.buildType = buildType;
            this.debug = debug;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.buildDate = buildDate;
            // Reporting needs the platform's analytics, so a component built before initialization
            // skips it here.
            if (Platform.INSTANCE.isInitialized())
            {
                report();
            }
        }

        public Component(String name, String packageName, String buildType, boolean debug, String versionName,
                Integer versionCode, e.n.b.c_2 buildDate, int mask, DefaultConstructorMarker marker)
        {
            // Bits 0x20 and 0x40 mark the version code and the build date as omitted, which leaves
            // them null.
            this(name, packageName, buildType, debug, versionName, (mask & 0x20) != 0 ? null : versionCode,
                    (mask & 0x40) != 0 ? null : buildDate);
        }

        public Component(String name, String packageName, String buildType, boolean debug, String versionName,
                Integer versionCode, e.n.b.c_2 buildDate, DefaultConstructorMarker marker)
        {
            this(name, packageName, buildType, debug, versionName, versionCode, buildDate);
        }

        public final e.n.b.c_2 getBuildDate()
        {
            return this.buildDate;
        }

        /**
         * For example, name "1.2" with code 45 gives "1.2-45". Without a code, only the name is
         * returned.
         */
        public final String getVersionString()
        {
            if (this.versionCode != null)
            {
                return this.versionName + "-" + this.versionCode;
            }
            return this.versionName;
        }

        public final Version getVersion()
        {
            return new Version(getVersionString(), false, 2, null);
        }

        public final String getName()
        {
            return this.name;
        }

        public final String getPackageName()
        {
            return this.packageName;
        }

        public final void report()
        {
            Platform platform = Platform.INSTANCE;
            // Both property keys are built from the component name, so two components with the
            // same name overwrite each other's values.
            platform.getAnalytics().setProperty("component_" + this.name + "_package", this.packageName);
            platform.getAnalytics().setProperty("component_" + this.name + "_version", toString());
        }

        @Override
        public String toString()
        {
            // Without a build date, the text leaves out the "built on" part.
            e.n.b.c_2 buildDate = this.buildDate;
            String text;
            if (buildDate != null)
            {
                String formattedDate = e.n.b.c_2.q(buildDate.O(), e.n.b.a.m.a());
                text = this.name + ": " + getVersionString() + " built on " + formattedDate;
            }
            else
            {
                text = this.name + ": " + getVersionString();
            }
            return text;
        }
    }
}
