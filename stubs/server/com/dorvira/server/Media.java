// Part of the backend replacement (see Backend.java): pages and media files outside the API.
package com.dorvira.server;

import com.dorvira.server.Backend.Reply;

import java.nio.charset.StandardCharsets;

class Media {
    static void register(Backend backend) {
        backend.route("GET", "/terms", r -> new Reply(200, "text/html; charset=utf-8",
                ("<html><body><h1>Terms and conditions</h1>"
                        + "<p>Recordings you upload stay yours; you let others play them in the app.</p>"
                        + "</body></html>").getBytes(StandardCharsets.UTF_8)));
    }
}
