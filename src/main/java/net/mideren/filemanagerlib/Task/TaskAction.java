/*
 * Lists the kinds of step that a TaskOperation's type can name.
 */
package net.mideren.filemanagerlib.Task;

/**
 * What one operation of a task does.
 */
public enum TaskAction
{
    DELETE,
    RENAME,
    COPY,
    OVERWRITE,
    CREATE_DIRECTORY
}
