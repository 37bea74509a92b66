/*
 * Models a component that contains other components, where either several or just one of them may
 * be selected. Besides the inherited fields, it keeps the child list and the subset of children
 * that must be installed. When that subset is not given, it is derived from the children's
 * required flags according to multiSelect. A group never carries its own requirements set, because
 * it always passes the empty default to the parent.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model;

import com.belrivio.core.shared.util.Version;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SoftwareUpdateGroup
    extends SoftwareUpdateComponent
{
    private final boolean multiSelect;
    private final List<SoftwareUpdateComponent> children;
    private final List<SoftwareUpdateComponent> requiredChildren;
    
    public SoftwareUpdateGroup(String name, Version installVersion, UpdateType type, boolean required, boolean forced, Throwable error, boolean multiSelect, List<? extends SoftwareUpdateComponent> children, List<? extends SoftwareUpdateComponent> requiredChildren)
    {
        // Mask 0x40 makes the parent constructor use an empty requirements set, so the null passed
        // here is never stored.
        super(name, installVersion, type, required, forced, error, null, 0x40, null);
        this.multiSelect = multiSelect;
        this.children = (List<SoftwareUpdateComponent>) children;
        this.requiredChildren = (List<SoftwareUpdateComponent>) requiredChildren;
    }
    
    /**
     * Applies defaults by mask bit: 8 sets required to true, 0x10 sets forced to false, 0x20
     * clears the error, 0x40 sets multiSelect to false, 0x80 gives no children, and 0x100 derives
     * requiredChildren from the already defaulted multiSelect and children. Example: mask 0x1C0
     * gives a single-select group with null children, so requiredChildren is null too.
     */
    public SoftwareUpdateGroup(String name, Version installVersion, UpdateType type, boolean required, boolean forced, Throwable error, boolean multiSelect, List children, List requiredChildren, int mask, DefaultConstructorMarker marker)
    {
        this(name, installVersion, type, (mask & 8) != 0 ? true : required, (mask & 0x10) != 0 ? false : forced,
                (mask & 0x20) != 0 ? null : error, (mask & 0x40) != 0 ? false : multiSelect,
                (mask & 0x80) != 0 ? null : children,
                (mask & 0x100) != 0
                        ? SoftwareUpdateGroup.defaultRequiredChildren((mask & 0x40) != 0 ? false : multiSelect, (mask & 0x80) != 0 ? null : children)
                        : requiredChildren);
    }
    
    // All required children when several can be selected, otherwise just the first required one.
    private static List defaultRequiredChildren(boolean multiSelect, List children)
    {
        List result;
        if(multiSelect)
        {
            if(children == null)
            {
                result = null;
            }
            else
            {
                // Multi-select keeps every required child in its original order, and the result
                // may be empty when no child is required.
                List filtered = new ArrayList<>();
                Iterator iterator = children.iterator();
                while(iterator.hasNext())
                {
                    Object child = iterator.next();
                    if(((SoftwareUpdateComponent)child).isRequired())
                    {
                        filtered.add(child);
                    }
                }
                result = filtered;
            }
        }
        else
        {
            if(children == null)
            {
                result = null;
            }
            else
            {
                // Single-select returns a one-element list holding the first required child in
                // iteration order. If no child is required this throws NoSuchElementException, so
                // the defaulting constructor needs at least one required child for a single-select
                // group.
                Iterator iterator = children.iterator();
                SoftwareUpdateComponent child;
                do
                {
                    if(!iterator.hasNext())
                    {
                        throw new NoSuchElementException("Collection contains no element matching the predicate.");
                    }
                    child = (SoftwareUpdateComponent) iterator.next();
                }
                while(!child.isRequired());
                result = child == null ? null : CollectionsKt.listOf(child);
            }
        }
        return result;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if(!(obj instanceof SoftwareUpdateGroup))
        {
            return false;
        }
        if(!super.equals(obj))
        {
            return false;
        }
        SoftwareUpdateGroup other = (SoftwareUpdateGroup) obj;
        // requiredChildren is left out of both equals and hashCode, so groups compare by the
        // inherited fields, multiSelect and children.
        return this.multiSelect == other.multiSelect ? Intrinsics.areEqual(this.children, other.children) : false;
    }
    
    public final boolean isMultiSelect()
    {
        return this.multiSelect;
    }

    public final boolean isSequential()
    {
        return this.multiSelect;
    }
    
    @Override
    public int hashCode()
    {
        int result = (super.hashCode() * 0x1F + Boolean.valueOf(this.multiSelect).hashCode()) * 0x1F;
        // A null children list adds nothing to the hash, which agrees with equals treating two
        // null lists as equal.
        return this.children == null ? result : result + this.children.hashCode();
    }
    
    public final List<SoftwareUpdateComponent> getRequiredChildren()
    {
        return this.requiredChildren;
    }
    
    public final List<SoftwareUpdateComponent> getChildren()
    {
        return this.children;
    }
}
