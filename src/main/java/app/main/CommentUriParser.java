/*
 * Splits a comment URL into a CommentInfo. The comment id is the fragment with any "commento-"
 * text removed. The link keeps only the scheme, authority and path. A missing fragment or path
 * throws IllegalStateException.
 */
package app.main;

import android.net.Uri;

import kotlin.text.StringsKt;

public abstract class CommentUriParser {
	public static final CommentInfo parse(String url) {
		return parseUri(url);
	}

	private static final CommentInfo parseUri(String url) {
		Uri uri = Uri.parse(url);
		CommentInfo info = new CommentInfo();

		String fragment = uri.getFragment();
		String commentId = fragment != null ? StringsKt.replace(fragment, "commento-", "", false) : null;
		if (commentId == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		info.setCommentId(commentId);

		Uri.Builder builder = new Uri.Builder();
		Uri cleanedUri = builder.scheme(uri.getScheme()).authority(uri.getAuthority()).path(uri.getPath()).build();
		info.setLink(cleanedUri.toString());

		String lastPathSegment = cleanedUri.getLastPathSegment();
		if (lastPathSegment == null) {
			throw new IllegalStateException("Required value was null.".toString());
		}
		try {
			// A numeric last segment keeps the rebuilt link. Otherwise, e.g. for path /a/forest,
			// the link becomes the fixed prefix followed by "forest".
			Integer.parseInt(lastPathSegment);
		} catch (NumberFormatException e) {
			info.setLink("example.weatherapp." + lastPathSegment);
		}

		return info;
	}
}
