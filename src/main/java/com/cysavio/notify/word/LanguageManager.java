package com.cysavio.notify.word;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one word table per language, each read from the file &lt;dir&gt;/&lt;language&gt;.txt.
 */
public class LanguageManager {
    private static final LanguageManager instance = new LanguageManager();
    private final Map<String, LanguageWord> words = new HashMap<>();

    public static LanguageManager getInstance() {
        return instance;
    }

    /**
     * Never null: a language whose file is missing gets an empty table.
     */
    public synchronized LanguageWord loadWord(String language, String dir) {
        LanguageWord word = words.get(language);
        if (word == null) {
            word = new LanguageWord(language);
            words.put(language, word);
        }
        word.loadWord(dir + "/" + language + ".txt");
        return word;
    }
}
