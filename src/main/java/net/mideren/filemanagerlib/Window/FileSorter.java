/*
 * Builds one comparator for the chosen key and sorts the list in place with it, wrapping it in
 * reverseOrder for DESCENDING.
 */
package net.mideren.filemanagerlib.Window;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.mideren.filemanagerlib.Providers.ProviderFile;

/**
 * Sorts one level of a listing in place.
 */
public class FileSorter
{
    public static final int SORT_NAME = 0;
    public static final int SORT_SIZE = 1;
    public static final int SORT_DATE = 2;

    public static final int ASCENDING = 0;
    public static final int DESCENDING = 1;

    public static void sort(ArrayList<ProviderFile> files, final int sortBy, int sortDirection)
    {
        Comparator<ProviderFile> comparator = new Comparator<ProviderFile>()
        {
            @Override
            public int compare(ProviderFile a, ProviderFile b)
            {
                // Any sortBy other than SIZE or DATE sorts by display name, ignoring case, so
                // "a.txt" comes before "B.txt" when ascending.
                switch (sortBy)
                {
                    case SORT_SIZE:
                        return Long.compare(a.getFileSize(), b.getFileSize());
                    case SORT_DATE:
                        return Long.compare(a.getDate(), b.getDate());
                    default:
                        return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
                }
            }
        };

        // Only DESCENDING reverses the order; any other direction value sorts ascending.
        // Collections.sort is stable, so entries with equal keys keep their order.
        Collections.sort(files, sortDirection == DESCENDING ? Collections.reverseOrder(comparator) : comparator);
    }
}
