/*
 * Serves a photoset listing from a local folder through the LocalHosts table. Unlike Flickr, it
 * always answers plain JSON, whatever the format and nojsoncallback parameters say. It accepts any
 * non-empty api_key, and it knows only flickr.photosets.getPhotos.
 */
package stubhosts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flickr REST API (api.flickr.com/services/rest/), which can't be reached here.
 * It answers flickr.photosets.getPhotos from the photos a run puts on the photo host: the photoset
 * {@code <id>} is the folder {@code <root>/staticflickr.com/<id>/}, and each photo in it is a file
 * {@code <photo id>_<secret>.jpg}, served back as http://farm1.staticflickr.com/<id>/<photo id>_<secret>.jpg.
 * Photos are listed by photo id and paged with page / per_page; errors come back as Flickr's
 * {"stat":"fail"} answers.
 */
final class FlickrHost {
    private FlickrHost() {
    }

    static void register() {
        LocalHosts.HANDLERS.put("api.flickr.com", FlickrHost::answer);
    }

    private static byte[] answer(URI uri) {
        if (!"/services/rest/".equals(uri.getPath())) {
            return null;
        }
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        try {
            return photosetPhotos(query).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject photosetPhotos(Map<String, String> query) throws JSONException {
        String key = query.get("api_key");
        if (key == null || key.isEmpty()) {
            return fail(100, "Invalid API Key (Key has invalid format)");
        }
        if (!"flickr.photosets.getPhotos".equals(query.get("method"))) {
            return fail(112, "Method \"" + query.get("method") + "\" not found");
        }
        String photosetId = query.get("photoset_id");
        File folder = photosetId == null || photosetId.isEmpty() || photosetId.contains("/") || photosetId.startsWith(".")
                ? null : new File(LocalHosts.hostFolder("farm1.staticflickr.com"), photosetId);
        if (folder == null || !folder.isDirectory()) {
            return fail(1, "Photoset not found");
        }
        String[] photos = folder.list((dir, name) -> name.matches("\\d+_\\w+\\.jpg"));
        Arrays.sort(photos, (a, b) -> Long.compare(Long.parseLong(a.split("_")[0]), Long.parseLong(b.split("_")[0])));
        int perPage = Math.min(Math.max(number(query.get("per_page"), 500), 1), 500);
        int page = Math.max(number(query.get("page"), 1), 1);
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(page * perPage, photos.length); i++) {
            String name = photos[i].substring(0, photos[i].length() - ".jpg".length());
            int underscore = name.indexOf('_');
            // The title is the file name without .jpg, and isprimary marks only the lowest photo
            // id. Flickr returns each photo's own title and the primary photo its owner chose.
            list.put(new JSONObject()
                    .put("id", name.substring(0, underscore))
                    .put("secret", name.substring(underscore + 1))
                    .put("server", photosetId)
                    .put("farm", 1)
                    .put("title", name)
                    .put("isprimary", i == 0 ? "1" : "0"));
        }
        JSONObject photoset = new JSONObject()
                .put("id", photosetId)
                .put("photo", list)
                .put("page", page)
                .put("per_page", perPage)
                .put("perpage", perPage)
                .put("pages", (photos.length + perPage - 1) / perPage)
                .put("total", photos.length)
                .put("title", folder.getName());
        return new JSONObject().put("photoset", photoset).put("stat", "ok");
    }

    private static int number(String value, int otherwise) {
        try {
            return value == null ? otherwise : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("stat", "fail").put("code", code).put("message", message);
    }
}
