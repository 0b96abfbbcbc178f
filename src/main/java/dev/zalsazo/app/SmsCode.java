package dev.zalsazo.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 문자에서 6자리 숫자 코드를 추출한다. 코드가 없거나 여러 개면 null을 반환한다.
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
