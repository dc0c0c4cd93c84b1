package ReceiptPrinter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jpos.PosUtils;
import jpos.StringUtils;
import jpos.SystemSettings;
import jpos.basscom.utils.Utils;

public class PrintReceipt implements AutoCloseable {

    private boolean saveSpaceOnDocket = SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.SAVE_SPACE_ON_DOCKET);
    private static final int THAI_TOP = 1;
    private static final int THAI_ABOVE = 2;
    private static final int THAI_BASE = 3;
    private static final int THAI_BELOW = 4;
    private static final String GS = "\u001D";
    public static final String EPSON_barUPC_A = "\u0000";
    public static final String EPSON_barUPC_B = "\u0001";
    public static final String EPSON_barEAN13 = "\u0002";
    public static final String EPSON_barEAN8 = "\u0003";
    public static final String EPSON_barCODE39 = "\u0004";
    public static final String EPSON_barITF = "\u0005";
    public static final String EPSON_barCODABAR = "\u0006";
    public static final String EPSON_qrCodeCommand65 = "\u001D(k\u0004\u00001A2\u0000";
    public static final String EPSON_qrCodeCommand67 = "\u001D(k\u0003\u00001C#";
    public static final String EPSON_qrCodeCommand69 = "\u001D(k\u0003\u00001E0";
    public static final String EPSON_qrCodeCommand80 = "\u001D(k#\u00001P0";
    public static final String EPSON_qrCodeCommand81 = "\u001D(k\u0003\u00001Q0";
    public static final String jLeft = "~L";
    public static final String jCentre = "~C";
    public static final String jRight = "~R";
    public static final String fontANormal = "~A";
    public static final String fontBNormal = "~a";
    public static final String fontABold = "~B";
    public static final String fontBBold = "~b";
    public static final String fontAUnderline = "~U";
    public static final String fontBUnderline = "~u";
    public static final String fontABoldUnderline = "~V";
    public static final String fontBBoldUnderline = "~v";
    public static final String fontADoubleHeight = "~H";
    public static final String fontBDoubleHeight = "~h";
    public static final String fontADoubleWidth = "~W";
    public static final String fontBDoubleWidth = "~w";
    public static final String fontADoubleHeightAndWidth = "~D";
    public static final String fontBDoubleHeightAndWidth = "~d";
    public static final String sourceSlipPrinter = "~S";
    public static final String sourcePaperRollPrinter = "~P";
    public static final String upsideDownOn = "~I";
    public static final String upsideDownOff = "~i";

    public static final String pageMode = "~G";
    public static final String standardMode = "~g";
    public static final String enterUserSettingMode = "~E";
    public static final String endUserSettingMode = "~e";
    public static final String set2ClrModeOff = "~m";
    public static final String set2ClrModeOn = "~M";
    public static final String setClrBlack = "~K";
    public static final String setClrRed = "~k";
    public static final String setPaperSize82_5= "~Z";
    public static final String printImage= "~J";

    public static final String languageEnglish = "~0";
    public static final String languageThai42 = "~1";
    public static final String languageThai11 = "~2";
    public static final String languageThai13 = "~3";
    public static final String languageThai14 = "~4";
    public static final String languageThai16 = "~5";
    public static final String languageThai17 = "~6";
    public static final String languageThai18 = "~7";

    public static final String lineSpaceDefault = "~s";
    public static final String lineSpace24 = "~t";

    public enum DocketFormat {
        LONG_ONLY,
        SHORT_ONLY,
        BOTH
    };

    public static final String paperCut = "~X";
    public static final String openDrawer = "~O";
    public static final String fullHorizontalLine = "------------------------------------------";
    public static final String halfHorizontalLine = "---------------------";

    private Language language;
    private static final String CODE_PAGE_US_EUROPE = "Cp437";
    private static final String CODE_PAGE_THAI = "TIS-620";
    private static final String CODE_PAGE_NORDIC = "Cp865";

    private StringBuffer sbThaiBuffer = new StringBuffer();
    private int nPrintLineWidth = 56;
    private Vector <String> vPrinterCommands = new Vector<>();
    private Vector <String> vUserCommands = new Vector<>();
    private FileOutputStream fw;
    private OutputStreamWriter outStream;

    private enum Language {
        DEFAULT, THAI, NORDIC, JAPANESE
    }

    public PrintReceipt(String sPort, String sFont) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        if (sFont.length() > 0 && sFont.startsWith("1B")) {
            for (int i = 0; i < sFont.length(); i += 2) {
                sb.append((char)Byte.decode("0x"+sFont.substring(i, i+2)).intValue());
            }
        }

        if (sFont.equals("1B7414")) {
            language = Language.THAI;
        } else if (sFont.equals("1B7405")) {
            language = Language.NORDIC;
        } else if (sFont.equals("1C26")) {
            language = Language.JAPANESE;
        } else {
            language = Language.DEFAULT;
        }

        loadPrintCommands();

        fw = new FileOutputStream(sPort);

        if (language == Language.THAI) {
            outStream = new OutputStreamWriter(fw, "TIS-620");
            outStream.write(sb.toString());
        } else if (language == Language.NORDIC) {
            outStream = new OutputStreamWriter(fw, "Cp865");
            outStream.write(sb.toString());
        } else if (language == Language.JAPANESE) {
            outStream = new OutputStreamWriter(fw, "MS932");
            outStream.write("\u001C&");
            outStream.write("\u001CC\u0001");
        } else {
            outStream = new OutputStreamWriter(fw, "Cp437");
            outStream.write(getPrintCommand("~0"));
        }
    }

    @Override
    public void close()
    {
        if (outStream != null) {
            try {
                outStream.flush();
            } catch (Exception e) {
            }

            try {
                outStream.close();
            } catch (Exception e) {
            }
            outStream = null;
        }

        if (fw != null) {
            try {
                fw.flush();
            } catch (Exception e) {
            }

            try {
                fw.close();
            } catch (Exception e) {
            }
            fw = null;
        }
    }

    // each user command at an index maps to the printer command at the same index
    private void loadPrintCommands()
    {
        vUserCommands.add("~L");
        vUserCommands.add("~C");
        vUserCommands.add("~R");
        vPrinterCommands.add("\u001Ba\u0000");
        vPrinterCommands.add("\u001Ba\u0001");
        vPrinterCommands.add("\u001Ba\u0002");
        vUserCommands.add("~A");
        vUserCommands.add("~a");
        vUserCommands.add("~B");
        vUserCommands.add("~b");
        vUserCommands.add("~U");
        vUserCommands.add("~u");
        vUserCommands.add("~V");
        vUserCommands.add("~v");
        vUserCommands.add("~H");
        vUserCommands.add("~h");
        vUserCommands.add("~W");
        vUserCommands.add("~w");
        vUserCommands.add("~D");
        vUserCommands.add("~d");
        vPrinterCommands.add("\u001B!\u0000\u001B-\u0000");
        vPrinterCommands.add("\u001B!\u0001\u001B-\u0000");
        vPrinterCommands.add("\u001B!\u0008\u001B-\u0000");
        vPrinterCommands.add("\u001B!\u0009\u001B-\u0000");
        vPrinterCommands.add("\u001B!\u0000\u001B-\u0001");
        vPrinterCommands.add("\u001B!\u0001\u001B-\u0001");
        vPrinterCommands.add("\u001B!\u0008\u001B-\u0001");
        vPrinterCommands.add("\u001B!\u0009\u001B-\u0001");
        vPrinterCommands.add("\u001B!\u0010\u001B-\u0000");
        vPrinterCommands.add("\u001B!\u0011\u001B-\u0000");
        vPrinterCommands.add("\u001B!\u0020\u001B-\u0000");
        vPrinterCommands.add("\u001B!\u0021\u001B-\u0000");
        vPrinterCommands.add("\u001B!\u0030\u001B-\u0000");
        vPrinterCommands.add("\u001B!\u0031\u001B-\u0000");
        vUserCommands.add("~S");
        vUserCommands.add("~P");
        vPrinterCommands.add("\u001Bc0\u0004");
        vPrinterCommands.add("\u001Bc0\u0001");
        vUserCommands.add("~I");
        vUserCommands.add("~i");
        vPrinterCommands.add("\u001B{\u0001");
        vPrinterCommands.add("\u001B{\u0000");
        vUserCommands.add("~G");
        vUserCommands.add("~g");
        vPrinterCommands.add("\u001BL");
        vPrinterCommands.add("\u001BS");
        vUserCommands.add("~E");
        vUserCommands.add("~e");
        vUserCommands.add("~m");
        vUserCommands.add("~M");
        vUserCommands.add("~K");
        vUserCommands.add("~k");
        vUserCommands.add("~Z");
        vUserCommands.add("~J");
        vPrinterCommands.add("\u001D(E\u0003\u0000\u0001IN");
        vPrinterCommands.add("\u001D(E\u0004\u0000\u0002OUT");
        vPrinterCommands.add("\u001D(E\u0004\u0000\u0005\u000B\u0001\u0000");
        vPrinterCommands.add("\u001D(E\u0004\u0000\u0005\u000B\u0002\u0000");
        vPrinterCommands.add("\u001Br\u0000");
        vPrinterCommands.add("\u001Br\u0001");
        vPrinterCommands.add("\u001D(E\u0004\u0000\u0005\u0003\u0052\u0000");
        vPrinterCommands.add("\u001Cp\u0001\u0000");
        vUserCommands.add("~0");
        vUserCommands.add("~1");
        vUserCommands.add("~2");
        vUserCommands.add("~3");
        vUserCommands.add("~4");
        vUserCommands.add("~5");
        vUserCommands.add("~6");
        vUserCommands.add("~7");
        vPrinterCommands.add("\u001Bt\u0000");
        vPrinterCommands.add("\u001Bt\u0014");
        vPrinterCommands.add("\u001Bt\u0015");
        vPrinterCommands.add("\u001Bt\u0016");
        vPrinterCommands.add("\u001Bt\u0017");
        vPrinterCommands.add("\u001Bt\u0018");
        vPrinterCommands.add("\u001Bt\u0019");
        vPrinterCommands.add("\u001Bt\u001A");
        vUserCommands.add("~s");
        vUserCommands.add("~t");
        vPrinterCommands.add("\u001B2");
        vPrinterCommands.add("\u001B3\u0018");
        vUserCommands.add("~X");
        vPrinterCommands.add("\u001DV\u0001");
        vUserCommands.add("~O");
        vPrinterCommands.add("\u001Bp\u0000\u0019\u0078");
    }

    private String getPrintCommand(String sCommand)
    {
        int nIndex;
        try {
            nIndex = vUserCommands.indexOf(sCommand);
            if (nIndex > -1) {
                if (sCommand.equals("~A") || sCommand.equals("~B") || sCommand.equals("~U") || sCommand.equals("~V") || sCommand.equals("~H")) {
                    nPrintLineWidth = 42;
                } else if (sCommand.equals("~a") || sCommand.equals("~b") || sCommand.equals("~u") || sCommand.equals("~v") || sCommand.equals("~h")) {
                    nPrintLineWidth = 56;
                } else if (sCommand.equals("~W") || sCommand.equals("~D")) {
                    nPrintLineWidth = 21;
                } else if (sCommand.equals("~w") || sCommand.equals("~d")) {
                    nPrintLineWidth = 28;
                }
                sCommand = vPrinterCommands.elementAt(nIndex);
            } else {
                sCommand = "";
            }
        } catch (Exception e) {
            PosUtils.logError(e);
            sCommand = "";
        }
        return sCommand;
    }

    private void setLineWidth(String sCommand)
    {
        int nIndex;
        try {
            nIndex = vUserCommands.indexOf(sCommand);
            if (nIndex > -1) {
                if (sCommand.equals("~A") || sCommand.equals("~B") || sCommand.equals("~U") || sCommand.equals("~V") || sCommand.equals("~H")) {
                    nPrintLineWidth = 42;
                } else if (sCommand.equals("~a") || sCommand.equals("~b") || sCommand.equals("~u") || sCommand.equals("~v") || sCommand.equals("~h")) {
                    nPrintLineWidth = 56;
                } else if (sCommand.equals("~W") || sCommand.equals("~D")) {
                    nPrintLineWidth = 21;
                } else if (sCommand.equals("~w") || sCommand.equals("~d")) {
                    nPrintLineWidth = 28;
                }
            }
        } catch (Exception e) {
            PosUtils.logError(e);
            sCommand = "";
        }
    }

    public int getLineWidth()
    {
        return nPrintLineWidth;
    }

    private String replaceUserCommands(String sText)
    {
        String sTmp = null;
        try {
            StringBuffer sb = new StringBuffer(sText);
            for (int i = 0; i < sb.length(); i++) {
                if (String.valueOf(sb.charAt(i)).equals("~")) {
                    sTmp = getPrintCommand("~" + String.valueOf(sb.charAt(i+1)));
                    if (sTmp != null && !sTmp.equals("")) {
                        sb.deleteCharAt(i);
                        sb.deleteCharAt(i);
                        sb.insert(i, sTmp);
                        i += sTmp.length()-1;
                    }
                }
            }
            sText = sb.toString();
        } catch (Exception e) {
            PosUtils.logError(e);
            sText = "";
        }
        return sText;
    }

    public void FeedAndCut()
    {
        int numberOfLines = 8;
        if (saveSpaceOnDocket) numberOfLines = 4;
        String lines = "";
        for (int i = 0; i < numberOfLines; i++) {
            lines += "\n";
        }
        try {
            PrintString(lines);
            outStream.write("\u001DV\u0001");
        } catch (IOException e) {
            PosUtils.logError(e);
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    public void Feed(int numberOfLines)
    {
        Feed(numberOfLines, DocketFormat.BOTH);
    }

    public void Feed(int numberOfLines, DocketFormat docketFormat)
    {
        String lines = "";
        for (int i = 0; i < numberOfLines; i++) {
            lines += "\n";
        }
        PrintString(lines, docketFormat);
    }

    public void OpenCashDrawer()
    {
        try {
            outStream.write("\u001Bp\u0000\u0019\u0078");
        } catch (IOException e) {
            PosUtils.logError(e);
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    public void PrintString(String sType)
    {
        PrintString(sType, DocketFormat.BOTH);
    }

    public void PrintString(String sType, DocketFormat docketFormat)
    {
        // skip text meant only for the other docket format
        if (saveSpaceOnDocket && docketFormat == DocketFormat.LONG_ONLY) return;
        if (!saveSpaceOnDocket && docketFormat == DocketFormat.SHORT_ONLY) return;

        int nIndex;
        try {
            if (sType.length() >= 2) {
                StringBuffer sb = new StringBuffer(sType.substring(0, 2));
                if (String.valueOf(sb.charAt(0)).equals("~")) {
                    setLineWidth("~" + String.valueOf(sb.charAt(1)));
                }
            }
            if (language == Language.THAI) {
                nIndex = sType.indexOf("\n");
                while (nIndex != -1) {
                    sbThaiBuffer.append(sType.substring(0, nIndex));
                    sType = sType.substring(nIndex + 1, sType.length());
                    parseThai(sbThaiBuffer.toString());
                    sbThaiBuffer.setLength(0);
                    nIndex = sType.indexOf("\n");
                }
                sbThaiBuffer.append(sType);
            } else {
                sType = replaceUserCommands(sType);
                outStream.write(sType);
            }
        } catch (IOException e) {
            PosUtils.logError(e);
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    public void PrintCommand(String sType)
    {
        try {
            outStream.write(sType);
        } catch (IOException e) {
            PosUtils.logError(e);
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    public void PrintCommentString(String sComment)
    {
        try {
            sComment = sComment.replace(';','\n');

            sComment = Utils.stringReplace(sComment, "<B>", "~B");
            sComment = Utils.stringReplace(sComment, "</B>", "~A");
            sComment = Utils.stringReplace(sComment, "<U>", "~U");
            sComment = Utils.stringReplace(sComment, "</U>", "~A");
            sComment = Utils.stringReplace(sComment, "<DH>", "~H");
            sComment = Utils.stringReplace(sComment, "</DH>", "~A");
            sComment = Utils.stringReplace(sComment, "<C>", "~C");
            sComment = Utils.stringReplace(sComment, "<L>", "~L");
            sComment = Utils.stringReplace(sComment, "<R>", "~R");

            if (sComment.length() >= 2) {
                StringBuffer sb = new StringBuffer(sComment.substring(0, 2));
                if (String.valueOf(sb.charAt(0)).equals("~")) {
                    setLineWidth("~" + String.valueOf(sb.charAt(1)));
                }
            }

            //  Get a list of all QR tags:
            List<String> qrTags = getTags(sComment, "QR");

            //  If we've got at least one, iterate through the list and print:
            if (!qrTags.isEmpty()) {
                sComment = wordWrapAroundTag(sComment, "QR");
                String[] parts;

                for (String qrTag : qrTags) {
                    parts = sComment.split(Pattern.quote(qrTag));
                    PrintCommentString(parts[0]);
                    // Now replace the qr data with a printer qr command
                    sComment = replaceWithQRCommand(qrTag, qrTag);
                    PrintCommand(replaceUserCommands("~C" + sComment + "\n"));

                    if (parts.length > 1) {
                        sComment = parts[parts.length - 1];
                        PrintCommentString(sComment);
                        return;
                    }
                }
                return;
            }

            if (language == Language.THAI) {
                AlignAndPrintString(wordWrap(sComment, nPrintLineWidth));
            } else {
                PrintString(wordWrap("~C" + sComment + "~L" + "\n", nPrintLineWidth));
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void AlignAndPrintString(String comment)
    {
        String sTmp = null;
        Vector<String> v = new Vector<String>();
        Utils.stringTokenize(comment, "\n", v);
        for (int i = 0; i < v.size(); i++) {
            sTmp = v.elementAt(i);
            if (sTmp != null) {
                if (sTmp.startsWith("~L")) {
                    PrintString(FormatLeftThai(wordWrap("~L" + sTmp + "~A", nPrintLineWidth), nPrintLineWidth));
                } else if (sTmp.startsWith("~R")) {
                    PrintString(FormatRightThai(wordWrap("~L" + sTmp + "~A", nPrintLineWidth), nPrintLineWidth));
                } else {
                    PrintString(FormatCentre(wordWrap("~L" + sTmp + "~A", nPrintLineWidth), nPrintLineWidth));
                }
            }
        }
    }

    private String wordWrapAroundTag(String comment, String tag)
    {
        Pattern pattern = Pattern.compile("<" + tag + ":(.*?)>", Pattern.CASE_INSENSITIVE);
        String[] parts = pattern.split(comment);

        for (String part : parts) {
            if (!StringUtils.isNullOrEmpty(part)) {
                comment = comment.replace(part, wordWrap("" + part + "", nPrintLineWidth));
            }
        }

        return comment;
    }

    public String GetQRCommands(String qrText, int moduleSize) {
        StringBuilder builder = new StringBuilder();
        int qrTextLength = qrText.length();
        if(qrTextLength > 124){
            qrText = qrText.substring(0, 124);
            qrTextLength = 124;
        }
        qrTextLength = qrTextLength + 3;

        if (!StringUtils.isNullOrEmpty(qrText)) {
            builder.append("\u001Ba\u0001");
            builder.append("\u001D(k\u0004\u00001A2\u0000");
            builder.append(Utils.stringReplace("\u001D(k\u0003\u00001C#","#",Character.toString((char)moduleSize)));
            builder.append("\u001D(k\u0003\u00001E0");
            builder.append(Utils.stringReplace("\u001D(k#\u00001P0","#",Character.toString((char)qrTextLength)));
            builder.append(qrText);
            builder.append("\u001D(k\u0003\u00001Q0");
            builder.append("\u001Ba\u0000");
        }

        return builder.toString();
    }

    public void PrintBarcode(String barcodeType, String barcodeNumber, String sFont, boolean bHumanReadable)
    {
        String sReadableFormat;
        if (sFont.equals("B")) {
            sFont = "\u0001";
        } else if (sFont.equals("A")) {
            sFont = "\u0000";
        } else {
            sFont = "\u0000";
        }
        if (bHumanReadable) {
            sReadableFormat = "\u0002";
        } else {
            sReadableFormat = "\u0000";
        }

        try {
            outStream.write(getPrintCommand("~C"));
            outStream.write("\u001DH"+sReadableFormat);
            outStream.write("\u001Df"+sFont);
            outStream.write("\u001Dh\u0050");
            outStream.write("\u001Dw\u0002");
            outStream.write("\u001Dk"+barcodeType+barcodeNumber+"\u0000");
            outStream.write(getPrintCommand("~L"));
        } catch (IOException e) {
            PosUtils.logError(e);
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    public String wordWrap(String sText, int nLineWidth)
    {
        StringBuffer sbText = new StringBuffer(sText);

        int nLastSpace = -1;
        int nLineStart = 0;
        int nTmpLineWidth = nLineWidth;
        for (int i = 0; i < sbText.length(); i++) {
            if (sbText.charAt(i) == ' ') {
                nLastSpace = i;
            }
            if (sbText.charAt(i) == '\n') {
                nLastSpace = -1;
                nLineStart = i+1;
                nTmpLineWidth = nLineWidth;
            }
            if (String.valueOf(sbText.charAt(i)).equals("~")) {
                nTmpLineWidth += 2;
                i++;
            // need to ignore thai chars
            } else if (language == Language.THAI && getThaiCharLevel(sbText.charAt(i)) != THAI_BASE) {
                nTmpLineWidth++;
            }
            if (i > nLineStart + nTmpLineWidth - 2) {
                if (nLastSpace != -1) {
                    sbText.setCharAt(nLastSpace, '\n');
                    nLineStart = nLastSpace+1;
                    nLastSpace = -1;
                    // fix i to correct position after replaced with '\n'
                    i = nLineStart-1;
                } else {
                    sbText.insert(i, '-');
                    sbText.insert(i+1, '\n');
                    nLineStart = i+1;
                }
                nTmpLineWidth = nLineWidth;
            }
        }
        return sbText.toString();
    }

    private void addSpacesIfInvalid(StringBuffer sbWhole)
    {
        int nCharLevel = 0;
        boolean bFoundBase = false;

        // put a space before each non-base char at start of line
        for (int i = 0; i < sbWhole.length() && !bFoundBase; i++) {
            nCharLevel = getThaiCharLevel(sbWhole.charAt(i));
            switch (nCharLevel) {
                case THAI_TOP:
                    sbWhole.insert(i, ' ');
                    i++;
                    break;
                case THAI_ABOVE:
                    sbWhole.insert(i, ' ');
                    i++;
                    break;
                case THAI_BELOW:
                    sbWhole.insert(i, ' ');
                    i++;
                    break;
                default:
                    bFoundBase = true;
                    break;
            }
        }
    }

    public void parseThai(String sText)
    {
        if (sText == null) return;
        StringBuffer sbWhole = new StringBuffer(sText);
        StringBuffer sbTop = new StringBuffer();
        StringBuffer sbAbove = new StringBuffer();
        StringBuffer sbBase = new StringBuffer();
        StringBuffer sbBelow = new StringBuffer();

        addSpacesIfInvalid(sbWhole);

        boolean bPrintTop = false;
        boolean bPrintAbove = false;
        boolean bPrintBelow = false;

        int nCharLevel = 0;
        double nLineNum = 0;
        int i = 0;
        char c = ' ';
        String sTmp = null;
        boolean bJustAddedPrintCommand = false;

        try {
            while (i < sbWhole.length()) {
                bJustAddedPrintCommand = false;
                if (nLineNum >= 1 || sbWhole.charAt(i) == '\n') {
                    outStream.write(getPrintCommand("~t"));
                    if (bPrintTop) outStream.write(sbTop.toString() + "\n");
                    if (bPrintAbove) outStream.write(sbAbove.toString() + "\n");
                    if (!bPrintBelow) outStream.write(getPrintCommand("~s"));
                    outStream.write(sbBase.toString() + "\n");
                    if (bPrintBelow) {
                        outStream.write(getPrintCommand("~s"));
                        outStream.write(sbBelow.toString() + "\n");
                    }

                    bPrintTop = false;
                    bPrintAbove = false;
                    bPrintBelow = false;

                    sbTop.setLength(0);
                    sbAbove.setLength(0);
                    sbBase.setLength(0);
                    sbBelow.setLength(0);

                    nLineNum = 0;
                }

                if (sbWhole.charAt(i) != '\n') {
                    if (String.valueOf(sbWhole.charAt(i)).equals("~")) {
                        sTmp = getPrintCommand("~" + String.valueOf(sbWhole.charAt(i+1)));
                        if (sTmp != null && !sTmp.equals("")) {
                            sbWhole.deleteCharAt(i);
                            sbWhole.deleteCharAt(i);
                            sbTop.append(sTmp);
                            sbAbove.append(sTmp);
                            sbBase.append(sTmp);
                            sbBelow.append(sTmp);

                            bJustAddedPrintCommand = true;
                        }
                    }

                    if (!bJustAddedPrintCommand) {
                        c = sbWhole.charAt(i);
                        nCharLevel = getThaiCharLevel(c);

                        switch (nCharLevel) {
                            case THAI_TOP:
                            case THAI_ABOVE:
                                if (sbBase.length() > 0) {
                                    if (sbAbove.charAt(sbBase.length() - 1) == ' ') {
                                        bPrintAbove = true;
                                        sbAbove.setCharAt(sbBase.length() - 1, sbWhole.charAt(i));
                                    } else {
                                        bPrintTop = true;
                                        sbTop.setCharAt(sbBase.length() - 1, sbWhole.charAt(i));
                                    }
                                }
                                break;
                            case THAI_BELOW:
                                if (sbBase.length() > 0) {
                                    bPrintBelow = true;
                                    sbBelow.setCharAt(sbBase.length() - 1, sbWhole.charAt(i));
                                }
                                break;
                            default:
                                nLineNum += 1.0 / nPrintLineWidth;
                                sbBase.append(sbWhole.charAt(i));
                                sbTop.append(' ');
                                sbAbove.append(' ');
                                sbBelow.append(' ');
                                break;
                        }
                        i++;
                    }
                } else {
                    i++;
                }
            }

            outStream.write(getPrintCommand("~t"));
            if (bPrintTop) outStream.write(sbTop.toString() + "\n");
            if (bPrintAbove) outStream.write(sbAbove.toString() + "\n");
            if (!bPrintBelow) outStream.write(getPrintCommand("~s"));
            outStream.write(sbBase.toString() + "\n");
            if (bPrintBelow) {
                outStream.write(getPrintCommand("~s"));
                outStream.write(sbBelow.toString() + "\n");
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    public int getThaiCharLevel(char c)
    {
        if (c == 0xE48 || c == 0xE49 || c == 0xE4A || c == 0xE4B || c == 0xE4D || c == 0xE4C || c == 0xE47) {
            return THAI_TOP;
        } else if (c == 0xE4E || c == 0xE34 || c == 0xE31 || c == 0xE36 || c == 0xE35 || c == 0xE37) {
            return THAI_ABOVE;
        } else if (c == 0xE38 || c == 0xE39 || c == 0xE3A) {
            return THAI_BELOW;
        }
        return 3;
    }

    public boolean thaiDemoteTopLine(StringBuffer sbTop, StringBuffer sbAbove)
    {
        boolean bPrintTop = false;
        for (int i = 0; i < sbTop.length(); i++) {
            if (sbTop.charAt(i) != ' ') {
                if (sbAbove.charAt(i) == ' ') {
                    sbAbove.setCharAt(i, sbTop.charAt(i));
                    sbTop.setCharAt(i, ' ');
                } else {
                    bPrintTop = true;
                }
            }
        }
        return bPrintTop;
    }

    public String FormatLeft(String s, int pad)
    {
        pad = getPadding(s, pad);
        if (s == null) s = "";
        int length = s.length();
        if (length > pad) {
            s = s.substring(0, pad);
        } else {
            for (int count = length; count < pad; count++) {
                s = s + " ";
            }
        }
        return s;
    }

    public String FormatLeftThai(String s, int pad)
    {
        String sTmp = null;
        int length;
        int nTmp = 0;
        Vector<String> v = new Vector<String>();
        Utils.stringTokenize(s, "\n", v);

        s = "";
        for (int i = 0; i < v.size(); i++) {
            sTmp = v.elementAt(i);
            nTmp = pad;
            if (sTmp == null) sTmp = "";
            nTmp = getPadding(sTmp, nTmp);
            length = sTmp.length();
            if (length > nTmp) {
                sTmp = sTmp.substring(0, nTmp);
            } else {
                for (int count = length; count < nTmp; count++) {
                    sTmp = sTmp + " ";
                }
            }
            s = s + sTmp + "\n";
        }
        return s;
    }

    public String FormatRight(String s, int pad)
    {
        pad = getPadding(s, pad);
        if (s == null) s = "";
        int length = s.length();
        if (length > pad) {
            s = s.substring(0, pad);
        } else {
            for (int count = length; count < pad; count++) {
                s = " " + s;
            }
        }
        return s;
    }

    public String FormatRightThai(String s, int pad)
    {
        String sTmp = null;
        int length;
        int nTmp = 0;
        Vector<String> v = new Vector<String>();
        Utils.stringTokenize(s, "\n", v);

        s = "";
        for (int i = 0; i < v.size(); i++) {
            sTmp = v.elementAt(i);
            nTmp = pad;
            if (sTmp == null) sTmp = "";
            nTmp = getPadding(sTmp, nTmp);
            length = sTmp.length();
            if (length > nTmp) {
                sTmp = sTmp.substring(0, nTmp);
            } else {
                for (int count = length; count < nTmp; count++) {
                    sTmp = " " + sTmp;
                }
            }
            s = s + sTmp + "\n";
        }
        return s;
    }

    public String FormatCentre(String s, int pad)
    {
        String sTmp = null;
        int length;
        int nTmp = 0;
        Vector<String> v = new Vector<String>();
        Utils.stringTokenize(s, "\n", v);

        s = "";
        for (int i = 0; i < v.size(); i++) {
            sTmp = v.elementAt(i);
            nTmp = pad;
            if (sTmp == null) sTmp = "";
            nTmp = getPadding(sTmp, nTmp);
            length = sTmp.length();
            if (length > nTmp) {
                sTmp = sTmp.substring(0, nTmp);
            } else {
                for (int count = length; count < nTmp; count++) {
                    sTmp = " " + sTmp;
                    count++;
                }
            }
            s = s + sTmp + "\n";
        }
        return s;
    }

    private int getPadding(String s, int pad)
    {
        if (s == null || s.equals("")) return pad;
        StringBuffer sb = new StringBuffer(s);
        int n = 0;
        int baseCnt = 0;
        int addSpace = 0;

        for (n = 0; n < sb.length(); n++) {
            if (String.valueOf(sb.charAt(n)).equals("~")) {
                addSpace += 2;
                n++;
            // need to ignore thai chars
            } else if (language == Language.THAI) {
                if (getThaiCharLevel(sb.charAt(n)) == THAI_BASE) {
                    baseCnt++;
                } else {
                    addSpace++;
                }
                if (baseCnt > pad) {
                    return n;
                }
            }
        }
        return pad + addSpace;
    }

    public String FormatDetailHdr(String docket, String salesRep, String dateTime)
    {
        return FormatDetailHdr( docket, salesRep, null, dateTime);
    }
    public String FormatDetailHdr(String docket, String salesRep, String invoiceNum, String dateTime)
    {
        if (Gen.NVLString(invoiceNum, "").equals("")) {
            docket = FormatLeft(docket, 21);
        } else {
            docket = FormatLeft(docket, 15);
        }

        salesRep = FormatLeft(salesRep, 12);

        if (Gen.NVLString(invoiceNum, "").equals("")) {
            invoiceNum = FormatLeft(invoiceNum, 4);
        } else {
            invoiceNum = FormatLeft(invoiceNum, 10);
        }

        dateTime = FormatRight(dateTime, 19);

        return docket + salesRep + invoiceNum + dateTime;
    }

    public String translateCommand(String sEscChar)
    {
        String sCommandStr = "";

        return sCommandStr;
    }

    public String repeatChar(char c, int length)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    private String getTagText(String dataWithTag, String tag)
    {
        Pattern pattern = Pattern.compile("<" + tag + ":(.*?)>", Pattern.CASE_INSENSITIVE);
        String matchData = "";
        Matcher matcher = pattern.matcher(dataWithTag);
        if (matcher.find()) {
            matchData = matcher.group(1);
        }
        return matchData;
    }

    private List<String> getTags(String text, String tag)
    {
        Pattern pattern = Pattern.compile("<" + tag + ":(.*?)>", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        List<String> matches = new ArrayList<String>();
        while (matcher.find()) {
            if (!StringUtils.isNullOrEmpty(matcher.group(0))) {
                matches.add(matcher.group(0));
            }
        }
        return matches;
    }

    private String replaceWithQRCommand(String comment, String qrDataWithTag)
    {
        String commands = "";
        String url = getTagText(qrDataWithTag, "QR");
        if (!StringUtils.isNullOrEmpty(url)) {
            commands = GetQRCommands(url, 6);
        }
        return comment.replace(qrDataWithTag, commands);
    }
}   //  End of Class
