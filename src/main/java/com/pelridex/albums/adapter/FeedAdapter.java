/*
 * Shows a mixed feed of RecyclerItem models in a RecyclerView, picking a row layout and binding
 * logic from each model's runtime class. getItemViewType maps the model class at a position to a
 * view-type constant. onCreateViewHolder inflates the matching layout and holder, and the
 * onBindViewHolder overloads fill it: a full bind, or a lighter refresh when payloads are present.
 * onViewRecycled clears Glide loads from image views, and the adapter also feeds a Glide
 * ListPreloader through getPreloadItems and getPreloadRequestBuilder. The item list, the two
 * shared Glide request templates, the size provider, the listeners and the isLoadingMore flag are
 * shared between these methods and the code that owns the adapter.
 */
package com.pelridex.albums.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.ViewPropertyTransition;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.google.firebase.Timestamp;
import com.pelridex.albums.R;
import com.pelridex.albums.callbacks.ItemClickListener;
import com.pelridex.albums.callbacks.LoadMoreListener;
import com.pelridex.albums.holders.BaseViewHolder;
import com.pelridex.albums.holders.CategoryViewHolder;
import com.pelridex.albums.holders.CommentViewHolder;
import com.pelridex.albums.holders.ExtraCatViewHolder;
import com.pelridex.albums.holders.GifViewHolder;
import com.pelridex.albums.holders.GridImageHolder;
import com.pelridex.albums.holders.ImageHolder;
import com.pelridex.albums.holders.NativeAdViewHolder;
import com.pelridex.albums.holders.ProgressHolder;
import com.pelridex.albums.holders.SupportCardViewHolder;
import com.pelridex.albums.holders.TitleViewHolder;
import com.pelridex.albums.holders.TopicViewHolder;
import com.pelridex.albums.holders.HelpViewHolder;
import com.pelridex.albums.holders.UserViewHolder;
import com.pelridex.albums.data.BlankModel;
import com.pelridex.albums.data.CatModel;
import com.pelridex.albums.data.CommentHelpModel;
import com.pelridex.albums.data.CommentModel;
import com.pelridex.albums.data.ExtraCatModel;
import com.pelridex.albums.data.GifModel;
import com.pelridex.albums.data.GifTitleModel;
import com.pelridex.albums.data.GridImageModel;
import com.pelridex.albums.data.ImageModel;
import com.pelridex.albums.data.LoadMoreModel;
import com.pelridex.albums.data.NativeAdsModel;
import com.pelridex.albums.data.RecyclerItem;
import com.pelridex.albums.data.SupportUsModel;
import com.pelridex.albums.data.TitleModel;
import com.pelridex.albums.data.TopicModel;
import com.pelridex.albums.data.UserModel;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;
import com.pelridex.albums.util.GlideRequestBuilder;
import com.pelridex.albums.util.GlideRequestManager;
import com.pelridex.albums.util.ItemColorStates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadModelProvider {
    /**
     * Stays empty unless the three-argument constructor sets it.
     */
    String fragmentTag = "";
    /**
     * Called from the full bind of the load-more row. While this is null, binding that row does
     * nothing and isLoadingMore stays false.
     */
    public LoadMoreListener loadMoreListener;
    /**
     * Each holder receives this reference when it is created, so it must be set before rows are
     * created. Assigning a new listener later does not reach holders that already exist.
     */
    public ItemClickListener clickListener;
    /**
     * Must be non-null before any image, grid or GIF row is created. onCreateViewHolder has no
     * try/catch, so a null provider throws there.
     */
    public ViewPreloadSizeProvider sizeProvider;
    /**
     * Set to true when the load-more row is bound and a listener is present. The adapter never
     * sets it back to false, so the owner must reset it after a page has loaded or later load-more
     * rows will not ask for more.
     */
    public boolean isLoadingMore = false;
    /**
     * Holds the caller's list by reference, not a copy. Changes the caller makes appear here once
     * the adapter is notified; getItemCount and every bind read this list directly.
     */
    private List<RecyclerItem> items = new ArrayList<>();
    // Fades a view in from fully transparent over 600 ms
    ViewPropertyTransition.Animator fadeInAnimator = new ViewPropertyTransition.Animator() {
        @Override
        public final void animate(View view) {
            // Alpha starts at zero so the view does not briefly show at its old opacity before the
            // animator starts.
            view.setAlpha(0f);
            ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
            fadeAnim.setDuration(600);
            fadeAnim.start();
        }
    };
    /**
     * Each constant is returned by getItemViewType and matched in onCreateViewHolder's switch, so
     * the values must stay distinct. Their numeric values carry no meaning of their own.
     */
    public static final int VIEW_TYPE_ITEM = 1;
    public static final int VIEW_TYPE_TOPIC = 6;
    public static final int VIEW_TYPE_CATEGORY = 7;
    public static final int VIEW_TYPE_ALBUM = 8;
    public static final int VIEW_TYPE_SUPPORT = 9;
    public static final int VIEW_TYPE_USER = 17;
    public static final int VIEW_TYPE_COMMENT = 16;
    public static final int VIEW_TYPE_BLANK = 11;
    public static final int VIEW_TYPE_HELP = 18;
    public static final int VIEW_TYPE_GRID_ITEM = 12;
    public static final int VIEW_TYPE_GIF = 13;
    public static final int VIEW_TYPE_LOAD_MORE = 14;
    public static final int VIEW_TYPE_TITLE = 15;
    public static final int VIEW_TYPE_ADS = 2;
    public static final int VIEW_TYPE_GIF_TITLE = 19;
    /**
     * Used to build the Glide templates and passed to SupportCardViewHolder. Rows otherwise use
     * their own view's context.
     */
    private final Context context;
    /**
     * Built with autoClone, so chained calls such as loadString or setPlaceholder work on a copy.
     * A per-row placeholder or transition therefore never changes the shared template.
     */
    private GlideRequestBuilder<Bitmap> imageRequest;
    /**
     * Uses DiskCacheStrategy.DATA, so the fetched source data is cached on disk and a thumbnail
     * downloaded once can be read again from disk.
     */
    private GlideRequestBuilder<Bitmap> thumbnailRequest;

    /**
     * Builds the request ListPreloader runs for an item before its row appears. An ImageModel
     * loads url with its getThumbnail() thumbnail, a GridImageModel loads url alone, and a
     * GifModel loads fixed_height_downsampled_url with preview_url as thumbnail. Any other item
     * returns null, and the preloader then loads nothing for it.
     */
    @Override
    public final RequestBuilder getPreloadRequestBuilder(Object object) {
        // The object always comes from getPreloadItems, which takes it from items, so this cast
        // holds.
        RecyclerItem item = (RecyclerItem) object;
        if (item instanceof ImageModel) {
            ImageModel imageModel = (ImageModel) item;
            return imageRequest.loadString(imageModel.url).setThumbnail(thumbnailRequest.loadString(imageModel.getThumbnail()));
        } else if (item instanceof GridImageModel) {
            GridImageModel gridItem = (GridImageModel) item;
            return imageRequest.loadString(gridItem.url);
        } else if (item instanceof GifModel) {
            GifModel gif = (GifModel) item;
            return imageRequest.setThumbnail(thumbnailRequest.loadString(gif.preview_url)).loadString(gif.fixed_height_downsampled_url);
        } else {
            return null;
        }
    }

    /**
     * Both constructors build the same two request templates, calling autoClone after setting
     * placeholder and priority.
     */
    public FeedAdapter(List<RecyclerItem> modelList, Context context) {
        this.items = modelList;
        this.context = context;
        // The cast relies on Glide returning the app's generated GlideRequestManager. If another
        // RequestManager type came back, this would throw ClassCastException.
        GlideRequestManager glide = (GlideRequestManager) Glide.with(this.context);
        this.imageRequest = glide.asBitmap()
                .setPlaceholder(new ColorDrawable(Color.LTGRAY)).setPriority(Priority.IMMEDIATE)
                .autoClone();
        // This template has no placeholder and no priority. Bind code chains it only as the
        // thumbnail of the main request.
        this.thumbnailRequest = glide.asBitmap().setDiskCacheStrategy(DiskCacheStrategy.DATA);
    }

    /**
     * Same as the constructor above, but also keeps the fragment tag. It defaults to empty when
     * the other constructor is used.
     */
    public FeedAdapter(List<RecyclerItem> modelList, Context context, String fragmentTag) {
        this.items = modelList;
        this.context = context;
        // This is the only difference from the two-argument constructor.
        this.fragmentTag = fragmentTag;
        GlideRequestManager glide = (GlideRequestManager) Glide.with(this.context);
        this.imageRequest = glide.asBitmap()
                .setPlaceholder(new ColorDrawable(Color.LTGRAY))
                .setPriority(Priority.IMMEDIATE).autoClone();
        this.thumbnailRequest = glide.asBitmap().setDiskCacheStrategy(DiskCacheStrategy.DATA);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View itemView;

        switch (viewType) {
            case VIEW_TYPE_ITEM:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_card, parent, false);
                holder = new ImageHolder(itemView, clickListener);
                // The size provider takes its target size from the most recently created image view of
                // any image type.
                sizeProvider.setView(((ImageHolder) holder).image);
                break;
            case VIEW_TYPE_TOPIC:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_item, parent, false);
                holder = new TopicViewHolder(itemView, clickListener);
                break;
            case VIEW_TYPE_CATEGORY:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cat_item3, parent, false);
                holder = new CategoryViewHolder(itemView, clickListener);
                break;
            case VIEW_TYPE_ALBUM:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cat_item, parent, false);
                holder = new ExtraCatViewHolder(itemView, clickListener);
                break;
            case VIEW_TYPE_GRID_ITEM:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_card2, parent, false);
                holder = new GridImageHolder(itemView, clickListener);
                sizeProvider.setView(((GridImageHolder) holder).image);
                break;
            case VIEW_TYPE_GIF:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gif_card2, parent, false);
                holder = new GifViewHolder(itemView, clickListener);
                sizeProvider.setView(((GifViewHolder) holder).image);
                break;
            case VIEW_TYPE_BLANK:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.blank, parent, false);
                // The blank row gets an empty holder with no bind step; it only shows what the
                // blank layout contains.
                holder = new BlankViewHolder(itemView);
                break;
            case VIEW_TYPE_ADS:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_express_item, parent, false);
                holder = new NativeAdViewHolder(itemView);
                break;
            case VIEW_TYPE_LOAD_MORE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
                holder = new ProgressHolder(itemView);
                break;
            case VIEW_TYPE_TITLE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.title_item, parent, false);
                holder = new TitleViewHolder(itemView);
                break;
            case VIEW_TYPE_COMMENT:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item4, parent, false);
                holder = new CommentViewHolder(itemView, clickListener);
                break;
            case VIEW_TYPE_SUPPORT:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.support_us_item, parent, false);
                // This holder gets the adapter's context rather than parent.getContext(), and its
                // listener is set as a field after construction, not passed in.
                holder = new SupportCardViewHolder(itemView, context);
                ((SupportCardViewHolder) holder).listener = clickListener;
                break;
            case VIEW_TYPE_USER:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.create_profile_item, parent, false);
                holder = new UserViewHolder(itemView, clickListener);
                break;
            case VIEW_TYPE_HELP:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_help, parent, false);
                holder = new HelpViewHolder(itemView);
                ((HelpViewHolder) holder).listener = clickListener;
                break;
            case VIEW_TYPE_GIF_TITLE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gif_title_item, parent, false);
                holder = new TitleViewHolder(itemView);
                // The dark gray background is set once, when the holder is created. The full bind
                // does nothing for GIF_TITLE, so this row shows only its layout and this color.
                holder.itemView.setBackgroundColor(Color.DKGRAY);
                break;
        }
        return holder;
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        try {
            if (holder instanceof ImageHolder) {
                ImageHolder imgViewHolder = (ImageHolder) holder;
                Glide.with(imgViewHolder.itemView).clear(imgViewHolder.image);
            } else if (holder instanceof NativeAdViewHolder) {
                // ad rows hold no Glide request to clear
            } else if (holder instanceof GridImageHolder) {
                GridImageHolder imgViewHolder = (GridImageHolder) holder;
                Glide.with(imgViewHolder.itemView).clear(imgViewHolder.image);
            } else if (holder instanceof CategoryViewHolder) {
                CategoryViewHolder imgViewHolder = (CategoryViewHolder) holder;
                Glide.with(imgViewHolder.itemView).clear(imgViewHolder.image);
                Glide.with(imgViewHolder.itemView).clear(imgViewHolder.bottomImage);
                Glide.with(imgViewHolder.itemView).clear(imgViewHolder.topImage);
            } else if (holder instanceof ExtraCatViewHolder) {
                ExtraCatViewHolder imgViewHolder = (ExtraCatViewHolder) holder;
                Glide.with(imgViewHolder.itemView).clear(imgViewHolder.image);
            } else if (holder instanceof GifViewHolder) {
                GifViewHolder gifViewHolder = (GifViewHolder) holder;
                Glide.with(gifViewHolder.itemView).clear(gifViewHolder.image);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        try {
            if (payloads != null && !payloads.isEmpty()) {
                // The holder no longer maps to an item, so there is nothing to update.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                int itemType = getItemViewType(position);
                switch (itemType) {
                    case VIEW_TYPE_CATEGORY:
                        CategoryViewHolder catViewHolder = (CategoryViewHolder) holder;
                        catViewHolder.category = (CatModel) items.get(position);
                        // The string is formatted with the Arabic locale, which decides the digits
                        // and separators used for images_count. The full bind does the same, so a
                        // refresh matches the first bind.
                        String imagesCount = String.format(new Locale("ar"), catViewHolder.itemView.getContext().getString(R.string.images_count), catViewHolder.category.images_count);
                        catViewHolder.countText.setText(imagesCount);
                        break;
                    case VIEW_TYPE_TOPIC:
                        TopicViewHolder topicHolder = (TopicViewHolder) holder;
                        topicHolder.topic = (TopicModel) items.get(position);
                        // INVISIBLE, not GONE, keeps the icon's space, so selecting a topic does
                        // not shift the row's layout.
                        topicHolder.selectIcon.setVisibility(topicHolder.topic.selected ? View.VISIBLE : View.INVISIBLE);

                        if (topicHolder.topic.selected) {
                            // Selected topics are tinted with app_color33 and unselected ones with
                            // app_color32. The full bind repeats this logic, so both must change
                            // together.
                            topicHolder.topicImage.setColorFilter(ContextCompat.getColor(topicHolder.itemView.getContext(), R.color.app_color33));
                        } else {
                            topicHolder.topicImage.setColorFilter(ContextCompat.getColor(topicHolder.itemView.getContext(), R.color.app_color32));
                        }

                        break;
                    case VIEW_TYPE_ITEM:
                        ImageHolder imageHolder = (ImageHolder) holder;
                        imageHolder.model = (ImageModel) items.get(position);
                        // Only the model reference and bind() are updated here; the image request
                        // from the full bind is left running.
                        imageHolder.bind();
                        break;
                    case VIEW_TYPE_GRID_ITEM:
                        GridImageHolder gridImageHolder = (GridImageHolder) holder;
                        gridImageHolder.model = (GridImageModel) items.get(position);
                        gridImageHolder.bind();
                        break;

                    case VIEW_TYPE_GIF:
                        GifViewHolder gifViewHolder = (GifViewHolder) holder;
                        gifViewHolder.gif = (GifModel) items.get(position);
                        gifViewHolder.ensureAttached();
                        break;
                    case VIEW_TYPE_USER:
                        UserModel user = (UserModel) items.get(position);
                        UserViewHolder userViewHolder = (UserViewHolder) holder;
                        userViewHolder.bind(user);
                        break;
                }
            } else {
                // A null or empty payload list falls back to the full bind below.
                onBindViewHolder(holder, position);
            }
        } catch (Exception e) {
            // Any failure in a partial refresh is printed and dropped, leaving the row as it was.
            e.printStackTrace();
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            int itemType = getItemViewType(position);

            switch (itemType) {
                case VIEW_TYPE_ITEM:
                    ImageHolder imageHolder = (ImageHolder) holder;
                    ImageModel model = (ImageModel) items.get(position);
                    imageHolder.model = model;

                    try {
                        // The tint is rebuilt from the context on every bind. Its own try/catch
                        // lets a failure here skip only the recoloring, not the text and image
                        // steps that follow.
                        imageHolder.tint = ItemColorStates.createColorStates(imageHolder.itemView.getContext());
                        imageHolder.categoryText.setTextColor(imageHolder.tint.getDefaultColor());
                        imageHolder.likesView.setTextColor(imageHolder.tint.getDefaultColor());
                        imageHolder.favButton.setBtnColor(imageHolder.tint.getDefaultColor());
                        // On API 21 and above the platform ImageView.setImageTintList is used.
                        // Below that, ImageViewCompat applies the same ColorStateList.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            imageHolder.newBadge.setImageTintList(imageHolder.tint);
                            imageHolder.commentButton.setImageTintList(imageHolder.tint);
                            imageHolder.shareButton.setImageTintList(imageHolder.tint);
                            imageHolder.saveButton.setImageTintList(imageHolder.tint);
                            imageHolder.messengerButton.setImageTintList(imageHolder.tint);
                            imageHolder.facebookButton.setImageTintList(imageHolder.tint);
                            imageHolder.whatsappButton.setImageTintList(imageHolder.tint);
                        } else {
                            ImageViewCompat.setImageTintList(imageHolder.newBadge, imageHolder.tint);
                            ImageViewCompat.setImageTintList(imageHolder.commentButton, imageHolder.tint);
                            ImageViewCompat.setImageTintList(imageHolder.saveButton, imageHolder.tint);
                            ImageViewCompat.setImageTintList(imageHolder.messengerButton, imageHolder.tint);
                            ImageViewCompat.setImageTintList(imageHolder.shareButton, imageHolder.tint);
                            ImageViewCompat.setImageTintList(imageHolder.facebookButton, imageHolder.tint);
                            ImageViewCompat.setImageTintList(imageHolder.whatsappButton, imageHolder.tint);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    imageHolder.categoryText.setText(model.cat_title);
                    imageHolder.likesView.setText("");
                    imageHolder.bind();

                    // A title of length 0 hides the view with GONE, so it takes no space. The text
                    // is also cleared so a recycled row shows nothing from the previous item. A
                    // null title throws here, and the outer catch then ends the bind before the
                    // image request starts.
                    if (model.title.length() > 0) {
                        imageHolder.titleText.setVisibility(View.VISIBLE);
                        imageHolder.titleText.setText(model.title);
                    } else {
                        imageHolder.titleText.setVisibility(View.GONE);
                        imageHolder.titleText.setText("");
                    }

                    // The template is autoCloned, so the crossfade and this placeholder apply to
                    // this request only. The placeholder blends the tint's default color 80%
                    // toward white. For example, red 0xFFFF0000 gives red 255, green
                    // 0·0.2+255·0.8=204 and blue 204, which is 0xFFFFCCCC. The getThumbnail()
                    // image loads alongside and is replaced once the full url arrives.
                    imageRequest.loadString(model.url)
                            .setTransitionOptions(BitmapTransitionOptions.withCrossFade())
                            .setPlaceholder(new ColorDrawable(ColorUtils.blendARGB(imageHolder.tint.getDefaultColor(), Color.WHITE, 0.8f)))
                            .setThumbnail(thumbnailRequest.loadString(model.getThumbnail()))
                            .into(imageHolder.image);

                    break;
                case VIEW_TYPE_ADS:
                    NativeAdViewHolder adViewHolder = (NativeAdViewHolder) holder;
                    // The ad load is started again on every bind of an ad row.
                    adViewHolder.loadAd();
                    break;
                case VIEW_TYPE_GRID_ITEM:
                    GridImageHolder gridImageHolder = (GridImageHolder) holder;
                    GridImageModel gridModel = (GridImageModel) items.get(position);
                    gridImageHolder.model = gridModel;

                    try {
                        gridImageHolder.tint = ItemColorStates.createColorStates(gridImageHolder.itemView.getContext());
                        gridImageHolder.categoryText.setTextColor(gridImageHolder.tint.getDefaultColor());
                        gridImageHolder.likesView.setTextColor(gridImageHolder.tint.getDefaultColor());
                        gridImageHolder.favButton.setBtnColor(gridImageHolder.tint.getDefaultColor());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            gridImageHolder.newBadge.setImageTintList(gridImageHolder.tint);
                            gridImageHolder.commentButton.setImageTintList(gridImageHolder.tint);
                            gridImageHolder.shareButton.setImageTintList(gridImageHolder.tint);
                            gridImageHolder.saveButton.setImageTintList(gridImageHolder.tint);
                            gridImageHolder.messengerButton.setImageTintList(gridImageHolder.tint);
                            gridImageHolder.facebookButton.setImageTintList(gridImageHolder.tint);
                            gridImageHolder.whatsappButton.setImageTintList(gridImageHolder.tint);
                        } else {
                            ImageViewCompat.setImageTintList(gridImageHolder.newBadge, gridImageHolder.tint);
                            ImageViewCompat.setImageTintList(gridImageHolder.commentButton, gridImageHolder.tint);
                            ImageViewCompat.setImageTintList(gridImageHolder.saveButton, gridImageHolder.tint);
                            ImageViewCompat.setImageTintList(gridImageHolder.messengerButton, gridImageHolder.tint);
                            ImageViewCompat.setImageTintList(gridImageHolder.shareButton, gridImageHolder.tint);
                            ImageViewCompat.setImageTintList(gridImageHolder.facebookButton, gridImageHolder.tint);
                            ImageViewCompat.setImageTintList(gridImageHolder.whatsappButton, gridImageHolder.tint);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    gridImageHolder.categoryText.setText(gridModel.cat_title);
                    gridImageHolder.likesView.setText("");

                    gridImageHolder.bind();

                    if (gridModel.title.length() > 0) {
                        gridImageHolder.titleText.setVisibility(View.VISIBLE);
                        gridImageHolder.titleText.setText(gridModel.title);
                    } else {
                        gridImageHolder.titleText.setVisibility(View.GONE);
                        gridImageHolder.titleText.setText("");
                    }

                    // Unlike the single-image row, this request has no crossfade, and its
                    // thumbnail loads the same url as the main request through the DATA-cached
                    // template.
                    imageRequest.loadString(gridModel.url)
                            .setPlaceholder(new ColorDrawable(ColorUtils.blendARGB(gridImageHolder.tint.getDefaultColor(), Color.WHITE, 0.8f)))
                            .setThumbnail(thumbnailRequest.loadString(gridModel.url))
                            .into(gridImageHolder.image);
                    break;
                case VIEW_TYPE_GIF:
                    GifViewHolder gifViewHolder = (GifViewHolder) holder;
                    gifViewHolder.gif = (GifModel) items.get(position);

                    try {
                        gifViewHolder.tint = ItemColorStates.createColorStates(gifViewHolder.itemView.getContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Clears any drawable kept from the row this holder showed before, ahead of
                    // the new load.
                    gifViewHolder.gifDrawable = null;

                    // The low-cost preview_url image is loaded as a Drawable on a black
                    // placeholder. It becomes the thumbnail of the main GIF request below.
                    GlideRequestBuilder<Drawable> requestThumbnail = ((GlideRequestManager) Glide.with(gifViewHolder.itemView))
                            .asDrawable()
                            .setPlaceholder(new ColorDrawable(Color.BLACK))
                            .loadString(gifViewHolder.gif.preview_url);

                    ((GlideRequestManager) Glide.with(gifViewHolder.itemView))
                            .loadFromString(gifViewHolder.gif.fixed_height_downsampled_url)
                            .autoClone()
                            .setPlaceholder(new ColorDrawable(Color.BLACK))
                            .setOverrideSize(gifViewHolder.gif.width, gifViewHolder.gif.height)
                            .setThumbnail(requestThumbnail)
                            .setRequestListener(new RequestListener<Drawable>() {

                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        gifViewHolder.image.setImageTintList(null);
                                    } else {
                                        ImageViewCompat.setImageTintList(gifViewHolder.image, null);
                                        gifViewHolder.image.setImageDrawable(drawable);
                                    }
                                    return false;
                                }
                            })
                            .into(gifViewHolder.image)
                            .clearOnDetach();

                    gifViewHolder.ensureAttached();

                    break;
                case VIEW_TYPE_LOAD_MORE:
                    AppLogger.log("onBindViewHolder", "LOAD_MORE");
                    // Binding the progress row asks for the next page at most once per cycle.
                    // Rebinding the same row while isLoadingMore is true does nothing. The flag is
                    // set only when a listener exists, so a row bound before a listener is set can
                    // still trigger a load later.
                    if (!isLoadingMore) {
                        if (this.loadMoreListener != null) {
                            isLoadingMore = true;
                            AppLogger.log("onLoadMoreListener", "onLoadMore");
                            this.loadMoreListener.onLoadMore();
                        }
                    }
                    break;
                case VIEW_TYPE_CATEGORY:
                    CategoryViewHolder catViewHolder = (CategoryViewHolder) holder;
                    catViewHolder.category = (CatModel) items.get(position);

                    // No request is made when link is null.
                    if (catViewHolder.category.link != null) {
                        ((GlideRequestManager) Glide.with(catViewHolder.itemView)).loadFromUri(Uri.parse(catViewHolder.category.link)).setRequestOptions(catViewHolder.requestOptions).into(catViewHolder.image);
                    }

                    String imagesCount = String.format(new Locale("ar"), catViewHolder.itemView.getContext().getString(R.string.images_count), catViewHolder.category.images_count);
                    catViewHolder.countText.setText(imagesCount);

                    if (catViewHolder.category.newCount > 0) {
                        catViewHolder.newCountText.setVisibility(View.VISIBLE);
                        // A newCount from 1 to 10 uses new_images_count and anything above 10 uses
                        // new_images_count2. For example, 7 picks the first string and 25 the
                        // second. Zero or less hides the label with INVISIBLE, which keeps its
                        // space.
                        String newImagesCount = String.format(new Locale("ar"), catViewHolder.itemView.getContext().getString(catViewHolder.category.newCount <= 10 ? R.string.new_images_count : R.string.new_images_count2), catViewHolder.category.newCount);
                        catViewHolder.newCountText.setText(newImagesCount);
                    } else {
                        catViewHolder.newCountText.setVisibility(View.INVISIBLE);
                        catViewHolder.newCountText.setText("");
                    }

                    try {
                        catViewHolder.titleText.setText(catViewHolder.category.title);
                    } catch (Exception e) {
                        catViewHolder.titleText.setText(catViewHolder.category.title);
                        e.printStackTrace();
                    }
                    break;
                case VIEW_TYPE_ALBUM:
                    ExtraCatViewHolder albumHolder = (ExtraCatViewHolder) holder;
                    albumHolder.extraCat = (ExtraCatModel) items.get(position);

                    // The trimmed title is written back into the model held in items. A null title
                    // throws here, before the image request, and the outer catch ends the bind.
                    albumHolder.extraCat.title = albumHolder.extraCat.title.trim();

                    if (albumHolder.extraCat.link != null) {
                        ((GlideRequestManager) Glide
                                .with(albumHolder.itemView))
                                .loadFromString(albumHolder.extraCat.link)
                                .into(albumHolder.image);
                    }
                    // Album rows never show counts, so both count labels are cleared, and the
                    // title is cleared before it is set.
                    albumHolder.countText.setText("");
                    albumHolder.newCountText.setText("");

                    albumHolder.titleText.setText("");

                    try {
                        albumHolder.titleText.setText(albumHolder.extraCat.title);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case VIEW_TYPE_TITLE:
                    TitleModel titleModel = (TitleModel) items.get(position);
                    ((TitleViewHolder) holder).bind(titleModel);
                    break;
                case VIEW_TYPE_HELP:
                    HelpViewHolder help = (HelpViewHolder) holder;
                    // The help text fades to full opacity after a 500 ms delay over 500 ms, and
                    // the border becomes visible only when that animation ends. Alpha is not reset
                    // here, so on a rebind with alpha already at 1 only the delayed border step
                    // has a visible effect.
                    help.helpText.animate()
                            .alpha(1f)
                            .setStartDelay(500)
                            .setDuration(500)
                            .setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator())
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    help.border.setVisibility(View.VISIBLE);
                                }
                            })
                            .start();
                    break;
                case VIEW_TYPE_SUPPORT:
                    SupportCardViewHolder supportCardViewHolder = (SupportCardViewHolder) holder;
                    // The support card is reset on every bind, so a recycled card starts from its
                    // reset state.
                    supportCardViewHolder.resetCard();
                    break;
                case VIEW_TYPE_TOPIC:
                    TopicViewHolder topicHolder = (TopicViewHolder) holder;
                    topicHolder.topic = (TopicModel) items.get(position);

                    // String.replace removes every occurrence of the fixed word plus space, then
                    // the text is trimmed and written back into the model. Running it again on
                    // stripped text changes nothing, so rebinding is harmless.
                    topicHolder.topic.topic_text = topicHolder.topic.topic_text
                            .replace("مسجات ", "")
                            .trim();

                    topicHolder.selectIcon.setVisibility(topicHolder.topic.selected ? View.VISIBLE : View.INVISIBLE);

                    if (topicHolder.topic.selected) {
                        topicHolder.topicImage.setColorFilter(ContextCompat.getColor(topicHolder.itemView.getContext(), R.color.app_color33));
                    } else {
                        topicHolder.topicImage.setColorFilter(ContextCompat.getColor(topicHolder.itemView.getContext(), R.color.app_color32));
                    }

                    // The label stays hidden and the progress bar shown until the topic image
                    // loads or fails. Both listener callbacks restore the label and hide the bar.
                    // They return false, so Glide still shows the result or error itself.
                    topicHolder.topicText.setVisibility(View.INVISIBLE);
                    topicHolder.itemView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                    ((GlideRequestManager) Glide
                            .with(topicHolder.itemView))
                            .loadFromString(topicHolder.topic.topic_image)
                            .setRequestListener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    topicHolder.topicText.setVisibility(View.VISIBLE);
                                    topicHolder.itemView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    topicHolder.topicText.setVisibility(View.VISIBLE);
                                    topicHolder.itemView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                                    return false;
                                }
                            })
                            .into(topicHolder.topicImage);

                    try {
                        topicHolder.topicText.setText(topicHolder.topic.topic_text);
                    } catch (Exception e) {
                        topicHolder.topicText.setText(topicHolder.topic.topic_text);
                        e.printStackTrace();
                    }
                    break;

                case VIEW_TYPE_GIF_TITLE:
                    break;
                case VIEW_TYPE_COMMENT:
                    CommentViewHolder commentHolder = (CommentViewHolder) holder;
                    CommentModel comment = (CommentModel) items.get(position);
                    ColorStateList colorList = ItemColorStates.createColorStates(commentHolder.itemView.getContext());
                    GradientDrawable border = new GradientDrawable();
                    border.setShape(GradientDrawable.RECTANGLE);
                    border.setCornerRadius(12);
                    border.setColor(Color.WHITE); //white background
                    border.setStroke(4, colorList.getDefaultColor(), 16, 12);
                    commentHolder.comment = comment;

                    // Color.parseColor accepts forms such as "#FF0000" (giving 0xFFFF0000) or
                    // "#80FF0000" with alpha. An unparseable or null value throws before the name
                    // and text are set, and the outer catch ends the bind.
                    int color = Color.parseColor(comment.color);
                    commentHolder.userName.setText(comment.user_name);
                    commentHolder.userLogo.setBorderColor(color);
                    commentHolder.commentText.setText(comment.item_text);
                    commentHolder.commentText.setTextColor(color);

                    // Resets the row's menu state: delete and report hidden and not shifted, more
                    // button unrotated and unselected. A recycled row then never opens with
                    // another comment's expanded menu.
                    commentHolder.deleteButton.setAlpha(0f);
                    commentHolder.reportButton.setAlpha(0f);
                    commentHolder.reportButton.setTranslationX(0);
                    commentHolder.deleteButton.setTranslationX(0);
                    commentHolder.moreButton.setRotation(0);
                    commentHolder.moreButton.setSelected(false);

                    try {
                        // The typeface is loaded from assets/fonts/ plus the comment's font name
                        // on every bind. If that asset is missing, the exception is printed and
                        // the view keeps whatever typeface it had.
                        Typeface myTypeface = Typeface.createFromAsset(commentHolder.itemView.getContext().getAssets(), "fonts/" + comment.font);
                        commentHolder.commentText.setTypeface(myTypeface);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // create_date must be a Firebase Timestamp for this cast to work. Its epoch
                    // milliseconds go to AppPrefs.getRelativeTime. When the date is null, the date
                    // text is left as it was.
                    if (comment.create_date != null) {
                        Timestamp timestampDate = (Timestamp) comment.create_date;
                        commentHolder.createDate.setText(AppPrefs.getRelativeTime(timestampDate.toDate().getTime()));
                    }

                    try {
                        Uri uri = Uri.parse(commentHolder.comment.user_logo);

                        // The user logo is cached in every disk-cache form and loaded at HIGH
                        // priority as a Bitmap. Both listener callbacks return false, so Glide's
                        // normal handling applies.
                        RequestOptions options = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL).autoClone().priority(Priority.HIGH);
                        if (commentHolder.itemView.getContext() != null) {
                            Glide.with(commentHolder.itemView.getContext()).asBitmap()
                                    .load(uri).apply(options).listener(new RequestListener() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                            return false;
                                        }
                                    }).into(commentHolder.userLogo);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case VIEW_TYPE_USER:
                    final UserModel user = (UserModel) items.get(position);
                    UserViewHolder userViewHolder = (UserViewHolder) holder;
                    // User rows delegate all binding to the holder, as in the payload refresh.
                    userViewHolder.bind(user);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final int getItemViewType(int position) {

        if (items.get(position) instanceof CommentHelpModel) {
            return VIEW_TYPE_HELP;
        }


        if (items.get(position) instanceof GridImageModel) {
            return VIEW_TYPE_GRID_ITEM;
        }

        if (items.get(position) instanceof GifModel) {
            return VIEW_TYPE_GIF;
        }

        if (items.get(position) instanceof TopicModel) {
            return VIEW_TYPE_TOPIC;
        }


        if (items.get(position) instanceof CatModel) {
            return VIEW_TYPE_CATEGORY;
        }

        if (items.get(position) instanceof UserModel) {
            return VIEW_TYPE_USER;
        }
        if (items.get(position) instanceof CommentModel) {
            return VIEW_TYPE_COMMENT;
        }

        if (items.get(position) instanceof ExtraCatModel) {
            return VIEW_TYPE_ALBUM;
        }
        if (items.get(position) instanceof SupportUsModel) {
            return VIEW_TYPE_SUPPORT;
        }

        if (items.get(position) instanceof TitleModel) {
            return VIEW_TYPE_TITLE;
        }

        if (items.get(position) instanceof GifTitleModel) {
            return VIEW_TYPE_GIF_TITLE;
        }


        if (items.get(position) instanceof BlankModel) {
            return VIEW_TYPE_BLANK;
        }

        if (items.get(position) instanceof ImageModel) {
            return VIEW_TYPE_ITEM;
        }

        if (items.get(position) instanceof NativeAdsModel) {
            return VIEW_TYPE_ADS;
        }

        if (items.get(position) instanceof LoadMoreModel) {
            return VIEW_TYPE_LOAD_MORE;
        }

        // anything unrecognized is shown as the load-more row
        return VIEW_TYPE_LOAD_MORE;
    }

    @Override
    public final List<RecyclerItem> getPreloadItems(int position) {
        // Returns one item per position, so the preloader builds one request per adapter position
        // through getPreloadRequestBuilder.
        return Collections.<RecyclerItem>singletonList(items.get(position));
    }

    @Override
    public final long getItemId(int position) {
        // The id equals the position, so it follows the slot, not the item. An item that moves
        // gets a new id.
        return position;
    }

    /**
     * An inner, non-static class, so each instance keeps a reference to its adapter. It adds
     * nothing to BaseViewHolder and has no bind step.
     */
    public final class BlankViewHolder extends BaseViewHolder {
        BlankViewHolder(View itemView) {
            super(itemView);
        }

    }
}
