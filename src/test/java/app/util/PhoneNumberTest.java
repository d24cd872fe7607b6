package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneNumberTest {
    @Test
    public void dialledTextIsReducedToDigits() {
        assertEquals("2125550123", new PhoneNumber("(212) 555-0123").getNumber());
        assertEquals("18003569377", new PhoneNumber("1-800-FLOWERS x12").getNumber());
        final PhoneNumber sip = new PhoneNumber("sip:+12125550123@ims.example");
        assertEquals("12125550123", sip.getNumber());
        assertTrue(sip.isInternational());
        assertTrue(sip.hasExtension());
        assertEquals("2125550123", new PhoneNumber("*672125550123").getNumber());
        assertFalse(new PhoneNumber("UNKNOWN").isValid());
    }

    @Test
    public void countryCodeIsStrippedAndAdded() {
        final PhoneNumber uk = new PhoneNumber("+44 20 7946 0958");
        assertTrue(uk.stripCountryCode());
        assertEquals("2079460958", uk.getNumber());
        assertFalse(uk.isInternational());

        final PhoneNumber czech = new PhoneNumber("+420 601 123 456");
        assertTrue(czech.stripCountryCode());
        assertEquals("601123456", czech.getNumber());

        final PhoneNumber national = new PhoneNumber("1 212 555 0123");
        assertTrue(national.stripCountryCode());
        assertEquals("2125550123", national.getNumber());

        final PhoneNumber nanp = new PhoneNumber("212-555-0123");
        assertTrue(nanp.addCountryCode());
        assertEquals("12125550123", nanp.getNumber());
        assertTrue(nanp.isInternational());
        assertFalse(new PhoneNumber("+442079460958").addCountryCode());
    }

    @Test
    public void nanpFormatNeedsAreaAndExchangeFrom2To9() {
        assertTrue(new PhoneNumber("12125550123").isNanpFormat());
        assertTrue(new PhoneNumber("2125550123").isNanpFormat());
        assertFalse(new PhoneNumber("1125550123").isNanpFormat());
        assertFalse(new PhoneNumber("2121550123").isNanpFormat());
        assertFalse(new PhoneNumber("+4420794609").isNanpFormat());
    }

    @Test
    public void shortCodesByLengthAndRange() {
        assertTrue(new PhoneNumber("611").isShortCode());
        assertTrue(new PhoneNumber("22333").isShortCode());
        assertFalse(new PhoneNumber("12345").isShortCode());
        assertTrue(new PhoneNumber("222222").isShortCode());
        assertFalse(new PhoneNumber("5551234").isShortCode());
        assertTrue(new PhoneNumber("9123456789").isShortCode());
        assertFalse(new PhoneNumber("2125550123").isShortCode());
    }
}
