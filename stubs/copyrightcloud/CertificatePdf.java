/*
 * Stand-in for the copyright-cloud server, written for running and testing
 * the app on this machine. Builds the one-page PDF registration certificate.
 */
package copyrightcloud;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Writes a minimal, valid one-page PDF (Helvetica, one content stream, xref table). */
class CertificatePdf {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final List<Integer> offsets = new ArrayList<Integer>();

    /**
     * @param title  heading printed in bold
     * @param lines  label/value pairs: lines.get(i)[0] is the label, [1] the value
     * @param footer small print at the bottom of the page
     */
    static byte[] build(String title, List<String[]> lines, String footer) {
        StringBuilder content = new StringBuilder();
        content.append("q 2 w 0.2 0.3 0.6 RG 36 36 523 770 re S 1 w 44 44 507 754 re S Q\n");
        content.append("BT /F2 22 Tf 0.2 0.3 0.6 rg 1 0 0 1 ")
                .append(centerX(title, 22)).append(" 740 Tm (").append(text(title)).append(") Tj ET\n");
        content.append("q 0.2 0.3 0.6 RG 1 w 72 722 m 523 722 l S Q\n");
        int y = 680;
        for (String[] line : lines) {
            content.append("BT /F2 12 Tf 72 ").append(y).append(" Td (").append(text(line[0])).append(") Tj ET\n");
            content.append("BT /F1 12 Tf 200 ").append(y).append(" Td (").append(text(line[1])).append(") Tj ET\n");
            y -= 28;
        }
        content.append("BT /F1 9 Tf 72 72 Td (").append(text(footer)).append(") Tj ET\n");

        CertificatePdf pdf = new CertificatePdf();
        byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);
        pdf.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        pdf.object("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.object("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.object("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] "
                + "/Resources << /Font << /F1 4 0 R /F2 5 0 R >> >> /Contents 6 0 R >>");
        pdf.object("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        pdf.object("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        pdf.offsets.add(pdf.out.size());
        pdf.write("6 0 obj\n<< /Length " + stream.length + " >>\nstream\n");
        pdf.out.write(stream, 0, stream.length);
        pdf.write("\nendstream\nendobj\n");
        pdf.object("<< /Title (" + text(title) + ") /Producer (Copyright cloud stand-in server) >>");

        int xref = pdf.out.size();
        int count = pdf.offsets.size() + 1;
        StringBuilder table = new StringBuilder();
        table.append("xref\n0 ").append(count).append("\n0000000000 65535 f \n");
        for (Integer offset : pdf.offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(count).append(" /Root 1 0 R /Info 7 0 R >>\n");
        table.append("startxref\n").append(xref).append("\n%%EOF\n");
        pdf.write(table.toString());
        return pdf.out.toByteArray();
    }

    private void object(String body) {
        offsets.add(out.size());
        write(offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private void write(String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    /** PDF string literal content: ASCII only (others become '?'), shortened to fit the page. */
    private static String text(String s) {
        if (s == null) {
            s = "";
        }
        if (s.length() > 58) {
            s = s.substring(0, 55) + "...";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(' || c == ')' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 32 || c > 126) {
                b.append('?');
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** Rough horizontal centring for a bold heading (average glyph width 0.6 em). */
    private static int centerX(String s, int size) {
        int width = (int) (Math.min(s.length(), 58) * size * 0.6);
        return Math.max(48, (595 - width) / 2);
    }
}
