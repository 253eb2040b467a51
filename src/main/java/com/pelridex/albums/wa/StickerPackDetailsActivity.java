package com.pelridex.albums.wa;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelridex.albums.R;
import com.pelridex.albums.data.Sticker;
import com.pelridex.albums.data.StickerPack;

import java.io.File;
import java.util.List;

/**
 * One sticker pack: tray icon, name, publisher, its stickers, and "add to WhatsApp" while
 * WhatsApp does not have it. A pack that is not downloaded yet shows its download size.
 */
public class StickerPackDetailsActivity extends AddStickerPackActivity {

    public enum START_MODE {
        VIEW
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_pack_details);
        // Leaving without asking WhatsApp: the caller gets data, so it shows no "not added" message.
        setResult(RESULT_CANCELED, new Intent());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("show_up_button", false));
        }
        String identifier = getIntent().getStringExtra("sticker_pack_id");
        TextView nameText = findViewById(R.id.pack_name);
        TextView infoText = findViewById(R.id.pack_info);
        View addButton = findViewById(R.id.add_to_whatsapp);
        StickerPack pack = null;
        // A load failure arrives as IllegalStateException; it is logged and treated like a pack
        // that is not downloaded yet.
        try {
            pack = StickerPackLoader.fetchStickerPack(this, identifier);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (pack == null) {
            nameText.setText(identifier);
            // The size comes from the caller's sticker_pack_size extra and is 0 when that is
            // absent; it is shown in short form, e.g. kB or MB.
            infoText.setText(Formatter.formatShortFileSize(this, getIntent().getLongExtra("sticker_pack_size", 0)));
            // Nothing can be added before the pack exists locally.
            addButton.setVisibility(View.GONE);
            return;
        }
        // A final copy so the click listener can use the pack.
        final StickerPack stickerPack = pack;
        File dir = new File(new File(getFilesDir(), "stickerpacks"), pack.identifier);
        setTitle(pack.name);
        nameText.setText(pack.name);
        infoText.setText(pack.publisher);
        Glide.with(this).load(new File(dir, pack.trayImageFile)).into((ImageView) findViewById(R.id.tray_image));
        RecyclerView grid = findViewById(R.id.sticker_grid);
        grid.setLayoutManager(new GridLayoutManager(this, 4));
        grid.setAdapter(new StickerGridAdapter(dir, pack.stickers));
        // Hidden when WhatsApp already has the pack; this is checked once, when the screen is
        // created.
        addButton.setVisibility(WhitelistCheck.isWhitelisted(this, pack.identifier) ? View.GONE : View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addStickerPackToWhatsApp(stickerPack.identifier, stickerPack.name);
            }
        });
    }

    /**
     * The pack's sticker images, square cells of a 4-column grid.
     */
    static final class StickerGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final File dir;
        private final List<Sticker> stickers;

        StickerGridAdapter(File dir, List<Sticker> stickers) {
            this.dir = dir;
            this.stickers = stickers;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView image = new ImageView(parent.getContext());
            // A quarter of the grid width gives square cells, e.g. 1080 px gives 270 px; before
            // the grid is measured the width is 0 and the height falls back to wrap_content.
            int side = parent.getMeasuredWidth() / 4;
            image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    side > 0 ? side : ViewGroup.LayoutParams.WRAP_CONTENT));
            image.setAdjustViewBounds(true);
            return new RecyclerView.ViewHolder(image) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ImageView image = (ImageView) holder.itemView;
            Glide.with(image).load(new File(dir, stickers.get(position).imageFileName)).into(image);
        }

        @Override
        public int getItemCount() {
            return stickers.size();
        }
    }
}
