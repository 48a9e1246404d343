/*
 * Resource ids for a custom progress-style notification layout.
 */
package com.dorvira.model.data.notification;

public interface NotificationLayout {
    int layoutId();

    int statusText();

    int statusProgress();

    int statusIcon();
}
