/*
 * Loads images from URLs into ImageViews on a thread pool, using two caches: soft-referenced
 * bitmaps in memory keyed by URL, and downloaded files named after the URL's hash. DisplayImage
 * records which URL each view wants and shows a memory hit at once. On a miss, it sets a
 * placeholder and queues a PhotosLoader. The loader reads the file cache or downloads, stores the
 * bitmap in memory and posts it to the view's Activity only if the view still wants that URL.
 */
package zone.trust.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    /**
     * Soft references let the garbage collector drop bitmaps under memory pressure; a cleared
     * entry then reads as a miss.
     */
    private final Map<String, SoftReference<Bitmap>> memoryCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Weak keys let discarded views drop out. The value is the URL most recently requested for
     * each view and is used to detect reuse.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Placeholder drawable, shown while loading and after a failed load.
     */
    int loader = R.drawable.tz_flag_loading;
    ExecutorService executorService;
    private File cacheDir;

    public ImageLoader(Context context) {

        // A cached pool creates threads as needed and reuses idle ones.
        executorService = Executors.newCachedThreadPool();

        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        String path = "";

        // The file cache lives in files/news under the app's data directory; if the package lookup
        // fails, the app cache directory is used instead.
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            path = packageInfo.applicationInfo.dataDir;

            cacheDir = new File(path, "files/news");
        } catch (PackageManager.NameNotFoundException e) {
            cacheDir = context.getCacheDir();
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    private void clearFileCache() {
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            f.delete();
        }
    }

    /**
     * Returns null when the file is missing or unreadable (FileNotFoundException is an
     * IOException) or when BitmapFactory cannot decode it.
     */
    private Bitmap decodeFile(File f) {

        Bitmap b;

        try {

            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            // Decode bitmap with inSampleSize set
            o = new BitmapFactory.Options();
            o.inSampleSize = 1;
            FileInputStream stream2 = new FileInputStream(f);
            b = BitmapFactory.decodeStream(stream2, null, o);
            stream2.close();

            return b;
        } catch (IOException ignored) {
        }

        return null;
    }

    public static Bitmap loadBitmap(ImageLoader imageLoader, String url) {
        return imageLoader.getBitmap(url);
    }

    /**
     * The file cache is tried first; a missing file decodes to null and falls through to the
     * download. The bytes are written to the same hash-named file and decoded from disk, and any
     * exception yields null.
     */
    private Bitmap getBitmap(String url) {
        File f = getFile(url);

        // Is the bitmap in our cache?
        Bitmap b = decodeFile(f);
        if (b != null) return b;

        // Nope, have to download it
        try (InputStream is = Utils.downloadFile(url, 1000);
             OutputStream os = new FileOutputStream(f)) {
            Utils.CopyStream(is, os);
            // Closing before decoding makes the written bytes readable from disk;
            // try-with-resources closes the stream again afterwards.
            os.close();
            return decodeFile(f);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private void queuePhoto(String url, ImageView imageView) {
        PhotoToLoad p = new PhotoToLoad(url, imageView);
        executorService.submit(new PhotosLoader(p));
    }

    public void DisplayImage(String url, ImageView imageView) {

        // Recording the URL first makes any older load for this view discard its result.
        imageViews.put(imageView, url);
        Bitmap bitmap = getMemoryCache(url);

        if (bitmap != null) imageView.setImageBitmap(bitmap);
        else {
            queuePhoto(url, imageView);
            imageView.setImageResource(loader);
        }
    }

    public void clearCache() {
        clearMemoryCache();
        clearFileCache();
    }

    public void clearMemoryCache() {
        memoryCache.clear();
    }

    public File getFile(String url) {
        // The name is the decimal String.hashCode of the URL, which can carry a leading minus
        // sign.
        String filename = String.valueOf(url.hashCode());
        return new File(cacheDir, filename);
    }

    public Bitmap getMemoryCache(String id) {
        // A missing key, a null reference and a collected bitmap all give null.
        if (!memoryCache.containsKey(id)) return null;
        SoftReference<Bitmap> ref = memoryCache.get(id);
        if (ref != null) return ref.get();
        return null;
    }

    /**
     * A view counts as reused when no URL is recorded for it or a different URL has been recorded
     * since.
     */
    public boolean imageViewReused(PhotoToLoad photoToLoad) {
        String tag = imageViews.get(photoToLoad.imageView);
        return tag == null || !tag.equals(photoToLoad.url);
    }

    public void putMemoryCache(String url, Bitmap bmp) {
        memoryCache.put(url, new SoftReference<>(bmp));
    }

    public static class PhotoToLoad {

        public String url;
        public ImageView imageView;

        public PhotoToLoad(String u, ImageView i) {
            url = u;
            imageView = i;
        }
    }

    public class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;

        public PhotosLoader(PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {

            // Checked before the download to skip work for views that have moved to another URL,
            // and again after it because the view may have moved during the download.
            if (imageViewReused(photoToLoad)) return;

            Bitmap bmp = loadBitmap(ImageLoader.this, photoToLoad.url);

            putMemoryCache(photoToLoad.url, bmp);

            if (imageViewReused(photoToLoad)) return;

            // The view's context must be an Activity; any other context makes this cast throw
            // ClassCastException.
            Activity activity = (Activity) photoToLoad.imageView.getContext();

            activity.runOnUiThread(() -> {
                if (bmp != null) {
                    // The view's background takes the colour of the image's top-left pixel.
                    photoToLoad.imageView.setBackgroundColor(bmp.getPixel(0, 0));
                    photoToLoad.imageView.setImageBitmap(bmp);
                } else {
                    photoToLoad.imageView.setImageResource(loader);
                }
            });
        }
    }
}
