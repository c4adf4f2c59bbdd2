/*
 * Slows a fling frame by frame. Each update moves by velocity times the elapsed seconds,
 * multiplies both velocities by factor, and reports the step to the listener.
 */
package com.fenverio.endoscope.widget.photoselector.polites;

public class FlingAnimation implements Animation {
    private float velocityX;
    private float velocityY;
    private float factor          = 0.95f;
    private float threshold       = 10f;
    private FlingAnimationListener listener;
    
    @Override
    public boolean update(GestureImageView view, long interval) {
        float timeFactor = ((float)interval/1000);
        float moveX      = velocityX * timeFactor;
        float moveY      = velocityY * timeFactor;
        velocityX        *= factor;
        velocityY        *= factor;
        // Both axes must stay above threshold, so a fling with zero vertical velocity ends after
        // one update. Starting from 1000 with factor 0.95, about 90 updates pass before it falls
        // to 10.
        boolean running  = (Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold);
        if(listener != null) {
            listener.onMove(moveX, moveY);
            if(!running) {
                listener.onComplete();
            }
        }
        return running;
    }
    
    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }
    
    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }
    
    public void setFactor(float factor) {
        this.factor = factor;
    }
    
    public void setListener(FlingAnimationListener listener) {
        this.listener = listener;
    }
}
