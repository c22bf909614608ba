/*
 * Holds int arrays of attribute resource ids shaped like generated R.styleable arrays; only
 * limitAspectRatio points at a generated one, and the two settingLabel arrays are built from
 * R.attr.
 */
package mong.moptt;

public abstract class StyleableIds {
    public final static int[] limitAspectRatio = R.styleable.LimitAspectRatioFrameLayout;

    /**
     * Values in each array are in ascending order, and a position here is the index at which a
     * TypedArray read with this array via obtainStyledAttributes returns that attribute.
     */
    public final static int[] pairAttrs = {
            16842964,
            2130968648,
    };

    public final static int[] multiAttrs = {
            16842948,
            2130968791,
            2130969169,
            2130969625,
            2130969688,
            2130969742,
            2130969808,
            2130969844,
            2130969845,
    };

    public final static int[] firstSingleAttrs = {
            2130968951,
    };

    public final static int[] largeAttrs = {
            2130968847,
            2130968866,
            2130969056,
            2130969057,
            2130969058,
            2130969059,
            2130969075,
            2130969173,
            2130969174,
            2130969175,
            2130969521,
            2130969704,
            2130969705,
            2130969706,
            2130969803,
            2130969809,
            2130970066,
            2130970089,
    };

    public final static int[] secondSingleAttrs = {
            2130969511,
    };

    public final static int[] mixedAttrs = {
            16842901,
            16842904,
            2130969080,
            2130969160,
            2130969161,
            2130969162,
            2130969223,
            2130969343,
            2130969739,
            2130969740,
            2130969743,
            2130970031,
            2130970047,
            2130970077,
            2130970078,
    };

    /**
     * 2130969341 also appears in tripleAttrs and fourthSingleAttrs, so these arrays share one
     * entry.
     */
    public final static int[] thirdSingleAttrs = {
            2130969341,
    };

    /**
     * Same content as textButtonAttrs; index 0 in either is settingLabel.
     */
    public final static int[] customPickerAttrs = { R.attr.settingLabel };

    public final static int[] textButtonAttrs = { R.attr.settingLabel };

    /**
     * The shared entry sits last here, at index 2, but at index 0 in the single-entry arrays.
     */
    public final static int[] tripleAttrs = {
            16842930,
            16843505,
            2130969341,
    };

    public final static int[] fourthSingleAttrs = {
            2130969341,
    };

    public final static int[] secondPairAttrs = {
            2130970014,
            2130970015,
    };


}
