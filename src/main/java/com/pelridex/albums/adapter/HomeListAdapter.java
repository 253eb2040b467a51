/*
 * Drives a mixed RecyclerView list by mapping each RecyclerItem's runtime class to an integer view
 * type. That type picks the layout and holder built in onCreateViewHolder and the branch run in
 * onBindViewHolder. The list passed to the constructor is kept by reference, so the caller's later
 * changes show once the adapter is notified. Listeners are public fields read when holders are
 * created, so they must be set before the first rows appear. Binding a load-more row asks the
 * listener for the next page, guarded by loadingMore, which only outside code clears.
 */
package com.pelridex.albums.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.ViewPropertyTransition;
import com.pelridex.albums.R;
import com.pelridex.albums.data.BlankModel;
import com.pelridex.albums.data.LoadMoreModel;
import com.pelridex.albums.data.NativeAdsModel;
import com.pelridex.albums.data.RecyclerItem;
import com.pelridex.albums.data.StickerPack;
import com.pelridex.albums.data.StickersPackModel;
import com.pelridex.albums.data.SupportUsModel;
import com.pelridex.albums.data.TitleModel;
import com.pelridex.albums.holders.BaseViewHolder;
import com.pelridex.albums.holders.NativeAdViewHolder;
import com.pelridex.albums.holders.PersonalPackViewHolder;
import com.pelridex.albums.holders.ProgressHolder;
import com.pelridex.albums.holders.StickerPackViewHolder;
import com.pelridex.albums.holders.SupportCardViewHolder;
import com.pelridex.albums.holders.TitleViewHolder;
import com.pelridex.albums.callbacks.ItemClickListener;
import com.pelridex.albums.callbacks.LoadMoreListener;
import com.pelridex.albums.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the list of sticker packs, titles, ads, support card and load-more rows.
 */
public final class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Called from the load-more branch of the full bind; while null, load-more rows just show
     * their progress layout.
     */
    public LoadMoreListener loadMoreListener;
    /**
     * Handed to the sticker pack, personal pack, title and support holders when they are created,
     * so replacing it later only reaches holders created afterwards.
     */
    public ItemClickListener clickListener;
    String fragmentTag = "";
    /**
     * Set to true just before onLoadMore is called, and never reset here. While it stays true,
     * further load-more binds do nothing, so at most one page request is in flight until outside
     * code sets it back to false.
     */
    public boolean loadingMore = false;
    /**
     * The empty default is overwritten by the constructor argument; a null argument would make
     * getItemCount throw.
     */
    private List<RecyclerItem> items = new ArrayList<>();
    /**
     * Only the support card holder receives this context; the other holders take theirs from the
     * parent view.
     */
    private final Context context;

    public HomeListAdapter(List<RecyclerItem> data, Context context, String fragmentTag) {
        this.items = data;
        this.context = context;
        this.fragmentTag = fragmentTag;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Checks run top to bottom and the first matching class wins. Any item that matches none keeps
     * the fallback 14, so it is shown as a progress row and also triggers a page load. For
     * example, a TitleModel yields 15, which selects title_item and TitleViewHolder.
     */
    @Override
    public final int getItemViewType(int position) {
        // 14 = load more (also the fallback), 20 = sticker pack, 21 = personal pack, 9 = support, 15 = title, 11 = blank, 2 = ad
        int viewType = 14;
        if (items.get(position) instanceof StickersPackModel) {
            viewType = 20;
        } else if (items.get(position) instanceof StickerPack) {
            viewType = 21;
        } else if (items.get(position) instanceof SupportUsModel) {
            viewType = 9;
        } else if (items.get(position) instanceof TitleModel) {
            viewType = 15;
        } else if (items.get(position) instanceof BlankModel) {
            viewType = 11;
        } else if (items.get(position) instanceof NativeAdsModel) {
            viewType = 2;
        } else if (items.get(position) instanceof LoadMoreModel) {
            viewType = 14;
        }
        return viewType;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a view type missing from the switch; getItemViewType returns just
        // the seven listed values.
        RecyclerView.ViewHolder viewHolder = null;
        View itemView;
        switch (viewType) {
            case 20:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_packs_list_item2, parent, false);
                viewHolder = new StickerPackViewHolder(itemView, clickListener);
                break;
            case 21:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.personal_pack_item, parent, false);
                viewHolder = new PersonalPackViewHolder(itemView, clickListener);
                break;
            case 15:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.title_item, parent, false);
                viewHolder = new TitleViewHolder(itemView, clickListener);
                break;
            case 2:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_express_item, parent, false);
                viewHolder = new NativeAdViewHolder(itemView);
                break;
            case 14:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
                viewHolder = new ProgressHolder(itemView);
                break;
            case 11:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.blank, parent, false);
                viewHolder = new BlankViewHolder(itemView);
                break;
            case 9:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.support_us_item, parent, false);
                // The support holder takes the adapter's context in its constructor, and its
                // listener is assigned as a field afterwards rather than passed in.
                viewHolder = new SupportCardViewHolder(itemView, context);
                ((SupportCardViewHolder) viewHolder).listener = clickListener;
                break;
        }
        return viewHolder;
    }

    /**
     * A non-empty payload list means a partial update. Only sticker pack rows react: the holder is
     * pointed at the current model and updateStatus runs, while text and preview images stay as
     * they are. With no payloads it falls through to the full bind.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position, final List<Object> payloads) {
        try {
            if (payloads == null || payloads.isEmpty()) {
                onBindViewHolder(vh, position);
            } else {
                // A holder whose position is already invalid has no item to read, so the partial
                // update is dropped.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                int viewType = getItemViewType(position);
                switch (viewType) {
                    case 2:
                        break;
                    case 19:
                        break;
                    case 14:
                        break;
                    case 20:
                        StickerPackViewHolder holder = (StickerPackViewHolder) vh;
                        StickersPackModel pack = (StickersPackModel) items.get(position);
                        holder.pack = pack;
                        holder.updateStatus();
                        break;
                    case 9:
                        break;
                    default:
                }
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so one bad row cannot crash the list.
            e.printStackTrace();
        }
    }

    /**
     * Full bind: the view type is recomputed from the item at this position, and the holder is
     * cast to the matching class before filling it.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        try {
            StickerPackViewHolder holder;
            NativeAdViewHolder adHolder;
            TitleViewHolder titleViewHolder;
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 9:
                    SupportCardViewHolder supportHolder = (SupportCardViewHolder) vh;
                    supportHolder.resetCard();
                    break;
                case 20:
                    holder = (StickerPackViewHolder) vh;
                    StickersPackModel pack = (StickersPackModel) items.get(position);
                    holder.pack = pack;

                    // Takes the context from a view inside the holder, which the file-size
                    // formatting and image inflation below need.
                    Context context = holder.publisher.getContext();
                    holder.publisher.setText(pack.publisher_name);
                    // Converts the byte count into a short, human-readable size string for the
                    // current locale.
                    holder.fileSize.setText(Formatter.formatShortFileSize(context, pack.download_size));
                    holder.title.setText(pack.name);

                    // Zero or negative counts leave the text empty instead of showing "Downloads
                    // 0".
                    if (pack.downloads > 0) {
                        holder.downloads.setText("Downloads " + String.valueOf(pack.downloads));
                    } else {
                        holder.downloads.setText("");
                    }

                    if (pack.stickers_count > 4) {
                        // Shows the stickers beyond the first four previews, for example 30
                        // stickers gives "+26"; a count of 4 or less shows nothing.
                        holder.stickersCount.setText("+" + String.valueOf(pack.stickers_count - 4));
                    } else {
                        holder.stickersCount.setText("");
                    }

                    // A recycled holder still holds the previous pack's previews, so they are
                    // cleared before new ones are added; otherwise images would pile up.
                    holder.imageList.removeAllViews();
                    // Shows no more previews than both the resource limit and the pack's list
                    // allow. For example, a limit of 4 with 6 preview URLs gives 4, while a limit
                    // of 4 with 2 URLs gives 2.
                    int totalImages = Math.min(holder.itemView.getResources().getInteger(R.integer.preview_images), pack.preview_images.size());

                    for (int j = 0; j < totalImages; j++)
                        try {
                            // Each preview is inflated with attachToRoot false, so the image gets
                            // the LinearLayout's layout params but is added explicitly below.
                            ImageView image = (ImageView) LayoutInflater.from(context).inflate(R.layout.sticker_pack_list_item_image, holder.imageList, false);
                            // The Glide request is tied to the row view's lifecycle and fades the
                            // image in over 100 ms.
                            Glide.with(holder.itemView).load(pack.preview_images.get(j)).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(100)).into(image);
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
                            final int imageSize = holder.imageList.getMeasuredWidth();
                            int pixelSize = holder.imageList.getContext().getResources().getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);
                            int leftMargin = layoutParams.leftMargin;
                            int rightMargin = layoutParams.rightMargin;

                            // Added in loop order, so previews keep the order of preview_images.
                            holder.imageList.addView(image);
                        } catch (Exception e) {
                            // A preview that fails is skipped, and the loop goes on to the next
                            // index.
                            e.printStackTrace();
                        }

                    // Runs after holder.pack is set, so the status reflects this row's pack.
                    holder.updateStatus();
                    break;
                case 21:
                    ((PersonalPackViewHolder) vh).bind((StickerPack) items.get(position));
                    break;
                case 19:
                    break;
                case 15:
                    titleViewHolder = (TitleViewHolder) vh;
                    TitleModel model = ((TitleModel) items.get(position));
                    titleViewHolder.bind(model);
                    break;
                case 2:
                    adHolder = (NativeAdViewHolder) vh;
                    // A new ad load is requested every time an ad row is bound, including when a
                    // holder is reused.
                    adHolder.loadAd();
                    break;
                case 14:
                    AppLogger.log("onBindViewHolder", "LOAD_MORE");
                    // Binding a load-more row is what triggers paging: scrolling it into view
                    // starts a load, unless one is already running or no listener is set.
                    if (!loadingMore && loadMoreListener != null) {
                        // The flag is raised before the callback runs, so a bind caused by the
                        // callback itself cannot start a second load.
                        loadingMore = true;
                        AppLogger.log("onLoadMoreListener", "onLoadMore");
                        loadMoreListener.onLoadMore();
                    }
                    break;
                case 11:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses the position as the id, so an item's id changes when items before it are inserted or
     * removed.
     */
    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Holds the blank layout; type 11 does nothing when bound, so the row shows only what its
     * layout shows.
     */
    public final class BlankViewHolder extends BaseViewHolder {
        BlankViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Forces the view fully transparent first, then animates alpha from 0 to 1 over 600 ms, so the
     * fade always starts from invisible whatever alpha the view had.
     */
    ViewPropertyTransition.Animator fadeInAnimator = new ViewPropertyTransition.Animator() {
        @Override
        public final void animate(View item) {
            item.setAlpha(0f);
            ObjectAnimator animator = ObjectAnimator.ofFloat(item, "alpha", 0f, 1f);
            animator.setDuration(600);
            animator.start();
        }
    };
}
