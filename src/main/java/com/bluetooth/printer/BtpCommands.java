/*
 * FONT_KANNADA is a style for setPrintFontStyle; a setter given a constant outside its own group
 * returns false.
 */
package com.bluetooth.printer;

/**
 * Printer settings for setAlignment, setPrintFontSize and setPrintFontStyle.
 */
public enum BtpCommands {
    LEFT_ALIGN,
    CENTER_ALIGN,
    FONT_SIZE_NORMAL,
    FONT_SIZE_DOUBLE_HEIGHT,
    FONT_SIZE_DOUBLE_WIDTH,
    FONT_SIZE_DOUBLE_W_H,
    FONT_STYLE_REGULAR,
    FONT_STYLE_BOLD,
    FONT_KANNADA
}
