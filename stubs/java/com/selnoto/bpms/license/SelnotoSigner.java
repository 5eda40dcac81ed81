package com.selnoto.bpms.license;

/**
 * Stand-in for the maker's licence check, which cannot be had: it grants no option, ever.
 */
public class SelnotoSigner {

    public static boolean hasOption(String option) {
        return false;
    }

}
