/*
 * Checks outgoing API traffic against fixed rules. endpoint builds a request URI only from a bare
 * allowed base and a plain /v1/ path. acceptsBody caps request body sizes by method and path, and
 * isSessionCookie accepts only listed cookie names that carry the required flags. The methods
 * share no state and can be called in any order.
 */
package dev.zalsazo.app;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class NetworkPolicy {
    static final String ORIGIN = "https://localhost";
    static final List<String> REQUEST_HEADERS = Arrays.asList("content-type", "x-zalsazo-draft-scope", "x-zalsazo-session-scope", "x-zalsazo-installation");
    static final List<String> RESPONSE_HEADERS = Arrays.asList("content-type", "cache-control", "etag", "content-length");

    /**
     * The base must be a bare origin: https, or http only when localDebug is on and the host is
     * one of the three local hosts. Any user info, path, query or fragment on it is rejected.
     */
    static URI endpoint(String base, String path, boolean localDebug) {
        URI b = URI.create(base);
        boolean localHost = Arrays.asList("127.0.0.1", "localhost", "10.0.2.2").contains(b.getHost() == null ? "" : b.getHost());
        if (!("https".equals(b.getScheme()) || (localDebug && localHost && "http".equals(b.getScheme())))
                || b.getHost() == null || b.getUserInfo() != null || !b.getRawPath().isEmpty()
                || b.getRawQuery() != null || b.getRawFragment() != null) throw new IllegalArgumentException("INVALID_API_BASE");
        URI p = URI.create(path);
        // The path must be relative and start with /v1/. Backslashes, percent escapes and dot
        // segments are refused, so resolving it against the base cannot change the host or climb
        // out of /v1/.
        if (p.isAbsolute() || p.getRawAuthority() != null || p.getRawFragment() != null
                || p.getPath() == null || !p.getPath().startsWith("/v1/")
                || p.getPath().contains("\\") || p.getPath().contains("%") || !p.normalize().equals(p)
                || Arrays.asList(p.getPath().split("/")).contains("..")
                || Arrays.asList(p.getPath().split("/")).contains(".")) {
            throw new IllegalArgumentException("INVALID_API_PATH");
        }
        return b.resolve(p);
    }

    static boolean acceptsBody(String method, URI uri, int length) {
        // Only a PUT to /v1/profile/photo gets 524288 bytes; everything else gets 32768, so a
        // 40000-byte POST is refused. GET never passes, and neither does a negative length.
        int limit = "PUT".equals(method) && "/v1/profile/photo".equals(uri.getPath()) ? 512 * 1024 : 32 * 1024;
        return !"GET".equals(method) && length >= 0 && length <= limit;
    }

    /**
     * Example: "zalsazo_session=x; HttpOnly" passes when https is false but fails when it is true,
     * because Secure is then also required.
     */
    static boolean isSessionCookie(String setCookie, boolean https) {
        String[] parts = setCookie.split(";");
        String name = parts[0].split("=", 2)[0].trim();
        if (!Arrays.asList("zalsazo_guest", "zalsazo_session", "__Host-zalsazo_guest", "__Host-zalsazo_session",
                "zalsazo_login", "__Host-zalsazo_login", "zalsazo_entry", "__Host-zalsazo_entry").contains(name)) return false;
        boolean httpOnly = false;
        boolean secure = false;
        for (int i = 1; i < parts.length; i++) {
            // Attributes are compared case-insensitively and only as bare tokens, so any value
            // after them makes them not count.
            String a = parts[i].trim().toLowerCase(Locale.ROOT);
            httpOnly |= a.equals("httponly");
            secure |= a.equals("secure");
        }
        return httpOnly && (!https || secure);
    }
}
