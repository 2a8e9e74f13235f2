/*
 * Stand-in for the webhook services the app posts notices to (the support-upload notice, the
 * feedback form and the free-trial sign-up; not reachable here): records each POST under
 * /webhooks/ with its body and answers "ok" as a webhook does.
 */
package formserver;

import java.util.ArrayList;
import java.util.List;

public final class Webhooks {

    /** A recorded post: the path below /webhooks/ and the body as sent. */
    public static final class Post {
        public final String hook;
        public final String body;

        Post(String hook, String body) {
            this.hook = hook;
            this.body = body;
        }
    }

    private final List<Post> posts = new ArrayList<>();

    synchronized void record(String hook, String body) {
        posts.add(new Post(hook, body));
    }

    /** The posts received so far, oldest first. */
    public synchronized List<Post> posts() {
        return new ArrayList<>(posts);
    }
}
