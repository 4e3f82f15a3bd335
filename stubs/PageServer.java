/*
 * Each request gets a fresh PageServer, so base, title and the record buffer belong to one
 * request, while POST_ACTIONS is shared by all requests. handle reads three UTF strings (address,
 * an ignored one, query) and builds the page's records into the buffer. It then sends a header
 * ending in the title, followed by the records and a closing 'Q'. Any failure while fetching or
 * converting clears the buffer and title and writes an 'M' record instead.
 */
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the transcoding server that the browser gets its pages from, which no one can
 * have here. It reads the browser's request (the address, the referrer and the form query, each
 * a UTF string), fetches the address itself (http: on this machine, or file:), and answers the
 * records that RecordParser reads, made from a plain subset of HTML: title, text, line breaks,
 * links, images and forms with their controls; the query of a post form is sent on as the body
 * of a POST. search:/// answers a results page made from the query and its source; an address
 * that cannot be fetched answers a prompt page (record M).
 * main starts it on this machine at the port of the Server-URL property of the descriptor given
 * with --propertiesjad, then MicroEmulator with the same arguments.
 */
public final class PageServer implements HttpHandler {
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private static final Pattern OPTION = Pattern.compile("(?is)<option([^>]*)>([^<]*)");
    private static final String CONTROLS = "text x password p tel e hidden h checkbox c radio r submit u button b image i ";
    /**
     * The actions whose form last converted was a post form; the browser sends only the action and
     * the query.
     */
    private static final Set<String> POST_ACTIONS = Collections.synchronizedSet(new HashSet<String>());

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private String base;
    private String title = "";

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--propertiesjad")) {
                BufferedReader jad = new BufferedReader(new FileReader(args[i + 1]));
                for (String line; (line = jad.readLine()) != null; ) {
                    if (line.startsWith("Server-URL:")) {
                        start(new URL(line.substring(11).trim()).getPort());
                    }
                }
                jad.close();
            }
        }
        org.microemu.app.Main.main(args);
    }

    /**
     * Serves on this machine's loopback address at the port.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                new PageServer().handle(exchange);
            }
        });
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        DataInputStream request = new DataInputStream(exchange.getRequestBody());
        String url = request.readUTF();
        request.readUTF();
        String query = request.readUTF();
        if (url.startsWith("0/") || url.startsWith("1/")) {
            url = url.substring(2);
        }
        if (!url.matches("[a-z]+:/.*")) {
            url = "http://" + url;
        }
        base = url;
        try {
            if (url.equals("search:///")) {
                searchPage(query);
            } else {
                String body = query.length() > 0 && POST_ACTIONS.contains(url) ? query : null;
                if (query.length() > 0 && url.startsWith("http:") && body == null) {
                    url += (url.indexOf('?') < 0 ? "?" : "&") + query;
                }
                convert(new String(fetch(url, body), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            bytes.reset();
            title = "";
            out.writeByte('M');
            out.writeUTF("Nem elérhető");
            out.writeUTF("A lap nem tölthető le: " + url + " (" + e + ")");
        }
        out.writeByte('Q');
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(answer);
        header.writeByte(4);
        header.writeInt(0x50414745);
        for (int i = 0; i < 5; i++) {
            header.writeShort(0);
        }
        header.writeInt(0);
        for (int i = 0; i < 5; i++) {
            header.writeShort(0);
        }
        header.writeUTF(title);
        bytes.writeTo(answer);
        exchange.sendResponseHeaders(200, answer.size());
        OutputStream body = exchange.getResponseBody();
        answer.writeTo(body);
        body.close();
    }

    /**
     * Fetches the address, with a POST of the body when there is one.
     */
    private static byte[] fetch(String url, String body) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            data.write(chunk, 0, n);
        }
        in.close();
        return data.toByteArray();
    }

    private void searchPage(String query) throws IOException {
        String words = "";
        String source = "";
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (pair.startsWith("source=")) {
                source = value;
            } else if (words.length() == 0) {
                words = value;
            }
        }
        title = words;
        text("Keresés: " + words);
        out.writeByte('N');
        out.writeUTF("");
        text("Forrás: " + source);
    }

    /**
     * Turns the HTML into records, tag by tag.
     */
    private void convert(String html) throws IOException {
        String link = null;
        for (int i = 0; i < html.length(); ) {
            if (html.charAt(i) != '<') {
                int next = html.indexOf('<', i);
                next = next < 0 ? html.length() : next;
                String text = decode(html.substring(i, next)).replaceAll("\\s+", " ");
                if (text.trim().length() > 0) {
                    if (link != null) {
                        string('L', link);
                        link = null;
                    }
                    text(text);
                }
                i = next;
                continue;
            }
            int end = html.indexOf('>', i);
            end = end < 0 ? html.length() : end;
            String tag = html.substring(i + 1, end);
            String name = tag.split("[\\s/]", 2)[0].toLowerCase();
            if (tag.startsWith("/")) {
                name = "/" + tag.substring(1).trim().toLowerCase();
            }
            i = end + 1;
            if (name.equals("title") || name.equals("textarea") || name.equals("select")
                    || name.equals("script") || name.equals("style")) {
                int close = html.toLowerCase().indexOf("</" + name, i);
                close = close < 0 ? html.length() : close;
                String inner = html.substring(i, close);
                i = close;
                if (name.equals("title")) {
                    title = decode(inner).trim();
                } else if (name.equals("textarea")) {
                    control('a', attribute(tag, "name"), decode(inner));
                } else if (name.equals("select")) {
                    select(tag, inner);
                }
            } else if (name.matches("br|p|/p|div|/div|li|tr|/tr|h[1-6]|/h[1-6]|/form")) {
                out.writeByte('N');
                out.writeUTF("");
            } else if (name.equals("a")) {
                link = attribute(tag, "href") == null ? null : resolve(attribute(tag, "href"));
            } else if (name.equals("/a")) {
                link = null;
            } else if (name.equals("img")) {
                image(tag);
            } else if (name.equals("form")) {
                String action = resolve(attribute(tag, "action") == null ? "" : attribute(tag, "action"));
                boolean post = "post".equalsIgnoreCase(attribute(tag, "method"));
                if (post) {
                    POST_ACTIONS.add(action);
                } else {
                    POST_ACTIONS.remove(action);
                }
                out.writeByte('F');
                out.writeUTF(action);
                out.writeByte(post ? 1 : 0);
                out.writeUTF(attribute(tag, "name") == null ? "" : attribute(tag, "name"));
            } else if (name.equals("input")) {
                String type = attribute(tag, "type") == null ? "text" : attribute(tag, "type").toLowerCase();
                int at = CONTROLS.indexOf(type + " ");
                if (at >= 0) {
                    char kind = CONTROLS.charAt(at + type.length() + 1);
                    String value = attribute(tag, "value");
                    control(kind, attribute(tag, "name"), value == null && kind == 'c' ? "on" : value);
                    if (kind == 'c' || kind == 'r') {
                        out.writeByte(tag.matches("(?is).*\\schecked\\b.*") ? 1 : 0);
                    }
                }
            }
        }
    }

    private void control(char kind, String name, String value) throws IOException {
        out.writeByte(kind);
        out.writeUTF(name == null ? "" : name);
        out.writeUTF(value == null ? "" : value);
    }

    private void select(String tag, String inner) throws IOException {
        Matcher option = OPTION.matcher(inner);
        int count = 0;
        while (option.find()) {
            count++;
        }
        out.writeByte('s');
        out.writeUTF(attribute(tag, "name") == null ? "" : attribute(tag, "name"));
        boolean multiple = tag.matches("(?is).*\\smultiple\\b.*");
        out.writeByte(multiple ? 1 : 0);
        out.writeShort(count);
        // A single select with no selected option selects its first, as HTML does.
        boolean first = !multiple && !inner.matches("(?is).*<option[^>]*\\bselected\\b.*");
        option.reset();
        while (option.find()) {
            String label = decode(option.group(2)).trim();
            String value = attribute(option.group(1), "value");
            out.writeByte('o');
            out.writeUTF(label);
            out.writeUTF(value == null ? label : value);
            out.writeByte(first || option.group(1).matches("(?is).*\\bselected\\b.*") ? 1 : 0);
            first = false;
        }
    }

    /**
     * An image that can be fetched goes as PNG; else its alt text stands for it.
     */
    private void image(String tag) throws IOException {
        String source = resolve(attribute(tag, "src") == null ? "" : attribute(tag, "src"));
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(fetch(source, null)));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            if (png.size() < 65536) {
                out.writeByte('I');
                out.writeShort(image.getWidth());
                out.writeShort(image.getHeight());
                out.writeShort(png.size());
                string((char) 0, source);
                png.writeTo(out);
                return;
            }
        } catch (Exception e) {
        }
        if (attribute(tag, "alt") != null) {
            text(attribute(tag, "alt"));
        }
    }

    /**
     * Text in records of at most 500 chars, which RecordParser's buffers hold.
     */
    private void text(String text) throws IOException {
        for (int i = 0; i < text.length(); i += 500) {
            string('T', text.substring(i, Math.min(text.length(), i + 500)));
        }
    }

    /**
     * A string as RecordParser.readString reads it, after its tag unless that is 0.
     */
    private void string(char tag, String str) throws IOException {
        byte[] data = str.getBytes(StandardCharsets.UTF_8);
        if (tag != 0) {
            out.writeByte(tag);
        }
        out.writeShort(data.length);
        out.write(data);
    }

    private String resolve(String href) {
        try {
            return new URI(base).resolve(href.trim().replace(" ", "%20")).toString();
        } catch (Exception e) {
            return href;
        }
    }

    private static String attribute(String tag, String name) {
        Matcher matcher = ATTRIBUTE.matcher(tag);
        while (matcher.find()) {
            if (matcher.group(1).equalsIgnoreCase(name)) {
                String value = matcher.group(3) != null ? matcher.group(3) : matcher.group(4) != null ? matcher.group(4) : matcher.group(5);
                return decode(value);
            }
        }
        return null;
    }

    private static String decode(String text) {
        Matcher entity = Pattern.compile("&(#?\\w+);").matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (entity.find()) {
            String name = entity.group(1);
            String value = name.equals("amp") ? "&" : name.equals("lt") ? "<" : name.equals("gt") ? ">"
                    : name.equals("quot") ? "\"" : name.equals("nbsp") ? " " : name.equals("#39") ? "'"
                    : name.startsWith("#") && name.substring(1).matches("\\d+") ? String.valueOf((char) Integer.parseInt(name.substring(1)))
                    : entity.group();
            entity.appendReplacement(decoded, Matcher.quoteReplacement(value));
        }
        entity.appendTail(decoded);
        return decoded.toString();
    }
}
