// Stand-in for the app's backend (the real one cannot be had), written only from the app's own calls
// (ConferenceApi, SessionManager, ApiClient/ApiCallback, app.net.callback.*, the models that parse replies).
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud disk: documents and images a user uploads (POST /documents, multipart part "file"), listed
 * all together or by type (GET /documents[?type=image|document], read by NetworkFileInfo), deleted
 * (DELETE /documents/{docId}), their conversion cancelled (DELETE /documents/{docId}/converting), their
 * pages listed (GET /documents/{docId}/pages, read by SharingFilePageInfo) and the original downloaded
 * (GET /documents/{docId}, the link ConferenceApi.getDocumentUrl makes; the session comes as the cookie).
 * Sharing a ready document into a conference (POST /documents/sharing/{docId}) opens a
 * share session whose pages GET /confshare/{sessionId}/pages lists.
 * <p>
 * After an upload the server turns the file into page images in the background, one step at a time
 * (conversionStep ms each): state 0 (waiting) -> 2 (converting, converted_page counting up) -> 1 (done);
 * an image goes 0 -> 5 (preprocessing) -> 1 before the upload replies, so the reply carries its thumbnail,
 * size and page. Cancelling a waiting or converting file leaves it in state 3
 * (failed); a file cannot be deleted while it converts (states 2 and 5).
 */
public class DocumentsApi {
    public static final int STATE_WAITING = 0, STATE_DONE = 1, STATE_CONVERTING = 2, STATE_FAILED = 3,
            STATE_PREPROCESSING = 5;
    /** A document is being converted: it cannot be deleted before its conversion is cancelled. */
    public static final int CONVERTING = 1201;
    /** Cancelling a conversion that is not running. */
    public static final int NOT_CONVERTING = 1202;
    /** Sharing a document whose pages are not ready. */
    public static final int NOT_READY = 1203;
    /** The upload would pass the account's storage capacity. */
    public static final int STORAGE_FULL = 1204;
    public static final int UNSUPPORTED_TYPE = 1205;

    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif");
    private static final List<String> DOCUMENT_TYPES = Arrays.asList("doc", "docx", "pdf", "xls", "xlsx",
            "ppt", "pptx", "txt");
    private static final Map<StubServer, DocumentsApi> BY_SERVER = Collections.synchronizedMap(new IdentityHashMap<>());

    /** One uploaded file. */
    public static class Document {
        public final String docId;
        public final String ownerId;
        public final String name;
        public final String type;
        final byte[] data;
        final long uploadTime = System.currentTimeMillis() / 1000;
        public int state = STATE_WAITING;
        public int pages;
        public int convertedPage;
        public int width, height;
        /** The page images made so far (PNG, or the image itself for an image). */
        final List<byte[]> pageImages = new ArrayList<>();
        ScheduledFuture<?> conversion;

        Document(String docId, String ownerId, String name, String type, byte[] data) {
            this.docId = docId;
            this.ownerId = ownerId;
            this.name = name;
            this.type = type;
            this.data = data;
        }

        public boolean isImage() {
            return IMAGE_TYPES.contains(type);
        }

        public int size() {
            return data.length;
        }
    }

    /** A document shared into a conference: the pages its share session shows. */
    public static class Share {
        public final String sessionId;
        public final Document document;
        public final String userId;

        Share(String sessionId, Document document, String userId) {
            this.sessionId = sessionId;
            this.document = document;
            this.userId = userId;
        }
    }

    private final StubServer server;
    private final State state;
    private final Map<String, Document> documents = new LinkedHashMap<>();
    private final Map<String, Share> shares = new LinkedHashMap<>();
    private final ScheduledExecutorService converter = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-converter");
        t.setDaemon(true);
        return t;
    });
    /** How long a conversion step takes unless a test says otherwise (ms). */
    public static final long DEFAULT_CONVERSION_STEP = 300;
    private volatile long conversionStep = DEFAULT_CONVERSION_STEP;

    DocumentsApi(StubServer server) {
        this.server = server;
        this.state = server.state();
        BY_SERVER.put(server, this);
    }

    /** The cloud disk of a server. */
    public static DocumentsApi of(StubServer server) {
        return BY_SERVER.get(server);
    }

    void register(Router r) {
        r.post("/documents", this::upload);
        r.get("/documents", this::list);
        r.get("/documents/{docId}", this::download);
        r.delete("/documents/{docId}", this::delete);
        r.delete("/documents/{docId}/converting", this::cancelConversion);
        r.get("/documents/{docId}/pages", this::pages);
        r.get("/documents/{docId}/pages/{file}", this::pageImage);
        r.get("/documents/{docId}/thumb.png", this::thumb);
        r.post("/documents/sharing/{docId}", this::share);
        r.get("/confshare/{sessionId}/pages", this::sharePages);
        r.get("/confshare/{sessionId}/pages/{file}", this::sharePageImage);
    }

    // ---- what tests read and set

    /** How long each conversion step takes (ms); 0: conversions only move on through {@link #advance}. */
    public void setConversionStep(long millis) {
        conversionStep = millis;
    }

    /** Runs the next step of a document's conversion now; returns its state after the step. */
    public int advance(String docId) {
        synchronized (state) {
            Document d = documents.get(docId);
            if (d == null) throw new IllegalArgumentException("no document " + docId);
            if (d.conversion != null) d.conversion.cancel(false);
            d.conversion = null;
            step(d);
            return d.state;
        }
    }

    /** A user's documents, newest first. */
    public List<Document> documentsOf(String userId) {
        synchronized (state) {
            List<Document> list = new ArrayList<>();
            for (Document d : documents.values()) if (d.ownerId.equals(userId)) list.add(0, d);
            return list;
        }
    }

    public Document document(String docId) {
        synchronized (state) {
            return documents.get(docId);
        }
    }

    public List<Share> shares() {
        synchronized (state) {
            return new ArrayList<>(shares.values());
        }
    }

    // ---- handlers

    private Reply upload(Req req) throws Exception {
        Account a = req.user();
        Multipart.Part part = req.part("file");
        String name = part.filename == null ? "" : URLDecoder.decode(part.filename, StandardCharsets.UTF_8);
        if (name.isEmpty()) throw ApiError.missing("filename");
        if (part.data.length == 0) throw ApiError.code(ApiError.BAD_PARAMS, "文件为空");
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        if (!IMAGE_TYPES.contains(type) && !DOCUMENT_TYPES.contains(type)) {
            throw ApiError.code(UNSUPPORTED_TYPE, "不支持的文件类型");
        }
        int kb = (part.data.length + 1023) / 1024;
        if (a.storageUsedKb + kb > a.storageCapacityKb) throw ApiError.code(STORAGE_FULL, "存储空间不足");
        Document d = new Document(Crypto.randomHex(16), a.userId, name, type, part.data);
        documents.put(d.docId, d);
        a.storageUsedKb += kb;
        state.log("document uploaded: " + d.docId + " " + name + " (" + part.data.length + " bytes) by " + a.userId);
        if (d.isImage()) {
            while (d.state == STATE_WAITING || d.state == STATE_PREPROCESSING) advance(d.docId);
        } else {
            scheduleStep(d);
        }
        return Reply.json(json(d));
    }

    private Reply list(Req req) throws Exception {
        Account a = req.user();
        String type = req.query("type");
        JSONArray array = new JSONArray();
        for (Document d : documentsOf(a.userId)) {
            if ("image".equals(type) && !d.isImage()) continue;
            if ("document".equals(type) && d.isImage()) continue;
            array.put(json(d));
        }
        return Reply.json(array);
    }

    /** The original file. */
    private Reply download(Req req) {
        Account a = req.userOrNull();
        if (a == null) throw ApiError.status(401, "未登录或登录已过期");
        Document d = own(a, req.param("docId"));
        return new Reply(200, "application/octet-stream", d.data)
                .header("Content-Disposition", "attachment; filename=\"" + d.docId + "." + d.type + "\"");
    }

    private Reply delete(Req req) {
        Account a = req.user();
        Document d = own(a, req.param("docId"));
        if (d.state == STATE_CONVERTING || d.state == STATE_PREPROCESSING) {
            throw ApiError.code(CONVERTING, "文件正在转换，请先取消转换");
        }
        if (d.conversion != null) d.conversion.cancel(false);
        documents.remove(d.docId);
        a.storageUsedKb = Math.max(0, a.storageUsedKb - (d.size() + 1023) / 1024);
        state.log("document deleted: " + d.docId);
        return Reply.ok();
    }

    private Reply cancelConversion(Req req) {
        Account a = req.user();
        Document d = own(a, req.param("docId"));
        if (d.state != STATE_WAITING && d.state != STATE_CONVERTING && d.state != STATE_PREPROCESSING) {
            throw ApiError.code(NOT_CONVERTING, "文件不在转换中");
        }
        if (d.conversion != null) d.conversion.cancel(false);
        d.conversion = null;
        d.state = STATE_FAILED;
        state.log("conversion cancelled: " + d.docId);
        return Reply.ok();
    }

    private Reply pages(Req req) throws Exception {
        Account a = req.user();
        Document d = own(a, req.param("docId"));
        return Reply.json(pagesJson(d, server.baseUrl() + "/documents/" + d.docId));
    }

    /** Page images are served without a session (the image loaders send none): the ids are not guessable. */
    private Reply pageImage(Req req) {
        Document d = documents.get(req.param("docId"));
        if (d == null) throw ApiError.status(404, "not found");
        return image(d, req.param("file"));
    }

    private Reply thumb(Req req) {
        Document d = documents.get(req.param("docId"));
        if (d == null || d.pageImages.isEmpty()) throw ApiError.status(404, "not found");
        return new Reply(200, d.isImage() ? imageType(d) : "image/png", d.pageImages.get(0));
    }

    /**
     * {baseuri, doc_session_id, fileUrl}: ConferenceApi.manageSharing then registers the sharing with
     * the conference, passing fileUrl as the file's link.
     */
    private Reply share(Req req) throws Exception {
        Account a = req.user();
        Document d = own(a, req.param("docId"));
        if (d.state != STATE_DONE) throw ApiError.code(NOT_READY, "文件尚未转换完成");
        Share s = new Share(Crypto.randomHex(16), d, a.userId);
        shares.put(s.sessionId, s);
        state.log("document " + d.docId + " shared as " + s.sessionId);
        return Reply.json(new JSONObject()
                .put("baseuri", server.baseUrl() + "/confshare/" + s.sessionId)
                .put("doc_session_id", s.sessionId)
                .put("fileUrl", hdUrl(d)));
    }

    private Reply sharePages(Req req) throws Exception {
        req.user();
        Share s = shares.get(req.param("sessionId"));
        if (s == null) throw ApiError.code(ApiError.NOT_FOUND, "共享不存在");
        return Reply.json(pagesJson(s.document, server.baseUrl() + "/confshare/" + s.sessionId));
    }

    private Reply sharePageImage(Req req) {
        Share s = shares.get(req.param("sessionId"));
        if (s == null) throw ApiError.status(404, "not found");
        return image(s.document, req.param("file"));
    }

    // ---- documents

    private Document own(Account a, String docId) {
        Document d = documents.get(docId);
        if (d == null || !d.ownerId.equals(a.userId)) throw ApiError.code(ApiError.NOT_FOUND, "文件不存在");
        return d;
    }

    /** The list entry (NetworkFileInfo). */
    private JSONObject json(Document d) throws Exception {
        return new JSONObject()
                .put("doc_id", d.docId)
                .put("file_name", d.name)
                .put("file_type", d.type)
                .put("state", d.state)
                .put("file_pages", d.pages)
                .put("converted_page", d.convertedPage)
                .put("thumb_url", d.pageImages.isEmpty() ? "" : server.baseUrl() + "/documents/" + d.docId + "/thumb.png")
                .put("url", d.state == STATE_DONE ? hdUrl(d) : "")
                .put("upload_time", d.uploadTime)
                .put("width", d.width)
                .put("height", d.height)
                .put("file_size", d.size());
    }

    private String hdUrl(Document d) {
        return server.baseUrl() + "/documents/" + d.docId + "/pages/1." + (d.isImage() ? d.type : "png");
    }

    /** The pages made so far (SharingFilePageInfo, each naming its document), their images under base + "/pages/". */
    private JSONArray pagesJson(Document d, String base) throws Exception {
        JSONArray array = new JSONArray();
        for (int i = 0; i < d.pageImages.size(); i++) {
            array.put(new JSONObject()
                    .put("type", "image")
                    .put("docid", d.docId)
                    .put("img_url", base + "/pages/" + (i + 1) + "." + (d.isImage() ? d.type : "png"))
                    .put("page", i + 1)
                    .put("width", d.width)
                    .put("height", d.height));
        }
        return array;
    }

    private Reply image(Document d, String file) {
        Matcher m = Pattern.compile("(\\d+)\\.\\w+").matcher(file);
        int page = m.matches() ? Integer.parseInt(m.group(1)) : 0;
        if (page < 1 || page > d.pageImages.size()) throw ApiError.status(404, "not found");
        return new Reply(200, d.isImage() ? imageType(d) : "image/png", d.pageImages.get(page - 1));
    }

    private static String imageType(Document d) {
        return "jpg".equals(d.type) ? "image/jpeg" : "image/" + d.type;
    }

    // ---- conversion

    private void scheduleStep(Document d) {
        if (conversionStep <= 0) return;
        // Called under the state's lock, so the step cannot run before "self" is set; a step only runs
        // while it is still the document's next one (advance and cancel replace or drop it).
        final List<ScheduledFuture<?>> self = new ArrayList<>(1);
        d.conversion = converter.schedule(() -> {
            synchronized (state) {
                if (documents.get(d.docId) == d && d.conversion == self.get(0)) step(d);
            }
        }, conversionStep, TimeUnit.MILLISECONDS);
        self.add(d.conversion);
    }

    /** One step of a conversion (under the state's lock). */
    private void step(Document d) {
        if (d.state == STATE_WAITING) {
            if (d.isImage()) {
                d.state = STATE_PREPROCESSING;
            } else {
                d.pages = countPages(d);
                d.width = "ppt".equals(d.type) || "pptx".equals(d.type) ? 1024 : 768;
                d.height = "ppt".equals(d.type) || "pptx".equals(d.type) ? 768 : 1024;
                d.state = STATE_CONVERTING;
            }
        } else if (d.state == STATE_PREPROCESSING) {
            try {
                java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(d.data));
                if (image == null) {
                    d.state = STATE_FAILED;
                    state.log("conversion failed (not an image): " + d.docId);
                    return;
                }
                d.width = image.getWidth();
                d.height = image.getHeight();
            } catch (IOException e) {
                d.state = STATE_FAILED;
                return;
            }
            d.pageImages.add(d.data);
            d.pages = 1;
            d.convertedPage = 1;
            d.state = STATE_DONE;
        } else if (d.state == STATE_CONVERTING) {
            d.pageImages.add(pagePng(d.width / 4, d.height / 4, d.convertedPage + 1));
            d.convertedPage++;
            if (d.convertedPage >= d.pages) d.state = STATE_DONE;
        }
        if (d.state != STATE_DONE && d.state != STATE_FAILED) {
            scheduleStep(d);
        } else if (d.state == STATE_DONE) {
            state.log("document converted: " + d.docId + ", " + d.pages + " page(s)");
        }
    }

    /** PDF: its page objects; pptx: its slides; text: 40 lines a page; anything else one page. */
    private static int countPages(Document d) {
        int n = 0;
        if ("pdf".equals(d.type)) {
            Matcher m = Pattern.compile("/Type\\s*/Page(?!s)").matcher(new String(d.data, StandardCharsets.ISO_8859_1));
            while (m.find()) n++;
        } else if ("pptx".equals(d.type)) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(d.data))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    if (e.getName().matches("ppt/slides/slide\\d+\\.xml")) n++;
                }
            } catch (IOException ignored) {
            }
        } else if ("txt".equals(d.type)) {
            int lines = new String(d.data, StandardCharsets.UTF_8).split("\n", -1).length;
            n = (lines + 39) / 40;
        }
        return Math.max(1, n);
    }

    /** A white page with a grey frame and one dark mark per page number (PNG, made without AWT fonts). */
    static byte[] pagePng(int width, int height, int pageNumber) {
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0; y < height; y++) {
            int row = y * (1 + width * 3);
            for (int x = 0; x < width; x++) {
                int v = 255;
                if (x < 4 || y < 4 || x >= width - 4 || y >= height - 4) v = 160;
                int mark = (x - 16) / 12;
                if (y >= 16 && y < 32 && x >= 16 && mark < pageNumber && (x - 16) % 12 < 8) v = 40;
                raw[row + 1 + x * 3] = (byte) v;
                raw[row + 2 + x * 3] = (byte) v;
                raw[row + 3 + x * 3] = (byte) v;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, width);
            writeInt(ihdr, height);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            Deflater deflater = new Deflater();
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
            deflater.end();
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
