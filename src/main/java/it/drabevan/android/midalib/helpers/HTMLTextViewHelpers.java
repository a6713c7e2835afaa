package it.drabevan.android.midalib.helpers;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.net.URI;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Shows HTML (and a small subset of Markdown) in a TextView, with its links sent to a listener.
 */
public class HTMLTextViewHelpers {

    public interface OnLinkClickListener {
        void onLinkClick(String url);
    }

    /**
     * Opens links in the browser. With a base URL, relative links are resolved against it; with
     * null they are opened as they are.
     */
    public static OnLinkClickListener defaultListener(final Activity act, final String baseUrl) {
        return url -> IntentHelper.openWeb(act, baseUrl == null ? url : URI.create(baseUrl).resolve(url).toString());
    }

    public static void setTextViewHTML(TextView tv, String html, final OnLinkClickListener listener) {
        SpannableStringBuilder text = new SpannableStringBuilder(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Each link span is swapped for one that calls the listener instead of starting an
        // activity itself.
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onLinkClick(span.getURL());
                }
            }, start, end, flags);
        }
        tv.setText(text);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static String purgeImgFromHtml(String html) {
        Document doc = parse(html);
        doc.select("img").remove();
        return doc.body().html();
    }

    /**
     * Drops the paragraph tags and keeps their content, one paragraph per line, so the text can sit
     * inline after a label.
     */
    public static String purgeParagraphsFromHtml(String html) {
        Document doc = parse(html);
        Elements paragraphs = doc.select("p");
        for (int i = 0; i < paragraphs.size(); i++) {
            Element p = paragraphs.get(i);
            if (i < paragraphs.size() - 1)
                p.after("<br>");
            p.unwrap();
        }
        return doc.body().html();
    }

    public static void initMarkdownTextView(TextView tv, String markdown, OnLinkClickListener listener) {
        setTextViewHTML(tv, markdownToHtml(markdown), listener);
    }

    /**
     * Blocks are separated by blank lines: "#" to "######" lines become headings, the rest
     * paragraphs (single line breaks kept). Inline: **bold**, *italic*, [text](url).
     */
    private static String markdownToHtml(String markdown) {
        StringBuilder html = new StringBuilder();
        StringBuilder paragraph = new StringBuilder();
        for (String line : markdown.replace("\r\n", "\n").split("\n")) {
            String trimmed = line.trim();
            int level = 0;
            while (level < trimmed.length() && level < 6 && trimmed.charAt(level) == '#')
                level++;
            if (trimmed.isEmpty() || (level > 0 && trimmed.length() > level && trimmed.charAt(level) == ' ')) {
                closeParagraph(html, paragraph);
                if (!trimmed.isEmpty())
                    html.append("<h").append(level).append('>')
                            .append(markdownInline(trimmed.substring(level).trim()))
                            .append("</h").append(level).append('>');
            } else {
                if (paragraph.length() > 0)
                    paragraph.append("<br>");
                paragraph.append(markdownInline(trimmed));
            }
        }
        closeParagraph(html, paragraph);
        return html.toString();
    }

    private static void closeParagraph(StringBuilder html, StringBuilder paragraph) {
        if (paragraph.length() > 0) {
            html.append("<p>").append(paragraph).append("</p>");
            paragraph.setLength(0);
        }
    }

    private static String markdownInline(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replaceAll("\\[([^\\]]+)\\]\\(([^)\\s]+)\\)", "<a href=\"$2\">$1</a>")
                .replaceAll("\\*\\*(.+?)\\*\\*", "<b>$1</b>")
                .replaceAll("\\*(.+?)\\*", "<i>$1</i>");
    }

    private static Document parse(String html) {
        Document doc = Jsoup.parseBodyFragment(html);
        doc.outputSettings().prettyPrint(false);
        return doc;
    }
}
