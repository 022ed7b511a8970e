/*
 * Pins two DeviceUtils helpers. The short-number format cuts to one decimal rather than rounding,
 * and drops a trailing .0. The e-mail check rejects empty, null and malformed addresses.
 */
package com.dalsanix.connect.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void shortValuesCutToOneDecimalWithSuffix() {
        DeviceUtils utils = new DeviceUtils();
        assertEquals("0", utils.convertToShortValue(0.0));
        assertEquals("12.5", utils.convertToShortValue(12.54));
        // 12.54 gives 12.5 and 999.99 gives 999.9, not 1000 or 1K, because the digits past the
        // first decimal are cut, not rounded.
        assertEquals("999.9", utils.convertToShortValue(999.99));
        assertEquals("1K", utils.convertToShortValue(1000.0));
        // 1999 is 1.999K, which is cut to 1.9K. 1000 gives 1K with no .0.
        assertEquals("1.9K", utils.convertToShortValue(1999.0));
        assertEquals("2.5M", utils.convertToShortValue(2_500_000.0));
        assertEquals("3B", utils.convertToShortValue(3e9));
        // B is the largest suffix, so 4e12 stays in billions as 4000B.
        assertEquals("4000B", utils.convertToShortValue(4e12));
    }

    @Test
    public void emailNeedsNameAtAndDomain() {
        assertTrue(DeviceUtils.isValidEmail("ann.lee@example.com"));
        assertFalse(DeviceUtils.isValidEmail(""));
        assertFalse(DeviceUtils.isValidEmail(null));
        assertFalse(DeviceUtils.isValidEmail("ann.lee"));
        assertFalse(DeviceUtils.isValidEmail("ann@"));
        // A space in the local part fails the check.
        assertFalse(DeviceUtils.isValidEmail("ann lee@example.com"));
    }
}
