package jpos.ui;

import java.awt.Font;

import javax.swing.text.StyleContext;

/**
 * Central location for all fonts used throughout the application
 */
public class Fonts {

    /**
     * Used for the main header on all dialogs and forms
     */
    public static Font H1 = FallbackFont.generate(UIConstants.DEFAULT_FONT_NAME,Font.BOLD,24);
    /**
     * Used for primary labels and headers
     */
    public static Font H2 = FallbackFont.generate(UIConstants.DEFAULT_FONT_NAME,Font.PLAIN,18);
    /**
     * Used for secondary labels and headers
     */
    public static Font BoldH2 = FallbackFont.generate(UIConstants.DEFAULT_FONT_NAME,Font.BOLD,18);
    /**
     * General font used for input labels
     */
    public static Font PlainText = FallbackFont.generate(UIConstants.DEFAULT_FONT_NAME,Font.PLAIN,14);
    /**
     * General font used for labels that require emphasis
     */
    public static Font BoldText = FallbackFont.generate(UIConstants.DEFAULT_FONT_NAME,Font.BOLD,14);
    /**
     * For use on table cells where little space is available
     */
    public static Font SmallPlainText = FallbackFont.generate(UIConstants.DEFAULT_FONT_NAME,Font.PLAIN,12);

    /**
     * Rebuilds every style at the same sizes and weights under a new family. Components that
     * already called setFont keep their old font; only those created afterwards pick up the new
     * one.
     */
    public static void changeFontName(String fontName){
        H1 = FallbackFont.generate(fontName,Font.BOLD,24);
        H2 = FallbackFont.generate(fontName,Font.PLAIN,18);
        BoldH2 = FallbackFont.generate(fontName,Font.BOLD,18);
        PlainText = FallbackFont.generate(fontName,Font.PLAIN,14);
        BoldText = FallbackFont.generate(fontName,Font.BOLD,14);
        SmallPlainText = FallbackFont.generate(fontName,Font.PLAIN,12);
    }

    /**
     * Font obtained through the default StyleContext, which supplies glyph fallback
     */
    private static class FallbackFont extends Font {
        private FallbackFont(Font font) {
            super(font);
        }

        /**
         * Copies the StyleContext font into a FallbackFont via Font's copy constructor.
         */
        public static FallbackFont generate(String family, int style, int size) {
            StyleContext styleContext = StyleContext.getDefaultStyleContext();
            return new FallbackFont(styleContext.getFont(family, style, size));
        }
    }
}
