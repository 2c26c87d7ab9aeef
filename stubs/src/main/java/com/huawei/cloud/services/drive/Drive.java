/*
 * Stand-in for the Huawei Drive SDK (com.huawei.cloud.services.drive): the user's Drive, kept in this
 * process, one per application context. It starts empty and keeps the files and folders created in it.
 * Every request needs a credential with an access token. A list's query is a conjunction (" and ") of
 * "mimeType", "fileName" or "id" = or != 'value' and 'folderId' in parentFolder; the fields asked for
 * and the containers are not used: every property is answered. Deleting a folder deletes what is in it.
 */
package com.huawei.cloud.services.drive;

import android.content.Context;

import com.huawei.cloud.base.auth.DriveCredential;
import com.huawei.cloud.base.http.FileContent;
import com.huawei.cloud.base.media.MediaHttpUploader;
import com.huawei.cloud.services.drive.model.File;
import com.huawei.cloud.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Drive {
    private static final String FOLDER_MIME_TYPE = "application/vnd.huawei-apps.folder";

    private static final Map<Context, Map<String, Entry>> DRIVES = new WeakHashMap<>();
    private static final Pattern IN_FOLDER = Pattern.compile("'(.*)' in parentFolder");
    private static final Pattern COMPARED = Pattern.compile("(mimeType|fileName|id)\\s*(!=|=)\\s*'(.*)'");

    private final DriveCredential credential;
    private final Map<String, Entry> entries;

    private Drive(DriveCredential credential, Context context) {
        this.credential = credential;
        synchronized (DRIVES) {
            // The store is picked by application context alone, so every credential, whichever
            // account it belongs to, sees the same files, whereas the Drive service keeps a
            // separate drive for each user.
            entries = DRIVES.computeIfAbsent(context.getApplicationContext(), c -> new LinkedHashMap<>());
        }
    }

    public Files files() {
        return new Files();
    }

    private void authorize() throws IOException {
        if (credential == null) {
            throw new IOException("no Drive credential");
        }
        // Any non-empty token passes here; nothing checks that the token is real or unexpired, as
        // the Drive service does before it answers a request.
        String token = credential.getAccessToken();
        if (token == null || token.isEmpty()) {
            throw new IOException("no Drive access token");
        }
    }

    private static final class Entry {
        final File file;
        final byte[] content;

        Entry(File file, byte[] content) {
            this.file = file;
            this.content = content;
        }
    }

    private static File copy(File file) {
        return new File().setId(file.getId()).setFileName(file.getFileName()).setMimeType(file.getMimeType())
                .setParentFolder(file.getParentFolder()).setRecycled(file.getRecycled());
    }

    public static class Builder {
        private final DriveCredential credential;
        private final Context context;

        public Builder(DriveCredential credential, Context context) {
            this.credential = credential;
            this.context = context;
        }

        public Drive build() {
            return new Drive(credential, context);
        }
    }

    public class Files {
        public Create create(File file) {
            return new Create(file, null);
        }

        public Create create(File file, FileContent content) {
            return new Create(file, content);
        }

        public List list() {
            return new List();
        }

        public Delete delete(String fileId) {
            return new Delete(fileId);
        }

        public class Create {
            private final File file;
            private final FileContent content;
            private final MediaHttpUploader uploader = new MediaHttpUploader();

            private Create(File file, FileContent content) {
                this.file = file;
                this.content = content;
            }

            public Create setFields(String fields) {
                return this;
            }

            public MediaHttpUploader getMediaHttpUploader() {
                return uploader;
            }

            public File execute() throws IOException {
                authorize();
                if (file.getFileName() == null || file.getFileName().isEmpty()) {
                    throw new IOException("no file name");
                }
                byte[] bytes = content != null ? java.nio.file.Files.readAllBytes(content.getFile().toPath()) : new byte[0];
                java.util.List<String> parents = new ArrayList<>();
                synchronized (entries) {
                    for (String parent : file.getParentFolder()) {
                        if (parent == null) {
                            continue;
                        }
                        Entry folder = entries.get(parent);
                        if (folder == null || !FOLDER_MIME_TYPE.equals(folder.file.getMimeType())) {
                            throw new IOException("no folder " + parent);
                        }
                        parents.add(parent);
                    }
                    File stored = copy(file).setId(UUID.randomUUID().toString()).setParentFolder(parents)
                            .setRecycled(false);
                    entries.put(stored.getId(), new Entry(stored, bytes));
                    return copy(stored);
                }
            }
        }

        public class List {
            private String query = "";

            private List() {
            }

            public List setQueryParam(String query) {
                this.query = query != null ? query : "";
                return this;
            }

            public List setFields(String fields) {
                return this;
            }

            public List setContainers(String containers) {
                return this;
            }

            public FileList execute() throws IOException {
                authorize();
                Predicate<File> test = f -> true;
                for (String condition : query.trim().isEmpty() ? new String[0] : query.split(" and ")) {
                    test = test.and(condition(condition.trim()));
                }
                java.util.List<File> found = new ArrayList<>();
                synchronized (entries) {
                    for (Entry entry : entries.values()) {
                        if (test.test(entry.file)) {
                            found.add(copy(entry.file));
                        }
                    }
                }
                return new FileList(found);
            }

            private Predicate<File> condition(String condition) throws IOException {
                Matcher in = IN_FOLDER.matcher(condition);
                if (in.matches()) {
                    String folder = in.group(1);
                    return f -> f.getParentFolder().contains(folder);
                }
                Matcher compared = COMPARED.matcher(condition);
                if (!compared.matches()) {
                    throw new IOException("query not understood: " + condition);
                }
                String property = compared.group(1);
                boolean equal = "=".equals(compared.group(2));
                String value = compared.group(3);
                return f -> {
                    String actual = "mimeType".equals(property) ? f.getMimeType()
                            : "fileName".equals(property) ? f.getFileName() : f.getId();
                    return value.equals(actual) == equal;
                };
            }
        }

        public class Delete {
            private final String fileId;

            private Delete(String fileId) {
                this.fileId = fileId;
            }

            public Void execute() throws IOException {
                authorize();
                synchronized (entries) {
                    if (entries.remove(fileId) == null) {
                        throw new IOException("no file " + fileId);
                    }
                    java.util.List<String> gone = new ArrayList<>();
                    gone.add(fileId);
                    for (int i = 0; i < gone.size(); i++) {
                        String parent = gone.get(i);
                        entries.values().removeIf(e -> {
                            if (e.file.getParentFolder().contains(parent)) {
                                gone.add(e.file.getId());
                                return true;
                            }
                            return false;
                        });
                    }
                }
                return null;
            }
        }
    }
}
