/*
 * Three results, which tell a missing target from an existing file and from an existing folder.
 */
package net.mideren.filemanagerlib.Enums;

/**
 * What an existence check found at a target.
 */
public enum FileState
{
    NotFound,
    FileFound,
    FolderFound
}
