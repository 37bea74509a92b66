/*
 * Supplies per-size character metrics for the font named in fontName and serves them through the
 * TextLayout interface, so that wrapping, font-size fitting, measuring and justification can run
 * against it. A static initializer builds eight FontCharacterInfo tables, one for each point size
 * from 11 to 52. Each table takes three inputs: a text table covering '!' through '~', a map for
 * the space, currency signs and German umlauts, and one further number. Each instance keys those
 * shared tables by Size and keeps a sorted copy of the keys for getFontSizes. Every layout method
 * forwards to TextLayout.DefaultImpls with this instance, and equality and hashing depend on name,
 * family and the bold and italic flags.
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
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Instances carry no metric data of their own. The eight tables are static, so every instance
 * shares them, and charInfoBySize only places those same objects in a per-instance map. Because
 * name and family are constants, two instances can differ only in the bold and italic flags.
 */
public final class BahnschriftSemiLightFont implements TextLayout {
    /**
     * Singleton created once during class initialization. It has no fields or methods, and the
     * null argument selects its marker constructor.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Static tables, one for each supported point size. Each is assigned exactly once in the
     * static block below. The instance initializer of charInfoBySize reads them, and class
     * initialization finishes before any constructor runs, so they are already set by then.
     */
    private static final FontCharacterInfo table11;
    private static final FontCharacterInfo table17;
    private static final FontCharacterInfo table22;
    private static final FontCharacterInfo table26;
    private static final FontCharacterInfo table30;
    private static final FontCharacterInfo table34;
    private static final FontCharacterInfo table40;
    private static final FontCharacterInfo table52;
    /**
     * Constant for every instance. It is compared first in equals and is the starting value in
     * hashCode.
     */
    private final String fontName = "Bahnschrift_SemiLight";
    /**
     * Keys are SizeKt.points(n) for n = 11, 17, 22, 26, 30, 34, 40 and 52, each paired with the
     * static table of that size. A plain get on this map returns null for any Size that equals
     * none of these eight keys. The map is rebuilt per instance but points at the shared tables.
     */
    private final Map<Size, FontCharacterInfo> charInfoBySize = MapsKt.mapOf(TuplesKt.to(SizeKt.points(11), table11), TuplesKt.to(SizeKt.points(17), table17), TuplesKt.to(SizeKt.points(22), table22), TuplesKt.to(SizeKt.points(26), table26), TuplesKt.to(SizeKt.points(30), table30), TuplesKt.to(SizeKt.points(34), table34), TuplesKt.to(SizeKt.points(40), table40), TuplesKt.to(SizeKt.points(52), table52));
    /**
     * Must stay declared after charInfoBySize. Field initializers run top to bottom, and
     * getCharMetrics() returns charInfoBySize, so placing this line above it would pass a null key
     * set to sortedWith and make construction fail. The list is computed once, using
     * SizeComparator, and getFontSizes returns it unchanged.
     */
    private final List<Size> sortedSizes = CollectionsKt.sortedWith(getCharMetrics().keySet(), new SizeComparator<>());
    /**
     * Family value returned by getFontFamily. It takes part in equals and hashCode alongside the
     * name.
     */
    private final String variant = "01";
    /**
     * Flags read through isBold and isItalic and folded into equals and hashCode. Changing either
     * one changes how an instance compares and hashes.
     */
    private boolean bold;
    private boolean italic;

    static {
        Object companyInfoCompanion = FontCharacterInfo.companion;
        // Values for characters that the text table does not list, since that table only runs from
        // '!' to '~'. The keys are the space, the euro, pound and yen signs, and Ä, Ö, Ü, ä, ö, ü
        // and ß. Every later size repeats this same key set with its own values. For example, the
        // space goes 2.0, 3.0, 3.0, 4.0, 5.0, 6.0, 7.0, 7.0 across the eight sizes.
        Map<Character, Double> mapOf = MapsKt.mapOf(
                TuplesKt.to(' ', 2.0),
                TuplesKt.to('\u20ac', 6.0),
                TuplesKt.to('\u00a3', 6.0),
                TuplesKt.to('\u00a5', 6.0),
                TuplesKt.to('\u00c4', 8.0),
                TuplesKt.to('\u00d6', 6.0),
                TuplesKt.to('\u00dc', 6.0),
                TuplesKt.to('\u00e4', 5.0),
                TuplesKt.to('\u00f6', 5.0),
                TuplesKt.to('\u00fc', 5.0),
                TuplesKt.to('\u00df', 5.0)
        );
        // Text table with one entry for each printable ASCII character from '!' to '~' in code
        // order. Each entry is a brace pair of two integers followed by a // note naming the
        // character. That note is part of the string, not a Java comment. Here the second integer
        // rises by 15 per entry and by 30 after @, W, m and w. For example, @ is at 480 and A at
        // 510, and m is at 1185 and n at 1215.
        String data = "   \n\t{1, 15}, \t\t// ! \n\t{3, 30}, \t\t// \" \n\t{7, 45}, \t\t// # \n\t{6, 60}, \t\t// $ \n\t{8, 75}, \t\t// % \n\t{7, 90}, \t\t// & \n\t{1, 105}, \t\t// ' \n\t{3, 120}, \t\t// ( \n\t{3, 135}, \t\t// ) \n\t{4, 150}, \t\t// * \n\t{5, 165}, \t\t// + \n\t{1, 180}, \t\t// , \n\t{4, 195}, \t\t// - \n\t{1, 210}, \t\t// . \n\t{5, 225}, \t\t// / \n\t{6, 240}, \t\t// 0 \n\t{6, 255}, \t\t// 1 \n\t{6, 270}, \t\t// 2 \n\t{6, 285}, \t\t// 3 \n\t{6, 300}, \t\t// 4 \n\t{6, 315}, \t\t// 5 \n\t{6, 330}, \t\t// 6 \n\t{6, 345}, \t\t// 7 \n\t{6, 360}, \t\t// 8 \n\t{6, 375}, \t\t// 9 \n\t{1, 390}, \t\t// : \n\t{1, 405}, \t\t// ; \n\t{4, 420}, \t\t// < \n\t{4, 435}, \t\t// = \n\t{3, 450}, \t\t// > \n\t{5, 465}, \t\t// ? \n\t{10, 480}, \t\t// @ \n\t{8, 510}, \t\t// A \n\t{6, 525}, \t\t// B \n\t{6, 540}, \t\t// C \n\t{6, 555}, \t\t// D \n\t{6, 570}, \t\t// E \n\t{6, 585}, \t\t// F \n\t{6, 600}, \t\t// G \n\t{6, 615}, \t\t// H \n\t{1, 630}, \t\t// I \n\t{4, 645}, \t\t// J \n\t{7, 660}, \t\t// K \n\t{6, 675}, \t\t// L \n\t{8, 690}, \t\t// M \n\t{7, 705}, \t\t// N \n\t{6, 720}, \t\t// O \n\t{6, 735}, \t\t// P \n\t{7, 750}, \t\t// Q \n\t{6, 765}, \t\t// R \n\t{6, 780}, \t\t// S \n\t{6, 795}, \t\t// T \n\t{6, 810}, \t\t// U \n\t{7, 825}, \t\t// V \n\t{10, 840}, \t\t// W \n\t{7, 870}, \t\t// X \n\t{6, 885}, \t\t// Y \n\t{5, 900}, \t\t// Z \n\t{3, 915}, \t\t// [ \n\t{5, 930}, \t\t// \\\n\t{3, 945}, \t\t// ] \n\t{5, 960}, \t\t// ^ \n\t{5, 975}, \t\t// _ \n\t{2, 990}, \t\t// ` \n\t{5, 1005}, \t\t// a \n\t{5, 1020}, \t\t// b \n\t{5, 1035}, \t\t// c \n\t{5, 1050}, \t\t// d \n\t{5, 1065}, \t\t// e \n\t{4, 1080}, \t\t// f \n\t{5, 1095}, \t\t// g \n\t{5, 1110}, \t\t// h \n\t{1, 1125}, \t\t// i \n\t{3, 1140}, \t\t// j \n\t{6, 1155}, \t\t// k \n\t{3, 1170}, \t\t// l \n\t{9, 1185}, \t\t// m \n\t{5, 1215}, \t\t// n \n\t{5, 1230}, \t\t// o \n\t{5, 1245}, \t\t// p \n\t{5, 1260}, \t\t// q \n\t{4, 1275}, \t\t// r \n\t{6, 1290}, \t\t// s \n\t{4, 1305}, \t\t// t \n\t{5, 1320}, \t\t// u \n\t{6, 1335}, \t\t// v \n\t{9, 1350}, \t\t// w \n\t{5, 1380}, \t\t// x \n\t{6, 1395}, \t\t// y \n\t{5, 1410}, \t\t// z \n\t{3, 1425}, \t\t// { \n\t{1, 1440}, \t\t// | \n\t{4, 1455}, \t\t// } \n\t{5, 1470}, \t\t// ~ \n";
        // The arguments are, in order, the text table, the extra-character map, and a number that
        // grows with the size. That number is 4.0 here and reaches 17.0 for the 52-point table.
        table11 = new FontCharacterInfo(data, mapOf, 4.0);

        // Same key set as the 11-point map, holding the 17-point values. ß and the lowercase
        // umlauts share 8.0, while Ä gets 11.0.
        Map<Character, Double> mapOfB = MapsKt.mapOf(
                TuplesKt.to(' ', 3.0),
                TuplesKt.to('\u20ac', 10.0),
                TuplesKt.to('\u00a3', 10.0),
                TuplesKt.to('\u00a5', 10.0),
                TuplesKt.to('\u00c4', 11.0),
                TuplesKt.to('\u00d6', 10.0),
                TuplesKt.to('\u00dc', 10.0),
                TuplesKt.to('\u00e4', 8.0),
                TuplesKt.to('\u00f6', 8.0),
                TuplesKt.to('\u00fc', 8.0),
                TuplesKt.to('\u00df', 8.0)
        );
        // From ':' onward, the second integer is written as a sum such as 782+138, and some
        // entries have a space before the closing brace. Both sit inside the string literal, so
        // Java does not add the numbers and FontCharacterInfo receives the text 782+138 as
        // written. As arithmetic, 782+138 totals 920, which is 46 past the '9' entry at 874, the
        // same step the digits use from 460 upward.
        String dataB = "\n\t{2, 23}, \t\t// ! \n\t{5, 46}, \t\t// \" \n\t{11, 69}, \t\t// # \n\t{9, 115}, \t\t// $ \n\t{13, 161}, \t\t// % \n\t{12, 207}, \t\t// & \n\t{2, 253}, \t\t// ' \n\t{4, 276}, \t\t// ( \n\t{5, 299}, \t\t// ) \n\t{8, 322}, \t\t// * \n\t{8, 345}, \t\t// + \n\t{2, 368}, \t\t// , \n\t{6, 391}, \t\t// - \n\t{2, 414}, \t\t// . \n\t{8, 437}, \t\t// / \n\t{10, 460}, \t\t// 0 \n\t{10, 506}, \t\t// 1 \n\t{10, 552}, \t\t// 2 \n\t{10, 598}, \t\t// 3 \n\t{10, 644}, \t\t// 4 \n\t{10, 690}, \t\t// 5 \n\t{10, 736}, \t\t// 6 \n\t{10, 782}, \t\t// 7 \n\t{10, 828}, \t\t// 8 \n\t{10, 874}, \t\t// 9 \n\t{2, 782+138}, \t\t// : \n\t{2, 805+138}, \t\t// ; \n\t{7, 828+138}, \t\t// < \n\t{6, 851+138}, \t\t// = \n\t{7, 874+138}, \t\t// > \n\t{8, 897+138}, \t\t// ? \n\t{16, 920+138}, \t\t// @ \n\t{11, 966+138}, \t\t// A \n\t{9, 1012+138}, \t\t// B \n\t{10, 1058+138}, \t\t// C \n\t{9, 1104+138}, \t\t// D \n\t{8, 1150+138}, \t\t// E \n\t{8, 1173+138}, \t\t// F \n\t{10, 1196+138}, \t\t// G \n\t{9, 1242+138}, \t\t// H \n\t{2, 1288+138}, \t\t// I \n\t{7, 1311+138 }, \t\t// J \n\t{10, 1334+138 }, \t\t// K \n\t{8, 1380+138 }, \t\t// L \n\t{12, 1403+138 }, \t\t// M \n\t{10, 1449+138 }, \t\t// N \n\t{10, 1495+138 }, \t\t// O \n\t{9, 1541+138 }, \t\t// P \n\t{11, 1587+138 }, \t\t// Q \n\t{10, 1633+138 }, \t\t// R \n\t{10, 1679+138 }, \t\t// S \n\t{10, 1725+138 }, \t\t// T \n\t{10, 1771+138 }, \t\t// U \n\t{11, 1817+138 }, \t\t// V \n\t{16, 1863+138 }, \t\t// W \n\t{11, 1909+138 }, \t\t// X \n\t{10, 1955+138 }, \t\t// Y \n\t{9, 2001+138 }, \t\t// Z \n\t{4, 2047+138 }, \t\t// [ \n\t{7, 2070+138 }, \t\t// \\\n\t{4, 2093+138 }, \t\t// ] \n\t{8, 2116+138 }, \t\t// ^ \n\t{8, 2139+138 }, \t\t// _ \n\t{4, 2162+138 }, \t\t// ` \n\t{8, 2185+138 }, \t\t// a \n\t{8, 2208+138 }, \t\t// b \n\t{8, 2231+138 }, \t\t// c \n\t{8, 2254+138 }, \t\t// d \n\t{8, 2277+138 }, \t\t// e \n\t{5, 2300+138 }, \t\t// f \n\t{8, 2323+138 }, \t\t// g \n\t{8, 2346+138 }, \t\t// h \n\t{2, 2369+138 }, \t\t// i \n\t{4, 2392+138 }, \t\t// j \n\t{9, 2415+138 }, \t\t// k \n\t{3, 2461+138 }, \t\t// l \n\t{14, 2484+138 }, \t\t// m \n\t{8, 2530+138 }, \t\t// n \n\t{8, 2553+138 }, \t\t// o \n\t{8, 2576+138 }, \t\t// p \n\t{8, 2599+138 }, \t\t// q \n\t{6, 2622+138 }, \t\t// r \n\t{8, 2645+138 }, \t\t// s \n\t{5, 2668+138 }, \t\t// t \n\t{8, 2691+138 }, \t\t// u \n\t{9, 2714+138 }, \t\t// v \n\t{14, 2760+138 }, \t\t// w \n\t{9, 2806+138 }, \t\t// x \n\t{8, 2852+138 }, \t\t// y \n\t{8, 2875+138 }, \t\t// z \n\t{6, 2898+138 }, \t\t// { \n\t{2, 2921+138 }, \t\t// | \n\t{6, 2944+138 }, \t\t// } \n\t{8, 2967+138 }, \t\t// ~ \n";
        // 17-point table, built from dataB and mapOfB with 6.0 as the third argument.
        table17 = new FontCharacterInfo(dataB, mapOfB, 6.0);

        // 22-point values. Unlike at 17 points, ä (11.0) and ö (10.0) differ here.
        Map<Character, Double> mapOfC = MapsKt.mapOf(
                TuplesKt.to(' ', 3.0),
                TuplesKt.to('\u20ac', 13.0),
                TuplesKt.to('\u00a3', 13.0),
                TuplesKt.to('\u00a5', 13.0),
                TuplesKt.to('\u00c4', 14.0),
                TuplesKt.to('\u00d6', 12.0),
                TuplesKt.to('\u00dc', 12.0),
                TuplesKt.to('\u00e4', 11.0),
                TuplesKt.to('\u00f6', 10.0),
                TuplesKt.to('\u00fc', 10.0),
                TuplesKt.to('\u00df', 10.0)
        );

        // Same entry format, with the sums from ':' onward adding 29. ':' is written 1218+29,
        // which totals 1247. That is 58 past '9' at 1189, matching the 58 step between digits that
        // starts at 667 and 725. Spacing differences, such as a missing space after some digit
        // notes, are only whitespace inside the string.
        String dataC = "\n\t{3, 29}, \t\t// ! \n\t{6, 58}, \t\t// \" \n\t{14, 87}, \t\t// # \n\t{12, 145}, \t\t// $\n\t{16, 203}, \t\t// % \n\t{15, 261}, \t\t// & \n\t{3, 319}, \t\t// ' \n\t{6, 348}, \t\t// ( \n\t{6, 377}, \t\t// ) \n\t{10, 406}, \t\t// * \n\t{10, 464}, \t\t// + \n\t{2, 522}, \t\t// , \n\t{8, 551}, \t\t// - \n\t{2, 580}, \t\t// . \n\t{10, 609}, \t\t// / \n\t{12, 667}, \t\t// 0\n\t{12, 725}, \t\t// 1\n\t{12, 783}, \t\t// 2\n\t{12, 841}, \t\t// 3\n\t{12, 899}, \t\t// 4 \n\t{12, 957}, \t\t// 5\n\t{12, 1015}, \t\t// 6\n\t{12, 1073}, \t\t// 7\n\t{12, 1131}, \t\t// 8\n\t{12, 1189}, \t\t// 9\n\t{2, 1218+29}, \t\t// : \n\t{2, 1247+29}, \t\t// ; \n\t{9, 1276+29}, \t\t// < \n\t{8, 1334+29}, \t\t// = \n\t{9, 1363+29}, \t\t// > \n\t{10, 1421+29}, \t\t// ? \n\t{19, 1479+29}, \t\t// @ \n\t{14, 1566+29}, \t\t// A \n\t{12, 1624+29}, \t\t// B \n\t{12, 1682+29}, \t\t// C \n\t{12, 1740+29}, \t\t// D \n\t{11, 1798+29}, \t\t// E \n\t{11, 1856+29}, \t\t// F \n\t{12, 1914+29}, \t\t// G \n\t{12, 1972+29}, \t\t// H \n\t{3, 2030+29}, \t\t// I \n\t{9, 2059+29}, \t\t// J \n\t{13, 2117+29}, \t\t// K \n\t{11, 2175+29}, \t\t// L \n\t{15, 2233+29}, \t\t// M \n\t{13, 2291+29}, \t\t// N \n\t{12, 2349+29}, \t\t// O \n\t{12, 2407+29}, \t\t// P \n\t{14, 2465+29}, \t\t// Q \n\t{13, 2523+29}, \t\t// R \n\t{13, 2581+29}, \t\t// S \n\t{12, 2639+29}, \t\t// T \n\t{12, 2697+29}, \t\t// U \n\t{14, 2755+29}, \t\t// V \n\t{20, 2813+29}, \t\t// W \n\t{14, 2900+29}, \t\t// X \n\t{13, 2958+29}, \t\t// Y \n\t{11, 3016+29}, \t\t// Z \n\t{5, 3074+29}, \t\t// [ \n\t{9, 3103+29}, \t\t// \\\n\t{5, 3161+29}, \t\t// ] \n\t{9, 3190+29}, \t\t// ^ \n\t{10, 3248+29}, \t\t// _ \n\t{5, 3306+29}, \t\t// ` \n\t{11, 3335+29}, \t\t// a \n\t{10, 3393+29}, \t\t// b \n\t{10, 3451+29}, \t\t// c \n\t{10, 3509+29}, \t\t// d \n\t{10, 3567+29}, \t\t// e \n\t{7, 3625+29}, \t\t// f \n\t{10, 3654+29}, \t\t// g \n\t{10, 3712+29}, \t\t// h \n\t{3, 3770+29}, \t\t// i \n\t{5, 3799+29}, \t\t// j \n\t{11, 3828+29}, \t\t// k \n\t{5, 3886+29}, \t\t// l \n\t{18, 3915+29}, \t\t// m \n\t{10, 4002+29}, \t\t// n \n\t{10, 4060+29}, \t\t// o \n\t{10, 4118+29}, \t\t// p \n\t{10, 4176+29}, \t\t// q \n\t{8, 4234+29}, \t\t// r \n\t{10, 4263+29}, \t\t// s \n\t{6, 4321+29}, \t\t// t \n\t{10, 4350+29}, \t\t// u \n\t{11, 4408+29}, \t\t// v \n\t{18, 4466+29}, \t\t// w \n\t{11, 4553+29}, \t\t// x \n\t{11, 4611+29}, \t\t// y \n\t{10, 4669+29}, \t\t// z \n\t{7, 4727+29}, \t\t// { \n\t{3, 4756+29}, \t\t// | \n\t{6, 4785+29}, \t\t// } \n\t{10, 4814+29}, \t\t// ~  \n";
        // 22-point table, with 7.0 as the third argument.
        table22 = new FontCharacterInfo(dataC, mapOfC, 7.0);

        // 26-point values. Here the pound and yen signs (15.0) are one below the euro sign (16.0).
        Map<Character, Double> mapOfD = MapsKt.mapOf(
                TuplesKt.to(' ', 4.0),
                TuplesKt.to('\u20ac', 16.0),
                TuplesKt.to('\u00a3', 15.0),
                TuplesKt.to('\u00a5', 15.0),
                TuplesKt.to('\u00c4', 17.0),
                TuplesKt.to('\u00d6', 15.0),
                TuplesKt.to('\u00dc', 15.0),
                TuplesKt.to('\u00e4', 12.0),
                TuplesKt.to('\u00f6', 12.0),
                TuplesKt.to('\u00fc', 13.0),
                TuplesKt.to('\u00df', 13.0)
        );

        // The digits step by 70, from 910 to 1540. ':' is written 1575+35, which totals 1610, that
        // is 70 past '9'. Some entries use one tab before the note instead of two, which only
        // changes whitespace inside the string.
        String dataD = "\n\t{3, 35}, \t\t// !\n\t{8, 70}, \t\t// \"\n\t{16, 105}, \t\t// #\n\t{14, 175}, \t\t// $\n\t{19, 245}, \t\t// %\n\t{17, 350}, \t\t// &\n\t{3, 455}, \t\t// '\n\t{8, 490}, \t\t// (\n\t{7, 525}, \t\t// )\n\t{11, 560}, \t\t// *\n\t{11, 630}, \t\t// +\n\t{3, 700}, \t\t// ,\n\t{10, 735}, \t\t// -\n\t{3, 805}, \t\t// .\n\t{12, 840}, \t\t// /\n\t{14, 910}, \t\t// 0\n\t{14, 980}, \t\t// 1\n\t{14, 1050}, \t// 2\n\t{14, 1120}, \t// 3\n\t{14, 1190}, \t// 4\n\t{14, 1260}, \t// 5\n\t{14, 1330}, \t// 6\n\t{14, 1400}, \t// 7\n\t{14, 1470}, \t// 8\n\t{14, 1540}, \t// 9\n\t{3, 1575+35}, \t\t// :\n\t{3, 1610+35}, \t\t// ;\n\t{10, 1645+35}, \t// <\n\t{9, 1715+35}, \t\t// =\n\t{10, 1785+35}, \t// >\n\t{11, 1855+35}, \t// ?\n\t{24, 1925+35}, \t// @\n\t{17, 2030+35}, \t// A\n\t{15, 2135+35}, \t// B\n\t{14, 2205+35}, \t// C\n\t{15, 2275+35}, \t// D\n\t{14, 2345+35}, \t// E\n\t{14, 2415+35}, \t// F\n\t{15, 2485+35}, \t// G\n\t{15, 2555+35}, \t// H\n\t{3, 2625+35}, \t\t// I\n\t{12, 2660+35}, \t// J\n\t{16, 2730+35}, \t// K\n\t{14, 2800+35}, \t// L\n\t{19, 2870+35}, \t// M\n\t{16, 2975+35}, \t// N\n\t{15, 3045+35}, \t// O\n\t{15, 3115+35}, \t// P\n\t{17, 3185+35}, \t// Q\n\t{16, 3290+35}, \t// R\n\t{15, 3360+35}, \t// S\n\t{15, 3430+35}, \t// T\n\t{15, 3500+35}, \t// U\n\t{17, 3570+35}, \t// V\n\t{24, 3675+35}, \t// W\n\t{16, 3780+35}, \t// X\n\t{15, 3850+35}, \t// Y\n\t{13, 3920+35}, \t// Z\n\t{6, 3990+35}, \t\t// [\n\t{11, 4025+35}, \t// \\\n\t{6, 4095+35}, \t\t// ]\n\t{11, 4130+35}, \t// ^\n\t{13, 4200+35}, \t// _\n\t{7, 4270+35}, \t\t// `\n\t{12, 4305+35}, \t// a\n\t{13, 4375+35}, \t// b\n\t{12, 4445+35}, \t// c\n\t{12, 4515+35}, \t// d\n\t{12, 4585+35}, \t// e\n\t{8, 4655+35}, \t\t// f\n\t{12, 4690+35}, \t// g\n\t{13, 4760+35}, \t// h\n\t{2, 4830+35}, \t\t// i\n\t{6, 4865+35}, \t\t// j\n\t{14, 4900+35}, \t// k\n\t{6, 4970+35}, \t\t// l\n\t{22, 5005+35}, \t// m\n\t{13, 5110+35}, \t// n\n\t{12, 5180+35}, \t// o\n\t{13, 5250+35}, \t// p\n\t{12, 5320+35}, \t// q\n\t{10, 5390+35}, \t// r\n\t{13, 5460+35}, \t// s\n\t{8, 5530+35}, \t\t// t\n\t{13, 5565+35}, \t// u\n\t{14, 5635+35}, \t// v\n\t{21, 5705+35}, \t// w\n\t{14, 5810+35}, \t// x\n\t{14, 5880+35}, \t// y\n\t{11, 5950+35}, \t// z\n\t{8, 6020+35}, \t\t// {\n\t{3, 6055+35}, \t\t// |\n\t{8, 6090+35}, \t\t// }\n\t{11, 6125+35}, \t// ~\n";

        // 26-point table, with 9.0 as the third argument.
        table26 = new FontCharacterInfo(dataD, mapOfD, 9.0);

        // 30-point values. Here the pound sign (18.0) is one above the euro and yen signs (17.0).
        Map<Character, Double> mapOfE = MapsKt.mapOf(
                TuplesKt.to(' ', 5.0),
                TuplesKt.to('\u20ac', 17.0),
                TuplesKt.to('\u00a3', 18.0),
                TuplesKt.to('\u00a5', 17.0),
                TuplesKt.to('\u00c4', 20.0),
                TuplesKt.to('\u00d6', 17.0),
                TuplesKt.to('\u00dc', 17.0),
                TuplesKt.to('\u00e4', 14.0),
                TuplesKt.to('\u00f6', 14.0),
                TuplesKt.to('\u00fc', 14.0),
                TuplesKt.to('\u00df', 14.0)
        );
        // The digits step by 120, from 1120 to 2200. ':' is written 1920+400, which totals 2320,
        // again exactly one digit step past '9'.
        String dataE = "\n\t{4, 40}, \t\t// ! \n\t{9, 80}, \t\t// \" \n\t{19, 160}, \t\t// # \n\t{16, 280}, \t\t// $ \n\t{22, 360}, \t\t// % \n\t{20, 480}, \t\t// & \n\t{4, 600}, \t\t// ' \n\t{8, 640}, \t\t// ( \n\t{8, 680}, \t\t// ) \n\t{12, 720}, \t\t// * \n\t{13, 800}, \t\t// + \n\t{4, 880}, \t\t// , \n\t{11, 920}, \t\t// - \n\t{4, 1000}, \t\t// . \n\t{13, 1040}, \t\t// / \n\t{18, 1120}, \t\t// 0 \n\t{18, 1240}, \t\t// 1 \n\t{18, 1360}, \t\t// 2 \n\t{18, 1480}, \t\t// 3 \n\t{18, 1600}, \t\t// 4 \n\t{18, 1720}, \t\t// 5 \n\t{18, 1840}, \t\t// 6 \n\t{18, 1960}, \t\t// 7 \n\t{18, 2080}, \t\t// 8 \n\t{18, 2200}, \t\t// 9 \n\t{4, 1920+400}, \t\t// : \n\t{4, 1960+400}, \t\t// ; \n\t{11, 2000+400}, \t\t// < \n\t{11, 2080+400}, \t\t// = \n\t{11, 2160+400}, \t\t// > \n\t{13, 2240+400}, \t\t// ? \n\t{27, 2320+400}, \t\t// @ \n\t{20, 2480+400}, \t\t// A \n\t{16, 2600+400}, \t\t// B \n\t{17, 2680+400}, \t\t// C \n\t{16, 2800+400}, \t\t// D \n\t{15, 2880+400}, \t\t// E \n\t{15, 2960+400}, \t\t// F \n\t{17, 3040+400}, \t\t// G \n\t{16, 3160+400}, \t\t// H \n\t{3, 3240+400}, \t\t// I \n\t{13, 3280+400}, \t\t// J \n\t{18, 3360+400}, \t\t// K \n\t{15, 3480+400}, \t\t// L \n\t{21, 3560+400}, \t\t// M \n\t{17, 3680+400}, \t\t// N \n\t{17, 3800+400}, \t\t// O \n\t{16, 3920+400}, \t\t// P \n\t{20, 4000+400}, \t\t// Q \n\t{17, 4120+400}, \t\t// R \n\t{17, 4240+400}, \t\t// S \n\t{17, 4360+400}, \t\t// T \n\t{17, 4480+400}, \t\t// U \n\t{18, 4600+400}, \t\t// V \n\t{28, 4720+400}, \t\t// W \n\t{19, 4880+400}, \t\t// X \n\t{17, 5000+400}, \t\t// Y \n\t{15, 5120+400}, \t\t// Z \n\t{7, 5200+400}, \t\t// [ \n\t{12, 5240+400}, \t\t// \\\n\t{7, 5320+400}, \t\t// ] \n\t{13, 5360+400}, \t\t// ^ \n\t{14, 5440+400}, \t\t// _ \n\t{8, 5520+400}, \t\t// ` \n\t{14, 5560+400}, \t\t// a \n\t{14, 5640+400}, \t\t// b \n\t{14, 5720+400}, \t\t// c \n\t{14, 5800+400}, \t\t// d \n\t{14, 5880+400}, \t\t// e \n\t{10, 5960+400}, \t\t// f \n\t{14, 6040+400}, \t\t// g \n\t{14, 6120+400}, \t\t// h \n\t{3, 6200+400}, \t\t// i \n\t{7, 6240+400}, \t\t// j \n\t{16, 6280+400}, \t\t// k \n\t{6, 6360+400}, \t\t// l \n\t{24, 6400+400}, \t\t// m \n\t{14, 6520+400}, \t\t// n \n\t{14, 6600+400}, \t\t// o \n\t{14, 6680+400}, \t\t// p \n\t{14, 6760+400}, \t\t// q \n\t{11, 6840+400}, \t\t// r \n\t{15, 6920+400}, \t\t// s \n\t{9, 7000+400}, \t\t// t \n\t{14, 7080+400}, \t\t// u \n\t{16, 7160+400}, \t\t// v \n\t{25, 7240+400}, \t\t// w \n\t{16, 7400+400}, \t\t// x \n\t{16, 7480+400}, \t\t// y \n\t{13, 7560+400}, \t\t// z \n\t{9, 7640+400}, \t\t// { \n\t{3, 7720+400}, \t\t// | \n\t{9, 7760+400}, \t\t// } \n\t{13, 7840+400}, \t\t// ~ \n";

        // 30-point table, with 10.0 as the third argument.
        table30 = new FontCharacterInfo(dataE, mapOfE, 10.0);

        // 34-point values. Ä is the largest at 23.0, and the euro and yen signs (20.0) are one
        // above the pound sign.
        Map<Character, Double> mapOfF = MapsKt.mapOf(
                TuplesKt.to(' ', 6.0),
                TuplesKt.to('\u20ac', 20.0),
                TuplesKt.to('\u00a3', 19.0),
                TuplesKt.to('\u00a5', 20.0),
                TuplesKt.to('\u00c4', 23.0),
                TuplesKt.to('\u00d6', 19.0),
                TuplesKt.to('\u00dc', 18.0),
                TuplesKt.to('\u00e4', 16.0),
                TuplesKt.to('\u00f6', 16.0),
                TuplesKt.to('\u00fc', 16.0),
                TuplesKt.to('\u00df', 16.0)
        );
        // The digits step by 135, from 1440 to 2655. ':' is written 2430+360, which totals 2790,
        // that is 135 past '9'.
        String dataF = "\n\t{4, 45}, \t\t// ! \n\t{10, 90}, \t\t// \" \n\t{21, 180}, \t\t// # \n\t{18, 315}, \t\t// $ \n\t{25, 450}, \t\t// % \n\t{23, 630}, \t\t// & \n\t{3, 765}, \t\t// ' \n\t{9, 810}, \t\t// ( \n\t{9, 900}, \t\t// ) \n\t{14, 990}, \t\t// * \n\t{15, 1080}, \t\t// + \n\t{4, 1170}, \t\t// , \n\t{13, 1215}, \t\t// - \n\t{4, 1305}, \t\t// . \n\t{14, 1350}, \t\t// / \n\t{19, 1440}, \t\t// 0 \n\t{19, 1575}, \t\t// 1 \n\t{19, 1710}, \t\t// 2 \n\t{19, 1845}, \t\t// 3 \n\t{19, 1980}, \t\t// 4 \n\t{19, 2115}, \t\t// 5 \n\t{19, 2250}, \t\t// 6 \n\t{19, 2385}, \t\t// 7 \n\t{19, 2520}, \t\t// 8 \n\t{19, 2655}, \t\t// 9 \n\t{4, 2430+360}, \t\t// : \n\t{4, 2475+360}, \t\t// ; \n\t{13, 2520+360}, \t\t// < \n\t{13, 2610+360}, \t\t// = \n\t{13, 2700+360}, \t\t// > \n\t{15, 2790+360}, \t\t// ? \n\t{30, 2880+360}, \t\t// @ \n\t{23, 3060+360}, \t\t// A \n\t{19, 3195+360}, \t\t// B \n\t{18, 3330+360}, \t\t// C \n\t{19, 3465+360}, \t\t// D \n\t{17, 3600+360}, \t\t// E \n\t{17, 3735+360}, \t\t// F \n\t{19, 3870+360}, \t\t// G \n\t{19, 4005+360}, \t\t// H \n\t{4, 4140+360}, \t\t// I \n\t{15, 4185+360}, \t\t// J \n\t{21, 4275+360}, \t\t// K \n\t{17, 4410+360}, \t\t// L \n\t{24, 4545+360}, \t\t// M \n\t{20, 4680+360}, \t\t// N \n\t{19, 4815+360}, \t\t// O \n\t{19, 4950+360}, \t\t// P \n\t{21, 5085+360}, \t\t// Q \n\t{20, 5220+360}, \t\t// R \n\t{19, 5355+360}, \t\t// S \n\t{19, 5490+360}, \t\t// T \n\t{18, 5625+360}, \t\t// U \n\t{20, 5760+360}, \t\t// V \n\t{30, 5895+360}, \t\t// W \n\t{21, 6075+360}, \t\t// X \n\t{20, 6210+360}, \t\t// Y \n\t{17, 6345+360}, \t\t// Z \n\t{8, 6480+360}, \t\t// [ \n\t{14, 6525+360}, \t\t// \\\n\t{8, 6615+360}, \t\t// ] \n\t{15, 6660+360}, \t\t// ^ \n\t{16, 6750+360}, \t\t// _ \n\t{8, 6840+360}, \t\t// ` \n\t{16, 6885+360}, \t\t// a \n\t{16, 6975+360}, \t\t// b \n\t{16, 7065+360}, \t\t// c \n\t{16, 7155+360}, \t\t// d \n\t{17, 7245+360}, \t\t// e \n\t{11, 7380+360}, \t\t// f \n\t{16, 7470+360}, \t\t// g \n\t{16, 7560+360}, \t\t// h \n\t{4, 7650+360}, \t\t// i \n\t{8, 7695+360}, \t\t// j \n\t{18, 7740+360}, \t\t// k \n\t{8, 7875+360}, \t\t// l \n\t{28, 7920+360}, \t\t// m \n\t{16, 8100+360}, \t\t// n \n\t{16, 8190+360}, \t\t// o \n\t{16, 8280+360}, \t\t// p \n\t{16, 8370+360}, \t\t// q \n\t{13, 8460+360}, \t\t// r \n\t{17, 8550+360}, \t\t// s \n\t{10, 8685+360}, \t\t// t \n\t{16, 8775+360}, \t\t// u \n\t{18, 8865+360}, \t\t// v \n\t{28, 9000+360}, \t\t// w \n\t{18, 9180+360}, \t\t// x \n\t{18, 9315+360}, \t\t// y \n\t{15, 9450+360}, \t\t// z \n\t{11, 9540+360}, \t\t// { \n\t{4, 9630+360}, \t\t// | \n\t{10, 9675+360}, \t\t// } \n\t{15, 9765+360}, \t\t// ~ \n";

        // 34-point table, with 11.0 as the third argument.
        table34 = new FontCharacterInfo(dataF, mapOfF, 11.0);

        // 40-point values. The space is 7.0, and the four lowercase keys share 19.0.
        Map<Character, Double> mapOfG = MapsKt.mapOf(
                TuplesKt.to(' ', 7.0),
                TuplesKt.to('\u20ac', 24.0),
                TuplesKt.to('\u00a3', 23.0),
                TuplesKt.to('\u00a5', 24.0),
                TuplesKt.to('\u00c4', 27.0),
                TuplesKt.to('\u00d6', 23.0),
                TuplesKt.to('\u00dc', 22.0),
                TuplesKt.to('\u00e4', 19.0),
                TuplesKt.to('\u00f6', 19.0),
                TuplesKt.to('\u00fc', 19.0),
                TuplesKt.to('\u00df', 19.0)
        );

        // The digits step by 159, from 1961 to 3392. ':' is written 3498+53, which totals 3551,
        // that is 159 past '9'.
        String dataG = "\n\t{5, 53}, \t\t// ! \n\t{12, 106}, \t\t// \" \n\t{25, 212}, \t\t// # \n\t{22, 424}, \t\t// $ \n\t{30, 583}, \t\t// % \n\t{28, 795}, \t\t// & \n\t{4, 1007}, \t\t// ' \n\t{10, 1060}, \t\t// ( \n\t{10, 1166}, \t\t// ) \n\t{17, 1272}, \t\t// * \n\t{18, 1431}, \t\t// + \n\t{5, 1590}, \t\t// , \n\t{16, 1643}, \t\t// - \n\t{5, 1749}, \t\t// . \n\t{17, 1802}, \t\t// / \n\t{22, 1961}, \t\t// 0 \n\t{22, 2120}, \t\t// 1 \n\t{22, 2279}, \t\t// 2 \n\t{22, 2438}, \t\t// 3 \n\t{22, 2597}, \t\t// 4 \n\t{22, 2756}, \t\t// 5 \n\t{22, 2915}, \t\t// 6 \n\t{22, 3074}, \t\t// 7 \n\t{22, 3233}, \t\t// 8 \n\t{22, 3392}, \t\t// 9 \n\t{5, 3498+53}, \t\t// : \n\t{5, 3551+53}, \t\t// ; \n\t{15, 3604+53}, \t\t// < \n\t{15, 3710+53}, \t\t// = \n\t{15, 3816+53}, \t\t// > \n\t{18, 3922+53}, \t\t// ? \n\t{36, 4081+53}, \t\t// @ \n\t{27, 4346+53}, \t\t// A \n\t{22, 4558+53}, \t\t// B \n\t{22, 4717+53}, \t\t// C \n\t{22, 4876+53}, \t\t// D \n\t{20, 5035+53}, \t\t// E \n\t{20, 5194+53}, \t\t// F \n\t{23, 5353+53}, \t\t// G \n\t{22, 5512+53}, \t\t// H \n\t{4, 5671+53}, \t\t// I \n\t{18, 5724+53}, \t\t// J \n\t{24, 5883+53}, \t\t// K \n\t{20, 6042+53}, \t\t// L \n\t{28, 6201+53}, \t\t// M \n\t{23, 6413+53}, \t\t// N \n\t{23, 6572+53}, \t\t// O \n\t{22, 6731+53}, \t\t// P \n\t{26, 6890+53}, \t\t// Q \n\t{23, 7102+53}, \t\t// R \n\t{22, 7261+53}, \t\t// S \n\t{22, 7420+53}, \t\t// T \n\t{22, 7579+53}, \t\t// U \n\t{24, 7738+53}, \t\t// V \n\t{36, 7897+53}, \t\t// W \n\t{24, 8162+53}, \t\t// X \n\t{24, 8321+53}, \t\t// Y \n\t{19, 8480+53}, \t\t// Z \n\t{9, 8639+53}, \t\t// [ \n\t{17, 8745+53}, \t\t// \\\n\t{9, 8904+53}, \t\t// ] \n\t{17, 9010+53}, \t\t// ^ \n\t{20, 9169+53}, \t\t// _ \n\t{10, 9328+53}, \t\t// ` \n\t{19, 9434+53}, \t\t// a \n\t{19, 9593+53}, \t\t// b \n\t{19, 9752+53}, \t\t// c \n\t{19, 9911+53}, \t\t// d \n\t{19, 10070+53}, \t\t// e \n\t{13, 10229+53}, \t\t// f \n\t{19, 10335+53}, \t\t// g \n\t{19, 10494+53}, \t\t// h \n\t{4, 10653+53}, \t\t// i \n\t{9, 10706+53}, \t\t// j \n\t{22, 10812+53}, \t\t// k \n\t{9, 10971+53}, \t\t// l \n\t{33, 11077+53}, \t\t// m \n\t{19, 11342+53}, \t\t// n \n\t{19, 11501+53}, \t\t// o \n\t{19, 11660+53}, \t\t// p \n\t{19, 11819+53}, \t\t// q \n\t{15, 11978+53}, \t\t// r \n\t{19, 12084+53}, \t\t// s \n\t{12, 12243+53}, \t\t// t \n\t{19, 12349+53}, \t\t// u \n\t{21, 12508+53}, \t\t// v \n\t{32, 12667+53}, \t\t// w \n\t{21, 12879+53}, \t\t// x \n\t{21, 13038+53}, \t\t// y \n\t{17, 13197+53}, \t\t// z \n\t{12, 13356+53}, \t\t// { \n\t{4, 13462+53}, \t\t// | \n\t{13, 13515+53}, \t\t// } \n\t{18, 13621+53}, \t\t// ~ \n";
        // 40-point table, with 13.0 as the third argument.
        table40 = new FontCharacterInfo(dataG, mapOfG, 13.0);

        // 52-point values. The space stays at 7.0, the same as at 40 points, while every other key
        // grows.
        Map<Character, Double> mapOfH = MapsKt.mapOf(
                TuplesKt.to(' ', 7.0),
                TuplesKt.to('\u20ac', 30.0),
                TuplesKt.to('\u00a3', 29.0),
                TuplesKt.to('\u00a5', 31.0),
                TuplesKt.to('\u00c4', 35.0),
                TuplesKt.to('\u00d6', 30.0),
                TuplesKt.to('\u00dc', 29.0),
                TuplesKt.to('\u00e4', 25.0),
                TuplesKt.to('\u00f6', 24.0),
                TuplesKt.to('\u00fc', 24.0),
                TuplesKt.to('\u00df', 24.0)
        );
        // The digits step by 280, from 2940 to 5460. ':' is written 5530+210, which totals 5740,
        // that is 280 past '9'.
        String dataH =  "\n\t{6, 70}, \t\t// ! \n\t{15, 140}, \t\t// \" \n\t{33, 280}, \t\t// # \n\t{28, 630}, \t\t// $ \n\t{38, 910}, \t\t// % \n\t{36, 1260}, \t\t// & \n\t{5, 1610}, \t\t// ' \n\t{14, 1680}, \t\t// ( \n\t{15, 1820}, \t\t// ) \n\t{22, 1960}, \t\t// * \n\t{24, 2170}, \t\t// + \n\t{6, 2380}, \t\t// , \n\t{20, 2450}, \t\t// - \n\t{6, 2660}, \t\t// . \n\t{22, 2730}, \t\t// / \n\t{28, 2940}, \t\t// 0 \n\t{28, 3220}, \t\t// 1 \n\t{28, 3500}, \t\t// 2 \n\t{28, 3780}, \t\t// 3 \n\t{28, 4060}, \t\t// 4 \n\t{28, 4340}, \t\t// 5 \n\t{28, 4620}, \t\t// 6 \n\t{28, 4900}, \t\t// 7 \n\t{28, 5180}, \t\t// 8 \n\t{28, 5460}, \t\t// 9 \n\t{6, 5530+210}, \t\t// : \n\t{6, 5600+210}, \t\t// ; \n\t{20, 5670+210}, \t\t// < \n\t{19, 5880+210}, \t\t// = \n\t{20, 6090+210}, \t\t// > \n\t{23, 6300+210}, \t\t// ? \n\t{47, 6510+210}, \t\t// @ \n\t{35, 6930+210}, \t\t// A \n\t{28, 7280+210}, \t\t// B \n\t{29, 7560+210}, \t\t// C \n\t{28, 7840+210}, \t\t// D \n\t{26, 8120+210}, \t\t// E \n\t{26, 8400+210}, \t\t// F \n\t{29, 8680+210}, \t\t// G \n\t{28, 8960+210}, \t\t// H \n\t{6, 9240+210}, \t\t// I \n\t{24, 9310+210}, \t\t// J \n\t{31, 9520+210}, \t\t// K \n\t{26, 9800+210}, \t\t// L \n\t{36, 10080+210}, \t\t// M \n\t{30, 10430+210}, \t\t// N \n\t{30, 10710+210}, \t\t// O \n\t{28, 10990+210}, \t\t// P \n\t{34, 11270+210}, \t\t// Q \n\t{30, 11620+210}, \t\t// R \n\t{30, 11900+210}, \t\t// S \n\t{29, 12180+210}, \t\t// T \n\t{29, 12460+210}, \t\t// U \n\t{32, 12740+210}, \t\t// V \n\t{47, 13020+210}, \t\t// W \n\t{31, 13440+210}, \t\t// X \n\t{31, 13720+210}, \t\t// Y \n\t{26, 14000+210}, \t\t// Z \n\t{12, 14280+210}, \t\t// [ \n\t{23, 14420+210}, \t\t// \\\n\t{12, 14630+210}, \t\t// ] \n\t{24, 14770+210}, \t\t// ^ \n\t{24, 14980+210}, \t\t// _ \n\t{13, 15190+210}, \t\t// ` \n\t{25, 15330+210}, \t\t// a \n\t{24, 15610+210}, \t\t// b \n\t{24, 15820+210}, \t\t// c \n\t{24, 16030+210}, \t\t// d \n\t{24, 16240+210}, \t\t// e \n\t{17, 16450+210}, \t\t// f \n\t{24, 16660+210}, \t\t// g \n\t{24, 16870+210}, \t\t// h \n\t{6, 17080+210}, \t\t// i \n\t{12, 17150+210}, \t\t// j \n\t{27, 17290+210}, \t\t// k \n\t{11, 17570+210}, \t\t// l \n\t{42, 17710+210}, \t\t// m \n\t{24, 18130+210}, \t\t// n \n\t{24, 18340+210}, \t\t// o \n\t{24, 18550+210}, \t\t// p \n\t{24, 18760+210}, \t\t// q \n\t{19, 18970+210}, \t\t// r \n\t{25, 19180+210}, \t\t// s \n\t{15, 19460+210}, \t\t// t \n\t{24, 19600+210}, \t\t// u \n\t{27, 19810+210}, \t\t// v \n\t{42, 20090+210}, \t\t// w \n\t{28, 20510+210}, \t\t// x \n\t{27, 20790+210}, \t\t// y \n\t{22, 21070+210}, \t\t// z \n\t{16, 21280+210}, \t\t// { \n\t{6, 21420+210}, \t\t// | \n\t{16, 21490+210}, \t\t// } \n\t{23, 21630+210}, \t\t// ~ \n";

        // Last table assigned. Once this line completes, all eight static fields that
        // charInfoBySize reads are set.
        table52 = new FontCharacterInfo(dataH, mapOfH, 17.0);
    }

    /**
     * Forwards to the shared implementation in TextLayout.DefaultImpls, passing this instance as
     * the first argument so the shared code works against this font. The other layout methods
     * below follow the same pattern.
     */
    @Override
    public List<String> wrapText(String text, WrapMode wrapMode, Size size, Size charSpacing, double maxWidth, BELRIVIODevice device) {
        return TextLayout.DefaultImpls.wrapText(this, text, wrapMode, size, charSpacing, maxWidth, device);
    }

    /**
     * Same forwarding to TextLayout.DefaultImpls. The nullable Integer maxLines is passed through
     * unchanged, including null.
     */
    @Override
    public Size fitFontSize(String text, ViewSize availableSize, Size characterSpacing, Size lineHeight, WrapMode wrapMode, Integer maxLines, BELRIVIODevice device) {
        return TextLayout.DefaultImpls.fitFontSize(this, text, availableSize, characterSpacing, lineHeight, wrapMode, maxLines, device);
    }

    /**
     * Returns the same list object on every call, built once during construction. It holds the
     * eight keys of charInfoBySize in SizeComparator order.
     */
    @Override
    public List<Size> getFontSizes() {
        return sortedSizes;
    }

    /**
     * Forwards text measurement to TextLayout.DefaultImpls, passing this instance.
     */
    @Override
    public Rect measureText(String text, Size size, Size charSpacing, BELRIVIODevice device) {
        return TextLayout.DefaultImpls.measureText(this, text, size, charSpacing, device);
    }

    /**
     * Forwards width measurement to TextLayout.DefaultImpls. Unlike measureText, it takes a
     * FontCharacterInfo directly rather than a Size.
     */
    @Override
    public double measureWidth(String text, FontCharacterInfo charInfo, Size charSpacing, BELRIVIODevice device) {
        return TextLayout.DefaultImpls.measureWidth(this, text, charInfo, charSpacing, device);
    }

    /**
     * Checks identity first, then the type, then name, bold, italic and family in that order,
     * stopping at the first difference. Because the class is final, the instanceof test admits
     * only this exact class, and a null argument fails it and yields false.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BahnschriftSemiLightFont)) return false;
        BahnschriftSemiLightFont that = (BahnschriftSemiLightFont) other;

        // Intrinsics.areEqual compares with equals and treats two nulls as equal, so the name
        // check does not throw on null.
        if (!Intrinsics.areEqual(getName(), that.getName())) return false;
        if (isBold() != that.isBold()) return false;
        if (isItalic() != that.isItalic()) return false;
        if (!Intrinsics.areEqual(getFontFamily(), that.getFontFamily())) return false;
        return true;
    }

    /**
     * Returns variant, not fontName. Family and name are separate values, and both take part in
     * equals and hashCode.
     */
    @Override
    public String getFontFamily() {
        return variant;
    }

    /**
     * Returns the instance's own map rather than a copy. The sortedSizes initializer calls this
     * method during construction.
     */
    @Override
    public Map<Size, FontCharacterInfo> getCharMetrics() {
        return charInfoBySize;
    }

    /**
     * Returns the constant name string that equals and hashCode both use.
     */
    @Override
    public String getName() {
        return fontName;
    }

    /**
     * Forwards size resolution to TextLayout.DefaultImpls, passing this instance and the device.
     */
    @Override
    public Size resolveSize(Size size, BELRIVIODevice device) {
        return TextLayout.DefaultImpls.resolveSize(this, size, device);
    }

    /**
     * Combines the same four values that equals compares, each with the 31 multiplier, so equal
     * instances always get equal hashes. Integer overflow simply wraps around, which is harmless
     * for hashing.
     */
    @Override
    public int hashCode() {
        int result = getName().hashCode();
        result = 31 * result + Boolean.valueOf(isBold()).hashCode();
        result = 31 * result + Boolean.valueOf(isItalic()).hashCode();
        result = 31 * result + getFontFamily().hashCode();
        return result;
    }

    /**
     * Plain accessor for the bold flag. equals and hashCode read the flag through this method and
     * isItalic rather than the fields.
     */
    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    /**
     * Forwards line justification to TextLayout.DefaultImpls, passing this instance, the line and
     * maxWidth unchanged.
     */
    @Override
    public TextOption justifyLine(String line, Size size, Size charSpacing, double maxWidth, BELRIVIODevice device) {
        return TextLayout.DefaultImpls.justifyLine(this, line, size, charSpacing, maxWidth, device);
    }

    /**
     * Holds no state or behavior. The only instance is the static Companion field, built with a
     * null marker.
     */
    public static final class Companion {
        private Companion() {}

        /**
         * The marker argument is ignored, and the call simply delegates to the private no-argument
         * constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
