/*
 * Pins Global's static helpers for currency, dates, splitting, capitals, lenient number and flag
 * parsing, e-mail checks and plural text, each with small input and output examples. The last test
 * saves a record and reads it back through the app instance, checks the default for an unknown
 * key, and checks the session token is non-empty and stable between calls.
 */
package com.norvivia.smartmall.rules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.norvivia.smartmall.AppTest;
import com.norvivia.smartmall.Global;

import org.junit.Test;

/** Global's text, number and date helpers, and the encrypted records it saves. */
public class GlobalRulesTest extends AppTest {

    @Test
    public void currencyDropsSeparatorsSignAndFraction() {
        // The fraction is cut off rather than rounded, since .75 gives 1,250 and not 1,251, while
        // the thousands comma stays; text with no number gives ₦0.
        assertEquals("\u20A61,250", Global.formatCurrency("\u20A61,250.75"));
        assertEquals("\u20A60", Global.formatCurrency("abc"));
    }

    @Test
    public void datesWithTimeDatesAloneAndOtherText() {
        // Seconds are dropped and the hour loses its leading zero, so 08:35:25 becomes 8:35 AM.
        assertEquals("21-Mar-2019 8:35 AM", Global.formatDate("2019-03-21 08:35:25"));
        assertEquals("21-Mar-2019", Global.formatDate("2019-03-21"));
        // Text that is not a date comes back unchanged.
        assertEquals("soon", Global.formatDate("soon"));
    }

    @Test
    public void splitKeepsEmptyPiecesAndLongDelimiters() {
        assertArrayEquals(new String[]{"a", "", "b"}, Global.split("a,,b", ","));
        // Unlike String.split, a trailing empty piece is kept.
        assertArrayEquals(new String[]{"a", ""}, Global.split("a,", ","));
        assertArrayEquals(new String[]{"a", "b"}, Global.split("a::b", "::"));
        assertArrayEquals(new String[]{"abc"}, Global.split("abc", ","));
    }

    @Test
    public void sentenceCaseCapitalisesEachRunOfLetters() {
        assertEquals("Hello World", Global.toSentenceCase("hELLO wORLD"));
        // A digit ends a run of letters, so the letter after it is capitalised too.
        assertEquals("Abc1Def", Global.toSentenceCase("abc1def"));
        // The flag decides whether capitals already inside a word survive.
        assertEquals("McDonald", Global.toSentenceCase("McDonald", true));
        assertEquals("Mcdonald", Global.toSentenceCase("McDonald", false));
        assertEquals("X", Global.toSentenceCase("x", true));
    }

    @Test
    public void numbersAndFlagsParseLeniently() {
        assertEquals(12, Global.getIntegerValue("12"));
        // Decimals are truncated, not rounded, and anything unreadable, null included, gives 0.
        assertEquals(12, Global.getIntegerValue("12.9"));
        assertEquals(0, Global.getIntegerValue("twelve"));
        assertEquals(0, Global.getIntegerValue(null));
        assertTrue(Global.toBoolean("TRUE"));
        assertTrue(Global.toBoolean("1"));
        // Only "true" in any case, or "1", counts as true.
        assertFalse(Global.toBoolean("yes"));
        assertFalse(Global.toBoolean(null));
    }

    @Test
    public void emailsAndPlurals() {
        assertTrue(Global.isValidEmailAddress("ada.obi@example.com"));
        assertTrue(Global.isValidEmailAddress("ada@mail.co.uk"));
        // A domain with no dot is refused.
        assertFalse(Global.isValidEmailAddress("ada@example"));
        assertFalse(Global.isValidEmailAddress("ada example.com"));
        assertEquals("1 day", Global.formatText(1, "day"));
        assertEquals("0 days", Global.formatText(0, "day"));
        // Only the word comes back, pluralised for a count of 2.
        assertEquals("items", Global.formatReturnText("2", "item"));
    }

    @Test
    public void recordsReadBackWhatWasSavedAndDefaultsOtherwise() {
        Global global = Global.getInstance();
        // The record mixes a newline, an apostrophe and a naira sign, so the round trip must keep
        // every character.
        String login = "[{\"firstname\":\"Ada\"},\n{\"name\":\"Ada's \u20A6 shop\"}]";
        global.saverec("login", login);
        assertEquals(login, global.readrec("login"));
        assertEquals("none", global.readrec("missing", "none"));

        String token = global.getSessionToken();
        assertNotEquals("", token);
        assertEquals(token, global.getSessionToken());
    }
}
