/*
 * Enumerates the update targets, each with a start address, whether it is supported, and a chunk
 * size. Only Unknown is unsupported, and LargeDecoderFW alone uses a chunk size of 8 rather than
 * 4.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model;

public enum UpdateType
{
    FirmwareDecoder(0, true, 4),
    FirmwareMCU(0x0800C000, true, 4),
    Bootloader(0x08000000, true, 4),
    ScriptBLE(0, true, 4),
    LargeDecoderFW(0, true, 8),
    Release(0, true, 4),
    FirmwareTouch(0, true, 4),
    Unknown(0, false, 4);
    
    private final int startAddress;
    private final boolean supported;
    private final int chunkSize;
    
    UpdateType(int startAddress, boolean supported, int chunkSize)
    {
        this.startAddress = startAddress;
        this.supported = supported;
        this.chunkSize = chunkSize;
    }
    
    public final int getChunkSize()
    {
        return this.chunkSize;
    }
    
    public final boolean isSupported()
    {
        return this.supported;
    }
}
