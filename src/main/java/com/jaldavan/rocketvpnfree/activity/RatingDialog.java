/*
 * Shows a rating dialog with no title whose star bar is tinted and driven by its own touch
 * handler. When a finger lifts, the handler turns the touch's horizontal position into a
 * whole-star rating, sets it, and passes the bar to the listener given to setClickListener.
 * Callers read the result with getRating and may also attach a rating-change listener to the bar.
 * Both of those use ratingBar, which setup assigns from the constructor.
 */
package com.jaldavan.rocketvpnfree.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;

import com.jaldavan.rocketvpnfree.R;

public class RatingDialog extends Dialog {
    private RatingBar ratingBar;
    private View.OnClickListener clickListener;


    public RatingDialog(Context context) {
        super(context);
        setup(context);
    }

    private void setup(final Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rating_dialog);
        setCanceledOnTouchOutside(false);
        ratingBar = (RatingBar) findViewById(R.id.dialog_rating_rating_bar);

        try {
            ratingBar.getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.rating_star_color), PorterDuff.Mode.SRC_ATOP);

            ratingBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Treats the bar as five equal star slots: x=130 on a 260-px bar gives
                        // (int)(0.5*5)+1 = 3, and a lift just inside the left edge gives 1.
                        int pos = (int) ((event.getX() / ratingBar.getWidth()) * 5) + 1;
                        ratingBar.setRating(pos);
                        v.setPressed(false);
                        if (clickListener != null) {
                            clickListener.onClick(ratingBar);
                        }
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setPressed(true);
                    }
                    if(event.getAction() == MotionEvent.ACTION_CANCEL){
                        v.setPressed(false);
                    }
                    // Consuming every event keeps the bar's own touch handling from running, so
                    // the rating changes only through this handler.
                    return true;
                }
            });

        } catch (Exception e) {
            // If tinting or hooking the bar failed, a touch outside the dialog can dismiss it.
            setCanceledOnTouchOutside(true);
            e.printStackTrace();
        }
    }

    public float getRating() {
        return ratingBar.getRating();
    }

    /**
     * Called on each finger lift over the bar, after the new rating is set; null turns it off.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setRatingChangeListener(RatingBar.OnRatingBarChangeListener ratingChangeListener) {
        ratingBar.setOnRatingBarChangeListener(ratingChangeListener);
    }
}
