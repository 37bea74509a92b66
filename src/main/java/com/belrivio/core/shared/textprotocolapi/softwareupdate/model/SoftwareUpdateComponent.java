/*
 * Describes one installable item of a software update: what it is, the version to install, its
 * UpdateType, whether it is required or forced, any error from installing it, and the update types
 * it depends on. Success is fixed once in the constructor from whether an error is present.
 * Equality and hashing use the same fields and leave the requirements set out. SoftwareUpdateGroup
 * extends it to hold child components.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model;

import com.belrivio.core.shared.util.Version;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class SoftwareUpdateComponent
{
    private final String name;
    private final Version installVersion;
    private final UpdateType type;
    private final boolean required;
    private final boolean forced;
    private final Throwable error;
    private final Set<UpdateType> requirements;
    /**
     * True exactly when error was null at construction, and it never changes because every field
     * is final.
     */
    private final boolean successful;
    
    public SoftwareUpdateComponent(String name, Version installVersion, UpdateType type, boolean required, boolean forced, Throwable error, Set<? extends UpdateType> requirements)
    {
        this.name = name;
        this.installVersion = installVersion;
        this.type = type;
        this.required = required;
        this.forced = forced;
        this.error = error;
        this.requirements = (Set<UpdateType>) requirements;
        this.successful = error == null;
    }
    
    /**
     * Fills in defaults for arguments whose bit is set in mask: 8 makes required true, 0x10 makes
     * forced false, 0x20 clears the error, and 0x40 uses an empty requirements set. Name, version
     * and type are always taken as given. Example: mask 0x28 with required false yields a required
     * component with no error, so successful is true.
     */
    public SoftwareUpdateComponent(String name, Version installVersion, UpdateType type, boolean required, boolean forced, Throwable error, Set requirements, int mask, DefaultConstructorMarker marker)
    {
        this(name, installVersion, type, (mask & 8) != 0 ? true : required, (mask & 0x10) != 0 ? false : forced,
                (mask & 0x20) != 0 ? null : error, (mask & 0x40) != 0 ? SetsKt.emptySet() : requirements);
    }
    
    public final Throwable getError()
    {
        return this.error;
    }
    
    public final Version getInstallVersion()
    {
        return this.installVersion;
    }

    public final Version getVersion()
    {
        return this.installVersion;
    }
    
    public final String getName()
    {
        return this.name;
    }
    
    public final UpdateType getType()
    {
        return this.type;
    }
    
    public final boolean isForced()
    {
        return this.forced;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if(!(obj instanceof SoftwareUpdateComponent))
        {
            return false;
        }
        SoftwareUpdateComponent other = (SoftwareUpdateComponent) obj;
        if(!Intrinsics.areEqual(this.name, other.name))
        {
            return false;
        }
        if(!Intrinsics.areEqual(this.installVersion, other.installVersion))
        {
            return false;
        }
        if(this.type != other.type)
        {
            return false;
        }
        if(this.required != other.required)
        {
            return false;
        }
        if(this.forced != other.forced)
        {
            return false;
        }
        // The requirements set takes no part in equality, which matches hashCode, since it also
        // leaves requirements out.
        return Intrinsics.areEqual(this.error, other.error) ? this.successful == other.successful : false;
    }
    
    public final boolean isRequired()
    {
        return this.required;
    }

    public final boolean isEnabled()
    {
        return this.required;
    }
    
    public final boolean isSuccessful()
    {
        return this.successful;
    }
    
    @Override
    public int hashCode()
    {
        // Combines the fields by the multiply-by-31 scheme in the same order as equals. name,
        // installVersion and type are dereferenced directly, while a null error contributes 0.
        int result = ((((this.name.hashCode() * 0x1F + this.installVersion.hashCode()) * 0x1F + this.type.hashCode()) * 0x1F + Boolean.valueOf(this.required).hashCode()) * 0x1F + Boolean.valueOf(this.forced).hashCode()) * 0x1F;
        int errorHash = 0;
        if(this.error != null)
        {
            errorHash = this.error.hashCode();
        }
        return (result + errorHash) * 0x1F + Boolean.valueOf(this.successful).hashCode();
    }
}
