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
    private static final String GS = "";
    public static final String EPSON_barUPC_A = "";
    public static final String EPSON_barUPC_B = "";
    public static final String EPSON_barEAN13 = "";
    public static final String EPSON_barEAN8 = "";
    public static final String EPSON_barCODE39 = "";
    public static final String EPSON_barITF = "";
    public static final String EPSON_barCODABAR = "";
    public static final String EPSON_qrCodeCommand65 = "";
    public static final String EPSON_qrCodeCommand67 = "";
    public static final String EPSON_qrCodeCommand69 = "";
    public static final String EPSON_qrCodeCommand80 = "";
    public static final String EPSON_qrCodeCommand81 = "";
    public static final String jLeft = "";
    public static final String jCentre = "";
    public static final String jRight = "";
    public static final String fontANormal = "";
    public static final String fontBNormal = "";
    public static final String fontABold = "";
    public static final String fontBBold = "";
    public static final String fontAUnderline = "";
    public static final String fontBUnderline = "";
    public static final String fontABoldUnderline = "";
    public static final String fontBBoldUnderline = "";
    public static final String fontADoubleHeight = "";
    public static final String fontBDoubleHeight = "";
    public static final String fontADoubleWidth = "";
    public static final String fontBDoubleWidth = "";
    public static final String fontADoubleHeightAndWidth = "";
    public static final String fontBDoubleHeightAndWidth = "";
    public static final String sourceSlipPrinter = "";
    public static final String sourcePaperRollPrinter = "";
    public static final String upsideDownOn = "";
    public static final String upsideDownOff = "";

    public static final String pageMode = "";
    public static final String standardMode = "";
    public static final String enterUserSettingMode = "";
    public static final String endUserSettingMode = "";
    public static final String set2ClrModeOff = "";
    public static final String set2ClrModeOn = "";
    public static final String setClrBlack = "";
    public static final String setClrRed = "";
    public static final String setPaperSize82_5= "";
    public static final String printImage= "";

    public static final String languageEnglish = "";
    public static final String languageThai42 = "";
    public static final String languageThai11 = "";
    public static final String languageThai13 = "";
    public static final String languageThai14 = "";
    public static final String languageThai16 = "";
    public static final String languageThai17 = "";
    public static final String languageThai18 = "";

    public static final String lineSpaceDefault = "";
    public static final String lineSpace24 = "";

    public enum DocketFormat {
        LONG_ONLY,
        SHORT_ONLY,
        BOTH
    };

    public static final String paperCut = "";
    public static final String openDrawer = "";
    public static final String fullHorizontalLine = "";
    public static final String halfHorizontalLine = "";

    private Language language;
    private static final String CODE_PAGE_US_EUROPE = "";
    private static final String CODE_PAGE_THAI = "";
    private static final String CODE_PAGE_NORDIC = "";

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
        if (sFont.length() > 0 && sFont.startsWith("")) {
            for (int i = 0; i < sFont.length(); i += 2) {
                sb.append((char)Byte.decode(""+sFont.substring(i, i+2)).intValue());
            }
        }

        if (sFont.equals("")) {
            language = Language.THAI;
        } else if (sFont.equals("")) {
            language = Language.NORDIC;
        } else if (sFont.equals("")) {
            language = Language.JAPANESE;
        } else {
            language = Language.DEFAULT;
        }

        loadPrintCommands();

        fw = new FileOutputStream(sPort);

        if (language == Language.THAI) {
            outStream = new OutputStreamWriter(fw, "");
            outStream.write(sb.toString());
        } else if (language == Language.NORDIC) {
            outStream = new OutputStreamWriter(fw, "");
            outStream.write(sb.toString());
        } else if (language == Language.JAPANESE) {
            outStream = new OutputStreamWriter(fw, "");
            outStream.write("");
            outStream.write("");
        } else {
            outStream = new OutputStreamWriter(fw, "");
            outStream.write(getPrintCommand(""));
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
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vUserCommands.add("");
        vUserCommands.add("");
        vPrinterCommands.add("");
        vPrinterCommands.add("");
        vUserCommands.add("");
        vPrinterCommands.add("");
        vUserCommands.add("");
        vPrinterCommands.add("");
    }

    private String getPrintCommand(String sCommand)
    {
        int nIndex;
        try {
            nIndex = vUserCommands.indexOf(sCommand);
            if (nIndex > -1) {
                if (sCommand.equals("") || sCommand.equals("") || sCommand.equals("") || sCommand.equals("") || sCommand.equals("")) {
                    nPrintLineWidth = 42;
                } else if (sCommand.equals("") || sCommand.equals("") || sCommand.equals("") || sCommand.equals("") || sCommand.equals("")) {
                    nPrintLineWidth = 56;
                } else if (sCommand.equals("") || sCommand.equals("")) {
                    nPrintLineWidth = 21;
                } else if (sCommand.equals("") || sCommand.equals("")) {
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
                if (sCommand.equals("") || sCommand.equals("") || sCommand.equals("") || sCommand.equals("") || sCommand.equals("")) {
                    nPrintLineWidth = 42;
                } else if (sCommand.equals("") || sCommand.equals("") || sCommand.equals("") || sCommand.equals("") || sCommand.equals("")) {
                    nPrintLineWidth = 56;
                } else if (sCommand.equals("") || sCommand.equals("")) {
                    nPrintLineWidth = 21;
                } else if (sCommand.equals("") || sCommand.equals("")) {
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
                if (String.valueOf(sb.charAt(i)).equals("")) {
                    sTmp = getPrintCommand("" + String.valueOf(sb.charAt(i+1)));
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
            outStream.write("");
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
            outStream.write("");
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
                if (String.valueOf(sb.charAt(0)).equals("")) {
                    setLineWidth("" + String.valueOf(sb.charAt(1)));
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

            sComment = Utils.stringReplace(sComment, "", "");
            sComment = Utils.stringReplace(sComment, "", "");
            sComment = Utils.stringReplace(sComment, "", "");
            sComment = Utils.stringReplace(sComment, "", "");
            sComment = Utils.stringReplace(sComment, "", "");
            sComment = Utils.stringReplace(sComment, "", "");
            sComment = Utils.stringReplace(sComment, "", "");
            sComment = Utils.stringReplace(sComment, "", "");
            sComment = Utils.stringReplace(sComment, "", "");

            if (sComment.length() >= 2) {
                StringBuffer sb = new StringBuffer(sComment.substring(0, 2));
                if (String.valueOf(sb.charAt(0)).equals("")) {
                    setLineWidth("" + String.valueOf(sb.charAt(1)));
                }
            }

            //  Get a list of all QR tags:
            List<String> qrTags = getTags(sComment, "");

            //  If we've got at least one, iterate through the list and print:
            if (!qrTags.isEmpty()) {
                sComment = wordWrapAroundTag(sComment, "");
                String[] parts;

                for (String qrTag : qrTags) {
                    parts = sComment.split(qrTag);
                    PrintCommentString(parts[0]);
                    // Now replace the qr data with a printer qr command
                    sComment = replaceWithQRCommand(qrTag, qrTag);
                    PrintCommand(replaceUserCommands("" + sComment + "\n"));

                    if (parts.length > 1) {
                        sComment = parts[parts.length - 1];
                        PrintCommentString(sComment);
                        return;
                    }
                }
            }

            if (language == Language.THAI) {
                AlignAndPrintString(wordWrap(sComment, nPrintLineWidth));
            } else {
                PrintString(wordWrap("" + sComment + "" + "\n", nPrintLineWidth));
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
                if (sTmp.startsWith("")) {
                    PrintString(FormatLeftThai(wordWrap("" + sTmp + "", nPrintLineWidth), nPrintLineWidth));
                } else if (sTmp.startsWith("")) {
                    PrintString(FormatRightThai(wordWrap("" + sTmp + "", nPrintLineWidth), nPrintLineWidth));
                } else {
                    PrintString(FormatCentre(wordWrap("" + sTmp + "", nPrintLineWidth), nPrintLineWidth));
                }
            }
        }
    }

    private String wordWrapAroundTag(String comment, String tag)
    {
        Pattern pattern = Pattern.compile("" + tag + "", Pattern.CASE_INSENSITIVE);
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
            builder.append("");
            builder.append("");
            builder.append(Utils.stringReplace("","",Character.toString((char)moduleSize)));
            builder.append("");
            builder.append(Utils.stringReplace("","",Character.toString((char)qrTextLength)));
            builder.append(qrText);
            builder.append("");
            builder.append("");
        }

        return builder.toString();
    }

    public void PrintBarcode(String barcodeType, String barcodeNumber, String sFont, boolean bHumanReadable)
    {
        String sReadableFormat;
        if (sFont.equals("")) {
            sFont = "";
        } else if (sFont.equals("")) {
            sFont = "";
        } else {
            sFont = "";
        }
        if (bHumanReadable) {
            sReadableFormat = "";
        } else {
            sReadableFormat = "";
        }

        try {
            outStream.write(getPrintCommand(""));
            outStream.write(""+sReadableFormat);
            outStream.write(""+sFont);
            outStream.write("");
            outStream.write("");
            outStream.write(""+barcodeType+barcodeNumber+"");
            outStream.write(getPrintCommand(""));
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
            if (String.valueOf(sbText.charAt(i)).equals("")) {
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
                    outStream.write(getPrintCommand(""));
                    if (bPrintTop) outStream.write(sbTop.toString() + "\n");
                    if (bPrintAbove) outStream.write(sbAbove.toString() + "\n");
                    if (!bPrintBelow) outStream.write(getPrintCommand(""));
                    outStream.write(sbBase.toString() + "\n");
                    if (bPrintBelow) {
                        outStream.write(getPrintCommand(""));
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
                    if (String.valueOf(sbWhole.charAt(i)).equals("")) {
                        sTmp = getPrintCommand("" + String.valueOf(sbWhole.charAt(i+1)));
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

            outStream.write(getPrintCommand(""));
            if (bPrintTop) outStream.write(sbTop.toString() + "\n");
            if (bPrintAbove) outStream.write(sbAbove.toString() + "\n");
            if (!bPrintBelow) outStream.write(getPrintCommand(""));
            outStream.write(sbBase.toString() + "\n");
            if (bPrintBelow) {
                outStream.write(getPrintCommand(""));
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
            if (String.valueOf(sb.charAt(n)).equals("")) {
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
        Pattern pattern = Pattern.compile("" + tag + "", Pattern.CASE_INSENSITIVE);
        String matchData = "";
        Matcher matcher = pattern.matcher(dataWithTag);
        if (matcher.find()) {
            matchData = matcher.group(1);
        }
        return matchData;
    }

    private List<String> getTags(String text, String tag)
    {
        Pattern pattern = Pattern.compile("" + tag + "", Pattern.CASE_INSENSITIVE);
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
        String url = getTagText(qrDataWithTag, "");
        if (!StringUtils.isNullOrEmpty(url)) {
            commands = GetQRCommands(url, 6);
        }
        return comment.replace(qrDataWithTag, commands);
    }
}   //  End of Class
