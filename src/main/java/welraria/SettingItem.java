package welraria;

/**
 * One entry of a printer's settings list, as returned by Printer.getSettings.
 */
public class SettingItem {
}
