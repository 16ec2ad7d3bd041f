/*
 * Checked marker exception raised when a restore is requested for an application version code
 * below 26.
 */
package fr.selretro.HomeDesign3D;

class UnsupportedVersionException extends Exception
{
}
