/*
 * Stand-in for the app's server (see StubServer): renders a stored submission into a PDF report
 * (PDF 1.4, the standard Helvetica fonts, photos and signatures from the media bucket as images),
 * written here directly with no PDF library.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

final class PdfReport {

    private static final float WIDTH = 612;
    private static final float HEIGHT = 792;
    private static final float MARGIN = 50;
    private static final float LABEL_WIDTH = 170;

    private static final class Image {
        int width;
        int height;
        byte[] deflated;
    }

    private final List<StringBuilder> pages = new ArrayList<>();
    private final List<List<Integer>> pageImages = new ArrayList<>();
    private final List<Image> images = new ArrayList<>();
    private final Map<String, byte[]> media;
    private StringBuilder page;
    private float y;

    private final String band;

    private PdfReport(Map<String, byte[]> media, String band) {
        this.media = media;
        this.band = band;
        newPage();
    }

    static byte[] render(Store.Result r, JsonObject def, Map<String, byte[]> media, String accountName) {
        JsonObject data = r.data;
        String title = Http.str(data, "formName").isEmpty() ? Http.str(def, "formName") : Http.str(data, "formName");
        PdfReport pdf = new PdfReport(media, accountName + "  |  " + title);
        pdf.text(MARGIN, 16, true, title);
        pdf.y -= 22;
        if (!Http.str(data, "displayReferenceValue").isEmpty()) {
            pdf.text(MARGIN, 11, false, "Reference: " + Http.str(data, "displayReferenceValue"));
            pdf.y -= 16;
        }
        JsonObject device = data.has("formMetaData") && data.get("formMetaData").isJsonObject()
                && data.getAsJsonObject("formMetaData").has("deviceMetaData")
                ? data.getAsJsonObject("formMetaData").getAsJsonObject("deviceMetaData") : new JsonObject();
        pdf.heading("Submission");
        pdf.row("Submission ID", r.submissionId);
        pdf.row("Form", "#" + r.formId + ", version " + Http.str(data, "formVersion"));
        pdf.row("Submitted by", Http.str(data, "userName") + " (user " + r.userId + ", account " + r.accountId + ")");
        if (r.dispatchId > 0) {
            pdf.row("Dispatch", String.valueOf(r.dispatchId));
        }
        pdf.row("Started", Http.str(data, "creationTimeStamp"));
        pdf.row("Submitted", Http.str(data, "submissionTimeStamp"));
        pdf.row("Received", r.receivedAt + (r.submitCount > 1 ? " (submitted " + r.submitCount + " times)" : ""));
        if (device.size() > 0) {
            pdf.row("Device", (Http.str(device, "appType") + " " + Http.str(device, "appVersion") + ", "
                    + Http.str(device, "manufacturer") + " " + Http.str(device, "model") + ", SDK " + Http.str(device, "sdkInt")).trim());
        }

        for (JsonElement p : array(def, "page")) {
            JsonObject defPage = p.getAsJsonObject();
            for (JsonElement s : array(defPage, "section")) {
                pdf.section(s.getAsJsonObject(), data, Http.str(defPage, "pageName"));
            }
        }
        pdf.workflow(data);
        pdf.alerts(data);
        if (!r.missingMedia.isEmpty()) {
            pdf.heading("Media not received");
            for (String f : r.missingMedia) {
                pdf.row("File", f);
            }
        }
        return pdf.write(r.submissionId);
    }

    // ---------------------------------------------------------------- layout

    private void section(JsonObject section, JsonObject data, String pageName) {
        String header = Http.str(section, "sectionHeader").isEmpty() ? pageName : Http.str(section, "sectionHeader");
        String key = Http.str(section, "sectionKey");
        if (Http.bool(section, "isRepeatable") && data.has(key) && data.get(key).isJsonArray()) {
            int n = 1;
            for (JsonElement entry : data.getAsJsonArray(key)) {
                heading(header + " #" + n++);
                JsonObject e = entry.getAsJsonObject();
                fields(section, e.has("fields") ? e.getAsJsonObject("fields") : new JsonObject());
            }
        } else {
            heading(header);
            fields(section, data);
        }
    }

    private void fields(JsonObject section, JsonObject values) {
        for (JsonElement f : array(section, "field")) {
            JsonObject field = f.getAsJsonObject();
            String type = Http.str(field, "fieldType");
            String key = Http.str(field, "fieldKey");
            if (Http.bool(field, "hideOnReport")) {
                continue;
            }
            if ("TextLabel".equals(type)) {
                paragraph(Http.str(field, "fieldName"));
                continue;
            }
            JsonElement value = values.get(key);
            if ("SubFormPicker".equals(type) && value != null && value.isJsonArray()) {
                subForm(field, value.getAsJsonArray());
                continue;
            }
            if ("ListPicker".equals(type) && value != null && value.isJsonArray()) {
                value = listNames(field, value.getAsJsonArray());
            }
            row(Http.str(field, "fieldName"), format(value, type));
            if (Store.MEDIA_TYPES.contains(type) && value != null) {
                List<String> files = new ArrayList<>();
                JsonObject one = new JsonObject();
                one.add(key, value);
                Map<String, String> types = new HashMap<>();
                types.put(key, type);
                Store.collectMedia(one, types, files);
                for (String file : files) {
                    image(file);
                }
            }
        }
    }

    /** Submitted list values shown by their names from the field's own items. */
    private static JsonArray listNames(JsonObject field, JsonArray values) {
        JsonArray names = new JsonArray();
        for (JsonElement v : values) {
            String name = v.isJsonPrimitive() ? v.getAsString() : format(v, "");
            for (JsonElement item : array(field, "dataSource")) {
                if (Http.str(item.getAsJsonObject(), "value").equalsIgnoreCase(name)) {
                    name = Http.str(item.getAsJsonObject(), "name");
                }
            }
            names.add(name);
        }
        return names;
    }

    private void subForm(JsonObject field, JsonArray rows) {
        JsonObject sub = field.has("subForm") ? field.getAsJsonObject("subForm") : new JsonObject();
        Map<String, String> names = new HashMap<>();
        for (JsonElement s : array(sub, "section")) {
            for (JsonElement f : array(s.getAsJsonObject(), "field")) {
                names.put(Http.str(f.getAsJsonObject(), "fieldKey"), Http.str(f.getAsJsonObject(), "fieldName"));
            }
        }
        int n = 1;
        for (JsonElement row : rows) {
            StringBuilder line = new StringBuilder();
            if (row.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : row.getAsJsonObject().entrySet()) {
                    line.append(line.length() > 0 ? "; " : "").append(names.getOrDefault(e.getKey(), e.getKey()))
                            .append(": ").append(format(e.getValue(), ""));
                }
            }
            row(Http.str(field, "fieldName") + " #" + n++, line.toString());
        }
    }

    private void workflow(JsonObject data) {
        JsonObject wd = data.has("workflowData") && data.get("workflowData").isJsonObject() ? data.getAsJsonObject("workflowData") : null;
        if (wd == null) {
            return;
        }
        heading("Workflow: " + Http.str(wd, "stage"));
        for (JsonElement s : array(wd, "stages")) {
            JsonObject st = s.getAsJsonObject();
            row(Http.str(st, "name"), Http.str(st, "fullName") + " (" + Http.str(st, "userName") + ") "
                    + Http.str(st, "creationTimeStamp") + (Http.str(st, "comment").isEmpty() ? "" : ": " + Http.str(st, "comment")));
        }
        if (!Http.str(wd, "forwardToEmail").isEmpty() || Http.num(wd, "forwardTo") > 0) {
            row("Forwarded to", Http.str(wd, "forwardToEmail") + " (user " + Http.num(wd, "forwardTo") + ")");
        }
    }

    private void alerts(JsonObject data) {
        JsonArray alerts = array(data, "alerts");
        if (alerts.size() == 0) {
            return;
        }
        heading("Alerts");
        for (JsonElement a : alerts) {
            JsonObject o = a.getAsJsonObject();
            row(Http.str(o, "alertType") + " " + Http.str(o, "code"), Http.str(o, "description"));
        }
    }

    static String format(JsonElement v, String type) {
        if (v == null || v.isJsonNull()) {
            return "";
        }
        if (v.isJsonPrimitive()) {
            if (v.getAsJsonPrimitive().isBoolean()) {
                return v.getAsBoolean() ? "Yes" : "No";
            }
            if (v.getAsJsonPrimitive().isNumber()) {
                double d = v.getAsDouble();
                return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
            }
            return v.getAsString();
        }
        if (v.isJsonObject()) {
            JsonObject o = v.getAsJsonObject();
            if (o.has("latitude")) {
                return Http.str(o, "latitude") + ", " + Http.str(o, "longitude") + " (+/- " + Http.str(o, "horizontal_accuracy") + " m)";
            }
            if (o.has("photo")) {
                return Http.str(o, "photo") + (Http.str(o, "comment").isEmpty() ? "" : " - " + Http.str(o, "comment"));
            }
            if (o.has("name")) {
                return Http.str(o, "name");
            }
            return o.toString();
        }
        StringBuilder out = new StringBuilder();
        for (JsonElement item : v.getAsJsonArray()) {
            out.append(out.length() > 0 ? ", " : "").append(format(item, type));
        }
        return out.toString();
    }

    private void heading(String text) {
        need(40);
        y -= 8;
        text(MARGIN, 12, true, text);
        y -= 5;
        page.append("0.6 G 0.8 w ").append(MARGIN).append(' ').append(f(y)).append(" m ")
                .append(WIDTH - MARGIN).append(' ').append(f(y)).append(" l S 0 G\n");
        y -= 14;
    }

    private void row(String label, String value) {
        List<String> labelLines = wrap(label, LABEL_WIDTH - 8, 9);
        List<String> valueLines = wrap(value.isEmpty() ? "-" : value, WIDTH - 2 * MARGIN - LABEL_WIDTH, 9);
        int lines = Math.max(labelLines.size(), valueLines.size());
        need(lines * 11 + 4);
        float top = y;
        for (int i = 0; i < labelLines.size(); i++) {
            text(MARGIN, 9, true, labelLines.get(i));
            y -= 11;
        }
        y = top;
        for (int i = 0; i < valueLines.size(); i++) {
            text(MARGIN + LABEL_WIDTH, 9, false, valueLines.get(i));
            y -= 11;
        }
        y = top - lines * 11;
        page.append("0.85 G 0.4 w ").append(MARGIN).append(' ').append(f(y + 7)).append(" m ")
                .append(WIDTH - MARGIN).append(' ').append(f(y + 7)).append(" l S 0 G\n");
        y -= 4;
    }

    private void paragraph(String text) {
        for (String line : wrap(text, WIDTH - 2 * MARGIN, 9)) {
            need(12);
            text(MARGIN, 9, false, line);
            y -= 11;
        }
        y -= 4;
    }

    /** Draws a photo or signature from the media bucket, scaled to fit 240 x 160 points. */
    private void image(String file) {
        byte[] bytes = media.get(file);
        BufferedImage source = null;
        try {
            source = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            source = null;
        }
        if (source == null) {
            return;
        }
        float scale = Math.min(1f, Math.min(240f / source.getWidth(), 160f / source.getHeight()));
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();
        byte[] raw = new byte[w * h * 3];
        for (int yy = 0, i = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) {
                int p = rgb.getRGB(xx, yy);
                raw[i++] = (byte) (p >> 16);
                raw[i++] = (byte) (p >> 8);
                raw[i++] = (byte) p;
            }
        }
        Image img = new Image();
        img.width = w;
        img.height = h;
        img.deflated = deflate(raw);
        images.add(img);
        need(h + 10);
        y -= h;
        pageImages.get(pageImages.size() - 1).add(images.size() - 1);
        page.append("q ").append(w).append(" 0 0 ").append(h).append(' ').append(MARGIN + LABEL_WIDTH).append(' ')
                .append(f(y)).append(" cm /Im").append(images.size() - 1).append(" Do Q\n");
        y -= 10;
    }

    private void need(float height) {
        if (y - height < MARGIN + 20) {
            newPage();
        }
    }

    private void newPage() {
        page = new StringBuilder();
        pages.add(page);
        pageImages.add(new ArrayList<>());
        page.append("0.93 g 0 ").append(f(HEIGHT - 36)).append(' ').append(f(WIDTH)).append(" 36 re f 0 g\n");
        y = HEIGHT - 23;
        text(MARGIN, 9, true, band);
        y = HEIGHT - MARGIN - 20;
    }

    private void text(float x, float size, boolean bold, String s) {
        page.append("BT /").append(bold ? "F2 " : "F1 ").append(f(size)).append(" Tf ").append(f(x)).append(' ')
                .append(f(y)).append(" Td (").append(escape(s)).append(") Tj ET\n");
    }

    private static List<String> wrap(String text, float width, float size) {
        int max = Math.max(8, (int) (width / (size * 0.55f)));
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            String rest = paragraph;
            while (rest.length() > max) {
                int cut = rest.lastIndexOf(' ', max);
                if (cut <= 0) {
                    cut = max;
                }
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).trim();
            }
            lines.add(rest);
        }
        return lines;
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 32) {
                out.append(' ');
            } else if (c > 255) {
                out.append('?');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String f(float v) {
        return v == Math.rint(v) ? String.valueOf((int) v) : String.format(Locale.ROOT, "%.2f", v);
    }

    private static byte[] deflate(byte[] raw) {
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    // ---------------------------------------------------------------- file

    private byte[] write(String submissionId) {
        int pageCount = pages.size();
        // objects: 1 catalog, 2 pages, 3-4 fonts, 5 info, then images, then content+page pairs
        int firstImage = 6;
        int firstPage = firstImage + images.size();
        List<byte[]> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pageCount; i++) {
            kids.append(firstPage + 2 * i + 1).append(" 0 R ");
        }
        objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(ascii("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pageCount + " >>"));
        objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
        objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>"));
        String date = "D:" + java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'")
                .withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.now());
        objects.add(ascii("<< /Title (Form report " + escape(submissionId) + ") /Producer (stand-in server) /CreationDate ("
                + date + ") >>"));
        for (Image img : images) {
            objects.add(stream("<< /Type /XObject /Subtype /Image /Width " + img.width + " /Height " + img.height
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", img.deflated));
        }
        for (int i = 0; i < pageCount; i++) {
            String footer = "BT /F1 8 Tf " + f(MARGIN) + " 30 Td (" + escape("Page " + (i + 1) + " of " + pageCount
                    + "  -  submission " + submissionId) + ") Tj ET\n";
            objects.add(stream("<<", (pages.get(i) + footer).getBytes(StandardCharsets.ISO_8859_1)));
            StringBuilder xobjects = new StringBuilder();
            for (int index : pageImages.get(i)) {
                xobjects.append("/Im").append(index).append(' ').append(firstImage + index).append(" 0 R ");
            }
            objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + f(WIDTH) + " " + f(HEIGHT) + "] /Contents "
                    + (firstPage + 2 * i) + " 0 R /Resources << /Font << /F1 3 0 R /F2 4 0 R >>"
                    + (xobjects.length() > 0 ? " /XObject << " + xobjects + ">>" : "") + " >> >>"));
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            writeAscii(out, (i + 1) + " 0 obj\n");
            out.write(objects.get(i), 0, objects.get(i).length);
            writeAscii(out, "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R /Info 5 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        writeAscii(out, table.toString());
        return out.toByteArray();
    }

    private static byte[] stream(String dictionaryStart, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, dictionaryStart + " /Length " + content.length + " >>\nstream\n");
        out.write(content, 0, content.length);
        writeAscii(out, "\nendstream");
        return out.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
