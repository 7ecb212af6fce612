/*
 * Maps a case-insensitive name to one of five alert styles, each carrying a font color string and
 * a background color string; NONE carries empty strings for both.
 */
package com.sydadex.fastfield.utility;

public enum AlertColor {
    NONE("", ""),
    SUCCESS("#468847", "#dff0d8"),
    INFO("#3a87ad", "#d9edf7"),
    WARNING("#c09853", "#fcf8e3"),
    ERROR("#b94a48", "#f2dede");

    private String bgColor;
    private String fontColor;

    /**
     * Parameters come font first and background second, so SUCCESS gets font "#468847" and
     * background "#dff0d8".
     */
    private AlertColor(String fContent, String bg) {
        bgColor = bg;
        fontColor = fContent;
    }

    /**
     * Returns null for blank or unrecognised names; otherwise it trims and matches the constant
     * name ignoring case, so " Warning " yields WARNING.
     */
    public static AlertColor getColor(String color) {
        if (!Utilities.stringIsBlank(color)) {
            color = color.trim();
            if (color.equalsIgnoreCase(AlertColor.SUCCESS.toString())) return AlertColor.SUCCESS;
            else if (color.equalsIgnoreCase(AlertColor.INFO.toString())) return AlertColor.INFO;
            else if (color.equalsIgnoreCase(AlertColor.WARNING.toString())) return AlertColor.WARNING;
            else if (color.equalsIgnoreCase(AlertColor.ERROR.toString())) return AlertColor.ERROR;
            else if (color.equalsIgnoreCase(AlertColor.NONE.toString())) return AlertColor.NONE;
        }
        return null;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }
}
