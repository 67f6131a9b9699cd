/*
 * Loads a semicolon-separated translation table from text/lan_trans.csv and maps each row's first
 * cell to the cell in the chosen language column. The first line is the header: the column whose
 * heading matches the language code is used, falling back to the "en" column. getText returns the
 * mapped text with %n and %r turned into line breaks and successive %@ placeholders filled from
 * its arguments, e.g. "%@ beats %@" with fills "A" and "B" gives "A beats B".
 */
package com.galmemex.foxandgeese.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.util.HashMap;

public class Translator {

    private HashMap<String, String> textMap = new HashMap<>();
    /**
     * Holds the text "null" until the constructor reads the header row, then the requested or
     * detected language code.
     */
    private String lan = "null";

    public Translator(String lan){

        FileHandle file;

        file = Gdx.files.internal("text/lan_trans.csv");

        try {
            int colIndex = -1;
            String[] lines = file.readString().split("\\n");
            for (String line : lines){
                if (colIndex == -1){

                    // Without a language argument, the first two letters of the device language
                    // are used, lowercased, so "en-US" becomes "en".
                    if (lan == null){
                        lan = GameManager.getI().getGameListener().getLanguage().toLowerCase().substring(0, 2);
                    }
                    this.lan = lan;

                    colIndex = getColIndex(line, lan);
                    if (colIndex == -1){
                        BBLogger.i("no system lan file found " + System.getProperty("user.language"));
                        colIndex = getColIndex(line, "en");
                    }
                }
                String[] texts = line.split(";");
                // The header row is stored too, under its first cell; a blank row or one shorter
                // than the chosen column is skipped.
                if (colIndex < texts.length) textMap.put(texts[0], texts[colIndex]);
            }

        } catch (Exception e) {
            BBLogger.e(e);
        }
    }

    public Translator(){
        this(null);
    }

    private int getColIndex(String line, String lan){
        String[] texts = line.split(";");
        for (int i = 0; i < texts.length; i++){
            // Header cells match after whitespace removal and uppercasing, so a heading " De "
            // selects language "de".
            if (texts[i].replaceAll("\\s+","").toUpperCase().equals(lan.replaceAll("\\s+","").toUpperCase())){
                return i;
            }
        }
        return -1;
    }

    /**
     * The one-argument form passes a single empty fill, so the first %@ in the text is removed.
     */
    public String getText(String name){return getText(name, "");}
    public String getText(String name, String... fills){
        String text = textMap.get(name);
        // Unknown keys yield an empty string, not null.
        if (text == null) {return ""; }
        text = text.replaceAll("%n", "\n");
        text = text.replaceAll("%r", "\r");
        try {
            if (!fills.equals("")){
                for (String replace: fills){
                    // Each fill replaces the next %@ in order; backslashes and dollar signs are
                    // stripped from fills because replaceFirst treats them specially in the
                    // replacement.
                    text = text.replaceFirst("%@",  replace.replace("\\", "").replace("$", ""));
                }
            }
        }catch (Exception e){
            // On a failed fill the text is returned with the placeholders replaced so far.
            BBLogger.i("text = "+name+", fill "+fills);
            BBLogger.e(e);
            return text;
        }

        if (text == null){
            return "";
        }
        return text;
    }

    public String getLan() {
        return lan;
    }
}
