/*
 * Shows a captured photo, whose path arrives in the IMAGE_PATH intent extra, and lets the user
 * share, discard or save it. onCreate loads the image into the view with Glide and keeps the same
 * path as a File. Each button handler then acts on that File: share sends it in an ACTION_SEND
 * intent, cancel deletes it, and save passes it to Methods.updateImageToGallery. Cancel and a
 * successful save both close the activity and ask the MainService instance fetched in onCreate to
 * reopen its preview.
 */
package quabeza.gonc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import quabeza.gonc.utils.Methods;

public class ImageActivityDialog extends Activity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * Photo under review, assigned in insertImageWithGlide; null until then, which the cancel
     * branch checks for.
     */
    private File         file;
    private MainService mMainService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fetch the image path from the intent
        Log.e(TAG, "on create");
        // getExtras() returns null when the intent carries no extras at all, and this line then
        // throws.
        final String filePath = getIntent().getExtras().getString("IMAGE_PATH");
        setContentView(R.layout.activity_image_dialog);
        final ImageView iv_photo = findViewById(R.id.iv_taken_photo);

        ImageButton ib_share = findViewById(R.id.ib_share);
        ImageButton ib_cancel = findViewById(R.id.ib_cancel);
        ImageButton ib_save = findViewById(R.id.ib_save);

        insertImageWithGlide(filePath, iv_photo);
        ib_cancel.setOnClickListener(this);
        ib_save.setOnClickListener(this);
        ib_share.setOnClickListener(this);
        // May be null; openService checks before using it.
        mMainService = MainService.getmMainService();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_share:
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    // Uri.fromFile throws on a null file, and startActivity throws when no app
                    // handles ACTION_SEND; both land in the catch, which only prints the trace and
                    // leaves the activity open.
                    Uri uri = Uri.fromFile(file);
                    Log.d(TAG, "uri from file:" + uri);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared by GoNC");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(shareIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ib_cancel:
                if (file != null) {
                    // The delete result is only logged; the activity closes either way.
                    final boolean result = file.delete();
                    Log.d(TAG, "file deleted :" + result);
                }
                openService();
                break;

            case R.id.ib_save:
                final String savedImagePath = Methods.updateImageToGallery(this, file);
                // A null path means the gallery update failed; the activity stays open so the user
                // can retry or discard.
                if (savedImagePath != null) {
                    Log.e(TAG, "image saved to gallery");
                    openService();
                } else {
                    Toast.makeText(this, "Unable to save image to gallery -- sorry", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
        }
    }

    private void openService() {
        finish();
        // finish() only schedules teardown, so this call still runs, and the preview is reopened
        // only when a service instance was found.
        if (mMainService != null) mMainService.openPreview();
    }

    private void insertImageWithGlide(String filePath, final ImageView iv_photo) {

        // asBitmap() decodes to a Bitmap and approximate() lets Glide downsample toward the view
        // size; both listener callbacks return false, so Glide still applies its default handling
        // after logging.
        Glide.with(ImageActivityDialog.this)
                .load(filePath)
                .asBitmap()
                .approximate()
                .listener(new RequestListener<String, Bitmap>() {
                              @Override
                              public boolean onException(Exception e,
                                                         String model,
                                                         Target<Bitmap> target,
                                                         boolean isFirstResource) {
                                  Log.e(TAG, "failed to load image :" + e.getMessage());
                                  return false;
                              }

                              @Override
                              public boolean onResourceReady(Bitmap resource,
                                                             String model,
                                                             Target<Bitmap> target,
                                                             boolean isFromMemoryCache,
                                                             boolean isFirstResource) {

                                  Log.e(TAG, "onResourceReady");
                                  return false;
                              }
                          }
                ).into(iv_photo);
        // Set whether or not the load succeeds, since Glide loads asynchronously and this runs
        // right after the request is queued.
        file = new File(filePath);
    }

    /**
     * Copies the bitmap onto a new canvas and draws the app icon on top, scaled to half the width
     * and half the height at alpha 30 of 255. The icon is offset by a quarter of each side so it
     * sits centred: a 1000x800 image gets a 500x400 mark at (250, 200). Returns false if any step
     * throws, such as on a null bitmap.
     */
    private boolean addWaterMark(Bitmap bitmap) {
        boolean f = true;
        try {
            Log.e(TAG, "addWaterMark, bitmap: " + bitmap);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            Bitmap result = Bitmap.createBitmap(w, h, bitmap.getConfig());
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(bitmap, 0, 0, null);

            Bitmap waterMark = BitmapFactory.decodeResource(getResources(), R.drawable.gonc_icon);
            Bitmap scaledWaterMark = Bitmap.createScaledBitmap(waterMark, w / 2, h / 2, true);

            Paint paint = new Paint();
            paint.setAlpha(30);
            canvas.drawBitmap(scaledWaterMark, w / 4, h / 4, paint);
        } catch (Exception e) {
            Log.e(TAG, "WATERMARK ERR: " + e.getMessage());
            f = false;
        }
        return f;
    }
}
