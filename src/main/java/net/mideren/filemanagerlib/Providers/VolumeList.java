/*
 * Reads the StorageManager's volumes into Volume objects and keeps the last result for
 * getAllVolumes. Volumes without a directory are skipped. getVolumes must be called before
 * getAllVolumes returns anything, since the kept list starts empty.
 */
package net.mideren.filemanagerlib.Providers;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.util.ArrayList;

/**
 * The device's storage volumes, as the StorageManager reports them.
 */
public class VolumeList
{
    private static VolumeList _This;
    private ArrayList<Volume> _Volumes = new ArrayList<Volume>();

    /**
     * Created on first use; synchronized so that two threads cannot create two instances.
     */
    public static synchronized VolumeList getInstance()
    {
        if (_This == null)
        {
            _This = new VolumeList();
        }

        return _This;
    }

    /**
     * Reads the volumes anew; getAllVolumes returns this list until the next call.
     */
    public ArrayList<Volume> getVolumes(Context context)
    {
        ArrayList<Volume> volumes = new ArrayList<Volume>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        for (StorageVolume storageVolume : storageManager.getStorageVolumes())
        {
            // a volume that is not mounted has no directory, and is left out
            if (storageVolume.getDirectory() == null)
            {
                continue;
            }

            Volume volume = new Volume();
            // Can be null, for example on the primary emulated storage;
            // AccountStore.findIndexByUuid returns -1 for a null uuid.
            volume.Uuid = storageVolume.getUuid();
            volume.Path = storageVolume.getDirectory().getPath();
            volume.Name = storageVolume.getDescription(context);
            volume.Removable = storageVolume.isRemovable();
            volume.Primary = storageVolume.isPrimary();
            // Only the exact MEDIA_MOUNTED state counts, so a volume mounted read-only gets
            // Mounted false.
            volume.Mounted = Environment.MEDIA_MOUNTED.equals(storageVolume.getState());
            volumes.add(volume);
        }
        // The kept list is replaced, not changed, so a list handed out earlier stays as it was.
        _Volumes = volumes;

        return volumes;
    }

    public ArrayList<Volume> getAllVolumes()
    {
        return _Volumes;
    }
}
