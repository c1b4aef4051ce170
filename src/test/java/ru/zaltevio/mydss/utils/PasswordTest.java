/*
 * Checks Password.isValid for policies 0 to 3 with samples on either side of each rule. Policies 0
 * and 1 need six symbols. Policy 2 needs eight with both cases, and policy 3 also needs a digit.
 */
package ru.zaltevio.mydss.utils;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The key's password policies, as AddKeyFragment's hints describe them. */
public class PasswordTest {
    @Test
    public void policiesZeroAndOneNeedSixSymbols() {
        assertTrue(Password.isValid("abcdef", 0));
        assertFalse(Password.isValid("abcde", 1));
    }

    @Test
    public void policyTwoNeedsEightSymbolsInBothCases() {
        assertTrue(Password.isValid("Abcdefgh", 2));
        assertFalse(Password.isValid("abcdefgh", 2));
        // "Abcdefg" has both cases but only seven symbols, one short of eight.
        assertFalse(Password.isValid("Abcdefg", 2));
    }

    @Test
    public void policyThreeAlsoNeedsADigit() {
        assertTrue(Password.isValid("Abcdefg1", 3));
        assertFalse(Password.isValid("Abcdefgh", 3));
    }
}
