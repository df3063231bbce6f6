/*
 * Checks that MJsonObject and MJsonArray return null, zero or false rather than throwing when they
 * are given bad text, missing keys, wrong types or out-of-range indexes.
 */
package com.cysavio.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MJsonTest {
    @Test
    public void objectGivesItsDefaultsOnBadInput() {
        MJsonObject bad = new MJsonObject("not json");
        assertTrue(bad.isNull());
        assertEquals(0, bad.length());
        assertNull(bad.toString());

        MJsonObject json = new MJsonObject("{\"name\":\"ann\",\"list\":\"[1,2]\",\"nested\":[3]}");
        assertEquals(0, json.getInt("name"));
        assertEquals(0, json.getLong("missing"));
        assertEquals(0, json.getDouble("name"), 0);
        assertFalse(json.getBool("name"));
        assertNull(json.getString("missing"));
        assertNull(json.getObj("missing"));
        assertNull(json.getArray("name"));
        // getArray also parses a string that holds an array, so "[1,2]" gives two elements, just
        // as a real array does.
        assertEquals(2, json.getArray("list").length());
        assertEquals(1, json.getArray("nested").length());
        // NaN is not valid JSON, so this put leaves no key and has() stays false.
        json.put("nan", Double.NaN);
        assertFalse(json.has("nan"));
    }

    @Test
    public void arrayGivesItsDefaultsOnBadInput() {
        MJsonArray bad = new MJsonArray("{");
        assertTrue(bad.isNull());
        assertEquals(0, bad.length());
        assertNull(bad.toString());

        MJsonArray array = new MJsonArray("[\"a\",{\"k\":1}]");
        assertEquals(0, array.getInt(0));
        assertEquals(0, array.getDouble(5), 0);
        assertFalse(array.getBool(0));
        assertNull(array.getString(5));
        assertNull(array.getObj(0));
        // getMObj gives null for a string element, but wraps an object element so that getInt
        // works on it.
        assertNull(array.getMObj(0));
        assertEquals(1, array.getMObj(1).getInt("k"));
        array.put(new MJsonObject());
        assertEquals(3, array.length());
    }
}
