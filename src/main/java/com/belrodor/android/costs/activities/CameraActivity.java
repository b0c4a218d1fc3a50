package com.belrodor.android.costs.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.belrodor.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets the receipt: a photo from the device's camera app, or an image or a PDF from a picker. The
 * picture goes, scaled down to at most kMaxSide pixels, as a JPEG into the app-private file
 * "BITMAP_A" that RetakeActivity shows (a PDF's first page drawn into it, the PDF itself kept in
 * the app-private file kPDFFile for CostsEditActivity); the extras "receipt" and
 * "from_transaction" go on to RetakeActivity, with "fromPDF" for a PDF.
 */
public class CameraActivity extends Activity {

    public static final String kPDFFile = "PDF_A";
    private static final int kMaxSide = 1600;
    private static final int kTakePhoto = 1, kPickImage = 2, kPickPDF = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
    }

    /**
     * The camera app writes the photo to a file of ours under Gekko/, shared through the
     * FileProvider.
     */
    private File photoFile() {
        File dir = new File(getExternalFilesDir(null), "Gekko");
        dir.mkdirs();
        return new File(dir, "camera.jpg");
    }

    public void takePhoto(View view) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.belrodor.gekkohoursandroid.fileprovider", photoFile()));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, kTakePhoto);
    }

    public void pickImage(View view) {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), kPickImage);
    }

    public void pickPDF(View view) {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf").addCategory(Intent.CATEGORY_OPENABLE), kPickPDF);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        try {
            Bitmap picture;
            if (requestCode == kTakePhoto) {
                picture = decode(photoFile().getPath(), null);
            } else if (requestCode == kPickImage) {
                picture = decode(null, data);
            } else {
                copy(getContentResolver().openInputStream(data.getData()), openFileOutput(kPDFFile, MODE_PRIVATE));
                picture = renderFirstPage();
            }
            OutputStream out = openFileOutput("BITMAP_A", MODE_PRIVATE);
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.costs_camera_failed, Toast.LENGTH_LONG).show();
            return;
        }

        Intent retake = new Intent(this, RetakeActivity.class);
        if (getIntent().hasExtra("receipt")) {
            retake.putExtra("receipt", getIntent().getSerializableExtra("receipt"));
        }
        if (getIntent().getBooleanExtra("from_transaction", false)) {
            retake.putExtra("from_transaction", true);
        }
        if (requestCode == kPickPDF) {
            retake.putExtra("fromPDF", true);
        } else {
            // An earlier PDF must not be filed with this picture
            deleteFile(kPDFFile);
        }
        startActivity(retake);
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_left);
        finish();
    }

    /**
     * Reads the file, or else the picked content, at most kMaxSide pixels on its longer side.
     */
    private Bitmap decode(String path, Intent data) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(open(path, data), null, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > kMaxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        InputStream in = open(path, data);
        Bitmap picture = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return picture;
    }

    private InputStream open(String path, Intent data) throws IOException {
        return path != null ? new FileInputStream(path) : getContentResolver().openInputStream(data.getData());
    }

    private Bitmap renderFirstPage() throws IOException {
        PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(getFileStreamPath(kPDFFile), ParcelFileDescriptor.MODE_READ_ONLY));
        PdfRenderer.Page page = renderer.openPage(0);
        float scale = (float) kMaxSide / Math.max(page.getWidth(), page.getHeight());
        Bitmap picture = Bitmap.createBitmap((int) (page.getWidth() * scale), (int) (page.getHeight() * scale), Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        page.render(picture, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
        renderer.close();
        return picture;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
    }
}
