package ca.torvotix.email.cache;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import ca.torvotix.email.model.EmailMessage;
import ca.torvotix.email.model.EmailSource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Turns the HTML-encoded texts of the email service (and feed descriptions) into display text.
 */
public class HtmlUtils {
    private static final Pattern HTML_TAG = Pattern.compile("<\\s*/?\\s*[a-zA-Z][^>]*>|&[a-zA-Z#0-9]+;");

    /** Whether the text holds an HTML tag or entity. */
    public static boolean isHTML(String text) {
        return text != null && HTML_TAG.matcher(text).find();
    }

    public static Spanned fromHtml(String html) {
        String in = html == null ? "" : html;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(in, Html.FROM_HTML_MODE_COMPACT);
        return Html.fromHtml(in);
    }

    public static CharSequence formatHtml(String html) {
        return fromHtml(html).toString().trim();
    }

    public static CharSequence format(String html) {
        return formatHtml(html);
    }

    /** The sender's name, or the address when the sender has no name. */
    public static CharSequence formatSender(EmailMessage message) {
        EmailSource sender = message.getSender();
        return sender == null ? "" : formatHtml(sender.getName());
    }

    public static CharSequence format(EmailMessage message) {
        return formatSender(message);
    }

    /** The message date in the given SimpleDateFormat pattern. */
    public static String formatHeaderDate(EmailMessage message, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(message.getDate()));
    }
}
