/*
 * Holds one language's text table. loadWord parses a file into a map from word id to WordData, and
 * getWord and format look entries up. format passes this object along so that params can point to
 * other words. The MD5 of the last parsed file is kept, so an unchanged file is not parsed again.
 */
package com.cysavio.notify.word;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class LanguageWord {
    private static final String TAG = "LanguageWord";
    protected final Map<String, WordData> wordDataMap;
    protected String filePath;
    protected String lastMd5;
    protected final String language;
    public LanguageWord(String language){
        this.language = language;
        wordDataMap = new HashMap<>();
        lastMd5 = "";
    }

    /**
     * Returns "" for an unknown id or a null entry, never null.
     */
    public String getWord(String key){
        if (wordDataMap.containsKey(key)){
            WordData wordData = wordDataMap.get(key);
            if (wordData != null) {

                return wordData.getWord();
            }
        }
        return "";
    }

    /**
     * Falls back to defaultValue both for missing ids and for ids whose text is empty.
     */
    public String getWord(String key, String defaultValue){
        String value = getWord(key);
        if (value == null || value.isEmpty()){
            return defaultValue;
        }
        return value;
    }

    public String format(String key, Object[] params){
        if (wordDataMap.containsKey(key)){
            WordData wordData = wordDataMap.get(key);
            if (wordData != null) {
                // The entry formats params with this table's language, so JSON params pick that
                // language's value and "wordId_" params resolve here.
                return wordData.format(params, this.language, this);
            }
        }
        return "";
    }

    public void loadWord(String filePath){
        Log.i(TAG, "start load word info " + language + " file path" + filePath);
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            Log.e(TAG, filePath + " is not file or not exist");
            return;
        }
        String md5 = calculateFileMd5(filePath);
        if (lastMd5.equalsIgnoreCase(md5)){
            Log.d(TAG, "last file is equals current file return");
            return;
        }
        lastMd5 = md5;
        this.filePath = filePath;
        // The digest and path are updated and the map is cleared before reading. A read error
        // partway through therefore leaves only the lines parsed so far.
        wordDataMap.clear();
        try(BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The "///" check has no trim, so an indented "///" line is not skipped.
                if (line.trim().isEmpty() || line.startsWith("///")) {
                    continue;
                }
                // Splits at the first space: "greet Hello {0}" gives the id "greet" and the text
                // "Hello {0}". A line with no space is dropped, and a repeated id keeps its later
                // line.
                String[] parts = line.split(" ", 2);
                if (parts.length == 2) {
                    WordData wordData = new WordData(parts[0], parts[1]);
                    wordDataMap.put(wordData.getWordId(), wordData);
                }
            }
        } catch (IOException e) {
            Log.e("LanguageWord", e.getMessage(), e);
        }

    }
    private static String calculateFileMd5(String filePath) {
        try  (FileInputStream inputStream = new FileInputStream(filePath)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }

            byte[] md5hash = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : md5hash) {
                hexString.append(String.format("%02x", b));
            }

            return hexString.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }
}
