package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

/** A release: the update group whose children are the packages of a release file. */
typealias ReleaseFileInfo = SoftwareUpdateGroup
