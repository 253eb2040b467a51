/*
 * Collects up to thirty pictures in a three-column grid and writes them out as one sticker pack
 * folder. onCreate either loads an existing pack into items or makes a fresh identifier, then
 * builds the adapter over that same items list. The click handler, the picker result and savePack
 * all edit that list. A tap on the add slot stores its position in pickPosition and opens the
 * system picker. onActivityResult puts the scaled picture into that slot and appends a new add
 * slot. savePack needs a name and at least three pictures; it rewrites the folder, sets saved and
 * finishes, and onDestroy then sends the broadcast.
 */
package com.pelridex.albums.wa;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelridex.albums.R;
import com.pelridex.albums.adapter.StickerMakerAdapter;
import com.pelridex.albums.callbacks.ItemClickListener;
import com.pelridex.albums.data.AddStickerModel;
import com.pelridex.albums.data.Sticker;
import com.pelridex.albums.data.StickerPack;
import com.pelridex.albums.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds or edits (extra "sticker_pack_id") a personal sticker pack: pictures from the gallery
 * become 512x512 webp stickers in files/stickerpacks/p_&lt;time&gt;/ with a contents.json that
 * ContentFileParser reads; the personal pack list is told with ACTION_NEW_STICKERS_ADDED as the
 * maker closes after a save (while the maker shows, the list is stopped and hears nothing).
 */
public class StickersMakerActivity extends BaseActivity implements ItemClickListener {

    /**
     * Request code checked in onActivityResult; results carrying any other code are ignored.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * savePack refuses fewer than MIN_STICKERS pictures, and ensureAddSlot stops adding slots once
     * items holds MAX_STICKERS entries, the add slot included.
     */
    private static final int MIN_STICKERS = 3;
    private static final int MAX_STICKERS = 30;
    /**
     * Side lengths in pixels of the square sticker and tray bitmaps made by fitSquare.
     */
    private static final int STICKER_SIZE = 512;
    private static final int TRAY_SIZE = 96;
    /**
     * Byte ceiling that write compresses toward: 100 * 1024 = 102400 bytes.
     */
    private static final int STICKER_MAX_BYTES = 100 * 1024;

    /**
     * List handed to the adapter; each change made after the adapter exists is followed by the
     * matching notify call.
     */
    final List<AddStickerModel> items = new ArrayList<>();
    StickerMakerAdapter adapter;
    EditText nameInput;
    /**
     * Folder name under stickerpacks and the identifier written into contents.json; set once in
     * onCreate.
     */
    String identifier;
    /**
     * Index of the slot waiting for a picker result: -1 until the first add tap, and checked
     * against the list bounds again when the result arrives.
     */
    int pickPosition = -1;
    /**
     * Set only after every file was written in savePack; onDestroy reads it.
     */
    boolean saved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stickers_maker);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        nameInput = findViewById(R.id.pack_name_input);
        // An existing pack comes in by its id; without the extra a new id is built from the clock.
        identifier = getIntent().getStringExtra("sticker_pack_id");
        if (identifier != null) {
            // Runs before the adapter exists, so loadPack fills items without notify calls.
            loadPack();
        } else {
            identifier = "p_" + System.currentTimeMillis();
        }
        adapter = new StickerMakerAdapter(items);
        adapter.clickListener = this;
        // Must follow the adapter's creation because ensureAddSlot calls notifyItemInserted; with
        // a loaded pack the slot goes after its stickers.
        ensureAddSlot();
        RecyclerView grid = findViewById(R.id.stickers_grid);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setAdapter(adapter);
        findViewById(R.id.save_pack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePack();
            }
        });
    }

    private File packDir() {
        return new File(new File(getFilesDir(), "stickerpacks"), identifier);
    }

    private void loadPack() {
        StickerPack pack = StickerPackLoader.fetchStickerPack(this, identifier);
        // A null pack leaves the grid empty and the name blank, but the identifier is kept, so a
        // later save writes into that folder.
        if (pack == null) {
            return;
        }
        nameInput.setText(pack.name);
        for (Sticker sticker : pack.stickers) {
            File file = new File(packDir(), sticker.imageFileName);
            AddStickerModel model = new AddStickerModel();
            // Each sticker file is decoded at its stored size and keeps a file Uri; savePack
            // rescales it with fitSquare in any case.
            model.setBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()), Uri.fromFile(file));
            items.add(model);
        }
    }

    /**
     * Keeps one empty "add" slot at the end while the pack has room.
     */
    private void ensureAddSlot() {
        // Example: with 29 stickers plus the add slot (30 items), filling that slot leaves the
        // size at 30, so no slot is added. A slot is also not doubled while the last item still
        // reports isShow_add.
        if (items.size() < MAX_STICKERS && (items.isEmpty() || !items.get(items.size() - 1).isShow_add())) {
            items.add(new AddStickerModel());
            adapter.notifyItemInserted(items.size() - 1);
        }
    }

    /**
     * Code 1: the add slot asks for a picture; code 33: the sticker is removed.
     */
    @Override
    public void onItemClick(int position, int action) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        if (action == 1) {
            pickPosition = position;
            // The slot index is kept in a field because the picture comes back through the
            // separate onActivityResult callback.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
        } else if (action == 33) {
            // Removing from a full list of 30 stickers leaves 29, the last one a sticker, so
            // ensureAddSlot appends an add slot again.
            items.remove(position);
            adapter.notifyItemRemoved(position);
            ensureAddSlot();
        }
    }

    @Override
    public void onItemClick(int position, int action, String folder) {
        // The folder argument is not used here.
        onItemClick(position, action);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a missing Uri or a pickPosition outside the list ends here with
        // nothing changed.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null
                || pickPosition < 0 || pickPosition >= items.size()) {
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it cannot decode as an image; the slot then stays
            // as it was.
            if (bitmap == null) {
                return;
            }
            // The model gets the 512x512 copy at once rather than the full-size decode.
            items.get(pickPosition).setBitmap(fitSquare(bitmap, STICKER_SIZE), data.getData());
            adapter.notifyItemChanged(pickPosition);
            ensureAddSlot();
        } catch (IOException e) {
            // A stream that cannot be opened or read is only logged, and the slot stays unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Writes the stickers, the tray icon (the first sticker) and contents.json, replacing what the
     * pack held before.
     */
    private void savePack() {
        String name = nameInput.getText().toString().trim();
        List<Bitmap> stickers = new ArrayList<>();
        // Items whose getBitmap is null are skipped, so only filled slots count toward the
        // minimum.
        for (AddStickerModel item : items) {
            if (item.getBitmap() != null) {
                stickers.add(item.getBitmap());
            }
        }
        // Both rules share one hint toast, and nothing on disk changes when either fails.
        if (name.isEmpty() || stickers.size() < MIN_STICKERS) {
            ToastUtil.showNormalToast(getString(R.string.sticker_pack_hint));
            return;
        }
        File dir = packDir();
        dir.mkdirs();
        // Old contents are deleted so renumbered stickers leave no stale files; a pack cut from 5
        // to 3 pictures would otherwise keep 3.webp and 4.webp.
        File[] old = dir.listFiles();
        if (old != null) {
            for (File file : old) {
                file.delete();
            }
        }
        try {
            JSONArray stickerList = new JSONArray();
            for (int i = 0; i < stickers.size(); i++) {
                // Files are numbered by position among the filled items, in grid order: 0.webp,
                // 1.webp and so on.
                String fileName = i + ".webp";
                write(new File(dir, fileName), fitSquare(stickers.get(i), STICKER_SIZE), Bitmap.CompressFormat.WEBP);
                stickerList.put(new JSONObject().put("image_file", fileName).put("emojis", new JSONArray()));
            }
            // The tray icon is made from the first sticker at 96x96 and written as PNG through the
            // same size-lowering write.
            write(new File(dir, "tray.png"), fitSquare(stickers.get(0), TRAY_SIZE), Bitmap.CompressFormat.PNG);
            JSONObject pack = new JSONObject().put("identifier", identifier).put("name", name)
                    .put("publisher", getString(R.string.app_name)).put("tray_image_file", "tray.png")
                    .put("stickers", stickerList);
            try (FileOutputStream out = new FileOutputStream(new File(dir, "contents.json"))) {
                // contents.json wraps this single pack in a sticker_packs array and is encoded as
                // UTF-8.
                out.write(new JSONObject().put("sticker_packs", new JSONArray().put(pack)).toString().getBytes("UTF-8"));
            }
        } catch (IOException | JSONException e) {
            // A write or JSON failure leaves saved false and the activity open, so no broadcast
            // goes out.
            e.printStackTrace();
            return;
        }
        saved = true;
        // finish leads to onDestroy, where the broadcast is sent.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (saved) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_NEW_STICKERS_ADDED"));
        }
        super.onDestroy();
    }

    /**
     * The picture scaled to fit a transparent side x side square.
     */
    private static Bitmap fitSquare(Bitmap source, int side) {
        Bitmap square = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        // The smaller ratio is used so the whole picture fits. Example: 1024x768 into 512 gives
        // min(0.5, 0.667) = 0.5, so a 512x384 picture is placed at left 0, top 64, with
        // transparent bands above and below.
        float scale = Math.min((float) side / source.getWidth(), (float) side / source.getHeight());
        int width = Math.round(source.getWidth() * scale);
        int height = Math.round(source.getHeight() * scale);
        int left = (side - width) / 2;
        int top = (side - height) / 2;
        // A null source rect draws the whole bitmap, scaled into the destination rect.
        new Canvas(square).drawBitmap(source, null, new Rect(left, top, left + width, top + height), null);
        return square;
    }

    /**
     * Lowers the quality until the image fits WhatsApp's 100 KB sticker limit.
     */
    private static void write(File file, Bitmap bitmap, Bitmap.CompressFormat format) throws IOException {
        ByteArrayOutputStream bytes;
        int quality = 100;
        // Quality starts at 100 and drops by 10 after each try. The loop stops at the first result
        // within 102400 bytes, or after the try at quality 10, whose result is written even if it
        // is still larger. PNG is lossless and ignores quality, so for the tray every try gives
        // the same bytes.
        do {
            // A fresh stream on each pass, so only the last try's bytes reach the file.
            bytes = new ByteArrayOutputStream();
            bitmap.compress(format, quality, bytes);
            quality -= 10;
        } while (bytes.size() > STICKER_MAX_BYTES && quality > 0);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bytes.writeTo(out);
        }
    }
}
