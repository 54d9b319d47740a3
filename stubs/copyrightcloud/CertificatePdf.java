/*
 * Stand-in for the copyright-cloud server, written for running and testing
 * the app on this machine. Builds the one-page PDF registration certificate.
 */
package copyrightcloud;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a minimal, valid one-page PDF (one content stream, xref table). Printable ASCII is set in
 * Helvetica; other text in Adobe's standard CJK font STSong-Light (UniGB-UCS2-H, which viewers
 * supply themselves), with a ToUnicode map so that the text reads back as written.
 */
class CertificatePdf {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final List<Integer> offsets = new ArrayList<Integer>();
    /** The UTF-16BE text F3 has shown, and the code that stands for each character. */
    private final Map<String, String> codes = new LinkedHashMap<String, String>();

    /**
     * @param title  heading printed in bold
     * @param lines  label/value pairs: lines.get(i)[0] is the label, [1] the value
     * @param footer small print at the bottom of the page
     */
    static byte[] build(String title, List<String[]> lines, String footer) {
        CertificatePdf pdf = new CertificatePdf();
        StringBuilder content = new StringBuilder();
        content.append("q 2 w 0.2 0.3 0.6 RG 36 36 523 770 re S 1 w 44 44 507 754 re S Q\n");
        content.append("BT 0.2 0.3 0.6 rg 1 0 0 1 ").append(centerX(title, 22)).append(" 740 Tm ")
                .append(pdf.show("F2", 22, title)).append(" Tj ET\n");
        content.append("q 0.2 0.3 0.6 RG 1 w 72 722 m 523 722 l S Q\n");
        int y = 680;
        for (String[] line : lines) {
            content.append("BT 72 ").append(y).append(" Td ").append(pdf.show("F2", 12, line[0])).append(" Tj ET\n");
            content.append("BT 200 ").append(y).append(" Td ").append(pdf.show("F1", 12, line[1])).append(" Tj ET\n");
            y -= 28;
        }
        content.append("BT 72 72 Td ").append(pdf.show("F1", 9, footer)).append(" Tj ET\n");

        byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);
        pdf.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        pdf.object("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.object("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.object("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] "
                + "/Resources << /Font << /F1 4 0 R /F2 5 0 R /F3 8 0 R >> >> /Contents 6 0 R >>");
        pdf.object("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        pdf.object("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        pdf.stream(stream);
        pdf.object("<< /Title (" + title + ") /Producer (Copyright cloud stand-in server) >>");
        pdf.object("<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H "
                + "/DescendantFonts [9 0 R] /ToUnicode 11 0 R >>");
        pdf.object("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light "
                + "/CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 4 >> "
                + "/FontDescriptor 10 0 R /DW 1000 /W [1 95 500] >>");
        pdf.object("<< /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880] "
                + "/ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >>");
        pdf.stream(pdf.toUnicode().getBytes(StandardCharsets.ISO_8859_1));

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

    private void stream(byte[] data) {
        offsets.add(out.size());
        write(offsets.size() + " 0 obj\n<< /Length " + data.length + " >>\nstream\n");
        out.write(data, 0, data.length);
        write("\nendstream\nendobj\n");
    }

    private void write(String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    /**
     * Font and string operands for the text, shortened to fit the page: printable ASCII in the given
     * Helvetica font as a literal string, anything else in F3 as UTF-16BE hex.
     */
    private String show(String font, int size, String s) {
        if (s == null) {
            s = "";
        }
        if (s.codePointCount(0, s.length()) > 58) {
            s = s.substring(0, s.offsetByCodePoints(0, 55)) + "...";
        }
        boolean ascii = s.matches("[ -~]*");
        StringBuilder b = new StringBuilder();
        if (!ascii) {
            for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
                String unicode = "";
                for (char c : Character.toChars(s.codePointAt(i))) {
                    unicode += String.format("%04X", (int) c);
                }
                String code = codes.get(unicode);
                if (code == null) {
                    code = unicode;
                    // outside the BMP, or its code already given to such a character: the last free
                    // private-use code (UniGB-UCS2-H has no glyph there)
                    for (int free = 0xF8FF; code.length() > 4 || codes.containsValue(code); free--) {
                        code = String.format("%04X", free);
                    }
                    codes.put(unicode, code);
                }
                b.append(code);
            }
            return "/F3 " + size + " Tf <" + b + ">";
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(' || c == ')' || c == '\\') {
                b.append('\\');
            }
            b.append(c);
        }
        return "/" + font + " " + size + " Tf (" + b + ")";
    }

    /** ToUnicode CMap of the codes F3 shows. */
    private String toUnicode() {
        StringBuilder b = new StringBuilder("/CIDInit /ProcSet findresource begin 12 dict begin begincmap\n"
                + "/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n"
                + "/CMapName /Adobe-Identity-UCS def /CMapType 2 def\n"
                + "1 begincodespacerange <0000> <FFFF> endcodespacerange\n");
        List<Map.Entry<String, String>> all = new ArrayList<Map.Entry<String, String>>(codes.entrySet());
        for (int i = 0; i < all.size(); i += 100) {
            List<Map.Entry<String, String>> part = all.subList(i, Math.min(i + 100, all.size()));
            b.append(part.size()).append(" beginbfchar\n");
            for (Map.Entry<String, String> shown : part) {
                b.append('<').append(shown.getValue()).append("> <").append(shown.getKey()).append(">\n");
            }
            b.append("endbfchar\n");
        }
        return b.append("endcmap CMapName currentdict /CMap defineresource pop end end\n").toString();
    }

    /** Rough horizontal centring for a bold heading (average glyph width 0.6 em). */
    private static int centerX(String s, int size) {
        int width = (int) (Math.min(s.length(), 58) * size * 0.6);
        return Math.max(48, (595 - width) / 2);
    }
}
