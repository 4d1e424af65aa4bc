package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Non-JSON answers of the backend stand-in: the connectivity check, pictures (sponsor and vendor
 * logos of a hotspot, deal and voucher pictures as plain PNGs made here, the user's uploaded
 * profile picture), the ad pages (a stand-in ad server that never has an advert) and the invoice
 * and voucher PDFs written from the order.
 */
final class Files {
    private final BackendServer server;
    private final State state;
    private final Catalogue catalogue;

    Files(BackendServer server) {
        this.server = server;
        this.state = server.state;
        this.catalogue = server.catalogue;
    }

    void register() {
        server.page("check_internet", (r, rest) -> Http.bytes("text/plain; charset=UTF-8", "OK".getBytes(StandardCharsets.UTF_8)));
        server.page("images", this::image);
        server.page("ads", this::adPage);
        server.page("download/invoice", this::invoice);
    }

    /** images/&lt;sponsor|vendor|deal|voucher|profile&gt;/&lt;id&gt; */
    private Http.Reply image(Http.Request r, String rest) throws Exception {
        String[] parts = rest.split("/", 2);
        String id = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "sponsor": {
                JSONObject location = catalogue.locationForBssid(id);
                String sponsor = location == null ? "" : location.getString("sponsored_by");
                return sponsor.isEmpty() || "null".equals(sponsor) ? Http.notFound() : png(0x2E7D32);
            }
            case "vendor": {
                JSONObject location = catalogue.locationForBssid(id);
                return location == null || location.getString("vendor_link").isEmpty() ? Http.notFound() : png(0x1565C0);
            }
            case "deal":
                return catalogue.find("deals", "eventId", id) == null ? Http.notFound() : png(0xEF6C00);
            case "voucher":
                for (UserRecord user : state.users.values()) {
                    if (id.matches("\\d+") && user.orderById(Long.parseLong(id)) != null) {
                        return png(0x6A1B9A);
                    }
                }
                return Http.notFound();
            case "profile":
                for (UserRecord user : state.users.values()) {
                    if (user.userInfoId.equals(id)) {
                        return user.picture != null ? Http.bytes(user.pictureType, user.picture) : png(0x546E7A);
                    }
                }
                return Http.notFound();
            default:
                return Http.notFound();
        }
    }

    /** A 96 x 96 PNG of one colour. */
    private static Http.Reply png(int rgb) throws IOException {
        int size = 96;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                deflater.write(0);
                for (int x = 0; x < size; x++) {
                    deflater.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(size);
        ihdr.writeInt(size);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return Http.bytes("image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** ads/BannerAd.html and ads/FullscreenAd.html: no advert, so the page tells the app at once. */
    private Http.Reply adPage(Http.Request r, String rest) {
        String adType = rest.startsWith("Fullscreen") ? "2" : "1";
        return Http.html("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + "<script>if (window.JoispotAdJSInterface) { JoispotAdJSInterface.onNoAdvert('" + adType + "'); }</script>"
                + "</body></html>");
    }

    /** download/invoice/&lt;orderId&gt;/&lt;c&gt;/&lt;k&gt;/&lt;k&gt;: the PDF of a paid order of that user. */
    private Http.Reply invoice(Http.Request r, String rest) throws JSONException {
        String[] parts = rest.split("/");
        if (parts.length != 4 || !parts[0].matches("\\d+") || !parts[2].equals(parts[3])) {
            return Http.notFound();
        }
        UserRecord user = state.bySession(parts[2], parts[1]);
        UserRecord.Order order = user == null ? null : user.orderById(Long.parseLong(parts[0]));
        if (order == null || !UserRecord.Order.PAID.equals(order.status)) {
            return Http.notFound();
        }
        return Http.bytes("application/pdf", pdf(lines(user, order)));
    }

    private static List<String> lines(UserRecord user, UserRecord.Order order) {
        List<String> lines = new ArrayList<>();
        boolean deal = UserRecord.Order.DEAL.equals(order.kind);
        lines.add(deal ? "Joispot deal voucher" : "Joispot invoice");
        lines.add("Order " + order.orderId + " (cart " + order.cartId + ")");
        if (deal) {
            lines.add("Voucher code: " + order.voucherNumber);
        }
        lines.add("Customer: " + user.displayName + ", " + user.mobile + ", " + user.userName);
        lines.add("Item: " + order.planName + (order.cycleName.isEmpty() ? "" : ", " + order.cycleName));
        if (!order.validFrom.isEmpty()) {
            lines.add("Validity: " + order.validFrom + " - " + order.validTo);
        }
        lines.add("Amount: Rs " + Catalogue.money(order.productAmount));
        lines.add("Discount: Rs " + Catalogue.money(order.discount) + (order.couponCode.isEmpty() ? "" : " (" + order.couponCode + ")"));
        lines.add("Tax " + Catalogue.money(order.taxRate) + "%: Rs " + Catalogue.money(order.taxAmount));
        lines.add("Total: Rs " + Catalogue.money(order.total));
        lines.add("Paid from wallet: Rs " + Catalogue.money(order.walletPart) + ", by " + order.paymentMethod + ": Rs "
                + Catalogue.money(order.pgAmount));
        lines.add("Transaction: " + order.transactionId);
        return lines;
    }

    /** A one-page PDF with the lines in Helvetica. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 790 Td 18 TL\n");
        for (String line : lines) {
            text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                    .replaceAll("[^\\x20-\\x7E]", "?")).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
