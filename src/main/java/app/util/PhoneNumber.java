package app.util;

/**
 * Holds a dialled string reduced to bare digits, with flags for whether it parsed as digits, began
 * with '+', or had an '@' suffix removed.
 */
public class PhoneNumber {
  private String number = null;
  private boolean valid = false;
  private boolean international = false;
  private boolean hasExtension = false;

  public PhoneNumber(final String number) {
    setNumber(number);
  }

  /**
   * Null in gives null out. Letters become keypad digits, every other non-digit is dropped, and
   * reading stops at a lowercase 'x', ';' or ','. For example, "1-800-FLOWERS x12" gives
   * "18003569377".
   */
  public static String extractDigits(final String number) {
    if (number == null) {
      return number;
    }

    final StringBuilder digits = new StringBuilder();
    final int length = number.length();
    for (int i = 0; i < length; ++i) {
      // Letters are mapped before the stop test, so an uppercase 'X' arrives here as '9'.
      final char c = letterToDigit(number.charAt(i));
      if (c == 'X' || c == 'x' || c == ';' || c == ',') {
        break;
      }
      if (Character.isDigit(c)) {
        digits.append(c);
      }
    }

    return digits.toString();
  }

  /**
   * Null and empty both give false. The check walks code points, so any Unicode digit passes, not
   * just ASCII 0-9.
   */
  public static boolean isAllDigits(final CharSequence input) {
    if (input == null) {
      return false;
    }
    final int length = input.length();
    if (length == 0) {
      return false;
    }

    boolean isValid = true;
    for (int i = 0; i < length; ) {
      final int c = Character.codePointAt(input, i);
      if (!Character.isDigit(c)) {
        isValid = false;
        break;
      }
      i += Character.charCount(c);
    }
    return isValid;
  }

  /**
   * Converts a keypad letter to its corresponding phone number equivalent,
   * otherwise passes through the input unchanged.
   *
   *
   * @param c
   *          Digit input either a literal digit like '3' or a letter like 'B'.
   * @return If the input is an uppercase letter, the converted digit is
   *         returned. Everything else is returned as is.
   */
  public static char letterToDigit(final char c) {
    switch (c) {
    case 'A':
    case 'B':
    case 'C':
      return '2';
    case 'D':
    case 'E':
    case 'F':
      return '3';
    case 'G':
    case 'H':
    case 'I':
      return '4';
    case 'J':
    case 'K':
    case 'L':
      return '5';
    case 'M':
    case 'N':
    case 'O':
      return '6';
    case 'P':
    case 'Q':
    case 'R':
    case 'S':
      return '7';
    case 'T':
    case 'U':
    case 'V':
      return '8';
    case 'W':
    case 'X':
    case 'Y':
    case 'Z':
      return '9';
    default:
      break;
    }
    return c;
  }

  /**
   * Removes a known country code from an international number, or a leading
   * '1' from an 11-digit national number.
   *
   *
   * @return True if the number was shortened; the number is then no longer
   *         marked as international.
   */
  public final boolean stripCountryCode() {
    // Only a valid number can be shortened. Three digits or fewer is never treated as carrying a
    // country code.
    if (!valid || number == null) {
      return false;
    }

    int len;
    if ((len = number.length()) <= 3) {
      return false;
    }

    // skip counts the leading digits that form the country code. Zero means the prefix is
    // unrecognised.
    int skip = 0;
    int prefix2 = 0;
    int prefix3 = 0;
    if (international) {
      // If parsing fails, the failure is logged and both prefixes stay 0.
      try {
        prefix2 = Integer.parseInt(number.substring(0, 2));
        prefix3 = Integer.parseInt(number.substring(0, 3));
      } catch (final Throwable e) {
        TraceLog.recordException("hs/telno", "Invalid country code: " + e, e);
      }

      // country codes are one, two or three digits long
      switch (number.charAt(0)) {
      case '1':
        skip = 1;
        break;
      case '7':
        skip = 1;
        break;
      case '2':
        // For example, "2712345678" has prefix2 27, so skip is 2 and the result is "12345678".
        if ((prefix2 == 20) || (prefix2 == 27)) {
          skip = 2;
          break;
        }
        if ((prefix3 >= 210) && (prefix3 <= 299)) {
          skip = 3;
          break;
        }
        break;
      case '3':
        if ((prefix2 >= 30) && (prefix2 <= 34) || (prefix2 == 36) || (prefix2 == 39)) {
          skip = 2;
          break;
        }
        if ((prefix3 >= 350) && (prefix3 <= 359) || (prefix3 >= 350) && (prefix3 <= 389)) {
          skip = 3;
          break;
        }
        break;
      case '4':
        if ((prefix2 == 40) || (prefix2 == 41) || (prefix2 >= 43) && (prefix2 <= 49)) {
          skip = 2;
          break;
        }
        skip = 3;
        break;
      case '5':
        if ((prefix3 >= 500) && (prefix3 <= 509) || (prefix3 >= 590) && (prefix3 <= 599)) {
          skip = 3;
          break;
        }
        if ((prefix2 >= 51) && (prefix2 <= 58)) {
          skip = 2;
          break;
        }
        break;
      case '6':
        if ((prefix2 >= 60) && (prefix2 <= 66)) {
          skip = 2;
          break;
        }
        if ((prefix3 >= 670) && (prefix3 <= 699)) {
          skip = 3;
          break;
        }
        break;
      case '8':
        if ((prefix2 == 81) || (prefix2 == 82) || (prefix2 == 84) || (prefix2 == 86)) {
          skip = 2;
          break;
        }
        if ((prefix3 >= 800) && (prefix3 <= 899)) {
          skip = 3;
          break;
        }
        break;
      case '9':
        if (((prefix2 >= 90) && (prefix2 <= 95)) || (prefix2 == 98)) {
          skip = 2;
          break;
        }
        if ((prefix3 >= 960) && (prefix3 <= 999)) {
          skip = 3;
          break;
        }
        break;
      }
      // With an unrecognised code, both the number and the international flag stay unchanged.
      if (skip <= 0) {
        return false;
      }

      number = number.substring(skip);
      international = false;
      return true;
    }

    /*
     * generic '1' skipper
     */
    if ((len == 11) && (number.charAt(0) == '1')) {
      number = number.substring(1);
      international = false;
      return true;
    }

    return false;
  }

  /**
   * Removes the leading '1' from an 11-digit number.
   *
   *
   * @return True if the number was shortened; see
   *         {@link #stripCountryCode()} for the general case.
   */
  public final boolean stripNationalPrefix() {
    // special case for country code 1
    if (valid && (number != null) && (number.length() == 11) && (number.charAt(0) == '1')) {
      number = number.substring(1);
      international = false;
      return true;
    }

    return false;
  }

  /**
   * May still hold the raw input when the number is invalid. For "UNKNOWN", it is exactly that.
   */
  public final String getNumber() {
    return number;
  }

  public final boolean isValid() {
    return valid;
  }

  public final boolean isInternational() {
    return international;
  }

  public final boolean hasExtension() {
    return hasExtension;
  }

  /**
   * Accepts 11 digits starting with '1', or 10 national digits. In both cases the area and
   * exchange codes must start with 2-9. For example, "12125550123" checks index 1 ('2') and index
   * 4 ('5').
   */
  public final boolean isNanpFormat() {
    if (!valid) {
      return false;
    }

    // The valid flag guarantees a non-null, all-digit number here.
    final int len = number.length();
    // NPA-NXX-XXXX: area code and exchange code both start with 2-9

    char npo;
    char nxx;

    if (len == 11) {
      if (number.charAt(0) != '1') {
        return false;
      }
      npo = number.charAt(1);
      nxx = number.charAt(4);
    } else if (len == 10) {
      if (international) {
        return false; // a 10-digit international number has no leading '1'
      }
      npo = number.charAt(0);
      nxx = number.charAt(3);
    } else {
      return false;
    }
    return (npo >= '2') && (npo <= '9') && (nxx >= '2') && (nxx <= '9');
  }

  /**
   * Numbers too long for a long are rejected. Lengths 3, 4, 8 and 9 always qualify.
   */
  public boolean isShortCode() {
    if (!isValid()) {
      return false;
    }

    long integer;
    try {
      integer = Long.parseLong(number);
    } catch (final Throwable e) {
      return false;
    }

    switch (number.length()) {
    /*
     * various lengths which are known to be short codes
     */
    case 3:
    case 4:
    case 8:
    case 9:
      return true;

    case 5:
      // Length counts leading zeros but the value does not. "01234" has five digits, yet its value
      // 1234 is rejected.
      if ((integer < 20000) || (integer > 99999)) {
        return false;
      }
      return true;

    case 6:
      if ((integer < 222222) || (integer > 999999)) {
        return false;
      }
      return true;

    /*
     * 10 and 12 digit short codes start with a 9
     */
    case 10:
    case 12:
      if (number.charAt(0) != '9') {
        return false;
      }
      return true;

    default:
      return false;
    }
  }

  public boolean isLocalOnly() {
    if (!isValid()) {
      return false;
    }
    // Seven digits counts as local without the short-code test.
    if ((number != null) && (number.length() == 7)) { // only a local number
      return true;
    }

    // Any international number counts as local-only, and so does any national number that is not a
    // short code.
    return international || !isShortCode();
  }

  /**
   * Prefixes a 10-digit NANP number with the country code 1 and marks it as
   * international.
   *
   *
   * @return true if turned into country code variant
   */
  public final boolean addCountryCode() {
    boolean bCountryCode = false;

    // The 11-digit form already carries the '1' and is left alone. "2125550123" becomes
    // "12125550123".
    if (isNanpFormat() && (number.length() == 10)) {
      number = "1" + number;
      bCountryCode = true;
      international = true;
    }

    return bCountryCode;
  }

  /**
   * Steps run in order: reset the flags, cut an '@' suffix, drop a tel:/sip: scheme, drop a
   * three-char star code, then handle '+'. Null, empty and "UNKNOWN" are stored as given and stay
   * invalid.
   */
  public final void setNumber(final String number) {
    this.number = number;

    valid = false;
    international = false;
    hasExtension = false;

    if ((number == null) || number.isEmpty()) {
      return;
    }

    if (this.number.equals("UNKNOWN")) {
      return;
    }

    // "5551234@host" becomes "5551234" with hasExtension set. "123@x" is kept whole because its
    // prefix is only three chars.
    if (this.number.length() > 3) {
      final int i = this.number.indexOf('@');
      if (i > 0) {
        final String s = this.number.substring(0, i);
        if ((s != null) && (s.length() > 3)) {
          this.number = s;
          hasExtension = true;
        }
      }
    }

    // Runs after the '@' cut, so "sip:5551234@host" ends as "5551234".
    if ((this.number != null) && (this.number.length() > 4) && (this.number.toLowerCase().startsWith("tel:") || this.number.toLowerCase().startsWith("sip:"))) {
      this.number = this.number.substring(4);
    }
    if ((this.number != null) && (this.number.length() > 0) && (this.number.charAt(0) == '*')) {
      // Leaves an empty string, which the later branch turns invalid.
      if (this.number.length() <= 3) {
        this.number = "";
        valid = false;
      } else {
        // Only digits remain, so a '+' after the star code no longer marks the number
        // international.
        this.number = PhoneNumber.extractDigits(this.number.substring(3));
        valid = PhoneNumber.isAllDigits(this.number);
      }
    }

    // The number needs at least two chars after '+'. "+1" falls to the national branch as "1".
    if ((this.number != null) && (this.number.length() > 2) && (this.number.charAt(0) == '+')) {
      this.number = PhoneNumber.extractDigits(this.number.substring(1));
      // valid takes the check's result, and the international flag follows it.
      if (valid = PhoneNumber.isAllDigits(this.number)) {
        international = true;
      }
    } else {
      international = false;
      this.number = PhoneNumber.extractDigits(this.number);
      valid = PhoneNumber.isAllDigits(this.number);
    }
  }
}
