package cc.privarel.travel.components;

import android.text.Editable;
import android.text.Html;
import android.text.style.BulletSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Html.fromHtml hands the tags it does not know to this handler. It renders the server's lists:
 * each item of a ul starts a new line with a bullet, each item of an ol with its number, nested
 * lists indented by their depth. Platforms that render ul/li themselves (as bullets) only leave ol
 * here; the bullets of an ol's items are then turned into numbers when the ol ends.
 */
public class HiHtmlTagHandler implements Html.TagHandler {

    private static final String INDENT = "    ";

    /** One entry per open list: -1 for a ul, else the number of the last item of the ol. */
    private final List<Integer> lists = new ArrayList<Integer>();

    /** Where each open ol began in the output. */
    private final List<Integer> olStarts = new ArrayList<Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul")) {
            startOrEndList(opening, -1, output);
        } else if (tag.equalsIgnoreCase("ol")) {
            if (opening) {
                newLine(output);
                olStarts.add(output.length());
            } else if (!olStarts.isEmpty()) {
                numberBullets(output, olStarts.remove(olStarts.size() - 1));
            }
            startOrEndList(opening, 0, output);
        } else if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                startItem(output);
            } else {
                newLine(output);
            }
        }
    }

    private void startOrEndList(boolean opening, int start, Editable output) {
        newLine(output);
        if (opening) {
            lists.add(start);
        } else if (!lists.isEmpty()) {
            lists.remove(lists.size() - 1);
        }
    }

    private void startItem(Editable output) {
        newLine(output);
        int depth = lists.size();
        for (int i = 1; i < depth; i++) {
            output.append(INDENT);
        }
        if (depth == 0) {
            // An li outside any list is shown as a bullet item.
            output.append("• ");
            return;
        }
        int last = lists.get(depth - 1);
        if (last < 0) {
            output.append("• ");
        } else {
            lists.set(depth - 1, last + 1);
            output.append(String.valueOf(last + 1)).append(". ");
        }
    }

    /**
     * Replaces the platform's bullets from start on (the items of the ol that just ended) with
     * "1. ", "2. ", ... in their order.
     */
    private static void numberBullets(final Editable output, int start) {
        List<BulletSpan> bullets = new ArrayList<BulletSpan>();
        for (BulletSpan bullet : output.getSpans(start, output.length(), BulletSpan.class)) {
            // getSpans also returns a span of an earlier item that only touches start.
            if (output.getSpanStart(bullet) >= start) {
                bullets.add(bullet);
            }
        }
        Collections.sort(bullets, new Comparator<BulletSpan>() {
            @Override
            public int compare(BulletSpan a, BulletSpan b) {
                return output.getSpanStart(a) - output.getSpanStart(b);
            }
        });
        // From the last item back, so the inserted numbers do not move the items still to do.
        for (int i = bullets.size() - 1; i >= 0; i--) {
            int position = output.getSpanStart(bullets.get(i));
            output.removeSpan(bullets.get(i));
            output.insert(position, (i + 1) + ". ");
        }
    }

    /**
     * Ends the current line unless the text is empty or already ends with one.
     */
    private static void newLine(Editable output) {
        int length = output.length();
        if (length > 0 && output.charAt(length - 1) != '\n') {
            output.append('\n');
        }
    }
}
