/*
 * Runs the archive helpers against real files in the app's external files directory under Gekko,
 * and checks each step by the file name it leaves. A name is the user id stored in setUp, a plus
 * sign and the record's id, with PDFs under PDF, invoices under INVOICES and invoice images under
 * INVOICES/IMG. png and pdf build small inputs in memory. Each test runs its steps in order, so
 * later steps depend on the files that earlier ones left.
 */
package com.belrodor.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrodor.android.costs.models.Cost;
import com.belrodor.android.invoices.models.Invoice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The files of costs, invoices and logos: archive, test, read, rename and delete, where the uploads
 * and the share intent look. PDF pages are drawn by the host's PdfRenderer stand-in
 * (stubs/backend/host/ShadowPdfRenderer.java); the screens' tests look at them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArchiverUnarchiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private File gekko;

    @Before
    public void setUp() {
        // commit writes at once, so the "u7" prefix is in place before any archive call builds a
        // file name.
        context.getSharedPreferences("gekko", Context.MODE_PRIVATE).edit().putString("userId", "u7").commit();
        gekko = new File(context.getExternalFilesDir(null), "Gekko");
    }

    private static ByteArrayInputStream png() {
        // The image is 20 x 10 pixels; its sides differ, so the later width and height checks show
        // that the stored image is this one.
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /** A one-page PDF, 200 x 100 points, red on its left half (PdfDocument doesn't run here either). */
    private static ByteArrayInputStream pdf() {
        String content = "1 0 0 rg 0 0 100 100 re f";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each xref entry holds the byte offset where its object starts, taken before the
            // object is appended; the text is all ASCII, so string length equals byte length.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // start is the offset of the xref table itself, which startxref must name for a reader to
        // find the objects.
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return new ByteArrayInputStream(pdf.toString().getBytes());
    }

    @Test
    public void imageLifecycle() {
        Cost local = new Cost();
        Cost synced = new Cost();
        synced.id = "42";

        ArchiverUnarchiver.archiveImage(png(), local, context);
        assertTrue(new File(gekko, "u7+" + local.id + ".jpg").exists());
        assertTrue(ArchiverUnarchiver.isImage(local, context));
        assertFalse(ArchiverUnarchiver.isPDF(local, context));
        assertEquals(20, ArchiverUnarchiver.unarchiveImage(local, context).getWidth());

        // Renaming moves u7+<local id>.jpg to u7+42.jpg, so the old name no longer counts as an
        // image.
        ArchiverUnarchiver.renameImage(local, synced, context);
        assertFalse(ArchiverUnarchiver.isImage(local, context));
        assertTrue(new File(gekko, "u7+42.jpg").exists());

        // The String overload takes a key in place of a record, as for a company logo.
        ArchiverUnarchiver.archiveImage(png(), "companylogo5", context);
        assertTrue(new File(gekko, "u7+companylogo5.jpg").exists());
        assertTrue(ArchiverUnarchiver.isImage("companylogo5", context));

        ArchiverUnarchiver.deleteJPG(synced, context);
        assertFalse(ArchiverUnarchiver.isImage(synced, context));
        // Once the file is deleted, unarchiveImage gives null rather than throwing.
        assertNull(ArchiverUnarchiver.unarchiveImage(synced, context));
    }

    @Test
    public void costPdfLifecycle() {
        Cost local = new Cost();
        Cost synced = new Cost();
        synced.id = "43";

        // An HTML error page offered as a PDF is refused: archivePDF returns false and no PDF is
        // left for the local cost.
        assertFalse(ArchiverUnarchiver.archivePDF(new ByteArrayInputStream("<html>Not found</html>".getBytes()), local, context));
        assertFalse(ArchiverUnarchiver.isPDF(local, context));

        assertTrue(ArchiverUnarchiver.archivePDF(pdf(), local, context));
        assertTrue(ArchiverUnarchiver.isPDF(local, context));
        assertTrue(new File(gekko, "PDF/u7+" + local.id + ".pdf").exists());

        ArchiverUnarchiver.renamePDF(local, synced, context);
        assertTrue(new File(gekko, "PDF/u7+43.pdf").exists());
        assertFalse(ArchiverUnarchiver.isPDF(local, context));

        ArchiverUnarchiver.deletePDF(synced, context);
        assertFalse(ArchiverUnarchiver.isPDF(synced, context));
    }

    @Test
    public void invoicePdfAndImage() {
        Invoice invoice = new Invoice();
        // Invoice files are named from the last path segment of filePDF without its query:
        // .../2026-001.pdf?sig=1 gives INVOICES/u7+<id>+2026-001.pdf.
        invoice.filePDF = "https://files.example/invoices/2026-001.pdf?sig=1";
        assertTrue(ArchiverUnarchiver.archivePDF(pdf(), invoice, context));
        assertTrue(new File(gekko, "INVOICES/u7+" + invoice.id + "+2026-001.pdf").exists());
        assertTrue(ArchiverUnarchiver.isPDF(invoice, context));
        assertFalse(ArchiverUnarchiver.isImage(invoice, context));

        invoice.filePDF = "https://files.example/invoices/2026-002.jpg";
        // An image URL goes through archiveInvoiceImage into INVOICES/IMG, named the same way from
        // its last segment.
        assertTrue(ArchiverUnarchiver.archiveInvoiceImage(png(), invoice, context));
        assertTrue(new File(gekko, "INVOICES/IMG/u7+" + invoice.id + "+2026-002.jpg").exists());
        assertEquals(10, ArchiverUnarchiver.unarchiveImage(invoice, context).getHeight());
    }
}
