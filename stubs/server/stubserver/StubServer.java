// Stands for the app's two web services, api.loyaltyhub.example and service.backend.example, reached
// through the JVM http proxy: list endpoints, card check/update, mail and device registration on the
// tables in stubs/data (one TSV per table, header = its columns) and the files in stubs/media.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Every TSV under dir/data is read into memory when the server is built, and nothing is written
 * back. Each request then goes through gestisci, which logs it, routes it by host and path in
 * rispondi, and turns any exception into a 500.
 */
public class StubServer {
    static final String XML = "application/xml; charset=utf-8";
    /**
     * Each prefix ends in a slash because it is joined to a path that starts with one, e.g. API
     * plus "app.svc/rest/app_list4" matches the host "api.loyaltyhub.example" followed by
     * "/app.svc/rest/app_list4".
     */
    static final String API = "api.loyaltyhub.example/", BE = "service.backend.example/";
    // endpoint: table, id its first path segment must be ("" = the card id), document tag, record tag
    static final Map<String, String[]> LISTE = Map.ofEntries(
            Map.entry(API + "app.svc/rest/app_list4", new String[]{"app", "201", "app", "datiApp"}),
            Map.entry(API + "app.svc/rest/account_list", new String[]{"account", "101", "appAccount", "account"}),
            Map.entry(API + "app.svc/rest/appConsolle_list3", new String[]{"appConsolle", "201", "appConsolle", "consolle"}),
            Map.entry(API + "app.svc/rest/appGallery_list3", new String[]{"appGallery", "201", "appGallery", "gallery"}),
            Map.entry(API + "app.svc/rest/appNotifiche_list2", new String[]{"appNotifiche", "201", "appNotifiche", "notifiche"}),
            Map.entry(API + "app.svc/rest/aziendeSedi_list3", new String[]{"aziendeSedi", "301", "aziendeSedi", "aziendaSede"}),
            Map.entry(API + "app.svc/rest/aziendeSediRecapiti_list", new String[]{"aziendeSediRecapiti", "301", "aziendeSediRecapiti", "aziendaSedeRecapito"}),
            Map.entry(API + "app.svc/rest/aziendeSediEmail_list", new String[]{"aziendeSediEmail", "301", "aziendeSediEmail", "aziendaSedeEmail"}),
            Map.entry(API + "app.svc/rest/aziendeSediGallery_list", new String[]{"aziendeSediGallery", "301", "aziendeSediGallery", "aziendaSedeGallery"}),
            Map.entry(API + "app.svc/rest/categorie_list", new String[]{"categorie", "101", "categorie", "categoria"}),
            Map.entry(API + "app.svc/rest/prodotti_list3", new String[]{"prodotti", "101", "prodotti", "prodotto"}),
            Map.entry(API + "app.svc/rest/prodottiFoto_list", new String[]{"prodottiFoto", "101", "prodottiFoto", "prodottoFoto"}),
            Map.entry(API + "app.svc/rest/prodottiAllegati_list", new String[]{"prodottiAllegati", "101", "prodottiAllegati", "prodottoAllegato"}),
            Map.entry(API + "contenuti.svc/rest/contenuti_list4", new String[]{"contenuti", "101", "contenuti", "contenuto"}),
            Map.entry(API + "contenuti.svc/rest/contenutiAllegati_list3", new String[]{"contenutiAllegati", "101", "contenutiAllegati", "contenutoAllegato"}),
            Map.entry(BE + "tessere.svc/rest/tessereMovimenti_list2", new String[]{"tessereMovimenti", "", "tessereMovimenti", "tesseraMovimenti"}));

    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Holds the raw body of each mail.svc/rest/send request, added before the body is parsed.
     */
    public final List<String> mails = new CopyOnWriteArrayList<>();
    /** device records (request bodies) by deviceToken */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** the cards by codice, each column to its value; tessere_update2 changes them */
    public final Map<String, Map<String, String>> tessere = new ConcurrentHashMap<>();
    /**
     * Tables are keyed by file name; each row is a LinkedHashMap in header order, which xml keeps
     * as element order. The tessere rows are the same map objects as the values of tessere, so a
     * card update also shows here.
     */
    final Map<String, List<Map<String, String>>> tabelle = new HashMap<>();
    /**
     * The value comes from the stubs.dir property, default "stubs" relative to the working
     * directory; it must hold data and media.
     */
    final Path dir;
    /**
     * Null until start, so port and stop only work on a started server.
     */
    HttpServer server;

    /**
     * Each file must have a header line, and each row at least as many tab fields as columns, or
     * this throws.
     */
    StubServer(Path dir) throws IOException {
        this.dir = dir;
        try (var files = Files.list(dir.resolve("data"))) {
            for (Path f : files.toList()) {
                List<String> righe = Files.readAllLines(f, StandardCharsets.UTF_8);
                List<String> col = List.of(righe.get(0).split("\t"));
                List<Map<String, String>> tab = new ArrayList<>();
                for (String riga : righe.subList(1, righe.size())) {
                    // A limit of -1 keeps trailing empty fields: "a\t\t" gives three values, the
                    // last two empty.
                    String[] v = riga.split("\t", -1);
                    Map<String, String> r = new LinkedHashMap<>();
                    for (int i = 0; i < col.size(); i++) r.put(col.get(i), v[i]);
                    tab.add(r);
                }
                // The ".tsv" is removed wherever it occurs in the name, e.g. prodottiFoto.tsv
                // gives the table prodottiFoto.
                tabelle.put(f.getFileName().toString().replace(".tsv", ""), tab);
            }
        }
        // This needs a tessere table with a codice column. If two rows share a codice, the later
        // row wins.
        for (Map<String, String> t : tabelle.get("tessere")) tessere.put(t.get("codice"), t);
    }

    /**
     * Port 0 lets the system choose a free port, which port() reads back. The server listens on
     * loopback only.
     */
    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(Paths.get(System.getProperty("stubs.dir", "stubs")));
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            // Every path reaches gestisci. With no executor set, the JDK runs handlers one at a
            // time on the server's own thread.
            s.server.createContext("/", s::gestisci);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The first argument sets the port, default 8099. The program prints the bound port, then
     * blocks forever by joining its own thread.
     */
    public static void main(String[] a) throws Exception {
        System.out.println(start(a.length > 0 ? Integer.parseInt(a[0]) : 8099).port());
        Thread.currentThread().join();
    }

    void gestisci(HttpExchange ex) throws IOException {
        URI u = ex.getRequestURI();
        // Through the proxy, the request line carries an absolute URI with a host. A direct
        // request has only a path, so the Host header is used, with any ":port" cut off.
        String host = u.getHost() != null ? u.getHost() : ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
        requests.add("http://" + host + u.getPath());
        try {
            // p holds the path segments without the leading slash: /media/a.pdf gives [media,
            // a.pdf].
            rispondi(ex, host + u.getPath(), u.getPath().substring(1).split("/"), ex.getRequestBody().readAllBytes());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in routing, parsing or table lookup answers 500 with the exception's
            // text.
            invia(ex, 500, "text/plain", e.toString().getBytes());
        }
        ex.close();
    }

    /**
     * The checks run in order: media file, list endpoint, then four fixed endpoints; anything else
     * gets 404.
     */
    void rispondi(HttpExchange ex, String url, String[] p, byte[] body) throws Exception {
        // This is resolved for every request but used only when the path is exactly media/<name>.
        Path media = dir.resolve("media").resolve(p[p.length - 1]);
        // The key is the url's first four slash-separated parts, host included. More than three
        // path segments are needed, so at least one id must follow the endpoint.
        String[] l = p.length > 3 ? LISTE.get(String.join("/", Arrays.copyOf(url.split("/"), 4))) : null;
        // A nested path or a missing file falls through to the later branches.
        if (p.length == 2 && p[0].equals("media") && Files.isRegularFile(media)) {
            // PNGs go as octet-stream: for image/png the JDK's URL.getContent, which the app reads
            // images with, hands back an ImageProducer instead of a stream
            String n = p[1], tipo = n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".html") ? "text/html" : "application/octet-stream";
            invia(ex, 200, tipo, Files.readAllBytes(media));
        } else if (l != null) {
            // id holds the segments after the endpoint, e.g. [201, 7, 01-02-2020]. The last one is
            // always read as the date.
            String[] id = Arrays.copyOfRange(p, 3, p.length);
            String d = id[id.length - 1];
            // The date goes from dd?MM?yyyy to yyyy-MM-dd: "01-02-2020" gives "2020-02-01".
            // Anything shorter than 6 characters throws, which answers 500.
            String dal = d.substring(6) + "-" + d.substring(3, 5) + "-" + d.substring(0, 2);
            List<Map<String, String>> out = new ArrayList<>();
            for (Map<String, String> r : tabelle.get(l[0]))
                if (r.get("lastUpdate").compareTo(dal) >= 0 && seleziona(l[0], l[1], id, r)) out.add(r);
            invia(ex, 200, XML, xml(l[2], l[3], out).getBytes(StandardCharsets.UTF_8));
        } else if (url.equals(BE + "tessere.svc/rest/tessere_check3")) {
            // Cards exist only for idProgetto 101. An unknown codice or any other project gives
            // null.
            Map<String, String> b = campi(body), t = "101".equals(b.get("idProgetto")) ? tessere.get(b.get("codice")) : null;
            // The pin must match too. Any miss still answers 200, with an empty <tessere/>.
            invia(ex, 200, XML, (t != null && t.get("pin").equals(b.get("pin")) ? xml("tessere", "tessera", List.of(t)) : "<tessere/>").getBytes(StandardCharsets.UTF_8));
        } else if (url.equals(BE + "tessere.svc/rest/tessere_update2")) {
            // the card is found by codice; pin is one of the profile fields the user may change
            Map<String, String> b = campi(body), t = "101".equals(b.get("idProgetto")) ? tessere.get(b.get("codice")) : null;
            // Only fields the card already has are copied, never codice, and the change stays in
            // memory.
            if (t != null) b.forEach((k, v) -> { if (!k.equals("codice") && t.containsKey(k)) t.put(k, v); });
            invia(ex, 200, "text/plain", (t != null ? "OK" : "KO").getBytes());
        } else if (url.equals(BE + "mail.svc/rest/send")) {
            mails.add(new String(body, StandardCharsets.UTF_8));
            System.out.println("mail: " + campi(body));
            invia(ex, 200, "text/plain", "OK".getBytes());
        } else if (url.equals(BE + "app.svc/rest/registerDevice2") || url.equals(BE + "app.svc/rest/updateDevice2")) {
            // Register and update store alike: a repeated token replaces the earlier body. A body
            // without deviceToken throws on the null key and answers 500.
            devices.put(campi(body).get("deviceToken"), new String(body, StandardCharsets.UTF_8));
            invia(ex, 200, "text/plain", "OK".getBytes());
        } else {
            invia(ex, 404, "text/plain", "not found".getBytes());
        }
    }

    // "0" as card id: rows tied to no card; attachments follow their content's card
    boolean seleziona(String tab, String owner, String[] id, Map<String, String> r) {
        // For tessereMovimenti, the row's idTessera must equal the first id. For other tables, the
        // first id must equal the endpoint's fixed id, and the row's identificativoTessera must
        // equal the second id. Rows without that column match any card, e.g. id [101, 7, date]
        // keeps "7" and drops "8".
        if (owner.isEmpty()) return r.get("idTessera").equals(id[0]);
        if (!owner.equals(id[0])) return false;
        String tessera = r.get("identificativoTessera");
        // An attachment takes the card of the content whose id matches its idContenuto. If several
        // match, the last one wins; if none does, its own value stays.
        if (tab.equals("contenutiAllegati"))
            for (Map<String, String> c : tabelle.get("contenuti"))
                if (c.get("id").equals(r.get("idContenuto"))) tessera = c.get("identificativoTessera");
        return tessera == null || tessera.equals(id[1]);
    }

    /**
     * Each row becomes one rec element holding one element per column. Values are escaped with &
     * first, so the & of a new &lt; is not escaped again; column names go in as they are. An empty
     * list gives <doc></doc>.
     */
    static String xml(String doc, String rec, List<Map<String, String>> righe) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><" + doc + ">");
        for (Map<String, String> r : righe) {
            s.append("<").append(rec).append(">");
            r.forEach((k, v) -> s.append("<").append(k).append(">")
                    .append(v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</").append(k).append(">"));
            s.append("</").append(rec).append(">");
        }
        return s.append("</").append(doc).append(">").toString();
    }

    /**
     * The direct child elements of the root go in document order:
     * <x><codice>12</codice><pin>3</pin></x> gives {codice=12, pin=3}. A repeated name keeps the
     * last one, and a body that is not XML throws.
     */
    static Map<String, String> campi(byte[] body) throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) m.put(n.getNodeName(), n.getTextContent());
        return m;
    }

    static void invia(HttpExchange ex, int code, String tipo, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        // Headers must be sent before the body is written. A length of 0 tells the JDK to use
        // chunked encoding, so an empty body is sent that way.
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }
}
