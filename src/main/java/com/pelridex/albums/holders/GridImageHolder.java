/*
 * Drives one image card in a RecyclerView list. The constructor finds the card's views and applies
 * a shared typeface and the comments preference. It also wires each button to report the adapter
 * position and a fixed numeric action code to the ItemClickListener. The caller assigns model,
 * then calls bind(), which sets the favourite check, the new and top badges and the likes caption
 * from it. When the hosting StartupActivity was opened to pick content, a pick button replaces the
 * share, social, save and comment buttons; its click writes the shown bitmap to a JPEG in
 * DCIM/share and passes that path along. Tapping the image panel plays a rotation and reports only
 * after the animation ends.
 */
package com.pelridex.albums.holders;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import com.pelridex.albums.data.GridImageModel;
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
 * Final, so every behaviour of this card lives in the constructor, createShareImage() and bind().
 */
public final class GridImageHolder extends BaseViewHolder {

    /**
     * Every click handler checks this for null before calling it, so a null listener only leaves
     * the click animations.
     */
    final ItemClickListener listener;
    public final ImageView image;

    /**
     * Card around the image; its click handler rotates the image and then reports code 1.
     */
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

    public ShineButton favButton = null;
    public ImageButton shareButton = null;
    public ImageButton whatsappButton = null;
    public ImageButton facebookButton = null;
    public ImageButton messengerButton = null;
    public ImageView newBadge = null;

    private Button pickButton;

    /**
     * Row data read by bind() and the favourite click; if it is still null, both catch the
     * resulting exception and change nothing further.
     */
    public GridImageModel model;

    /**
     * Display density read once, e.g. 2.0 where one dp spans two pixels.
     */
    float density;


    com.google.firebase.database.DatabaseReference databaseReference = null;
    com.google.firebase.database.ValueEventListener valueEventListener = null;
    public ColorStateList tint;
        public GridImageHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            imagePanel = itemView.findViewById(R.id.img_panel);
            this.listener = listener;
            // Names under the fonts asset folder, listed once per holder.
            fonts = AppPrefs.listAssets("fonts");

            image = itemView.findViewById(R.id.image);
            // Read from layout params before any layout pass, so this is the declared size
            // (pixels, or a negative constant such as MATCH_PARENT), not a measured one.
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

            // DATA keeps only the fetched source bytes in Glide's disk cache; autoClone makes
            // later option calls return a copy, so this stored instance is not changed by them.
            requestOptions = new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA).autoClone();


            // createFromAsset throws a runtime exception if this font asset is missing, which
            // would fail the whole constructor before any listener is attached.
            Typeface mediumTypeface = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/font2.otf");

            categoryText.setTypeface(mediumTypeface);
            titleText.setTypeface(mediumTypeface);

            // Starts unchecked; bind() sets the real state from the model.
            favButton.setChecked(false);

            // INVISIBLE keeps the button's space, so neighbouring buttons do not shift when
            // comments are switched off; pick mode below may still turn it GONE.
            if (!AppPrefs.getBoolean("show_comments", true)) {
                commentButton.setVisibility(View.INVISIBLE);
            } else {
                commentButton.setVisibility(View.VISIBLE);
            }

            // An exception while attaching listeners is printed and the remaining listeners are
            // skipped, but the pick-mode check after this block still runs.
            try {


                // Each handler plays the shared click animation, then reports this row's position
                // with a fixed code, here 20; getAdapterPosition() gives RecyclerView.NO_POSITION
                // (-1) when the holder has no current position.
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            v.startAnimation(AnimationUtils.loadAnimation(itemView.getContext(), R.anim.image_click));
                            if (GridImageHolder.this.listener != null) {
                                GridImageHolder.this.listener.onItemClick(GridImageHolder.this.getAdapterPosition(), 20);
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
                            if (GridImageHolder.this.listener != null) {
                                GridImageHolder.this.listener.onItemClick(GridImageHolder.this.getAdapterPosition(), 16);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The code follows model.isFav at click time: true sends 8, false sends 7.
                favButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {


                        try {
                            v.startAnimation(AnimationUtils.loadAnimation(itemView.getContext(), R.anim.image_click));

                            if (GridImageHolder.this.listener != null) {
                                if (GridImageHolder.this.model.isFav) {
                                    GridImageHolder.this.listener.onItemClick(GridImageHolder.this.getAdapterPosition(), 8);
                                } else {
                                    GridImageHolder.this.listener.onItemClick(GridImageHolder.this.getAdapterPosition(), 7);
                                }
                            }


                        } catch (Exception e) {
                            // Unlike the other handlers, a failure here, such as a null model,
                            // ends the click silently without printing a trace.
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

                            if (GridImageHolder.this.listener != null) {
                                GridImageHolder.this.listener.onItemClick(GridImageHolder.this.getAdapterPosition(), 6);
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
                            if (GridImageHolder.this.listener != null) {
                                GridImageHolder.this.listener.onItemClick(GridImageHolder.this.getAdapterPosition(), 25);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The category label is clickable as well and reports code 24.
                categoryText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            v.startAnimation(AnimationUtils.loadAnimation(itemView.getContext(), R.anim.image_click));
                            if (GridImageHolder.this.listener != null) {
                                GridImageHolder.this.listener.onItemClick(GridImageHolder.this.getAdapterPosition(), 24);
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
                            if (GridImageHolder.this.listener != null) {
                                GridImageHolder.this.listener.onItemClick(GridImageHolder.this.getAdapterPosition(), 2);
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
                            if (GridImageHolder.this.listener != null) {
                                GridImageHolder.this.listener.onItemClick(GridImageHolder.this.getAdapterPosition(), 4);
                            }
                        } catch (Exception e) {

                            e.printStackTrace();

                        }
                    }
                });
                // No click animation here. The JPEG is written before the listener is called, so
                // if writing throws, the catch below skips the call and code 19 is never sent.
                pickButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (GridImageHolder.this.listener != null) {
                                GridImageHolder.this.listener.onItemClick(GridImageHolder.this.getAdapterPosition(), 19, createShareImage().getAbsolutePath());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // A fresh animator is inflated on every tap and aimed at the image rather than the
                // tapped panel.
                imagePanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Animator rotateAnim = AnimatorInflater.loadAnimator(itemView.getContext(), R.animator.image_rotate);
                        rotateAnim.setTarget(GridImageHolder.this.image);
                        rotateAnim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // An animator leaves its final value on the view; resetting
                                // rotation to 0 keeps the next image bound to this recycled holder
                                // upright.
                                if(GridImageHolder.this.image!=null) {
                                    image.setRotation(0);
                                }
                                // Code 1 is sent only once the rotation finishes; a cancelled
                                // Animator also reaches onAnimationEnd, so a cancel still reports.
                                if (GridImageHolder.this.listener != null) {
                                    listener.onItemClick(getAdapterPosition(), 1);
                                }

                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        try {
                            rotateAnim.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Pick mode is fixed once per holder from the launch intent of the hosting activity;
            // any other context type leaves the buttons as set above.
            if(itemView.getContext() instanceof StartupActivity){
                Intent intent =  ((StartupActivity)itemView.getContext()).getIntent();
                String action = intent.getAction();
                // Calling equals on the constants tolerates an intent with a null action, which
                // simply leaves normal mode.
                if(Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action))
                {
                    // This runs after the show_comments check, so GONE here overrides whatever
                    // visibility that check chose.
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
         * IOException comes from createTempFile or the stream. Any other failure, such as an image
         * without a bitmap, surfaces as a runtime exception; the pick handler catches and prints
         * both.
         */
        final File createShareImage() throws IOException {
           File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File shareFolder = new File(folder.getAbsolutePath() + "/share/");
            shareFolder.mkdirs(); //creating the share folder
            // Pattern ssm gives two-digit seconds then unpadded minutes, e.g. 09 s past 14:05
            // gives "095". It is never shorter than three characters, the minimum createTempFile
            // accepts for a prefix.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ssm", Locale.US);
            String timeNow = simpleDateFormat.format(new Date());


            // Same directory as shareFolder.
            File dir = new File(folder.getAbsolutePath() + "/share/");

            if(!dir.exists()){
                dir.mkdirs();
            }
            try {
                // Empties the folder so only the newest share image remains. listFiles returns
                // null if the path is not a readable directory; the outer catch then skips the
                // cleanup.
                for (File file : dir.listFiles()){
                    try {
                        file.delete();
                    }catch (Exception ignored){

                    }
                }
            }catch (Exception ignored){}

            this.image.setDrawingCacheEnabled(true);
            // A null drawable, or any drawable that is not a BitmapDrawable, throws here before
            // any file is created.
            Bitmap bitmap = ((BitmapDrawable) this.image.getDrawable()).getBitmap();
            // createTempFile adds a random part between prefix and suffix, so two saves within the
            // same second still get distinct names.
            File shareImage = File.createTempFile(timeNow, ".jpg", new File(folder.getAbsolutePath() + "/share/"));
            try (FileOutputStream out = new FileOutputStream(shareImage)) {
                // 100 is the highest JPEG quality; try-with-resources closes the stream even if
                // compress throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            this.image.setDrawingCacheEnabled(false);
            AppLogger.log("Bitmap path", shareImage.getAbsolutePath());
            return shareImage;
        }

        /**
         * Call after assigning model. Any exception, including one from a null model, is printed
         * and leaves the views partly updated, depending on where it stopped.
         */
        public final void bind() {

            if(itemView==null) return;
            if(itemView.getContext()==null) return;

            try {
                // Checked when the model is a favourite or has image_type 2, e.g. isFav false with
                // image_type 2 still shows checked.
                favButton.setChecked(this.model.isFav || this.model.image_type == 2);
                if (favButton.isChecked()) {
                    AppLogger.log(this.model.url);
                }
                // The new badge shows for isNew or for image_type 5.
                if (this.model.isNew || this.model.image_type == 5) {
                    itemView.findViewById(R.id.is_new).setVisibility(View.VISIBLE);
                } else {
                    itemView.findViewById(R.id.is_new).setVisibility(View.GONE);
                }

                // Only image_type 4 shows the top badge.
                if (this.model.image_type == 4) {
                    itemView.findViewById(R.id.is_top).setVisibility(View.VISIBLE);
                } else {
                    itemView.findViewById(R.id.is_top).setVisibility(View.GONE);
                }


                // For image_type 4 the likes text is cleared and the favourite button hidden while
                // keeping its space; returning here skips the likes formatting below.
                if (this.model.image_type == 4) {
                    likesView.setText("");
                    favButton.setVisibility(View.INVISIBLE);
                    return;
                } else {
                    favButton.setVisibility(View.VISIBLE);
                }

                // Counts of 2 or less leave the caption empty; 3 or more fill the likes_this
                // string.
                if (this.model.uses > 2) {
                    try {
                        // Formatting uses an Arabic locale, so how the count is rendered follows
                        // that locale's number symbols, not the device's.
                        String likes_this = String.format(new Locale("ar"), itemView.getContext().getString(R.string.likes_this), this.model.uses);
                        likesView.setText(likes_this);
                    } catch (NumberFormatException ex) {
                        // If formatting throws NumberFormatException, the bare count is shown
                        // instead.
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
