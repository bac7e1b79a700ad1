/*
 * Holds the saved on/off switches for optional extra mods.
 */
package fr.cylaria.launcher.settings;

public class AdditionalMods
{
    // BetterFPS
    public boolean betterfps = false;
}
