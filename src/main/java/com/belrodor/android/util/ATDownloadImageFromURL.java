package com.belrodor.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Downloads an image for an ImageView through AsyncTaskRunner, telling the delegate when it
 * starts and when the image is set.
 */
public class ATDownloadImageFromURL implements AsyncTaskRunner.CustomCallable<Bitmap> {

    public interface GetImageFromURL {
        void startAsyncTask();
        void finishAsyncTask();
    }

    private GetImageFromURL delegate;
    private String url;
    private ImageView imageView;

    public ATDownloadImageFromURL(GetImageFromURL delegate, String url, ImageView imageView) {
        this.delegate = delegate;
        this.url = url;
        this.imageView = imageView;
    }

    @Override
    public Bitmap call() throws Exception {
        InputStream in = new java.net.URL(url).openStream();
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    @Override
    public void setUiForLoading() {
        delegate.startAsyncTask();
    }

    /**
     * A failed download leaves the image empty.
     */
    @Override
    public void setDataAfterLoading(Bitmap result) {
        imageView.setImageBitmap(result);
        delegate.finishAsyncTask();
    }
}
