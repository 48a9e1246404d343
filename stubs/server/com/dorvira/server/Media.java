// Part of the backend replacement (see Backend.java): pages and media files outside the API. The
// catalogue's media are the small files in stubs/server/media; what the app uploads is served as
// it was sent.
package com.dorvira.server;

import com.dorvira.server.Backend.Reply;
import com.dorvira.server.Store.Recording;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

class Media {
    static final String FILES = "stubs/server/media/";
    private static final String MEDIA = Backend.MEDIA;
    private static final String ID = "(\\d+)";

    static void register(Backend backend) {
        final Store store = backend.store;

        backend.route("GET", "/terms", r -> new Reply(200, "text/html; charset=utf-8",
                ("<html><body><h1>Terms and conditions</h1>"
                        + "<p>Recordings you upload stay yours; you let others play them in the app.</p>"
                        + "</body></html>").getBytes(StandardCharsets.UTF_8)));

        // A recording's video (under the name the player builds, and the file name in its JSON,
        // which the download keeps) and its still.
        backend.route("GET", MEDIA + "/users/" + ID + "/recordings/" + ID + "/(video.mp4|\\d+\\.mp4|still.jpg)", r -> {
            Recording recording = store.recording(r.id(2));
            if (recording.userId != r.id(1)) {
                throw new Backend.HttpError(404, Store.json("error", "Not found"));
            }
            boolean video = r.match.group(3).endsWith(".mp4");
            if (recording.s3Key == null) {
                return file(video ? "video.mp4" : "still.jpg");
            }
            // An uploaded recording: its files as the app put them in the bucket (AmazonS3), the
            // video "<key>.mp4" and beside it the thumbnail the app names "<key>.jpg".
            String name = recording.s3Key + (video ? ".mp4" : ".jpg");
            byte[] uploaded = AmazonS3.object(name);
            if (uploaded == null) {
                throw new Backend.HttpError(404, Store.json("error", name + " was not uploaded"));
            }
            return new Reply(200, type(name), uploaded);
        });
        backend.route("GET", MEDIA + "/users/" + ID + "/avatar(/\\d+)?", r -> {
            byte[] avatar = store.user(r.id(1)).avatar;
            return avatar != null ? new Reply(200, "image/png", avatar) : file("avatar.png");
        });
        backend.route("GET", MEDIA + "/songs/" + ID + "/cover.jpg", r -> {
            store.catalogued("songs", r.id(1));
            return file("cover.jpg");
        });
        backend.route("GET", MEDIA + "/packs/" + ID + "/icon.png", r -> {
            store.catalogued("packs", r.id(1));
            return file("pack.png");
        });
        // A track's backing beat (an imported song's own), vocal guide and lyrics.
        backend.route("GET", MEDIA + "/tracks/" + ID + "/(beat.m4a|vocal.m4a|lyrics.xml)", r -> {
            store.catalogued("songs", r.id(1));
            byte[] imported = store.beats.get(r.id(1));
            return imported != null && r.match.group(2).equals("beat.m4a") ? new Reply(200, "audio/mp4", imported) : file(r.match.group(2));
        });
        backend.route("GET", MEDIA + "/battles/" + ID + "/video.mp4", r -> file("video.mp4"));
        backend.route("GET", MEDIA + "/artists/" + ID + "/image.jpg", r -> {
            store.catalogued("artists", r.id(1));
            return file("artist.jpg");
        });
    }

    static Reply file(String name) throws IOException {
        return new Reply(200, type(name), Files.readAllBytes(Paths.get(FILES + name)));
    }

    static String type(String name) {
        if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".m4a")) {
            return "audio/mp4";
        }
        if (name.endsWith(".xml")) {
            return "application/xml";
        }
        return name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
    }
}
