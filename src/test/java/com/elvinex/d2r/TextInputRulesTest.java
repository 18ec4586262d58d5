/*
 * Tests TextInputRules.normalize for quantity, name and free-text fields, and the codes nameError
 * returns.
 */
package com.elvinex.d2r;

import static com.elvinex.d2r.TextInputRules.nameError;
import static com.elvinex.d2r.TextInputRules.normalize;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextInputRulesTest {
  /** The dialog re-applies normalize until the field stops changing: once must be enough. */
  private static String once(String text, int maxLen, boolean isName, int qtyMax) {
    String n = normalize(text, maxLen, isName, qtyMax);
    assertEquals(n, normalize(n, maxLen, isName, qtyMax));
    return n;
  }

  @Test
  public void quantityIsDigitsWithoutLeadingZerosCappedAtMax() {
    // Non-digits are dropped and so are leading zeros, though a lone 0 stays; 20 digits clamp to
    // 99 instead of overflowing, and maxLen 2 cuts 12345 to 12 before the 500 cap applies.
    assertEquals("12", once("0a1-2", 0, false, 99));
    assertEquals("0", once("000", 0, false, 99));
    assertEquals("99", once("12345678901234567890", 0, false, 99));
    assertEquals("12", once("12345", 2, false, 500));
    assertEquals("", once(null, 5, false, 9));
  }

  @Test
  public void nameKeepsLatinLettersAndOneSeparator() {
    // Only Latin letters and the first separator stay: the space, the digit, 名, and the later _
    // and - are dropped.
    assertEquals("Ab-cd", once("A b-c_d9-名", 0, true, -1));
    assertEquals("Ab_c", once("Ab_c-dE", 4, true, -1));
  }

  @Test
  public void textLosesControlsAndLineBreaksAndKeepsWholeCodePoints() {
    // Tab, CR, LF, U+2028 and U+0085 are removed; maxLen counts code points, so an emoji is kept
    // or dropped whole.
    assertEquals("ab c名", once("a\nb\t c\r名\u2028\u0085", 0, false, -1));
    assertEquals("\uD83D\uDE00x", once("\uD83D\uDE00x\uD83D\uDE00", 2, false, -1));
    assertEquals("\uD83D\uDE00", once("\uD83D\uDE00\uD83D\uDE00", 1, false, -1));
  }

  @Test
  public void nameErrorCodes() {
    assertEquals(0, nameError(""));
    assertEquals(1, nameError("A"));
    // nameError gives 1 for a lone letter and 2 for a separator at either end.
    assertEquals(2, nameError("-Ab"));
    assertEquals(2, nameError("Ab_"));
    assertEquals(0, nameError("A-b"));
  }
}
