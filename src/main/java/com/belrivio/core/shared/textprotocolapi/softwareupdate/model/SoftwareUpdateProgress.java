/*
 * Holds the state of an update transfer: whether data is being sent, a percent value, the seconds
 * remaining, the UpdateType, and whether it is complete. Every field except complete can be
 * changed through setters, and copy builds a new instance from them. An optional estimated
 * duration is kept apart and takes no part in equality, hashing, copies or toString.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SoftwareUpdateProgress
{
    /**
     * Stays null until set. While null, getEstimatedDuration falls back to the remaining seconds.
     */
    private Integer estimatedDuration;
    private boolean sending;
    private int progressPercent;
    private long remainingTimeInSec;
    private UpdateType type;
    private final boolean complete;
    
    public SoftwareUpdateProgress(boolean sending, int progressPercent, long remainingTimeInSec, UpdateType type, boolean complete)
    {
        this.sending = sending;
        this.progressPercent = progressPercent;
        this.remainingTimeInSec = remainingTimeInSec;
        this.type = type;
        this.complete = complete;
    }
    
    public SoftwareUpdateProgress(boolean sending, int progressPercent, long remainingTimeInSec, UpdateType type)
    {
        this(sending, progressPercent, remainingTimeInSec, type, false);
    }

    /**
     * Bit 16 of mask replaces complete with false, and the other arguments are used as given.
     */
    public SoftwareUpdateProgress(boolean sending, int progressPercent, long remainingTimeInSec, UpdateType type, boolean complete, int mask, DefaultConstructorMarker marker)
    {
        this(sending, progressPercent, remainingTimeInSec, type, (mask & 16) != 0 ? false : complete);
    }
    
    /**
     * Each set bit keeps the current value of one field: 1 for sending, 2 for percent, 4 for
     * remaining seconds, 8 for type, and 0x10 for complete. Example: mask 0x1E with sending true
     * keeps everything else and switches sending on.
     */
    public static SoftwareUpdateProgress copy$default(SoftwareUpdateProgress progress, boolean sending, int progressPercent, long remainingTimeInSec, UpdateType type, boolean complete, int mask, Object unused)
    {
        return progress.copy((mask & 1) != 0 ? progress.sending : sending,
                (mask & 2) != 0 ? progress.progressPercent : progressPercent,
                (mask & 4) != 0 ? progress.remainingTimeInSec : remainingTimeInSec,
                (mask & 8) != 0 ? progress.type : type,
                (mask & 0x10) != 0 ? progress.complete : complete);
    }
    
    public final SoftwareUpdateProgress copy(boolean sending, int progressPercent, long remainingTimeInSec, UpdateType type, boolean complete)
    {
        return new SoftwareUpdateProgress(sending, progressPercent, remainingTimeInSec, type, complete);
    }
    
    /**
     * Creates an equal but separate instance. estimatedDuration is not carried over, so the copy
     * reports the remaining-seconds fallback.
     */
    public final SoftwareUpdateProgress copy()
    {
        return copy(this.sending, this.progressPercent, this.remainingTimeInSec, this.type, this.complete);
    }

    public final boolean isComplete()
    {
        return this.complete;
    }

    public final int getProgressPercent()
    {
        return this.progressPercent;
    }
    
    public final long getRemainingTimeInSec()
    {
        return this.remainingTimeInSec;
    }
    
    public final UpdateType getType()
    {
        return this.type;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        return obj instanceof SoftwareUpdateProgress ? this.sending == ((SoftwareUpdateProgress)obj).sending && this.progressPercent == ((SoftwareUpdateProgress)obj).progressPercent && this.remainingTimeInSec == ((SoftwareUpdateProgress)obj).remainingTimeInSec && Intrinsics.areEqual(this.type, ((SoftwareUpdateProgress)obj).type) && this.complete == ((SoftwareUpdateProgress)obj).complete : false;
    }
    
    public final int getEstimatedDuration()
    {
        // With no estimate set, remaining seconds of 0 or less give 1 and larger values are cast
        // to int. For example, remaining 90 gives 90, remaining 0 gives 1, and a set estimate of
        // 45 gives 45 whatever remains.
        return this.estimatedDuration == null ? (this.remainingTimeInSec <= 0L ? 1 : ((int)this.remainingTimeInSec)) : ((int)this.estimatedDuration);
    }
    
    public final int getPercent()
    {
        return getEstimatedDuration();
    }

    public final boolean isSending()
    {
        return this.sending;
    }
    
    public final void setProgressPercent(int v)
    {
        this.progressPercent = v;
    }
    
    @Override
    public int hashCode()
    {
        int result = ((this.sending ? 1 : 0) * 0x1F + this.progressPercent) * 0x1F;
        // Folds the long remaining time by xoring its upper and lower 32 bits and uses 0 for a
        // null type, which keeps the hash consistent with equals.
        return ((result + (((int)(this.remainingTimeInSec ^ this.remainingTimeInSec >>> 0x20)))) * 0x1F + (this.type == null ? 0 : this.type.hashCode())) * 0x1F + ((this.complete ? 1 : 0));
    }
    
    public final void setRemainingTimeInSec(long v)
    {
        this.remainingTimeInSec = v;
    }
    
    public final void setSending(boolean z)
    {
        this.sending = z;
    }
    
    public final void setType(UpdateType updateType)
    {
        this.type = updateType;
    }
    
    public final void setEstimatedDuration(Integer duration)
    {
        this.estimatedDuration = duration;
    }
    
    @Override
    public String toString()
    {
        return "SoftwareUpdateProgress(isSending=" + this.sending + ", progressPercent=" + this.progressPercent + ", remainingTimeInSec=" + this.remainingTimeInSec + ", type=" + this.type + ", complete=" + this.complete + ")";
    }
}
