/*
 * Checked marker exception raised when the backup archive to restore has zero length.
 */
package fr.selretro.HomeDesign3D;

class BackupFileEmptyException extends Exception
{
}
