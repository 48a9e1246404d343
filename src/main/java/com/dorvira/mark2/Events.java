package com.dorvira.mark2;

import com.dorvira.mark2.fragments.video.PSVideoPlayer;
import com.dorvira.model.data.user.User;

/**
 * Events posted on the engine's bus (Util.postEvent).
 */
public class Events {

    public static class Event {
        /** Set when the event reports a failure. */
        public final Throwable error;

        Event(Throwable error) {
            this.error = error;
        }
    }

    /**
     * A sign-in finished: with the user, or with the error that stopped it.
     */
    public static class LoginEvent extends Event {
        public final User user;

        public LoginEvent(User user) {
            super(null);
            this.user = user;
        }

        public LoginEvent(Throwable error) {
            super(error);
            this.user = null;
        }
    }

    /**
     * The user is signed out; a failed log-out carries its error.
     */
    public static class LogoutEvent extends Event {
        public LogoutEvent() {
            super(null);
        }

        public LogoutEvent(Throwable error) {
            super(error);
        }
    }

    /**
     * A player is about to start, so the others stop.
     */
    public static class PlaybackStartingEvent extends Event {
        public final PSVideoPlayer player;

        public PlaybackStartingEvent(PSVideoPlayer player) {
            super(null);
            this.player = player;
        }
    }
}
