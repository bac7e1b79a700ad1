/*
 * Holds saved game options; ram starts at 1 until a loaded value replaces it.
 */
package fr.cylaria.launcher.settings;

public class GameSettings
{
    public int ram = 1;
}
