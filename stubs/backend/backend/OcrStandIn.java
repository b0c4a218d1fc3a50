/*
 * Runs tesseract on a base64 image to build a text-detection reply of word boxes, and analyze
 * reads that reply's shape back, skipping the whole-text first entry, to group words into lines
 * and pick receipt candidates.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for Smart Scan's text-recognition service and the server's receipt analysis, which
 * can't be had here (BackendServer routes /api/v2/ocr/annotate/ and /api/v2/ocr/analyze/ here).
 * annotate hands the picture to Debian's tesseract-ocr and answers in the shape of a text
 * detection: {"responses":[{"textAnnotations":[whole text, word, word, ...]}]}, each with its
 * boundingPoly. analyze groups those words into lines by their boxes and finds the candidates for
 * the total, the date (as yyyy-MM-dd), the tax of each of the company's rates and the supplier's
 * VAT id, each {"value", "vertices"}.
 */
class OcrStandIn {

    private static final Pattern AMOUNT = Pattern.compile("[€$£]?(-?\\d{1,3}(?:[.,]\\d{3})*[.,]\\d{2}|-?\\d+[.,]\\d{2})");
    private static final Pattern DATE = Pattern.compile("(\\d{1,2})[-/.](\\d{1,2})[-/.](\\d{4}|\\d{2})|(\\d{4})-(\\d{2})-(\\d{2})");
    private static final Pattern VAT_ID = Pattern.compile("[A-Z]{2}[0-9A-Z]{8,12}");
    private static final Pattern TOTAL = Pattern.compile("(?i)\\b(total|totaal|importe|te betalen|amount due)\\b");

    static JsonObject annotate(JsonObject request) throws IOException, InterruptedException {
        // Only the first entry of requests is read, and one response is returned. The real
        // text-detection API answers each image in the array with its own response.
        String content = request.getAsJsonArray("requests").get(0).getAsJsonObject().getAsJsonObject("image").get("content").getAsString();
        File image = File.createTempFile("ocr", ".jpg");
        try {
            Files.write(image.toPath(), Base64.getDecoder().decode(content));
            ProcessBuilder pb = new ProcessBuilder("tesseract", image.getPath(), "stdout", "--psm", "4", "tsv");
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            Process p = pb.start();
            String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            JsonArray words = new JsonArray();
            StringBuilder all = new StringBuilder();
            int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0};
            for (String line : tsv.split("\n")) {
                String[] f = line.split("\t");
                if (f.length < 12 || !f[0].equals("5") || f[11].isBlank()) continue;
                int x = Integer.parseInt(f[6]), y = Integer.parseInt(f[7]), w = Integer.parseInt(f[8]), h = Integer.parseInt(f[9]);
                words.add(word(f[11].trim(), x, y, x + w, y + h));
                all.append(all.length() == 0 ? "" : " ").append(f[11].trim());
                box = new int[]{Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x + w), Math.max(box[3], y + h)};
            }
            JsonObject response = new JsonObject();
            if (words.size() > 0) {
                JsonArray annotations = new JsonArray();
                // The whole-text entry joins every word with single spaces and has no locale
                // field. The real API separates lines with newlines and adds a detected locale to
                // this first annotation.
                annotations.add(word(all.toString(), box[0], box[1], box[2], box[3]));
                annotations.addAll(words);
                response.add("textAnnotations", annotations);
            }
            JsonObject out = new JsonObject();
            out.add("responses", new JsonArray());
            out.getAsJsonArray("responses").add(response);
            return out;
        } finally {
            image.delete();
        }
    }

    private static JsonObject word(String text, int left, int top, int right, int bottom) {
        JsonObject o = new JsonObject();
        o.addProperty("description", text);
        JsonArray v = new JsonArray();
        for (int[] xy : new int[][]{{left, top}, {right, top}, {right, bottom}, {left, bottom}}) {
            JsonObject p = new JsonObject();
            p.addProperty("x", xy[0]);
            p.addProperty("y", xy[1]);
            v.add(p);
        }
        JsonObject poly = new JsonObject();
        poly.add("vertices", v);
        o.add("boundingPoly", poly);
        return o;
    }

    static JsonObject analyze(JsonObject body) {
        JsonArray annotations = body.getAsJsonArray("textAnnotations");
        // Lines: a word joins the line whose vertical middle lies within its box
        List<List<JsonObject>> lines = new ArrayList<>();
        for (int i = 1; i < annotations.size(); i++) {
            JsonObject w = annotations.get(i).getAsJsonObject();
            List<JsonObject> home = null;
            for (List<JsonObject> line : lines) {
                int mid = (y(line.get(0), 0) + y(line.get(0), 2)) / 2;
                if (mid >= y(w, 0) && mid <= y(w, 2)) home = line;
            }
            if (home == null) lines.add(home = new ArrayList<>());
            home.add(w);
        }
        JsonArray totals = new JsonArray(), others = new JsonArray(), dates = new JsonArray(), suppliers = new JsonArray();
        JsonObject out = new JsonObject();
        JsonArray rates = body.getAsJsonArray("tax_rates");
        for (int r = 0; r < 3; r++) out.add("taxAmount" + (r + 1) + "Candidates", new JsonArray());
        for (List<JsonObject> line : lines) {
            String text = "";
            JsonObject lastAmount = null;
            for (JsonObject w : line) {
                String t = w.get("description").getAsString();
                text += " " + t;
                Matcher m = AMOUNT.matcher(t);
                if (m.matches()) {
                    lastAmount = candidate(amount(m.group(1)), w);
                    others.add(lastAmount);
                }
                m = DATE.matcher(t);
                if (m.matches()) dates.add(candidate(date(m), w));
                String vat = t.toUpperCase(Locale.ROOT).replaceAll("[^0-9A-Z]", "");
                if (VAT_ID.matcher(vat).matches() && vat.replaceAll("\\D", "").length() >= 7) suppliers.add(candidate(vat, w));
            }
            if (lastAmount == null) continue;
            if (TOTAL.matcher(text).find()) totals.add(lastAmount);
            for (int r = 0; r < Math.min(3, rates.size()); r++) {
                String rate = new BigDecimal(rates.get(r).getAsString()).stripTrailingZeros().toPlainString();
                if (!rate.equals("0") && Pattern.compile("(^|[^\\d.,])" + Pattern.quote(rate) + "([.,]0+)?\\s?%").matcher(text).find())
                    out.getAsJsonArray("taxAmount" + (r + 1) + "Candidates").add(lastAmount);
            }
        }
        // Without a total line, the largest amount comes first
        List<JsonElement> rest = new ArrayList<>();
        for (JsonElement e : others) rest.add(e);
        rest.sort((a, b) -> Double.compare(value(b), value(a)));
        for (JsonElement e : rest) if (!totals.contains(e)) totals.add(e);
        out.add("totalAmountCandidates", totals);
        out.add("dateCandidates", dates);
        out.add("supplierCandidates", suppliers);
        return out;
    }

    private static int y(JsonObject word, int vertex) {
        return word.getAsJsonObject("boundingPoly").getAsJsonArray("vertices").get(vertex).getAsJsonObject().get("y").getAsInt();
    }

    private static double value(JsonElement candidate) {
        return candidate.getAsJsonObject().get("value").getAsDouble();
    }

    private static JsonObject candidate(String value, JsonObject word) {
        JsonObject c = new JsonObject();
        c.addProperty("value", value);
        c.add("vertices", word.getAsJsonObject("boundingPoly").get("vertices"));
        return c;
    }

    /** "1.234,56" and "1,234.56" both give "1234.56": the last separator is the decimal one. */
    private static String amount(String s) {
        int dec = Math.max(s.lastIndexOf('.'), s.lastIndexOf(','));
        return s.substring(0, dec).replaceAll("[.,]", "") + "." + s.substring(dec + 1);
    }

    private static String date(Matcher m) {
        if (m.group(4) != null) return m.group(4) + "-" + m.group(5) + "-" + m.group(6);
        String year = m.group(3).length() == 2 ? "20" + m.group(3) : m.group(3);
        return String.format("%s-%02d-%02d", year, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
    }
}
