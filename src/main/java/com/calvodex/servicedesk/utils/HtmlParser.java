/*
 * Turns an HTML fragment into plain text using regular-expression passes in a fixed order. Whole
 * blocks and comments go first, then break tags become newlines and the remaining tags are
 * removed. Character references are decoded by hand and whitespace is squeezed last.
 */
package com.calvodex.servicedesk.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlParser {

	private static final HtmlParser INSTANCE = new HtmlParser();

	/**
	 * The backreference ties the end tag to the opening tag's name. The lazy .*? removes two
	 * script blocks separately and keeps the text between them.
	 */
	private static final Pattern DROPPED_BLOCKS = Pattern.compile("(?is)<(script|style|head)\\b[^>]*>.*?</\\1\\s*>");
	private static final Pattern COMMENTS = Pattern.compile("(?s)<!--.*?-->");
	/**
	 * This pass runs before TAGS, so break and block-end tags become newlines instead of
	 * disappearing.
	 */
	private static final Pattern LINE_BREAKS = Pattern.compile("(?i)<br\\s*/?>|</(p|div|li|tr|h[1-6])\\s*>");
	private static final Pattern TAGS = Pattern.compile("(?s)<[^>]*>");
	private static final Pattern ENTITIES = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");

	private HtmlParser() {
	}

	public static HtmlParser getInstance() {
		return INSTANCE;
	}

	// Text of an HTML fragment: scripts, styles and comments dropped, line breaks kept, entities decoded.
	public String getPlainTextFromHtml(String html) throws Exception {
		if (html == null) {
			return null;
		}
		String text = DROPPED_BLOCKS.matcher(html).replaceAll("");
		text = COMMENTS.matcher(text).replaceAll("");
		text = LINE_BREAKS.matcher(text).replaceAll("\n");
		text = TAGS.matcher(text).replaceAll("");
		// Decoding after tag removal keeps "&lt;b&gt;" as the literal text "<b>" instead of a tag
		// that TAGS would drop.
		text = decodeEntities(text);
		// Runs of spaces, tabs and similar characters become one space, and spaces next to a
		// newline are dropped: "a \t b \n c" gives "a b\nc".
		return text.replaceAll("[ \\t\\x0B\\f\\r]+", " ").replaceAll(" ?\n ?", "\n").trim();
	}

	private static String decodeEntities(String text) {
		Matcher m = ENTITIES.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String ref = m.group(1);
			String decoded;
			if (ref.startsWith("#")) {
				decoded = decodeCodePoint(ref, m.group());
			} else {
				switch (ref) {
				case "amp": decoded = "&"; break;
				case "lt": decoded = "<"; break;
				case "gt": decoded = ">"; break;
				case "quot": decoded = "\""; break;
				case "apos": decoded = "'"; break;
				case "nbsp": decoded = " "; break;
				// Unknown named references are left as written.
				default: decoded = m.group(); break;
				}
			}
			// quoteReplacement stops a decoded '$' or '\' from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(decoded));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// "#65" or "#x41" as its character; an invalid code point stays as written.
	private static String decodeCodePoint(String ref, String original) {
		try {
			boolean hex = ref.startsWith("#x");
			int codePoint = Integer.parseInt(ref.substring(hex ? 2 : 1), hex ? 16 : 10);
			// An out-of-range code point or a number too large for int raises an
			// IllegalArgumentException, and the reference is then kept as written.
			return new String(Character.toChars(codePoint));
		} catch (IllegalArgumentException e) {
			return original;
		}
	}
}
