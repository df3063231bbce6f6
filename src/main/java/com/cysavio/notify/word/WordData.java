/*
 * One entry of a language table: a word id and its text, which format fills through MessageFormat
 * after resolving each param.
 */
package com.cysavio.notify.word;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WordData {
     protected final String word;
     protected final String wordId;

     public WordData(String wordId, String word){
          this.word = word;
          this.wordId = wordId;
     }

     public String getWordId() { return wordId; }
     public String getWord() { return word; }
     public String format(Object[] params, String language, LanguageWord languageWord){
          // With no params the text is returned raw, so MessageFormat quoting such as '' is not
          // processed.
          if (params == null || params.length == 0){
               return this.word;
          }
          List<Object> paramsList = new ArrayList<>();
          for (Object param : params){
               paramsList.add(parseParams(param, language, languageWord));
          }
          return MessageFormat.format(this.word, paramsList.toArray());
     }
     /**
      * With language "en", "wordId_gold" becomes languageWord.getWord("gold"). A JSONObject
      * {"en":"Bob"} becomes "Bob", or "" if it has no "en". Other types pass through for
      * MessageFormat to format.
      */
     protected Object parseParams(Object param, String language, LanguageWord languageWord){
          if (param instanceof String){
               String value = (String) param;
               if (value.startsWith("wordId_")){
                    return languageWord.getWord(value.replace("wordId_", ""));
               }
               return value;
          }else if(param instanceof JSONObject){
               JSONObject jsonObject = (JSONObject) param;
               return jsonObject.optString(language, "");
          }
          return param;
     }
}
