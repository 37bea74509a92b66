/*
 * Holds int arrays of attribute ids, each paired with int constants giving the index of one id
 * inside that array. A position constant only means something for the array whose name it extends:
 * the id 0x7F040184 sits at index 13 of ATTR_GROUP_7F040043_29 but at index 3 of
 * ATTR_GROUP_7F040043_6. Names carry hex while the arrays hold the same ids in decimal, so
 * 0x7F040043 appears as 2130968643. Not every entry has a position constant, and some arrays have
 * none at all. Reordering or editing an array moves the indexes that every constant for that array
 * depends on.
 */
package app.resource.ids;

/**
 * Attribute id sets and the positions of attributes within them. A set is named after its first
 * attribute id (hex) and its size, a position after its set and the attribute id (hex) found there.
 */
public final class AttrIds {
    /**
     * Twenty-nine ids with constants for only 18 positions, so indexes 4 to 6, 8, 11, 16, 18, 19,
     * 21, 23 and 24 have no named position. Index 3 holds 2130968796, which is 0x7F0400DC,
     * matching the constant set to 3.
     */
    public static final int[] ATTR_GROUP_7F040043_29 = { 2130968643, 2130968650, 2130968651, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968838, 2130968855, 2130968856, 2130968880, 2130968964, 2130968970, 2130968978, 2130968979, 2130968981, 2130968993, 2130969006, 2130969115, 2130969169, 2130969210, 2130969215, 2130969216, 2130969317, 2130969320, 2130969399, 2130969409 };
    public static final int ATTR_GROUP_7F040043_29_7F040043 = 0;
    public static final int ATTR_GROUP_7F040043_29_7F04004A = 1;
    public static final int ATTR_GROUP_7F040043_29_7F04004B = 2;
    public static final int ATTR_GROUP_7F040043_29_7F0400DC = 3;
    /**
     * The jump from 3 to 7 follows the data: 0x7F0400DD to 0x7F0400DF fill indexes 4 to 6 without
     * names, so 0x7F0400E0 (2130968800) is the eighth element.
     */
    public static final int ATTR_GROUP_7F040043_29_7F0400E0 = 7;
    public static final int ATTR_GROUP_7F040043_29_7F040106 = 9;
    public static final int ATTR_GROUP_7F040043_29_7F040117 = 10;
    public static final int ATTR_GROUP_7F040043_29_7F040130 = 12;
    public static final int ATTR_GROUP_7F040043_29_7F040184 = 13;
    public static final int ATTR_GROUP_7F040043_29_7F04018A = 14;
    public static final int ATTR_GROUP_7F040043_29_7F040192 = 15;
    public static final int ATTR_GROUP_7F040043_29_7F040195 = 17;
    public static final int ATTR_GROUP_7F040043_29_7F04021B = 20;
    public static final int ATTR_GROUP_7F040043_29_7F04027A = 22;
    public static final int ATTR_GROUP_7F040043_29_7F0402E5 = 25;
    public static final int ATTR_GROUP_7F040043_29_7F0402E8 = 26;
    public static final int ATTR_GROUP_7F040043_29_7F040337 = 27;
    public static final int ATTR_GROUP_7F040043_29_7F040341 = 28;

    /**
     * A one-element set whose only id, 16842931 (0x010100B3), is at index 0; ATTR_GROUP_010100B3_4
     * starts with the same id, so the size in the name is what tells the two apart.
     */
    public static final int[] ATTR_GROUP_010100B3_1 = { 16842931 };
    public static final int ATTR_GROUP_010100B3_1_010100B3 = 0;

    /**
     * Another single-id set: 16843071 is 0x0101013F, so its only position constant is 0.
     */
    public static final int[] ATTR_GROUP_0101013F_1 = { 16843071 };
    public static final int ATTR_GROUP_0101013F_1_0101013F = 0;

    /**
     * A zero-length set with no valid index, so reading any position from it throws
     * ArrayIndexOutOfBoundsException; ATTR_GROUP_NONE below is a separate zero-length array, not
     * the same instance.
     */
    public static final int[] ATTR_GROUP_EMPTY = { };

    /**
     * Six ids from the same range as the 29-entry set but at different indexes: 0x7F040184 is at 3
     * here and at 13 there, so constants from one set cannot stand in for the other. Index 1
     * (0x7F04004A) has no constant here.
     */
    public static final int[] ATTR_GROUP_7F040043_6 = { 2130968643, 2130968650, 2130968759, 2130968964, 2130969320, 2130969409 };
    public static final int ATTR_GROUP_7F040043_6_7F040043 = 0;
    /**
     * Index 2 holds 2130968759, which is 0x7F0400B7, an id the 29-entry set does not contain.
     */
    public static final int ATTR_GROUP_7F040043_6_7F0400B7 = 2;
    public static final int ATTR_GROUP_7F040043_6_7F040184 = 3;
    public static final int ATTR_GROUP_7F040043_6_7F0402E8 = 4;
    public static final int ATTR_GROUP_7F040043_6_7F040341 = 5;

    /**
     * Two ids, 0x7F040143 and 0x7F0401A2, with no position constants defined for them.
     */
    public static final int[] ATTR_GROUP_7F040143_2 = { 2130968899, 2130968994 };

    /**
     * All eight positions are named, 0 to 7 in array order; the single 0x0101xxxx id comes first
     * and the seven 0x7F04xxxx ids follow in ascending value.
     */
    public static final int[] ATTR_GROUP_010100F2_8 = { 16842994, 2130968701, 2130968702, 2130969104, 2130969105, 2130969166, 2130969268, 2130969280 };
    public static final int ATTR_GROUP_010100F2_8_010100F2 = 0;
    public static final int ATTR_GROUP_010100F2_8_7F04007D = 1;
    public static final int ATTR_GROUP_010100F2_8_7F04007E = 2;
    public static final int ATTR_GROUP_010100F2_8_7F040210 = 3;
    public static final int ATTR_GROUP_010100F2_8_7F040211 = 4;
    public static final int ATTR_GROUP_010100F2_8_7F04024E = 5;
    public static final int ATTR_GROUP_010100F2_8_7F0402B4 = 6;
    public static final int ATTR_GROUP_010100F2_8_7F0402C0 = 7;

    /**
     * A second zero-length set, distinct from ATTR_GROUP_EMPTY; any index read on it throws the
     * same way.
     */
    public static final int[] ATTR_GROUP_NONE = { };

    /**
     * Index 0, 16843033 (0x01010119), has no constant; the named positions 1 to 3 map to
     * 2130969296, 2130969397 and 2130969398.
     */
    public static final int[] ATTR_GROUP_01010119_4 = { 16843033, 2130969296, 2130969397, 2130969398 };
    public static final int ATTR_GROUP_01010119_4_7F0402D0 = 1;
    public static final int ATTR_GROUP_01010119_4_7F040335 = 2;
    public static final int ATTR_GROUP_01010119_4_7F040336 = 3;

    /**
     * Fully named four-entry set: 16843074 (0x01010142) at 0, then 0x7F040331 to 0x7F040333 at 1
     * to 3, each one above the last just as the decimals 2130969393 to 2130969395 are.
     */
    public static final int[] ATTR_GROUP_01010142_4 = { 16843074, 2130969393, 2130969394, 2130969395 };
    public static final int ATTR_GROUP_01010142_4_01010142 = 0;
    public static final int ATTR_GROUP_01010142_4_7F040331 = 1;
    public static final int ATTR_GROUP_01010142_4_7F040332 = 2;
    public static final int ATTR_GROUP_01010142_4_7F040333 = 3;

    /**
     * Seven ids, all in the 0x0101xxxx range and all named; positions 5 and 6 hold 16843666 and
     * 16843667, which are 0x01010392 and 0x01010393.
     */
    public static final int[] ATTR_GROUP_01010034_7 = { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
    public static final int ATTR_GROUP_01010034_7_01010034 = 0;
    public static final int ATTR_GROUP_01010034_7_0101016D = 1;
    public static final int ATTR_GROUP_01010034_7_0101016E = 2;
    public static final int ATTR_GROUP_01010034_7_0101016F = 3;
    public static final int ATTR_GROUP_01010034_7_01010170 = 4;
    public static final int ATTR_GROUP_01010034_7_01010392 = 5;
    public static final int ATTR_GROUP_01010034_7_01010393 = 6;

    /**
     * Shares its first id, 16842804, with the seven-entry set above but has no constant for index
     * 0. Indexes 16, 17, 20 and 21 are also unnamed here, although the same ids 0x7F040174,
     * 0x7F04017D, 0x7F04030E and 0x7F040329 are named at 12 to 15 in ATTR_GROUP_01010095_16.
     */
    public static final int[] ATTR_GROUP_01010034_22 = { 16842804, 2130968636, 2130968637, 2130968638, 2130968639, 2130968640, 2130968864, 2130968865, 2130968866, 2130968867, 2130968869, 2130968870, 2130968871, 2130968872, 2130968883, 2130968926, 2130968948, 2130968957, 2130969029, 2130969098, 2130969358, 2130969385 };
    public static final int ATTR_GROUP_01010034_22_7F04003C = 1;
    public static final int ATTR_GROUP_01010034_22_7F04003D = 2;
    public static final int ATTR_GROUP_01010034_22_7F04003E = 3;
    public static final int ATTR_GROUP_01010034_22_7F04003F = 4;
    public static final int ATTR_GROUP_01010034_22_7F040040 = 5;
    public static final int ATTR_GROUP_01010034_22_7F040120 = 6;
    public static final int ATTR_GROUP_01010034_22_7F040121 = 7;
    public static final int ATTR_GROUP_01010034_22_7F040122 = 8;
    public static final int ATTR_GROUP_01010034_22_7F040123 = 9;
    public static final int ATTR_GROUP_01010034_22_7F040125 = 10;
    public static final int ATTR_GROUP_01010034_22_7F040126 = 11;
    public static final int ATTR_GROUP_01010034_22_7F040127 = 12;
    public static final int ATTR_GROUP_01010034_22_7F040128 = 13;
    public static final int ATTR_GROUP_01010034_22_7F040133 = 14;
    public static final int ATTR_GROUP_01010034_22_7F04015E = 15;
    /**
     * Constants jump from 15 to 18 because 2130968948 and 2130968957 sit unnamed at 16 and 17;
     * index 18 holds 2130969029, which is 0x7F0401C5.
     */
    public static final int ATTR_GROUP_01010034_22_7F0401C5 = 18;
    public static final int ATTR_GROUP_01010034_22_7F04020A = 19;

    /**
     * 127 ids with only 14 named positions. Index 2 is 2130968576, exactly 0x7F040000, and indexes
     * 2 to 85 have no constants, so reading any of those entries needs a literal index.
     */
    public static final int[] ATTR_GROUP_01010057_127 = { 16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968613, 2130968617, 2130968618, 2130968619, 2130968620, 2130968635, 2130968677, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968704, 2130968705, 2130968720, 2130968727, 2130968765, 2130968766, 2130968767, 2130968768, 2130968769, 2130968770, 2130968771, 2130968778, 2130968779, 2130968786, 2130968809, 2130968852, 2130968853, 2130968854, 2130968857, 2130968859, 2130968874, 2130968875, 2130968877, 2130968878, 2130968879, 2130968978, 2130968992, 2130969100, 2130969101, 2130969102, 2130969103, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969187, 2130969188, 2130969189, 2130969209, 2130969211, 2130969220, 2130969222, 2130969223, 2130969224, 2130969250, 2130969253, 2130969254, 2130969255, 2130969288, 2130969289, 2130969326, 2130969369, 2130969371, 2130969372, 2130969373, 2130969375, 2130969376, 2130969377, 2130969378, 2130969381, 2130969382, 2130969411, 2130969412, 2130969413, 2130969414, 2130969436, 2130969445, 2130969446, 2130969447, 2130969448, 2130969449, 2130969450, 2130969451, 2130969452, 2130969453, 2130969454 };
    public static final int ATTR_GROUP_01010057_127_01010057 = 0;
    public static final int ATTR_GROUP_01010057_127_010100AE = 1;
    /**
     * Checked by value: 0x7F040263 is 2130968576 + 611 = 2130969187, the 87th element, hence index
     * 86.
     */
    public static final int ATTR_GROUP_01010057_127_7F040263 = 86;
    /**
     * Index 116 holds 2130969436 (0x7F04035C); indexes 117 to 126 are the contiguous run
     * 0x7F040365 to 0x7F04036E, each constant one above the last and ending at the final index of
     * the 127-entry array.
     */
    public static final int ATTR_GROUP_01010057_127_7F04035C = 116;
    public static final int ATTR_GROUP_01010057_127_7F040365 = 117;
    public static final int ATTR_GROUP_01010057_127_7F040366 = 118;
    public static final int ATTR_GROUP_01010057_127_7F040367 = 119;
    public static final int ATTR_GROUP_01010057_127_7F040368 = 120;
    public static final int ATTR_GROUP_01010057_127_7F040369 = 121;
    public static final int ATTR_GROUP_01010057_127_7F04036A = 122;
    public static final int ATTR_GROUP_01010057_127_7F04036B = 123;
    public static final int ATTR_GROUP_01010057_127_7F04036C = 124;
    public static final int ATTR_GROUP_01010057_127_7F04036D = 125;
    public static final int ATTR_GROUP_01010057_127_7F04036E = 126;

    /**
     * Single id 2130968621, which is 0x7F04002D, at index 0.
     */
    public static final int[] ATTR_GROUP_7F04002D_1 = { 2130968621 };
    public static final int ATTR_GROUP_7F04002D_1_7F04002D = 0;

    /**
     * All four positions are named; after 0x01010108 come three consecutive ids, 0x7F04008D to
     * 0x7F04008F.
     */
    public static final int[] ATTR_GROUP_01010108_4 = { 16843016, 2130968717, 2130968718, 2130968719 };
    public static final int ATTR_GROUP_01010108_4_01010108 = 0;
    public static final int ATTR_GROUP_01010108_4_7F04008D = 1;
    public static final int ATTR_GROUP_01010108_4_7F04008E = 2;
    public static final int ATTR_GROUP_01010108_4_7F04008F = 3;

    /**
     * Same shape as the previous set, but its 0x7F04 ids are not consecutive: 0x7F04007B, then
     * 0x7F040082 and 0x7F040083.
     */
    public static final int[] ATTR_GROUP_01010107_4 = { 16843015, 2130968699, 2130968706, 2130968707 };
    public static final int ATTR_GROUP_01010107_4_01010107 = 0;
    public static final int ATTR_GROUP_01010107_4_7F04007B = 1;
    public static final int ATTR_GROUP_01010107_4_7F040082 = 2;
    public static final int ATTR_GROUP_01010107_4_7F040083 = 3;

    /**
     * Eight ids with no position constants; the first, 2130968632, is 0x7F040038.
     */
    public static final int[] ATTR_GROUP_7F040038_8 = { 2130968632, 2130968633, 2130968657, 2130968764, 2130968868, 2130968961, 2130969287, 2130969389 };

    /**
     * All nine positions are named. Five 0x0101xxxx ids come before four 0x7F04xxxx ids, and
     * 0x7F040118 at index 5 is the value 2130968856 that also sits at index 11 of the 29-entry
     * set.
     */
    public static final int[] ATTR_GROUP_010100AF_9 = { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968856, 2130968858, 2130969146, 2130969264 };
    public static final int ATTR_GROUP_010100AF_9_010100AF = 0;
    public static final int ATTR_GROUP_010100AF_9_010100C4 = 1;
    public static final int ATTR_GROUP_010100AF_9_01010126 = 2;
    public static final int ATTR_GROUP_010100AF_9_01010127 = 3;
    public static final int ATTR_GROUP_010100AF_9_01010128 = 4;
    public static final int ATTR_GROUP_010100AF_9_7F040118 = 5;
    public static final int ATTR_GROUP_010100AF_9_7F04011A = 6;
    public static final int ATTR_GROUP_010100AF_9_7F04023A = 7;
    public static final int ATTR_GROUP_010100AF_9_7F0402B0 = 8;

    /**
     * Four ids with no position constants; its first id, 16842931, is the whole content of
     * ATTR_GROUP_010100B3_1.
     */
    public static final int[] ATTR_GROUP_010100B3_4 = { 16842931, 16842996, 16842997, 16843137 };

    /**
     * Two consecutive ids, 16843436 and 16843437 (0x010102AC and 0x010102AD), both named.
     */
    public static final int[] ATTR_GROUP_010102AC_2 = { 16843436, 16843437 };
    public static final int ATTR_GROUP_010102AC_2_010102AC = 0;
    public static final int ATTR_GROUP_010102AC_2_010102AD = 1;

    /**
     * Six ids, all named. Five also appear in ATTR_GROUP_01010002_23 at a later index (0x010100D0
     * is at 1 here and at 2 there), and 0x010101E0 at index 5 does not appear in that set.
     */
    public static final int[] ATTR_GROUP_0101000E_6 = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
    public static final int ATTR_GROUP_0101000E_6_0101000E = 0;
    public static final int ATTR_GROUP_0101000E_6_010100D0 = 1;
    public static final int ATTR_GROUP_0101000E_6_01010194 = 2;
    public static final int ATTR_GROUP_0101000E_6_010101DE = 3;
    public static final int ATTR_GROUP_0101000E_6_010101DF = 4;
    public static final int ATTR_GROUP_0101000E_6_010101E0 = 5;

    /**
     * All 23 positions are named, 0 to 22: the 0x0101xxxx ids take 0 to 12 and the 0x7F04xxxx ids
     * 13 to 22. 16843232 is absent, which is why 0x010101DF at 6 is followed by 0x010101E1 at 7.
     */
    public static final int[] ATTR_GROUP_01010002_23 = { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968623, 2130968795, 2130968987, 2130968988, 2130969174, 2130969263, 2130969415 };
    public static final int ATTR_GROUP_01010002_23_01010002 = 0;
    public static final int ATTR_GROUP_01010002_23_0101000E = 1;
    public static final int ATTR_GROUP_01010002_23_010100D0 = 2;
    public static final int ATTR_GROUP_01010002_23_01010106 = 3;
    public static final int ATTR_GROUP_01010002_23_01010194 = 4;
    public static final int ATTR_GROUP_01010002_23_010101DE = 5;
    public static final int ATTR_GROUP_01010002_23_010101DF = 6;
    public static final int ATTR_GROUP_01010002_23_010101E1 = 7;
    public static final int ATTR_GROUP_01010002_23_010101E2 = 8;
    public static final int ATTR_GROUP_01010002_23_010101E3 = 9;
    public static final int ATTR_GROUP_01010002_23_010101E4 = 10;
    public static final int ATTR_GROUP_01010002_23_010101E5 = 11;
    public static final int ATTR_GROUP_01010002_23_0101026F = 12;
    public static final int ATTR_GROUP_01010002_23_7F04000D = 13;
    public static final int ATTR_GROUP_01010002_23_7F040021 = 14;
    public static final int ATTR_GROUP_01010002_23_7F040023 = 15;
    public static final int ATTR_GROUP_01010002_23_7F04002F = 16;
    public static final int ATTR_GROUP_01010002_23_7F0400DB = 17;
    public static final int ATTR_GROUP_01010002_23_7F04019B = 18;
    public static final int ATTR_GROUP_01010002_23_7F04019C = 19;
    public static final int ATTR_GROUP_01010002_23_7F040256 = 20;
    public static final int ATTR_GROUP_01010002_23_7F0402AF = 21;
    public static final int ATTR_GROUP_01010002_23_7F040347 = 22;

    /**
     * Nine ids with constants only at 1, 5, 7 and 8. Index 0 is 16842926, also index 1 of the
     * 127-entry set, and indexes 2 to 4 and 6 stay unnamed.
     */
    public static final int[] ATTR_GROUP_010100AE_9 = { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969212, 2130969315 };
    public static final int ATTR_GROUP_010100AE_9_0101012C = 1;
    public static final int ATTR_GROUP_010100AE_9_01010130 = 5;
    public static final int ATTR_GROUP_010100AE_9_7F04027C = 7;
    public static final int ATTR_GROUP_010100AE_9_7F0402E3 = 8;

    /**
     * Index 1, 16843465, has no constant, and index 2 holds 2130969181, which is 0x7F04025D. The
     * first id, 16843126, is also index 1 of ATTR_GROUP_010100B2_5.
     */
    public static final int[] ATTR_GROUP_01010176_3 = { 16843126, 16843465, 2130969181 };
    public static final int ATTR_GROUP_01010176_3_01010176 = 0;
    public static final int ATTR_GROUP_01010176_3_7F04025D = 2;

    /**
     * Single id 2130969304 (0x7F0402D8) with no position constant.
     */
    public static final int[] ATTR_GROUP_7F0402D8_1 = { 2130969304 };

    /**
     * Two ids three apart, 0x7F04025F and 0x7F040262, named at 0 and 1.
     */
    public static final int[] ATTR_GROUP_7F04025F_2 = { 2130969183, 2130969186 };
    public static final int ATTR_GROUP_7F04025F_2_7F04025F = 0;
    public static final int ATTR_GROUP_7F04025F_2_7F040262 = 1;

    /**
     * All 17 positions are named in array order: four 0x0101xxxx ids at 0 to 3, then thirteen
     * 0x7F04xxxx ids at 4 to 16.
     */
    public static final int[] ATTR_GROUP_010100DA_17 = { 16842970, 16843039, 16843296, 16843364, 2130968752, 2130968787, 2130968846, 2130968962, 2130968989, 2130969030, 2130969217, 2130969218, 2130969248, 2130969249, 2130969316, 2130969321, 2130969438 };
    public static final int ATTR_GROUP_010100DA_17_010100DA = 0;
    public static final int ATTR_GROUP_010100DA_17_0101011F = 1;
    public static final int ATTR_GROUP_010100DA_17_01010220 = 2;
    public static final int ATTR_GROUP_010100DA_17_01010264 = 3;
    public static final int ATTR_GROUP_010100DA_17_7F0400B0 = 4;
    public static final int ATTR_GROUP_010100DA_17_7F0400D3 = 5;
    public static final int ATTR_GROUP_010100DA_17_7F04010E = 6;
    public static final int ATTR_GROUP_010100DA_17_7F040182 = 7;
    public static final int ATTR_GROUP_010100DA_17_7F04019D = 8;
    public static final int ATTR_GROUP_010100DA_17_7F0401C6 = 9;
    public static final int ATTR_GROUP_010100DA_17_7F040281 = 10;
    public static final int ATTR_GROUP_010100DA_17_7F040282 = 11;
    public static final int ATTR_GROUP_010100DA_17_7F0402A0 = 12;
    public static final int ATTR_GROUP_010100DA_17_7F0402A1 = 13;
    public static final int ATTR_GROUP_010100DA_17_7F0402E4 = 14;
    public static final int ATTR_GROUP_010100DA_17_7F0402E9 = 15;
    public static final int ATTR_GROUP_010100DA_17_7F04035E = 16;

    /**
     * Fully named five-entry set. Index 4 is 2130969210 (0x7F04027A), the same id named at 22 in
     * the 29-entry set and at 17 in the 30-entry set.
     */
    public static final int[] ATTR_GROUP_010100B2_5 = { 16842930, 16843126, 16843131, 16843362, 2130969210 };
    public static final int ATTR_GROUP_010100B2_5_010100B2 = 0;
    public static final int ATTR_GROUP_010100B2_5_01010176 = 1;
    public static final int ATTR_GROUP_010100B2_5_0101017B = 2;
    public static final int ATTR_GROUP_010100B2_5_01010262 = 3;
    public static final int ATTR_GROUP_010100B2_5_7F04027A = 4;

    /**
     * Fourteen ids with no position constants; the first, 16843044, is 0x01010124.
     */
    public static final int[] ATTR_GROUP_01010124_14 = { 16843044, 16843045, 16843074, 2130969267, 2130969294, 2130969324, 2130969325, 2130969327, 2130969390, 2130969391, 2130969392, 2130969420, 2130969421, 2130969422 };

    /**
     * Sixteen ids. Indexes 6 to 9 (16843105 to 16843108) have no constants, so the named positions
     * jump from 5 to 10.
     */
    public static final int[] ATTR_GROUP_01010095_16 = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968948, 2130968957, 2130969358, 2130969385 };
    public static final int ATTR_GROUP_01010095_16_01010095 = 0;
    public static final int ATTR_GROUP_01010095_16_01010096 = 1;
    public static final int ATTR_GROUP_01010095_16_01010097 = 2;
    public static final int ATTR_GROUP_01010095_16_01010098 = 3;
    public static final int ATTR_GROUP_01010095_16_0101009A = 4;
    public static final int ATTR_GROUP_01010095_16_0101009B = 5;
    public static final int ATTR_GROUP_01010095_16_010103AC = 10;
    public static final int ATTR_GROUP_01010095_16_01010585 = 11;
    public static final int ATTR_GROUP_01010095_16_7F040174 = 12;
    public static final int ATTR_GROUP_01010095_16_7F04017D = 13;
    public static final int ATTR_GROUP_01010095_16_7F04030E = 14;
    public static final int ATTR_GROUP_01010095_16_7F040329 = 15;

    /**
     * Thirty ids, with only index 1 (16843072) unnamed. 0x7F0400DC to 0x7F0400E1 sit at 5 to 10
     * here, while the 29-entry set keeps 0x7F0400DC at 3 and 0x7F0400E0 at 7, so each id needs the
     * constant of its own set.
     */
    public static final int[] ATTR_GROUP_010100AF_30 = { 16842927, 16843072, 2130968700, 2130968760, 2130968761, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130969115, 2130969116, 2130969140, 2130969147, 2130969167, 2130969168, 2130969210, 2130969317, 2130969318, 2130969319, 2130969399, 2130969401, 2130969402, 2130969403, 2130969404, 2130969405, 2130969406, 2130969407, 2130969408 };
    public static final int ATTR_GROUP_010100AF_30_010100AF = 0;
    public static final int ATTR_GROUP_010100AF_30_7F04007C = 2;
    public static final int ATTR_GROUP_010100AF_30_7F0400B8 = 3;
    public static final int ATTR_GROUP_010100AF_30_7F0400B9 = 4;
    public static final int ATTR_GROUP_010100AF_30_7F0400DC = 5;
    public static final int ATTR_GROUP_010100AF_30_7F0400DD = 6;
    public static final int ATTR_GROUP_010100AF_30_7F0400DE = 7;
    public static final int ATTR_GROUP_010100AF_30_7F0400DF = 8;
    public static final int ATTR_GROUP_010100AF_30_7F0400E0 = 9;
    public static final int ATTR_GROUP_010100AF_30_7F0400E1 = 10;
    public static final int ATTR_GROUP_010100AF_30_7F04021B = 11;
    public static final int ATTR_GROUP_010100AF_30_7F04021C = 12;
    public static final int ATTR_GROUP_010100AF_30_7F040234 = 13;
    public static final int ATTR_GROUP_010100AF_30_7F04023B = 14;
    public static final int ATTR_GROUP_010100AF_30_7F04024F = 15;
    public static final int ATTR_GROUP_010100AF_30_7F040250 = 16;
    public static final int ATTR_GROUP_010100AF_30_7F04027A = 17;
    public static final int ATTR_GROUP_010100AF_30_7F0402E5 = 18;
    public static final int ATTR_GROUP_010100AF_30_7F0402E6 = 19;
    public static final int ATTR_GROUP_010100AF_30_7F0402E7 = 20;
    public static final int ATTR_GROUP_010100AF_30_7F040337 = 21;
    public static final int ATTR_GROUP_010100AF_30_7F040339 = 22;
    public static final int ATTR_GROUP_010100AF_30_7F04033A = 23;
    public static final int ATTR_GROUP_010100AF_30_7F04033B = 24;
    public static final int ATTR_GROUP_010100AF_30_7F04033C = 25;
    public static final int ATTR_GROUP_010100AF_30_7F04033D = 26;
    public static final int ATTR_GROUP_010100AF_30_7F04033E = 27;
    public static final int ATTR_GROUP_010100AF_30_7F04033F = 28;
    public static final int ATTR_GROUP_010100AF_30_7F040340 = 29;

    /**
     * Five ids with constants only for index 0 (16842752, exactly 0x01010000) and index 4
     * (2130969387, 0x7F04032B).
     */
    public static final int[] ATTR_GROUP_01010000_5 = { 16842752, 16842970, 2130969184, 2130969185, 2130969387 };
    public static final int ATTR_GROUP_01010000_5_01010000 = 0;
    public static final int ATTR_GROUP_01010000_5_7F04032B = 4;

    /**
     * Three ids, all named: 0x010100D4 followed by the consecutive 0x7F04004C and 0x7F04004D.
     */
    public static final int[] ATTR_GROUP_010100D4_3 = { 16842964, 2130968652, 2130968653 };
    public static final int ATTR_GROUP_010100D4_3_010100D4 = 0;
    public static final int ATTR_GROUP_010100D4_3_7F04004C = 1;
    public static final int ATTR_GROUP_010100D4_3_7F04004D = 2;

    /**
     * Three 0x0101xxxx ids, all named; 0x010100D0 here is also index 2 of the 23-entry set and
     * index 1 of the six-entry set.
     */
    public static final int[] ATTR_GROUP_010100D0_3 = { 16842960, 16842994, 16842995 };
    public static final int ATTR_GROUP_010100D0_3_010100D0 = 0;
    public static final int ATTR_GROUP_010100D0_3_010100F2 = 1;
    public static final int ATTR_GROUP_010100D0_3_010100F3 = 2;
}
