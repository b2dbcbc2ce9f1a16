/*
 * Describes one file or directory entry of a provider: its location as a parent string plus a file
 * name, an optional provider-side id and parent id, a display label, flags and sizes. ProviderPath
 * chains these entries from a root down to the current item. Identity comes from getUniqueId,
 * which prefers Id over the joined path, while getKey groups entries by provider and parent.
 * Parcel transfer keeps only some of the fields, so the others fall back to defaults on the
 * receiving side.
 */
package net.mideren.filemanagerlib.Providers;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class ProviderFile implements Parcelable
{
    public static final int ADD = 1;
    public static final int DELETE = 2;
    public static final int MOVE_FROM = 3;
    public static final int MOVE_TO = 4;
    public static final int REFRESH = 5;

	private int ProviderId;
    public String Error;
    private String ParentId;
    private String Parent;
    private String FileName;
    private String Label;
    /**
     * Gson skips transient fields, and ProviderList.addShortcut stores a ProviderPath as Gson
     * JSON, so these values are not saved there; the Parcel code is separate and does write
     * FileSize and Date.
     */
    private transient boolean IsSelected;
    private String Id;
    private boolean IsDirectory;
    private transient boolean IsHidden;
    private transient boolean IsReadOnly;
    private boolean IsRoot;
    private transient boolean Overwrite;
    private ProviderPath Path;
    private transient long FileSize;
    private transient long Date;
    private transient long BytesCopied;

	public ProviderFile()
	{
	}

	/**
	 * Copies every field except Error, Label, IsSelected, IsRoot and Overwrite, which keep their
	 * defaults; Path is copied as a reference, so both objects point to the same ProviderPath.
	 */
	public ProviderFile(ProviderFile pf)
	{
		Path = pf.Path;
		ProviderId = pf.ProviderId;
		Parent = pf.Parent;
        ParentId = pf.ParentId;
		Id = pf.Id;
		FileName = pf.FileName;
        FileSize = pf.FileSize;
    	Date = pf.Date;
		IsDirectory = pf.IsDirectory;
		IsHidden = pf.IsHidden;
		IsReadOnly = pf.IsReadOnly;
        BytesCopied = pf.BytesCopied;
	}

    public void setId(String id)
    {
        Id = id;
    }

    public void setParentId(String parentId)
    {
        ParentId = parentId;
    }

    public void setLabel(String label)
    {
        Label = label;
    }

    public void setParent(String parent)
    {
        Parent = parent;
    }

    public String getParent()
    {
        return Parent;
    }

	public void setFileSize(long size)
	{
    	FileSize = size;
	}

    public int getProviderId()
    {
        return ProviderId;
    }

	public void setFileName(String name)
	{
    	FileName = name;
	}

	public void setDirectory(boolean isDirectory)
	{
		IsDirectory = isDirectory;
	}

	public void setDate(long date)
	{
    	Date = date;
	}

	public String getFileName()
	{
		return FileName;
	}

	public void setHidden(boolean isHidden)
	{
		IsHidden = isHidden;
	}

	/**
	 * Joins with File.separatorChar: Parent "/storage/emulated" and FileName "0" give
	 * "/storage/emulated/0"; with only Parent set the result is Parent, with only FileName set it
	 * is FileName, and with neither it is "".
	 */
	public String getFullPath()
	{
		String fullPath = "";

        if (Parent == null)
        {
            if (FileName != null)
                fullPath = FileName;
        }
        else if (FileName == null)
            fullPath = Parent;
        else
		    fullPath = Parent + File.separatorChar + FileName;

		return fullPath;
	}

    /**
     * A non-null ParentId wins over Parent; the result is null only when both are null.
     */
    public String getParentKey()
    {
        return (ParentId == null ? Parent : ParentId);
    }

    /**
     * Falls back from Label to FileName and then to "", so the result is never null.
     */
    public String getDisplayName()
    {
        return (Label == null ? (FileName == null ? "" : FileName) : Label);
    }

    /**
     * Never returns null: "" for the -1 placeholder or when neither Id nor both Parent and
     * FileName are set; with Id null, Parent "/sdcard" and FileName "a.txt" the result is
     * "/sdcard/a.txt".
     */
    public String getUniqueId()
    {
        String uniqueId;

        // Provider id -1 marks an empty placeholder entry
        if (getProviderId() == -1)
            uniqueId = "";
        else
        {
            if (Id != null)
                uniqueId = Id;
            else
            {
                if (Parent != null && FileName != null)
                    uniqueId = Parent + File.separatorChar + FileName;
                else
                    uniqueId = "";
            }
        }
        return uniqueId;
    }

	public boolean isDirectory()
    {
        return IsDirectory;
    }

    public void setRoot(boolean isRoot)
    {
        IsRoot = isRoot;
    }

    public boolean isHidden()
    {
        return IsHidden;
    }

	public boolean isSelected()
    {
        return IsSelected;
    }

    public void setSelected(boolean isSelected)
    {
        IsSelected = isSelected;
    }

    public void setPath(ProviderPath path)
    {
        Path = path;
    }

    public ProviderPath getPath()
    {
        return Path;
	}

    public void setProviderId(int providerId)
    {
        ProviderId = providerId;
    }

    /**
     * Provider id, a colon and the parent key: ParentId "p1" on provider 3 gives "3:p1", an empty
     * key gives "3:", and with ParentId and Parent both null, string concatenation gives "3:null".
     */
    public String getKey()
    {
        String key;

        if (this.getParentKey() == null)
            key = ProviderId + ":" + this.getParent();
        else if (!this.getParentKey().equals(""))
            key = ProviderId + ":" + this.getParentKey();
        else
            key = ProviderId + ":";

        return key;
    }

    public boolean isRoot()
    {
        return IsRoot;
    }

    public void setOverwrite(boolean overwrite)
    {
        Overwrite = overwrite;
    }

    public boolean isOverwrite()
    {
        return Overwrite;
    }

	public long getFileSize()
	{
		return FileSize;
	}

	public long getDate()
	{
		return Date;
	}

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Each value goes through writeValue, which tags it with its type, and the order here must
     * match the reads in ProviderFile(Parcel) exactly; Path is written as a nested Parcelable.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeValue(Path);
        out.writeValue(ProviderId);
        out.writeValue(Parent);
        out.writeValue(ParentId);
        out.writeValue(FileName);
        out.writeValue(Label);
        out.writeValue(FileSize);
        out.writeValue(Date);
        out.writeValue(Id);
        out.writeValue(IsDirectory);
        out.writeValue(IsRoot);
    }

    /**
     * Reads values in the order writeToParcel wrote them. The class loader is needed to rebuild
     * the nested ProviderPath. The Integer, Long and Boolean casts unbox, and this works because
     * those slots are always written from primitive fields, so they are never null.
     */
    protected ProviderFile(Parcel in)
    {
        ClassLoader cl = ProviderFile.class.getClassLoader();

        Path = (ProviderPath)in.readValue(cl);
        ProviderId = (Integer) in.readValue(cl);
        Parent = (String)in.readValue(cl);
        ParentId = (String)in.readValue(cl);
        FileName = (String)in.readValue(cl);
        Label = (String)in.readValue(cl);
        FileSize = (Long)in.readValue(cl);
        Date = (Long)in.readValue(cl);
        Id = (String)in.readValue(cl);
        IsDirectory = (Boolean)in.readValue(cl);
        IsRoot = (Boolean)in.readValue(cl);
    }

    /**
     * Android's Parcel machinery finds this static field by name to rebuild ProviderFile objects
     * and arrays.
     */
    public static final Creator<ProviderFile> CREATOR = new Creator<ProviderFile>() {

        @Override
        public ProviderFile createFromParcel(Parcel source)
        {
            return new ProviderFile(source);
        }

        @Override
        public ProviderFile[] newArray(int size)
        {
            return new ProviderFile[size];
        }
    };
}
