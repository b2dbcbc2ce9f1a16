/*
 * Represents a location as an ordered list of ProviderFile entries from a provider root down to
 * the current item, and the last entry sets the provider id and the unique key. Static helpers
 * build a one-entry root path or an empty placeholder, and convert between absolute form, where
 * each entry holds its full parent directory, and relative form, where the root is blank and
 * children hold the path below it. The copy constructors reuse the same ProviderFile objects, so
 * setters called on a copy's entries also change the source path.
 */
package net.mideren.filemanagerlib.Providers;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProviderPath implements Parcelable
{
	private List<ProviderFile> _Paths;
    private String _SearchText;

    public ProviderPath()
	{
		_Paths = new ArrayList<ProviderFile>();
	}

    public ProviderPath(ProviderPath path)
	{
        _Paths = new ArrayList<ProviderFile>();

        if (path != null)
        {
            for (ProviderFile p : path.getFiles())
            {
                _Paths.add(p);
            }
        }
	}

    /**
     * count must lie between 0 and the source size, because subList throws otherwise; a count of 2
     * keeps the root and the first child.
     */
    public ProviderPath(ProviderPath path, int count)
	{
        _Paths = new ArrayList<ProviderFile>();

        if (path != null)
        {
            for (ProviderFile p : path.getFiles().subList(0, count))
            {
                _Paths.add(p);
            }
        }
	}

    /**
     * Needs provider 0 to be registered with a RootPathName: "/storage/emulated/0" gives parent
     * "/storage/emulated" and name "0", shown with the label Internal Storage.
     */
    public static ProviderPath createInternalStorageRoot(Context context)
    {
        // Provider id 0 is the internal storage provider
        IProvider provider = ProviderList.getInstance().getProviderById(0);
        File rootDir = new File(provider.getAccount().RootPathName);
        ProviderFile pf = new ProviderFile();
        pf.setParent(rootDir.getParent());
        pf.setFileName(rootDir.getName());
        pf.setLabel("Internal Storage");
        pf.setRoot(true);
        pf.setProviderId(0);
        pf.setDirectory(true);

        ProviderPath path = new ProviderPath();
        path.addFile(pf);

        return path;
    }

    /**
     * Its single entry has provider id -1, so getUniqueId returns "" for it.
     */
    public static ProviderPath createEmpty()
    {
        ProviderFile pf = new ProviderFile();
        pf.setProviderId(-1);

        ProviderPath path = new ProviderPath();
        path.addFile(pf);

        return path;
    }

	/**
	 * Makes a relative path absolute. Each later entry's relative full path is appended to the
	 * root path and split again into parent and name: root "/mnt/usb" with a child of parent
	 * "/docs" and name "a.txt" gives "/mnt/usb//docs/a.txt", which File normalizes to parent
	 * "/mnt/usb/docs". If the root lookup throws, rootFile stays File(""), so entry 0 gets an
	 * empty name and a null parent.
	 */
	public static ProviderPath resolvePaths(Context context, ProviderPath inPath)
	{
        ProviderPath path = new ProviderPath(inPath);
		IProvider provider = ProviderList.getInstance().getProviderById(path.getProviderId());
		File rootFile = new File("");

        try
        {
            rootFile = new File(provider.getRootFile(context).getFullPath());
        }
        catch (Exception e)
        {
        }
        path.getFile(0).setFileName(rootFile.getName());
		path.getFile(0).setParent(rootFile.getParent());

		for (int pos = 1; pos < path.getSize(); pos++)
		{
			File childFile = new File(rootFile.getPath() + '/' + path.getFile(pos).getFullPath());
			path.getFile(pos).setParent(childFile.getParent());
			path.getFile(pos).setFileName(childFile.getName());
		}

		return path;
	}

    /**
     * Strips the root's full path from every child: root "/mnt/usb" turns "/mnt/usb/docs/a.txt"
     * into "/docs/a.txt" with parent "/docs". replace removes every occurrence, not only the
     * leading one. The root ends with a null name and an empty parent, so its getFullPath is "".
     */
    public static ProviderPath toRelative(ProviderPath inPath)
    {
        ProviderPath path = new ProviderPath(inPath);
		String rootPath = path.getFile(0).getFullPath();

        path.getFile(0).setFileName(null);
        path.getFile(0).setParent("");

		for (int pos = 1; pos < path.getSize(); pos++)
		{
			File childFile = new File(path.getFile(pos).getFullPath().replace(rootPath, "").replace("//", "/"));
			path.getFile(pos).setParent(childFile.getParent());
			path.getFile(pos).setFileName(childFile.getName());
		}

        return path;
    }

	public ProviderFile getFile(int index)
	{
		return _Paths.get(index);
	}

	/**
	 * Throws IndexOutOfBoundsException on an empty path, and getLast does the same.
	 */
	public void removeLast()
	{
		_Paths.remove(_Paths.size() - 1);
	}

	public void addFile(ProviderFile file)
	{
        if (file != null)
		    _Paths.add(file);
	}

	public ProviderFile getLast()
	{
		return _Paths.get(_Paths.size() - 1);
    }

	public int getSize()
	{
		return _Paths.size();
	}

	protected List<ProviderFile> getFiles()
	{
		return _Paths;
	}

	/**
	 * Taken from the last entry, so on an empty path this throws.
	 */
	public int getProviderId()
	{
		return getLast().getProviderId();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Writes only the entry list, with each ProviderFile written through its own writeToParcel;
	 * _SearchText is not written and is null after unparcelling.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeValue(_Paths);
	}

    public String getSearchText()
    {
        return _SearchText;
    }

	@SuppressWarnings("unchecked")
	protected ProviderPath(Parcel in)
	{
		// readValue rebuilds the list written by writeValue and needs this class loader to create
		// each ProviderFile through its CREATOR.
		_Paths = (ArrayList<ProviderFile>) in.readValue(ProviderPath.class.getClassLoader());
	}

    /**
     * Root full path followed by each later entry's file name: root "/mnt/usb", then "docs" and
     * "a.txt", gives "/mnt/usb/docs/a.txt".
     */
    public String getFullPath()
    {
        String path;

        path = _Paths.get(0).getFullPath();
        for (int i = 1; i < _Paths.size(); i++)
            path += "/" + _Paths.get(i).getFileName();
        return path;
    }

    /**
     * Provider id of the last entry, a colon, and that entry's unique id, such as "2:abc123", or
     * "2:" when the unique id is empty.
     */
    public String getUniqueKey()
    {
        String key;

        if (getLast().getUniqueId() == null)
            key = getLast().getProviderId() + ":" + getFullPath();
        else
            key = getLast().getProviderId() + ":" + getLast().getUniqueId();

        return key;
    }

		public static final Parcelable.Creator<ProviderPath> CREATOR = new Parcelable.Creator<ProviderPath>()
		{
			@Override
			public ProviderPath createFromParcel(Parcel in)
			{
				return new ProviderPath(in);
			}

			@Override
			public ProviderPath[] newArray(int size)
			{
				return new ProviderPath[size];
			}
		};
}
