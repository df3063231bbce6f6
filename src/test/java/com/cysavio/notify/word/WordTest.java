/*
 * Tests the notification word tables. LanguageManager loads and caches one <language>.txt per
 * language from a folder. LanguageWord maps each line's leading key to the rest of that line and
 * fills {n} placeholders. The asset helpers locate bundled files and copy one out only when the
 * existing copy's bytes differ. Every file is written to a temporary folder as UTF-8 before it is
 * loaded.
 */
package com.cysavio.notify.word;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cysavio.notify.data.AssetUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WordTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void wordTablesLoadAndReloadOnlyAChangedFile() throws Exception {
        File file = write("en.txt", "/// header\n1 Hello there\n\nnospace\n1 Hi\n");
        LanguageWord words = LanguageManager.getInstance().loadWord("en", folder.getRoot().getPath());
        assertSame(words, LanguageManager.getInstance().loadWord("en", folder.getRoot().getPath()));
        // A later line with the same key overrides the earlier one, so key 1 reads Hi, not Hello
        // there.
        assertEquals("Hi", words.getWord("1"));
        // A line with no space holds no word, and getWord returns an empty string for it, as it
        // does for any unknown key.
        assertEquals("", words.getWord("nospace"));
        assertEquals("fallback", words.getWord("2", "fallback"));

        words.wordDataMap.clear();
        // With the map cleared but the file unchanged, loadWord reads nothing back; only after the
        // file is rewritten does it reload.
        words.loadWord(file.getPath());
        assertEquals("", words.getWord("1"));
        write("en.txt", "1 Changed\n");
        words.loadWord(file.getPath());
        assertEquals("Changed", words.getWord("1"));

        // No fr.txt exists, so the fr table comes back empty rather than null.
        assertEquals("", LanguageManager.getInstance().loadWord("fr", folder.getRoot().getPath()).getWord("1"));
    }

    @Test
    public void wordsFormatWithPlainWordAndLanguageParams() throws Exception {
        write("zh.txt", "1 {0} won '{1}' {2}\n2 You got {0}\n3 {0} plain\ngold Gold\n");
        LanguageWord words = LanguageManager.getInstance().loadWord("zh", folder.getRoot().getPath());

        // With no params, the text comes back unformatted, braces and all.
        assertEquals("{0} plain", words.format("3", new Object[0]));
        // The quotes keep '{1}' literal and are themselves removed, so x is never placed and 5
        // fills {2}.
        assertEquals("Ann won {1} 5", words.format("1", new Object[]{"Ann", "x", 5}));
        // A wordId_ prefix turns the parameter into a word key, so wordId_gold becomes Gold.
        assertEquals("You got Gold", words.format("2", new Object[]{"wordId_gold"}));
        // A JSON parameter is picked by the table's language, and with no zh entry it becomes
        // empty.
        assertEquals("You got 金幣", words.format("2", new Object[]{new JSONObject("{\"zh\":\"金幣\",\"en\":\"coins\"}")}));
        assertEquals("You got ", words.format("2", new Object[]{new JSONObject("{\"en\":\"coins\"}")}));
        assertEquals("", words.format("9", new Object[]{"x"}));
    }

    @Test
    public void assetsAreFoundAndCopiedOnlyWhenTheCopyDiffers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("file:///android_asset/words.txt", AssetUtils.getAssetFilePath(context, "words.txt"));
        assertNull(AssetUtils.getAssetFilePath(context, "missing.txt"));

        File copy = new File(folder.getRoot(), "words.txt");
        FileUtil.copyAssetToTempIfNeeded(context, "words.txt", copy.getPath());
        byte[] asset = Files.readAllBytes(copy.toPath());
        assertTrue(new String(asset, "UTF-8").contains("1001 Hello"));
        // Setting an old timestamp and copying again shows that an identical copy is left
        // untouched.
        copy.setLastModified(1000);
        FileUtil.copyAssetToTempIfNeeded(context, "words.txt", copy.getPath());
        assertEquals(1000, copy.lastModified());

        // Differing bytes at the destination are overwritten with the asset's bytes.
        write("words.txt", "old");
        FileUtil.copyAssetToTempIfNeeded(context, "words.txt", copy.getPath());
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
    }
}
