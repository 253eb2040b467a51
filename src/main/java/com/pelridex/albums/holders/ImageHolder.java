/*
 * Drives one image card in a RecyclerView list by reporting user actions as numeric codes. The
 * constructor finds the card's views, sets a shared typeface and applies the comments preference.
 * It also attaches a listener to each button that passes the adapter position and a fixed code to
 * the ItemClickListener. model must be assigned before bind(), which reads it to set the favourite
 * check, the new and top badges and the likes caption. When the hosting StartupActivity was opened
 * to pick an image, only the pick button is shown among the action buttons. Its click saves the
 * displayed bitmap as a JPEG in DCIM/share and reports that file's path.
 */
package com.pelridex.albums.holders;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.sackcentury.shinebuttonlib.ShineButton;
import com.pelridex.albums.R;
import com.pelridex.albums.StartupActivity;
import com.pelridex.albums.callbacks.ItemClickListener;
import com.pelridex.albums.data.ImageModel;
import com.pelridex.albums.util.AppLogger;
import com.pelridex.albums.util.AppPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Final, so the card's behaviour is fully given by the constructor, createShareImage() and bind().
 */
public final class ImageHolder extends BaseViewHolder {

    /**
     * Checked for null in every handler; when null, taps only animate.
     */
    final ItemClickListener listener;
    public final ImageView image;

    private CardView imagePanel = null;

    List<String> fonts = new ArrayList<>();
    private int imageHeight = 0;

    public TextView titleText;
    public TextView likesView;
    public TextView categoryText;

    public ImageButton saveButton;
    public ImageButton commentButton;

    com.bumptech.glide.request.RequestOptions requestOptions;

    com.bumptech.glide.load.resource.gif.GifDrawable gifDrawable = null;

    /**
     * bind() sets its checked state from the model each time the card is bound.
     */
    public ShineButton favButton = null;
    public ImageButton shareButton = null;
    public ImageButton whatsappButton = null;
    public ImageButton facebookButton = null;
    public ImageButton messengerButton = null;
    public ImageView newBadge = null;

    private Button pickButton;

    /**
     * Must be set before bind() or a favourite tap; with it null, both catch the exception and
     * leave the card as it was.
     */
    public ImageModel model;

    /**
     * Screen density, read once, e.g. 3.0 means one dp is three pixels.
     */
    float density;


    com.google.firebase.database.DatabaseReference databaseReference = null;
    com.google.firebase.database.ValueEventListener valueEventListener = null;
    public ColorStateList tint;
        public ImageHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            fonts = AppPrefs.listAssets("fonts");

            image = itemView.findViewById(R.id.image);
            // Taken before layout, so this is the XML-declared height or a negative constant like
            // WRAP_CONTENT, not a measured size.
            imageHeight = image.getLayoutParams().height;

            facebookButton = itemView.findViewById(R.id.btn_fb);
            messengerButton = itemView.findViewById(R.id.btn_massenger);
            saveButton = itemView.findViewById(R.id.btn_save);
            commentButton = itemView.findViewById(R.id.btn_comment);
            favButton = itemView.findViewById(R.id.btn_fav);
            titleText = itemView.findViewById(R.id.image_title);
            likesView = itemView.findViewById(R.id.likesText);
            categoryText = itemView.findViewById(R.id.catTxt);
            pickButton = itemView.findViewById(R.id.btn_pick);
            shareButton = itemView.findViewById(R.id.btn_share);
            whatsappButton = itemView.findViewById(R.id.whats_btn);
            newBadge = itemView.findViewById(R.id.is_new);
            density = itemView.getContext().getResources().getDisplayMetrics().density;


            saveButton.setImageResource(R.drawable.ic_save);

            // DiskCacheStrategy.DATA stores only the original fetched bytes on disk; autoClone
            // makes later option changes act on a copy instead of this instance.
            requestOptions = new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA).autoClone();


            // A missing font asset makes createFromAsset throw, aborting the constructor before
            // any click handler exists.
            Typeface mediumTypeface = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/font2.otf");

            categoryText.setTypeface(mediumTypeface);
            titleText.setTypeface(mediumTypeface);

            // Unchecked until bind() applies the model.
            favButton.setChecked(false);

            // INVISIBLE rather than GONE keeps the row's spacing when comments are off; pick mode
            // later can still hide it with GONE.
            if (!AppPrefs.getBoolean("show_comments", true)) {
                commentButton.setVisibility(View.INVISIBLE);
            } else {
                commentButton.setVisibility(View.VISIBLE);
            }

            // If any listener setup throws, later listeners are not attached; the pick-mode check
            // after this block still runs.
            try {


                // Plays the click animation, then reports code 20 with the current adapter
                // position, which is -1 (NO_POSITION) when the holder is not bound.
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            v.startAnimation(AnimationUtils.loadAnimation(itemView.getContext(), R.anim.image_click));
                            if (ImageHolder.this.listener != null) {
                                ImageHolder.this.listener.onItemClick(ImageHolder.this.getAdapterPosition(), 20);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Reports code 16.
                commentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            v.startAnimation(AnimationUtils.loadAnimation(itemView.getContext(), R.anim.image_click));
                            if (ImageHolder.this.listener != null) {
                                ImageHolder.this.listener.onItemClick(ImageHolder.this.getAdapterPosition(), 16);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Sends 8 when model.isFav is already true and 7 when it is false.
                favButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {


                        try {
                            v.startAnimation(AnimationUtils.loadAnimation(itemView.getContext(), R.anim.image_click));

                            if (ImageHolder.this.listener != null) {

                                if (ImageHolder.this.model.isFav) {
                                    ImageHolder.this.listener.onItemClick(ImageHolder.this.getAdapterPosition(), 8);
                                } else {
                                    ImageHolder.this.listener.onItemClick(ImageHolder.this.getAdapterPosition(), 7);
                                }
                            }


                        } catch (Exception e) {
                            // Exceptions here, for example from a null model, are dropped without
                            // a stack trace.
                            return;
                        }

                    }

                });

                // Reports code 6.
                facebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            v.startAnimation(AnimationUtils.loadAnimation(itemView.getContext(), R.anim.image_click));

                            if (ImageHolder.this.listener != null) {
                                ImageHolder.this.listener.onItemClick(ImageHolder.this.getAdapterPosition(), 6);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Reports code 25.
                messengerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            v.startAnimation(AnimationUtils.loadAnimation(itemView.getContext(), R.anim.image_click));
                            if (ImageHolder.this.listener != null) {
                                ImageHolder.this.listener.onItemClick(ImageHolder.this.getAdapterPosition(), 25);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Taps on the category label report code 24.
                categoryText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            v.startAnimation(AnimationUtils.loadAnimation(itemView.getContext(), R.anim.image_click));
                            if (ImageHolder.this.listener != null) {
                                ImageHolder.this.listener.onItemClick(ImageHolder.this.getAdapterPosition(), 24);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Reports code 2.
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            v.startAnimation(AnimationUtils.loadAnimation(itemView.getContext(), R.anim.image_click));
                            if (ImageHolder.this.listener != null) {
                                ImageHolder.this.listener.onItemClick(ImageHolder.this.getAdapterPosition(), 2);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                // Reports code 4.
                whatsappButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            v.startAnimation(AnimationUtils.loadAnimation(itemView.getContext(), R.anim.image_click));
                            if (ImageHolder.this.listener != null) {
                                ImageHolder.this.listener.onItemClick(ImageHolder.this.getAdapterPosition(), 4);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Writes the JPEG first, then reports code 19 with its absolute path; a failure
                // while writing skips the report. This handler has no click animation.
                pickButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (ImageHolder.this.listener != null) {
                                ImageHolder.this.listener.onItemClick(ImageHolder.this.getAdapterPosition(), 19, createShareImage().getAbsolutePath());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Checked once per holder against the activity's launch intent; other context types
            // keep the normal buttons.
            if(itemView.getContext() instanceof StartupActivity){
                Intent intent =  ((StartupActivity)itemView.getContext()).getIntent();
                String action = intent.getAction();
                // The constants' equals returns false for a null action, so such an intent stays
                // in normal mode.
                if(Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action))
                {
                    // Runs after the show_comments check, so these GONE settings win over it.
                    pickButton.setVisibility(View.VISIBLE);
                    shareButton.setVisibility(View.GONE);
                    facebookButton.setVisibility(View.GONE);
                    messengerButton.setVisibility(View.GONE);
                    whatsappButton.setVisibility(View.GONE);
                    saveButton.setVisibility(View.GONE);
                    commentButton.setVisibility(View.GONE);
                }
            }

        }

        /**
         * Throws IOException from file creation or writing; a drawable with no bitmap throws a
         * runtime exception, which the pick handler also catches.
         */
        final File createShareImage() throws IOException {
           File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File shareFolder = new File(folder.getAbsolutePath() + "/share/");
            shareFolder.mkdirs(); //creating the share folder
            // ssm is two-digit seconds plus unpadded minutes, e.g. 42 s past 10:07 gives "427"; at
            // least three characters, as createTempFile needs.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ssm", Locale.US);
            String timeNow = simpleDateFormat.format(new Date());


            File dir = new File(folder.getAbsolutePath() + "/share/");

            if(!dir.exists()){
                dir.mkdirs();
            }
            try {
                // Deletes any earlier share images so only the new one is kept; if listFiles
                // returns null for an unreadable path, the outer catch skips this step.
                for (File file : dir.listFiles()){
                    try {
                        file.delete();
                    }catch (Exception ignored){

                    }
                }
            }catch (Exception ignored){}

            this.image.setDrawingCacheEnabled(true);
            // A freshly loaded image still sits in the adapter's cross-fade; its last layer is the
            // image. Throws if the ImageView holds no bitmap yet.
            Drawable shown = this.image.getDrawable();
            if (shown instanceof TransitionDrawable) {
                // For a two-layer cross-fade, getNumberOfLayers() - 1 = 1 selects the second
                // layer.
                shown = ((TransitionDrawable) shown).getDrawable(((TransitionDrawable) shown).getNumberOfLayers() - 1);
            }
            Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
            // createTempFile puts a random part between prefix and ".jpg", so files made in the
            // same second do not collide.
            File shareImage = File.createTempFile(timeNow, ".jpg", new File(folder.getAbsolutePath() + "/share/"));
            try (FileOutputStream out = new FileOutputStream(shareImage)) {
                // Full-quality JPEG; the try-with-resources closes the stream even if compress
                // fails.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            this.image.setDrawingCacheEnabled(false);
            AppLogger.log("Bitmap path", shareImage.getAbsolutePath());
            return shareImage;
        }

        /**
         * Needs model assigned first; any exception is printed, and the card keeps whatever was
         * set before it.
         */
        public final void bind() {

            if(itemView==null) return;
            if(itemView.getContext()==null) return;

            try {
                // Checked for a favourite model or for image_type 2, even when isFav is false.
                favButton.setChecked(this.model.isFav || this.model.image_type == 2);
                if (favButton.isChecked()) {
                    AppLogger.log(this.model.url);
                }
                // The new badge shows for isNew or image_type 5, otherwise it is GONE.
                if (this.model.isNew || this.model.image_type == 5) {
                    itemView.findViewById(R.id.is_new).setVisibility(View.VISIBLE);
                } else {
                    itemView.findViewById(R.id.is_new).setVisibility(View.GONE);
                }

                // The top badge appears only for image_type 4.
                if (this.model.image_type == 4) {
                    itemView.findViewById(R.id.is_top).setVisibility(View.VISIBLE);
                } else {
                    itemView.findViewById(R.id.is_top).setVisibility(View.GONE);
                }


                // image_type 4 clears the likes text, hides the favourite button but keeps its
                // space, and returns before the count is formatted.
                if (this.model.image_type == 4) {
                    likesView.setText("");
                    favButton.setVisibility(View.INVISIBLE);
                    return;
                } else {
                    favButton.setVisibility(View.VISIBLE);
                }

                // Counts up to 2 show nothing; from 3 the likes_this string is filled.
                if (this.model.uses > 2) {
                    try {
                        // Formatted with an Arabic locale, so the number follows that locale's
                        // symbols instead of the device's.
                        String likes_this = String.format(new Locale("ar"), itemView.getContext().getString(R.string.likes_this), this.model.uses);
                        likesView.setText(likes_this);
                    } catch (NumberFormatException ex) {
                        // On NumberFormatException the plain count is shown.
                        likesView.setText(String.valueOf(this.model.uses));
                    }
                } else {
                    likesView.setText("");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
