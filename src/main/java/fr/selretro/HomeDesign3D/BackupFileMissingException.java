/*
 * Checked marker exception raised when the backup archive file cannot be opened for reading.
 */
package fr.selretro.HomeDesign3D;

class BackupFileMissingException extends Exception
{
}
