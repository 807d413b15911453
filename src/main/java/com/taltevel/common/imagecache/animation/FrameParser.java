/*
 * Decodes a GIF stream with Movie and samples it every FRAME_MS, drawing each moment into a new
 * ARGB_8888 bitmap of the movie's size. A stream that gives no movie, zero duration or an empty
 * size yields null.
 */
package com.taltevel.common.imagecache.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Splits an animated GIF into frames, rendered with android.graphics.Movie every FRAME_MS.
 */
public class FrameParser {
    private static final int FRAME_MS = 100;

    /**
     * Null when the stream holds no animation.
     */
    public FrameList parse(InputStream stream, boolean firstFrameOnly) {
        Movie movie = Movie.decodeStream(stream);
        if (movie == null || movie.duration() <= 0 || movie.width() <= 0 || movie.height() <= 0) {
            return null;
        }
        ArrayList<Frame> frames = new ArrayList<>();
        // For a 250 ms movie this samples at 0, 100 and 200 ms, with delays 100, 100 and 50, since
        // the last delay is cut to the time left.
        for (int time = 0; time < movie.duration(); time += FRAME_MS) {
            Bitmap bitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
            movie.setTime(time);
            movie.draw(new Canvas(bitmap), 0, 0);
            frames.add(new Frame(bitmap, Math.min(FRAME_MS, movie.duration() - time)));
            // With firstFrameOnly only the frame at time 0 is kept, and its delay is min(FRAME_MS,
            // duration).
            if (firstFrameOnly) break;
        }
        return new FrameList(frames, frames.size());
    }
}
