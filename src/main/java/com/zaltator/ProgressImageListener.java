package com.zaltator;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Puts a loaded image into its view and hides the progress bar (if any) once loading ends.
 */
class ProgressImageListener implements ImageLoader.ImageListener
{
    private final ProgressBar progressBar;
    private final ImageView imageView;

    public ProgressImageListener(ProgressBar progressBar, ImageView imageView)
    {
        this.progressBar = progressBar;
        this.imageView = imageView;
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
    {
        // The first, immediate call has no bitmap while the image is still loading.
        Bitmap bitmap = response.getBitmap();
        if (bitmap != null)
        {
            this.imageView.setImageBitmap(bitmap);
            hideProgress();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        MyLog.warn("ProgressImageListener: image not loaded: " + error);
        hideProgress();
    }

    private void hideProgress()
    {
        if (this.progressBar != null)
        {
            this.progressBar.setVisibility(View.GONE);
        }
    }
}
