package com.mellano.aizhilian;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class WebPolicy {
    /**
     * Entries are written the way origin() normalizes: lowercase, no default port, no path.
     */
    private final Set<String> origins = new HashSet<>(Arrays.asList(
            "https://alpha.example",
            "https://web.alpha.example",
            "https://web.beta.example",
            "https://web.gamma.example",
            "https://share.alpha.example",
            "https://share.beta.example",
            "https://share.gamma.example",
            "https://claude.alpha.example",
            "https://claude.beta.example",
            "https://claude.gamma.example",
            "https://grok.alpha.example",
            "https://grok.beta.example",
            "https://grok.gamma.example"));

    WebPolicy(String entryUrl) {
        String entryOrigin = origin(entryUrl);
        // An entry URL without an http(s) host adds nothing.
        if (entryOrigin != null) origins.add(entryOrigin);
    }

    Set<String> allowedOrigins() {
        // A copy, so callers cannot change the policy.
        return new HashSet<>(origins);
    }

    boolean isInternal(String url) {
        // Unparsable URLs give null, which is never in the set, so they are external.
        return origins.contains(origin(url));
    }

    static String origin(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // URLs carrying user info, or with no host such as mailto:, have no origin.
            if (host == null || uri.getRawUserInfo() != null) return null;
            boolean https = "https".equalsIgnoreCase(scheme);
            if (!https && !"http".equalsIgnoreCase(scheme)) return null;
            scheme = scheme.toLowerCase(Locale.ROOT);
            host = host.toLowerCase(Locale.ROOT);
            int port = uri.getPort();
            if ((https && port == 443) || ("http".equals(scheme) && port == 80)) port = -1;
            return scheme + "://" + host + (port == -1 ? "" : ":" + port);
        } catch (Exception ignored) {
            return null;
        }
    }

    static String safeFilename(String value) {
        String safe = value == null ? "" : value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (safe.isEmpty() || safe.equals(".") || safe.equals("..")) safe = "download";
        // Shorten to 180 UTF-8 bytes, cutting before a short extension when there is one
        while (safe.getBytes(StandardCharsets.UTF_8).length > 180) {
            int extensionDot = safe.lastIndexOf('.');
            // Each pass drops one code point before the dot, keeping an extension under 20 chars
            // and at least two leading chars; code-point steps avoid splitting surrogate pairs.
            if (extensionDot > 1 && safe.length() - extensionDot < 20) {
                safe = safe.substring(0, safe.offsetByCodePoints(extensionDot, -1)) + safe.substring(extensionDot);
            } else {
                safe = safe.substring(0, safe.offsetByCodePoints(safe.length(), -1));
            }
        }
        return safe;
    }
}
