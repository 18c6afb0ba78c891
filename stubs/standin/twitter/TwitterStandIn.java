// Stand-in for the Twitter service: not a real client, and sign-in is not rebuilt. Signing in
// hands out a new access token; a tweet posted with a token it gave is kept in memory, and one
// that is empty or longer than 140 characters is refused.
package standin.twitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TwitterStandIn {

	private static final List<String> tokens = new ArrayList<String>();
	private static final List<String> tweets = new ArrayList<String>();

	public static synchronized String signIn() {
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return token;
	}

	public static synchronized void post(String token, String text) throws IOException {
		if (!tokens.contains(token))
			throw new IOException("not signed in");
		if (text.length() == 0 || text.length() > 140)
			throw new IOException("a tweet has 1 to 140 characters");
		// A repeated text is kept again here, whereas Twitter refuses a duplicate tweet.
		tweets.add(text);
	}
}
