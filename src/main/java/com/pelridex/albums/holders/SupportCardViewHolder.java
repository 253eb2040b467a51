/*
 * Runs an interactive feedback card inside a RecyclerView, with three face icons (happy, normal,
 * sad) and sliding text. A tap on a face slides the text to that face's message, fades all three
 * faces out, then after 1200 ms slides the text again and fades in a follow-up control: the play
 * panel for happy, the contact button for normal and sad. Happy and sad also play the star view
 * with the chosen face, and the star fades out 2000 ms after the follow-up control appears. Each
 * face also sends its own code to the public listener 1200 ms after the tap. The constructor
 * neither greets nor pops the faces in; resetCard does both and hides the follow-up controls.
 */
package com.pelridex.albums.holders;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelridex.albums.R;
import com.pelridex.albums.callbacks.ItemClickListener;
import com.pelridex.albums.views.StarAnimationView;

public final class SupportCardViewHolder extends RecyclerView.ViewHolder  {

    /**
     * Used only to load the typeface at the end of the constructor.
     */
    Context context = null;

    /**
     * Public and not set by the constructor; every report checks it for null, so taps made before
     * it is assigned are dropped.
     */
    public ItemClickListener listener;
    LinearLayout card;
    /**
     * Looked up only on KitKat and later and null otherwise; every use sits behind a null check.
     */
    StarAnimationView starView;

    /**
     * Stops and hides any star animation and hides the play panel and contact button, then replays
     * the greeting and the face pop-in, so a reused card starts from its first state.
     */
    public void resetCard() {
        if (starView != null) {
            starView.stop();
            starView.setVisibility(View.INVISIBLE);
        }
        // GONE rather than INVISIBLE, so the hidden controls take no space until a face tap
        // reveals them.
        itemView.findViewById(R.id.play_panel).setVisibility(View.GONE);
        itemView.findViewById(R.id.send_to_us).setVisibility(View.GONE);
        // The greeting slide starts 1200 ms after this call and the first face starts popping at
        // 2100 ms, so the text is already moving when the faces appear.
        showGreeting();
        animateIcons();
    }

    // Pops the three face icons in one after another.
    private void animateIcons() {

        int icons[] = {R.id.img_happy, R.id.img_normal, R.id.img_sad};
        // The delay grows by 100 ms before each use, so the faces start at 2100, 2200 and 2300 ms
        // and, at 600 ms each, are full size by 2700, 2800 and 2900 ms.
        int startDelay = 2000;
        for (final int id : icons) {
            // Scale is zeroed first so each pop grows from nothing, even on a recycled card whose
            // faces are still at full size.
            itemView.findViewById(id).setScaleX(0f);
            itemView.findViewById(id).setScaleY(0f);
            startDelay += 100;
            itemView.findViewById(id).animate().scaleX(1f).scaleY(1f)
                    .setDuration(600).setStartDelay(startDelay).withStartAction(new Runnable() {
                @Override
                public void run() {
                    // Runs only when the delayed scale-up begins, undoing the INVISIBLE that a
                    // face tap left on the icons.
                    itemView.findViewById(id).setVisibility(View.VISIBLE);
                }
            }).start();


        }
    }

    public SupportCardViewHolder(View itemView, Context ctx) {
        super(itemView);


        context = ctx;
        card = itemView.findViewById(R.id.cv);
        // A tap on the card body toggles the star animation: it stops the star if its animator is
        // running and starts it otherwise; below KitKat starView is null and the tap does nothing.
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (starView != null && starView.animator != null && starView.animator.isRunning()) {
                    starView.stop();
                } else if (starView != null) {
                    starView.start();
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            starView = itemView.findViewById(R.id.animated_view);
            // Stopped at once, so the star is idle until a face or card tap starts it.
            starView.stop();
        }

        // Happy path: message, fade of all faces, star with the happy face, then after 1200 ms the
        // rate-us text and the play panel; code 26 goes to the listener.
        card.findViewById(R.id.img_happy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showMessage(R.string.support_us_card_text, R.string.imp_happy);

                // One Animation object is started on all three faces below, so this one listener
                // handles the fade for the whole row of icons.
                Animation hideAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.hide_view);

                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Visibility is set explicitly because a view Animation does not change
                        // the view's visibility property; INVISIBLE also keeps the faces' space in
                        // the layout.
                        card.findViewById(R.id.img_happy).setVisibility(View.INVISIBLE);
                        card.findViewById(R.id.img_normal).setVisibility(View.INVISIBLE);
                        card.findViewById(R.id.img_sad).setVisibility(View.INVISIBLE);

                        if (starView != null) {
                            final Animation showAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.show_view);

                            showAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // The image, visibility and start happen when the fade-in
                                    // begins, so the star appears already showing the happy face.
                                    starView.setImage(R.drawable.ic_face_happy);
                                    starView.setVisibility(View.VISIBLE);
                                    starView.start();
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            starView.startAnimation(showAnimation);
                        }

                        // Counted from the end of the face fade, not from the tap, so the rate-us
                        // text starts about 1200 ms after the faces have gone.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    // The old text is the happy message already on screen, so it
                                    // slides out as the rate-us prompt slides in.
                                    showMessage(R.string.imp_happy, R.string.rate_us);

                                    Animation panelShowAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.show_view);

                                    panelShowAnimation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            View playPanel = itemView.findViewById(R.id.play_panel);
                                            // Made visible at the start of its fade-in, since it
                                            // was GONE and would otherwise not be drawn during the
                                            // animation.
                                            playPanel.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {

                                            // Once the play panel has faded in, the star waits
                                            // 2000 ms, fades out, and is hidden and stopped only
                                            // when that fade ends.
                                            if (starView != null) {
                                                final Animation hideAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.hide_view);

                                                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                    @Override
                                                    public void onAnimationStart(Animation animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animation animation) {
                                                        starView.setVisibility(View.INVISIBLE);
                                                        starView.stop();
                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animation animation) {

                                                    }
                                                });

                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            starView.startAnimation(hideAnimation);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }, 2000);

                                            }
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });

                                    View playPanel = itemView.findViewById(R.id.play_panel);
                                    playPanel.startAnimation(panelShowAnimation);


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 1200);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // The shared fade is started on each face; its listener was attached above, before
                // any start.
                card.findViewById(R.id.img_normal).startAnimation(hideAnimation);
                card.findViewById(R.id.img_happy).startAnimation(hideAnimation);
                card.findViewById(R.id.img_sad).startAnimation(hideAnimation);

                try{
                    // Code 26 reaches the listener 1200 ms after the tap, with the position the
                    // card had when it was tapped.
                    final int position = getAdapterPosition();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                if (listener != null) {
                                    listener.onItemClick(position, 26);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Play panel taps report code 22 with the position at tap time.
        itemView.findViewById(R.id.play_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition(), 22);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Contact button taps report code 30.
        itemView.findViewById(R.id.send_to_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition(), 30);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Normal path: same text and face fade as the happy path, but with no star; after 1200 ms
        // the normal contact message slides in and the contact button fades in, and code 27 goes
        // to the listener.
        card.findViewById(R.id.img_normal).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMessage(R.string.support_us_card_text, R.string.imp_normal);

                Animation hideAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.hide_view);

                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        card.findViewById(R.id.img_happy).setVisibility(View.INVISIBLE);
                        card.findViewById(R.id.img_normal).setVisibility(View.INVISIBLE);
                        card.findViewById(R.id.img_sad).setVisibility(View.INVISIBLE);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showMessage(R.string.imp_normal, R.string.normal_contact_us);

                                    Animation contactShowAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.show_view);

                                    contactShowAnimation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            View contactButton = itemView.findViewById(R.id.send_to_us);
                                            contactButton.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });

                                    View contactButton = itemView.findViewById(R.id.send_to_us);
                                    contactButton.startAnimation(contactShowAnimation);


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 1200);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                card.findViewById(R.id.img_normal).startAnimation(hideAnimation);
                card.findViewById(R.id.img_happy).startAnimation(hideAnimation);
                card.findViewById(R.id.img_sad).startAnimation(hideAnimation);

                try{
                    // Captured at tap time, so the report 1200 ms later names the item that was
                    // tapped even if positions change meanwhile.
                    final int position = getAdapterPosition();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (listener != null) {
                                    listener.onItemClick(position, 27);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Sad path: like the happy path but with the sad face in the star view, the sad contact
        // message and the contact button in place of the play panel; code 28 goes to the listener.
        card.findViewById(R.id.img_sad).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMessage(R.string.support_us_card_text, R.string.imp_sad);

                final Animation hideAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.hide_view);

                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        card.findViewById(R.id.img_happy).setVisibility(View.INVISIBLE);
                        card.findViewById(R.id.img_normal).setVisibility(View.INVISIBLE);
                        card.findViewById(R.id.img_sad).setVisibility(View.INVISIBLE);

                        if (starView != null) {
                            final Animation showAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.show_view);

                            showAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // The star shows the sad face instead of the happy one used by
                                    // the happy path.
                                    starView.setImage(R.drawable.ic_face_sad);
                                    starView.setVisibility(View.VISIBLE);
                                    starView.start();
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            starView.startAnimation(showAnimation);
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showMessage(R.string.imp_sad, R.string.sad_contact_us);

                                    Animation contactShowAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.show_view);

                                    contactShowAnimation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            View contactButton = itemView.findViewById(R.id.send_to_us);
                                            contactButton.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // After the contact button has faded in, the star
                                            // waits 2000 ms, fades out, then is hidden and
                                            // stopped.
                                            if (starView != null) {
                                                final Animation hideAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.hide_view);

                                                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                    @Override
                                                    public void onAnimationStart(Animation animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animation animation) {
                                                        starView.setVisibility(View.INVISIBLE);
                                                        starView.stop();
                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animation animation) {

                                                    }
                                                });

                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            starView.startAnimation(hideAnimation);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }, 2000);
                                            }
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });

                                    View contactButton = itemView.findViewById(R.id.send_to_us);
                                    contactButton.startAnimation(contactShowAnimation);


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 1200);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                card.findViewById(R.id.img_normal).startAnimation(hideAnimation);
                card.findViewById(R.id.img_happy).startAnimation(hideAnimation);
                card.findViewById(R.id.img_sad).startAnimation(hideAnimation);

                final int position = getAdapterPosition();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (listener != null) {
                                listener.onItemClick(position, 28);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1200);
            }
        });


        // Close reports code 29 at once, without any animation.
        card.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition(), 29);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A font that fails to load is only logged, and both text views keep their default
        // typeface.
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/rosemery.ttf");

            ((TextView) card.findViewById(R.id.rbody)).setTypeface(typeface);
            ((TextView) card.findViewById(R.id.rbody2)).setTypeface(typeface);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Slides the greeting out and the default card text in, 1200 ms after the call.
     */
    private void showGreeting() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showMessage(R.string.salam, R.string.support_us_card_text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1200);
    }

    // Slides the old text out to the left while the new text slides in from the right.
    final void showMessage(int oldText, final int newText) {

        ((TextView) (itemView.findViewById(R.id.rbody))).setText(oldText);
        ((TextView) (itemView.findViewById(R.id.rbody2))).setText(newText);

        // rbody moves from 0 to -1000 px over 2000 ms while rbody2 moves from 1000 to 0 px over
        // 1000 ms, so the new text is in place halfway through the old text's exit.
        final ObjectAnimator slideOut = ObjectAnimator.ofFloat(itemView.findViewById(R.id.rbody), "translationX", 0f, -1000f);
        slideOut.setDuration(2000);

        ObjectAnimator slideIn = ObjectAnimator.ofFloat(itemView.findViewById(R.id.rbody2), "translationX", 1000f, 0f);
        slideIn.setDuration(1000);

        // Each call starts again from fixed values, so rbody jumps back to 0 and rbody2 to 1000
        // even if an earlier slide stopped midway.
        AnimatorSet slideSet = new AnimatorSet();
        slideSet.playTogether(slideOut, slideIn);
        slideSet.start();
    }
}
