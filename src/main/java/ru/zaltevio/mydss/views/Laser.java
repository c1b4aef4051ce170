/*
 * Runs a looping scan animation: the aim view is revealed, then the laser image opens out and
 * sweeps up and down across it. The class listens to its own animations, so each onAnimationEnd
 * moves currentStatus to the next stage, swaps the laser drawable, and calls startNextAnimation,
 * which keeps the chain going until the status is null. start() begins the chain only from a null
 * status, and stop() clears it. Sweep offsets come from the aim's laid-out height and the bitmap
 * height read once in the constructor.
 */
package ru.zaltevio.mydss.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.utils.AnimationUtils;

public class Laser implements Animation.AnimationListener {
    private Status currentStatus;
    private View aim;
    private ImageView laser;
    /**
     * Pixel height of the qr_red_line_1 bitmap, used to place the laser relative to the aim's top
     * and bottom edges.
     */
    private int height_laser;

    public Status getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(Status currentStatus) {
        this.currentStatus = currentStatus;
    }

    public Laser(View aim, ImageView laser) {
        this.aim = aim;
        this.laser = laser;
        aim.setVisibility(View.INVISIBLE);
        this.laser.setVisibility(View.INVISIBLE);
        // The bitmap is decoded only to read its height; the laser view itself gets its images by
        // resource id.
        Bitmap bitmap = BitmapFactory.decodeResource(aim.getResources(), R.drawable.qr_red_line_1);
        this.height_laser = bitmap.getHeight();
    }

    /**
     * Passes this as the listener each time, so the end of every animation it starts re-enters
     * onAnimationEnd; a null status ends the chain.
     */
    private void startNextAnimation() {
        Status status = this.getCurrentStatus();
        if (status == null) {
            return;
        }
        switch (status) {
            case Show:
                aim.startAnimation(AnimationUtils.getVisibleAnimation(0f, 1f, this , 750, 0));
                break;
            case Zoom:
                laser.startAnimation(AnimationUtils.getScaleXAnimation(0f, 1f, this , 750, 0, null));
                break;
            case UpFromCenter:
                // With integer division, an aim 400 high and a laser 20 high move from y 10 to
                // -200 + 10 = -190.
                laser.startAnimation(AnimationUtils.getTransitAnimation(0f,0f,(this.height_laser / 2), (this.aim.getHeight() * -1 / 2) + (this.height_laser/2), this, 1000, 0, null));
                break;
            case UpFromDown:
                laser.startAnimation(AnimationUtils.getTransitAnimation(0f,0f,(this.aim.getHeight() / 2 + this.height_laser / 2), (this.height_laser / 2), this, 1000, 0, null));
                break;
            case Down:
                // With aim 400 and laser 20, this runs from -400 + 40 + 10 = -350 to 400 - 60 =
                // 340 over two seconds.
                laser.startAnimation(AnimationUtils.getTransitAnimation(0f,0f,(this.aim.getHeight() * -1 + (this.height_laser * 2)) + 10, this.aim.getHeight() - (this.height_laser*3),  this, 2000, 0, null));
                break;
            case Wait:
                // A zero-distance move that serves only as a half-second pause before the next
                // sweep.
                laser.startAnimation(AnimationUtils.getTransitAnimation(0f,0f, 0f, 0f, this, 500, 0, null));
                break;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        Status status = this.getCurrentStatus();
        if (status == null) {
            return;
        }
        // Only the first two stages change visibility; later stages rely on the laser staying
        // visible.
        switch (status) {
            case Show:
                aim.setVisibility(View.VISIBLE);
                break;
            case Zoom:
                laser.setVisibility(View.VISIBLE);
                laser.setImageResource(R.drawable.qr_red_line);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Status status = this.getCurrentStatus();
        if (status == null) {
            return;
        }
        // Stages run Show, Zoom, UpFromCenter, Down, UpFromDown, Wait, then back to UpFromCenter,
        // so Show and Zoom happen once per start.
        switch (status) {
            case Show:
                this.setCurrentStatus(Status.Zoom);
                break;
            case Zoom:
                this.setCurrentStatus(Status.UpFromCenter);
                laser.setImageResource(R.drawable.qr_red_line_1);
                break;
            case UpFromCenter:
                this.setCurrentStatus(Status.Down);
                laser.setImageResource(R.drawable.qr_red_line_2);
                break;
            case UpFromDown:
                this.setCurrentStatus(Status.Wait);
                laser.setImageResource(R.drawable.qr_red_line);
                break;
            case Down:
                this.setCurrentStatus(Status.UpFromDown);
                laser.setImageResource(R.drawable.qr_red_line_1);
                break;
            case Wait:
                this.setCurrentStatus(Status.UpFromCenter);
                laser.setImageResource(R.drawable.qr_red_line_1);
                break;
        }
        startNextAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    public void start() {
        // A non-null status means the chain is already running, so a second call does nothing.
        if (this.getCurrentStatus() == null) {
            this.setCurrentStatus(Status.Show);
            startNextAnimation();
        }
    }

    public void stop() {
        // A null status makes later callbacks return without chaining, and lets start() run again.
        // It is cleared first, because clearAnimation may call onAnimationEnd at once.
        this.setCurrentStatus(null);
        aim.clearAnimation();
        laser.clearAnimation();
    }

    public enum Status {
        Show,
        Zoom,
        UpFromCenter,
        UpFromDown,
        Down,
        Wait
    }
}
