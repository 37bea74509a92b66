/*
 * Keeps a list of software components and sends each component's package and version text to
 * Platform.analytics as custom values. The registry starts with this library's own entry, built
 * from BuildInfo. A ComponentInfo built after Platform is initialized reports itself at once; one
 * built earlier is reported only by report() or reportAll.
 */
package com.belrivio.core.shared.platform

import app.atomic.AtomicLinkedList
import com.belrivio.core.shared.util.Version
import com.soywiz.klock.DateFormat
import com.soywiz.klock.DateTime
import unnamed.BuildInfo

class ComponentRegistry {
    val components = AtomicLinkedList<ComponentInfo>()

    init {
        // A version code of 0 marks the entry as a debug build and sets isOpenSource to true; any
        // other code gives "release".
        components.append(
            ComponentInfo(
                "BELRIVIO Core Library Shared", "com.belrivio.core.shared",
                if (BuildInfo.versionCode != 0) "release" else "debug", BuildInfo.versionCode == 0,
                BuildInfo.versionName, BuildInfo.versionCode, DateTime.fromUnix(BuildInfo.buildTime)
            )
        )
    }

    fun reportAll() {
        components.forEach { it.report() }
    }

    class ComponentInfo(
        val name: String,
        val packageName: String,
        val buildType: String,
        val isOpenSource: Boolean,
        versionString: String,
        val versionCode: Int?,
        val buildDate: DateTime?,
    ) {
        // Without a build date; Java cannot call a constructor that takes a DateTime.
        @JvmOverloads
        constructor(name: String, packageName: String, buildType: String, isOpenSource: Boolean, versionString: String, versionCode: Int? = null) :
            this(name, packageName, buildType, isOpenSource, versionString, versionCode, null)

        private val versionName: String = versionString

        init {
            if (Platform.isInitialized) {
                report()
            }
        }

        /**
         * For example, "5.0" with code 2349 gives "5.0-2349", and a null code gives just "5.0".
         */
        val versionString: String
            get() = if (versionCode != null) "$versionName-$versionCode" else versionName

        val version: Version
            get() = Version(versionString)

        fun report() {
            Platform.analytics.setCustomValue("component_${name}_package", packageName)
            Platform.analytics.setCustomValue("component_${name}_version", toString())
        }

        override fun toString(): String {
            val buildDate = buildDate ?: return "$name: $versionString"
            return "$name: $versionString built on ${buildDate.format(DateFormat.DEFAULT_FORMAT)}"
        }
    }
}
