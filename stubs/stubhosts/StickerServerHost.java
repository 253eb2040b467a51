/*
 * Serves two hosts through handlers registered in the shared host table. The list handler reads
 * each pack's contents.json and builds JSON entries, at most five per page and up to four preview
 * URLs each. The download handler zips a pack folder or reads one sticker image. A download count
 * per identifier is held in memory, guarded by its own lock, raised on each zip download and
 * reported by later listings. Unreadable or malformed pack data and any unknown path give null,
 * and so a 404.
 */
package stubhosts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the sticker server (api.stickers.example) and its download host
 * (cdn.stickers.example), which can't be reached here. A run provides the packs as folders
 * {@code <root>/api.stickers.example/<type>/<identifier>/}, each holding a WhatsApp contents.json
 * and its images. {@code getList?type=<type>&id=<last identifier>} answers with the next page of
 * that type's packs in identifier order ("0" = the first page); the download host zips a pack folder
 * for {@code /stickers/<identifier>.zip} and serves its stickers as
 * {@code /stickers/<identifier>/preview_images/<n>.webp}.
 */
final class StickerServerHost {
    private static final String API = "api.stickers.example";
    private static final String CDN = "cdn.stickers.example";
    private static final int PAGE_SIZE = 5;
    private static final int PREVIEWS = 4;
    private static final Map<String, Integer> DOWNLOADS = new HashMap<>();

    private StickerServerHost() {
    }

    static void register() {
        LocalHosts.HANDLERS.put(API, StickerServerHost::list);
        LocalHosts.HANDLERS.put(CDN, StickerServerHost::download);
    }

    private static byte[] list(URI uri) {
        if (!"/getList".equals(uri.getPath())) {
            return null;
        }
        Map<String, String> query = new HashMap<>();
        for (String pair : (uri.getQuery() == null ? "" : uri.getQuery()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String[] ids = new File(LocalHosts.hostFolder(API), String.valueOf(query.get("type"))).list();
        if (ids == null) {
            ids = new String[0];
        }
        Arrays.sort(ids);
        String last = query.getOrDefault("id", "0");
        JSONArray page = new JSONArray();
        try {
            for (String id : ids) {
                if (page.length() < PAGE_SIZE && ("0".equals(last) || id.compareTo(last) > 0)) {
                    page.put(entry(id));
                }
            }
        } catch (IOException | JSONException e) {
            return null;
        }
        return page.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject entry(String id) throws IOException, JSONException {
        JSONObject pack = contents(id);
        JSONArray stickers = pack.getJSONArray("stickers");
        JSONObject previews = new JSONObject();
        for (int i = 0; i < Math.min(PREVIEWS, stickers.length()); i++) {
            previews.put(String.valueOf(i), "http://" + CDN + "/stickers/" + id + "/preview_images/" + i + ".webp");
        }
        synchronized (DOWNLOADS) {
            return new JSONObject().put("identifier", id).put("name", pack.getString("name"))
                    .put("publisher_name", pack.getString("publisher"))
                    .put("download_size", zip(packFolder(id)).length)
                    .put("downloads", DOWNLOADS.getOrDefault(id, 0))
                    .put("stickers_count", stickers.length())
                    .put("pack_url", "http://" + CDN + "/stickers/" + id + ".zip")
                    .put("preview_images", previews);
        }
    }

    private static byte[] download(URI uri) {
        String path = uri.getPath();
        try {
            if (path.startsWith("/stickers/") && path.endsWith(".zip")) {
                String id = path.substring("/stickers/".length(), path.length() - ".zip".length());
                File folder = packFolder(id);
                if (folder == null) {
                    return null;
                }
                synchronized (DOWNLOADS) {
                    DOWNLOADS.merge(id, 1, Integer::sum);
                }
                return zip(folder);
            }
            String[] parts = path.split("/");
            // /stickers/<id>/preview_images/<n>.webp
            if (parts.length == 5 && "preview_images".equals(parts[3]) && packFolder(parts[2]) != null) {
                JSONArray stickers = contents(parts[2]).getJSONArray("stickers");
                int n = Integer.parseInt(parts[4].replace(".webp", ""));
                return n < stickers.length()
                        ? Files.readAllBytes(new File(packFolder(parts[2]), stickers.getJSONObject(n).getString("image_file")).toPath())
                        : null;
            }
        } catch (IOException | JSONException | NumberFormatException e) {
            return null;
        }
        return null;
    }

    /** The pack's folder under any type, or null when the run provides no such pack. */
    private static File packFolder(String id) {
        File[] types = LocalHosts.hostFolder(API).listFiles(File::isDirectory);
        for (File type : types == null ? new File[0] : types) {
            File folder = new File(type, id);
            if (!id.isEmpty() && !id.contains("..") && !id.contains("/") && folder.isDirectory()) {
                return folder;
            }
        }
        return null;
    }

    private static JSONObject contents(String id) throws IOException, JSONException {
        File file = new File(packFolder(id), "contents.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("sticker_packs").getJSONObject(0);
    }

    /** The folder's files as a zip, one entry each at the top level. */
    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            File[] files = folder.listFiles(File::isFile);
            Arrays.sort(files);
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
