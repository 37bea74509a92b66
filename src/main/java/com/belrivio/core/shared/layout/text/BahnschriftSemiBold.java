/*
 * Supplies one fixed font's measurement data to the text layout code: eight character-metric sets
 * keyed by point size from 11 to 52, plus the list of those sizes sorted by pixel amount. The
 * static initializer builds the eight FontCharacterInfo objects once when the class loads. The
 * constructor maps those same shared objects to newly made Size keys. Wrapping, fitting,
 * measuring, justifying and size resolution each check their non-null reference arguments and then
 * hand off to the TextLayout default implementation, passing this instance. Equality and hashing
 * rest on name, bold, italic and version, never on the tables.
 */
package com.belrivio.core.shared.layout.text;

import com.belrivio.core.shared.layout.canvas.Rect;
import com.belrivio.core.shared.layout.canvas.Size;
import com.belrivio.core.shared.layout.canvas.SizeKt;
import com.belrivio.core.shared.layout.canvas.ViewSize;

import com.belrivio.core.shared.device.BELRIVIODevice;

import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Declared final, so the instanceof test in equals cannot meet a subclass, and equals stays
 * symmetric; every field except bold and italic is final and set once.
 */
public final class BahnschriftSemiBold implements TextLayout {

  /**
   * Single shared instance of the empty Companion class, made with a null marker; static
   * initializers run in textual order, so this is set before the static block further down runs.
   */
  public static final Companion Companion = new Companion(null);

  /**
   * Both start as Java's default false, and this class provides no setter; equals and hashCode
   * include them, so an instance whose flag changed while stored in a hash-based collection could
   * no longer be found there.
   */
  private boolean bold;
  private boolean italic;

  /**
   * Returned by getName and compared in equals and hashCode; the constructor sets the same
   * constant each time, so this value alone never tells two instances apart.
   */
  private final String fontName;
  /**
   * Point size to metric set; the values are the shared static FontCharacterInfo objects, so
   * separate instances hold references to the same eight objects rather than copies.
   */
  private final Map<Size, FontCharacterInfo> charMetrics;
  /**
   * Keys of charMetrics in ascending pixel order, computed once in the constructor and handed out
   * unchanged by getFontSizes.
   */
  private final List<Size> sizes;

  /**
   * Returned by both getVersion and getFontFamily and part of equals and hashCode, so one value
   * drives all four.
   */
  private final String version;

  /**
   * Each is assigned exactly once in the static block below; the number in each name matches the
   * points value it is paired with in the constructor, for example charInfo40 with
   * SizeKt.points(40).
   */
  private static final FontCharacterInfo charInfo11;
  private static final FontCharacterInfo charInfo17;
  private static final FontCharacterInfo charInfo22;
  private static final FontCharacterInfo charInfo26;
  private static final FontCharacterInfo charInfo30;
  private static final FontCharacterInfo charInfo34;
  private static final FontCharacterInfo charInfo40;
  private static final FontCharacterInfo charInfo52;

  /**
   * Fills the three final fields in a fixed order; bold and italic are left at false.
   */
  public BahnschriftSemiBold() {
    this.fontName = "Bahnschrift_SemiBold";
    // Class initialization completes before any constructor body runs, so all eight static metric
    // sets exist here. mapOf with several pairs keeps insertion order and, on a repeated key,
    // keeps only the last pair; the eight points values all differ, so the map holds eight
    // entries.
    this.charMetrics =
        MapsKt.mapOf(
            TuplesKt.to(SizeKt.points(11), charInfo11),
            TuplesKt.to(SizeKt.points(17), charInfo17),
            TuplesKt.to(SizeKt.points(22), charInfo22),
            TuplesKt.to(SizeKt.points(26), charInfo26),
            TuplesKt.to(SizeKt.points(30), charInfo30),
            TuplesKt.to(SizeKt.points(34), charInfo34),
            TuplesKt.to(SizeKt.points(40), charInfo40),
            TuplesKt.to(SizeKt.points(52), charInfo52));

    // Sorting with SizeComparator compares pixel amounts in ascending order, so the list runs from
    // 11 to 52 points whatever order the map iterates in. This statement must come after the
    // charMetrics assignment: getCharMetrics() reads that field, and calling it first would invoke
    // keySet on null and throw NullPointerException.
    this.sizes = CollectionsKt.sortedWith(getCharMetrics().keySet(), new SizeComparator<>());
    // This value is also the family code, so changing it changes getFontFamily, equals and
    // hashCode together.
    this.version = "02";
  }

  /**
   * Splits text into lines for the given wrap mode, size, character spacing, width limit and
   * device; the splitting is done by TextLayout.DefaultImpls, which receives this instance as its
   * font.
   */
  @Override
  public List<String> wrapText(
      String text,
      WrapMode wrapMode,
      Size size,
      Size charSpacing,
      double maxWidth,
      BELRIVIODevice device) {

    // Each reference parameter is checked before any work, so a null fails here with that
    // parameter's name in the exception; maxWidth is a primitive double and needs no check.
    Intrinsics.checkNotNullParameter(text, "text");
    Intrinsics.checkNotNullParameter(wrapMode, "wrapMode");
    Intrinsics.checkNotNullParameter(size, "size");
    Intrinsics.checkNotNullParameter(charSpacing, "charSpacing");
    Intrinsics.checkNotNullParameter(device, "device");

    // Passing this keeps any calls the default code makes back through the TextLayout interface on
    // this font, with its own metrics and sizes.
    return TextLayout.DefaultImpls.wrapText(
        this,
        text,
        wrapMode,
        size,
        charSpacing,
        maxWidth,
        device);
  }

  /**
   * Chooses a Size for text inside availableSize from character spacing, line height, wrap mode
   * and an optional line limit, with the choice made by the default implementation. maxLines is a
   * nullable Integer and is not checked, so null passes straight through.
   */
  @Override
  public Size fitFontSize(
      String text,
      ViewSize availableSize,
      Size characterSpacing,
      Size lineHeight,
      WrapMode wrapMode,
      Integer maxLines,
      BELRIVIODevice device) {

    // The six references are checked in parameter order, so when several are null the first one
    // listed is the one reported.
    Intrinsics.checkNotNullParameter(text, "text");
    Intrinsics.checkNotNullParameter(availableSize, "availableSize");
    Intrinsics.checkNotNullParameter(characterSpacing, "characterSpacing");
    Intrinsics.checkNotNullParameter(lineHeight, "lineHeight");
    Intrinsics.checkNotNullParameter(wrapMode, "wrapMode");
    Intrinsics.checkNotNullParameter(device, "device");

    // Arguments are forwarded in the order received, with this placed first.
    return TextLayout.DefaultImpls.fitFontSize(
        this,
        text,
        availableSize,
        characterSpacing, lineHeight, wrapMode, maxLines, device);
  }

  /**
   * Returns the same list object on every call, ascending by pixel amount: for this font the eight
   * sizes 11, 17, 22, 26, 30, 34, 40 and 52 points.
   */
  @Override
  public List<Size> getFontSizes() {
    return this.sizes;
  }

  /**
   * Returns the Rect the default implementation computes for text at one size and character
   * spacing on the given device, after the same non-null checks as the other delegating methods.
   */
  @Override
  public Rect measureText(String text, Size size, Size charSpacing, BELRIVIODevice device) {

    Intrinsics.checkNotNullParameter(text, "text");
    Intrinsics.checkNotNullParameter(size, "size");
    Intrinsics.checkNotNullParameter(charSpacing, "charSpacing");
    Intrinsics.checkNotNullParameter(device, "device");

    // This instance is passed first so the default code measures with this font.
    return TextLayout.DefaultImpls.measureText(
        this,
        text,
        size,
        charSpacing,
        device);
  }

  /**
   * Unlike measureText, this takes a FontCharacterInfo directly instead of a Size, so a caller can
   * pass one of the values from getCharMetrics without any size lookup; the result is a plain
   * double width.
   */
  @Override
  public double measureWidth(String text, FontCharacterInfo charInfo, Size charSpacing,
      BELRIVIODevice device) {

    Intrinsics.checkNotNullParameter(text, "text");
    Intrinsics.checkNotNullParameter(charInfo, "charInfo");
    Intrinsics.checkNotNullParameter(charSpacing, "charSpacing");
    Intrinsics.checkNotNullParameter(device, "device");

    // Forwards the metric set as given; this method does not check that charInfo belongs to this
    // font.
    return TextLayout.DefaultImpls.measureWidth(
        this,
        text,
        charInfo,
        charSpacing,
        device);
  }

  /**
   * Compares through the getters rather than the fields, so the four values match what hashCode
   * combines. The constructor gives name and version the same constants every time, so two
   * instances differ here only when bold or italic differ; the metric tables are never compared.
   */
  @Override
  public boolean equals(Object o) {
    // The same reference short-circuits all four comparisons.
    if (this == o) {
      return true;
    }
    // instanceof is false for null, so equals(null) returns false without throwing.
    if (!(o instanceof BahnschriftSemiBold)) {
      return false;
    }
    // The checks run in the order name, bold, italic, version, and the first mismatch returns
    // false.
    String name = getName();
    BahnschriftSemiBold font = (BahnschriftSemiBold) o;
    // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so this is an
    // ordinary string comparison.
    if (!Intrinsics.areEqual(name, font.getName())) {
      return false;
    }
    if (isBold() != font.isBold()) {
      return false;
    }
    if (isItalic() != font.isItalic()) {
      return false;
    }
    // When name, bold and italic all match, the version comparison alone decides the result.
    return Intrinsics.areEqual(getVersion(), font.getVersion());
  }

  /**
   * Public getter used by equals, hashCode and getFontFamily.
   */
  public String getVersion() {
    return this.version;
  }

  // The family code is the version ("02").
  @Override
  public String getFontFamily() {
    return getVersion();
  }

  /**
   * Hands out the field itself, the same map the constructor read to build the size list.
   */
  @Override
  public Map<Size, FontCharacterInfo> getCharMetrics() {
    return this.charMetrics;
  }

  /**
   * Returns the constant set in the constructor; equals and hashCode also go through this getter.
   */
  @Override
  public String getName() {
    return this.fontName;
  }

  /**
   * Turns a requested Size into the one this font uses on the given device, as decided by the
   * default implementation; only size and device are checked.
   */
  @Override
  public Size resolveSize(Size size, BELRIVIODevice device) {

    Intrinsics.checkNotNullParameter(size, "size");
    Intrinsics.checkNotNullParameter(device, "device");

    return TextLayout.DefaultImpls.resolveSize(this, size, device);
  }

  /**
   * Combines the same four values as equals, so equal instances always produce equal hashes.
   */
  @Override
  public int hashCode() {
    // Each step multiplies by 31 and adds the next hash, wrapping silently on int overflow. With
    // bold and italic false, Boolean.hashCode gives 1237 for each, and "02".hashCode() is 48*31+50
    // = 1538, so the result is ((h*31+1237)*31+1237)*31+1538 where h is the name's hash.
    return ((getName().hashCode() * 31 + Boolean.valueOf(isBold()).hashCode()) * 31
        + Boolean.valueOf(isItalic()).hashCode()) * 31 + getVersion().hashCode();
  }

  /**
   * Reads the field directly; false unless something assigns bold.
   */
  public boolean isBold() {
    return this.bold;
  }

  /**
   * Reads the field directly; like bold it starts false and is compared in equals.
   */
  public boolean isItalic() {
    return this.italic;
  }

  /**
   * Holds no fields or methods; it serves as the value of the static Companion field.
   */
  public static final class Companion {

    private Companion() {
    }

    /**
     * Ignores marker and calls the private constructor; the static field passes null for it.
     */
    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }

  /**
   * Takes one line, a size, character spacing, a width limit and a device, and returns the
   * TextOption the default implementation produces for them; maxWidth is a primitive and is not
   * checked.
   */
  @Override
  public TextOption justifyLine(String line, Size size, Size charSpacing,
      double maxWidth, BELRIVIODevice device) {

    Intrinsics.checkNotNullParameter(line, "line");
    Intrinsics.checkNotNullParameter(size, "size");
    Intrinsics.checkNotNullParameter(charSpacing, "charSpacing");
    Intrinsics.checkNotNullParameter(device, "device");

    return TextLayout.DefaultImpls.justifyLine(this, line, size, charSpacing, maxWidth, device);
  }

  // Glyph tables per font size, with the widths of the special characters and a scale value.
  static {
        // Table for 11 points: one string joined from literals, where each line holds a brace pair
        // of two integers and a // label naming one printable character, from '!' through '~' in
        // character-code order. The space has no line here and appears only in the map below.
        // Several literal boundaries fall in the middle of a number, such as "{3, 750" and "}", so
        // an edit must read the joined text, not a single piece.
        String charTable = "   \n\t{3, 15}, \t\t// ! \n\t{5, 30}, \t\t// \" \n\t{9, 45}, \t\t// # \n\t{8, 75}, \t\t// $\n\t{10, 90}, \t\t// % \n\t{9, 120}, \t\t// & \n\t{2, 150}, \t\t// ' \n\t{4, 165}, "
        + "\t\t// ( \n\t{4, 180}, \t\t// ) \n\t{6, 195}, \t\t// * \n\t{7, 210}, \t\t// + \n\t{2, 225}, \t\t// , \n\t{6, 240},"
        + " \t\t// - \n\t{2, 255}, \t\t// . \n\t{7, 270}, \t\t// / \n\t{8, 285}, \t\t// "
        + "0\n\t{8, 300}, \t\t// 1\n\t{8, 315}, \t\t// 2\n\t{8, 330}, \t\t// 3\n\t{8, 345}, \t\t// 4"
        + " \n\t{8, 360}, \t\t// 5\n\t{8, 375}, \t\t// 6\n\t{8, 390}, \t\t// 7\n\t{8, 405}, \t\t// 8\n\t{8, 420}, "
        + "\t\t// 9\n\t{2, 435}, \t\t// : \n\t{2, 450}, \t\t// ; \n\t{5, 465}, \t\t// < \n\t{6, 480}, \t\t"
        + "// = \n\t{5, 495}, \t\t// > \n\t{7, 510}, \t\t// ? \n\t{12, 525}, \t\t// @ \n\t{10, 555},"
        + " \t\t// A \n\t{9, 585}, \t\t// B \n\t{8, 615}, \t\t// C \n\t{9, 630}, \t\t// D \n\t{8, 660},"
        + " \t\t// E \n\t{8, 675}, \t\t// F \n\t{9, 690}, \t\t// G \n\t{9, 720}, \t\t// H \n\t{3, 750"
        + "}, \t\t// I \n\t{6, 765}, \t\t// J \n\t{9, 780}, \t\t// K \n\t{8, 810}, \t\t// L \n\t{10, 8"
        + "25}, \t\t// M \n\t{9, 855}, \t\t// N \n\t{9, 885}, \t\t// O \n\t{9, 915}, \t\t// P \n\t{9,"
        + " 945}, \t\t// Q \n\t{9, 975}, \t\t// R \n\t{8, 1005}, \t\t// S \n\t{8, 1020}, \t\t// T \n\t"
        + "{9, 1035}, \t\t// U \n\t{9, 1065}, \t\t// V \n\t{13, 1095}, \t\t// W \n\t{9, 1125}, \t\t//"
        + " X \n\t{9, 1155}, \t\t// Y \n\t{8, 1185}, \t\t// Z \n\t{4, 1200}, \t\t// [ \n\t{7, 1215},"
        + " \t\t// \\\n\t{4, 1230}, \t\t// ] \n\t{6, 1245}, \t\t// ^ \n\t{7, 1260}, \t\t// _ \n\t{4,"
        + " 1275}, \t\t// ` \n\t{7, 1290}, \t\t// a \n\t{7, 1305}, \t\t// b \n\t{7, 1320}, \t\t// c"
        + " \n\t{7, 1335}, \t\t// d \n\t{7, 1350}, \t\t// e \n\t{4, 1365}, \t\t// f \n\t{7, 1380}, \t"
        + "\t// g \n\t{7, 1395}, \t\t// h \n\t{3, 1410}, \t\t// i \n\t{4, 1425}, \t\t// j \n\t{8, 14"
        + "40}, \t\t// k \n\t{4, 1455}, \t\t// l \n\t{12, 1470}, \t\t// m \n\t{7, 1500}, \t\t// n \n\t"
        + "{7, 1515}, \t\t// o \n\t{7, 1530}, \t\t// p \n\t{7, 1545}, \t\t// q \n\t{6, 1560}, \t\t"
        + "// r \n\t{7, 1575}, \t\t// s \n\t{4, 1590}, \t\t// t \n\t{7, 1605}, \t\t// u \n\t{7, 1620}"
        + ", \t\t// v \n\t{11, 1635}, \t\t// w \n\t{7, 1665}, \t\t// x \n\t{7, 1680}, \t\t// y \n\t"
        + "{7, 1695}, \t\t// z \n\t{5, 1710}, \t\t// { \n\t{3, 1725}, \t\t// | \n\t{5, 1740}, \t\t// } \n\t{"
        + "7, 1755}, \t\t// ~ \n";
        // Declared as a raw Map so the same variable can take each later size's map; every map
        // pairs the space and ten non-ASCII characters (three currency signs, six umlauts and
        // sharp s) with a Double. The (double) casts are autoboxed to Double, the same type the
        // Double.valueOf calls produce.
        Map specialWidths = MapsKt.mapOf(
            TuplesKt.to(' ', (double) 2),
            TuplesKt.to('€', Double.valueOf((double) 8)),
            TuplesKt.to('£', Double.valueOf((double) 8)),
            TuplesKt.to('¥', Double.valueOf((double) 9)),
            TuplesKt.to('Ä', Double.valueOf((double) 10)),
            TuplesKt.to('Ö', Double.valueOf((double) 9)),
            TuplesKt.to('Ü', Double.valueOf((double) 9)),
            TuplesKt.to('ä', Double.valueOf((double) 7)),
            TuplesKt.to('ö', Double.valueOf((double) 7)),
            TuplesKt.to('ü', Double.valueOf((double) 7)),
            TuplesKt.to('ß', Double.valueOf((double) 7))
        );

        // The constructor receives the current string and map objects; later reassignments of
        // charTable and specialWidths point those locals at new objects and leave these arguments
        // as they were.
        charInfo11 = new FontCharacterInfo(
            charTable,
            specialWidths,
            5.0);
        
        // Table for 17 points. From ':' onward the second number is written as a sum such as
        // 966+23; it is text inside a string literal, so Java never adds it up and the plus sign
        // reaches FontCharacterInfo as written.
        charTable = "\n\t{3, 23}, \t\t// ! \n\t{7, 46}, \t\t// \" \n\t{14, 69}, \t\t// # \n\t{12, 115}"
        + ", \t\t// $\n\t{15, 161}, \t\t// % \n\t{14, 207}, \t\t// & \n\t{3, 253}, \t\t// ' \n\t{7, "
        + "276}, \t\t// ( \n\t{7, 299}, \t\t// ) \n\t{9, 322}, \t\t// * \n\t{10, 368}, \t\t// + \n\t"
        + "{4, 414}, \t\t// , \n\t{8, 437}, \t\t// - \n\t{4, 460}, \t\t// . \n\t{10, 483}, \t\t// "
        + "/ \n\t{12, 529}, \t\t// 0\n\t{12, 575}, \t\t// 1\n\t{12, 621}, \t\t// 2\n\t{12, 667}, \t\t"
        + "// 3\n\t{12, 713}, \t\t// 4 \n\t{12, 759}, \t\t// 5\n\t{12, 805}, \t\t// 6\n\t{12, 851},"
        + " \t\t// 7\n\t{12, 897}, \t\t// 8\n\t{12, 943}, \t\t// 9\n\t{4, 966+23}, \t\t// : \n\t{4, 98"
        + "9+23}, \t\t// ; \n\t{8, 1012+23}, \t\t// < \n\t{8, 1035+23}, \t\t// = \n\t{8, 1058+23},"
        + " \t\t// > \n\t{10, 1081+23}, \t\t// ? \n\t{18, 1127+23}, \t\t// @ \n\t{14, 1196+23}, \t"
        + "\t// A \n\t{12, 1242+23}, \t\t// B \n\t{12, 1288+23}, \t\t// C \n\t{12, 1334+23}, \t\t"
        + "// D \n\t{12, 1380+23}, \t\t// E \n\t{11, 1426+23}, \t\t// F \n\t{12, 1472+23}, \t\t//"
        + " G \n\t{13, 1518+23}, \t\t// H \n\t{3, 1564+23}, \t\t// I \n\t{10, 1587+23}, \t\t// J \n\t"
        + "{13, 1633+23}, \t\t// K \n\t{12, 1679+23}, \t\t// L \n\t{15, 1725+23}, \t\t// M \n\t{13, "
        + "1771+23}, \t\t// N \n\t{12, 1817+23}, \t\t// O \n\t{12, 1863+23}, \t\t// P \n\t{13, 1909+"
        + "23}, \t\t// Q \n\t{13, 1955+23}, \t\t// R \n\t{13, 2001+23}, \t\t// S \n\t{12, 2047+23},"
        + " \t\t// T \n\t{12, 2093+23}, \t\t// U \n\t{13, 2139+23}, \t\t// V \n\t{20, 2185+23}, \t\t"
        + "// W \n\t{13, 2254+23}, \t\t// X \n\t{13, 2300+23}, \t\t// Y \n\t{12, 2346+23}, \t\t// Z "
        + "\n\t{5, 2392+23}, \t\t// [ \n\t{11, 2415+23}, \t\t// \\\n\t{6, 2461+23}, \t\t// ] \n\t{9, 2"
        + "484+23}, \t\t// ^ \n\t{10, 2530+23}, \t\t// _ \n\t{6, 2576+23}, \t\t// ` \n\t{11, 2599+23"
        + "}, \t\t// a \n\t{10, 2645+23}, \t\t// b \n\t{11, 2691+23}, \t\t// c \n\t{11, 2737+23}, \t"
        + "\t// d \n\t{11, 2783+23}, \t\t// e \n\t{7, 2829+23}, \t\t// f \n\t{11, 2852+23}, \t\t// "
        + "g \n\t{10, 2898+23}, \t\t// h \n\t{3, 2944+23}, \t\t// i \n\t{5, 2967+23}, \t\t// j \n\t{1"
        + "1, 2990+23}, \t\t// k \n\t{5, 3036+23}, \t\t// l \n\t{17, 3059+23}, \t\t// m \n\t{10, 3128"
        + "+23}, \t\t// n \n\t{11, 3174+23}, \t\t// o \n\t{10, 3220+23}, \t\t// p \n\t{11, 3266+23},"
        + " \t\t// q \n\t{8, 3312+23}, \t\t// r \n\t{11, 3335+23}, \t\t// s \n\t{6, 3381+23}, \t\t"
        + "// t \n\t{10, 3404+23}, \t\t// u \n\t{11, 3450+23}, \t\t// v \n\t{17, 3496+23}, \t\t// "
        + "w \n\t{11, 3565+23}, \t\t// x \n\t{11, 3611+23}, \t\t// y \n\t{10, 3657+23}, \t\t// z \n\t"
        + "{7, 3703+23}, \t\t// { \n\t{3, 3726+23}, \t\t// | \n\t{8, 3749+23}, \t\t// } \n\t{9, 3772+2"
        + "3}, \t\t// ~ \n";
        // mapOf builds a new map, so charInfo11 keeps its own 11-point widths after this
        // reassignment.
        specialWidths = MapsKt.mapOf(
            TuplesKt.to(' ', (double) 3),
            TuplesKt.to('€',  (double) 13),
            TuplesKt.to('£', (double) 13),
            TuplesKt.to('¥', (double) 13),
            TuplesKt.to('Ä', (double) 14),
            TuplesKt.to('Ö', (double) 12),
            TuplesKt.to('Ü', (double) 12),
            TuplesKt.to('ä', (double) 11),
            TuplesKt.to('ö', (double) 11),
            TuplesKt.to('ü', (double) 10),
            TuplesKt.to('ß', (double) 10)
        );
        // Third argument 6.0; across the eight sets this value rises with point size, from 5.0 at
        // 11 points to 19.0 at 52.
        charInfo17 = new FontCharacterInfo(
            charTable,
            specialWidths,
            6.0);

        // Table for 22 points, with the same line layout; from ':' onward the second numbers are
        // written as sums ending in +29, again as plain text.
        charTable = "\n\t{3, 29}, \t\t// ! \n\t{6, 58}, \t\t// \" \n\t{14, 87}, \t\t// # \n\t{12, 145}"
        + ", \t\t// $\n\t{16, 203}, \t\t// % \n\t{15, 261}, \t\t// & \n\t{3, 319}, \t\t// ' \n\t{6, 3"
        + "48}, \t\t// ( \n\t{6, 377}, \t\t// ) \n\t{10, 406}, \t\t// * \n\t{10, 464}, \t\t// + \n\t"
        + "{2, 522}, \t\t// , \n\t{8, 551}, \t\t// - \n\t{2, 580}, \t\t// . \n\t{10, 609}, \t\t// / "
        + "\n\t{14, 667}, \t\t// 0\n\t{14, 725}, \t\t// 1\n\t{14, 783}, \t\t// 2\n\t{14, 841}, \t\t//"
        + " 3\n\t{14, 899}, \t\t// 4\n\t{14, 957}, \t\t// 5\n\t{14, 1015}, \t\t// 6\n\t{14, 1073}, \t"
        + "\t// 7\n\t{14, 1131}, \t\t// 8\n\t{14, 1189}, \t\t// 9\n\t{2, 1218+29}, \t\t// : \n\t{2, 124"
        + "7+29}, \t\t// ; \n\t{9, 1276+29}, \t\t// < \n\t{8, 1334+29}, \t\t// = \n\t{9, 1363+29},"
        + " \t\t// > \n\t{10, 1421+29}, \t\t// ? \n\t{19, 1479+29}, \t\t// @ \n\t{14, 1566+29}, \t\t"
        + "// A \n\t{12, 1624+29}, \t\t// B \n\t{12, 1682+29}, \t\t// C \n\t{12, 1740+29}, \t\t// D"
        + " \n\t{11, 1798+29}, \t\t// E \n\t{11, 1856+29}, \t\t// F \n\t{12, 1914+29}, \t\t// G \n\t"
        + "{12, 1972+29}, \t\t// H \n\t{3, 2030+29}, \t\t// I \n\t{9, 2059+29}, \t\t// J \n\t{13, 2117"
        + "+29}, \t\t// K \n\t{11, 2175+29}, \t\t// L \n\t{15, 2233+29}, \t\t// M \n\t{13, 2291+29}, "
        + "\t\t// N \n\t{12, 2349+29}, \t\t// O \n\t{12, 2407+29}, \t\t// P \n\t{14, 2465+29}, \t\t"
        + "// Q \n\t{13, 2523+29}, \t\t// R \n\t{13, 2581+29}, \t\t// S \n\t{12, 2639+29}, \t\t// T"
        + " \n\t{12, 2697+29}, \t\t// U \n\t{14, 2755+29}, \t\t// V \n\t{20, 2813+29}, \t\t// W \n\t"
        + "{14, 2900+29}, \t\t// X \n\t{13, 2958+29}, \t\t// Y \n\t{11, 3016+29}, \t\t// Z \n\t{5, 307"
        + "4+29}, \t\t// [ \n\t{9, 3103+29}, \t\t// \\\n\t{5, 3161+29}, \t\t// ] \n\t{9, 3190+29}, \t"
        + "\t// ^ \n\t{10, 3248+29}, \t\t// _ \n\t{5, 3306+29}, \t\t// ` \n\t{11, 3335+29}, \t\t// a"
        + " \n\t{10, 3393+29}, \t\t// b \n\t{10, 3451+29}, \t\t// c \n\t{10, 3509+29}, \t\t// d \n\t"
        + "{10, 3567+29}, \t\t// e \n\t{7, 3625+29}, \t\t// f \n\t{10, 3654+29}, \t\t// g \n\t{10, 371"
        + "2+29}, \t\t// h \n\t{3, 3770+29}, \t\t// i \n\t{5, 3799+29}, \t\t// j \n\t{11, 3828+29}, \t"
        + "\t// k \n\t{5, 3886+29}, \t\t// l \n\t{18, 3915+29}, \t\t// m \n\t{10, 4002+29}, \t\t// "
        + "n \n\t{10, 4060+29}, \t\t// o \n\t{10, 4118+29}, \t\t// p \n\t{10, 4176+29}, \t\t// q \n\t"
        + "{8, 4234+29}, \t\t// r \n\t{10, 4263+29}, \t\t// s \n\t{6, 4321+29}, \t\t// t \n\t{10, 4350"
        + "+29}, \t\t// u \n\t{11, 4408+29}, \t\t// v \n\t{18, 4466+29}, \t\t// w \n\t{11, 4553+29}, "
        + "\t\t// x \n\t{11, 4611+29}, \t\t// y \n\t{10, 4669+29}, \t\t// z \n\t{7, 4727+29}, \t\t"
        + "// { \n\t{3, 4756+29}, \t\t// | \n\t{6, 4785+29}, \t\t// } \n\t{10, 4814+29}, \t\t// "
        + "~\n";
        // Space keeps the 17-point value of 3 while the other ten entries grow.
        specialWidths = MapsKt.mapOf(
            TuplesKt.to(' ', (double) 3),
            TuplesKt.to('€', (double) 16),
            TuplesKt.to('£', (double) 16),
            TuplesKt.to('¥', (double) 16),
            TuplesKt.to('Ä', (double) 18),
            TuplesKt.to('Ö', (double) 16),
            TuplesKt.to('Ü', (double) 16),
            TuplesKt.to('ä', (double) 12),
            TuplesKt.to('ö', (double) 13),
            TuplesKt.to('ü', (double) 13),
            TuplesKt.to('ß', (double) 13)
        );
        // After this statement charTable still holds the 22-point string; the four larger sets
        // pass their table literals straight into the constructor instead.
        charInfo22 = new FontCharacterInfo(charTable,
            specialWidths,
            8.0);
        
        // Built before its constructor call this time, because the next statement passes
        // specialWidths along with an inline table.
        specialWidths = MapsKt.mapOf(
            TuplesKt.to(' ', (double) 4),
            TuplesKt.to('€', (double) 19),
            TuplesKt.to('£', (double) 18),
            TuplesKt.to('¥', (double) 19),
            TuplesKt.to('Ä', (double) 22),
            TuplesKt.to('Ö', (double) 18),
            TuplesKt.to('Ü', (double) 18),
            TuplesKt.to('ä', (double) 15),
            TuplesKt.to('ö', (double) 16),
            TuplesKt.to('ü', (double) 15),
            TuplesKt.to('ß', (double) 15)
        );
        // Table for 26 points passed inline; from ':' onward the second numbers are sums ending in
        // +350 inside the string.
        charInfo26 = new FontCharacterInfo(
        "\n\t{5, 35}, \t\t// ! \n\t{10, 70}, \t\t// \" \n\t{20, 140}, \t\t// # \n\t{17, 245}, "
            + "\t\t// $ \n\t{21, 350}, \t\t// % \n\t{21, 455}, \t\t// & \n\t{5, 560}, \t\t// ' \n\t{9, 5"
            + "95}, \t\t// ( \n\t{9, 665}, \t\t// ) \n\t{14, 735}, \t\t// * \n\t{15, 805}, \t\t// + "
            + "\n\t{5, 875}, \t\t// , \n\t{12, 910}, \t\t// - \n\t{5, 980}, \t\t// . \n\t{16, 1015}, \t"
            + "\t// / \n\t{17, 1085}, \t\t// 0\n\t{17, 1190}, \t\t// 1\n\t{17, 1295}, \t\t// 2\n\t{17,"
            + " 1400}, \t\t// 3\n\t{17, 1505}, \t\t// 4 \n\t{17, 1610}, \t\t// 5\n\t{17, 1715}, \t\t//"
            + " 6\n\t{17, 1820}, \t\t// 7\n\t{17, 1925}, \t\t// 8\n\t{17, 2030}, \t\t// 9\n\t{5, 1785+"
            + "350}, \t\t// : \n\t{5, 1820+350}, \t\t// ; \n\t{12, 1855+350}, \t\t// < \n\t{13, 1925+3"
            + "50}, \t\t// = \n\t{12, 1995+350}, \t\t// > \n\t{14, 2065+350}, \t\t// ? \n\t{27, 2135+3"
            + "50}, \t\t// @ \n\t{22, 2275+350}, \t\t// A \n\t{18, 2380+350}, \t\t// B \n\t{18, 2485+3"
            + "50}, \t\t// C \n\t{18, 2590+350}, \t\t// D \n\t{17, 2695+350}, \t\t// E \n\t{17, 2800+3"
            + "50}, \t\t// F \n\t{18, 2905+350}, \t\t// G \n\t{19, 3010+350}, \t\t// H \n\t{5, 3115+35"
            + "0}, \t\t// I \n\t{15, 3150+350}, \t\t// J \n\t{20, 3220+350}, \t\t// K \n\t{17, 3325+35"
            + "0}, \t\t// L \n\t{22, 3430+350}, \t\t// M \n\t{19, 3535+350}, \t\t// N \n\t{18, 3640+35"
            + "0}, \t\t// O \n\t{18, 3745+350}, \t\t// P \n\t{20, 3850+350}, \t\t// Q \n\t{19, 3955+"
            + "350}, \t\t// R \n\t{19, 4060+350}, \t\t// S \n\t{18, 4165+350}, \t\t// T \n\t{18, 4270+"
            + "350}, \t\t// U \n\t{20, 4375+350}, \t\t// V \n\t{29, 4480+350}, \t\t// W \n\t{19, 4620+3"
            + "50}, \t\t// X \n\t{19, 4725+350}, \t\t// Y \n\t{17, 4830+350}, \t\t// Z \n\t{8, 4935+35"
            + "0}, \t\t// [ \n\t{15, 4970+350}, \t\t// \\\n\t{7, 5040+350}, \t\t// ] \n\t{14, 5075+350}"
            + ", \t\t// ^ \n\t{15, 5145+350}, \t\t// _ \n\t{7, 5215+350}, \t\t// ` \n\t{15, 5250+350}"
            + ", \t\t// a \n\t{15, 5320+350}, \t\t// b \n\t{15, 5390+350}, \t\t// c \n\t{15, 5460+350"
            + "}, \t\t// d \n\t{16, 5530+350}, \t\t// e \n\t{10, 5600+350}, \t\t// f \n\t{15, 5670+35"
            + "0}, \t\t// g \n\t{15, 5740+350}, \t\t// h \n\t{4, 5810+350}, \t\t// i \n\t{8, 5845+350"
            + "}, \t\t// j \n\t{16, 5880+350}, \t\t// k \n\t{7, 5950+350}, \t\t// l \n\t{25, 5985+350"
            + "}, \t\t// m \n\t{15, 6125+350}, \t\t// n \n\t{16, 6195+350}, \t\t// o \n\t{15, 6265+35"
            + "0}, \t\t// p \n\t{15, 6335+350}, \t\t// q \n\t{13, 6405+350}, \t\t// r \n\t{16, 6475+3"
            + "50}, \t\t// s \n\t{9, 6545+350}, \t\t// t \n\t{15, 6615+350}, \t\t// u \n\t{17, 6685+35"
            + "0}, \t\t// v \n\t{26, 6790+350}, \t\t// w \n\t{17, 6930+350}, \t\t// x \n\t{16, 7035+3"
            + "50}, \t\t// y \n\t{14, 7105+350}, \t\t// z \n\t{11, 7175+350}, \t\t// { \n\t{5, 7245+35"
            + "0}, \t\t// | \n\t{10, 7280+350}, \t\t// } \n\t{15, 7350+350}, \t\t// ~ \n",
        specialWidths,
        10.0);
        // Written with double literals such as 5.0, which autobox to Double just like the casts
        // above.
        specialWidths = MapsKt.mapOf(
            TuplesKt.to(' ', 5.0),
            TuplesKt.to('€', 22.0),
            TuplesKt.to('£', 21.0),
            TuplesKt.to('¥', 21.0),
            TuplesKt.to('Ä', 25.0),
            TuplesKt.to('Ö', 21.0),
            TuplesKt.to('Ü', 21.0),
            TuplesKt.to('ä', 17.0),
            TuplesKt.to('ö', 17.0),
            TuplesKt.to('ü', 17.0),
            TuplesKt.to('ß', 17.0)
        );
        // Table for 30 points; from ':' onward the sums end in +40. Third argument 11.0.
        charInfo30 = new FontCharacterInfo(
        "\n\t{6, 40}, \t\t// ! \n\t{11, 80}, \t\t// \" \n\t{23, 160}, \t\t// # \n\t{20, 280}, "
            + "\t\t// $\n\t{25, 400}, \t\t// % \n\t{23, 560}, \t\t// & \n\t{5, 680}, \t\t// ' \n\t{10, 7"
            + "20}, \t\t// ( \n\t{11, 800}, \t\t// ) \n\t{16, 880}, \t\t// * \n\t{17, 960}, \t\t// + "
            + "\n\t{6, 1080}, \t\t// , \n\t{14, 1120}, \t\t// - \n\t{6, 1200}, \t\t// . \n\t{18, 1240}"
            + ", \t\t// / \n\t{20, 1360}, \t\t// 0\n\t{20, 1480}, \t\t\t// 1\n\t{20, 1600}, \t\t// 2"
            + "\n\t{20, 1720}, \t\t// 3\n\t{20, 1840}, \t\t// 4\n\t{20, 1960}, \t\t// 5\n\t{20, 2080},"
            + " \t\t// 6\n\t{20, 2200}, \t\t// 7\n\t{20, 2320}, \t\t// 8\n\t{20, 2440}, \t\t// 9\n\t{"
            + "6, 2520+40}, \t\t// : \n\t{6, 2560+40}, \t\t// ; \n\t{13, 2600+40}, \t\t// < \n\t{14, 2"
            + "680+40}, \t\t// = \n\t{13, 2760+40}, \t\t// > \n\t{16, 2840+40}, \t\t// ? \n\t{31, 2920"
            + "+40}, \t\t// @ \n\t{25, 3080+40}, \t\t// A \n\t{20, 3240+40}, \t\t// B \n\t{20, 3360+40"
            + "}, \t\t// C \n\t{20, 3480+40}, \t\t// D \n\t{19, 3600+40}, \t\t// E \n\t{18, 3720+40}, "
            + "\t\t// F \n\t{21, 3840+40}, \t\t// G \n\t{21, 3960+40}, \t\t// H \n\t{5, 4080+40}, \t"
            + "\t// I \n\t{17, 4120+40}, \t\t// J \n\t{22, 4240+40}, \t\t// K \n\t{19, 4360+40}, \t\t"
            + "// L \n\t{25, 4480+40}, \t\t// M \n\t{22, 4640+40}, \t\t// N \n\t{21, 4760+40}, \t\t//"
            + " O \n\t{20, 4880+40}, \t\t// P \n\t{23, 5000+40}, \t\t// Q \n\t{21, 5120+40}, \t\t// R"
            + " \n\t{21, 5240+40}, \t\t// S \n\t{21, 5360+40}, \t\t// T \n\t{21, 5480+40}, \t\t// U \n"
            + "\t{23, 5600+40}, \t\t// V \n\t{33, 5720+40}, \t\t// W \n\t{22, 5920+40}, \t\t// X \n\t"
            + "{21, 6040+40}, \t\t// Y \n\t{19, 6160+40}, \t\t// Z \n\t{8, 6280+40}, \t\t// [ \n\t{17, 6"
            + "320+40}, \t\t// \\\n\t{8, 6440+40}, \t\t// ] \n\t{16, 6480+40}, \t\t// ^ \n\t{17, 6560+4"
            + "0}, \t\t// _ \n\t{9, 6680+40}, \t\t// ` \n\t{17, 6760+40}, \t\t// a \n\t{17, 6880+40}, "
            + "\t\t// b \n\t{16, 7000+40}, \t\t// c \n\t{17, 7080+40}, \t\t// d \n\t{17, 7200+40}, \t"
            + "\t// e \n\t{11, 7320+40}, \t\t// f \n\t{17, 7400+40}, \t\t// g \n\t{17, 7520+40}, \t\t"
            + "// h \n\t{5, 7640+40}, \t\t// i \n\t{9, 7680+40}, \t\t// j \n\t{19, 7760+40}, \t\t// "
            + "k \n\t{8, 7880+40}, \t\t// l \n\t{29, 7920+40}, \t\t// m \n\t{17, 8080+40}, \t\t// n \n\t"
            + "{17, 8200+40}, \t\t// o \n\t{17, 8320+40}, \t\t// p \n\t{17, 8440+40}, \t\t// q \n\t{15,"
            + " 8560+40}, \t\t// r \n\t{18, 8640+40}, \t\t// s \n\t{10, 8760+40}, \t\t// t \n\t{17, 8840"
            + "+40}, \t\t// u \n\t{19, 8960+40}, \t\t// v \n\t{29, 9080+40}, \t\t// w \n\t{18, 9240+40"
            + "}, \t\t// x \n\t{19, 9360+40}, \t\t// y \n\t{16, 9480+40}, \t\t// z \n\t{12, 9560+40}"
            + ", \t\t// { \n\t{5, 9640+40}, \t\t// | \n\t{12, 9680+40}, \t\t// } \n\t{16, 9760+40}, "
            + "\t\t// ~ \n",
        specialWidths,
        11.0);
        // Map for 34 points; space grows to 6.0.
        specialWidths = MapsKt.mapOf(
            TuplesKt.to(' ', 6.0),
            TuplesKt.to('€', 25.0),
            TuplesKt.to('£', 24.0),
            TuplesKt.to('¥', 24.0),
            TuplesKt.to('Ä', 28.0),
            TuplesKt.to('Ö', 24.0),
            TuplesKt.to('Ü', 23.0),
            TuplesKt.to('ä', 20.0),
            TuplesKt.to('ö', 20.0),
            TuplesKt.to('ü', 19.0),
            TuplesKt.to('ß', 19.0)
        );
        // Table for 34 points; from ':' onward the sums end in +45. Third argument 12.0.
        charInfo34 = new FontCharacterInfo(
        "\n\t{5, 45}, \t\t// ! \n\t{12, 90}, \t\t// \" \n\t{26, 180}, \t\t// # \n\t{23, 360}, "
            + "\t\t// $\n\t{28, 495}, \t\t// % \n\t{26, 675}, \t\t// & \n\t{5, 855}, \t\t// ' \n\t{12, 90"
            + "0}, \t\t// ( \n\t{11, 990}, \t\t// ) \n\t{18, 1080}, \t\t// * \n\t{19, 1215}, \t\t// + "
            + "\n\t{5, 1350}, \t\t// , \n\t{15, 1395}, \t\t// - \n\t{5, 1485}, \t\t// . \n\t{20, 1530}"
            + ", \t\t// / \n\t{21, 1665}, \t\t// 0\n\t{21, 1800}, \t\t// 1\n\t{21, 1935}, \t\t// 2"
            + "\n\t{21, 2070}, \t\t// 3\n\t{21, 2205}, \t\t// 4 \n\t{21, 2340}, \t\t// 5\n\t{21, 2475},"
            + " \t\t// 6\n\t{21, 2610}, \t\t// 7\n\t{21, 2745}, \t\t// 8\n\t{21, 2880}, \t\t// 9\n\t{"
            + "5, 2970+45}, \t\t// : \n\t{5, 3015+45}, \t\t// ; \n\t{15, 3060+45}, \t\t// < \n\t{16, 3"
            + "150+45}, \t\t// = \n\t{15, 3240+45}, \t\t// > \n\t{17, 3330+45}, \t\t// ? \n\t{35, 3465"
            + "+45}, \t\t// @ \n\t{28, 3690+45}, \t\t// A \n\t{23, 3870+45}, \t\t// B \n\t{23, 4005+45"
            + "}, \t\t// C \n\t{23, 4140+45}, \t\t// D \n\t{21, 4275+45}, \t\t// E \n\t{21, 4410+45}, "
            + "\t\t// F \n\t{24, 4545+45}, \t\t// G \n\t{24, 4680+45}, \t\t// H \n\t{5, 4815+45}, \t"
            + "\t// I \n\t{19, 4860+45}, \t\t// J \n\t{25, 4995+45}, \t\t// K \n\t{21, 5175+45}, \t\t"
            + "// L \n\t{28, 5310+45}, \t\t// M \n\t{25, 5490+45}, \t\t// N \n\t{24, 5670+45}, \t\t//"
            + " O \n\t{23, 5805+45}, \t\t// P \n\t{27, 5940+45}, \t\t// Q \n\t{24, 6120+45}, \t\t// R"
            + " \n\t{24, 6255+45}, \t\t// S \n\t{23, 6390+45}, \t\t// T \n\t{23, 6525+45}, \t\t// U \n"
            + "\t{26, 6660+45}, \t\t// V \n\t{37, 6840+45}, \t\t// W \n\t{25, 7065+45}, \t\t// X \n\t"
            + "{24, 7245+45}, \t\t// Y \n\t{21, 7380+45}, \t\t// Z \n\t{10, 7515+45}, \t\t// [ \n\t{20, 7"
            + "605+45}, \t\t// \\\n\t{9, 7740+45}, \t\t// ] \n\t{18, 7830+45}, \t\t// ^ \n\t{19, 7965+45"
            + "}, \t\t// _ \n\t{10, 8100+45}, \t\t// ` \n\t{20, 8190+45}, \t\t// a \n\t{19, 8325+45}, "
            + "\t\t// b \n\t{19, 8460+45}, \t\t// c \n\t{19, 8595+45}, \t\t// d \n\t{19, 8730+45}, \t"
            + "\t// e \n\t{12, 8865+45}, \t\t// f \n\t{19, 8955+45}, \t\t// g \n\t{19, 9090+45}, \t\t"
            + "// h \n\t{5, 9225+45}, \t\t// i \n\t{10, 9270+45}, \t\t// j \n\t{20, 9360+45}, \t\t// "
            + "k \n\t{8, 9495+45}, \t\t// l \n\t{32, 9540+45}, \t\t// m \n\t{19, 9720+45}, \t\t// n \n\t"
            + "{20, 9855+45}, \t\t// o \n\t{19, 9990+45}, \t\t// p \n\t{19, 10125+45}, \t\t// q \n\t{16"
            + ", 10260+45}, \t\t// r \n\t{20, 10350+45}, \t\t// s \n\t{11, 10485+45}, \t\t// t \n\t{19,"
            + " 10575+45}, \t\t// u \n\t{21, 10710+45}, \t\t// v \n\t{32, 10845+45}, \t\t// w \n\t{21, 1"
            + "1025+45}, \t\t// x \n\t{21, 11160+45}, \t\t// y \n\t{18, 11295+45}, \t\t// z \n\t{13, 11"
            + "430+45}, \t\t// { \n\t{5, 11520+45}, \t\t// | \n\t{13, 11565+45}, \t\t// } \n\t{18, 1165"
            + "5+45}, \t\t// ~ \n",
        specialWidths,
        12.0);
        // Map for 40 points; space grows to 7.0.
        specialWidths = MapsKt.mapOf(
            TuplesKt.to(' ', 7.0),
            TuplesKt.to('€', 29.0),
            TuplesKt.to('£', 29.0),
            TuplesKt.to('¥', 30.0),
            TuplesKt.to('Ä', 34.0),
            TuplesKt.to('Ö', 28.0),
            TuplesKt.to('Ü', 29.0),
            TuplesKt.to('ä', 23.0),
            TuplesKt.to('ö', 25.0),
            TuplesKt.to('ü', 24.0),
            TuplesKt.to('ß', 24.0)
        );
        // Table for 40 points; from ':' onward the sums end in +477. Third argument 15.0.
        charInfo40 = new FontCharacterInfo(
        "\n\t{8, 53}, \t\t// ! \n\t{16, 106}, \t\t// \" \n\t{31, 212}, \t\t// # \n\t{27, 424}, "
            + "\t\t// $\n\t{33, 636}, \t\t// % \n\t{32, 901}, \t\t// & \n\t{7, 1113}, \t\t// ' \n\t{14, 1"
            + "166}, \t\t// ( \n\t{14, 1272}, \t\t// ) \n\t{22, 1378}, \t\t// * \n\t{23, 1537}, \t\t// "
            + "+ \n\t{8, 1696}, \t\t// , \n\t{20, 1749}, \t\t// - \n\t{8, 1908}, \t\t// . \n\t{24, 1961}"
            + ", \t\t// / \n\t{27, 2120}, \t\t// 0\n\t{27, 2332}, \t\t// 1\n\t{27, 2544}, \t\t// 2"
            + "\n\t{27, 2756}, \t\t// 3\n\t{27, 2968}, \t\t// 4 \n\t{27, 3180}, \t\t// 5\n\t{27, 3392},"
            + " \t\t// 6\n\t{27, 3604}, \t\t// 7\n\t{27, 3816}, \t\t// 8\n\t{27, 4028}, \t\t// 9\n\t{"
            + "8, 3763+477}, \t\t// : \n\t{8, 3816+477}, \t\t// ; \n\t{19, 3869+477}, \t\t// < \n\t{19,"
            + " 4028+477}, \t\t// = \n\t{19, 4187+477}, \t\t// > \n\t{22, 4346+477}, \t\t// ? \n\t{41, 4"
            + "505+477}, \t\t// @ \n\t{34, 4823+477}, \t\t// A \n\t{28, 5088+477}, \t\t// B \n\t{28, 530"
            + "0+477}, \t\t// C \n\t{28, 5512+477}, \t\t// D \n\t{26, 5724+477}, \t\t// E \n\t{25, 5936+"
            + "477}, \t\t// F \n\t{28, 6148+477}, \t\t// G \n\t{28, 6360+477}, \t\t// H \n\t{7, 6572+477"
            + "}, \t\t// I \n\t{23, 6625+477}, \t\t// J \n\t{30, 6784+477}, \t\t// K \n\t{26, 6996+477}"
            + ", \t\t// L \n\t{34, 7208+477}, \t\t// M \n\t{29, 7473+477}, \t\t// N \n\t{28, 7685+477}"
            + ", \t\t// O \n\t{26, 7897+477}, \t\t// P \n\t{32, 8109+477}, \t\t// Q \n\t{29, 8321+477},"
            + " \t\t// R \n\t{29, 8533+477}, \t\t// S \n\t{29, 8745+477}, \t\t// T \n\t{29, 8957+477}, "
            + "\t\t// U \n\t{31, 9169+477}, \t\t// V \n\t{45, 9381+477}, \t\t// W \n\t{30, 9699+477}, "
            + "\t\t// X \n\t{30, 9911+477}, \t\t// Y \n\t{26, 10123+477}, \t\t// Z \n\t{12, 10335+477}"
            + ", \t\t// [ \n\t{24, 10441+477}, \t\t// \\\n\t{12, 10600+477}, \t\t// ] \n\t{21, 10706+4"
            + "77}, \t\t// ^ \n\t{24, 10865+477}, \t\t// _ \n\t{13, 11024+477}, \t\t// ` \n\t{23, 11130+"
            + "477}, \t\t// a \n\t{23, 11289+477}, \t\t// b \n\t{24, 11448+477}, \t\t// c \n\t{24, 11607"
            + "+477}, \t\t// d \n\t{24, 11766+477}, \t\t// e \n\t{16, 11925+477}, \t\t// f \n\t{24, 1203"
            + "1+477}, \t\t// g \n\t{24, 12190+477}, \t\t// h \n\t{7, 12349+477}, \t\t// i \n\t{11, 1240"
            + "2+477}, \t\t// j \n\t{25, 12508+477}, \t\t// k \n\t{12, 12720+477}, \t\t// l \n\t{40, 128"
            + "26+477}, \t\t// m \n\t{24, 13091+477}, \t\t// n \n\t{25, 13250+477}, \t\t// o \n\t{23, 13"
            + "462+477}, \t\t// p \n\t{24, 13621+477}, \t\t// q \n\t{20, 13780+477}, \t\t// r \n\t{25, 13"
            + "939+477}, \t\t// s \n\t{14, 14151+477}, \t\t// t \n\t{24, 14257+477}, \t\t// u \n\t{26, 14"
            + "416+477}, \t\t// v \n\t{39, 14628+477}, \t\t// w \n\t{25, 14893+477}, \t\t// x \n\t{24, 15"
            + "105+477}, \t\t// y \n\t{22, 15264+477}, \t\t// z \n\t{16, 15423+477}, \t\t// { \n\t{7, 15"
            + "529+477}, \t\t// | \n\t{16, 15582+477}, \t\t// } \n\t{22, 15688+477}, \t\t// ~ \n",
        specialWidths,
        15.0);
        // Map for 52 points; the space keeps the 40-point value of 7.0 while every other entry
        // grows.
        specialWidths = MapsKt.mapOf(
            TuplesKt.to(' ', 7.0),
            TuplesKt.to('€', 38.0),
            TuplesKt.to('£', 37.0),
            TuplesKt.to('¥', 38.0),
            TuplesKt.to('Ä', 43.0),
            TuplesKt.to('Ö', 36.0),
            TuplesKt.to('Ü', 37.0),
            TuplesKt.to('ä', 30.0),
            TuplesKt.to('ö', 31.0),
            TuplesKt.to('ü', 30.0),
            TuplesKt.to('ß', 30.0)
        );
        // Last of the eight sets, with sums ending in +770 and third argument 19.0; once this
        // assignment completes every charInfo field is set, so the constructor maps no size to
        // null.
        charInfo52 = new FontCharacterInfo(
        "\n\t{9, 70}, \t\t// ! \n\t{20, 210}, \t\t// \" \n\t{40, 420}, \t\t// # \n\t{35, 770}, "
            + "\t\t// $\n\t{43, 1120}, \t\t// % \n\t{42, 1540}, \t\t// & \n\t{9, 1960}, \t\t// ' \n\t{19,"
            + " 2100}, \t\t// ( \n\t{18, 2310}, \t\t// ) \n\t{28, 2520}, \t\t// * \n\t{29, 2800}, \t\t//"
            + " + \n\t{9, 3080}, \t\t// , \n\t{25, 3220}, \t\t// - \n\t{9, 3500}, \t\t// . \n\t{31, 3640"
            + "}, \t\t// / \n\t{34, 3920}, \t\t// 0\n\t{34, 4270}, \t\t// 1\n\t{34, 4620}, \t\t// 2"
            + "\n\t{34, 4970}, \t\t// 3\n\t{34, 5320}, \t\t// 4 \n\t{34, 5670}, \t\t// 5\n\t{34, 6020},"
            + " \t\t// 6\n\t{34, 6370}, \t\t// 7\n\t{34, 6720}, \t\t// 8\n\t{34, 7070}, \t\t// 9\n\t{"
            + "9, 6650+770}, \t\t// : \n\t{9, 6790+770}, \t\t// ; \n\t{25, 6930+770}, \t\t// < \n\t{24"
            + ", 7210+770}, \t\t// = \n\t{24, 7420+770}, \t\t// > \n\t{28, 7630+770}, \t\t// ? \n\t{53,"
            + " 7910+770}, \t\t// @ \n\t{43, 8400+770}, \t\t// A \n\t{36, 8820+770}, \t\t// B \n\t{36, 9"
            + "170+770}, \t\t// C \n\t{36, 9520+770}, \t\t// D \n\t{34, 9870+770}, \t\t// E \n\t{33, 102"
            + "20+770}, \t\t// F \n\t{37, 10570+770}, \t\t// G \n\t{37, 10920+770}, \t\t// H \n\t{9, 112"
            + "70+770}, \t\t// I \n\t{30, 11410+770}, \t\t// J \n\t{39, 11690+770}, \t\t// K \n\t{34, 12"
            + "040+770}, \t\t// L \n\t{44, 12390+770}, \t\t// M \n\t{38, 12810+770}, \t\t// N \n\t{36, 13"
            + "160+770}, \t\t// O \n\t{34, 13510+770}, \t\t// P \n\t{41, 13860+770}, \t\t// Q \n\t{38, 14"
            + "280+770}, \t\t// R \n\t{38, 14630+770}, \t\t// S \n\t{37, 14980+770}, \t\t// T \n\t{37, 15"
            + "330+770}, \t\t// U \n\t{40, 15680+770}, \t\t// V \n\t{58, 16030+770}, \t\t// W \n\t{39, 16"
            + "590+770}, \t\t// X \n\t{38, 16940+770}, \t\t// Y \n\t{33, 17290+770}, \t\t// Z \n\t{15, 17"
            + "640+770}, \t\t// [ \n\t{30, 17780+770}, \t\t// \\\n\t{15, 18060+770}, \t\t// ] \n\t{27, 18"
            + "200+770}, \t\t// ^ \n\t{30, 18480+770}, \t\t// _ \n\t{16, 18760+770}, \t\t// ` \n\t{30, 18"
            + "900+770}, \t\t// a \n\t{30, 19180+770}, \t\t// b \n\t{30, 19460+770}, \t\t// c \n\t{30, 19"
            + "740+770}, \t\t// d \n\t{31, 20020+770}, \t\t// e \n\t{19, 20300+770}, \t\t// f \n\t{30, 20"
            + "510+770}, \t\t// g \n\t{30, 20790+770}, \t\t// h \n\t{9, 21070+770}, \t\t// i \n\t{14, 212"
            + "10+770}, \t\t// j \n\t{33, 21350+770}, \t\t// k \n\t{15, 21700+770}, \t\t// l \n\t{51, 2184"
            + "0+770}, \t\t// m \n\t{30, 22330+770}, \t\t// n \n\t{31, 22610+770}, \t\t// o \n\t{30, 2289"
            + "0+770}, \t\t// p \n\t{30, 23170+770}, \t\t// q \n\t{26, 23450+770}, \t\t// r \n\t{31, 2373"
            + "0+770}, \t\t// s \n\t{17, 24010+770}, \t\t// t \n\t{30, 24220+770}, \t\t// u \n\t{33, 245"
            + "00+770}, \t\t// v \n\t{50, 24850+770}, \t\t// w \n\t{32, 25340+770}, \t\t// x \n\t{30, 256"
            + "20+770}, \t\t// y \n\t{28, 25900+770}, \t\t// z \n\t{21, 26180+770}, \t\t// { \n\t{9, 2639"
            + "0+770}, \t\t// | \n\t{21, 26530+770}, \t\t// } \n\t{28, 26740+770}, \t\t// ~ \n",
        specialWidths,
        19.0);
  }

}
