/*
 * Stores streams as files under the app's external files folder, one file per logo key, cost or
 * invoice, and reads them back as bitmaps. Every path is built by file(), which puts the stored
 * user id in front of the name, so the same cost or invoice maps to a different file for each
 * user. Archiving copies the stream with save(). For PDFs and invoice images the stored bytes are
 * then checked, and a failed check leaves the written file on disk. Images come back through
 * BitmapFactory, and PDFs as one page drawn by PdfRenderer. I/O failures come back as false or
 * null rather than as exceptions.
 */
package com.belrodor.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.belrodor.android.costs.models.Cost;
import com.belrodor.android.db.MySQLiteHelper;
import com.belrodor.android.invoices.models.Invoice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps the files of costs, invoices and company logos under the app's external files folder, as
 * the uploads and the share intent read them:
 * Gekko/userId+key.jpg (logos), Gekko/userId+costId.jpg, Gekko/PDF/userId+costId.pdf,
 * Gekko/INVOICES/userId+invoiceFilename (PDF) and Gekko/INVOICES/IMG/userId+invoiceFilename (image).
 */
public class ArchiverUnarchiver {

    // Pages are drawn at twice their size in points
    private static final int PDF_SCALE = 2;

    /**
     * The key becomes the file name with ".jpg" whatever the stream holds, and no content check is
     * made here; isImage(key, context) can check afterwards.
     */
    public static boolean archiveImage(InputStream in, String key, Context context) {
        return save(in, logoFile(key, context));
    }

    /**
     * Named by cost.id, so once the cost's id changes, renameImage has to move the file or this
     * cost no longer finds it.
     */
    public static boolean archiveImage(InputStream in, Cost cost, Context context) {
        return save(in, imageFile(cost, context));
    }

    /**
     * False when the stream could not be stored or is no PDF.
     */
    public static boolean archivePDF(InputStream in, Cost cost, Context context) {
        File file = pdfFile(cost, context);
        // && short-circuits, so the PDF check runs only after a successful copy, and it reads the
        // file just written rather than the stream.
        return save(in, file) && isPDF(file);
    }

    public static boolean archivePDF(InputStream in, Invoice invoice, Context context) {
        File file = pdfFile(invoice, context);
        return save(in, file) && isPDF(file);
    }

    /**
     * False when the stream could not be stored or is no image.
     */
    public static boolean archiveInvoiceImage(InputStream in, Invoice invoice, Context context) {
        File file = imageFile(invoice, context);
        return save(in, file) && isImage(file);
    }

    public static boolean isImage(String key, Context context) {
        return isImage(logoFile(key, context));
    }

    public static boolean isImage(Cost cost, Context context) {
        return isImage(imageFile(cost, context));
    }

    public static boolean isImage(Invoice invoice, Context context) {
        return isImage(imageFile(invoice, context));
    }

    public static boolean isPDF(Cost cost, Context context) {
        return isPDF(pdfFile(cost, context));
    }

    public static boolean isPDF(Invoice invoice, Context context) {
        return isPDF(pdfFile(invoice, context));
    }

    /**
     * Null when there is no such image.
     */
    public static Bitmap unarchiveImage(String key, Context context) {
        return decode(logoFile(key, context), null);
    }

    public static Bitmap unarchiveImage(Cost cost, Context context) {
        return decode(imageFile(cost, context), null);
    }

    public static Bitmap unarchiveImage(Invoice invoice, Context context) {
        return decode(imageFile(invoice, context), null);
    }

    /**
     * The invoice's first page, null when there is no such PDF.
     */
    public static Bitmap unarchivePDF(Invoice invoice, Context context) {
        // Page 1 is the first page; renderPage turns it into index 0.
        return renderPage(pdfFile(invoice, context), 1);
    }

    /**
     * Page numbers start at 1; past the last page the last one is drawn.
     */
    public static Bitmap unarchivePDF(Cost cost, int page, Context context) {
        return renderPage(pdfFile(cost, context), page);
    }

    /**
     * The stored invoice gives the file name.
     */
    public static Bitmap unarchivePDF(String invoiceId, int page, Context context) {
        // The invoice is looked up in the local database, and an unknown id gives null without
        // touching any file.
        Invoice invoice = MySQLiteHelper.getInstance(context).getInvoice(invoiceId);
        return invoice == null ? null : renderPage(pdfFile(invoice, context), page);
    }

    public static void deleteJPG(Cost cost, Context context) {
        // File.delete returns false when there is no file, and that result is dropped, so deleting
        // a missing image does nothing.
        imageFile(cost, context).delete();
    }

    public static void deletePDF(Cost cost, Context context) {
        pdfFile(cost, context).delete();
    }

    /**
     * Moves the file of a cost saved under its local id to the id the server gave it.
     */
    public static void renameImage(Cost oldCost, Cost newCost, Context context) {
        rename(imageFile(oldCost, context), imageFile(newCost, context));
    }

    public static void renamePDF(Cost oldCost, Cost newCost, Context context) {
        rename(pdfFile(oldCost, context), pdfFile(newCost, context));
    }

    private static File logoFile(String key, Context context) {
        return file(context, "Gekko", key + ".jpg");
    }

    private static File imageFile(Cost cost, Context context) {
        return file(context, "Gekko", cost.id + ".jpg");
    }

    private static File pdfFile(Cost cost, Context context) {
        return file(context, "Gekko/PDF", cost.id + ".pdf");
    }

    private static File pdfFile(Invoice invoice, Context context) {
        // The PDF and the image of one invoice share the name from getFilename(true) and differ
        // only by folder.
        return file(context, "Gekko/INVOICES", invoice.getFilename(true));
    }

    private static File imageFile(Invoice invoice, Context context) {
        return file(context, "Gekko/INVOICES/IMG", invoice.getFilename(true));
    }

    private static File file(Context context, String folder, String name) {
        // Read on every call, so the files follow whichever user is stored at that moment.
        String userId = context.getSharedPreferences("gekko", Context.MODE_PRIVATE).getString("userId", "");
        // For example, user 7 and cost 12 give <external files dir>/<folder>/7+12.jpg or .pdf.
        return new File(new File(context.getExternalFilesDir(null), folder), userId + "+" + name);
    }

    private static boolean save(InputStream in, File file) {
        // The folders are created first; mkdirs's result is not checked, and if it fails the open
        // below fails and save returns false.
        file.getParentFile().mkdirs();
        try {
            OutputStream out;
            try {
                out = new FileOutputStream(file);
            } catch (IOException e) {
                // The finally block below is never reached when the output cannot be opened, so
                // the caller's stream is closed here on that path.
                in.close();
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // After a normal copy or a failed read or write, both streams are closed here, and
                // any IOException still reaches the catch below as false.
                out.close();
                in.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void rename(File from, File to) {
        // An edited cost keeps its id: its file is already in place
        if (from.equals(to)) {
            return;
        }
        // Any file already under the new name is removed first, so the moved file takes its place.
        to.delete();
        from.renameTo(to);
    }

    private static boolean isImage(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, BitmapFactory reads only the header and fills
        // outWidth/outHeight without allocating pixels. decode then returns null even for a good
        // image, so the sizes decide the result. A missing or undecodable file leaves them at zero
        // or -1, which gives false.
        options.inJustDecodeBounds = true;
        decode(file, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    private static Bitmap decode(File file, BitmapFactory.Options options) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                // With null options the whole bitmap is decoded, and content BitmapFactory cannot
                // read gives null rather than an exception.
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A missing file ends here as FileNotFoundException, giving null.
            return null;
        }
    }

    /**
     * A PDF file starts with "%PDF".
     */
    private static boolean isPDF(File file) {
        byte[] head = new byte[4];
        try {
            InputStream in = new FileInputStream(file);
            try {
                // A single read may return fewer than 4 bytes, so a file shorter than 4 bytes or a
                // short read counts as no PDF.
                return in.read(head) == 4 && new String(head, "US-ASCII").equals("%PDF");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    private static Bitmap renderPage(File file, int page) {
        try {
            // A missing file makes ParcelFileDescriptor.open throw, and content the renderer
            // cannot parse makes its constructor throw IOException; both end as null.
            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            try {
                // Clamps the 1-based page to the document. With 3 pages, page 5 gives min(5,3)-1 =
                // index 2, and page 0 gives max(0,-1) = index 0. A document with no pages gives
                // index 0, openPage throws, and the RuntimeException catch returns null.
                PdfRenderer.Page pdfPage = renderer.openPage(Math.max(0, Math.min(page, renderer.getPageCount()) - 1));
                // Page sizes are in points, so an A4 page of 595x842 points becomes a 1190x1684
                // ARGB bitmap of 4 bytes per pixel.
                Bitmap bitmap = Bitmap.createBitmap(pdfPage.getWidth() * PDF_SCALE, pdfPage.getHeight() * PDF_SCALE, Bitmap.Config.ARGB_8888);
                // render draws the page content on top of the bitmap and leaves unpainted areas as
                // they were, so white is filled in first to avoid a transparent background.
                bitmap.eraseColor(Color.WHITE);
                pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // The renderer cannot be closed while a page is open, so the page is closed before
                // the finally block closes the renderer.
                pdfPage.close();
                return bitmap;
            } finally {
                renderer.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
