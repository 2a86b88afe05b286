package in.blogspot.pricedropinfo.pricedrop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a product image off the main thread, saves it in the cache dir under the last path
 * segment of its URL, where CustomCursorAdapter and the delete action look for it, keeps it in
 * CustomCursorAdapter.map and shows it in the view.
 */
public class DownloadProductImage extends AsyncTask<String, Void, Bitmap> {
    ImageView imageView;
    String imageURL;

    public DownloadProductImage(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        imageURL = params[0];
        try {
            InputStream is = new URL(imageURL).openStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) > 0)
                bytes.write(buffer, 0, read);
            is.close();
            byte[] image = bytes.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            if (bitmap != null) {
                File file = new File(imageView.getContext().getCacheDir(), imageURL.substring(imageURL.lastIndexOf("/") + 1));
                FileOutputStream out = new FileOutputStream(file);
                out.write(image);
                out.close();
            }
            return bitmap;
        } catch (Exception e) {
            // The placeholder stays; the next bind of the row tries again.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            CustomCursorAdapter.map.put(imageURL, bitmap);
            imageView.setImageBitmap(bitmap);
        }
    }
}
