package com.mellano.aizhilian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WebPolicyTest {
    private final WebPolicy policy = new WebPolicy("https://share.app.example/");

    @Test
    public void originsAreNormalisedOrNone() {
        assertEquals("https://share.app.example", WebPolicy.origin("HTTPS://Share.App.Example:443/a?b#c"));
        assertEquals("http://share.app.example", WebPolicy.origin("http://share.app.example:80/"));
        assertEquals("https://share.app.example:8443", WebPolicy.origin("https://share.app.example:8443/"));
        assertEquals("http://share.app.example:443", WebPolicy.origin("http://share.app.example:443/"));
        assertNull(WebPolicy.origin("https://user:pw@share.app.example/"));
        assertNull(WebPolicy.origin("https:///path"));
        assertNull(WebPolicy.origin("ftp://share.app.example/"));
        assertNull(WebPolicy.origin("mailto:help@share.app.example"));
        assertNull(WebPolicy.origin("not a url"));
        assertNull(WebPolicy.origin(null));
    }

    @Test
    public void internalMeansAnAllowedOrigin() {
        assertTrue(policy.isInternal("https://share.app.example/chat"));
        assertTrue(policy.isInternal("https://WEB.alpha.example:443/x"));
        assertFalse(policy.isInternal("http://share.app.example/"));
        assertFalse(policy.isInternal("https://share.app.example.evil.example/"));
        assertFalse(policy.isInternal("https://user@share.app.example/"));
        assertFalse(policy.isInternal(null));
        assertFalse(new WebPolicy("about:blank").allowedOrigins().contains(null));

        policy.allowedOrigins().add("https://evil.example");
        assertFalse(policy.isInternal("https://evil.example/"));
        assertTrue(policy.allowedOrigins().contains("https://share.app.example"));
    }

    @Test
    public void safeFilenamesAreUsableAndShort() {
        assertEquals("q3_ report_1_.pdf", WebPolicy.safeFilename(" q3/ report\\1?.pdf "));
        assertEquals("a_b_c_d_e_f.txt", WebPolicy.safeFilename("a:b*c\"d<e\u0007f.txt"));
        assertEquals("download", WebPolicy.safeFilename(null));
        assertEquals("download", WebPolicy.safeFilename("   "));
        assertEquals("download", WebPolicy.safeFilename("."));
        assertEquals("download", WebPolicy.safeFilename(".."));

        assertEquals("报".repeat(58) + ".pdf", WebPolicy.safeFilename("报".repeat(100) + ".pdf"));
        assertEquals("😀".repeat(45), WebPolicy.safeFilename("😀".repeat(60)));
    }
}
