package com.norvivia.smartmall.zj.com.command.sdk;

import java.nio.charset.Charset;

/**
 * ESC/POS command bytes for the receipt printer.
 */
public class PrinterCommand {

    /**
     * ESC t codepage, GS ! size (width and height times 0-7), ESC M font, then the text in the
     * given encoding.
     */
    public static byte[] POS_Print_Text(String text, String encoding, int codepage, int widthTimes, int heightTimes, int fontType) {
        byte[] data = text.getBytes(Charset.forName(encoding));
        byte[] out = new byte[9 + data.length];
        byte[] head = {0x1B, 0x74, (byte) codepage, 0x1D, 0x21, (byte) (((widthTimes & 7) << 4) | (heightTimes & 7)), 0x1B, 0x4D, (byte) fontType};
        System.arraycopy(head, 0, out, 0, 9);
        System.arraycopy(data, 0, out, 9, data.length);
        return out;
    }

    /**
     * GS V 66 n: feed n lines, then cut.
     */
    public static byte[] POS_Set_Cut(int cut) {
        return new byte[]{0x1D, 0x56, 0x42, (byte) cut};
    }

    /**
     * ESC @: reset the printer.
     */
    public static byte[] POS_Set_PrtInit() {
        return new byte[]{0x1B, 0x40};
    }
}
