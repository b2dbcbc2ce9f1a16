/*
 * Filled by VolumeList.getVolumes from one StorageVolume; Uuid may be null.
 */
package net.mideren.filemanagerlib.Providers;

/**
 * A storage volume of the device.
 */
public class Volume
{
    public String Uuid;
    public String Path;
    public String Name;
    public boolean Removable;
    public boolean Primary;
    public boolean Mounted;
}
