/*
 * Stand-in for the Google Drive v3 API (www.googleapis.com/drive/v3 and its /upload path) on the stand-in
 * server, as the served Drive client calls it: folders and files are created (metadata alone, or with
 * content through a resumable upload), listed by the query terms the app sends (mimeType, name, trashed,
 * 'id' in parents), read back (alt=media) and deleted, for a valid token only (a token the stand-in
 * issued for this host). Files live in memory for the run; files() lists them for a run to read back.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class GoogleDriveService implements StandInServer.Service {
    public static final String HOST = "www.googleapis.com";
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";

    private final StandInServer server;
    private final Map<String, JSONObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, JSONObject> pendingUploads = new HashMap<>();
    private long nextId = 1;

    GoogleDriveService(StandInServer server) {
        this.server = server;
    }

    /** The Drive stand-in of the one server. */
    public static GoogleDriveService of(StandInServer server) {
        for (StandInServer.Service s : server.services(HOST)) if (s instanceof GoogleDriveService) return (GoogleDriveService) s;
        return null;
    }

    /** Every file and folder held, oldest first (id, name, mimeType, parents). */
    public synchronized List<JSONObject> files() {
        return new ArrayList<>(files.values());
    }

    /** The content a file was uploaded with, or null. */
    public synchronized String content(String id) {
        byte[] bytes = contents.get(id);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public synchronized StandInServer.Response handle(StandInServer.Exchange ex) throws Exception {
        if (!ex.path.startsWith(FILES) && !ex.path.startsWith(UPLOAD)) return null;
        if (!server.isValid(HOST, ex.header("Authorization"))) return error(401, "Invalid Credentials");
        String method = ex.header("X-HTTP-Method-Override") != null ? ex.header("X-HTTP-Method-Override") : ex.method;
        if (ex.path.equals(UPLOAD)) {
            if (method.equals("POST") && "resumable".equals(ex.param("uploadType"))) {
                String uploadId = String.valueOf(nextId++);
                pendingUploads.put(uploadId, new JSONObject(body(ex)));
                return StandInServer.json(200, "{}").header("Location",
                        "https://" + HOST + UPLOAD + "?uploadType=resumable&upload_id=" + uploadId);
            }
            // The whole content must come in this one PUT; Drive's chunked uploads with
            // Content-Range and 308 answers are not imitated.
            if (method.equals("PUT") && ex.param("upload_id") != null) {
                JSONObject metadata = pendingUploads.remove(ex.param("upload_id"));
                if (metadata == null) return error(404, "Upload not found");
                JSONObject file = create(metadata);
                contents.put(file.getString("id"), bytes(ex));
                return StandInServer.json(200, file.toString());
            }
            return error(400, "Unsupported upload");
        }
        if (ex.path.equals(FILES)) {
            if (method.equals("POST")) return StandInServer.json(200, create(new JSONObject(body(ex))).toString());
            if (method.equals("GET")) {
                JSONArray list = new JSONArray();
                // Every matching file comes back in one list with all its held fields; fields,
                // pageSize and pageToken are ignored, unlike Drive, which pages results and by
                // default answers only a few fields.
                for (JSONObject file : files.values()) if (matches(file, ex.param("q"))) list.put(file);
                return StandInServer.json(200, new JSONObject().put("files", list).toString());
            }
            return error(405, "Method not allowed");
        }
        String id = ex.path.substring(FILES.length() + 1);
        JSONObject file = files.get(id);
        if (file == null) return error(404, "File not found: " + id);
        if (method.equals("DELETE")) {
            // Only this entry is removed, so a deleted folder leaves its children listed, unlike
            // Drive, which also deletes descendants the user owns.
            files.remove(id);
            contents.remove(id);
            return StandInServer.text(204, "application/json", "");
        }
        if (method.equals("GET") && "media".equals(ex.param("alt"))) {
            byte[] bytes = contents.get(id);
            // Content goes back as UTF-8 text, so bytes that are not valid UTF-8 do not return as
            // stored, unlike Drive's media download.
            return StandInServer.text(200, file.optString("mimeType", "application/octet-stream"),
                    bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8));
        }
        if (method.equals("GET")) return StandInServer.json(200, file.toString());
        return error(405, "Method not allowed");
    }

    private JSONObject create(JSONObject metadata) throws Exception {
        String id = "drive-" + nextId++;
        JSONObject file = new JSONObject().put("kind", "drive#file").put("id", id)
                .put("name", metadata.optString("name", "Untitled"))
                .put("mimeType", metadata.optString("mimeType", "application/octet-stream"))
                .put("parents", metadata.optJSONArray("parents") == null ? new JSONArray() : metadata.getJSONArray("parents"));
        files.put(id, file);
        return file;
    }

    /** The query terms the app sends, joined by "and": mimeType = '..', name = '..', trashed = false, '..' in parents. */
    private static boolean matches(JSONObject file, String q) throws Exception {
        if (q == null || q.isEmpty()) return true;
        for (String term : q.split(" and ")) {
            term = term.trim();
            if (term.equals("trashed = false")) continue;
            if (term.endsWith(" in parents")) {
                String parent = unquote(term.substring(0, term.length() - " in parents".length()).trim());
                JSONArray parents = file.getJSONArray("parents");
                boolean found = false;
                for (int i = 0; i < parents.length(); i++) found |= parents.getString(i).equals(parent);
                if (!found) return false;
                continue;
            }
            int eq = term.indexOf(" = ");
            // Query forms outside these few, such as contains, or and not, which Drive accepts,
            // throw here.
            if (eq < 0) throw new IllegalArgumentException("query term not understood: " + term);
            String field = term.substring(0, eq).trim();
            if (!file.optString(field).equals(unquote(term.substring(eq + 3).trim()))) return false;
        }
        return true;
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) value = value.substring(1, value.length() - 1);
        return value.replace("\\'", "'").replace("\\\\", "\\");
    }

    private static String body(StandInServer.Exchange ex) throws Exception {
        return new String(bytes(ex), StandardCharsets.UTF_8);
    }

    /** The request body, unzipped when the client sent it gzip-encoded. */
    private static byte[] bytes(StandInServer.Exchange ex) throws Exception {
        if (!"gzip".equalsIgnoreCase(ex.header("Content-Encoding"))) return ex.body;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(ex.body))) {
            return in.readAllBytes();
        }
    }

    private static StandInServer.Response error(int status, String message) throws Exception {
        return StandInServer.json(status, new JSONObject().put("error", new JSONObject()
                .put("code", status).put("message", message)).toString());
    }
}
