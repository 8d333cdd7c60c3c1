/*
 * Stand-in for the multi-value database server (test host, not a product part): the date and
 * case conversions of ICONV and OCONV, and today's date in internal form.
 */
package com.belrevan.jremote.standin;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

final class Conversions {

    /** Internal day 0. */
    private static final LocalDate DAY_ZERO = LocalDate.of(1967, 12, 31);

    private Conversions() {
    }

    static int today() {
        return (int) (LocalDate.now().toEpochDay() - DAY_ZERO.toEpochDay());
    }

    /**
     * D (D2, D4, D/, D2/, D4/): internal days to "17 DEC 2026" or "12/17/2026" and back; MCU and
     * MCL: upper and lower case.
     */
    static String convert(boolean iconv, String data, String code) {
        if (code.equals("MCU")) {
            return data.toUpperCase();
        } else if (code.equals("MCL")) {
            return data.toLowerCase();
        } else if (!code.matches("D[24]?/?")) {
            throw new IllegalArgumentException("Unsupported conversion " + code);
        }
        boolean twoDigits = code.startsWith("D2");
        if (iconv) {
            String[] parts = data.trim().split("[/ ]+");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Invalid date " + data);
            }
            int year = Integer.parseInt(parts[2]);
            if (parts[2].length() <= 2) {
                year += year < 30 ? 2000 : 1900;
            }
            LocalDate date = data.contains("/")
                    ? LocalDate.of(year, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]))
                    : LocalDate.of(year, month(parts[1]), Integer.parseInt(parts[0]));
            return String.valueOf(date.toEpochDay() - DAY_ZERO.toEpochDay());
        }
        LocalDate date = DAY_ZERO.plusDays(Long.parseLong(data.trim()));
        String year = twoDigits ? String.format("%02d", date.getYear() % 100) : String.valueOf(date.getYear());
        if (code.endsWith("/")) {
            return String.format("%02d/%02d/%s", date.getMonthValue(), date.getDayOfMonth(), year);
        }
        return String.format("%02d %s %s", date.getDayOfMonth(),
                date.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase(), year);
    }

    private static int month(String name) {
        for (int m = 1; m <= 12; m++) {
            if (LocalDate.of(2000, m, 1).getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).equalsIgnoreCase(name)) {
                return m;
            }
        }
        throw new IllegalArgumentException("Invalid month " + name);
    }
}
