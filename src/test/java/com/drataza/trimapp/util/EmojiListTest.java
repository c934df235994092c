/*
 * Checks that EmojiList.hasEmojiString finds an emoji anywhere in a string, whether it takes a
 * surrogate pair or one char, and returns false for letters, digits, Hangul and punctuation.
 */
package com.drataza.trimapp.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmojiListTest {

    @Test
    public void hasEmojiStringFindsListedCodePointsAnywhere() {
        assertTrue(EmojiList.hasEmojiString("trip \uD83D\uDE00 2024")); // U+1F600, a surrogate pair
        assertTrue(EmojiList.hasEmojiString("ok\u263A")); // U+263A, one char
        assertFalse(EmojiList.hasEmojiString("Trip_2024 (1) 여행-é"));
    }
}
