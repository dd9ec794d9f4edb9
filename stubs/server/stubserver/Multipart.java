// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceApi, SessionManager, ApiClient/ApiCallback, app.net.callback.*, the models that parse replies).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the multipart/form-data bodies that ApiClient.upload sends (one file part per upload). */
public class Multipart {
    public static class Part {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    /** Parts by name. The boundary comes from the Content-Type, or else from the body's first line. */
    static Map<String, Part> parse(String contentType, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        // ISO-8859-1 maps each byte to one char, so indexes in the string are indexes in the bytes.
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = null;
        if (contentType != null) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (m.find()) boundary = m.group(1);
        }
        if (boundary == null) {
            int eol = s.indexOf("\r\n");
            if (!s.startsWith("--") || eol < 0) return parts;
            boundary = s.substring(2, eol);
        }
        String delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (s.startsWith("--", start)) break;          // closing delimiter
            int headEnd = s.indexOf("\r\n\r\n", start);
            int next = s.indexOf("\r\n" + delim, start);
            if (headEnd < 0 || next < 0 || headEnd > next) break;
            String head = new String(s.substring(start, headEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            byte[] data = s.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            String name = find(NAME, head), filename = find(FILENAME, head), type = null;
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
            }
            if (name != null) parts.put(name, new Part(name, filename, type, data));
            pos = next + 2;
        }
        return parts;
    }

    private static String find(Pattern p, String head) {
        Matcher m = p.matcher(head);
        return m.find() ? m.group(1) : null;
    }
}
