package dev.zalsazo.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts a six-digit code from a message. Returns null when there is no code or more than one.
 */
final class SmsCode {
    /**
     * The lookarounds reject longer runs, so "1234567" yields no match.
     */
    private static final Pattern CODE = Pattern.compile("(?<![0-9])[0-9]{6}(?![0-9])");

    static String extract(String message) {
        if (message == null || message.length() > 4096) return null;
        StringBuilder normalized = new StringBuilder();
        for (char c : message.toCharArray()) {
            if (c >= '\u06F0' && c <= '\u06F9') c -= '\u06F0' - '0';
            else if (c >= '\u0660' && c <= '\u0669') c -= '\u0660' - '0';
            normalized.append(c);
        }
        Matcher m = CODE.matcher(normalized);
        if (!m.find()) return null;
        String code = m.group();
        return m.find() ? null : code;
    }
}
