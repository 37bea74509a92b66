/*
 * Lists the kinds an update can belong to: a package, hardware, or the app.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model;

public enum UpdateCategory
{
    PACKAGE,
    HARDWARE,
    APP;
    
}
