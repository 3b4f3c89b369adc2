package in.delight.sonicvision.common;

import android.os.Environment;

/**
 * Names and places shared by the audio theme and custom sound features
 */
public class CommonVariables {
    // Folder on the external storage that holds Sonic Vision's files
    private static final String appFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SonicVision";

    // Prefix of the exported theme files and of their preferences
    public static String themeTitleBranding = "SonicVision-";

    // Exported theme files are written here
    public static String themesFolder = appFolder + "/Themes";

    // Custom sounds chosen by the user are copied here
    public static String soundsFolder = appFolder + "/Sounds/";

    // Extension of the files that hold the SharedPreferences of a theme
    public static String themesPreferencesExtention = ".xml";

    // Extension of an exported theme file
    public static String themeExtention = ".svtheme";
}
