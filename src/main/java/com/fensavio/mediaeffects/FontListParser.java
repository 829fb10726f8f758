/*
 * Returns a list of SystemFont name and path pairs from one of two sources, never both. When
 * fonts.xml exists, it is read with XmlPullParser, and each named family contributes its first
 * font, located under /system/fonts. Otherwise the three font folders are walked recursively,
 * every .ttf or .otf file is taken, and the result is sorted by name. Read and parse errors
 * propagate to the caller as exceptions.
 */
package com.fensavio.mediaeffects;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the fonts installed on this device. Android names its font families in
 * /system/etc/fonts.xml; where that file is missing, every font file found in the font folders
 * is listed under its file name.
 */
public class FontListParser {

    private static final String FONTS_XML = "/system/etc/fonts.xml";
    private static final String SYSTEM_FONT_DIR = "/system/fonts";
    /**
     * Folders that do not exist are skipped, because listFiles returns null for them.
     */
    private static final String[] FONT_DIRS = {SYSTEM_FONT_DIR, "/usr/share/fonts", "/usr/local/share/fonts"};

    public static class SystemFont {
        public String name;
        public String path;

        public SystemFont(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }

    public static List<SystemFont> getSystemFonts() throws Exception {
        File fontsXml = new File(FONTS_XML);
        // The fonts.xml list keeps the file's order and is not sorted. Sorting applies only to the
        // folder scan.
        if (fontsXml.exists()) {
            return parseFontsXml(fontsXml);
        }
        List<SystemFont> fonts = new ArrayList<SystemFont>();
        for (String dir : FONT_DIRS) {
            addFontFiles(new File(dir), fonts);
        }
        Collections.sort(fonts, new Comparator<SystemFont>() {
            @Override
            public int compare(SystemFont a, SystemFont b) {
                // The comparison ignores case, so "arial" sorts before "Roboto". Files with the
                // same name in different folders all remain in the list.
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        return fonts;
    }

    /**
     * One entry per named family, with the family's first font file. Families without a name are
     * fallbacks for other scripts and are left out.
     */
    private static List<SystemFont> parseFontsXml(File fontsXml) throws Exception {
        List<SystemFont> fonts = new ArrayList<SystemFont>();
        InputStream in = new FileInputStream(fontsXml);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            // familyName is null outside any family and inside a family without a name attribute.
            // Fonts found there are skipped.
            String familyName = null;
            boolean familyHasFont = false;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if ("family".equals(parser.getName())) {
                        // getAttributeValue returns null when the attribute is absent.
                        familyName = parser.getAttributeValue(null, "name");
                        familyHasFont = false;
                    } else if ("font".equals(parser.getName()) && familyName != null && !familyHasFont) {
                        // readFontText consumes everything up to the font's end tag. trim then
                        // removes the whitespace around the file name, e.g. "\n
                        // Roboto-Regular.ttf  " becomes "Roboto-Regular.ttf".
                        String fileName = readFontText(parser).trim();
                        // The path is always built under /system/fonts, and the file's existence
                        // is not checked.
                        fonts.add(new SystemFont(familyName, new File(SYSTEM_FONT_DIR, fileName).getAbsolutePath()));
                        familyHasFont = true;
                    }
                } else if (eventType == XmlPullParser.END_TAG && "family".equals(parser.getName())) {
                    // Clears the name so font tags outside any family are not attributed to the
                    // last family.
                    familyName = null;
                }
                eventType = parser.next();
            }
        } finally {
            // The stream is closed even when parsing throws, and the exception still reaches the
            // caller.
            in.close();
        }
        return fonts;
    }

    /**
     * Must be called just after a font START_TAG, which is why depth starts at 1. Text inside
     * nested tags is ignored, and the method returns at the font's own END_TAG. For example,
     * <font>a<x>b</x>c</font> gives "ac".
     */
    private static String readFontText(XmlPullParser parser) throws Exception {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int type = parser.next();
            if (type == XmlPullParser.START_TAG) {
                depth++;
            } else if (type == XmlPullParser.END_TAG) {
                depth--;
            } else if (type == XmlPullParser.TEXT && depth == 1) {
                text.append(parser.getText());
            } else if (type == XmlPullParser.END_DOCUMENT) {
                // Stops at the end of the document so a truncated file cannot loop forever.
                break;
            }
        }
        return text.toString();
    }

    private static void addFontFiles(File dir, List<SystemFont> fonts) {
        // listFiles returns null for a path that is not a readable directory, and that path is
        // then skipped.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                addFontFiles(file, fonts);
            } else {
                String fileName = file.getName();
                String lower = fileName.toLowerCase();
                if (lower.endsWith(".ttf") || lower.endsWith(".otf")) {
                    // Both accepted extensions are four characters long, so cutting four removes
                    // exactly the extension, e.g. "Roboto.TTF" gives "Roboto".
                    fonts.add(new SystemFont(fileName.substring(0, fileName.length() - 4), file.getAbsolutePath()));
                }
            }
        }
    }
}
