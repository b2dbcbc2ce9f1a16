/*
 * Two plain ints that listSubtree reads; nothing here checks their range.
 */
package net.mideren.filemanagerlib.Window;

/**
 * How a listing is sorted: sortBy is one of FileSorter's SORT_ values, sortDirection ASCENDING or
 * DESCENDING.
 */
public class SortOptions
{
    public int sortBy;
    public int sortDirection;
}
