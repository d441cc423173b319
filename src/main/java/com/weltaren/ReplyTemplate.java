/*
 * Holds one reply wording. The key, title and enabled flag are fixed when it is built; only the
 * message can be replaced later.
 */
package com.weltaren;

/** One customer SMS wording, stored by key. */
public class ReplyTemplate {
    public final String key;
    public final String title;
    public String message;
    public final boolean enabled;

    public ReplyTemplate(String key, String title, String message, boolean enabled) {
        this.key = key;
        this.title = title;
        this.message = message;
        this.enabled = enabled;
    }
}
